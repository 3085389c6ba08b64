package com.soltalio.mp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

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
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The editor (landscape) as a user drives it: MainActivity started with the extras the app passes, taps at the
 * places CanvasView, MPToolbarNe and MPMenubar draw things (computed the way their code does), a frame drawn
 * after each touch as the screen would. The tour is taken as already given unless the test set it (tour_given).
 */
public class Editor {
    /**
     * Item order matches the menu bar left to right; menu_item_left sums label widths in this
     * order, so a change here moves every tap after it.
     */
    static final int[] MENU = {R.string.menu_file, R.string.menu_tool, R.string.menu_instrument, R.string.menu_scale, R.string.menu_help};
    /**
     * The game menu's own bar, measured by the same rules as MENU.
     */
    static final int[] GAME_MENU = {R.string.sub_menu_file_new, R.string.sub_menu_file_save, R.string.menu_instrument, R.string.menu_help};
    /** A saved work "My Work": two notes (slot 0 piano on grids 0-1 of row 10, slot 1 flute on grids 4-7 of row 5), as PaintScore.save_json writes one. */
    static final String WORK_NOTES = "AAABKkIAEADFkJ";
    /**
     * A v2 work 64 grids wide and 19 high. Tests check the two notes at the last grid of each:
     * note_map[0][1][10] and note_map[1][7][5].
     */
    static final String WORK = "{\"format\":\"v2\",\"width\":64,\"height\":19,\"title\":\"My Work\",\"tempo\":400,"
            + "\"instrument_list\":[\"piano\",\"flute\",\"violin\",\"guit\",\"basse\",\"marimba\",\"trumpet\",\"jazzrock\"],"
            + "\"note_list\":\"" + WORK_NOTES + "\"}";
    final ActivityController<MainActivity> controller;
    public final MainActivity main;
    public final CanvasView view;
    private final Bitmap shot;
    private final Canvas screen;
    private final int w, h;
    private boolean paused = false;
    /**
     * A field initializer runs before the constructor body, so this set is taken before this
     * editor's activity exists. pause() treats any audio thread not in it as this editor's.
     */
    private final Set<Thread> other_audio_threads = audio_threads();   // of activities before this one

    private Editor(Intent intent) throws Exception {
        // Only set when absent, so a test that called tour_given(false) first keeps its value. It
        // must come before setup(), which runs onCreate through onResume.
        if (!prefs().contains("main_tour_given")) tour_given(true);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        AppDriver.idle(200);   // it settles before the first touch, as on a device
        main = controller.get();
        view = main.canvasView;
        w = view.getWidth();
        h = view.getHeight();
        // The screenshot is sized once to the view as first laid out; frame() draws into it at
        // that size.
        shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        screen = new Canvas(shot);
        // A first frame, so pixel() reads the opening screen before any touch.
        frame();
    }

    static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /** SelectSongActivity: "Compose" (a blank score). */
    public static Editor compose() throws Exception {
        return new Editor(intent());
    }

    /** SelectSongActivity: a bundled song, opened as a puzzle. */
    static Editor bundled(String name) throws Exception {
        // The filename is under "score/" and has no ".mp"; the template extra is the bare name.
        return new Editor(intent().putExtra("filename", "score/" + name).putExtra("template", name));
    }

    /** StyleSelectActivity after DBDataManager.get_template put the template into the cache tpl/ folder. */
    static Editor template(String id) throws Exception {
        FileManager fm = new FileManager(RuntimeEnvironment.getApplication());
        // The cache path (get_path(false)) ends in ".mp", while the filename extra below is
        // template_path + "/" + id with no extension.
        File tpl = new File(fm.get_path(false) + fm.template_path + id + ".mp");
        tpl.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/tpl/" + id + ".mp").toPath(), tpl.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new Editor(intent().putExtra("title", "Twinkle Twinkle Little Star").putExtra("tag", "Lullaby")
                .putExtra("filename", fm.template_path + "/" + id).putExtra("template", id).putExtra("portrait", false));
    }

    /** The gallery or SelectSongActivity: a saved work in the app folder. */
    public static Editor saved(String name, String json) throws Exception {
        write_work(name, json);
        return new Editor(intent().putExtra("filename", name));
    }

    /** A work saved in the app folder, as the editor's save leaves it. */
    static void write_work(String name, String json) throws IOException {
        FileManager fm = new FileManager(RuntimeEnvironment.getApplication());
        // get_path(true) is the app folder, where the Load dialog and Editor.saved look; ".mp" is
        // added here, so name has none.
        Files.write(new File(fm.get_path(true) + name + ".mp").toPath(), json.getBytes("UTF-8"));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("musicpainterPREFSFILE", Context.MODE_PRIVATE);
    }

    static boolean tour_given() {
        return prefs().getBoolean("main_tour_given", false);
    }

    static void tour_given(boolean given) {
        // commit() rather than apply(), so the value is written before the activity reads it.
        prefs().edit().putBoolean("main_tour_given", given).commit();
    }

    /** Leaves the editor: pause, then (as on a device, where onDestroy comes much later) stop and destroy once its audio thread has ended. */
    public void finish() throws InterruptedException {
        // A test that already called stop_audio_thread() has paused; pausing twice would call
        // controller.pause() again.
        if (!paused) pause();
        controller.stop().destroy();
    }

    /** What the screen shows after an invalidate: CanvasView.onDraw (menus and boxes make their bounds there). */
    void frame() {
        view.draw(screen);
    }

    /** The colour the last frame shows at p. */
    int pixel(PointF p) {
        return shot.getPixel((int) p.x, (int) p.y);
    }

    /** A note's colour, not the white, greys and black of the grid. */
    static boolean coloured(int c) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        // The spread between the highest and lowest channel: grey (128,128,128) gives 0 and is not
        // coloured; (200,40,40) gives 160 and is.
        return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 40;
    }

    void touch(int action, PointF p) {
        AppDriver.touch(view, action, p.x, p.y);
    }

    public void tap(PointF p) {
        AppDriver.tap(view, p.x, p.y);
        frame();
    }

    void press(PointF p, long ms) {
        touch(MotionEvent.ACTION_DOWN, p);
        AppDriver.idle(ms);
        touch(MotionEvent.ACTION_UP, p);
        // Lets the up event's work finish before the frame is drawn.
        AppDriver.idle(100);
        frame();
    }

    public void drag(PointF a, PointF b) {
        touch(MotionEvent.ACTION_DOWN, a);
        // Eight equal moves, the last landing on b: from (0,0) to (80,0) they fall at x = 10, 20 …
        // 80, so each cell between is crossed.
        for (int i = 1; i <= 8; i++)
            touch(MotionEvent.ACTION_MOVE, new PointF(a.x + (b.x - a.x) * i / 8, a.y + (b.y - a.y) * i / 8));
        touch(MotionEvent.ACTION_UP, b);
        AppDriver.idle(100);
        frame();
    }

    void menu_key() {
        // Called on the activity, not the view: the activity's key handler toggles the menu.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        AppDriver.idle(100);
        frame();
    }

    /* CanvasView.allocate_screen_landscape / allocate_screen_landscape_score */

    int toolbar_h() { return (int) (h * 0.11068f); }
    /**
     * For h = 480: (int)(480 * 0.11068) = 53, so the toolbar starts at y = 427.
     */
    private int toolbar_y() { return h - toolbar_h(); }
    private float unit_div_height() {
        int topbar = (int) (h * 0.06511f), scroll = view.hscroll != null ? (int) (h * 0.02994f) : 0;
        // Row height. For h = 480 with a scrollbar: (480 - 31 - 53 - 14) / ghei = 382 / ghei; with
        // no scrollbar, 396 / ghei.
        return 1f * (h - topbar - toolbar_h() - scroll) / view.get_ghei();
    }
    private float canvas_y() {
        // With a scrollbar the grid sits under the top bar. With none it is bottom-aligned on the
        // toolbar, so rows are counted up from there.
        return view.hscroll != null ? (int) (h * 0.06511f) : h - toolbar_h() - unit_div_height() * view.get_ghei();
    }

    /** The centre of grid cell (gx, gy) of the score, gx on the page shown. */
    PointF cell(int gx, int gy) {
        float uw = 1f * w / view.get_gwid();
        int page = view.hscroll != null ? view.hscroll.value : 0;
        // gx is a score column; subtracting the scroll value gives its column on screen. Cells
        // scrolled off give x outside the view.
        return new PointF((gx - page + 0.5f) * uw, canvas_y() + (gy + 0.5f) * unit_div_height());
    }

    /** MPToolbarNe.Tools: 0 pen, 1 eraser, 2 play, 3 loop. */
    public PointF tool(int i) {
        float[] cx = {0.50635f, 0.44531f, 0.367676f, 0.29369f};
        // Tool centres are fractions of the width, all at three quarters of the toolbar's height.
        return new PointF(cx[i] * w, toolbar_y() + 0.75f * toolbar_h());
    }

    /** One of the 8 instrument slots of the toolbar. */
    PointF slot(int i) {
        // Slot pitch is w * (0.009765 + 0.043945) = w * 0.05371: for w = 800, slot 0 at x ≈ 462,
        // each next one ≈ 43 px on.
        return new PointF(w * 0.57764f + (w * 0.009765f + w * 0.043945f) * i, toolbar_y() + 0.75f * toolbar_h());
    }

    /** A point on the tempo slider at rate r (0..1). */
    public PointF tempo(float r) {
        // whr is 1.12 only when w / h is exactly 1.6 (e.g. 1280 x 800); any other ratio uses 1.
        float sr = h / 768f, whr = 1f * w / h == 1.6f ? 1.12f : 1f;
        Bitmap bpm = BitmapFactory.decodeResource(main.getResources(), com.soltalio.mp.R.drawable.nux_bpm_on);
        // Truncated to int as the slider's own width is, so r = 0 and r = 1 hit its two ends.
        float bw = (int) (sr * whr * bpm.getWidth());
        float cx = (0.03125f + 0.237305f) * w / 2;
        return new PointF(cx - bw / 2 + r * bw, toolbar_y() + 0.9f * toolbar_h());
    }

    /** The page arrows: -1 rewind, 1 forward. */
    PointF arrow(int dir) {
        // For w = 1280: sr = 1, radius 63, so the rewind arrow's centre is at x = 73 and forward
        // at w - 73.
        float sr = w / 1280f, ra = 42 * sr * 1.5f, x = 10 * sr;
        float y = canvas_y() + (unit_div_height() * view.get_shei() - 1.5f) / 2;
        return new PointF(dir < 0 ? x + ra : w - x - ra, y);
    }

    /** The middle of the horizontal scrollbar's button. */
    PointF scroll_button() {
        MPScroll s = view.hscroll;
        float m = 2f * s.width / 1280f;
        float left = s.x + (s.value * 1f / s.maximum) * (s.width - 2 * m) + m;
        // The button spans value … value + largechange out of maximum, on a track shortened by the
        // margin m at each end (m = 2 for a width of 1280).
        float right = s.x + ((s.value + s.largechange) * 1f / s.maximum) * (s.width - 2 * m) - 2;
        return new PointF((left + right) / 2, s.y + s.height / 2);
    }

    /** The top bar's right button: "?" before an edit, "Done" after. */
    PointF done_button() {
        return new PointF(0.97f * w, h * 0.06511f / 2);
    }

    PointF back_button() {
        return new PointF(0.032f * w, h * 0.06511f / 2);
    }

    /* MPMenubar.draw_menu / get_submenu_bound */

    private Paint menu_paint() {
        Paint p = new Paint();
        p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        p.setTextSize((int) (0.01875f * w));
        return p;
    }

    float menu_item_left(int[] labels, int k) {
        Paint p = menu_paint();
        // For w = 800 the bar starts at x = 22, and each later item is one label width plus a 30
        // px gap further on.
        float cx = (int) (0.028125f * w);
        for (int i = 0; i < k; i++) cx += p.measureText(main.getString(labels[i])) + (int) (w * 0.0375f);
        return cx;
    }

    /** The k-th item of the menu bar whose labels are given (the normal menu or the game menu). */
    PointF menu_item(int[] labels, int k) {
        float w_k = menu_paint().measureText(main.getString(labels[k]));
        return new PointF(menu_item_left(labels, k) + w_k / 2, view.menu.height / 2);
    }

    /** The i-th item of the submenu under the k-th item. */
    PointF submenu_item(int[] labels, int k, int i) {
        // The first submenu starts at the screen's left edge; the others start half a gap left of
        // their menu item.
        float left = k == 0 ? 0 : menu_item_left(labels, k) - (int) (w * 0.0375f) / 2;
        float grid = 1.4f * unit_div_height();
        // Submenu rows are 1.4 grid rows high, starting one pixel under the menu bar.
        return new PointF(left + (int) (w * 0.0375f) + 2, view.menu.height + 1 + (i + 0.5f) * grid);
    }

    /** Item i of the submenu of MENU's k-th item, opening the menu (menu key) and the submenu first if they are closed. */
    public void sub_menu(int k, int i) {
        // A menu left open with no submenu is closed here, and the next line opens it again. An
        // already-open submenu is taken to belong to item k.
        if (view.menu.visible && !view.menu.submenu_visible) menu_key();   // closed, then reopened afresh
        if (!view.menu.visible) menu_key();
        if (!view.menu.submenu_visible) tap(menu_item(MENU, k));
        tap(submenu_item(MENU, k, i));
    }

    /* Sound: the output thread is stopped and the test renders the output itself, as AudioRunnable.run does. */

    /** Pauses the activity (MainActivity.onPause stops the output thread); the view still takes touches. */
    void stop_audio_thread() throws InterruptedException {
        // Waits until the output thread has prepared, so what it set up is there for render() once
        // it has stopped.
        AppDriver.idle_until(() -> main.audio.timeCnt > 0);   // AudioRunnable.run is past prepare()
        pause();
    }

    /** Pauses the activity and waits for the output threads started since this editor was built to end. */
    private void pause() throws InterruptedException {
        controller.pause();
        paused = true;
        // Done once every thread running AudioRunnable is one that existed before this editor. An
        // idle_until that gives up fails the test.
        if (!AppDriver.idle_until(() -> other_audio_threads.containsAll(audio_threads())))
            throw new AssertionError("the output thread did not stop");
    }

    private static Set<Thread> audio_threads() {
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(t -> Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().equals(AudioRunnable.class.getName())))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    /** Lets what earlier touches sounded die away (about 5 s); true when the output is then quiet. */
    boolean quiet() {
        render(400);
        // Ten more buffers after the 400, read on their own; a peak under 100 counts as quiet.
        return render(10) < 100;
    }

    /** Renders n buffers of output; returns its peak. */
    int render(int n) {
        short[] buf = new short[main.audio.bufSizeInSample];
        int peak = 0;
        for (int k = 0; k < n; k++) {
            // Stands in for the stopped output thread, mixing the synthesizer and then the
            // sequencer into buf.
            main.audio.syn.synthesize(buf, buf.length, 0, true);
            main.audio.seq.synthesize(buf, buf.length, 0, false);
            // s is widened to int before abs, so -32768 gives 32768 with no overflow.
            for (short s : buf) peak = Math.max(peak, Math.abs(s));
        }
        return peak;
    }
}
