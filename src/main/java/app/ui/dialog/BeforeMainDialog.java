/*
 * Builds a non-cancelable start-up dialog whose text depends on MainApp.currentBook: with bookId 0
 * it asks the user to pick a grade and textbook, otherwise it offers a purchase. The constructor
 * fills the views and creates the Dialog, showDialog attaches the content and sizes the window,
 * and onClick navigates through the hosting MainActivity's navController before dismissing.
 */
package app.ui.dialog;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quaderel.gzyydct.MainActivity;
import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

/**
 * 自定义的 Dialog 首页预设 Dialog
 */
public class BeforeMainDialog implements View.OnClickListener {
    public final View contentView;
    public Dialog dialog;
    public final Context context;
    @SuppressLint("InflateParams")
    public BeforeMainDialog(Context context) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_beforemain, null);
        Button btSelect = contentView.findViewById(R.id.btSelect);
        Button btClose = contentView.findViewById(R.id.btClose);
        btClose.setOnClickListener(this);
        TextView tvSelectBook = contentView.findViewById(R.id.tvSelectBook);
        TextView tvTitle = contentView.findViewById(R.id.tvTitle);
        btSelect.setOnClickListener(this);
        String tempS;
        if (MainApp.currentBook.bookId == 0) {  //当前书籍未选择
            btSelect.setText("确认");
            tvTitle.setText("请选择年级和课本");
            tempS = "您还没有选择您的年级和课本。\r\n\r\n为了向您提供与课堂一致的同步学习内容，您需要选择准确的年级课本版本。\r\n";
        } else {
            // When a book is chosen and MainApp.autoNextPaused is set, the constructor returns
            // before setting the text or creating the Dialog, so dialog stays null and showDialog
            // does nothing.
            if (MainApp.autoNextPaused) return;
            btSelect.setText("购买");
            tvTitle.setText("当前课本：" + MainApp.currentBook.bookName + "\r\n" + MainApp.currentBook.subtitle);
            tempS = "您尚未购买相应的学习内容。购买后，即可解锁所有内容。";
        }
        tvSelectBook.setText(tempS);
        dialog = new Dialog(context, R.style.DialogTools);
    }
    @Override
    public void onClick(View source) {
        int vId = source.getId();
        if (vId == R.id.btSelect) {
            Button btSelect = (Button) source;
            // The label records which branch the constructor took: "确认" means no book was chosen,
            // and any other label leads to the purchase page.
            if (btSelect.getText().toString().equals("确认")) {
                if (MainApp.currentBook.bookId != 137) ((MainActivity) context).navController.navigate(R.id.id_selectBook, null, null);
            } else {
                ((MainActivity) context).navController.navigate(R.id.id_goBuy, null, null);
            }
        }
        // Runs for both buttons, so close only dismisses, while select dismisses after navigating.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
    public void showDialog() {
        if (dialog != null && dialog.getWindow() != null){
            dialog.getWindow().setContentView(contentView);
            // Width is 88% of MainApp.screenWidth. For example, 1000 gives 880 pixels.
            dialog.getWindow().setLayout((int)(MainApp.screenWidth * 0.88), WRAP_CONTENT);
            // With cancel off, back and outside taps don't close it; only the buttons do.
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
