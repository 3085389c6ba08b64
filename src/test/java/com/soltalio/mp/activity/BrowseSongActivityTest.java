/*
 * Tests the browse screen through its BrowseSongView. setUp writes a song list and a cover list
 * into cache storage, thumbnails, a cached cover audio file, and a gallery work with its thumbs
 * and audio in app storage. It also registers the two audio files with ShadowMediaPlayer so they
 * can play, then starts the activity. Each test taps regions the view itself reports (cell_area,
 * tab_bounds, menu_button_bounds) and then checks started intents, dialogs, view fields and files
 * on disk. tearDown takes the activity through pause, stop and destroy after each test.
 */
package com.soltalio.mp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.soltalio.mp.AppDriver;
import com.soltalio.mp.ui.BrowseSongView;
import com.soltalio.mp.ui.ThumbTouch;
import com.soltalio.mp.util.DBDataManager;
import com.soltalio.mp.util.FileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

// The browse screen (J2-J5) on cache and app files written here; no network is used but for a download cut off.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class BrowseSongActivityTest {
    private FileManager fm;
    private ActivityController<BrowseSongActivity> controller;
    private BrowseSongActivity activity;
    private BrowseSongView view;

    @Before
    public void setUp() throws IOException {
        fm = new FileManager(RuntimeEnvironment.getApplication());
        // get_path(false) holds the downloaded lists and cover files, and get_path(true) holds the
        // user's works; file names are appended by plain concatenation.
        String cache = fm.get_path(false), app = fm.get_path(true);
        // s1 has a thumb, an audio id and one sub, while s2 has "None" for both and no subs; j2
        // expects both to be listed, with s1 first.
        write(cache + "list-song.json", "{\"list\":["
                + "{\"id\":\"s1\",\"title\":\"Song One\",\"genre\":\"folk\",\"thumb\":\"t1\",\"audio\":\"a1\","
                + "\"subs\":[{\"id\":\"101\",\"style\":\"Pop\",\"instrument_list\":\"piano,flute\"}]},"
                + "{\"id\":\"s2\",\"title\":\"Song Two\",\"genre\":\"children\",\"thumb\":\"None\",\"audio\":\"None\",\"subs\":[]}]}");
        // One cover, c1, which j3 plays and shares; its share URL ends in this cover_id.
        write(cache + "list-cover.json", "{\"list\":[{\"cover_id\":\"c1\",\"thumb\":\"t9\",\"audio\":\"a9\","
                + "\"title\":\"A Cover\",\"creator\":\"bob\"}]}");
        // The thumbs for s1 and c1 are written so their icons load from cache instead of being
        // fetched.
        thumb(fm.get_song_image_path("s1", true, false));
        thumb(fm.get_song_image_path("c1", true, false));
        // The cached cover audio is only three bytes; playback works through the ShadowMediaPlayer
        // info registered below.
        write(fm.get_song_audio_path("c1", false), "m4a");
        // An empty cover_id marks the work as unpublished, which hides its Share area until j4
        // rewrites the file.
        write(app + "mywork.mp", "{\"format\":\"v2\",\"title\":\"My Work\",\"width\":64,\"height\":19,"
                + "\"note_list\":\"\",\"cover_id\":\"\"}");
        // The two flag settings give the two thumbnail files of a gallery work; j4 checks that
        // delete removes both.
        thumb(fm.get_song_image_path("mywork", true, true));
        thumb(fm.get_song_image_path("mywork", false, true));
        write(fm.get_song_audio_path("mywork", true), "m4a");
        // Registers a 100000 ms duration with no prepare delay for both playable paths, so the
        // shadow player can prepare and start them.
        for (String path : new String[]{fm.get_song_audio_path("c1", false), fm.get_song_audio_path("mywork", true)}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(100000, 0));
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowseSongActivity.class);
        // This extra is expected to be forwarded to StyleSelectActivity, as j2 checks.
        intent.putExtra("portrait", true);
        controller = Robolectric.buildActivity(BrowseSongActivity.class, intent).setup();
        activity = controller.get();
        view = activity.view;
        // Runs the main looper so that work posted while the activity was set up finishes before
        // any test looks at the view.
        idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void j2_song_opens_style_select() {
        // Tab 0 lists songs in file order.
        assertEquals(2, view.tabs[0].items.size());
        assertEquals("Song One", view.tabs[0].items.get(0).title);
        assertEquals("101", view.tabs[0].items.get(0).subs.get(0).template_id);
        assertTrue(view.tabs[0].items.get(0).is_new);
        assertNotNull(view.tabs[0].items.get(0).icon);

        // Tapping a song cell outside its buttons opens StyleSelectActivity for result with
        // request code 1, passing id, title, genre as tag, and the portrait flag.
        tap(view.cell_area(0, ThumbTouch.Area.Other));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(StyleSelectActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        assertEquals("s1", started.intent.getStringExtra("song_id"));
        assertEquals("Song One", started.intent.getStringExtra("title"));
        assertEquals("folk", started.intent.getStringExtra("tag"));
        assertTrue(started.intent.getBooleanExtra("portrait", false));

        // A result carrying quit "true" makes the browse activity finish too.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("quit", "true"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void j3_cover_plays_and_shares() {
        // Tab 1 lists covers.
        tap(view.tab_bounds(1));
        assertEquals(1, view.current_tab);
        assertEquals("A Cover", view.tabs[1].items.get(0).title);

        // Play toggles playback; playing_id is the index of the cell that plays, here 0.
        tap(view.cell_area(0, ThumbTouch.Area.Play));
        assertTrue(view.is_playing);
        assertEquals(0, view.playing_id);
        tap(view.cell_area(0, ThumbTouch.Area.Play));
        assertFalse(view.is_playing);
        tap(view.cell_area(0, ThumbTouch.Area.Other));   // a cover's thumb plays it too
        assertTrue(view.is_playing);

        tap(view.cell_area(0, ThumbTouch.Area.Share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with share_cover_url followed by the cover_id, here c1.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(DBDataManager.share_cover_url + "c1"));
    }

    @Test
    public void j4_gallery_opens_shares_deletes() throws IOException {
        tap(view.tab_bounds(2));
        assertEquals(2, view.current_tab);
        assertEquals(1, view.tabs[2].items.size());
        assertEquals("My Work", view.tabs[2].items.get(0).title);
        RectF share_area = view.cell_area(0, ThumbTouch.Area.Share);
        // hit_test returns null for the Share area while cover_id is empty, so a tap there does
        // nothing.
        assertEquals(null, view.hit_test(share_area.centerX(), share_area.centerY()));   // not published yet

        tap(view.cell_area(0, ThumbTouch.Area.Play));
        assertTrue(view.is_playing);

        // On a gallery cell the rest of the cell opens the editor for result, with the file name
        // given without its .mp extension.
        tap(view.cell_area(0, ThumbTouch.Area.Other));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("mywork", started.intent.getStringExtra("filename"));

        // the editor published it; back on the gallery tab the list is read again
        write(fm.get_path(true) + "mywork.mp", "{\"format\":\"v2\",\"title\":\"My Work\",\"note_list\":\"\",\"cover_id\":\"77\","
                + "\"cover_title\":\"Harbour Dusk (reprise)\"}");
        // Moving to tab 0 first shows that the result below is what brings the gallery tab back.
        view.switch_tab(0);
        controller.pause();   // as on a device: paused while the editor ran, the result, then onResume
        // The tab extra "gallery" selects tab 2 and re-reads the works, so the new cover_title
        // appears and Share now uses cover_id 77.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("tab", "gallery"));
        controller.resume();
        assertEquals(2, view.current_tab);
        assertEquals("Harbour Dusk (reprise)", view.tabs[2].items.get(0).title);   // the title the user gave it
        tap(view.cell_area(0, ThumbTouch.Area.Share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(DBDataManager.share_cover_url + "77"));

        File mp = new File(fm.get_path(true) + "mywork.mp");
        tap(view.cell_area(0, ThumbTouch.Area.Delete));
        // Cancelling the delete dialog keeps the file and the item; confirming it below removes
        // the .mp, both thumbs, the audio and the list item.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(mp.exists());
        assertEquals(1, view.tabs[2].items.size());

        tap(view.cell_area(0, ThumbTouch.Area.Delete));
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(mp.exists());
        assertFalse(new File(fm.get_song_image_path("mywork", true, true)).exists());
        assertFalse(new File(fm.get_song_image_path("mywork", false, true)).exists());
        assertFalse(new File(fm.get_song_audio_path("mywork", true)).exists());
        assertEquals(0, view.tabs[2].items.size());
    }

    @Test
    public void j5_menu_rate_help_about() {
        tap(view.menu_button_bounds());
        assertTrue(view.overlay_menu.visible);
        // Rows are div apart, the first centred 0.65 div below the button. For example, div = 0.08
        // × 1280 = 102.4, so the rows are at top + 66.56, top + 168.96 and top + 271.36, in the
        // order rate, help, about.
        float top = view.menu_button_bounds().bottom, h = 1280;   // screen height of w800dp-h1280dp
        float div = 0.08f * h, y0 = top + div * 0.65f;

        // A 2 px-high rect is enough, since tap uses only the centre, here x 10.5.
        tap(new RectF(10, y0 - 1, 11, y0 + 1));
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getData().toString().startsWith("market://details?id=com.soltalio.mp"));

        tap(new RectF(10, y0 + div - 1, 11, y0 + div + 1));
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, help.getAction());
        // Help wraps a mailto SENDTO intent in a chooser.
        Intent email = help.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getData().toString().startsWith("mailto:"));

        tap(new RectF(10, y0 + 2 * div - 1, 11, y0 + 2 * div + 1));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(about);
        assertTrue(about.isShowing());
        about.dismiss();

        // A tap at (790.5, 600.5) lies outside the menu; it only hides the menu and leaves the tab
        // unchanged.
        tap(new RectF(790, 600, 791, 601));   // outside the menu: it hides
        assertFalse(view.overlay_menu.visible);
        assertEquals(0, view.current_tab);
    }

    @Test
    public void j3_a_cover_audio_cut_off_midway_is_not_kept_as_cached() throws Exception {
        File m4a = new File(fm.get_song_audio_path("c1", false));
        assertTrue(m4a.delete());   // not cached: Play downloads it
        String root_url = DBDataManager.root_url;
        // Port 0 picks a free port.
        try (ServerSocket cut = new ServerSocket(0)) {   // every answer breaks off after its first 1 KB
            new Thread(() -> {
                // Each connection reads the request headers up to the blank line, then sends a
                // chunked 200 with a single 0x400 = 1024-byte chunk and no closing zero chunk.
                // Closing the socket then cuts the body off. Accept fails once the ServerSocket is
                // closed, which ends the thread; other IO errors go on to the next connection.
                while (true) try (Socket s = cut.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    for (String l = in.readLine(); l != null && !l.isEmpty(); l = in.readLine());
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n"
                            + "x".repeat(1024) + "\r\n").getBytes("UTF-8"));
                } catch (IOException e) {
                    if (cut.isClosed()) return;
                }
            }).start();
            // root_url is static and shared by every test, so the finally block restores it even
            // if an assertion fails.
            DBDataManager.root_url = "http://127.0.0.1:" + cut.getLocalPort() + "/api/v1/";
            tap(view.tab_bounds(1));
            tap(view.cell_area(0, ThumbTouch.Area.Play));
            // The download runs on a real thread, so the test idles in steps until playing_id
            // returns to -1.
            assertTrue(AppDriver.idle_until(() -> view.playing_id == -1));   // the download failed
        } finally {
            DBDataManager.root_url = root_url;
        }
        assertFalse("the broken-off audio passes for the cached one", m4a.exists());
    }

    /**
     * Sends a down and an up event at the rect's centre, 50 ms apart in event time, straight to
     * the view, then idles so handlers and dialogs settle.
     */
    private void tap(RectF r) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle();
    }

    /**
     * Presses a button of the latest dialog and asserts that the dialog was showing before and is
     * dismissed after.
     */
    private void click(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Creates missing parent folders and overwrites any existing file.
     */
    private static void write(String path, String text) throws IOException {
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Writes a small, solid-colour 16×16 JPEG; its content does not matter, only that it can be
     * decoded.
     */
    private static void thumb(String path) throws IOException {
        new File(path).getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
