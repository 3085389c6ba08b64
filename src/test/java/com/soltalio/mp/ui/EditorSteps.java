package com.soltalio.mp.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;

import com.soltalio.mp.AppDriver;
import com.soltalio.mp.R;
import com.soltalio.mp.activity.MainActivity;
import com.soltalio.mp.synthesizer.AudioRunnable;
import com.soltalio.mp.util.FileManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The editor as a user drives it on a 800x480 landscape screen: start, frames, the menu key, menu items, cells, the top bar. */
class EditorSteps {
    static final int W = 800, H = 480;

    /** Extras as SelectSongActivity passes them: none for Compose, else pairs of name, value. */
    static ActivityController<MainActivity> start(String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (int k = 0; k + 1 < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        AppDriver.idle(200);
        frame(c.get().canvasView);
        return c;
    }

    /** Leaves the editor: pause, then (as on a device, where onDestroy comes much later) stop and destroy once its audio thread has ended. */
    static void close(ActivityController<MainActivity> c) throws InterruptedException {
        c.pause();
        AppDriver.idle_until(() -> Thread.getAllStackTraces().values().stream().noneMatch(st -> java.util.Arrays.stream(st)
                .anyMatch(e -> e.getClassName().equals(AudioRunnable.class.getName()) && e.getMethodName().equals("run"))));
        c.stop().destroy();
    }

    /** A saved work "My Work" in the app folder: two notes (slot 0 piano on grids 0-1 of row 10, slot 1 flute on grids 4-7 of row 5), as PaintScore.save_json writes one. */
    static final String WORK_NOTES = "AAABKkIAEADFkJ";

    static void write_work(String name) throws IOException {
        File f = new File(new FileManager(RuntimeEnvironment.getApplication()).app_path, name + ".mp");
        Files.write(f.toPath(), ("{\"format\":\"v2\",\"width\":64,\"height\":19,\"title\":\"My Work\",\"tempo\":400,"
                + "\"instrument_list\":[\"piano\",\"flute\",\"violin\",\"guit\",\"basse\",\"marimba\",\"trumpet\",\"jazzrock\"],"
                + "\"note_list\":\"" + WORK_NOTES + "\"}").getBytes("UTF-8"));
    }

    static void tour_given(boolean given) {
        RuntimeEnvironment.getApplication().getSharedPreferences("musicpainterPREFSFILE", 0).edit()
                .putBoolean("main_tour_given", given).commit();
    }

    /** The screen draws the view (Robolectric has no surface that would). */
    static void frame(CanvasView v) {
        v.draw(new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)));
    }

    static void tap(CanvasView v, float x, float y) {
        AppDriver.tap(v, x, y);
        frame(v);
    }

    static void menu_key(MainActivity a) {
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        AppDriver.idle(100);
        frame(a.canvasView);
    }

    /** Taps item i of the menu bar, laid out as MPMenubar.draw_menu lays it out. */
    static void menu(MainActivity a, int i) {
        MPMenubar m = a.canvasView.menu;
        int[] items = a.canvasView.game_mode
                ? new int[]{R.string.sub_menu_file_new, R.string.sub_menu_file_save, R.string.menu_instrument, R.string.menu_help}
                : new int[]{R.string.menu_file, R.string.menu_tool, R.string.menu_instrument, R.string.menu_scale, R.string.menu_help};
        Paint p = new Paint();
        p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        p.setTextSize((int) (0.01875f * m.width));
        float cx = m.x + (int) (0.028125f * m.width);
        for (int k = 0; k < i; k++) cx += p.measureText(a.getString(items[k])) + (int) (m.width * 0.0375f);
        tap(a.canvasView, cx + p.measureText(a.getString(items[i])) / 2, m.y + m.height / 2);
    }

    /** Taps item i of menu item m's submenu of n items, opening the menu (menu key) and the submenu first if they are closed. */
    static void sub_menu(MainActivity a, int m, int i, int n) {
        if (a.canvasView.menu.visible && !a.canvasView.menu.submenu_visible) menu_key(a);   // closed, then reopened afresh
        if (!a.canvasView.menu.visible) menu_key(a);
        if (!a.canvasView.menu.submenu_visible) menu(a, m);
        RectF r = a.canvasView.menu.submenu_rect;
        tap(a.canvasView, r.centerX(), r.top + (i + 0.5f) * (r.height() + 1) / n);
    }

    /** The centre of grid cell (gx, gy) of the page shown, as CanvasView.allocate_screen_landscape(_score) place it. */
    static float[] cell(CanvasView v, int gx, int gy) {
        int top = (int) (H * 0.06511f), toolbar = (int) (H * 0.11068f), scroll = v.hscroll != null ? (int) (H * 0.02994f) : 0;
        float row = (1f * (H - top - toolbar - scroll) / v.get_ghei()), y0 = v.hscroll != null ? top : H - toolbar - row * v.get_ghei();
        return new float[]{(gx + 0.5f) * W / v.get_gwid(), y0 + (gy + 0.5f) * row};
    }

    static void tap_cell(CanvasView v, int gx, int gy) {
        float[] p = cell(v, gx, gy);
        tap(v, p[0], p[1]);
    }

    /** The top bar's right button: "?" before an edit, "Done" after. */
    static void tap_done(CanvasView v) {
        tap(v, 0.97f * W, H * 0.06511f / 2);
    }

    static void tap_back(CanvasView v) {
        tap(v, 0.032f * W, H * 0.06511f / 2);
    }
}
