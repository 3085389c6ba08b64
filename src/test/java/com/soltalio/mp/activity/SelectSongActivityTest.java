/*
 * Checks the song picker. Its list holds a Compose row, then the bundled songs, then saved works
 * that name a template_id, and a click starts the editor for a result with request code 1. setUp
 * writes two saved works into the app folder before the activity is built, so the list reads them
 * at creation; the one without template_id must stay out. Tests build the editor from the clicked
 * intent through open, which keeps the editor's controller so that tearDown can destroy it before
 * the picker.
 */
package com.soltalio.mp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soltalio.mp.AppDriver;
import com.soltalio.mp.R;
import com.soltalio.mp.score.PaintScore;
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
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.io.IOException;

// J16: the bundled song list (assets/song_list.json) plus saved works that carry a template.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SelectSongActivityTest {
    /**
     * Prefix of the app folder from get_path(true). write appends a file name to it by plain
     * concatenation, so the prefix must already end as a directory path.
     */
    private String app;
    private ActivityController<SelectSongActivity> controller;
    private SelectSongActivity activity;
    private ListView list;
    /**
     * Null unless a test calls open. Only one editor is tracked, so a second open would replace
     * the controller that tearDown destroys.
     */
    private ActivityController<MainActivity> editor;

    @Before
    public void setUp() throws IOException {
        app = new FileManager(RuntimeEnvironment.getApplication()).get_path(true);
        write("my_twinkle.mp", "{\"format\":\"v2\",\"title\":\"Mine\",\"template_id\":\"twinkle\",\"note_list\":\"\"}");
        write("my_own.mp", "{\"format\":\"v2\",\"title\":\"Own\",\"note_list\":\"\"}");   // no template: not listed
        controller = Robolectric.buildActivity(SelectSongActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.list);
    }

    @After
    public void tearDown() {
        if (editor != null) editor.pause().stop().destroy();
        controller.pause().stop().destroy();
    }

    @Test
    public void j16_rows_and_a_song_opens_as_a_puzzle() throws IOException {
        // Five rows: Compose, three bundled songs and my_twinkle. my_own.mp has no template_id, so
        // it adds no row. A saved work shows its file name without .mp, not its title field
        // (Mine).
        assertEquals(5, list.getAdapter().getCount());
        String[] titles = {"Compose", "Twinkle Twinkle Little Star", "Ode to Joy", "Jingle Bells", "my_twinkle"};
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], row_text(i, R.id.board_name));
        assertEquals("twinkle", row_text(4, R.id.board_tag));

        // Row 1 is the first bundled song. Its filename points under score/, and its template
        // extra is the song key.
        Intent intent = click(1);
        assertEquals("score/twinkle", intent.getStringExtra("filename"));
        assertEquals("twinkle", intent.getStringExtra("template"));
        PaintScore score = open(intent).canvasView.score;
        assertTrue(editor.get().canvasView.game_mode);
        assertTrue(score.has_loaded_mask);
        int masked = 0, painted = 0;
        // Non-zero entries of note_map_stored count as masked and non-zero entries of note_map as
        // painted. The puzzle needs some of the first and none of the second.
        for (int k = 0; k < score.n_ins; k++)
            for (int x = 0; x < score.width; x++)
                for (int y = 0; y < score.height; y++) {
                    if (score.note_map_stored[k][x][y] != 0) masked++;
                    if (score.note_map[k][x][y] != 0) painted++;
                }
        assertTrue(masked > 0);
        assertEquals(0, painted);

        assertEquals("my_twinkle", click(4).getStringExtra("filename"));   // a saved work by its name

        // back from the editor with a new work saved: the list grows by it, once
        write("my_jingle.mp", "{\"format\":\"v2\",\"title\":\"J\",\"template_id\":\"jingle_bells\",\"note_list\":\"\"}");
        // receiveResult on the first editor intent acts as the return from the editor.
        // my_jingle.mp, written just before, must be picked up then, which takes the count from 5
        // to 6.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent());
        assertEquals(6, list.getAdapter().getCount());
    }

    @Test
    public void j16_compose_opens_a_blank_score() {
        Intent intent = click(0);
        // Compose passes no filename, and the editor then starts outside game mode with no mask
        // and every note_map cell at zero.
        assertFalse(intent.hasExtra("filename"));
        MainActivity main = open(intent);
        assertFalse(main.canvasView.game_mode);
        assertFalse(main.canvasView.score.has_loaded_mask);
        PaintScore score = main.canvasView.score;
        for (int k = 0; k < score.n_ins; k++)
            for (int x = 0; x < score.width; x++)
                for (int y = 0; y < score.height; y++) assertEquals(0, score.note_map[k][x][y]);
    }

    private String row_text(int position, int id) {
        ListAdapter adapter = list.getAdapter();
        // Builds a fresh row view with no recycled view and reads one TextView from it, so the
        // check runs on the adapter's own binding rather than on rows the ListView has laid out.
        return ((TextView) adapter.getView(position, null, list).findViewById(id)).getText().toString();
    }

    private Intent click(int position) {
        // getNextStartedActivityForResult takes the intent off the queue, so each click reads only
        // its own start. If nothing was started, it returns null and the requestCode check throws.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    private MainActivity open(Intent intent) {
        editor = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // 300 ms of idle runs before the test reads the editor's score.
        AppDriver.idle(300);
        return editor.get();
    }

    private void write(String name, String text) throws IOException {
        // try-with-resources closes the stream even if the write fails. FileOutputStream truncates
        // any existing file of that name, and the text is written as UTF-8 bytes.
        try (FileOutputStream out = new FileOutputStream(app + name)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
