package com.soltalio.mp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.soltalio.mp.AppDriver;
import com.soltalio.mp.R;
import com.soltalio.mp.activity.MainActivity;
import com.soltalio.mp.ui.CanvasView;
import com.soltalio.mp.ui.MPMenubar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

// J13: two editors in one JVM jam over 127.0.0.1 (Tool>Host on one, Tool>Join with a typed address on the other).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LanJamTest {
    private static final int HOST = 0, JOIN = 1;
    private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // this device's Wi-Fi address is 127.0.0.1: Join's /24 scan stays on loopback
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        Shadows.shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        RuntimeEnvironment.getApplication().getSharedPreferences("musicpainterPREFSFILE", 0)
                .edit().putBoolean("main_tour_given", true).commit();
        // a saved work of the user's own: Ode to Joy without its template
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("score/ode_to_joy.mp");
        String json = new Scanner(in).useDelimiter("\\A").next().replace("\"template_id\": \"ode_to_joy\",", "");
        try (FileWriter out = new FileWriter(new FileManager(RuntimeEnvironment.getApplication()).get_path(true) + "my_ode.mp")) {
            out.write(json);
        }
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> c : controllers) c.pause().stop().destroy();  // network_manager.stop()
    }

    @Test
    public void jam() throws Exception {
        MainActivity host = open("my_ode"), joiner = open(null);
        host_and_join(host, joiner);
        assertTrue("the joiner never got the host's notes", wait_for(() -> same_notes(host, joiner)));
        assertEquals("Ode to Joy", joiner.canvasView.score.title);
        assertFalse("the joiner got a puzzle", joiner.canvasView.game_mode);

        paint(host, 0.5f, 0.5f);
        assertTrue("the host's note never reached the joiner", wait_for(() -> same_notes(host, joiner)));
        paint(joiner, 0.25f, 0.3f);
        assertTrue("the joiner's note never reached the host", wait_for(() -> same_notes(host, joiner)));

        drag_tempo(host);
        assertEquals(1f, host.canvasView.toolbar.tempo_r, 0);
        assertTrue(wait_for(() -> joiner.canvasView.toolbar.tempo_r == 1f));
        tap_loop(joiner);
        assertTrue(joiner.canvasView.toolbar.is_looping);
        assertTrue(wait_for(() -> host.canvasView.toolbar.is_looping));

        menu(host, HOST);  // Tool>Host again: the host dialog, Disconnect
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(wait_for(() -> !host.network_manager.is_hosting() && !joiner.network_manager.is_joining()));
    }

    @Test
    public void joiner_leaves_and_host_hosts_again() throws Exception {
        MainActivity host = open("my_ode"), joiner = open(null);
        host_and_join(host, joiner);
        menu(joiner, JOIN);  // Tool>Join while joined: the join dialog, Disconnect
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(wait_for(() -> !joiner.network_manager.is_joining() && host.network_manager.get_n_client() == 0));
        assertTrue("the host stopped hosting when its joiner left", host.network_manager.is_hosting());

        menu(host, HOST);  // Disconnect with nobody joined, then host again
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(host.network_manager.is_hosting());
        host_and_join(host, joiner);
        paint(host, 0.5f, 0.5f);
        assertTrue("the second host does not reach its joiner", wait_for(() -> same_notes(host, joiner)));
    }

    @Test
    public void join_where_nobody_hosts() throws Exception {
        MainActivity joiner = open(null);
        AlertDialog shown = join(joiner);
        for (int i = 0; i < 10; i++) {  // a refused connect fails at once; give it a second
            AppDriver.idle(60);
            Thread.sleep(100);
        }
        assertFalse(joiner.network_manager.is_joining());
        assertTrue("a join was claimed", ShadowAlertDialog.getLatestAlertDialog() == shown);
    }

    // --- the user's steps

    private MainActivity open(String filename) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (filename != null) intent.putExtra("filename", filename);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controllers.add(c);
        AppDriver.idle(200);
        frame(c.get());
        return c.get();
    }

    private void host_and_join(MainActivity host, MainActivity joiner) throws Exception {
        menu(host, HOST);  // Tool>Host
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(host.network_manager.is_hosting());
        click(info, AlertDialog.BUTTON_POSITIVE);
        join(joiner);
        assertTrue("no join", wait_for(() -> joiner.network_manager.is_joining() && host.network_manager.get_n_client() == 1));
    }

    /** Tool>Join: the /24 scan of 127.0.0.x (WifiManager's address) ends in the Join list; Input IP 127.0.0.1; returns that dialog. */
    private AlertDialog join(MainActivity joiner) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        menu(joiner, JOIN);
        assertTrue("the scan never ends", wait_for(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        int lists = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && ((AlertDialog) d).getListView() != null) lists++;
        assertEquals("the scan opens its list once", 1, lists);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);  // Input IP
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        edit_text(input.getWindow().getDecorView()).setText("127.0.0.1");
        click(input, AlertDialog.BUTTON_POSITIVE);
        return input;
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        AppDriver.idle(100);  // the button's listener runs from the main looper
    }

    /** AppDriver.idle_until, three times over: the scan's dialogs and two editors are slow on a busy machine. */
    private static boolean wait_for(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3; i++) if (AppDriver.idle_until(done)) return true;
        return false;
    }

    private static EditText edit_text(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit_text(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Menu key, Tool, then the sub item at row (0 Host, 1 Join); positions as MPMenubar.draw_menu lays them out. */
    private void menu(MainActivity a, int row) {
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        frame(a);
        MPMenubar m = a.canvasView.menu;
        Paint p = new Paint();
        p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        p.setTextSize((int) (0.01875f * m.width));
        float tool_x = m.x + (int) (0.028125f * m.width) + p.measureText(a.getString(R.string.menu_file)) + (int) (m.width * 0.0375f);
        AppDriver.tap(a.canvasView, tool_x + 2, m.y + m.height / 2);
        frame(a);
        RectF sub = m.submenu_rect;
        AppDriver.tap(a.canvasView, sub.left + 5, sub.top + (row + 0.5f) * sub.height() / 5);
        frame(a);
    }

    /** A pen tap on the canvas at a fraction of the screen: it adds or removes a note there. */
    private void paint(MainActivity a, float fx, float fy) {
        int[][][] before = copy(a);
        AppDriver.tap(a.canvasView, fx * a.canvasView.getWidth(), fy * a.canvasView.getHeight());
        frame(a);
        assertFalse("the touch painted nothing", Arrays.deepEquals(before, a.canvasView.score.note_map));
    }

    /** Press the tempo slider (MPToolbarNe.allocate_toolbar_landscape) and drag it to the right end. */
    private void drag_tempo(MainActivity a) {
        CanvasView v = a.canvasView;
        float x = (0.03125f + 0.237305f) * v.getWidth() / 2, y = v.getHeight() - 1;
        AppDriver.touch(v, MotionEvent.ACTION_DOWN, x, y);
        AppDriver.touch(v, MotionEvent.ACTION_MOVE, x + v.getWidth() / 4f, y);
        AppDriver.touch(v, MotionEvent.ACTION_UP, x + v.getWidth() / 4f, y);
        AppDriver.idle(100);
        frame(a);
    }

    /** Tap the loop button (tool 3, MPToolbarNe.allocate_toolbar_landscape). */
    private void tap_loop(MainActivity a) {
        int h = a.canvasView.getHeight(), bar = (int) (h * 0.11068f);
        AppDriver.tap(a.canvasView, 0.29369f * a.canvasView.getWidth(), h - bar + bar / 2);
        frame(a);
    }

    /** The screen draws a frame (Robolectric draws none by itself; the menu lays out its items while drawing). */
    private static void frame(MainActivity a) {
        Bitmap b = Bitmap.createBitmap(a.canvasView.getWidth(), a.canvasView.getHeight(), Bitmap.Config.ARGB_8888);
        a.canvasView.draw(new Canvas(b));
    }

    private static boolean same_notes(MainActivity a, MainActivity b) {
        return Arrays.deepEquals(a.canvasView.score.note_map, b.canvasView.score.note_map)
                && !Arrays.deepEquals(a.canvasView.score.note_map, new int[8][64][19]);
    }

    private static int[][][] copy(MainActivity a) {
        int[][][] m = a.canvasView.score.note_map, c = new int[m.length][][];
        for (int i = 0; i < m.length; i++) {
            c[i] = new int[m[i].length][];
            for (int j = 0; j < m[i].length; j++) c[i][j] = m[i][j].clone();
        }
        return c;
    }
}
