/*
 * Holds one recorded waveform with its frequency and file name.
 */
package com.soltalio.mp.synthesizer;

public class Sample {

	public short[] sample;
	public float freq;
	public String fileName;
	
}
