package app.reading.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.utilitis.BaseActivity;

import app.ui.dialog.model.ServerConfig;

/**
 * Spelling practice for one 爱背单词 word: its meaning and phonetic are shown, the user types the
 * word and checks it; the caller sets the window up and shows the dialog.
 */
public class SpellDialog implements View.OnClickListener {
    public final Dialog dialog;
    public final View contentView;
    public final BaseActivity activity;
    public final ServerConfig word;
    public final EditText etAnswer;
    public final TextView tvResult;

    public SpellDialog(Context context, ServerConfig word) {
        this.activity = (BaseActivity) context;
        this.word = word;
        contentView = View.inflate(context, R.layout.dialog_spell, null);
        ((TextView) contentView.findViewById(R.id.tvMeaningCn)).setText(word.key.replace("|", "\n"));
        ((TextView) contentView.findViewById(R.id.tvPhonetic)).setText(word.path);
        etAnswer = contentView.findViewById(R.id.etAnswer);
        tvResult = contentView.findViewById(R.id.tvResult);
        contentView.findViewById(R.id.btCheck).setOnClickListener(this);
        contentView.findViewById(R.id.btClose).setOnClickListener(this);
        dialog = new Dialog(context, R.style.DialogTools);
    }

    @Override
    public void onClick(View v) {
        activity.playClickSound();
        if (v.getId() == R.id.btClose) {
            dialog.dismiss();
            return;
        }
        // Letter case and surrounding spaces do not count.
        if (etAnswer.getText().toString().trim().equalsIgnoreCase(word.region.trim())) {
            tvResult.setText("拼写正确！");
            activity.playRightSound();
        } else {
            tvResult.setText("拼写错误，正确拼写：" + word.region);
            activity.playWrongSound();
        }
    }
}
