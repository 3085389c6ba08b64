package com.soltalio.mp.synthesizer;

/**
 * A drum sound: its file name and raw 16-bit samples.
 */
public class DrumSample {
	public String fileName;
	// the raw sample data
	public short[] sample;
}
