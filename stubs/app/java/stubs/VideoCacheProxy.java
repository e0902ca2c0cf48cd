// Stand-in for the media caching proxy behind MainApp.getProxyServer() (not the real library, which
// no registry serves). A URL whose file is already in MainApp.videoCacheDir plays from there;
// any other URL plays from the server directly.
package stubs;

import com.quaderel.gzyydct.application.MainApp;

import java.io.File;

import app.ui.dialog.base.RequestTask;

public class VideoCacheProxy {

    /** The cached file's path when present, else the URL (through the server setting). */
    public String getProxyUrl(String url) {
        int at = url.lastIndexOf("filename=");
        String name = at > 0 ? url.substring(at + 9).split("&")[0] : url.replaceAll("[?#].*", "");
        if (MainApp.videoCacheDir != null && !name.isEmpty()) {
            File cached = new File(MainApp.videoCacheDir, new File(name).getName());
            if (cached.isFile() && cached.length() > 0) return cached.getAbsolutePath();
        }
        return RequestTask.serverUrl(url);
    }
}
