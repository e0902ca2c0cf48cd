package com.quaderel.gzyydct;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: launcher → Advert → MainActivity's home page of the sample book, against the
 * stand-in server. `mvn -B test -Dtest=AppStartTest` runs it and prints what the home page shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startReachesHomeWithTheBookTitleAndColumns() throws Exception {
        MainActivity main = AppRun.start(101);
        String title = ((TextView) main.findViewById(R.id.tvBarTitle)).getText().toString();
        String subtitle = ((TextView) main.findViewById(R.id.tvSubBarTitle)).getText().toString();
        ListAdapter columns = ((GridView) main.findViewById(R.id.gvColumns)).getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < columns.getCount(); i++) labels.add(String.valueOf(columns.getItem(i)));
        System.out.println("Home page: " + title + " / " + subtitle);
        System.out.println("Columns: " + String.join(" | ", labels));

        assertEquals("HOME", main.permissionRequest.tag);
        assertEquals("英语 三年级上册", title);
        assertEquals("示例出版社 编", subtitle);
        assertEquals("单词学习", labels.get(0));
        assertEquals(26, labels.size());
    }
}
