/*
 * Dialog that lets the user pick one of four dictation modes (the TextPaper, TextOnline, WordPaper
 * and WordOnline buttons) for a unit, plus word levels for the word modes. Button clicks only
 * record the choice in selectedType and levelMask and then dismiss the dialog. The dismiss
 * listener reads those fields, stores the unit and its index on MainApp.currentBook, and navigates
 * through the UnitNavigator. The word and text sections are hidden when the current book has no
 * words or no chapters. The llLevel1 and llLevel2 rows appear only when MainApp.flagUnused is set.
 */
package app.ui.dialog.exercise.paper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.navigation.NavController;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.application.MainApp;
import com.quaderel.gzyydct.userdata.BookInfo;

import java.util.Objects;

public class DictationTypeDialog implements View.OnClickListener {
    /**
     * Supplies what the dismiss handler needs at navigation time: the unit, its index, and the
     * NavController to navigate with.
     */
    public interface UnitNavigator {
        BookInfo.UnitInfo unitInfo();
        int unitIndex();
        NavController navController();
    }

    public final CheckBox level1Check;
    public final CheckBox level2Check;
    public final CheckBox level3Check;
    public final CheckBox level4Check;

    public Dialog dialog;

    public final View contentView;

    public final UnitNavigator unitNavigator;
    /**
     * A value of 0 means no button was chosen, so closing by back or an outside touch navigates
     * nowhere. Values 1 to 4 are set by the four buttons in onClick.
     */
    public int selectedType;
    /**
     * Bit flags for levels 1 to 4 (0x01, 0x02, 0x04, 0x08). Only the word buttons set it, and it
     * is copied to the unit's m_wordtype.
     */
    public int levelMask;

    public DictationTypeDialog(Context context, UnitNavigator unitNavigator){
        this.unitNavigator = unitNavigator;
        this.selectedType = 0;
        this.levelMask = 0;

        contentView = View.inflate(context, R.layout.dialog_dictationtype, null);
        dialog = new Dialog(context, R.style.DialogTools);

        Button btTextPaper = (Button) contentView.findViewById(R.id.btTextPaper);
        Button btTextOnline = (Button) contentView.findViewById(R.id.btTextOnline);

        Button btWordPaper = (Button) contentView.findViewById(R.id.btWordPaper);
        Button btWordOnline = (Button) contentView.findViewById(R.id.btWordOnline);

        LinearLayout llWordLayout = (LinearLayout) contentView.findViewById(R.id.llWord);
        LinearLayout llTextLayout = (LinearLayout) contentView.findViewById(R.id.llText);

        level1Check = (CheckBox) contentView.findViewById(R.id.cbLevel1);
        level2Check = (CheckBox) contentView.findViewById(R.id.cbLevel2);
        level3Check = (CheckBox) contentView.findViewById(R.id.cbLevel3);
        level4Check = (CheckBox) contentView.findViewById(R.id.cbLevel4);

        LinearLayout llLevel1 = (LinearLayout) contentView.findViewById(R.id.llLevel1);
        LinearLayout llLevel2 = (LinearLayout) contentView.findViewById(R.id.llLevel2);

        if(MainApp.flagUnused){
            llLevel1.setVisibility(View.VISIBLE);
            llLevel2.setVisibility(View.VISIBLE);
        } else {
            llLevel1.setVisibility(View.GONE);
            llLevel2.setVisibility(View.GONE);
        }

        if(MainApp.currentBook.wordCount > 0){
            llWordLayout.setVisibility(View.VISIBLE);
        } else {
            llWordLayout.setVisibility(View.GONE);
        }

        if(MainApp.currentBook.chapterCount > 0){
            llTextLayout.setVisibility(View.VISIBLE);
        } else {
            llTextLayout.setVisibility(View.GONE);
        }

        btTextPaper.setOnClickListener(this);
        btTextOnline.setOnClickListener(this);

        btWordPaper.setOnClickListener(this);
        btWordOnline.setOnClickListener(this);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Nulling the dialog field makes this body run at most once. It also means this
                // object can't show the dialog again, so each choice needs a new
                // DictationTypeDialog.
                if(dialog != null && dialog.getWindow() != null) {
                    dialog = null;
                    int type = selectedType;
                    int mask = levelMask;
                    // The handler is the unit list's item listener: it gives the unit and the navigator.
                    UnitNavigator handler = DictationTypeDialog.this.unitNavigator;
                    // Throws NullPointerException here, at dismissal rather than at construction,
                    // if the object was built with a null navigator.
                    Objects.requireNonNull(handler);
                    // 按所选的听写类型跳转到对应页面
                    if (type != 0) {
                        BookInfo book = MainApp.currentBook;
                        BookInfo.UnitInfo unitInfo = handler.unitInfo();
                        // currentBook is updated before navigate, so it already holds the chosen
                        // unit and index when the destination opens.
                        book.currentUnit = unitInfo;
                        book.unitIndex = handler.unitIndex();
                        NavController controller;
                        int destination;
                        if (type == 1) {
                            controller = handler.navController();
                            destination = R.id.id_dttextpaper;
                        } else if (type == 2) {
                            controller = handler.navController();
                            destination = R.id.id_dttextonline;
                        } else if (type == 3) {
                            // Word modes copy the level mask onto the unit; text modes leave
                            // m_wordtype unchanged.
                            unitInfo.m_wordtype = mask;
                            controller = handler.navController();
                            destination = R.id.id_dtwordpaper;
                        } else {
                            // Any other value returns without navigating, even though currentBook
                            // was already updated above.
                            if (type != 4) {
                                return;
                            }
                            unitInfo.m_wordtype = mask;
                            controller = handler.navController();
                            destination = R.id.id_dtwordonline;
                        }
                        // Navigates with no arguments and no navigation options.
                        controller.navigate(destination, null, null);
                    }
                }
            }
        });
    }
    @Override
    public void onClick(View tView) {
        if(tView.getId() == R.id.btTextPaper) {
            selectedType = 1;
        } else if (tView.getId() == R.id.btTextOnline) {
            selectedType = 2;
        } else if (tView.getId() == R.id.btWordPaper) {
            // Reset first so bits from an earlier click don't linger. For example, levels 1 and 3
            // checked gives 0x01 | 0x04 = 0x05; no boxes checked leaves 0.
            levelMask = 0;
            if(MainApp.flagUnused) {
                if (level1Check.isChecked()) levelMask |= 0x01;
                if (level2Check.isChecked()) levelMask |= 0x02;
                if (level3Check.isChecked()) levelMask |= 0x04;
                if (level4Check.isChecked()) levelMask |= 0x08;
            } else {
                // Without flagUnused every level is selected: 0x01 | 0x02 | 0x04 | 0x08 = 0x0f.
                levelMask = 0x0f;
            }

            selectedType = 3;
        } else if (tView.getId() == R.id.btWordOnline) {
            levelMask = 0;
            if(MainApp.flagUnused) {
                if (level1Check.isChecked()) levelMask |= 0x01;
                if (level2Check.isChecked()) levelMask |= 0x02;
                if (level3Check.isChecked()) levelMask |= 0x04;
                if (level4Check.isChecked()) levelMask |= 0x08;
            } else {
                levelMask = 0x0f;
            }

            selectedType = 4;
        } else {
            // Clicks from any other view leave the dialog open and the fields unchanged.
            return;
        }

        // Dismissal fires the OnDismissListener set in the constructor, which does the navigation.
        dialog.dismiss();
    }
}
