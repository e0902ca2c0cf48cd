package com.quaderel.gzyydct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quaderel.gzyydct.columns.huiben.hbMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** 绘本: reading a picture book, its words, spelling, the link game and the settings. */
@RunWith(RobolectricTestRunner.class)
public class HuibenTest {

    @After
    public void quiet() {
        ShadowAudioRecord.clearSource();
    }

    static MainActivity openBook() throws Exception {
        MainActivity main = AppRun.start(101);
        AppRun.openColumn(main, "绘本");
        SpokenTest.tapRow(main, R.id.lvUnitlist, 0);
        assertEquals("HBMain", main.permissionRequest.tag);
        AppRun.waitFor(() -> ((ListView) main.findViewById(R.id.lvSectionlist)).getAdapter().getCount() > 0);
        return main;
    }

    /** A fresh view of the shown row. */
    static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.lvSectionlist);
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aPageSentenceIsHeardRecordedScoredAndPlayedBack() throws Exception {
        MainActivity main = openBook();
        hbMain page = (hbMain) main.permissionRequest;
        assertEquals("第1/2页", PatternTest.text(main, R.id.tvTitle));
        assertEquals("Hello, I am a cat.", text(row(main, 0), R.id.tvEn));
        row(main, 0).findViewById(R.id.tvEn).performClick();
        assertTrue(page.player.isPlaying());

        PatternTest.speak();
        row(main, 0).findViewById(R.id.btRecord).performClick();
        assertEquals("停止", text(row(main, 0), R.id.btRecord));
        Thread.sleep(300);
        row(main, 0).findViewById(R.id.btRecord).performClick();
        AppRun.waitFor(() -> text(row(main, 0), R.id.tvScore).startsWith("得分："));
        assertTrue(page.textbook.items.get(0).playPath.endsWith(".wav"));
        assertEquals("播放中", text(row(main, 0), R.id.btPlay));
        assertTrue(page.player.isPlaying());

        main.findViewById(R.id.btNxt).performClick();
        assertEquals("第2/2页", PatternTest.text(main, R.id.tvTitle));
        assertEquals("Goodbye, cat!", text(row(main, 0), R.id.tvEn));
    }
}
