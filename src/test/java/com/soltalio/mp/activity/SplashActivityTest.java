/*
 * Runs the splash screen against the server that AppDriver starts, with native graphics so that
 * drawn pixels can be read back. Each test builds the activity through start, which also lets one
 * frame lay the view out, then drives it with taps and touches and waits with
 * AppDriver.idle_until. The tests cover the prefetch filling the cache, taps during loading that
 * show one spinner and go on later, the update dialogs for two version pairs, and the no-network
 * dialog. tearDown restores the server's version file and destroys any screen still alive.
 */
package com.soltalio.mp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimationHandler;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;

import com.soltalio.mp.AppDriver;
import com.soltalio.mp.R;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.file.Files;

// J1: the start against the stand-in server.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class SplashActivityTest {
    /**
     * Set to null by a test that has already destroyed the activity, so that tearDown skips the
     * second destroy.
     */
    private ActivityController<SplashActivity> controller;
    private SplashActivity splash;
    /**
     * Prefix of the cache folder from get_path(false). Files are checked as this prefix plus a
     * relative name.
     */
    private String cache;

    @Before
    public void setUp() throws Exception {
        AppDriver.start_server();
        ShadowChoreographer.setPaused(true);   // frames only as the clock moves: the spinner never ends
        cache = new FileManager(RuntimeEnvironment.getApplication()).get_path(false);
    }

    @After
    public void tearDown() {
        AppDriver.server.set_version(null, null);   // back to stubs/data/version.json
        if (controller != null) controller.pause().stop().destroy();
    }

    private View start() {
        controller = Robolectric.buildActivity(SplashActivity.class).setup();
        splash = controller.get();
        AppDriver.idle(20);   // a frame lays the view out; the prefetch is first checked after 60 ms
        return splash.findViewById(android.R.id.content);
    }

    @Test
    public void j1_prefetch_fills_the_cache_and_a_tap_goes_on() throws Exception {
        View view = start();
        // Both lists and all three thumbnails must exist before the tap; otherwise the tap would
        // hit the loading path tested below.
        String[] files = {"list-song.json", "list-cover.json", "image/1.thumb.jpg", "image/2.thumb.jpg", "image/3.thumb.jpg"};
        assertTrue(AppDriver.idle_until(() -> {
            for (String f : files) if (!new File(cache + f).isFile()) return false;
            return true;
        }));
        // 240,400 is the centre of the 480 by 800 screen, since mdpi makes one dp one pixel.
        AppDriver.tap(view, 240, 400);
        assertTrue(AppDriver.idle_until(() -> shadowOf(splash).peekNextStartedActivity() != null));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BrowseSongActivity.class.getName(), next.getComponent().getClassName());
        // The portrait extra matches the port qualifier in Config, and Splash must finish itself
        // as it starts Browse.
        assertTrue(next.getBooleanExtra("portrait", false));
        assertTrue(splash.isFinishing());
        // The cached song list must equal stubs/data/list-song.json byte for byte. That path is
        // read relative to the working directory.
        assertEquals(new String(Files.readAllBytes(new File("stubs/data/list-song.json").toPath())),
                new String(Files.readAllBytes(new File(cache + "list-song.json").toPath())));
    }

    @Test
    public void j1_a_tap_while_loading_spins_then_goes_on() throws Exception {
        View view = start();
        // Only ACTION_DOWN is sent, and that alone must show the spinner without starting Browse.
        AppDriver.touch(view, MotionEvent.ACTION_DOWN, 240, 400);   // the prefetch has not been checked yet
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // grey_pixels needs the view that start laid out, because Bitmap.createBitmap throws on a
        // zero width or height.
        assertTrue("no spinner", grey_pixels(view) > 0);
        // With no further tap, Splash must go on by itself once loading ends, and by then the last
        // thumbnail must be cached.
        assertTrue(AppDriver.idle_until(() -> shadowOf(splash).peekNextStartedActivity() != null));
        assertEquals(BrowseSongActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new File(cache + "image/3.thumb.jpg").isFile());
    }

    @Test
    public void j1_taps_while_loading_start_one_spinner_that_ends_with_the_screen() throws Exception {
        View view = start();
        // The baseline is taken before the taps, so the check is relative. Three touches may add
        // exactly one animator, and destroying the screen must bring the count back to the
        // baseline.
        int animators = AnimationHandler.getAnimationCount();
        for (int i = 0; i < 3; i++) AppDriver.touch(view, MotionEvent.ACTION_DOWN, 240, 400);
        assertEquals(animators + 1, AnimationHandler.getAnimationCount());
        controller.pause().stop().destroy();
        // Cleared so that tearDown does not destroy this controller a second time.
        controller = null;
        assertEquals(animators, AnimationHandler.getAnimationCount());
    }

    @Test
    public void j1_a_tap_while_loading_does_not_pass_a_forced_update() throws Exception {
        // With this version pair the update is forced. A tap during loading must leave Splash on
        // screen with the dialog up, even after the thumbnails have finished.
        AppDriver.server.set_version("4", "2");
        View view = start();
        AppDriver.touch(view, MotionEvent.ACTION_DOWN, 240, 400);
        await_dialog(R.string.force_update_title);
        assertTrue(AppDriver.idle_until(() -> new File(cache + "image/3.thumb.jpg").isFile()));
        // Both a real-time sleep and an idle pass before the checks, so a Browse start posted late
        // would still be caught.
        Thread.sleep(300);
        AppDriver.idle(300);   // the loading has ended
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void j1_a_newer_version_prompts_an_update() throws Exception {
        AppDriver.server.set_version("4", "0");
        start();
        // With this version pair the prompt can be put off, so its negative button stays visible;
        // the positive button must open the store page.
        AlertDialog dialog = await_dialog(R.string.prompt_update_title);
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());   // "later"
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(20);
        assert_store_opened();
    }

    @Test
    public void j1_a_required_version_forces_the_update() throws Exception {
        AppDriver.server.set_version("4", "2");
        start();
        AlertDialog dialog = await_dialog(R.string.force_update_title);
        // The forced dialog hides its negative button, so the store is the only way on.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(20);
        assert_store_opened();
    }

    @Test
    public void j1_no_network_shows_its_dialog_and_ok_closes() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before Splash starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        AlertDialog dialog = await_dialog(R.string.no_internet_warning_title);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(20);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // OK must finish Splash without starting anything, and the song list must never be
        // written.
        assertFalse(new File(cache + "list-song.json").exists());
    }

    private AlertDialog await_dialog(int title) throws InterruptedException {
        // Waits for any alert dialog, then checks that it is showing and that its title matches
        // the string resource, so a different dialog fails here.
        assertTrue(AppDriver.idle_until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private void assert_store_opened() {
        // The next started intent must be a VIEW of the market details URI for the app's own
        // package, with Splash finishing.
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.soltalio.mp", store.getData().toString());
        assertTrue(splash.isFinishing());
    }


    // pixels of the spinner's arc colour (168, 168, 168)
    private static int grey_pixels(View view) {
        // Renders the whole view into a fresh bitmap. Only exact opaque matches count, so
        // anti-aliased edge pixels are skipped, and any count above zero shows the arc was drawn.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) == 0xffa8a8a8) n++;
        return n;
    }
}
