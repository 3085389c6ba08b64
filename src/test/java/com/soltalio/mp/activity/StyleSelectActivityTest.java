/*
 * Tests the style picker, started with the intent Browse would send for song 1, by tapping points
 * computed from screen ratios. The tests cover switching the style tab, the help tour, a tile
 * sounding through the live synthesizer, and OK fetching a template and starting the editor for
 * result code 1. They also cover back and quit results passing up to the caller, the spinner and
 * the fetch with OK pressed twice or followed by back, and resetting the audio when a headset is
 * plugged. setUp puts the song list into the cache first, and tearDown destroys any screen still
 * alive.
 */
package com.soltalio.mp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimationHandler;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.soltalio.mp.AppDriver;
import com.soltalio.mp.synthesizer.WaveTable;
import com.soltalio.mp.ui.StyleSelectView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.file.Files;

// J6 and J17: StyleSelect started as BrowseSongView starts it, on the stand-in's song 1 (styles Lullaby 11, Country 12).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class StyleSelectActivityTest {
    /**
     * At mdpi one dp is one pixel, so W and H also serve as the pixel sizes used for tap
     * coordinates.
     */
    private static final float W = 480, H = 800;   // the screen; StyleSelectView lays out by ratios of it (portrait)
    private ActivityController<StyleSelectActivity> controller;
    private StyleSelectActivity activity;
    /**
     * Taken as the first child of the content view; start throws ClassCastException if that child
     * is not a StyleSelectView.
     */
    private StyleSelectView view;

    @Before
    public void setUp() throws Exception {
        AppDriver.start_server();
        ShadowChoreographer.setPaused(true);   // frames only as the clock moves: the OK spinner never ends
        String cache = new FileManager(RuntimeEnvironment.getApplication()).get_path(false);
        // Places the song list in the cache before StyleSelect starts, as the splash prefetch
        // would leave it. Files.copy throws if the target file already exists.
        Files.copy(new File("stubs/data/list-song.json").toPath(), new File(cache + "list-song.json").toPath());
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private void start() {
        // The extras match what Browse sends, plus tag and portrait, which the editor's intent
        // must carry on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StyleSelectActivity.class);
        intent.putExtra("song_id", "1");
        intent.putExtra("title", "Twinkle Twinkle Little Star");
        intent.putExtra("tag", "Children");
        intent.putExtra("portrait", true);
        controller = Robolectric.buildActivity(StyleSelectActivity.class, intent).setup();
        activity = controller.get();
        view = (StyleSelectView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // 100 ms of idle runs before any test taps the view.
        AppDriver.idle(100);
    }

    @Test
    public void j6_styles_tiles_tour_and_ok_open_the_editor() throws Exception {
        start();
        WaveTable wt = activity.audio.syn.wavetable;
        // The array is read once and checked again after the tab tap, so the view must change its
        // entries in place. If the view replaced the array, this reference would still hold the
        // first tab's instruments.
        int[] instruments = view.instruments;
        assertEquals(wt.get_instrument_id("piano"), instruments[0]);
        // Worked example: the margin is 0.0703125 × 480 = 33.75, and each of the two tabs is (480
        // − 67.5) / 2 = 206.25 wide. So x = 33.75 + 1.5 × 206.25 = 343.125, and y = 0.421875 × 800
        // = 337.5.
        AppDriver.tap(view, 0.0703125f * W + 1.5f * (W - 2 * 0.0703125f * W) / 2, 0.421875f * H);   // the second style tab
        assertEquals(wt.get_instrument_id("banjo"), instruments[0]);
        assertEquals(wt.get_instrument_id("guitmute"), instruments[7]);

        // "?": the tour masks the screen; three taps outside its box dismiss it
        int top_bar = pixel(240, 5);
        // x = 480 − 0.064 × 480 = 449.28 and y = 25, near the top right. The back taps in later
        // tests use the mirrored point, x 30.72.
        AppDriver.tap(view, W - 0.064f * W, 0.03125f * H);
        AppDriver.idle(700);
        // A top-bar pixel must differ while the tour's mask is up and return to its first value
        // after the tour ends, with 700 ms of idle before each read.
        assertNotEquals(top_bar, pixel(240, 5));
        for (int i = 0; i < 3; i++) AppDriver.tap(view, 240, 150);
        // Dismissing the tour stores the flag that ScreensTest sets ahead of time.
        assertTrue(activity.file_manager.get_pref("style_select_tour_given", false));
        AppDriver.idle(700);
        assertEquals(top_bar, pixel(240, 5));

        // the first tile (banjo) sounds through the live synth
        assertEquals(0, activity.audio.syn.peak);
        // Worked example: x = 0.21428572 × 480 ≈ 102.86, and y = 0.6458333 × 800 − 0.1904762 × 480
        // / 2 ≈ 516.67 − 45.71 = 470.95.
        AppDriver.tap(view, 0.21428572f * W, 0.6458333f * H - 0.1904762f * W / 2);
        assertTrue("the tile is silent", AppDriver.idle_until(() -> activity.audio.syn.peak > 0));

        // OK: the template of style 12 comes from the stand-in, then the editor
        AppDriver.tap(view, W / 2, (0.84375f + 0.0703125f / 2) * H);
        assertTrue(AppDriver.idle_until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
        // Style 12 follows from the tab chosen above, and the cached file must match
        // stubs/data/tpl/12.mp exactly.
        assertEquals("tpl//12", started.intent.getStringExtra("filename"));
        assertEquals("12", started.intent.getStringExtra("template"));
        assertEquals("Twinkle Twinkle Little Star", started.intent.getStringExtra("title"));
        assertEquals("Children", started.intent.getStringExtra("tag"));
        assertTrue(started.intent.getBooleanExtra("portrait", false));
        File tpl = new File(activity.file_manager.get_path(false) + "tpl/12.mp");
        assertEquals(new String(Files.readAllBytes(new File("stubs/data/tpl/12.mp").toPath())), new String(Files.readAllBytes(tpl.toPath())));

        // the editor's result goes on up to Browse
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("tab", "gallery"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("gallery", shadowOf(activity).getResultIntent().getStringExtra("tab"));
    }

    @Test
    public void j6_back_cancels_and_a_quit_passes_on() {
        start();
        // Back is the mirrored top-left point, and it must finish the screen with RESULT_CANCELED.
        AppDriver.tap(view, 0.064f * W, 0.03125f * H);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        controller.pause().stop().destroy();

        start();
        // The editor is started by hand with request code 1, the code StyleSelect uses, so
        // receiveResult can answer it without building MainActivity.
        Intent editor = new Intent(activity, MainActivity.class);
        activity.startActivityForResult(editor, 1);
        // A cancel that carries quit=true must still finish StyleSelect and pass quit up to the
        // caller.
        shadowOf(activity).receiveResult(editor, Activity.RESULT_CANCELED, new Intent().putExtra("quit", "true"));
        assertTrue(activity.isFinishing());
        assertEquals("true", shadowOf(activity).getResultIntent().getStringExtra("quit"));
    }

    @Test
    public void j6_ok_twice_fetches_once_and_the_spinner_ends_with_the_wait() throws Exception {
        start();
        int animators = AnimationHandler.getAnimationCount();
        // Two presses on OK add only one animator. After the single editor intent is taken, 5100
        // ms of idle must bring no second start and must end the spinner.
        for (int i = 0; i < 2; i++) touch_ok();
        assertEquals(animators + 1, AnimationHandler.getAnimationCount());
        assertTrue(AppDriver.idle_until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        shadowOf(activity).getNextStartedActivityForResult();
        AppDriver.idle(5100);   // a turn of the spinner
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        assertEquals(animators, AnimationHandler.getAnimationCount());
    }

    @Test
    public void j6_back_while_the_template_comes_opens_no_editor() throws Exception {
        start();
        int animators = AnimationHandler.getAnimationCount();
        // Back right after OK finishes the screen, yet the template for style 11, the first tab,
        // still arrives. Waiting for that file makes sure the late reply has come before the test
        // checks that no editor opened.
        touch_ok();
        AppDriver.tap(view, 0.064f * W, 0.03125f * H);
        assertTrue(activity.isFinishing());
        File tpl = new File(activity.file_manager.get_path(false) + "tpl/11.mp");
        assertTrue(AppDriver.idle_until(tpl::isFile));
        Thread.sleep(300);
        AppDriver.idle(300);
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        controller.pause().stop().destroy();
        controller = null;
        // Destroying the screen and then idling past a spinner turn must leave no animator behind.
        AppDriver.idle(5100);
        assertEquals(animators, AnimationHandler.getAnimationCount());
    }

    private void touch_ok() {
        // Sends the press as two raw events at the OK centre, down then up.
        AppDriver.touch(view, MotionEvent.ACTION_DOWN, W / 2, (0.84375f + 0.0703125f / 2) * H);
        AppDriver.touch(view, MotionEvent.ACTION_UP, W / 2, (0.84375f + 0.0703125f / 2) * H);
    }

    @Test
    public void j17_a_headset_plug_resets_the_audio_but_the_initial_sticky_one_does_not() throws Exception {
        // A sticky broadcast sent before start is delivered again when the receiver registers, and
        // that first delivery must not reset the audio.
        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(plug);
        start();
        // The track may not exist right after start, so the test waits for it and then checks that
        // it plays.
        assertTrue(AppDriver.idle_until(() -> activity.audio.mAudioTrack != null));
        AudioTrack first = activity.audio.mAudioTrack;
        AppDriver.idle(200);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, first.getPlayState());

        // Unplugging must leave the first track uninitialized, and a different track must take its
        // place and start playing.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AppDriver.idle(100);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
        assertTrue(AppDriver.idle_until(() -> activity.audio.mAudioTrack != first   // the new thread's track, once it plays
                && activity.audio.mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING));
    }

    private int pixel(int x, int y) {
        // Renders the whole view on each call, so the pixel reflects the screen at that moment.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }
}
