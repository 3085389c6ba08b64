/*
 * Mixes up to 64 voice channels into 16-bit PCM. Each note-on call claims the lowest-numbered Off
 * channel and fills in its play counters. synthesize() first renders pitched channels into ibuf_2
 * and optionally lowpass-filters that buffer. It then adds ibuf_2 into ibuf, renders unpitched
 * channels straight into ibuf, optionally runs reverb, and scales and clamps the result into the
 * caller's short buffer. Before any note is sent, wavetable and pitchTable must be filled. Channel
 * state, the two integer buffers and the reverb delay lines all persist between calls.
 */
package com.soltalio.mp.synthesizer;

import android.util.Log;

import java.util.ArrayList;

public class LiveSynthesizer {

	private static final String TAG = "MP.LiveSynthesizer";
	private boolean debug = false;

	public WaveTable wavetable;

	/**
	 * Largest absolute output sample written so far. It is taken after clamping and only ever
	 * grows in this class.
	 */
	public int peak = 0;
	/**
	 * Holds the value returned by the most recent lowpass call. It is left unchanged while the
	 * filter is off.
	 */
	public float loss = 1;

	private Channel[] chs;

	private ReverbInt reverb;

	private boolean is_reverb_on = true;
    private boolean is_filter_on = true;
    private float reverb_gain = 0.15f;
    private float reverb_drum = 0.4f;
    private float reverb_ins = 0.15f;
    /**
     * Q15 copy of reverb_gain. It stays 0 until set_reverb_gain runs, so until then the reverb
     * adds nothing to the output.
     */
    private int reverb_gain_i;

    /**
     * The two cutoffs work out to 0.16 * 16000 = 2560 Hz and 0.16 * 44100 = 7056 Hz, both applied
     * at the real SampleRate.
     */
    private final float filter_16_c = 0.16f;
    private final float filter_44_c = 0.16f;
    private final int butter_16_sr = 16000;
    private final int butter_44_sr = 44100;
    
	private int max_channels = 64;
	private Butter butter_16, butter_44;

	private int SampleRate;
	private int buf_size;

	private int[] ibuf = null, ibuf_2 = null;

	public float[] pitchTable = new float[128];
	
	public ArrayList<Integer> scale_note_channel_list = new ArrayList<Integer>();

	
	LiveSynthesizer(int sr, int sz) {

		SampleRate = sr;
		buf_size = sz;

		chs = new Channel[max_channels];
		for (int i = 0; i < max_channels; i++) {
			chs[i] = new Channel();
			chs[i].state = Channel.ChannelState.Off;
		}

		reverb = new ReverbInt(SampleRate, buf_size, 2f, .3f);
		reverb.set(is_reverb_on);
		// Only at 44100 Hz is butter_44 built, and synthesize uses it only at that rate. Every
		// other rate uses butter_16.
		if (SampleRate == 44100) {
			butter_16 = new Butter(SampleRate, buf_size, filter_16_c
					* butter_16_sr);
			butter_44 = new Butter(SampleRate, buf_size, filter_44_c
					* butter_44_sr);
		} else {
			butter_16 = new Butter(SampleRate, buf_size, filter_16_c
					* butter_16_sr);
		}

	}

	/**
	 * Pitched instruments get 0.15, which gives 4915 in Q15. Unpitched ones get 0.4, which gives
	 * 13107.
	 */
	public void set_reverb_gain(boolean isPitch) {
	    reverb_gain = (isPitch) ? reverb_ins: reverb_drum;
        reverb_gain_i = (int) (reverb_gain * 0x8000);
	}

    public boolean switch_reverb() {
        is_reverb_on = !is_reverb_on;
		reverb.set(is_reverb_on);
		return is_reverb_on;
	}
    public boolean switch_filter() {
        is_filter_on = !is_filter_on;
        return is_filter_on;
    }
	public boolean get_filter_state() {
        return is_filter_on;
	}
	
	/**
	 * Returns the lowest Off index, or -1 when all channels are busy. In that case the note-on
	 * callers drop the note.
	 */
	private int find_channel() {

		for (int i = 0; i < max_channels; i++)
			if (chs[i].state == Channel.ChannelState.Off)
				return i;

		return -1;
	}

	private int get_active_channels() {
		int cnt = 0;
		for (int i = 0; i < max_channels; i++)
			if (chs[i].state != Channel.ChannelState.Off) {
				cnt++;
			}
		return cnt;
	}

	/**
	 * Picks the sample whose playback ratio is nearest 1. Ratios below 1 are folded to their
	 * reciprocal, so 0.5 and 2 count as equally far. Ties keep the earlier index because the
	 * comparison is strict. Example: for 440 Hz with samples at 220 and 880 Hz at equal rates, the
	 * ratios are 2 and 0.5, which folds to 2, so sid is 0.
	 */
	private int get_sid(int pitch, int id, Instrument ins) {
		int sid = 0;

		if (ins.samples.length == 1)
			return 0;
		float min_prate = 0.0f;
		float[] prate = new float[ins.samples.length];
		for (int i = 0; i < ins.samples.length; i++) {
			prate[i] = freqTable(pitch) / ins.samples[i].freq
					* ins.sampleRate / SampleRate;
			if (prate[i] < 1) {
				prate[i] = 1 / prate[i];
			}
			if ((i == 0) || (prate[i] < min_prate)) {
				sid = i;
				min_prate = prate[i];
			}
		}

		return sid;
	}

	/**
	 * Splits the per-output-sample step into an integer part rn and two 16-bit fraction words rd
	 * and rb. For example, prate 1.5 gives rn 1, rd 32768 and rb 0. The position counters pn, pd
	 * and pb start at zero.
	 */
	private void init_channel_advance_rate(int pitch, int id, Instrument ins) {
		float d, prate;
		int sid;

		sid = get_sid(pitch, id, ins);
		chs[id].sid = sid;

		prate = freqTable(pitch) / ins.samples[sid].freq *
				ins.sampleRate / SampleRate;

		chs[id].rn = (int) prate;

		d = (1 << 16) * (prate - chs[id].rn);

		chs[id].rd = (int) d;

		d = (d - chs[id].rd) * (1 << 16);
		chs[id].rb = (int) d;
		chs[id].pn = 0;
		chs[id].pd = 0;
		chs[id].pb = 0;
	}

	public void send_tied_note_on(int ins_id, int pitch, int vol) {
		int id;
		Instrument ins;

		id = find_channel();

		if (id == -1) {
			if (debug) Log.v(TAG, "all "+max_channels+" channels are in use. ");
		} else {
			ins = wavetable.ins[ins_id];

			chs[id].state = Channel.ChannelState.On;
			chs[id].playCnt = 0;
			chs[id].playRelease = -1;
			// A playEnd of -1 marks an endless note: a loopable sound that plays until a note-off
			// moves it to Release.
			chs[id].playEnd = ins.isLoopable != true ? ins.length : -1;
			chs[id].ins = ins_id;
			chs[id].isPitch = ins.isPitch;
			chs[id].hasEnvelope = ins.hasEnvelope;

			chs[id].pitch = pitch;
			chs[id].volume = vol;
			chs[id].gain = ins.gain;
			if (chs[id].isPitch) {
				init_channel_advance_rate(pitch, id, ins);
			}
		}
	}

	/**
	 * Releases only the first channel that matches the instrument and pitch and is neither Off nor
	 * already in Release. The tail ends rdecay samples later. Returns that channel's volume, or 0
	 * if nothing matched.
	 */
	public int send_tied_note_off(int ins_id, int pitch) {
		
		int track_volume = 0;
		for (Channel ch : chs) {
			if (ch.state != Channel.ChannelState.Off && ch.state != Channel.ChannelState.Release && ch.ins == ins_id && ch.pitch == pitch)
			{
				ch.state = Channel.ChannelState.Release;
				ch.playEnd = ch.playCnt + wavetable.ins[ins_id].rdecay;
				track_volume = ch.volume;
				break;
			}
		}
		return track_volume;
	}

	public void send_note_on(int ins_id, int pitch, int vol) {
		int id;
		Instrument ins;

		id = find_channel();

		if (id == -1) {
			if (debug) Log.v(TAG, "all "+max_channels+" channels are in use. ");
		} else {
			ins = wavetable.ins[ins_id];

			chs[id].state = Channel.ChannelState.On;
			chs[id].playCnt = 0;
			chs[id].playRelease = -1;
			// Unlike the tied variant, this always sets a finite end, even for loopable
			// instruments.
			chs[id].playEnd = ins.length;
			chs[id].ins = ins_id;
			chs[id].isPitch = ins.isPitch;
			chs[id].pitch = pitch;
			chs[id].hasEnvelope = ins.hasEnvelope;
			chs[id].volume = vol;
			chs[id].gain = ins.gain;
			if (chs[id].isPitch) {
				init_channel_advance_rate(chs[id].pitch, id, ins);
			}

		}
	}

	/**
	 * A positive playStart makes playCnt negative, which delays the note. Example at 16000 Hz with
	 * playStart 0.5, duration 1 and rdecay 1000: playCnt is -8000, playRelease is 15500 and
	 * playEnd is 16500. The two end values are counted from the moment the note actually starts.
	 */
	public void send_pitched_note_on(int ins_id, int pitch, int vol, float playStart, float duration) {
		int id;
		Instrument ins;

		id = find_channel();

		if (id == -1) {
			if (debug) Log.v(TAG, "all "+max_channels+" channels are in use. ");
		} else {
			ins = wavetable.ins[ins_id];

			chs[id].state = Channel.ChannelState.On;
			chs[id].playCnt = (int) (-playStart * SampleRate);

			chs[id].playRelease = (int) (duration * SampleRate) - (wavetable.ins[ins_id].rdecay/2);
			chs[id].playEnd = chs[id].playRelease + wavetable.ins[ins_id].rdecay;
			chs[id].ins = ins_id;
			chs[id].isPitch = ins.isPitch;
			chs[id].hasEnvelope = ins.hasEnvelope;
			chs[id].pitch = pitch;
			chs[id].volume = vol;
			chs[id].gain = ins.gain;
			if (chs[id].isPitch) {
				init_channel_advance_rate(pitch, id, ins);
			}
			// Recorded so remove_existing_scale_notes can cancel the note before it sounds.
			scale_note_channel_list.add(id);

		}
	}

	/**
	 * Endless channels of the instrument are always released. Finite ones are released only when
	 * rdecay is nonzero, so with no decay they play to their own end.
	 */
	public void send_all_tied_note_off(int ins_id) {
		for (Channel ch : chs) {
			if (ch.state == Channel.ChannelState.On && ch.ins == ins_id && ch.playEnd == -1) {
				ch.state = Channel.ChannelState.Release;
				ch.playEnd = ch.playCnt + wavetable.ins[ins_id].rdecay;
			}
			else if (ch.state == Channel.ChannelState.On && ch.ins == ins_id) {
				if (wavetable.ins[ins_id].rdecay != 0) {
					ch.state = Channel.ChannelState.Release;
					ch.playEnd = ch.playCnt + wavetable.ins[ins_id].rdecay;
				}
			}
		}
	}

	/**
	 * Adds size samples of one channel into the given buffer without moving playCnt, which the
	 * caller advances. Returns false when the channel has finished and should be turned Off.
	 */
	private boolean synthesize_channel(Channel ch, Instrument ins, int size, int[] ibuf)
	{
		int val;
		int gain;
		
		for ( int i = 0; i < size; i ++ ) {

            if ( ch.playCnt + i < 0 ) // channel has been scheduled but it is before buffer starts.
                continue;

            // Scheduled pitched notes switch to Release once they reach playRelease.
            if (ch.state == Channel.ChannelState.On && ch.playEnd != -1 && ch.isPitch && ch.playRelease != -1 && ch.playCnt + i >= ch.playRelease) {
            	ch.state = Channel.ChannelState.Release;
            }

			if (ch.playEnd != -1 && ch.playCnt + i >= ch.playEnd)
				return false;

			if (ch.state == Channel.ChannelState.On) {
				gain = ins.gain;
			} else if (ch.state == Channel.ChannelState.Release) {
				// Linear release ramp from ch.gain down to 0. At rdecay samples before playEnd it
				// gives ch.gain, and halfway through it gives half.
				gain = ch.gain * (ch.playEnd - ch.playCnt - i) / ins.rdecay;
			} else {
				return false;
			}

			if (ins.isLoopable != true) {
				if (ch.isPitch) {
					// Stops before the interpolation would read past the end of the sample.
					if (ch.pn + 1 >= ins.samples[ch.sid].sample.length) {
						return false;
					}
					// The two weights sum to 0x10000, so the shift restores sample scale. For
					// example, pd 0x4000 gives 0.75 of sample[pn] plus 0.25 of sample[pn+1].
					val = ((0x00010000 - ch.pd) * ins.samples[ch.sid].sample[ch.pn] + 
							ch.pd * ins.samples[ch.sid].sample[ch.pn+1]) >> 16;
				}
				else {
					if (ch.playCnt + i >= ins.samples[ch.pitch].sample.length ) {
						return false;
					}
					// Unpitched instruments are not resampled. The pitch picks which sample plays,
					// and playCnt indexes it directly.
					val = ins.samples[ch.pitch].sample[ch.playCnt + i ];
				}
			} else {
				if (ch.pn < ins.loopEnd - ins.cross_duration) {
					val = ((0x00010000 - ch.pd) * ins.samples[ch.sid].sample[ch.pn] + 
							ch.pd * ins.samples[ch.sid].sample[ch.pn + 1 == ins.loopEnd - 1 ? ins.loopStart : ch.pn + 1 ]) >> 16;					
				}
				else {
					// Past the crossfade start, the position is folded into a loop of length
					// cycle. Example: loopStart 1000, loopEnd 3000 and cross_duration 200 give
					// cycle 1800, so pn 3500 maps to pa 1000 + 2500 % 1800 = 1700.
					int cycle = ins.loopEnd - ins.cross_duration - ins.loopStart;
					int pa = ins.loopStart + ( ch.pn - ins.loopStart ) % cycle;
					val = ((0x00010000 - ch.pd) * ins.samples[ch.sid].sample[pa] + 
							ch.pd * ins.samples[ch.sid].sample[pa+1]) >>16;
					// In the first cross_duration samples of the loop, the head is blended with
					// the point one cycle later, fading from tail to head. At pa - loopStart = 50
					// with cross_duration 200, fadein is 16384, which means 25% head and 75% tail.
					if (pa - ins.loopStart < ins.cross_duration) {
						int pb = pa + cycle; // preceded by pa
						int fadein = (0x00010000 * (pa - ins.loopStart)) / ins.cross_duration;
						int fadeout = 0x00010000 - fadein;
						int val_f = ((0x00010000 - ch.pd) * ins.samples[ch.sid].sample[pb] + 
								ch.pd * ins.samples[ch.sid].sample[(pb == ins.loopEnd - 1) ? ins.loopStart : pb + 1]) >> 16;
						val = (val*fadein + val_f*fadeout) >> 16;
					}
				}

				// While On, an enveloped loop decays from about ins.gain toward 0 over sdecay
				// samples after loopStart, then ends. Storing the decayed level in ch.gain lets a
				// later Release ramp start from it.
				if ( ch.state == Channel.ChannelState.On && ch.hasEnvelope && ins.sdecay != 0) {
					if (ch.playCnt + i >= ins.loopStart + ins.sdecay)
						return false;
					if (ch.playCnt + i >= ins.loopStart) {
						ch.gain = (ins.gain>>2) * (ins.sdecay - ch.playCnt - i + ins.loopStart) / (ins.sdecay>>2);
						gain = ch.gain;
					}
				}
			}

			// Volume scales the gain with 256 as unity.
			gain = (ch.volume * gain) >> 8;
			ibuf[i] += gain * val;

			if (ch.isPitch) {
				// Only pitched channels step their fractional position. Unpitched ones are indexed
				// by playCnt.
				ch.advance_b();
			}

		} // i
		return true;
	}
	
	/**
	 * Cancels scale notes that have not started yet (playCnt < 0). The loop runs over a copy
	 * because the list is edited inside it. Passing the Integer to remove deletes it by value, not
	 * by position.
	 */
	public void remove_existing_scale_notes() {
		
		for (Integer cid: new ArrayList<Integer>(scale_note_channel_list)) {
			if (chs[cid].playCnt < 0) {
				chs[cid].state = Channel.ChannelState.Off;
				scale_note_channel_list.remove(cid);
			}
		}
	    
	}

    /**
     * Writes size samples into buffer starting at offset and returns size. The integer buffers are
     * cleared across the full buffer.length. Pitched channels are mixed first so the lowpass
     * affects only them, and unpitched channels are added unfiltered afterwards.
     */
    public int synthesize(short[] buffer, int size, int offset, boolean bInitializeBuffer) {
    	
    	init_ibuf(buffer.length);
    	
		for (int c = 0; c < max_channels; c++) {

			if (chs[c].state == Channel.ChannelState.Off)
				continue;
			if (!chs[c].isPitch) continue;
			Channel ch = chs[c];
			Instrument ins = wavetable.ins[ch.ins];
			
			if (!synthesize_channel(ch, ins, size, ibuf_2)) {
				ch.state = Channel.ChannelState.Off;
				if (scale_note_channel_list.contains(c)) {
					// Removal goes through indexOf because remove(int) would treat c as a
					// position.
					scale_note_channel_list.remove(scale_note_channel_list.indexOf(c));
				}
			} else {
				ch.playCnt += size;
			}
			
		}
		
		if (is_filter_on) {
			if (SampleRate == 44100) loss = butter_44.lowpass( ibuf_2 );
			else loss = butter_16.lowpass( ibuf_2 );
		}
		
		for ( int i = 0; i < buffer.length; i++ ) {
			ibuf[i] += ibuf_2[i];
		}
		
		for (int c = 0; c < max_channels; c++) {

			if (chs[c].state == Channel.ChannelState.Off)
				continue;
			if (chs[c].isPitch) continue;
			Channel ch = chs[c];
			Instrument ins = wavetable.ins[ch.ins];
			if (!synthesize_channel(ch, ins, size, ibuf))
				ch.state = Channel.ChannelState.Off;
			else {
				ch.playCnt += size;
			}
		}

		if (is_reverb_on) {
			reverb.process(ibuf);
		}
		
		int index = offset, val;
		boolean over_range = false;
		for (int i=0; i < size; i++) {
			// With reverb on, the dry signal is ibuf / 16384. With reverb off it is ibuf * 3 /
			// 32768. For example, ibuf 3276800 gives 200 dry with reverb on and 300 with it off.
			if (is_reverb_on) 
                val = (ibuf[i] >> 14) + ((reverb_gain_i * reverb.rout[i]) >> 15);
			else {
                val = (ibuf[i] * 3 >> 15);
			}
			// Clamps to the 16-bit range before the cast, so the value cannot wrap.
			if (val > 32767) {
				val = 32767;
				over_range = true;
			}
			else if (val < -32768) {
				val = -32768;
				over_range = true;
			}
			if (Math.abs((short)val) > peak) peak = Math.abs((short)val);
			// When false, the output is added to the samples already in buffer instead of
			// replacing them.
			if (bInitializeBuffer) buffer[index++] = (short)val;
			else buffer[index++] += (short)val;
		}
		if (over_range && debug) Log.v(TAG, "peak out of range");
		return size;
    }
	
	/**
	 * The arrays only ever grow. Only the first bufferSize entries are cleared.
	 */
	private void init_ibuf(int bufferSize) {
		if (ibuf == null || ibuf.length < bufferSize)
			ibuf = new int[bufferSize];
		if (ibuf_2 == null || ibuf_2.length < bufferSize)
			ibuf_2 = new int[bufferSize];

		int i = 0;
		while (i < bufferSize) {
			ibuf[i] = ibuf_2[i] = 0;
			i++;
		}
		
	}

	private float freqTable(int pitch) {
		// A pitch outside 0 to 127 falls back to 440 Hz.
		return (pitch >= 0 && pitch < 128) ? pitchTable[pitch] : 440.0f;
	}
	
}
