package com.quaderel.gzyydct.columns.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;

import java.util.Locale;

import app.ui.dialog.base.BaseFragment;

/** Product information: the app, its version and user id, and the current book as Advert loaded it. */
public class productInfo extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "ProductInfo";
        return inflater.inflate(R.layout.fragment_productinfo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.bookName, "产品信息");
        StringBuilder text = new StringBuilder()
                .append(getString(R.string.app_name)).append('\n')
                .append("版本：").append(MainApp.appVersion).append('\n')
                .append(String.format(Locale.CHINESE, "ID：C%d-B%d", MainApp.settings.userId, MainApp.currentBook.bookId)).append("\n\n");
        if (MainApp.currentBook.bookId > 0) {
            text.append("课本：").append(MainApp.currentBook.bookName).append('\n')
                    .append(MainApp.currentBook.subtitle).append('\n')
                    .append(String.format(Locale.CHINESE, "页数：%d　单元：%d　单词：%d\n", MainApp.currentBook.pageCount, MainApp.currentBook.chapterCount, MainApp.currentBook.wordCount))
                    .append(String.format(Locale.CHINESE, "定价：￥%d.%02d\n", MainApp.currentBook.price / 100, MainApp.currentBook.price % 100))
                    .append(MainApp.currentBook.purchased ? "本书您已购买" : "本书尚未购买");
        }
        ((TextView) view.findViewById(R.id.tvProductInfo)).setText(text);
    }
}
