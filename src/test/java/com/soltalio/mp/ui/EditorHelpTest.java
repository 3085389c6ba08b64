package com.soltalio.mp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.soltalio.mp.AppDriver;
import com.soltalio.mp.R;
import com.soltalio.mp.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

// J14: the tour, Help>About, the top-bar back, the hardware back.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class EditorHelpTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws InterruptedException {
        if (controller != null) EditorSteps.close(controller);
    }

    @Test
    public void tour_on_the_first_launch_only_and_from_the_question_mark() throws InterruptedException {
        EditorSteps.tour_given(false);
        controller = EditorSteps.start();   // Compose
        CanvasView v = controller.get().canvasView;
        for (int i = 0; i < 3; i++) {   // the tour holds the canvas; a third tap outside its box ends it
            assertFalse(tour_given());
            EditorSteps.tap_cell(v, 5, 5);
            assertEquals(0, v.score.note_map[0][5][5]);
        }
        assertTrue(tour_given());
        EditorSteps.tap_cell(v, 5, 5);
        assertTrue(v.score.note_map[0][5][5] > 0);
        EditorSteps.close(controller);

        controller = EditorSteps.start();   // the second launch: no tour
        v = controller.get().canvasView;
        EditorSteps.tap_cell(v, 5, 5);
        assertTrue(v.score.note_map[0][5][5] > 0);
        EditorSteps.tap_done(v);   // "?" while nothing is painted over: the tour again
        EditorSteps.tap_cell(v, 6, 6);
        assertEquals(0, v.score.note_map[0][6][6]);
    }

    @Test
    public void about_and_the_top_bar_back() throws InterruptedException {
        EditorSteps.tour_given(true);
        controller = EditorSteps.start();
        MainActivity a = controller.get();
        CanvasView v = a.canvasView;
        EditorSteps.menu_key(a);
        EditorSteps.menu(a, 4);   // Help
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.app_title), shadowOf(about).getTitle().toString());
        assertNotNull(about.findViewById(R.id.about_version_name));
        about.cancel();
        AppDriver.idle(100);
        assertFalse(v.menu.visible);

        EditorSteps.tap_cell(v, 5, 5);
        EditorSteps.tap_back(v);   // edited: asks first
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.confirm_exit_edited_title), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(100);
        assertFalse(a.isFinishing());
        EditorSteps.tap_back(v);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertTrue(a.isFinishing());
        assertEquals(0, shadowOf(a).getResultCode());
        EditorSteps.close(controller);

        controller = EditorSteps.start();   // not edited: goes back at once
        a = controller.get();
        EditorSteps.tap_back(a.canvasView);
        assertTrue(a.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void hardware_back_closes_an_open_overlay_first() {
        EditorSteps.tour_given(true);
        controller = EditorSteps.start();
        MainActivity a = controller.get();
        CanvasView v = a.canvasView;
        EditorSteps.sub_menu(a, 2, 0, 2);   // Instrument>Select
        assertTrue(v.instrument_box.visible);
        a.onBackPressed();
        assertFalse(v.instrument_box.visible);
        assertFalse(a.isFinishing());

        if (!v.menu.visible) EditorSteps.menu_key(a);
        EditorSteps.menu(a, 3);   // Scale: its box opens; back closes it, a second back leaves
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    private static boolean tour_given() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("musicpainterPREFSFILE", 0).getBoolean("main_tour_given", false);
    }
}
