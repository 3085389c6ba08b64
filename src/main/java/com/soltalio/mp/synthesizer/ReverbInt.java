/*
 * Integer reverb built from six parallel comb filters whose outputs are summed, followed by five
 * allpass filters in series. It uses fixed-point gains scaled by 8192. process() scales the input,
 * runs reverb2, and leaves the result in rout for the caller to read. Delay-line positions and
 * comb state carry over from one buffer to the next. isOn is only stored and read back; process
 * does not check it.
 */
package com.soltalio.mp.synthesizer;

import android.util.Log;

public class ReverbInt {

    private static final String TAG = "Piano.Reverb";

	/**
	 * CFMUL equals 1 << MSHFT, so multiplying by a gain and shifting right by 13 multiplies by
	 * gain / 8192.
	 */
	private final int CFMUL = 8192;	
	private final int MSHFT = 13;
	/**
	 * Natural log of 0.001, which makes the gains decay by 60 dB over the reverb time.
	 */
	private final float log001 = -6.9078f;
	private final int n_Combs = 6;
	private final int n_Alpas = 5;
	private int sample_rate;
	private int buf_size;
	
	private float[] gc_time = {1237f, 1381f, 1607f, 1777f, 1949f, 2063f};
	private float[] ga_time = {307f, 97f, 71f, 53f, 37f};
	private float[] gc_gain = {0.822f, 0.802f, 0.773f, 0.753f, 0.753f, 0.753f};
	private float[] ga_gain = {0.7f, 0.7f, 0.7f, 0.7f, 0.7f};
	
	private Comb[] combs = new Comb[n_Combs];
	private Alpas[] alpas = new Alpas[n_Alpas];
	private boolean isOn = false;
	private float time, hdif;
	private float reverb_time, reverb_hdif;
	private int[] inaux, rin;
	public int[] rout;

	public ReverbInt( int sample_rate, int buf_size, float time, float hdif) {
		this.time = time;
		this.hdif = hdif;
		this.sample_rate = sample_rate;
		this.buf_size = buf_size;
		reset();
	}
	
	public void reset() {
		reverb2_init();
		reverb2_set(time, hdif);
	}

	public void set(boolean isOn) {
		this.isOn = isOn;
	}

	public boolean getReverb() {
		return isOn;
	}

	public void process(int[] x) {
		for (int i = 0; i < buf_size; i++)
			rin[i] = x[i] >> 15;
		reverb2();
	}
	

    private void reverb2_init() {

        for (int i = 0; i < n_Combs; i++)
            combs[i] = new Comb((int) gc_time[i]);
        for (int i = 0; i < n_Alpas; i++)
            alpas[i] = new Alpas((int) ga_time[i]);
        inaux = new int[buf_size];
        rin = new int[buf_size];
        rout = new int[buf_size];

        // -1 marks the settings as not applied yet.
        reverb_hdif = -1;
        reverb_time = -1;
    }

	private void reverb2_set(float time, float hdif) {
		
		float hfac;
		double gain;
		
		// Out-of-range diffusion is only logged. The value is still used.
		if ( hdif > 1 ) {
			Log.v( TAG, "Invalid freq diffusion (>1)" );
		}
		else if ( hdif < 0 ) {
			Log.v( TAG, "Invalid freq diffusion (<0)" );
		}

		
		hfac = 1 - hdif;

		for ( int i = 0; i < n_Combs; i++ ) {

			// Example: delay 1237 at 16000 Hz with time 2 and gc_gain 0.822 gives exp(-0.3249) =
			// 0.7226. Multiplied by hfac 0.7 this is 0.506, which stores as 4143.
			gain = Math.exp( gc_time[i]/sample_rate*log001/(gc_gain[i]*time) )*hfac;

	    combs[i].gain = (int)(gain*CFMUL);
	    // Damping coefficient of a one-pole lowpass in the feedback path. With hdif 0.3 it is
	    // 2457.
	    combs[i].g = (int) (hdif * CFMUL);
		}
	  
		for ( int i = 0; i < n_Alpas; i++ ) {
	    gain = Math.exp( ga_time[i]/sample_rate*log001/(ga_gain[i]*time) );
	    alpas[i].gain = (int)(gain*CFMUL);
		}
	  
		reverb_time = time;
		reverb_hdif = hdif;
	}
  
	private void reverb2() {

		int gain;
		int coef;
		int samp;
		int bufp;
		int xin, xout1, ytm1;


		for ( int j = 0; j < buf_size; j++ ) {
			inaux[j] = rin[j] >> 2;
			rout[j] = 0;
		}


		for (int i = 0; i < n_Combs; i++) {

			bufp   = combs[i].buf_cur;
			gain = combs[i].gain;
			coef = combs[i].g;

			ytm1 = combs[i].z;

			for ( int j = 0; j < buf_size; j++ ) {

				// Each comb reads its delayed output and adds it to the sum. It lowpasses the
				// output into ytm1 and writes input plus gained feedback back into the same slot.
				// The ring index wraps at the delay length.
				xout1 = combs[i].aux[ bufp ];

				rout[j] += xout1; // Accumulating comb filters outputs

				// BUT only the filtered signals from each comb are
				// input to the next AND gained otherwise
				// spectrum is too modified

				samp = (ytm1*coef) >> MSHFT;
				ytm1 = xout1 + samp;

				samp = (ytm1*gain) >> MSHFT;
				combs[i].aux[ bufp ] = inaux[j] + samp;


				bufp =   (bufp+1) % combs[i].aux.length ;
			} // j

			combs[i].buf_cur = bufp;
			combs[i].z = ytm1;

		}

		for ( int i = 0; i < n_Alpas; i++ ) {

			bufp   = alpas[i].buf_cur;
			gain = alpas[i].gain;

			for ( int j = 0; j < buf_size; j++ ){

				// The allpass stages run in place over rout, each feeding the next.
				xin = rout[j];

				xout1 = alpas[i].aux[bufp];

				samp = (gain*xout1) >> MSHFT;
				alpas[i].aux[bufp] = xin + samp;

				rout[j] = xout1 - ((gain*alpas[i].aux[bufp]) >> MSHFT);

				bufp =   (bufp+1) % alpas[i].aux.length ;
			} //j

			alpas[i].buf_cur = bufp;
		}
		
		// scale it a bit
		for ( int j = 0; j < buf_size; j++ ){
			// Multiplies the wet output by 8.
			rout[j] <<= 3;
		}

	}

}
