/*
 * Integer note: start st, duration du, volume, instrument and pitch, set by the constructor in
 * that order.
 */
package com.soltalio.mp.score;

public class SimpleNote {
	public int st;
	public int du, vol;
	public int ins, pitch;
	public SimpleNote(int _st, int _du, int _v, int _ni, int _pi){
		st=_st;   du=_du;   vol=_v;
		ins=_ni; pitch=_pi;
	}
}
