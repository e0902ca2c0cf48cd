// Stand-in for the advert service that gives the launcher its start-up advert (not rebuilt). Only when
// the setting "gzyydct.advert" (a system property) names the advert's web page does it give one image
// slot linking there, with the placeholder image (assets/advert.png) put in the app's advs folder;
// without the setting there is no advert and the start goes straight on.
package stubs;

import android.content.Context;

import com.quaderel.gzyydct.application.MainApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.ui.dialog.model.UserPrefs;
import app.ui.dialog.base.RequestTask;

public final class AdvertService {

    /** Fills MainApp.settings.items afresh: the advert slot when the setting asks for one, else none. */
    public static void fill(Context context) {
        MainApp.settings.items.clear();
        String page = System.getProperty("gzyydct.advert");
        if (page == null || page.isEmpty()) return;
        File file = new File(MainApp.filesDir + "/advs/advert.png");
        file.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open("advert.png"); OutputStream out = new FileOutputStream(file)) {
            out.write(RequestTask.readBytes(in));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        UserPrefs.Slot slot = new UserPrefs.Slot();
        slot.position = 1; // an image
        slot.label = file.getName();
        slot.index = 0; // a web page
        slot.value = page;
        MainApp.settings.items.add(slot);
    }
}
