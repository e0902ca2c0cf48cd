package app.ui.dialog.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quaderel.gzyydct.MainActivity;

import org.json.JSONArray;

import java.io.File;

/**
 * Base of every page hosted by MainActivity. The page sets tag (its page name) in onCreateView; once its
 * view exists it becomes the activity's current page, which receives the server replies that
 * MainActivity does not handle itself.
 */
public class BaseFragment extends Fragment {
    public MainActivity activity;
    public View rootView;
    public String tag = "";
    public PopupWindow loadingPopup;
    /** True once the page's view is gone; late callbacks check it. */
    public boolean destroyed;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        destroyed = false;
        activity.permissionRequest = this;
        activity.updateLogoutItem();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        releaseResources();
    }

    /**
     * Puts a play button back to idle (level 1) after playback, when it is enabled and its tag
     * names a recorded file that exists and is not empty.
     */
    public void resetAudioIcon(ImageView imageView) {
        if (imageView == null || !imageView.isEnabled()) return;
        Object path = imageView.getTag();
        if (!(path instanceof String) || ((String) path).length() < 3) return;
        File file = new File((String) path);
        if (file.isFile() && file.length() > 0) imageView.setImageLevel(1);
    }

    /** Teardown of the page's players, timers and popups. */
    public void releaseResources() {
    }

    /** A server reply: funcid, request tag, data, message (or the task token), raw bytes. */
    public void onResponse(int funcId, String tag, JSONArray data, String message, byte[] bytes) {
    }
}
