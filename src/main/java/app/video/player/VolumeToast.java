/*
 * Shows the current volume in a short toast near the bottom of the screen. The toast and its
 * VolumnView are built on the first call and reused afterwards.
 */
package app.video.player;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.video.VolumnView;

public class VolumeToast {
    public Context context;
    public Toast toast;
    public VolumnView volumeView;

    public VolumeToast(Context context) {
        this.context = context;
    }

    public void show(float volume) {
        // Built only once, so rapid volume changes reshow one toast rather than stacking new ones.
        if (toast == null) {
            toast = new Toast(context);
            View view = LayoutInflater.from(context).inflate(R.layout.vv_ling, null);
            volumeView = (VolumnView) view.findViewById(R.id.volumnView);
            toast.setView(view);
            // Sits at the bottom, raised 100 pixels from the edge.
            toast.setGravity(Gravity.BOTTOM, 0, 100);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        // The float is passed as it is to VolumnView.setProgress on each call.
        volumeView.setProgress(volume);
        toast.show();
    }
}
