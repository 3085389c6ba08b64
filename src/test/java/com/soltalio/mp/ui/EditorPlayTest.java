/*
 * Tests of playback with the audio output thread stopped: each e.render call advances the
 * sequencer and returns the output's peak, so the cursor and the sound can be checked step by
 * step. They cover playing a page, stopping, looping and the tempo slider on a composed score.
 * They also cover the long press that plays a saved two-page score from its first note, with the
 * view scrolling after the cursor. A last test checks that the toolbar's icons are drawn.
 */
package com.soltalio.mp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.soltalio.mp.AppDriver;
import com.soltalio.mp.score.Note;
import com.soltalio.mp.synthesizer.Sequencer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// J8: playing the score. The output thread is stopped; the test renders the output as AudioRunnable.run does.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class EditorPlayTest {
    private Editor e;

    @After
    public void tearDown() throws InterruptedException {
        if (e != null) e.finish();
    }

    @Test
    public void j8_play_page_stop_loop_tempo() throws Exception {
        e = Editor.compose();
        e.stop_audio_thread();
        Sequencer seq = e.main.audio.seq;
        e.tap(e.cell(4, 5));
        e.drag(e.cell(8, 9), e.cell(9, 9));
        assertTrue(e.quiet());                     // the pen's own sounds have died away

        e.tap(e.tool(2));                          // play the page: the cursor runs over the notes, sounding
        assertTrue(e.view.toolbar.is_playing);
        // Playback starts at the first painted column, 4.
        assertEquals(4f, seq.playCursor, 0);
        assertEquals(2, e.view.score.notes.list.size());
        for (Note n : e.view.score.notes.list) assertEquals(e.view.toolbar.instruments[0], n.inst_id);
        float last = seq.playCursor;
        int peak = 0;
        // At most 5000 one-unit renders, ending early once playCursor becomes -1 at the end of the
        // page.
        for (int k = 0; k < 5000 && seq.playCursor != -1; k++) {
            // The cursor never moves backwards while playing without a loop.
            assertTrue(seq.playCursor >= last);
            last = seq.playCursor;
            peak = Math.max(peak, e.render(1));
        }
        // The last note covers column 9, so a cursor past 9 has gone through every note.
        assertTrue("the cursor did not pass the notes: " + last, last > 9);
        assertTrue("silent", peak > 100);
        AppDriver.idle(100);                       // the view's timer sees the end
        assertFalse(e.view.toolbar.is_playing);

        e.tap(e.tool(2));                          // stop while playing
        // A little output is rendered between starting and stopping, so the stop happens while
        // playback is running.
        e.render(20);
        e.tap(e.tool(2));
        assertFalse(e.view.toolbar.is_playing);
        assertFalse(seq.isPlaying);

        e.tap(e.tool(3));                          // loop: the cursor goes back to the first note
        assertTrue(e.view.toolbar.is_looping);
        e.tap(e.tool(2));
        boolean wrapped = false;
        last = seq.playCursor;
        for (int k = 0; k < 5000 && !wrapped; k++) {
            e.render(1);
            // A wrap shows up as the cursor decreasing between two renders.
            wrapped = seq.playCursor < last;
            last = seq.playCursor;
        }
        assertTrue(wrapped);
        // After wrapping, the cursor restarts at or after the first note, column 4.
        assertTrue(seq.isPlaying && seq.playCursor >= 4);
        e.tap(e.tool(2));

        for (float r : new float[]{0.25f, 0.75f}) { // tempo: the slider sets how fast the cursor runs
            e.tap(e.tempo(r));
            assertEquals(r, e.view.toolbar.tempo_r, 0.02f);
            e.tap(e.tool(2));
            // Tempo is piecewise linear: r up to 0.5 maps to 30 to 180 bpm, and above that to 180
            // to 420. r = 0.25 gives 105 and r = 0.75 gives 300.
            float bpm = r <= 0.5f ? 30 + 300 * e.view.toolbar.tempo_r : 180 + (e.view.toolbar.tempo_r - 0.5f) * 480;
            assertEquals(bpm, seq.bpm, 0.01f);
            float from = seq.playCursor;
            e.render(10);
            // The expected advance takes a render unit as 512 frames at 44100 Hz and two grid
            // steps per beat. At 105 bpm: 10 * 512 * 105 * 2 / 60 / 44100 = 0.406 grids.
            assertEquals(10 * 512 * bpm * 2 / 60f / 44100, seq.playCursor - from, 0.001f);
            e.tap(e.tool(2));
        }
    }

    @Test
    public void j8_long_press_plays_the_whole_score_and_the_view_follows() throws Exception {
        // This score is empty, so its only notes are the two painted below, at columns 10 and 100.
        e = Editor.saved("two_pages", "{\"format\":\"v2\",\"width\":128,\"height\":19,\"n_grid_pb\":8,\"page_width\":64,"
                + "\"title\":\"Two Pages\",\"instrument_list\":[\"piano\",\"flute\",\"violin\",\"guit\",\"basse\",\"marimba\","
                + "\"trumpet\",\"jazzrock\"],\"note_list\":\"\",\"tempo\":400}");
        e.stop_audio_thread();
        Sequencer seq = e.main.audio.seq;
        e.tap(e.cell(10, 5));
        e.tap(e.arrow(1));
        AppDriver.idle(500);
        e.tap(e.arrow(1));
        AppDriver.idle(500);
        assertEquals(64, e.view.hscroll.value);
        e.tap(e.cell(100, 7));

        e.tap(e.tool(2));                          // a tap plays from the page shown
        // The page shown starts at 64, and its first note is at 100, so a short tap starts the
        // cursor there.
        assertEquals(100f, seq.playCursor, 0);
        e.tap(e.tool(2));

        assertTrue(e.quiet());
        e.press(e.tool(2), 800);                   // a long press plays the whole score
        assertTrue(e.view.toolbar.is_playing);
        // A long press starts at the score's first note, column 10, which is on the first page.
        assertEquals(10f, seq.playCursor, 0);
        assertEquals(10, e.view.hscroll.value);    // the view goes to the cursor
        int peak = e.render(200);
        assertTrue("silent", peak > 100);
        // Rendering goes on until the cursor passes 80, well into the second page, with a bound of
        // 20000 renders.
        for (int k = 0; k < 20000 && seq.playCursor < 80; k++) e.render(1);
        AppDriver.idle(100);
        assertTrue(e.view.hscroll.value > 10);     // and follows it
        assertTrue(e.view.is_cursor_on_screen());
        e.tap(e.tool(2));
        assertFalse(seq.isPlaying);
    }

    @Test
    public void the_toolbar_shows_its_tools_and_slots_and_loop_looks_different_when_on() throws Exception {
        e = Editor.compose();
        e.stop_audio_thread();
        for (PointF p : new PointF[]{e.tool(0), e.tool(1), e.tool(2), e.tool(3), e.slot(0), e.slot(1)})
            assertTrue("blank at " + p, Editor.coloured(e.pixel(p)));
        int loop_off = e.pixel(e.tool(3));
        e.tap(e.tool(3));
        assertTrue(e.view.toolbar.is_looping);
        // Turning the loop on changes how its icon is drawn.
        assertNotEquals(loop_off, e.pixel(e.tool(3)));
    }
}
