/*
 * Mixes up to 256 voices of wavetable samples into 16-bit audio blocks, while stepping a score
 * cursor measured in grid cells. Each synthesize call first schedules the score notes that fall
 * inside the block (process_notes, which calls send_pitch_note or send_nonpitch_note to claim a
 * free Channel). It then renders pitched channels into an int accumulator, low-passes it, adds
 * non-pitched channels, optionally adds reverb, and scales and clips the result into the caller's
 * short buffer. set_table must run before any note is sent, and play, play_from_current_page or
 * to_synthesize must run before notes are scheduled. Channel state goes On, then Release, then
 * Off, and is shared by note sending, rendering and stop.
 */
package com.soltalio.mp.synthesizer;

import android.util.Log;

import com.soltalio.mp.activity.MainActivity;
import com.soltalio.mp.score.MusicScore;
import com.soltalio.mp.score.Note;
import com.soltalio.mp.synthesizer.Channel.ChannelState;

import java.util.Random;

public class Sequencer {
    private static final String TAG = "MP.Sequencer";
    public WaveTable wavetable;
    public int SampleRate;
    private Butter butter;
    private ReverbInt reverb;
    /**
     * Frequency in Hz for each MIDI pitch code 0..127; set_table replaces this array, and
     * freqTable reads it.
     */
    public float[] pitchTable = new float[128];
    private boolean debug = false;
    private boolean is_reverb_on = false;
    private boolean is_filter_on = true;
    private float reverb_gain;
    private final float default_reverb_gain = 0.1F;
    /**
     * Q15 form of reverb_gain used in the integer mix; with the 0.1 default it is (int)3276.8 =
     * 3276.
     */
    private int reverb_gain_i;
    private int buf_size;
    private Random rand = new Random();
    private int play_cnt = 0;
    /**
     * Voice pool: a channel whose state is Off is free, and find_channel hands out the
     * lowest-indexed free one.
     */
    private Channel[] chs;

    private final int max_channels = 256; // set what ever you want.
    /**
     * Int accumulator for one block; every channel adds into it before effects and conversion to
     * short.
     */
    private int[] ibuf = null; // internal buffer

    private MainActivity main;

    // For BGM
    public float bpm = 120.0f;
    private int grid_per_beat; // default 2.

    // stat
    public int peak = 0;
    /**
     * Last value returned by the low-pass filter.
     */
    public float loss = 1.0f;

    public boolean isPlaying;
    /**
     * Set when the next score file has been loaded during play-all, so that process_notes wraps
     * the cursor even when looping is off.
     */
    public boolean to_next_page = false;
    /**
     * When true, play and stop keep playCursor where it is instead of rewinding it.
     */
    public boolean cursor_mode = false;

    // metronome
    private int metro_inst_id;
    private int metro_sound_id;
    private int metro_period = 4;

    // export
    public boolean is_exporting = false;

    public Sequencer(MainActivity m, int sr, int size) {
        this.main = m;
        this.SampleRate = sr;
        this.buf_size = size;
        this.grid_per_beat = 2;

        // init channels
        chs = new Channel[max_channels];
        for (int i = 0; i < max_channels; i++) { // by default
            chs[i] = new Channel();
            chs[i].state = ChannelState.Off;
        }

        // init effects
        reverb = new ReverbInt(SampleRate, buf_size, 2, 0.3f);
        reverb.set(is_reverb_on);

        // Both branches use the same cutoff argument, for example 0.16 * 44100 = 7056.
        if (SampleRate == 44100) {
            butter = new Butter(SampleRate, buf_size, 0.16f * SampleRate);
        } else {
            butter = new Butter(SampleRate, buf_size, 0.16f * SampleRate);
        }
    }

    public void reset_reverb_filter() {
        reverb.reset();
        butter.reset();
    }

    public void set_table(WaveTable wt, float[] pTable) {
        this.wavetable = wt;
        this.pitchTable = pTable;
        // Metronome clicks are non-pitched notes on this instrument; the pitch field of a
        // non-pitched note picks the sample index, here 11.
        metro_inst_id = wavetable.get_instrument_id("african");
        metro_sound_id = 11;
    }

    public float set_tempo(float tempo_r) {
        bpm = rate_to_bpm(tempo_r);
        return bpm;
    }

    /**
     * Piecewise-linear map from a 0..1 slider value to BPM: 0 gives 30, 0.5 gives 180 from both
     * sides, and 1 gives 420, so the upper half is steeper.
     */
    private float rate_to_bpm(float val) {
        if (val <= 0.5)
            return 30 + 300 * val;
        else
            return (float) (180 + (val - 0.5) * 480);
    }

    public void set_reverb_gain(boolean is_pitch) {
        reverb_gain = default_reverb_gain;
        // The argument does not affect the result; the gain is always the default.
        reverb_gain_i = (int) (reverb_gain * 32768);
        if (debug) Log.v(TAG, "reverb gain = " + reverb_gain);
    }

    // find unused channel
    private int find_channel() {
        for (int i = 0; i < max_channels; i++) {
            if (chs[i].state == ChannelState.Off)
                return i;
        }
        return -1;
    }

    private int get_active_channels() {
        int cnt = 0;
        for (int i = 0; i < max_channels; i++) {
            if (chs[i].state != ChannelState.Off)
                cnt++;
        }
        return cnt;
    }

    // sid: sample id.
    private int get_sid(int midi_pitch_code, int channel_id, Instrument ins) {
        int sid = 0;
        if (ins.samples.length == 1)
            return sid;
        float min_prate = 0, prate[];
        prate = new float[ins.samples.length];
        for (int i = 0; i < ins.samples.length; i++) {
            prate[i] = freqTable(midi_pitch_code) / ins.samples[i].freq * ins.sampleRate / SampleRate;
            if (prate[i] < 1)
                prate[i] = 1 / prate[i];
            if (i == 0 || (prate[i] < min_prate)) {
                sid = i;
                min_prate = prate[i];
            }
        }
        return sid;
    }

    // it should be called only once when channel status is changed to on.
    private void init_channel_advance_rate(int midi_pitch_code, int channel_id, Instrument ins) {
        int sid = get_sid(midi_pitch_code, channel_id, ins);
        chs[channel_id].sid = sid;

        // The step per output sample is split into three fixed-point parts: rn whole samples, rd
        // in 1/65536 units, and rb the remainder of rd in a further 1/65536. For example, a ratio
        // of 1.5 gives rn=1, rd=32768, rb=0.
        float prate = freqTable(midi_pitch_code) / ins.samples[sid].freq * ins.sampleRate / SampleRate;
        chs[channel_id].rn = (int) (prate);
        float d = 65536 * (prate - chs[channel_id].rn);
        chs[channel_id].rd = (int) (d);
        chs[channel_id].rb = (int) (65536 * (d - chs[channel_id].rd));

        // The starting read position is a random point within the first period of the note,
        // presumably so that repeated notes do not begin in identical phase; pn holds the whole
        // part and pd the 1/65536 fraction.
        float start = (ins.sampleRate) * rand.nextFloat() / freqTable(midi_pitch_code);
        chs[channel_id].pn = (int) (start);
        chs[channel_id].pd = (int) (65536 * (start - chs[channel_id].pn));
        chs[channel_id].pb = 0;
    }

    // play a note.
    public void send_pitch_note(int inst_id, int st, int du, int pitch, int vol) {
        int channel_id = find_channel();
        if (channel_id == -1) {
            if (debug)
                Log.v(TAG, "all 256 channels are in use. ");
            return;
        }
        Instrument ins = wavetable.ins[inst_id];
        chs[channel_id].state = ChannelState.On;
        chs[channel_id].playCnt = -st;
        if (ins.isLoopable) {
            chs[channel_id].playRelease = du;
            chs[channel_id].playEnd = du + wavetable.ins[inst_id].rdecay;
        } else {
            chs[channel_id].playRelease = du > ins.length ? ins.length : du;
            chs[channel_id].playEnd = du + wavetable.ins[inst_id].rdecay > ins.length ? ins.length : du + wavetable
                    .ins[inst_id].rdecay;
        }
        chs[channel_id].ins = inst_id;
        chs[channel_id].isPitch = ins.isPitch;
        chs[channel_id].hasEnvelope = ins.hasEnvelope;
        chs[channel_id].pitch = pitch;
        chs[channel_id].volume = vol;
        chs[channel_id].gain = ins.gain;

        if (chs[channel_id].isPitch) {
            init_channel_advance_rate(pitch, channel_id, ins);
        }
    }

    // play a note. If no channels are available, nothing is played.
    public void send_nonpitch_note(int inst_id, int st, int note, int vol) {
        int channel_id = find_channel();
        if (channel_id == -1) {
            if (debug)
                Log.v(TAG, "all 256 channels are in use. ");
            return;
        }

        Instrument ins = wavetable.ins[inst_id];
        chs[channel_id].state = ChannelState.On;
        chs[channel_id].playCnt = -st;
        // -1 means the note never enters Release; it simply plays until the instrument length.
        chs[channel_id].playRelease = -1;
        chs[channel_id].playEnd = ins.length;
        chs[channel_id].ins = inst_id;
        chs[channel_id].isPitch = ins.isPitch;
        // For non-pitched instruments this field is the index of the sample to play, not a pitch.
        chs[channel_id].pitch = note;
        chs[channel_id].hasEnvelope = ins.hasEnvelope;
        chs[channel_id].volume = vol;
        chs[channel_id].gain = ins.gain;

        if (chs[channel_id].isPitch) {
            init_channel_advance_rate(chs[channel_id].pitch, channel_id, ins);
        }
    }

    // return false: channel is released.
    private boolean synthesize_channel(Channel ch, Instrument ins, int size) {
        for (int i = 0; i < size; i++) {
            // A negative playCnt + i means the note starts later in this block or in a future
            // block, so these samples are skipped.
            if (ch.playCnt + i < 0)
                continue;

            if (ch.state == ChannelState.On) {
                if (ch.playRelease != -1 && ch.playCnt + i >= ch.playRelease) {
                    ch.state = ChannelState.Release;
                }
            }

            if (ch.playEnd != -1 && ch.playCnt + i >= ch.playEnd)
                return false;

            int val, gain;

            if (ch.state == ChannelState.On) {
                gain = ins.gain;

            } else if (ch.state == ChannelState.Release) {
                // Linear fade-out over rdecay samples, starting from the channel's stored gain.
                // For example, with rdecay 4410 and 2205 samples left before playEnd, the gain is
                // halved.
                gain = ch.gain * (ch.playEnd - ch.playCnt - i) / (ins.rdecay);

            } else {
                return false;
            }

            if (!ins.isLoopable) {
                if (ch.isPitch) {
                    if (ch.pn + 1 >= ins.samples[ch.sid].sample.length)
                        return false;
                    // Linear interpolation between samples pn and pn+1, weighted by the fraction
                    // pd/65536.
                    val = (((65536 - ch.pd) * ins.samples[ch.sid].sample[ch.pn] + ch.pd * ins.samples[ch.sid].sample[ch
                            .pn + 1])
                            >> 16);
                } else {
                    if (ch.playCnt + i >= ins.samples[ch.pitch].sample.length)
                        return false;
                    // Non-pitched samples are read one to one with output time, with no
                    // resampling.
                    val = ins.samples[ch.pitch].sample[ch.playCnt + i];
                }

            } else { // loopable
                // Before the crossfade zone the read position is used directly, and an index
                // reaching loopEnd-1 is redirected to loopStart.
                if (ch.pn < ins.loopEnd - ins.cross_duration) {
                    val = ((ins.samples[ch.sid].sample[ch.pn] * (65536 - ch.pd) + ins.samples[ch.sid].sample[
                            ch.pn + 1 == ins.loopEnd - 1 ? ins.loopStart : ch.pn + 1] *
                            ch.pd) >>
                            16);
                } else {
                    int cycle = ins.loopEnd - ins.cross_duration - ins.loopStart;
                    // Past that zone, pn is folded back into one loop cycle. For example, with
                    // loopStart 1000, loopEnd 5000 and cross_duration 500, the cycle is 3500, so
                    // pn 4600 maps to pa 1100.
                    int pa = ins.loopStart + ((ch.pn - ins.loopStart) % cycle);
                    val = ((ins.samples[ch.sid].sample[pa] * (65536 - ch.pd) + ins.samples[ch.sid].sample[pa + 1] * ch
                            .pd) >>
                            16);

                    // cross fade.
                    if (pa - ins.loopStart < ins.cross_duration) {
                        // In the first cross_duration samples of the cycle, the loop head is
                        // blended with the matching point in the tail (pa + cycle). In the example
                        // above, pb is 4600 and fadein is 13107, so 20% comes from the head and
                        // 80% from the tail.
                        int pb = pa + cycle;
                        int fadein = 65536 * (pa - ins.loopStart) / ins.cross_duration; // time for fadein starts with
                        // pn.
                        int fadeout = 65536 - fadein;

                        int val_f = ((ins.samples[ch.sid].sample[pb] * (65536 - ch.pd) + ins.samples[ch.sid].sample[
                                pb == ins.loopEnd - 1 ? ins.loopStart : pb + 1] * ch.pd) >> 16);
                        val = (fadein * val + fadeout * val_f) >> 16;
                    }
                }

                if (ch.state == ChannelState.On) {
                    if (ch.hasEnvelope && ins.sdecay != 0) {
                        if (ch.playCnt + i >= ins.loopStart + ins.sdecay) {
                            return false;
                        } else if (ch.playCnt + i >= ins.loopStart) {
                            // During sustain, the gain ramps down linearly over sdecay samples
                            // after loopStart. Both terms are shifted right by 2, which keeps the
                            // product smaller. For example, with sdecay 8000 and 2000 samples past
                            // loopStart, the gain is (g/4)*6000/2000, which is 0.75g. The ramp
                            // value is stored in ch.gain so that a later Release fades from this
                            // level.
                            gain = (ins.gain >> 2) * (ins.sdecay - ch.playCnt - i + ins.loopStart) / (ins.sdecay >>
                            2);
                            ch.gain = gain;
                        }
                    }
                }
            }
            // Multiplication binds before the shift, so this is (volume * gain) >> 8.
            gain = ch.volume * gain >> 8;
            ibuf[i] += gain * val;

            if (ch.isPitch) {
                // Pitched channels step their fixed-point read position once per output sample.
                ch.advance_b();
            }
        } // loop i

        return true;
    }

    private int cursor_to_cnt(float cursor) {
        // Seconds per grid cell; at 120 BPM with 2 cells per beat this is 0.25 s, so a cursor of 8
        // maps to 88200 samples at 44100 Hz.
        float timePerGrid = 60f / bpm / grid_per_beat;
        return (int) (cursor * timePerGrid * SampleRate);
    }

    public void adjust_cursor(boolean is_looping, boolean play_all) {
        if (play_all)
            return;

        // When looping a selection, a cursor at or past the last note is moved back to the first
        // note.
        if (is_looping && isPlaying) {
            MusicScore notes = main.canvasView.score.notes;
            if (playCursor >= notes.end_note_time) {
                playCursor = notes.first_note_time;
            }
        }
    }

    /**
     * Schedules the notes that start within the next size samples, then advances playCursor by one
     * block and handles wrap-around for looping or page turns. play_index persists between calls.
     * Because the loop stops at the first note beyond the block, later notes are reached only if
     * the list is in start order.
     */
    private void process_notes(int size) {
        MusicScore notes = main.canvasView.score.notes;
        // Seconds per grid cell at two cells per beat, used to turn note times into seconds.
        float tdiv = 30f / bpm;
        float timePerGrid = 60f / bpm / grid_per_beat;
        int playCnt;

        Note note;
        if (playCursor != -1) {
            int st, du;
            playCnt = cursor_to_cnt(playCursor);

            for (int i = notes.play_index; i < notes.list.size(); i++) {
                note = notes.list.get(i);
                // Notes already behind the cursor are skipped for good; a note starting exactly at
                // the cursor is still played.
                if (playCursor > note.playStart) {
                    notes.play_index++;
                    continue;
                }

                // The block spans size / SampleRate / tdiv grid cells; for example, 1024 samples
                // at 44100 Hz and 120 BPM is about 0.093 cells.
                if (playCursor + 1f * size / SampleRate / tdiv < note.playStart) {
                    break;
                }

                // This gives a negative st for a note ahead of the cursor; it is negated when
                // sent, so the channel waits that many samples. For example, with the cursor at
                // 7.5, the note at 8, and 120 BPM at 44100 Hz: 82687 - 88200 = -5513, so the wait
                // is 5513 samples.
                st = playCnt - (int) (SampleRate * note.playStart * tdiv);
                if (note.isPitch) {
                    du = (int) (SampleRate * (note.playEnd - note.playStart) * tdiv);
                    send_pitch_note(note.inst_id, -st, du, note.pitch, note.vol);
                } else {
                    send_nonpitch_note(note.inst_id, -st, note.pitch, note.vol);
                }
                notes.play_index++;
            }

            if (main.canvasView.is_play_all() == true) {
                if (playCursor < main.canvasView.get_swid() - 1) { // has not reach end yet
                    // If the cursor will reach the last grid cell of the page during this block,
                    // the next linked score is loaded early, unless a network join is in progress.
                    if (playCursor + 1f * size / timePerGrid / SampleRate >= main.canvasView.get_swid() - 1) {
                        // let's read new score.
                        if (!main.canvasView.score.next_filename.equals("") &&
                                !main.network_manager.is_joining()) {
                            if (main.file_manager.load(main.canvasView.score.next_filename + ".mp", true))
                                to_next_page = true;
                        }
                    }
                }
            }

            playCursor += 1f * size / timePerGrid / SampleRate;
        }

        if (main.canvasView.is_looping() || to_next_page) {
            if (main.canvasView.is_play_all() == true) {
                if (playCursor >= main.canvasView.get_swid()) {
                    // Wrap to the page start. playCursor has already been advanced past this
                    // block, so subtracting size below refers each start offset back to the
                    // block's first sample. The notes scheduled are those that fall inside the
                    // block being rendered now.
                    playCursor -= main.canvasView.get_swid();
                    playCnt = (int) (playCursor * timePerGrid * SampleRate);
                    notes.play_index = 0;
                    int st, du;
                    for (int i = 0; i < notes.list.size(); i++) {
                        note = notes.list.get(i);
                        if (playCursor < note.playStart)
                            break;

                        st = playCnt - (int) (SampleRate * note.playStart * tdiv) - size; // should buffer playback
                        if (note.isPitch) {
                            du = (int) (SampleRate * (note.playEnd - note.playStart) * tdiv);
                            send_pitch_note(note.inst_id, -st, du, note.pitch, note.vol);
                        } else {
                            send_nonpitch_note(note.inst_id, -st, note.pitch, note.vol);
                        }
                        notes.play_index++;
                    }

                    // On this path the click is only for beat 0, the new page start.
                    int next_metro_beat = 0;
                    if (main.canvasView.in_play_mode() && main.canvasView.toolbar.play_metro) {
                        if (playCursor >= next_metro_beat) {
                            st = playCnt - (int) (SampleRate * next_metro_beat * tdiv) - size;
                            send_nonpitch_note(metro_inst_id, -st, metro_sound_id, 127);

                        }
                    }
                    if (to_next_page)
                        to_next_page = false;
                    return;
                }
            } else {
                if (playCursor >= notes.end_note_time) {
                    // The loop region runs from first_note_time to end_note_time; for example,
                    // with first 4 and end 20, a cursor of 20.1 wraps to 4.1.
                    playCursor = playCursor - notes.end_note_time + notes.first_note_time;
                    playCnt = (int) (playCursor * timePerGrid * SampleRate);
                    notes.play_index = 0;
                    int st, du;
                    for (int i = 0; i < notes.list.size(); i++) {
                        note = notes.list.get(i);
                        if (playCursor < note.playStart)
                            break;

                        st = playCnt - (int) (SampleRate * note.playStart * tdiv) - size; // should buffer playback
                        if (note.isPitch) {
                            du = (int) (SampleRate * (note.playEnd - note.playStart) * tdiv);
                            send_pitch_note(note.inst_id, -st, du, note.pitch, note.vol);
                        } else {
                            send_nonpitch_note(note.inst_id, -st, note.pitch, note.vol);
                        }
                        notes.play_index++;
                    }

                    if (main.canvasView.in_play_mode() && main.canvasView.toolbar.play_metro) {
                        // A click sounds when the integer part of the cursor is a multiple of
                        // metro_period; for example, 8.1 qualifies with period 4.
                        if ((int) (playCursor / metro_period) * metro_period == (int) playCursor) {
                            st = playCnt - (int) (SampleRate * (int) playCursor * tdiv) - size;
                            send_nonpitch_note(metro_inst_id, -st, metro_sound_id, 127);
                        }
                    }
                    return;
                }
            }
        }
    }

    // synthesize buf from offset.
    public int synthesize(short[] buf, int size, int offset, boolean init) {
        if (isPlaying || has_active_channel()) {
            if (isPlaying) // it can be paused
                process_notes(size);

            // The accumulator is cleared for the whole buffer length, not just size, so that the
            // filter and reverb, which take the whole array, see zeros past size.
            init_ibuf(buf.length);
            Channel ch;
            Instrument ins;

            // Synthesize channels up to 'size'. Effects will be applied on ibuf[], and then converted to short value.
            for (int j = 0; j < max_channels; j++) {
                if (chs[j].state != ChannelState.Off && chs[j].isPitch) {
                    ch = chs[j];
                    ins = wavetable.ins[ch.ins];
                    if (!synthesize_channel(ch, ins, size)) { // channel is released
                        ch.state = ChannelState.Off;
                    } else {
                        // playCnt advances by whole blocks; within a block synthesize_channel
                        // works with the offset playCnt + i.
                        ch.playCnt += size;
                    }
                }
            }

            // The low-pass runs after the pitched pass and before the non-pitched pass, so only
            // pitched voices are filtered.
            if (is_filter_on) {
                loss = butter.lowpass(ibuf);
            }

            for (int j = 0; j < max_channels; j++) {
                if (chs[j].state != ChannelState.Off && !chs[j].isPitch) {
                    ch = chs[j];
                    ins = wavetable.ins[ch.ins];
                    if (!synthesize_channel(ch, ins, size)) { // channel is released
                        ch.state = ChannelState.Off;
                    } else {
                        ch.playCnt += size;
                    }
                }
            }

            if (is_reverb_on) {
                reverb.process(ibuf);
            }

            // convert ibuf ==> short
            boolean over_range = false;
            for (int i = 0; i < size; i++) {
                int val;
                // Dry signal is scaled by 1/16384 (>>14) plus the reverb output times
                // reverb_gain_i in Q15; without reverb, the dry signal is scaled by 3/32768.
                if (is_reverb_on)
                    val = (ibuf[i] >> 14) + ((reverb_gain_i * reverb.rout[i]) >> 15);
                else
                    val = 3 * ibuf[i] >> 15;

                if (val > 32767) {
                    val = 32767;
                    over_range = true;
                } else if (val < -32768) {
                    val = -32768;
                    over_range = true;
                }
                if (Math.abs((short) val) > peak)
                    peak = Math.abs((short) val);
                // Each sample is clipped to the 16-bit range before it is written.
                buf[i + offset] = init ? (short) val : (short) (buf[i + offset] + val);
            }

            if (over_range && debug)
                Log.v(TAG, "peak out of range");

            // finish playing a page?
            if (get_active_channels() == 0 && !main.canvasView.is_looping()) {
                if (main.canvasView.is_play_all()) {
                    if (playCursor >= main.canvasView.get_swid())
                        playCursor = -1; // finished
                } else {
                    if (playCursor >= main.canvasView.score.notes.end_note_time)
                        playCursor = -1; // finished
                }
            }

            play_cnt += size;
            return size;

        } else { // if not playing, quickly do the wrap ups.
            // Even when idle, silent blocks still pass through the filter and reverb, so their
            // internal state keeps running and any reverb tail can play out.
            init_ibuf(buf.length);

            if (is_filter_on) {
                loss = butter.lowpass(ibuf);
            }

            if (is_reverb_on) {
                reverb.process(ibuf);
            }

            int val;
            for (int i = 0; i < size; i++) {
                if (is_reverb_on)
                    val = (ibuf[i] >> 14) + ((reverb_gain_i * reverb.rout[i]) >> 15);
                else
                    val = 3 * ibuf[i] >> 15;
                buf[i + offset] = init ? (short) val : (short) (buf[i + offset] + val);
            }
            return size;
        }
    }

    /**
     * Prepares a full-score run from note index 0 and returns its length in grid cells (end minus
     * first note time).
     */
    public float to_synthesize() {
        float first_note_time = main.canvasView.score.init_notes(-1);
        main.canvasView.score.notes.play_index = 0;
        isPlaying = true;
        return main.canvasView.score.get_end_note_time() - first_note_time;
    }

    public float playCursor;

    public boolean play(boolean play_all) {
        boolean is_play_all = main.canvasView.is_play_all();
        float first_note_time = main.canvasView.score.init_notes(-1);

        // if playCursor is at the end of note, start cursor from the beginning.
        if (cursor_mode && main.canvasView.is_cursor_on_screen() &&
                playCursor < main.canvasView.score.get_end_note_time()) {
            ;
        } else
            playCursor = is_play_all ? 0 : first_note_time;

        if (debug)
            Log.v(TAG, "play, first note time: " + first_note_time);
        main.canvasView.score.notes.play_index = 0;
        // Without play-all, playback starts only if the score has a note (first_note_time is -1
        // otherwise).
        isPlaying = is_play_all || first_note_time != -1;
        return isPlaying;
    }

    /**
     * Plays only when the score's first note from the current horizontal scroll position falls
     * within the visible width of gwid cells; otherwise isPlaying becomes false and the cursor is
     * left unchanged.
     */
    public boolean play_from_current_page() {
        int x = main.canvasView.hscroll != null ? main.canvasView.hscroll.value : 0;
        int end_gx = x + main.canvasView.get_gwid();
        float first_note_time = main.canvasView.score.init_notes(x);
        if (first_note_time != -1 && first_note_time < end_gx) {
            playCursor = first_note_time;
        }
        if (debug)
            Log.v(TAG, "play page, first note time: " + first_note_time);
        main.canvasView.score.notes.play_index = 0;
        isPlaying = (first_note_time != -1) && (first_note_time < end_gx);
        return isPlaying;
    }

    public void pause() {
        isPlaying = false;
    }

    /**
     * Stops scheduling but lets voices fade. Pitched voices that are On move to Release with
     * rdecay samples left; non-pitched and already-releasing voices run to their own ends.
     */
    public void stop() {
        clear_channels();
        isPlaying = false;
        if (main.canvasView.score.notes != null)
            main.canvasView.score.notes.play_index = 0;
        // A cursor of -1 means synthesize reached the end of the page, so cursor mode is dropped
        // and the cursor rewinds to 0.
        if (playCursor == -1) { // from playing open-end page
            cursor_mode = false;
            playCursor = 0;
        } else {
            if (cursor_mode == false)
                playCursor = 0;
        }
    }

    public boolean has_active_channel() {
        boolean found = false;
        for (Channel ch : chs) {
            if (ch.state != ChannelState.Off) {
                found = true;
                break;
            }
        }
        return found;
    }

    private void clear_channels() {
        for (Channel ch : chs) {
            if (ch.state == ChannelState.On) {
                if (ch.isPitch) {
                    ch.state = ChannelState.Release;
                    ch.playEnd = ch.playCnt + wavetable.ins[ch.ins].rdecay;
                }
            }
        }
    }

    /**
     * The array is reallocated only when it must grow; only the first size entries are zeroed.
     */
    private void init_ibuf(int size) {
        if (ibuf == null || ibuf.length < size) {
            ibuf = new int[size];
        }
        for (int i = 0; i < size; i++) {
            ibuf[i] = 0;
        }
    }

    /**
     * Pitch codes outside 0..127 fall back to 440 Hz instead of indexing past the table.
     */
    private float freqTable(int pitchCode) {
        if (pitchCode >= 0 && pitchCode < 128)
            return pitchTable[pitchCode];
        else
            return 440;
    }
}
