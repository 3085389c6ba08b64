/*
 * Filter state: float coefficients a, their integer copies b, and the cutoff used for them;
 * prev_kof -1 forces the first computation.
 */
package com.soltalio.mp.synthesizer;

public class BFilter {
	public float[] a;		// float coefficient
	public int[] b;		// integerized coefficient
	public float prev_kof;
	public float cutoff_freq;
	public BFilter( float _cutoff ){
		a = new float[8];
		b = new int[8];
		prev_kof = -1.0f;
		cutoff_freq = _cutoff;
	}	
}
