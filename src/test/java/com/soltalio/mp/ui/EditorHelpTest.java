/*
 * Robolectric tests that drive the editor on a landscape 800x480 dp screen through the Editor
 * helper, covering the first-launch tour, Help>About, the top-bar back button and the hardware
 * back key. Each test composes an Editor, taps points that the helper maps from grid cells or
 * controls, and then reads the score's note_map, the shown dialogs or the activity's finishing
 * state. Editor keeps the tour flag statically, so the tests that need the tour clear it first
 * with tour_given(false). tearDown finishes whichever Editor is left in e.
 */
package com.soltalio.mp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.soltalio.mp.AppDriver;
import com.soltalio.mp.R;
import com.soltalio.mp.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

// J14: the tour, Help>About, the top-bar back, the hardware back.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class EditorHelpTest {
    /**
     * The editor under test. A test may finish it and compose another, and tearDown finishes the
     * last one assigned.
     */
    private Editor e;

    @After
    public void tearDown() throws InterruptedException {
        if (e != null) e.finish();
    }

    @Test
    public void tour_on_the_first_launch_only_and_from_the_question_mark() throws Exception {
        // Clearing the flag makes the next compose behave as the first launch, so the tour opens
        // over the canvas.
        Editor.tour_given(false);
        e = Editor.compose();
        CanvasView v = e.view;
        for (int i = 0; i < 3; i++) {   // the tour holds the canvas; a third tap outside its box ends it
            assertFalse(Editor.tour_given());
            e.tap(e.cell(5, 5));
            // The tour swallows each of these taps, so the cell in layer 0 stays empty until the
            // tour is over.
            assertEquals(0, v.score.note_map[0][5][5]);
        }
        assertTrue(Editor.tour_given());
        e.tap(e.cell(5, 5));
        assertTrue(v.score.note_map[0][5][5] > 0);
        e.finish();

        e = Editor.compose();   // the second launch: no tour
        v = e.view;
        e.tap(e.cell(5, 5));
        assertTrue(v.score.note_map[0][5][5] > 0);
        e.tap(e.done_button());   // "?" while nothing is painted over: the tour again
        e.tap(e.cell(6, 6));
        // Here the tour is open again, so this tap paints nothing.
        assertEquals(0, v.score.note_map[0][6][6]);
    }

    @Test
    public void a_tour_step_begins_evenly_dimmed() throws Exception {
        Editor.tour_given(false);
        e = Editor.compose();
        AppDriver.idle(1000);                      // step 0 has faded in: the screen is dimmed but for the slots
        e.frame();
        PointF cell = e.cell(5, 5);
        int dimmed = Color.red(e.pixel(cell));
        // The tour box is a private field of CanvasView, read by reflection only to find its OK
        // button's rect in view coordinates.
        java.lang.reflect.Field f = CanvasView.class.getDeclaredField("tour");
        f.setAccessible(true);
        RectF ok = ((TourMsgBox) f.get(e.view)).ok_button_rect;
        e.touch(MotionEvent.ACTION_DOWN, new PointF(ok.centerX(), ok.centerY()));   // Next: step 1's first frame
        e.touch(MotionEvent.ACTION_UP, new PointF(ok.centerX(), ok.centerY()));
        e.frame();
        // The red channel must stay within 8 of step 0's value: if the new step's dim were drawn
        // over the old one, the cell would come out darker.
        assertEquals("dimmed twice", dimmed, Color.red(e.pixel(cell)), 8);
    }

    @Test
    public void about_and_the_top_bar_back() throws Exception {
        e = Editor.compose();
        MainActivity a = e.main;
        CanvasView v = e.view;
        e.menu_key();
        e.tap(e.menu_item(Editor.MENU, 4));   // Help
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.app_title), shadowOf(about).getTitle().toString());
        assertNotNull(about.findViewById(R.id.about_version_name));
        // Cancelling, rather than pressing a button, must also leave the menu hidden once the
        // looper has run.
        about.cancel();
        AppDriver.idle(100);
        assertFalse(v.menu.visible);

        e.tap(e.cell(5, 5));
        e.tap(e.back_button());   // edited: asks first
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.confirm_exit_edited_title), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(100);
        assertFalse(a.isFinishing());
        e.tap(e.back_button());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertTrue(a.isFinishing());
        // 0 is Activity.RESULT_CANCELED, so leaving through the back button returns no result.
        assertEquals(0, shadowOf(a).getResultCode());
        e.finish();

        e = Editor.compose();   // not edited: goes back at once
        a = e.main;
        e.tap(e.back_button());
        assertTrue(a.isFinishing());
        // Either no dialog exists at all, or the latest one is not showing: going back without
        // edits asks nothing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void hardware_back_closes_an_open_overlay_first() throws Exception {
        e = Editor.compose();
        MainActivity a = e.main;
        CanvasView v = e.view;
        e.sub_menu(2, 0);   // Instrument>Select
        assertTrue(v.instrument_box.visible);
        a.onBackPressed();
        assertFalse(v.instrument_box.visible);
        assertFalse(a.isFinishing());

        // menu_key is pressed only when the menu is hidden, so that it opens the menu rather than
        // closing it.
        if (!v.menu.visible) e.menu_key();
        e.tap(e.menu_item(Editor.MENU, 3));   // Scale: its box opens; back closes it, a second back leaves
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
