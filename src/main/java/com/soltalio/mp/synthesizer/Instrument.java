/*
 * Describes an instrument and loads 16-bit PCM data into its samples array. loadFile reads a
 * 44-byte header. It takes the data size from offset 40 when "data" is at offset 36; otherwise it
 * reads four bytes at a time until it finds "data". It then reads that many bytes and stores them
 * as halved signed samples. recycle drops the loaded arrays.
 */
package com.soltalio.mp.synthesizer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Instrument {
	private static final String TAG = "MP.Instrument";
	public  boolean isLoopable = false;
	public  boolean hasEnvelope = false;
	public  boolean isPitch = false;
	public  boolean isHangable = false;
	public  String img;
	public  String name;
	public  String display_name;
	public  String short_name;
	public  String name_zh_tw;
    public  int cross_duration;
	public  int length;
	public  int loopStart;
	public  int loopEnd;
    public  int rise;
    public  int sdecay;
    public  int rdecay;
    public  int sampleRate;
	public  short gain;
	public  int id;
	public	int ref;
	public  Sample[] samples;

    /**
     * Reads four bytes at offset o as a little-endian int.
     */
    private int byteArrayToInt(byte[] b,int o) {
        return (b[o] & 0xff) | (b[o+1] & 0xff) << 8 |
            (b[o+2] & 0xff) << 16 | (b[o+3] & 0xff) << 24;
    }
    
	public void recycle(){
		for( Sample s : samples )
			s.sample = null;
	}		
	/**
	 * samples[id] must already exist; only its array is replaced. An exception before that point
	 * leaves the old data in place, and IO errors are printed.
	 */
	public void loadFile( InputStream in, int id ) {
		try {
			int size;
			// length is the number of bytes available before the header is read.
			length = in.available();
			int header_size = 44;
			byte[] header = new byte[header_size];
			in.read( header );
			if( ( char )header[36] == 'd' && (char)header[37] == 'a'
		      && ( char )header[38] == 't' && (char)header[39] == 'a' ) {
			    size = byteArrayToInt( header, 40 );
			}else{
			    // scan forward chunk by chunk until the "data" chunk is found
			    in.read( header, 0, 4 );
			    header_size += 4;
				while(( char )header[0]  != 'd' || ( char )header[1] != 'a'
						   || ( char )header[2] != 't' || ( char )header[3] != 'a' ) {
					in.read( header, 0, 4 );
					header_size += 4;
				}
				in.read( header, 0, 4 );
				size = byteArrayToInt( header, 0 );
				header_size += 4;
			}
			
    		byte[] byteData = new byte[size];
            int n = 0, r;
            // read can return fewer bytes than asked, so this loops until size bytes arrive or the
            // stream ends.
            while( n < size && ( r = in.read( byteData, n, size - n ) ) > 0 )
                n += r;
			in.close();

			samples[id].sample = null;

			samples[id].sample = new short[size/2];

            // little-endian signed 16-bit PCM, halved
            for( int i=0; i < size/2; i++ ) {
            	int t;
				t = byteData[2*i];   if( t < 0 ) t += 256; int val  = t;
				t = byteData[2*i+1]; if( t < 0 ) t += 256;
				// Rebuilds the signed value from two bytes; e.g. low 0x10 and high 0xFF give 16 -
				// 32768 + 127*256 = -240, stored as -120.
				if( t >= 128 ) { val -= 32768; t -= 128; }
				val += 256 * t;
				samples[id].sample[i] = (short)( val / 2 );
			}

		} catch( FileNotFoundException e ) {
		} catch( IOException e ) {
			e.printStackTrace();
		}
	}
}
