/*
 * Tests of the Tool menu: Record writes the sound played to a WAV file, and Setting switches the
 * output sample rate. The tests leave the audio thread running and wait on the real file or on
 * thread state with AppDriver.idle_until. recording() finds the single mp_rec file in the export
 * folder, and check_wav parses its 44-byte header and samples. The last test watches the thread
 * list to see that a pause straight after a rate switch leaves no new audio thread alive.
 */
package com.soltalio.mp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.PointF;
import android.graphics.RectF;

import com.soltalio.mp.AppDriver;
import com.soltalio.mp.activity.MainActivity;
import com.soltalio.mp.synthesizer.AudioRunnable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

// J12: Tool>Record writes what is played to Music/Musicpainter/mp_rec_N.wav; Tool>Setting switches the output rate.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class EditorToolsTest {
    private Editor e;

    @After
    public void tearDown() throws InterruptedException {
        if (e != null) e.finish();
    }

    @Test
    public void record_writes_wav_of_the_sound_played() throws Exception {
        e = Editor.compose();
        MainActivity a = e.main;
        e.sub_menu(1, 2);   // Record
        // Starting to record also closes the menu.
        assertTrue(a.audio.is_recording);
        assertFalse(a.canvasView.menu.visible);
        File wav = recording(a);
        e.tap(e.cell(10, 9));   // paints a note and sounds it
        long at_tap = wav.length();
        // Waits until the file has grown by more than 88200 bytes since the tap, which is one
        // second of 16-bit mono audio at 44100 Hz.
        assertTrue(AppDriver.idle_until(() -> wav.length() > at_tap + 2 * 44100));
        e.sub_menu(1, 2);
        assertFalse(a.audio.is_recording);
        check_wav(wav, 44100);
    }

    @Test
    public void setting_switches_to_16000_keeping_the_score() throws Exception {
        e = Editor.saved("mywork", Editor.WORK);   // a saved work
        MainActivity a = e.main;
        CanvasView v = e.view;
        AudioRunnable old = a.audio;
        e.sub_menu(1, 3);   // Setting
        AlertDialog rates = ShadowAlertDialog.getLatestAlertDialog();
        // The second entry in the rate list is 16000 Hz.
        assertEquals("16000 Hz", rates.getListView().getAdapter().getItem(1));
        // The checked entry is still the first one at this point.
        assertEquals(0, rates.getListView().getCheckedItemPosition());
        shadowOf(rates.getListView()).performItemClick(1);
        AppDriver.idle(100);
        assertFalse(rates.isShowing());
        assertEquals(16000, a.sample_rate);
        // The rate switch replaces the AudioRunnable with a new one at the new rate.
        assertNotSame(old, a.audio);
        assertEquals(16000, a.audio.SampleRate);
        // The saved work's notes are unchanged after the switch, compared through their v2
        // encoding.
        assertEquals(Editor.WORK_NOTES, v.score.encode_base64_string("v2"));

        e.sub_menu(1, 2);   // Record, then play the score
        File wav = recording(a);
        RectF play = v.toolbar.get_play_tour_rect();
        e.tap(new PointF(play.centerX(), play.centerY()));   // plays the page; the audio thread runs it faster than real time
        // Recording continues until playback of the page ends.
        assertTrue(AppDriver.idle_until(() -> !v.toolbar.is_playing));
        e.sub_menu(1, 2);
        check_wav(wav, 16000);
    }

    @Test
    public void pause_right_after_the_rate_switch_stops_the_audio() throws Exception {
        e = Editor.compose();
        // The highest thread id existing before the switch; any audio thread started later gets a
        // higher id.
        long before = newest_thread();
        e.sub_menu(1, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);   // a new audio thread starts
        e.controller.pause();   // at once: most often before that thread has made its AudioTrack
        // Passes once no maximum-priority thread newer than the baseline is still alive.
        assertTrue(AppDriver.idle_until(() -> audio_threads_since(before) == 0));
        // The activity is stopped and destroyed here, and e is cleared so that tearDown does not
        // finish it a second time.
        e.controller.stop().destroy();
        e = null;
    }

    private static long newest_thread() {
        long id = 0;
        // Thread ids only grow, so the maximum marks the newest live thread.
        for (Thread t : Thread.getAllStackTraces().keySet()) id = Math.max(id, t.getId());
        return id;
    }

    /** Live threads started after thread id, at the priority MainActivity.startAudio gives its audio thread. */
    private static int audio_threads_since(long id) {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getId() > id && t.getPriority() == Thread.MAX_PRIORITY) n++;
        return n;
    }

    private static File recording(MainActivity a) {
        File[] recs = new File(a.file_manager.export_audio_path).listFiles((d, n) -> n.matches("mp_rec_[0-9]+\\.wav"));
        // Exactly one recording must exist in the export folder.
        assertEquals(1, recs.length);
        return recs[0];
    }

    /** A mono 16-bit WAV at rate whose header fits its data, and the data is not silent. */
    private static void check_wav(File wav, int rate) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(b.array(), 0, 4, "US-ASCII"));
        assertEquals("WAVEfmt ", new String(b.array(), 8, 8, "US-ASCII"));
        // Offsets follow the 44-byte WAV header: 20 is the format (1 is PCM), 22 the channel
        // count, 24 the rate, 34 the bits per sample.
        assertEquals(1, b.getShort(20));   // PCM
        assertEquals(1, b.getShort(22));
        assertEquals(rate, b.getInt(24));
        assertEquals(16, b.getShort(34));
        assertEquals("data", new String(b.array(), 36, 4, "US-ASCII"));
        int data = b.getInt(40);
        // The RIFF size at offset 4 must equal 36 plus the data size read at offset 40.
        assertEquals(36 + data, b.getInt(4));
        assertTrue(data > 0 && 44 + data <= b.capacity());
        int peak = 0;
        // The peak is taken over every 16-bit sample in the data chunk; above 1000 out of 32767
        // counts as sound.
        for (int i = 44; i + 1 < 44 + data; i += 2) peak = Math.max(peak, Math.abs(b.getShort(i)));
        assertTrue(peak > 1000);
    }
}
