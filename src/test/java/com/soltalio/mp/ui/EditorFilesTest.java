/*
 * Drives the landscape editor through Editor to check its file handling from tap to disk: the Done
 * button's save dialog, the picture and sound export, the saved dialog and the hand-off to
 * ReviewActivity, then the File submenu's Load, Save, Setup, Next and Shrink items, saves whose
 * files cannot be written, and two Compose works saved one after the other. Each test opens its
 * own Editor into the shared field e, acts by tapping screen points that Editor computes, and
 * reads back the score, the latest dialog and the files in the app folder. tearDown finishes
 * whatever editor is left in e, so its output thread has ended before the next test starts.
 */
package com.soltalio.mp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soltalio.mp.AppDriver;
import com.soltalio.mp.R;
import com.soltalio.mp.activity.MainActivity;
import com.soltalio.mp.activity.ReviewActivity;
import com.soltalio.mp.score.PaintScore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

// J9: the editor's files: Done -> save dialog -> export -> saved -> Review; File>Save, Load, Setup, Next, Shrink.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class EditorFilesTest {
    /**
     * The open editor, or null when the test has already finished it itself, so tearDown does not
     * finish it a second time.
     */
    private Editor e;

    @After
    public void tearDown() throws InterruptedException {
        if (e != null) e.finish();
    }

    @Test
    public void done_saves_exports_and_opens_review() throws Exception {
        e = Editor.bundled("twinkle");   // a bundled puzzle
        MainActivity a = e.main;
        CanvasView v = e.view;
        File app = new File(a.file_manager.app_path);
        // Walks down column 0 to the first masked row, so the tap below lands on a cell the puzzle
        // lets you paint; it relies on the bundled song having a masked cell in that column.
        int gy = 0;
        while (!v.score.is_grid_masked(0, gy)) gy++;
        // Painting a note is the edit that turns the top bar's right button from "?" into Done,
        // which then opens the save dialog.
        e.tap(e.cell(0, gy));
        e.tap(e.done_button());

        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = save.findViewById(R.id.save_dialog_name), title = save.findViewById(R.id.save_dialog_title);
        // With the nickname field empty, the dialog stays open and marks that field with an error,
        // and nothing is written: the app folder still holds a single file.
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // no nickname
        AppDriver.idle(100);
        assertTrue(save.isShowing());
        assertEquals("Please tell me your nickname", name.getError());
        assertEquals(1, app.list().length);   // game_record.json only

        name.setText("alice");
        title.setText("My Star");
        assertFalse(((CheckBox) save.findViewById(R.id.save_as_check_box)).isChecked());
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With a name given, the save runs: a progress dialog replaces the save dialog while the
        // export goes on.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        String saved = v.score.filename.replace(".mp", "");
        // The file name comes from the song's title with its spaces removed, followed by an
        // underscore and a stamp; it does not come from the title typed into the dialog.
        assertTrue(saved.startsWith("TwinkleTwinkleLittleStar_"));
        JSONObject mp = new JSONObject(read(new File(app, saved + ".mp")));
        assertEquals("alice", mp.getString("creator"));
        assertEquals("My Star", mp.getString("cover_title"));
        assertEquals("twinkle", mp.getString("template_id"));
        // One painted note encodes to seven characters of note_list, just as the two notes of
        // WORK_NOTES take fourteen.
        assertEquals(7, mp.getString("note_list").length());
        assertTrue(new File(app, "image/" + saved + ".jpg").length() > 0);
        assertTrue(new File(app, "image/" + saved + ".thumb.jpg").length() > 0);
        // The saved picture must show the painted note's own colour somewhere, not only the grid's
        // white, greys and black.
        assertTrue("the picture lacks the note painted", has_colour(new File(app, "image/" + saved + ".jpg")));

        // AudioExportTask writes a WAV, then encodes it with MediaCodec into MediaMuxer and deletes it. Robolectric's
        // MediaCodec passes the bytes through and its MediaMuxer writes the samples raw: here the .m4a holds the PCM.
        File m4a = new File(app, "music/" + saved + ".m4a");
        // The export is over once the task has stopped and the latest dialog is no longer the
        // progress dialog; idle_until's false result, if that never happens, fails the test here
        // instead of hanging it.
        assertTrue(AppDriver.idle_until(() -> !a.file_manager.task.running
                && ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        assertTrue(m4a.length() > 0);
        assertFalse(new File(app, "music/" + saved + ".wav").exists());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.saved_dialog_title), shadowOf(done).getTitle().toString());
        // Confirming the saved dialog starts ReviewActivity for a result, carrying the values
        // checked below.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);

        ShadowActivity.IntentForResult review = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ReviewActivity.class.getName(), review.intent.getComponent().getClassName());
        // Request code 2, with the dialog's creator and title, the song's title as tag, the saved
        // file with its .mp extension, the template id and landscape.
        assertEquals(2, review.requestCode);
        assertEquals("alice", review.intent.getStringExtra("creator"));
        assertEquals("My Star", review.intent.getStringExtra("title"));
        assertEquals("Twinkle Twinkle Little Star", review.intent.getStringExtra("tag"));
        assertEquals(saved + ".mp", review.intent.getStringExtra("filename"));
        assertEquals("twinkle", review.intent.getStringExtra("template"));
        assertFalse(review.intent.getBooleanExtra("portrait", true));

        // When ReviewActivity returns RESULT_OK with a tab, the editor finishes and hands that
        // same tab on as its own result.
        shadowOf(a).receiveResult(review.intent, Activity.RESULT_OK, new Intent().putExtra("tab", "gallery"));
        assertTrue(a.isFinishing());
        assertEquals("gallery", shadowOf(a).getResultIntent().getStringExtra("tab"));
    }

    @Test
    public void menu_save_load_and_delete() throws Exception {
        e = Editor.compose();
        MainActivity a = e.main;
        CanvasView v = e.view;
        File app = new File(a.file_manager.app_path);
        // The work is written after the editor has opened, so the blank score stays as it is until
        // Load picks the file.
        Editor.write_work("mywork", Editor.WORK);

        // sub_menu takes MENU's item 0 (File) and a submenu index; these tests use 1 Load, 2 Save,
        // 3 Setup, 4 Next and 5 Shrink.
        e.sub_menu(0, 1);   // Load
        AlertDialog load = ShadowAlertDialog.getLatestAlertDialog();
        // The list shows the title stored in the JSON ("My Work"), while the loaded score keeps
        // the file's name without its extension ("mywork").
        assertEquals("My Work", load.getListView().getAdapter().getItem(0));
        shadowOf(load.getListView()).performItemClick(0);
        AppDriver.idle(100);
        // note_map is indexed [slot][grid][row]: slot 0's piano note ends on grid 1 of row 10 and
        // slot 1's flute note on grid 7 of row 5.
        assertEquals(100, v.score.note_map[0][1][10]);
        assertEquals(100, v.score.note_map[1][7][5]);
        assertEquals("mywork", v.score.filename);
        assertFalse(v.menu.visible);

        e.sub_menu(0, 2);   // Save, under another name
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        // File>Save's dialog is one bare EditText holding the new name.
        EditText input = (EditText) shadowOf(save).getView();
        input.setText("copy");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        JSONObject copy = new JSONObject(read(new File(app, "copy.mp")));
        assertEquals(Editor.WORK_NOTES, copy.getString("note_list"));
        // The loaded work has not been edited since, so the save writes the .mp and shows the
        // saved dialog at once, with no progress dialog and no export.
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();   // not edited: no export, saved at once
        assertEquals(a.getString(R.string.saved_dialog_title), shadowOf(saved).getTitle().toString());
        saved.cancel();
        AppDriver.idle(100);

        e.sub_menu(0, 1);   // Load, long-press "copy": confirm, delete, the list again
        load = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = load.getListView();
        // The list order is not fixed, so the position of "copy" is found by looking at item 0.
        int pos = "copy".equals(list.getAdapter().getItem(0)) ? 0 : 1;
        // The long-click listener is called directly, with a null view, because only its position
        // arguments matter here.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        AppDriver.idle(100);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.confirm_delete_title), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertFalse(new File(app, "copy.mp").exists());
        assertTrue(new File(app, "mywork.mp").exists());
        // Once the file is deleted the Load dialog is shown again, now holding only mywork.
        load = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(load.isShowing());
        assertEquals(1, load.getListView().getAdapter().getCount());

        // The pasted work's 64 grids go after the current 64, so the width doubles to 128 and slot
        // 1's note moves from grid 7 to grid 64 + 7 = 71.
        assertTrue(v.score.paste_to_end_from_json(Editor.WORK));   // a work as save_json writes it (v2), after the score
        assertEquals(128, v.score.width);
        assertEquals(100, v.score.note_map[1][64 + 7][5]);
    }

    @Test
    public void saves_that_cannot_write_their_files() throws Exception {
        e = Editor.saved("mywork", Editor.WORK);
        MainActivity a = e.main;
        File app = new File(a.file_manager.app_path);
        assertTrue(new File(app, "music").createNewFile());   // the music folder cannot be made: the export ends, unrecorded
        // A four-grid stroke on row 3 is the edit that enables Done, and it is why the saved
        // note_list comes out longer than WORK_NOTES.
        e.drag(e.cell(20, 3), e.cell(23, 3));
        e.tap(e.done_button());
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) save.findViewById(R.id.save_dialog_name)).setText("alice");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Even with the export failing, the progress dialog must give way to another dialog rather
        // than stay up.
        assertTrue(AppDriver.idle_until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        assertFalse(a.audio.seq.is_exporting);
        // The score itself is still written: mywork.mp now holds the stroke's notes as well as the
        // loaded ones.
        assertTrue(new JSONObject(read(new File(app, "mywork.mp"))).getString("note_list").length() > Editor.WORK_NOTES.length());
        ShadowAlertDialog.getLatestAlertDialog().cancel();

        e.sub_menu(0, 2);   // File>Save under a name no file can have: told so, not "saved"
        save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(save).getView()).setText("AC/DC");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertEquals("The song could not be saved.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void setup_sets_bars_and_grids() throws Exception {
        e = Editor.compose();
        MainActivity a = e.main;
        CanvasView v = e.view;
        e.sub_menu(0, 3);
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar bars = setup.findViewById(R.id.seekbar_bars), grids = setup.findViewById(R.id.seekbar_grids);
        TextView bars_label = setup.findViewById(R.id.label_bar_number);
        assertEquals(1, bars.getProgress());   // 8 bars of 8 grids
        assertEquals(1, grids.getProgress());
        bars.setProgress(0);   // no 0 bars
        assertEquals(1, bars.getProgress());
        // Progress 2 stands for 16 bars, and the label follows the slider as it moves.
        bars.setProgress(2);
        assertEquals(a.getString(R.string.setup_label_bar_number) + " 16", bars_label.getText().toString());
        grids.setProgress(3);
        setup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        // 16 bars of 16 grids give a width of 256, wider than one page, so the view gains a
        // horizontal scrollbar.
        assertEquals(16, v.score.n_grid_pb);
        assertEquals(256, v.score.width);
        assertEquals(256, v.get_swid());
        assertNotNull(v.hscroll);

        e.tap(e.arrow(1));   // half a page on
        // The wait lets the page move finish, and the new frame shows it; cell reads
        // hscroll.value, so grid 40 is placed on the page that is now shown.
        AppDriver.idle(500);
        e.frame();
        assertTrue("the canvas is black", Color.red(e.pixel(e.cell(40, 4))) > 100);   // the grid's rows are light
        e.tap(e.cell(40, 4));
        // The note goes into the slot the toolbar has selected, as given by get_color.
        assertTrue(v.score.note_map[v.toolbar.get_color()][40][4] > 0);
    }

    @Test
    public void next_imports_mmp_then_shrink() throws Exception {
        e = Editor.compose();
        MainActivity a = e.main;
        CanvasView v = e.view;
        // FileManager.getConvertedMidiString / PaintScore.load_from_midi: "width[,key]", then "ins,pitch,velocity,start,duration"
        write(new File(a.file_manager.app_path, "tune.mmp"), "32,2\n0,60,100,0,2\n1,67,80,4,4\n1,61,80,9,1\n");
        // Next lists the .mmp files in the app folder by name, without the extension.
        e.sub_menu(0, 4);
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("tune", next.getListView().getAdapter().getItem(0));
        shadowOf(next.getListView()).performItemClick(0);
        AppDriver.idle(100);
        // The header line "32,2" sets the width to 32, and the key 2 is added to every pitch,
        // which is why pitch 60 reads back as 60 + 2.
        assertEquals(32, v.score.width);
        assertEquals(PaintScore.ScaleMode.Custom, v.score.mode);
        assertEquals(100, v.score.note_map[0][1][11]);   // 60 is the 8th of the 19 pitches, row 18 - 7
        // The note at pitch 67 (instrument 1, velocity 80, start 4, length 4) ends on grid 7 of
        // row 7.
        assertEquals(80, v.score.note_map[1][7][7]);
        assertEquals(60 + 2, v.score.get_map_pitch(11));
        assertEquals(2 * 7, v.score.encode_base64_string("v2").length());   // 61 is off the scale: skipped
        assertFalse(v.menu.visible);

        e.sub_menu(0, 3);   // Setup, OK as it opens: 4 bars, off the slider's list, stay
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        // A width of 32 is not on the bars slider's list, and confirming the dialog without
        // changes keeps it.
        assertEquals(32, v.score.width);

        e.sub_menu(0, 5);   // Shrink: only the rows with notes, a blank row either side
        // Only rows 7 (pitch 67) and 11 (pitch 60) hold notes; the empty rows between them go, and
        // one blank row is kept above and one below, leaving 4 rows with pitches 68, 67, 60 and
        // 59, each plus the key's 2.
        assertEquals(4, v.score.height);
        assertEquals(4, v.get_shei());
        assertEquals(80, v.score.note_map[1][7][1]);
        assertEquals(100, v.score.note_map[0][1][2]);
        assertEquals(67 + 2, v.score.get_map_pitch(1));
        assertEquals(60 + 2, v.score.get_map_pitch(2));
        assertEquals(68 + 2, v.score.get_map_pitch(0));
        assertEquals(59 + 2, v.score.get_map_pitch(3));
    }

    @Test
    public void two_compose_works_are_two_files() throws Exception {
        File app = null;
        // Each pass opens a fresh Compose editor, paints, saves under a new title, waits for the
        // export and finishes.
        for (String title : new String[]{"first", "second"}) {   // SelectSongActivity > Compose, twice
            e = Editor.compose();
            app = new File(e.main.file_manager.app_path);
            e.drag(e.cell(3, 5), e.cell(6, 5));   // a stroke: the top bar's "?" becomes Done
            e.tap(e.done_button());
            AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) save.findViewById(R.id.save_dialog_name)).setText("alice");
            ((EditText) save.findViewById(R.id.save_dialog_title)).setText(title);
            save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(AppDriver.idle_until(() -> !e.main.file_manager.task.running));
            e.finish();
            Thread.sleep(1000);   // a new name is stamped to the second
        }
        // The second editor was already finished in the loop, so e is cleared and tearDown skips
        // it.
        e = null;
        File[] works = app.listFiles((dir, name) -> name.endsWith(".mp"));
        // The two works get different stamped names, so they are two files rather than one file
        // saved twice.
        assertEquals(2, works.length);
    }

    /** Whether a saved picture shows a note's colour anywhere. */
    private static boolean has_colour(File jpg) {
        // Samples every second pixel in both directions; Editor.coloured counts a pixel as a note
        // when its channels differ by more than 40.
        Bitmap b = BitmapFactory.decodeFile(jpg.getPath());
        for (int y = 0; y < b.getHeight(); y += 2)
            for (int x = 0; x < b.getWidth(); x += 2)
                if (Editor.coloured(b.getPixel(x, y))) return true;
        return false;
    }

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File f) throws Exception {
        // Reads as UTF-8, the same encoding write and write_work use.
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
