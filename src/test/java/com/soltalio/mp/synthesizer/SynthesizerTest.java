/*
 * Tests the synthesizer against the shipped assets. Both wavetable files must define the same 27
 * instruments, with five drum kits and icon images at three sizes. A LiveSynthesizer loaded with
 * the piano must sound and fade as notes are switched on and off. piano builds that synthesizer
 * for each test, and peak renders 512-sample buffers and returns the loudest sample in a window of
 * them, so every timing check is a count of buffers at 44100 Hz.
 */
package com.soltalio.mp.synthesizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SynthesizerTest {
    private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

    private WaveTable load(String name, int rate) throws Exception {
        WaveTable wt = new WaveTable();
        // A Scanner with the \A delimiter returns the whole asset as one string.
        wt.loadWaveTable(new Scanner(assets.open(name)).useDelimiter("\\A").next(), rate);
        return wt;
    }

    @Test
    public void shipped_wavetables_hold_27_instruments_with_kits_and_images() throws Exception {
        for (String name : new String[]{"wavetable_44.json", "wavetable_16.json"}) {
            WaveTable wt = load(name, 44100);
            assertEquals(27, wt.nIns);
            assertTrue(wt.ins[0].isPitch);
            // Each kit must be non-pitched with 12 samples, and its short_name must equal the name
            // used to look it up.
            for (String kit : new String[]{"african", "arabic", "electronic", "jazzrock", "southamerican"}) {
                Instrument ins = wt.ins[wt.get_instrument_id(kit)];
                assertEquals(kit, ins.short_name);
                assertFalse(ins.isPitch);
                assertEquals(12, ins.samples.length);
            }
            assertTrue(wt.ins[wt.get_instrument_id("flute")].isPitch);
            for (int size : new int[]{44, 75, 100}) {
                // Opening each image name for sizes 44, 75 and 100 throws an IOException if the
                // asset is missing; each stream is closed at once.
                for (String img : wt.get_instrument_image_names(size)) {
                    assets.open(img).close();
                }
            }
        }
    }

    /** A live synthesizer with the piano (instrument 0) loaded, as the editor sets one up. */
    private LiveSynthesizer piano() throws Exception {
        LiveSynthesizer syn = new LiveSynthesizer(44100, 512);
        BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open("pitch.table")));
        // pitch.table needs at least 128 lines; with fewer, readLine returns null and parseFloat
        // throws.
        for (int i = 0; i < 128; i++) syn.pitchTable[i] = Float.parseFloat(reader.readLine());
        syn.wavetable = load("wavetable_44.json", 44100);
        // Only instrument 0's samples are loaded, so every note in these tests plays on instrument
        // 0.
        syn.wavetable.load_instrument_samples(new int[]{0}, assets, 44100);
        syn.set_reverb_gain(true);
        return syn;
    }

    /** Renders n buffers; returns the peak of the last (n - from) of them. */
    private static int peak(LiveSynthesizer syn, int from, int n) {
        short[] buf = new short[512];
        int peak = 0;
        for (int k = 0; k < n; k++) {
            syn.synthesize(buf, 512, 0, true);
            // Math.abs on a short widens it to int first, so −32768 counts as 32768.
            if (k >= from) for (short s : buf) peak = Math.max(peak, Math.abs(s));
        }
        return peak;
    }

    @Test
    public void a_note_with_reverb_sounds_and_dies_away_after_release() throws Exception {
        LiveSynthesizer syn = piano();

        syn.send_tied_note_on(0, 60, 200);
        int peak = peak(syn, 0, 20);
        // 20 buffers of 512 samples at 44100 Hz are about 0.23 s, which covers the note's onset.
        assertTrue("note is silent", peak > 100);

        syn.send_tied_note_off(0, 60);
        // 86 buffers are about 0.998 s, so index 343 of 344 is the last buffer, near 3.99 s after
        // the release. For a peak of 5000, the tail must stay below 100.
        int tail = peak(syn, 86 * 4 - 1, 86 * 4);  // the last buffer of four seconds
        assertTrue("note did not die away: " + tail, tail < peak / 50);
    }

    @Test
    public void a_plain_note_after_a_scale_note_on_its_channel_plays_as_long_as_a_held_one() throws Exception {
        LiveSynthesizer syn = piano();
        syn.switch_reverb();                                   // the notes alone
        syn.send_tied_note_on(0, 60, 200);                     // a held key: full gain to the sample's end
        int held = peak(syn, 10, 20);                          // 0.12 to 0.23 s in
        // About four seconds of rendering between notes lets each note die away before the next
        // one starts.
        peak(syn, 0, 86 * 4);
        syn.send_pitched_note_on(0, 60, 191, 0, 0.18f);        // a note of ScaleBox's play_scale, on the same channel
        peak(syn, 0, 86 * 4);
        syn.send_note_on(0, 60, 200);                          // a tap on the grid, on it again
        int tapped = peak(syn, 10, 20);
        // For a held peak of 8000, the tapped note must exceed 7200, so its level may drop by no
        // more than a tenth.
        assertTrue("faded early: " + tapped + " < " + held, tapped > held * 9 / 10);
    }
}
