/*
 * Playback state of one voice over a sample: position pn with a 16-bit fraction pd, moved each
 * call by rn whole and rd fractional steps, plus a finer fraction pb/rb in advance_b. Both return
 * false near playEnd; playEnd -1 means no end.
 */
package com.soltalio.mp.synthesizer;

public class Channel {
	public enum ChannelState { Off, On, Release };
	public ChannelState state;
	public int sid;
	public int playEnd;
	public int playCnt;
	public int playRelease;
	public int pn, pd;			// sample number, fractions of sample;
	public int rn, rd;
	public int pb, rb;
	public int gain;
	public int ins;
	public boolean isPitch;
	public int pitch;
	public int volume;
	public boolean hasEnvelope;
	public boolean advance() {
		pd += rd;
		if( pd >= 65536 ){ 	// 1<<16
			pn += 1;
			pd -= 65536;
		}
		pn += rn;
		return ( playEnd == -1 || pn < playEnd-1 );
	}
	public boolean advance_b() {
		pb += rb;
		if( pb >= 65536 ){
			pd += 1;
			pb -= 65536;
		}
		pd += rd;
		if( pd >= 65536 ){ 	// 1<<16
			pn += 1;
			pd -= 65536;
		}
		pn += rn;
		return ( playEnd == -1 || pn < playEnd-1 );
	}
}
