/*
 * Runs the app from launch against the local server that AppDriver starts. It waits until three
 * files exist in the cache's Musicpainter/image folder and saves a splash screenshot. It then taps
 * the content view and waits for Splash to start another activity. The test checks that this
 * activity is BrowseSongActivity, builds it from that same intent, and saves a second screenshot.
 */
package com.soltalio.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import com.soltalio.mp.activity.BrowseSongActivity;
import com.soltalio.mp.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: mvn test -Dtest=StartApp. Splash against the stand-in server, a tap, Browse; PNGs in target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppDriver.start_server();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        File thumbs = new File(splash.getCacheDir(), "Musicpainter/image");
        // The lambda lists the folder twice, because list() returns null until the folder exists.
        AppDriver.idle_until(() -> thumbs.list() != null && thumbs.list().length == 3);
        // A further second of main-looper time lets posted frames and animations run before the
        // screenshot.
        AppDriver.idle(1000);
        AppDriver.screenshot(splash.getWindow().getDecorView(), "start-splash");
        AppDriver.tap(splash.findViewById(android.R.id.content), 100, 100);
        // peek leaves the intent queued, so getNextStartedActivity below can still take it.
        AppDriver.idle_until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("Splash did not go on", next);
        assertEquals(BrowseSongActivity.class.getName(), next.getComponent().getClassName());
        // Building Browse from the intent Splash started gives it the same extras the app would
        // pass.
        Activity browse = Robolectric.buildActivity(BrowseSongActivity.class, next).setup().get();
        AppDriver.idle(2000);
        AppDriver.screenshot(browse.getWindow().getDecorView(), "start-browse");
        System.out.println("Started: Splash -> Browse; screens in target/start-splash.png, target/start-browse.png");
    }
}
