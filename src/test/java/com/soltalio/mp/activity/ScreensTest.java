/*
 * Drives one pass through the app's screens in a single test, building each activity from the
 * intent the one before it started, so a change to any screen's extras or request code breaks the
 * next step. Splash must fill its thumbnail folder before the tap. Browse must list the songs the
 * server serves. StyleSelect must write the template file before it starts the editor. The editor
 * must then open that template as a puzzle, with masked cells and no painted notes. StyleSelect is
 * destroyed before the editor is built, and the editor is destroyed at the end.
 */
package com.soltalio.mp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;

import com.soltalio.mp.AppDriver;
import com.soltalio.mp.score.PaintScore;
import com.soltalio.mp.ui.BrowseSongView;
import com.soltalio.mp.ui.ThumbTouch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The screens as the app joins them: Splash, a tap, Browse, a song, StyleSelect, OK, the editor on the template. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class ScreensTest {
    /**
     * Reads a private field by reflection. The generic result is unboxed to float, so the named
     * field must hold a float or a Float; a field of another type throws ClassCastException here.
     */
    private static float field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    @Test
    public void splash_browse_style_select_then_the_editor_opens_the_template_as_a_puzzle() throws Exception {
        // The server must be running before Splash is built, because the thumbnail folder awaited
        // next is filled while Splash loads.
        AppDriver.start_server();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        File thumbs = new File(splash.getCacheDir(), "Musicpainter/image");
        // thumbs.list() returns null until the folder exists, so the null check must come first.
        // Three files match the three songs Browse lists below.
        assertTrue(AppDriver.idle_until(() -> thumbs.list() != null && thumbs.list().length == 3));
        AppDriver.idle(500);
        AppDriver.tap(splash.findViewById(android.R.id.content), 50, 50);
        // The intent is taken off the queue rather than peeked, and Browse is built from exactly
        // that intent with its extras.
        Intent to_browse = shadowOf(splash).getNextStartedActivity();
        assertEquals(BrowseSongActivity.class.getName(), to_browse.getComponent().getClassName());

        BrowseSongActivity browse = Robolectric.buildActivity(BrowseSongActivity.class, to_browse).setup().get();
        BrowseSongView view = browse.view;
        assertEquals(3, view.tabs[BrowseSongView.TAB_SONGS].items.size());
        assertEquals("Ode to Joy", view.tabs[BrowseSongView.TAB_SONGS].items.get(1).title);
        // Row 1 is the second song, Ode to Joy. Tapping the centre of its Other area must start
        // StyleSelect for a result with song_id "2".
        RectF song = view.cell_area(1, ThumbTouch.Area.Other);
        AppDriver.tap(view, song.centerX(), song.centerY());
        ShadowActivity.IntentForResult to_style = shadowOf(browse).getNextStartedActivityForResult();
        assertEquals(StyleSelectActivity.class.getName(), to_style.intent.getComponent().getClassName());
        assertEquals("2", to_style.intent.getStringExtra("song_id"));
        assertEquals("Ode to Joy", to_style.intent.getStringExtra("title"));

        // Sets the same flag that dismissing the StyleSelect tour stores (see
        // StyleSelectActivityTest), plus the main one. Both are written before StyleSelect and the
        // editor are created.
        browse.getSharedPreferences("musicpainterPREFSFILE", Context.MODE_PRIVATE).edit()
                .putBoolean("style_select_tour_given", true).putBoolean("main_tour_given", true).commit();
        ActivityController<StyleSelectActivity> style_c = Robolectric.buildActivity(StyleSelectActivity.class, to_style.intent).setup();
        StyleSelectActivity style = style_c.get();
        // style_view is private, so its OK button rectangle is read by reflection. The tap lands
        // at the rectangle's centre: x plus half the width, y plus half the height.
        Object style_view = ReflectionHelpers.getField(style, "style_view");
        AppDriver.idle(200);
        AppDriver.pause_frames();
        AppDriver.tap(style.findViewById(android.R.id.content),
                field(style_view, "main_area_ok_button_x") + field(style_view, "main_area_ok_button_width") / 2,
                field(style_view, "main_area_ok_button_y") + field(style_view, "main_area_ok_button_height") / 2);
        // The editor starts only after the template has come in, so the test waits for a started
        // intent rather than checking at once.
        assertTrue(AppDriver.idle_until(() -> shadowOf(style).peekNextStartedActivityForResult() != null));
        Intent to_main = shadowOf(style).getNextStartedActivityForResult().intent;
        assertEquals(MainActivity.class.getName(), to_main.getComponent().getClassName());
        // The filename extra keeps its double slash, while the file itself is checked at tpl/21.mp
        // under the cache folder; both must name template 21.
        assertEquals("tpl//21", to_main.getStringExtra("filename"));
        assertTrue(new File(style.getCacheDir(), "Musicpainter/tpl/21.mp").exists());
        style_c.pause().stop().destroy();

        ActivityController<MainActivity> main_c = Robolectric.buildActivity(MainActivity.class, to_main).setup();
        MainActivity main = main_c.get();
        AppDriver.idle(200);
        PaintScore score = main.canvasView.score;
        assertTrue(main.canvasView.game_mode);
        assertTrue(score.has_loaded_mask);
        assertEquals("21", score.template_id);
        assertEquals(32, main.canvasView.get_gwid());   // portrait: a 64-grid score in pages of 32, with a scrollbar
        assertNotNull(main.canvasView.hscroll);
        // Cells are counted on the whole grid through is_grid_masked, and notes are counted as
        // non-zero entries of note_map over every instrument, column and row. Requiring masked > 0
        // and painted == 0 shows the template arrived as a mask only.
        int masked = 0, painted = 0;
        for (int x = 0; x < score.width; x++)
            for (int y = 0; y < score.height; y++)
                if (score.is_grid_masked(x, y)) masked++;
        for (int[][] ins : score.note_map)
            for (int[] col : ins)
                for (int v : col)
                    if (v != 0) painted++;
        assertTrue(masked > 0);
        assertEquals(0, painted);
        assertFalse(main.isFinishing());
        main_c.pause().stop().destroy();
    }
}
