package com.quaderel.gzyydct.aliapi;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaderel.gzyydct.Advert;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.utilitis.BaseActivity;

/**
 * Shows the outcome of an Alipay app payment from its resultStatus (the "RESULT" extra, null when
 * Alipay gave none). After a payment Alipay reports as made ("9000"), the button returns through
 * Advert, which reloads the book and whether it is bought; otherwise it closes this screen.
 */
public class Alipayresult extends BaseActivity {
    public TextView resultText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String status = getIntent().getStringExtra("RESULT");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        resultText = new TextView(this);
        resultText.setGravity(Gravity.CENTER);
        resultText.setTextSize(20);
        resultText.setText(("9000".equals(status) ? "支付成功" : "支付未完成") + "（" + status + "）");
        layout.addView(resultText);
        Button back = new Button(this);
        back.setText("返回");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("9000".equals(status)) {
                    MainApp.instance.clearActivities();
                    Intent i = new Intent(getApplicationContext(), Advert.class);
                    i.putExtra("hasadv", 0);
                    startActivity(i);
                } else {
                    finish();
                }
            }
        });
        layout.addView(back);
        setContentView(layout);
    }
}
