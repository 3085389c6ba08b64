/*
 * Tests of painting in the editor: the pen, the eraser, the colour slots, erase-all, the page
 * arrows and the scrollbar. They run on a blank composed score and on a saved two-page score. Each
 * action taps or drags at points that Editor maps from grid cells and controls; results are read
 * from note_map, whose first index is the slot layer, or from pixels in the drawn frame. notes()
 * counts painted cells, and answer() checks and answers the erase confirmation.
 */
package com.soltalio.mp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.PointF;

import com.soltalio.mp.AppDriver;
import com.soltalio.mp.R;
import com.soltalio.mp.score.PaintScore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

// J7: painting in the editor, on a blank score ("Compose") and on a two-page score of one's own.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class EditorPaintTest {
    static final int[] MENU = Editor.MENU;
    private Editor e;

    @After
    public void tearDown() throws InterruptedException {
        if (e != null) e.finish();
    }

    /**
     * This test runs at a 16:10 size, overriding the class's 800x480 configuration.
     */
    @Test
    @Config(qualifiers = "w800dp-h500dp-land-mdpi")   // 16:10: the toolbar's icons at their largest against the tools' spacing
    public void j7_pen_eraser_slots_and_erase_all() throws Exception {
        e = Editor.compose();
        PaintScore s = e.view.score;
        assertFalse(e.view.game_mode);
        // A fresh composed score has no painted cells in any layer.
        assertEquals(0, notes(s));

        e.tap(e.cell(3, 5));                       // the pen paints a cell
        assertTrue(s.note_map[0][3][5] > 0);
        e.tap(e.cell(3, 5));                       // a tap on a note removes it
        assertEquals(0, notes(s));
        e.drag(e.cell(3, 5), e.cell(7, 5));        // a stroke paints a long note
        for (int x = 3; x <= 7; x++) assertTrue(s.note_map[0][x][5] > 0);

        for (int i = 0; i < 8; i++) {              // each slot picks its instrument's colour
            e.tap(e.slot(i));
            // get_color reports the index of the slot just picked.
            assertEquals(i, e.view.toolbar.get_color());
        }
        e.tap(e.cell(10, 8));
        // Slot 7 was picked last, so the note lands in layer 7.
        assertTrue(s.note_map[7][10][8] > 0);

        e.tap(e.tool(1));
        assertEquals(MPToolbarN.Tools.Eraser, e.view.toolbar.get_tool());
        e.tap(e.cell(10, 8));
        assertEquals(0, s.note_map[7][10][8]);
        e.drag(e.cell(3, 5), e.cell(7, 5));
        // Dragging the eraser over the long note clears every cell the stroke painted.
        assertEquals(0, notes(s));

        e.tap(e.tool(0));
        assertEquals(MPToolbarN.Tools.Pen, e.view.toolbar.get_tool());
        e.tap(e.cell(1, 1));
        e.tap(e.cell(2, 2));

        e.press(e.tool(1), 800);                   // a long press on the eraser asks to erase all
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Cancelling keeps both cells painted at 1,1 and 2,2.
        assertEquals(2, notes(s));
        e.press(e.tool(1), 800);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, notes(s));
        assertEquals(MPToolbarN.Tools.Pen, e.view.toolbar.get_tool());

        e.tap(e.cell(4, 4));                       // File > New asks the same
        e.menu_key();
        assertTrue(e.view.menu.visible);
        e.tap(e.menu_item(MENU, 0));
        assertTrue(e.view.menu.submenu_visible);
        e.tap(e.submenu_item(MENU, 0, 0));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, notes(s));
        assertFalse(e.view.menu.visible);
    }

    @Test
    public void j7_page_arrows_and_scrollbar() throws Exception {
        // Width 128 with a page_width of 64 makes two pages; the notes come from the encoded
        // note_list.
        e = Editor.saved("two_pages", "{\"format\":\"v2\",\"width\":128,\"height\":19,\"n_grid_pb\":8,\"page_width\":64,"
                + "\"title\":\"Two Pages\",\"instrument_list\":[\"piano\",\"flute\",\"violin\",\"guit\",\"basse\",\"marimba\","
                + "\"trumpet\",\"jazzrock\"],\"note_list\":\"AJABIkIBaABIkI\",\"tempo\":400}");   // notes on grids 9 and 90 of row 8
        MPScroll scroll = e.view.hscroll;
        assertNotNull(scroll);
        assertEquals(0, scroll.value);
        assertTrue(Editor.coloured(e.pixel(e.cell(9, 8))));

        e.tap(e.arrow(1));                         // forward: half a page
        AppDriver.idle(500);
        // Each forward arrow moves the scroll by half a page, 32 grids; the 500 ms idle lets the
        // scroll settle.
        assertEquals(32, scroll.value);
        e.tap(e.arrow(1));
        AppDriver.idle(500);
        assertEquals(64, scroll.value);
        e.frame();
        assertTrue("a loaded note is not drawn on its page", Editor.coloured(e.pixel(e.cell(90, 8))));
        e.tap(e.cell(90, 8));                      // a tap removes it, from the screen too
        assertEquals(0, e.view.score.note_map[0][90][8]);
        assertFalse(Editor.coloured(e.pixel(e.cell(90, 8))));
        e.tap(e.cell(100, 4));                     // the pen paints on the page shown
        assertTrue(e.view.score.note_map[0][100][4] > 0);
        e.tap(e.arrow(-1));
        AppDriver.idle(500);
        assertEquals(32, scroll.value);

        PointF button = e.scroll_button();         // drag the scrollbar back to the start
        // The drag runs 400 px left, further than the button can go, and the scroll ends at 0.
        e.drag(button, new PointF(button.x - 400, button.y));
        assertEquals(0, scroll.value);
        assertTrue("a loaded note is gone after scrolling back", Editor.coloured(e.pixel(e.cell(9, 8))));
        e.tap(e.cell(5, 4));
        assertTrue(e.view.score.note_map[0][5][4] > 0);
    }

    /**
     * This counts every non-zero cell across all layers, so it counts cells, not notes: a stroke
     * from 3 to 7 would count five.
     */
    static int notes(PaintScore s) {
        int n = 0;
        for (int[][] layer : s.note_map)
            for (int[] column : layer)
                for (int v : column) if (v != 0) n++;
        return n;
    }

    /**
     * Erase-all and File>New both pass through here, so both must show the same
     * confirm_erase_question message. After the click, the looper runs and a frame is drawn, so
     * note_map and pixels reflect the answer.
     */
    private void answer(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(e.main.getString(R.string.confirm_erase_question), shadowOf(dialog).getMessage().toString());
        dialog.getButton(which).performClick();
        AppDriver.idle(100);
        e.frame();
    }
}
