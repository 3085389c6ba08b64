/*
 * Checks game mode in the landscape editor through Editor: bundled songs and downloaded templates
 * open as puzzles with masked cells and no notes, Tool > Game turns a painted score into a puzzle,
 * the game menu's items work, and a puzzle played through to its end loads the work named by its
 * next_file. Helpers count masked cells, find a cell whose neighbours are all unmasked, and check
 * the title of the latest dialog. Each test keeps its editor in e, which tearDown finishes.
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

// J11: game mode. A template opens as a puzzle; Tool > Game makes one of a score of one's own; the game menu.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class EditorGameTest {
    /**
     * The game menu has its own labels, so its item positions are measured from GAME_MENU rather
     * than from MENU.
     */
    static final int[] MENU = Editor.MENU;
    static final int[] GAME_MENU = Editor.GAME_MENU;
    private Editor e;

    @After
    public void tearDown() throws InterruptedException {
        if (e != null) e.finish();
    }

    @Test
    public void j11_a_template_opens_as_an_unsolved_puzzle_where_only_masked_cells_paint() throws Exception {
        e = Editor.bundled("twinkle");             // SelectSongActivity's bundled song
        assertTrue(e.view.game_mode);
        assertTrue(masked(e.view.score) > 0);
        assertEquals(0, EditorPaintTest.notes(e.view.score));
        // The first editor is finished here, before e is replaced, so tearDown only has the
        // template's editor left to finish.
        e.finish();

        e = Editor.template("11");                 // StyleSelectActivity's downloaded template
        PaintScore s = e.view.score;
        assertTrue(e.view.game_mode);
        assertEquals(MPToolbarN.Toolset.Game, e.view.toolbar.toolset);
        int masked = masked(s);
        assertTrue(masked > 0);
        assertEquals(0, EditorPaintTest.notes(s));

        // open_cell keeps the tap at least one cell away from every masked cell, so this tap
        // checks that painting outside the puzzle adds nothing.
        PointF open = open_cell(s);                // far from any masked cell: nothing paints
        e.tap(e.cell((int) open.x, (int) open.y));
        assertEquals(0, EditorPaintTest.notes(s));
        for (int x = 0; x < s.width; x++)          // a masked cell paints (its whole note)
            for (int y = 0; y < s.height; y++)
                if (s.is_grid_masked(x, y)) {
                    e.tap(e.cell(x, y));
                    // Tapping the first masked cell found paints slot 0 there, the mask count
                    // stays the same, and the test ends at that first cell.
                    assertTrue(s.note_map[0][x][y] > 0);
                    assertEquals(masked, masked(s));
                    return;
                }
    }

    @Test
    public void j11_tool_game_turns_a_score_into_a_puzzle_and_the_game_menu_items_work() throws Exception {
        e = Editor.compose();
        PaintScore s = e.view.score;
        e.tap(e.cell(3, 4));
        e.tap(e.cell(9, 12));
        e.menu_key();
        e.tap(e.menu_item(MENU, 1));
        e.tap(e.submenu_item(MENU, 1, 4));         // Tool > Game
        assertTrue(e.view.game_mode);
        assertEquals(MPToolbarN.Toolset.Game, e.view.toolbar.toolset);
        // The two painted cells become two masked cells and their notes are cleared; tapping one
        // of them again brings back exactly one note.
        assertEquals(2, masked(s));                // the notes became the puzzle
        assertEquals(0, EditorPaintTest.notes(s));
        e.tap(e.cell(9, 12));
        assertEquals(1, EditorPaintTest.notes(s));

        menu();
        e.tap(e.menu_item(GAME_MENU, 0));          // New: erase all, the puzzle stays
        AlertDialog dialog = dialog(R.string.confirm_erase_title);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertEquals(0, EditorPaintTest.notes(s));
        assertEquals(2, masked(s));
        assertTrue(e.view.game_mode);

        menu();                                    // Save, tapped at its right end: the game menu's own bounds
        // The x is item 2's left edge minus half the item gap and 2 pixels, just inside Save's
        // right end; a hit there has to open the save dialog.
        e.tap(new PointF(e.menu_item_left(GAME_MENU, 2) - (int) (e.view.getWidth() * 0.0375f) / 2 - 2, e.menu_item(GAME_MENU, 1).y));
        dialog(R.string.save_dialog_title).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(100);

        menu();
        e.tap(e.menu_item(GAME_MENU, 2));          // Instrument: the instrument box
        assertTrue(e.view.instrument_box.visible);
        // A tap at the top-right corner, outside the instrument box, closes it.
        e.tap(new PointF(e.view.getWidth() - 2, 2));
        assertFalse(e.view.instrument_box.visible);

        menu();
        e.tap(e.menu_item(GAME_MENU, 3));          // Help: About
        dialog(R.string.app_title).cancel();
        AppDriver.idle(100);
        assertFalse(e.view.menu.visible);
        assertTrue(e.view.game_mode);
    }

    @Test
    public void j11_a_puzzle_played_whole_goes_on_to_its_next_page() throws Exception {
        Editor.write_work("ab", Editor.WORK);      // the next page, a short name
        // A next_file key put in before the title makes page1 lead on to ab.
        e = Editor.saved("page1", Editor.WORK.replace("\"title\"", "\"next_file\":\"ab\",\"title\""));
        e.menu_key();
        e.tap(e.menu_item(MENU, 1));
        e.tap(e.submenu_item(MENU, 1, 4));         // Tool > Game
        assertTrue(e.view.game_mode);
        // Once the output thread has stopped, the test itself moves the sequencer forward with
        // render.
        e.stop_audio_thread();
        e.view.parse_network_message("PLAYALL");   // a jam partner turns play-all on
        e.press(e.tool(2), 800);                   // a long press plays the whole score; at its end the next page loads
        // Each render(1) plays one buffer; up to 20000 buffers are played until the next page has
        // loaded, which shows as its template_id becoming ab.
        for (int k = 0; k < 20000 && !"ab".equals(e.view.score.template_id); k++) e.render(1);
        assertEquals("ab", e.view.score.template_id);
        // The next page opens as a puzzle too: WORK's flute note at grid 7 of row 5 is masked.
        assertTrue(e.view.score.is_grid_masked(7, 5));
    }

    private void menu() {
        if (!e.view.menu.visible) e.menu_key();
        assertTrue(e.view.menu.visible);
    }

    /**
     * Asserts the latest dialog exists, is showing and has the given title string, then returns it
     * so the caller can press a button.
     */
    private AlertDialog dialog(int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(e.main.getString(title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static int masked(PaintScore s) {
        int n = 0;
        for (int x = 0; x < s.width; x++)
            for (int y = 0; y < s.height; y++) if (s.is_grid_masked(x, y)) n++;
        return n;
    }

    /** A cell with no masked cell around it. */
    private static PointF open_cell(PaintScore s) {
        // Only inner cells are tried, so every neighbour at x±1, y±1 lies inside the score; the
        // PointF holds grid coordinates, not pixels.
        for (int x = 1; x < s.width - 1; x++)
            for (int y = 1; y < s.height - 1; y++) {
                boolean open = true;
                for (int dx = -1; dx <= 1; dx++)
                    for (int dy = -1; dy <= 1; dy++) open &= !s.is_grid_masked(x + dx, y + dy);
                if (open) return new PointF(x, y);
            }
        throw new AssertionError("no open cell");
    }
}
