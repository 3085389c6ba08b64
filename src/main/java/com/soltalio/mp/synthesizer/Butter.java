/*
 * Keeps one BFilter whose coefficients are recomputed only when its cutoff differs from the one
 * last used. lowpass filters a block of size integers in place and then rescales it to partly
 * restore its energy. reset replaces the filter, dropping both coefficients and history.
 */
package com.soltalio.mp.synthesizer;

// Second-order low-pass filter working on fixed-point samples.

public class Butter {
	private static final String  TAG = "Piano.Butter";
	private int size;
	private int sample_rate;
	private float kof;
	private float pidsr;
	private BFilter filter;
	public Butter( int _sr, int _size, float _fdiv ) {
		size = _size;
		sample_rate = _sr;
		kof = _fdiv;
		pidsr	= (float)( Math.PI / sample_rate );
		filter  = new BFilter( kof );
	}
	public void reset(){ filter = new BFilter( kof ); }
	
	/**
	 * Second-order Butterworth low-pass coefficients with c = cot(pi*cutoff/sample_rate); a[1..5]
	 * are scaled by 32768 into b[1..5] for integer arithmetic.
	 */
	private void lo_coefs( BFilter p ) {
		float c = (float)( 1.0 / Math.tan( p.cutoff_freq * pidsr ) );
        float crt2 = (float)( Math.sqrt(2.0) * c );
		float c2p1 = (float)( c*c + 1.0 );
		p.a[1] = (float)( 1.0  / (  c2p1 + crt2 ));
		p.a[2] = (float)( 2.0  * p.a[1] );
		p.a[3] = p.a[1];
		p.a[4] = (float)( ( 1.0 - c*c) * 2.0 * p.a[1] );
		p.a[5] = (float)( (c2p1 - crt2) * p.a[1] );
		p.prev_kof = p.cutoff_freq;
        for( int i=1; i<6; i++ )
			p.b[i] = (int)( p.a[i] * 32768.0f );
	}

	public float lowpass( int[] iBuf ) {
		int i;
		int t, e;
		int y, u;
		int rms=0, frms=0;
		int arms=0;	

		if( filter.prev_kof != filter.cutoff_freq )
			lo_coefs( filter );

		for( i=0; i<size; i++ ) {
			// Input drops 15 bits; y comes out scaled up by 32768 through the b coefficients, so
			// rms (t>>4) and frms (y>>19) compare energy at the same scale.
			t = iBuf[i] >> 15;
			e = t >> 4;
			rms += e*e;

			// Direct form II: b[6] and b[7] hold the last two intermediate values and feed both
			// the feedback term u and the output y.
			u = filter.b[4] * filter.b[6] + filter.b[5] * filter.b[7];
			u >>= 15;
			t -= u;
			y = filter.b[1] * t + filter.b[2] * filter.b[6] + 
					filter.b[3] * filter.b[7];

			filter.b[7] = filter.b[6];
			filter.b[6] = t;
			iBuf[i] = y;

			e = iBuf[i] >> 19;
			frms += e*e;
		}
		float f = 1.0f;
		if( frms != 0 && rms != 0 ) {
			// igain is the input-to-output energy ratio in units of 4096, moved halfway toward
			// 4096; e.g. a ratio of 2 (8192) becomes 6144, a gain of 1.5.
			int igain = (int)( 4096.0f * rms / frms );
			if( igain > 4096 )
				igain = ( 4096 + ( ( igain - 4096 ) >> 1 ) );
			else
				igain = ( 4096 - ( ( 4096 - igain ) >> 1 ) );
			for( i=0; i<size; i++ ) {
				// Shifting down 12 bits before multiplying by a 4096-based gain keeps the result
				// at the filtered scale times igain/4096.
				iBuf[i] = iBuf[i] >> 12;
				iBuf[i] *= igain;
				e = iBuf[i] >> 19;
				arms += e*e;
			}
			// Output-to-input energy ratio after the gain; if either energy is zero the block is
			// not rescaled and 1 is returned.
			f = ( 1.0f * arms  / rms );
		}

		return f;
	}
}
