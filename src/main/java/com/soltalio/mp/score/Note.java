/*
 * Mutable record of one score note: whether it is pitched, colour and instrument ids, pitch,
 * volume, start and end times, and gy, set by the constructor in that order.
 */
package com.soltalio.mp.score;

public class Note {
	public boolean isPitch;
	public int color_id;
	public int inst_id;
	public int pitch;
	public int vol;
	public float playStart;
	public float playEnd;
	public int gy;

	public Note(boolean _p, int _color_id, int _inst_id, int _n, int _v, float _s, float _e, int _g){
		isPitch = _p;
		color_id = _color_id;
		inst_id = _inst_id;
		pitch   = _n;
		vol		= _v;
		playStart = _s;
		playEnd = _e;
		gy = _g;
	}
}
