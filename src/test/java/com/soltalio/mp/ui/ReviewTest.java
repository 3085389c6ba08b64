/*
 * Robolectric tests that drive a saved work from the editor's Done through ReviewActivity to
 * publishing, sharing and the gallery. The app's uploads and this class's get() both go to
 * DBDataManager.root_url, where the server from AppDriver answers. Most tests first call
 * saved_work to write the .mp and its three files, then open Review with review. They draw one
 * frame, because the view prepares itself in onDraw. Then publish fills the share dialog and waits
 * until its progress dialog closes. Results are checked in the .mp, read back through FileManager,
 * and in the server's JSON.
 */
package com.soltalio.mp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.soltalio.mp.AppDriver;
import com.soltalio.mp.R;
import com.soltalio.mp.activity.BrowseSongActivity;
import com.soltalio.mp.activity.MainActivity;
import com.soltalio.mp.activity.ReviewActivity;
import com.soltalio.mp.util.DBDataManager;
import com.soltalio.mp.util.FileManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

// J15: the editor's Done -> save dialog -> saved dialog -> ReviewActivity; publish, share, back, to gallery.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ReviewTest {
    /**
     * At mdpi one dp is one pixel, so these match the 800x480 qualifiers, and every tap below is a
     * fraction of them.
     */
    private static final float W = 800, H = 480;   // the screen; the editor hands Review portrait=false
    /**
     * Both fields are set again before each test; fm resolves the paths of the .mp, image, thumb
     * and m4a files.
     */
    private Context app;
    private FileManager fm;

    @Before
    public void setUp() throws Exception {
        // The server is started before every test, so the publishing and get() calls of each test
        // have it to talk to.
        AppDriver.start_server();
        app = RuntimeEnvironment.getApplication();
        fm = new FileManager(app);
    }

    /**
     * Runs the whole path in one activity chain: each activity's started intent or result is
     * handed by hand to the next activity.
     */
    @Test
    public void done_save_review_publish_play_to_gallery() throws Exception {
        // the gallery opens a saved work in the editor by its name (tour seen); paint a note, Done
        Editor editor = Editor.saved("mywork", "{\"format\":\"v2\",\"width\":64,\"height\":19,\"n_grid_pb\":8,\"page_width\":64,"
                + "\"title\":\"My Work\",\"tempo\":400,\"scale\":0,\"instrument_list\":[\"piano\",\"flute\",\"violin\",\"guit\","
                + "\"basse\",\"marimba\",\"trumpet\",\"jazzrock\"],\"note_list\":\"\"}");
        // The editor's MainActivity; the Review it starts for a result and the result it finishes
        // with are read from its shadow.
        MainActivity main = editor.main;
        editor.drag(new PointF(240, 240), new PointF(300, 240));
        editor.tap(editor.done_button());

        // After Done the save dialog is the latest dialog; its name and title come back in Review
        // as creator and title.
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) save.findViewById(R.id.save_dialog_name)).setText("ann");
        ((EditText) save.findViewById(R.id.save_dialog_title)).setText("My Tune");
        // Saving runs asynchronously, so idle_until polls until the latest dialog carries the
        // saved-dialog title.
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String saved = app.getString(R.string.saved_dialog_title);
        assertTrue(AppDriver.idle_until(() -> saved.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        // The m4a must already be non-empty when the saved dialog shows.
        assertTrue(new File(fm.get_song_audio_path("mywork", true)).length() > 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        // The saved dialog's button starts Review for a result with request code 2, and its intent
        // is reused to build Review.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ReviewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(2, started.requestCode);

        // Review: the work with its thumb and titles; the publish dialog opens by itself (never published)
        ActivityController<ReviewActivity> rc = Robolectric.buildActivity(ReviewActivity.class, started.intent).setup();
        // The tag comes from the work's own JSON title, "My Work", not from the save dialog.
        ReviewView view = review_view(rc.get());
        assertEquals("ann", view.creator);
        assertEquals("My Tune", view.title);
        assertEquals("My Work", view.tag);
        // Pixel (400, 237.9) is the centre of the thumb frame, the same centre play_y uses; it
        // must not be the grey background.
        Bitmap screen = frame(view);
        AppDriver.screenshot(view, "review");
        assertNotEquals(0xffe5e5e5, screen.getPixel((int) (W / 2), (int) (0.495625f * H)));   // the thumb, not the grey
        // The work was never published, so the share dialog opened during the frame and publish
        // can fill it at once.
        publish("My song", "painted on a train");

        // After publishing, the .mp holds the cover_id and the ids of the three uploaded files.
        JSONObject mp = new JSONObject(fm.getJsonString("mywork.mp", true));
        String cover_id = mp.getString("cover_id");
        assertEquals(cover_id, view.cover_id);
        assertEquals("My song", mp.getString("share_title"));
        JSONObject cover = new JSONObject(get("cover/" + cover_id));
        for (String k : new String[]{"audio_id", "thumb_id", "image_id"}) assertEquals(cover.getString(k), mp.getString(k));
        assertEquals("painted on a train", cover.getString("cover_desc"));
        // The match depends on the listing writing cover_id directly before thumb in each entry.
        assertTrue(get("list-song?type=cover").contains("\"cover_id\":\"" + cover_id + "\",\"thumb\":\"" + mp.getString("thumb_id")));

        // play sounds its m4a
        DataSource[] played = new DataSource[1];
        // The provider records the data source given to the player and reports a 1000 ms track, so
        // the play tap can prepare it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { played[0] = ds; return new ShadowMediaPlayer.MediaInfo(1000, 0); });
        AppDriver.tap(view, play_x(), play_y());
        assertEquals(DataSource.toDataSource(fm.get_song_audio_path("mywork", true)), played[0]);

        // to gallery: Review -> the editor -> Browse, which shows the gallery with the published work
        AppDriver.tap(view, 0.9453125f * W, 0.03125f * H);
        assertTrue(rc.get().isFinishing());
        Intent result = shadowOf(rc.get()).getResultIntent();
        assertEquals("gallery", result.getStringExtra("tab"));
        // Review is destroyed before its result goes to main, the order a device uses once Review
        // finishes.
        rc.pause().stop().destroy();
        // MainActivity gets the result as its onActivityResult for request code 2; it then
        // finishes and passes the tab on.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertTrue(main.isFinishing());
        Intent main_result = shadowOf(main).getResultIntent();
        assertEquals("gallery", main_result.getStringExtra("tab"));
        editor.finish();

        // The gallery is built in portrait, and the editor's result reaches it under request code
        // 1.
        ActivityController<BrowseSongActivity> bc = Robolectric.buildActivity(BrowseSongActivity.class,
                new Intent(app, BrowseSongActivity.class).putExtra("portrait", true)).setup();
        bc.pause();   // as on a device: paused while the editor ran, the result, then onResume
        shadowOf(bc.get()).callOnActivityResult(1, Activity.RESULT_OK, main_result);
        bc.resume();
        assertEquals(BrowseSongView.TAB_GALLERY, bc.get().view.current_tab);
        // The first gallery item must be the cover just published.
        assertEquals(cover_id, bc.get().view.tabs[BrowseSongView.TAB_GALLERY].items.get(0).song_id);
        bc.pause().stop().destroy();
    }

    /**
     * The second publish must update the cover from the first one, not post a new cover.
     */
    @Test
    public void publish_again_after_an_edit_updates_the_same_cover() throws Exception {
        saved_work();
        // An empty cover_id means never published, so the share dialog opens by itself on the
        // first frame.
        ActivityController<ReviewActivity> rc = review("");
        frame(review_view(rc.get()));
        publish("First", "one");
        JSONObject mp = new JSONObject(fm.getJsonString("mywork.mp", true));
        String cover_id = mp.getString("cover_id");
        // Counted now, so that the second publish can be shown to add no cover.
        int covers = count_covers();
        rc.pause().stop().destroy();

        // the editor saves an edit: PaintScore.save_json keeps cover_id (not the file ids); Review gets it
        write_mp(work_json(cover_id, "AAAAAAAAAgEAAA"));
        rc = review(cover_id);
        ReviewView view = review_view(rc.get());
        // The dialog is taken before the frame; if it is still the latest after the frame, the
        // frame opened none.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        frame(view);
        assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());   // published before: no dialog by itself
        // Share action 0 opens the share dialog; publishing then sends a plain ACTION_SEND.
        AppDriver.tap(view, action_x(0), action_y());
        publish("Second", "two");
        Intent send = shadowOf(rc.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());

        assertEquals(cover_id, new JSONObject(fm.getJsonString("mywork.mp", true)).getString("cover_id"));
        // The count is unchanged, so the cover was updated in place under the same id.
        assertEquals(covers, count_covers());
        JSONObject cover = new JSONObject(get("cover/" + cover_id));
        assertEquals("AAAAAAAAAgEAAA", cover.getString("note_list"));
        assertEquals("two", cover.getString("cover_desc"));
        // The file ids are compared with the first publish's .mp, although the .mp rewritten above
        // has none.
        for (String k : new String[]{"audio_id", "thumb_id", "image_id"}) assertEquals(mp.getString(k), cover.getString(k));
        rc.pause().stop().destroy();
    }

    /**
     * All four share actions and the back button are tried in the default locale, then the zh
     * layout is tried with LINE installed.
     */
    @Test
    public void share_buttons_send_their_intents_and_back_returns_nochange() throws Exception {
        saved_work();
        ActivityController<ReviewActivity> rc = review("");
        ReviewView view = review_view(rc.get());
        frame(view);
        // An empty description is accepted.
        publish("My song", "");
        String cover_id = view.cover_id;
        // action_x gives 240.625, 346.875, 453.125 and 559.375 for actions 0 to 3, each at y
        // 409.5.
        for (int i = 0; i < 4; i++) {   // no Twitter, Facebook or Messenger app here: a plain ACTION_SEND
            AppDriver.tap(view, action_x(i), action_y());
            Intent send = shadowOf(rc.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertNull(send.getPackage());
            // The shared text ends with the public cover URL for this cover_id.
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(DBDataManager.share_cover_url + cover_id));
        }
        // The back button at the top left, about (32, 15).
        AppDriver.tap(view, 0.04004f * W, 0.03125f * H);
        assertTrue(rc.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(rc.get()).getResultCode());
        // Back finishes with RESULT_OK and tab "nochange", not an empty result.
        assertEquals("nochange", shadowOf(rc.get()).getResultIntent().getStringExtra("tab"));
        rc.pause().stop().destroy();

        // zh: the second button is LINE; with LINE installed the intent goes to it
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally for the tests after this
        // one.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        try {
            ComponentName line = new ComponentName("jp.naver.line.android", "jp.naver.line.android.Main");
            // The LINE activity gets a MAIN/LAUNCHER filter so that the package manager resolves
            // it as installed.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(line);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(line, launcher);
            // Already published, so no dialog opens by itself; the tap on action 1 opens the share
            // dialog first.
            rc = review(cover_id);
            view = review_view(rc.get());
            frame(view);
            AppDriver.tap(view, action_x(1), action_y());
            publish("My song", "");
            Intent send = shadowOf(rc.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("jp.naver.line.android", send.getPackage());
            rc.pause().stop().destroy();
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * Publishing to an unreachable server must fail with a toast and leave the .mp without a
     * cover_id; once the server is back, a retry from the same Review succeeds.
     */
    @Test
    public void publish_while_the_server_is_down_fails_and_a_retry_publishes() throws Exception {
        saved_work();
        int port;
        // The port comes from a socket that is closed at once, so connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // root_url is static and shared by the app and get(); finally points it back at the test
        // server.
        DBDataManager.root_url = "http://127.0.0.1:" + port + "/api/v1/";
        ActivityController<ReviewActivity> rc;
        try {
            rc = review("");
            frame(review_view(rc.get()));
            publish("My song", "");   // the progress dialog closes: not shared, no hang
            // The failure shows the not-shared toast and sends no share intent.
            assertEquals(app.getString(R.string.review_not_shared_message), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(rc.get()).getNextStartedActivity());
            // A failed publish writes no cover_id into the .mp.
            assertFalse(new JSONObject(fm.getJsonString("mywork.mp", true)).has("cover_id"));
        } finally {
            DBDataManager.root_url = AppDriver.server.root_url();
        }
        ReviewView view = review_view(rc.get());
        // A different latest dialog after the tap shows that the tap opened a new share dialog.
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.tap(view, action_x(0), action_y());   // the server is back: share again
        assertNotEquals(failed, ShadowAlertDialog.getLatestAlertDialog());
        publish("My song", "");
        assertEquals(app.getString(R.string.review_shared_message), ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_SEND, shadowOf(rc.get()).getNextStartedActivity().getAction());
        assertNotNull(new JSONObject(fm.getJsonString("mywork.mp", true)).getString("cover_id"));
        rc.pause().stop().destroy();
    }

    /**
     * The player must be released by destroy, including in a Review that never drew a frame.
     */
    @Test
    public void destroy_releases_the_player_also_before_a_first_frame() throws Exception {
        saved_work();
        // A non-empty cover_id marks the work as published, so no share dialog opens by itself.
        review("1").pause().stop().destroy();   // closed before its first frame
        ActivityController<ReviewActivity> rc = review("1");
        ReviewView view = review_view(rc.get());
        frame(view);
        // A 60 s track keeps the player playing when it is checked.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AppDriver.tap(view, play_x(), play_y());
        // m_player is private, so it is read by reflection.
        Field field = ReviewView.class.getDeclaredField("m_player");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(view);
        assertTrue(player.isPlaying());
        rc.pause().stop().destroy();
        // END is the state the player enters once release() has run.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /**
     * When one file upload fails the publish is not shared; the retry must upload the file and
     * store the same ids on the cover and in the .mp.
     */
    @Test
    public void publish_with_a_file_upload_failing_is_not_shared_and_a_retry_uploads_it() throws Exception {
        saved_work();
        File audio = new File(fm.get_song_audio_path("mywork", true)), aside = new File(audio.getPath() + ".aside");
        assertTrue(audio.renameTo(aside));   // no m4a (its export failed, say): the audio upload fails
        ActivityController<ReviewActivity> rc = review("");
        ReviewView view = review_view(rc.get());
        frame(view);
        publish("My song", "");
        assertEquals(app.getString(R.string.review_not_shared_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(rc.get()).getNextStartedActivity());

        // The m4a is put back before the retry, so that this time its upload can succeed.
        assertTrue(aside.renameTo(audio));   // share again: the cover was posted, its files are sent now
        AppDriver.tap(view, action_x(0), action_y());
        publish("My song", "");
        assertEquals(app.getString(R.string.review_shared_message), ShadowToast.getTextOfLatestToast());
        JSONObject mp = new JSONObject(fm.getJsonString("mywork.mp", true));
        JSONObject cover = new JSONObject(get("cover/" + mp.getString("cover_id")));
        for (String k : new String[]{"audio_id", "thumb_id", "image_id"}) assertEquals(mp.getString(k), cover.getString(k));
        rc.pause().stop().destroy();
    }

    /**
     * A .mp that is not valid JSON must post no cover.
     */
    @Test
    public void publish_of_a_work_cut_short_posts_nothing() throws Exception {
        saved_work();
        // The work JSON is cut just before "note_list", leaving it ending in "tempo":400, with no
        // closing brace.
        String json = work_json("", "AAAAAAAAAAEAAA");
        write_mp(json.substring(0, json.indexOf("\"note_list\"")));   // a save cut short
        int covers = count_covers();
        ActivityController<ReviewActivity> rc = review("");
        frame(review_view(rc.get()));
        publish("My song", "");
        assertEquals(app.getString(R.string.review_not_shared_message), ShadowToast.getTextOfLatestToast());
        // The count is unchanged, so no cover was posted.
        assertEquals(covers, count_covers());
        rc.pause().stop().destroy();
    }

    // the share dialog: title and description, Share; then the upload with its progress dialog
    private void publish(String title, String text) throws Exception {
        // The share dialog is the latest dialog, whether it opened on the frame or after an action
        // tap.
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(share.isShowing());
        ((EditText) share.findViewById(R.id.share_dialog_title)).setText(title);
        ((EditText) share.findViewById(R.id.share_dialog_text)).setText(text);
        share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming replaces it as the latest dialog with the progress dialog, whose maximum is
        // 100.
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.share_progress_title), shadowOf(progress).getTitle().toString());
        assertEquals(100, progress.getMax());
        // The dialog closes on success and on failure alike; the callers check the toast to tell
        // which.
        assertTrue(AppDriver.idle_until(() -> !progress.isShowing()));
    }

    // ReviewView.allocateScreen, landscape: the play button on the thumb frame
    private static float play_x() { return W / 2 - (int) (0.4248047f * W) / 2 + 0.4248047f * W * 0.8436782f; }
    /**
     * The (int) cast truncates the frame size before the integer halving. play_x is 400 − 169 +
     * 286.72 ≈ 517.7 and play_y is 237.9 − 106 + 173.75 ≈ 305.65.
     */
    private static float play_y() { return 0.495625f * H - (int) (0.4453125f * H) / 2 + 0.4453125f * H * 0.8128655f; }
    // the share actions 0..3: general, Twitter (LINE for zh), Facebook, Messenger
    private static float action_x(int i) { return W / 2 - 1.5f * 0.1328125f * W + i * 0.1328125f * W; }
    /**
     * The actions are 106.25 px apart and centred on W/2, starting 159.375 px to its left; their
     * row is at 409.5.
     */
    private static float action_y() { return 0.853125f * H; }

    /**
     * The ReviewView is the first child of the activity's content view.
     */
    private static ReviewView review_view(Activity a) {
        return (ReviewView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    // a frame of the screen: the views prepare their bitmaps (and Review opens its dialog) in onDraw
    private static Bitmap frame(View v) {
        // The bitmap matches the view's laid-out size. draw() runs onDraw, and the idle then runs
        // the work that onDraw posted.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        AppDriver.idle(100);
        return b;
    }

    /**
     * Reads the whole body from the server as UTF-8; an HTTP error response makes openStream
     * throw.
     */
    private static String get(String path) throws Exception {
        try (InputStream in = new URL(DBDataManager.root_url + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // Review with the extras FileManager.inform_saved passes
    private ActivityController<ReviewActivity> review(String cover_id) {
        // portrait=false matches the landscape qualifiers that the coordinate helpers assume.
        Intent i = new Intent(app, ReviewActivity.class).putExtra("creator", "ann").putExtra("title", "My Tune")
                .putExtra("tag", "My Work").putExtra("filename", "mywork.mp").putExtra("template", "")
                .putExtra("portrait", false).putExtra("cover_id", cover_id);
        return Robolectric.buildActivity(ReviewActivity.class, i).setup();
    }

    // a saved work as the editor's save leaves it: .mp, image, thumb, m4a
    private void saved_work() throws Exception {
        // Each file gets four bytes, with its parent directories created first.
        write_mp(work_json("", "AAAAAAAAAAEAAA"));
        for (String path : new String[]{fm.get_song_image_path("mywork", true, true),
                fm.get_song_image_path("mywork", false, true), fm.get_song_audio_path("mywork", true)}) {
            new File(path).getParentFile().mkdirs();
            Files.write(new File(path).toPath(), new byte[]{1, 2, 3, 4});
        }
    }

    /**
     * An empty cover_id leaves the key out; with "c1" the JSON ends in ,"cover_id":"c1"}.
     */
    private static String work_json(String cover_id, String note_list) {
        return "{\"format\":\"v2\",\"width\":64,\"height\":19,\"title\":\"My Work\",\"tempo\":400,\"note_list\":\""
                + note_list + "\",\"creator\":\"ann\",\"cover_title\":\"My Tune\""
                + (cover_id.equals("") ? "" : ",\"cover_id\":\"" + cover_id + "\"") + "}";
    }

    /**
     * The size of the server's cover listing, from the length of its "list" array.
     */
    private static int count_covers() throws Exception {
        return new JSONObject(get("list-song?type=cover")).getJSONArray("list").length();
    }

    private void write_mp(String json) throws Exception {
        // app_path is joined to the file name with no separator.
        Files.write(new File(fm.app_path + "mywork.mp").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
}
