package com.quaderel.gzyydct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.ContentServer;

/**
 * The host's part of a run under Robolectric: the stand-in server, media info for the players,
 * the install right, and following the app from activity to activity as the system would.
 */
public final class AppRun {
    public static ContentServer server;

    /** Starts the server (once) and points the app at it. */
    public static void host() throws IOException {
        if (server == null) server = ContentServer.start();
        app.ui.dialog.base.RequestTask.cancelAll(); // a new run is a new process: no earlier run's request is still out
        System.setProperty("gzyydct.server", server.baseUrl());
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(200, 0));
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** Launches the app with the given book chosen before, and follows it to MainActivity. */
    public static MainActivity start(int bookId) throws IOException {
        host();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("YSGZYYDCTFiles", 0).edit().putInt("CurBook", bookId).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Advert advert = follow(splash, Advert.class);
        return follow(advert, MainActivity.class);
    }

    /** Waits for the activity that from starts, and creates it. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, next[0]).setup().get();
        idle();
        return activity;
    }

    /** Taps the home page's tile with that label, as a user does, and lets the page open. */
    public static void openColumn(MainActivity main, String label) {
        android.widget.GridView grid = main.findViewById(R.id.gvColumns);
        int position = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) if (label.equals(grid.getAdapter().getItem(i))) position = i;
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 30 s (a loaded machine runs fewer turns a second). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The microphone (granted) hears a tone of that many samples, then as much silence, then nothing more
     * (a take that a page stops by its clock stays that long); returns the samples read.
     */
    public static AtomicInteger microphone(int toneSamples) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AtomicInteger delivered = new AtomicInteger();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10); // a microphone's buffers come over time, not all as the take starts
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                if (delivered.get() > toneSamples * 2) return 0;
                for (int i = 0; i < size; i++) {
                    int n = delivered.getAndIncrement();
                    audioData[offset + i] = n < toneSamples ? (short) (8000 * Math.sin(n * 0.2)) : 0;
                }
                return size;
            }
        });
        return delivered;
    }

    /** The host's part: a player keeps its playback speed (Robolectric's player has none). */
    @Implements(MediaPlayer.class)
    public static class PlaybackSpeed extends ShadowMediaPlayer {
        private PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    /**
     * The host's part for pictures shown from a file address: Robolectric's ImageDecoder makes no
     * decoder for a file, so ImageView.setImageURI shows the file through BitmapFactory.
     */
    @Implements(ImageView.class)
    public static class FileImageView extends ShadowView {
        @RealObject
        ImageView image;

        @Implementation
        protected void setImageURI(Uri uri) {
            image.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
        }
    }

    public static <T> T notNull(T t) {
        assertNotNull(t);
        return t;
    }
}
