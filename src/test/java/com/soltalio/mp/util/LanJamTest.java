package com.soltalio.mp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PointF;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.soltalio.mp.AppDriver;
import com.soltalio.mp.ui.Editor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
    /**
     * Row indexes for sub_menu(1, row), menu 1 being Tool.
     */
    private static final int HOST = 0, JOIN = 1;   // the rows of the Tool menu
    private final List<Editor> editors = new ArrayList<>();
    private String my_ode;

    @Before
    public void setUp() throws Exception {
        // this device's Wi-Fi address is 127.0.0.1: Join's /24 scan stays on loopback
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        Shadows.shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // a saved work of the user's own: Ode to Joy without its template
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("score/ode_to_joy.mp");
        // The \A delimiter makes the whole asset one token. The replace must match the asset's
        // text exactly, spacing included, or the template stays and the work is not the user's
        // own.
        my_ode = new Scanner(in).useDelimiter("\\A").next().replace("\"template_id\": \"ode_to_joy\",", "");
    }

    @After
    public void tearDown() throws InterruptedException {
        // network_manager.stop(); the last opened first, as each waits for the audio threads started since it was built
        for (int i = editors.size() - 1; i >= 0; i--) editors.get(i).finish();
    }

    @Test
    public void jam() throws Exception {
        // The host gets a filled score and the joiner a blank one, so matching notes prove the
        // score crossed.
        Editor host = open(true), joiner = open(false);
        host_and_join(host, joiner);
        // same_notes is false for two empty maps, so blank scores on both sides cannot pass.
        assertTrue("the joiner never got the host's notes", wait_for(() -> same_notes(host, joiner)));
        assertEquals("Ode to Joy", joiner.view.score.title);
        assertFalse("the joiner got a puzzle", joiner.view.game_mode);

        paint(host, 0.5f, 0.5f);
        assertTrue("the host's note never reached the joiner", wait_for(() -> same_notes(host, joiner)));
        paint(joiner, 0.25f, 0.3f);
        assertTrue("the joiner's note never reached the host", wait_for(() -> same_notes(host, joiner)));

        drag_tempo(host);
        // The drag overshoots the slider's end, so tempo_r stops at exactly 1.
        assertEquals(1f, host.view.toolbar.tempo_r, 0);
        assertTrue(wait_for(() -> joiner.view.toolbar.tempo_r == 1f));
        joiner.tap(joiner.tool(2));  // play and stop: the tempo received stays
        joiner.tap(joiner.tool(2));
        assertEquals(1f, joiner.view.toolbar.tempo_r, 0);
        joiner.tap(joiner.tool(3));  // loop
        assertTrue(joiner.view.toolbar.is_looping);
        assertTrue(wait_for(() -> host.view.toolbar.is_looping));

        host.sub_menu(1, HOST);  // Tool>Host again: the host dialog, Disconnect
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        // Disconnect on the host ends the joiner's session too.
        assertTrue(wait_for(() -> !host.main.network_manager.is_hosting() && !joiner.main.network_manager.is_joining()));
    }

    @Test
    public void joiner_leaves_and_host_hosts_again() throws Exception {
        Editor host = open(true), joiner = open(false);
        host_and_join(host, joiner);
        joiner.sub_menu(1, JOIN);  // Tool>Join while joined: the join dialog, Disconnect
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(wait_for(() -> !joiner.main.network_manager.is_joining() && host.main.network_manager.get_n_client() == 0));
        assertTrue("the host stopped hosting when its joiner left", host.main.network_manager.is_hosting());

        host.sub_menu(1, HOST);  // Disconnect with nobody joined, then host again
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        // Checked right after the click's idle; stopping with no clients needs no network round
        // trip.
        assertFalse(host.main.network_manager.is_hosting());
        host_and_join(host, joiner);
        paint(host, 0.5f, 0.5f);
        assertTrue("the second host does not reach its joiner", wait_for(() -> same_notes(host, joiner)));
    }

    @Test
    public void join_where_nobody_hosts() throws Exception {
        Editor joiner = open(false);
        AlertDialog shown = join(joiner);
        for (int i = 0; i < 10; i++) {  // a refused connect fails at once; give it a second
            AppDriver.idle(60);
            // The sleep lets the background connect fail between looper idles.
            Thread.sleep(100);
        }
        assertFalse(joiner.main.network_manager.is_joining());
        // No dialog after the input dialog means no join was announced.
        assertTrue("a join was claimed", ShadowAlertDialog.getLatestAlertDialog() == shown);
    }

    @Test
    public void a_peer_that_goes_away_without_disconnect_is_dropped() throws Exception {
        // a host that closes its connection (its app killed, say): the joiner leaves
        Editor joiner = open(false);
        // Holds the server port as a fake host. The 20 s accept timeout makes a stuck join fail
        // rather than hang.
        try (ServerSocket gone = new ServerSocket(Global.server_port)) {
            gone.setSoTimeout(20000);
            join(joiner);
            Socket s;
            // Scan probes also connect here, so accept until one sends "NEW".
            do s = gone.accept(); while (!"NEW".equals(line(s)));  // the scan's connections say DISCONNECT
            assertTrue(joiner.main.network_manager.is_joining());
            // Closed with no disconnect message.
            s.close();
            assertTrue("the joiner stays joined to a closed host", wait_for(() -> !joiner.main.network_manager.is_joining()));
        }
        // a joiner that closes its connection, then one whose connection breaks (reset): the host drops each
        Editor host = open(true);
        host.sub_menu(1, HOST);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        for (int reset = 0; reset < 2; reset++) {
            // A raw socket joins as a client, and the host answers first with a "SCORE:" line.
            Socket s = new Socket("127.0.0.1", Global.server_port);
            assertTrue(line(s).startsWith("SCORE:"));
            assertEquals(1, host.main.network_manager.get_n_client());
            // SO_LINGER 0 makes close() send a reset instead of a normal close.
            if (reset == 1) s.setSoLinger(true, 0);
            s.close();
            assertTrue("the host keeps a joiner that has gone", wait_for(() -> host.main.network_manager.get_n_client() == 0));
        }
    }

    private static String line(Socket s) throws Exception {
        // A new reader each call drops any bytes buffered past the line, which is fine for
        // one-line reads.
        return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
    }

    // --- the user's steps

    /** The editor on the saved my_ode (as the gallery opens it) or on Compose's blank score. */
    private Editor open(boolean ode) throws Exception {
        Editor e = ode ? Editor.saved("my_ode", my_ode) : Editor.compose();
        // Recorded so tearDown can finish it.
        editors.add(e);
        return e;
    }

    private void host_and_join(Editor host, Editor joiner) throws Exception {
        host.sub_menu(1, HOST);  // Tool>Host
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // Hosting starts when Tool>Host is picked, before the info dialog is dismissed.
        assertTrue(host.main.network_manager.is_hosting());
        click(info, AlertDialog.BUTTON_POSITIVE);
        join(joiner);
        assertTrue("no join", wait_for(() -> joiner.main.network_manager.is_joining() && host.main.network_manager.get_n_client() == 1));
    }

    /** Tool>Join: the /24 scan of 127.0.0.x (WifiManager's address) ends in the Join list; Input IP 127.0.0.1; returns that dialog. */
    private AlertDialog join(Editor joiner) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        joiner.sub_menu(1, JOIN);
        // While scanning, the latest dialog is a ProgressDialog. Done means a newer, non-progress
        // dialog.
        assertTrue("the scan never ends", wait_for(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        int lists = 0;
        // A second showing list dialog would mean the scan result opened twice.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && ((AlertDialog) d).getListView() != null) lists++;
        assertEquals("the scan opens its list once", 1, lists);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);  // Input IP
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        // The input field is found by walking the decor view, since the test uses no id for it.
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
        // Up to three rounds of idle_until before giving up.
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

    /** A pen tap on the canvas at a fraction of the screen: it adds or removes a note there. */
    private void paint(Editor e, float fx, float fy) {
        // A deep copy, since the tap changes note_map in place and comparing the live map would
        // compare it with itself.
        int[][][] before = copy(e);
        e.tap(new PointF(fx * e.view.getWidth(), fy * e.view.getHeight()));
        assertFalse("the touch painted nothing", Arrays.deepEquals(before, e.view.score.note_map));
    }

    /** Press the tempo slider in its middle and drag it past the right end. */
    private void drag_tempo(Editor e) {
        PointF mid = e.tempo(0.5f);
        e.drag(mid, new PointF(mid.x + e.view.getWidth() / 4f, mid.y));
    }

    private static boolean same_notes(Editor a, Editor b) {
        return Arrays.deepEquals(a.view.score.note_map, b.view.score.note_map)
                && !Arrays.deepEquals(a.view.score.note_map, new int[8][64][19]);
    }

    private static int[][][] copy(Editor e) {
        int[][][] m = e.view.score.note_map, c = new int[m.length][][];
        for (int i = 0; i < m.length; i++) {
            c[i] = new int[m[i].length][];
            // Clones each innermost row; the two outer levels are new arrays.
            for (int j = 0; j < m[i].length; j++) c[i][j] = m[i][j].clone();
        }
        return c;
    }
}
