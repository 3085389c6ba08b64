package com.soltalio.mp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.soltalio.mp.util.DBDataManager;

import org.robolectric.shadows.ShadowChoreographer;

import stubs.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the app the way a user does: the stand-in server, taps, idling the main looper. */
public class AppDriver {
    public static ApiServer server;

    /**
     * The server starts once per JVM and is shared. root_url is set on every call, since a test
     * may point it elsewhere.
     */
    public static ApiServer start_server() throws Exception {
        // Port 0 lets the system pick a free port.
        if (server == null) server = ApiServer.start(0, new File("stubs/data"));
        DBDataManager.root_url = server.root_url();
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));  // frames at a screen's pace, not every 1 ms
        return server;
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles in steps (background tasks run on real threads) until done or about 20 s have passed. */
    public static boolean idle_until(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds: 24 s of looper time and 20 s of real sleep. The last check is
        // returned for callers to assert.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle(60);
            // The sleep gives background threads real time, since looper idling only advances the
            // fake clock.
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /** Frames only as the clock is idled: a spinner (an endless animation) then can't hold an idle forever. */
    public static void pause_frames() {
        ShadowChoreographer.setPaused(true);
    }

    public static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(ev);
        ev.recycle();
    }

    public static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle(100);
    }

    public static void screenshot(View view, String name) throws Exception {
        // The view must be laid out, because a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
