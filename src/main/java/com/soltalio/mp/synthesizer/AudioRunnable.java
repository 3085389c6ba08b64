/*
 * Runs the audio output loop on its own thread. prepare opens a mono 16-bit streaming AudioTrack
 * and fills it with several rendered blocks before starting playback. Each pass of run writes the
 * current block, appends it to the recording file while recording, and then has the live
 * synthesizer and the sequencer synthesize the next block into the same buffer. The sequencer is
 * left out while exporting. timeCnt counts samples rendered since prepare. stop sets a volatile
 * flag that ends the loop and releases the track.
 */
package com.soltalio.mp.synthesizer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.soltalio.mp.activity.MainActivity;
import com.soltalio.mp.activity.StyleSelectActivity;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;

public class AudioRunnable implements Runnable {
	private static final String TAG = "MP.AudioRunnable";
	private MainActivity main;
	private StyleSelectActivity style_main;
	private boolean debug = false;

	private int minBufSize;
	/**
	 * Block size in bytes; sample buffers hold half as many 16-bit values, so 1024 bytes is 512
	 * samples.
	 */
	private int updateBufSize =1024;
	public int bufSizeInSample = 512;
	private int nInitBufs;
	public int SampleRate; 
	private short[] initBuf;
	private short[] updateBuf;
	public AudioTrack mAudioTrack;
	public LiveSynthesizer syn;
	public Sequencer  seq;
	public int timeCnt;

	private boolean use_style_main = false;

	public AudioRunnable( MainActivity _main, int _sampleRate ) {
		use_style_main = false;
		main = _main;
		SampleRate = _sampleRate;
		syn = new LiveSynthesizer( _sampleRate, bufSizeInSample ); 
		seq = new Sequencer      ( main, _sampleRate, bufSizeInSample );
	}
	public AudioRunnable( StyleSelectActivity _main, int _sampleRate ) {
		use_style_main = true;
		style_main = _main;
		SampleRate = _sampleRate;
		syn = new LiveSynthesizer( _sampleRate, bufSizeInSample ); 
		seq = new Sequencer      ( main, _sampleRate, bufSizeInSample );
	}
	public void start_exporting() {
		seq.is_exporting = true;
	}
	public void end_exporting() {
		seq.is_exporting = false;
	}

	@Override
	public void run() {
		prepare();

		while( !stop_flag ){
			// The block written here was rendered on the previous pass, or at the end of prepare,
			// so each pass outputs one block and renders the next.
			mAudioTrack.write( updateBuf, 0, updateBufSize/2 );
			if( is_recording ){
				record_buffer();
			}
			syn.synthesize( updateBuf, updateBufSize/2, 0, true );
			if( !seq.is_exporting )
				seq.synthesize( updateBuf, updateBufSize/2, 0, false );
			// Counts samples, not bytes.
			timeCnt += updateBufSize/2;
		}
		// Clears the flag so the same instance can run again after a stop.
		stop_flag = false;
	}
	public void stop(){
		if( debug )
			Log.v( TAG, "audiotrack.stop()" );
		// The loop checks this flag only at the top of each pass.
		stop_flag = true;
		if( mAudioTrack != null ){
			mAudioTrack.stop();
			mAudioTrack.release();
		}
	}
	
	public  boolean is_recording = false;
	/**
	 * volatile because stop writes it from another thread while the audio thread reads it.
	 */
	private volatile boolean stop_flag = false;
	private FileChannel rec_out;
	private int     record_length;
	private String  record_filename = "";

	/**
	 * Does nothing while a recording is already running. The file manager prepares the header
	 * first, then the file is opened in append mode so samples follow it. record_length counts the
	 * data bytes that finish_header later receives.
	 */
	public void start_recording() { 
		if( !is_recording ) {
			try {
				record_length   = 0;
				record_filename = main.file_manager.get_rec_filename();
				main.file_manager.prepare_header( record_filename, 1, 
						SampleRate, 16 );
				rec_out = new FileOutputStream( 
						record_filename, true ).getChannel();
				is_recording = true;
				if( debug ) {
					Log.v( TAG, "start recording: " + record_filename );
				}
			}catch ( FileNotFoundException e ) {
				Log.v( TAG, "file not found exception" );
				e.printStackTrace();
			}
		}
	}
	public void end_recording(){ 
		if( is_recording ){
			is_recording = false;
			try {
				rec_out.close();
				main.file_manager.finish_header( record_filename, record_length );
				if( debug ) {
					Log.v( TAG, "finish recording." );
				}
		 	} catch (IOException e) {
				Log.v( TAG, "rec_out io exception on close" );
				e.printStackTrace();
			}
		}
	}

	private void record_buffer(){
		ByteBuffer byte_buffer;
		ShortBuffer short_buffer;
		// A fresh little-endian buffer per block; writing through the short view leaves the byte
		// buffer's position at 0, so all updateBufSize bytes are written.
		byte_buffer = ByteBuffer.allocate( updateBufSize );
		byte_buffer.order( ByteOrder.LITTLE_ENDIAN );
		short_buffer = byte_buffer.asShortBuffer();
		short_buffer.put( updateBuf );
		try {
			rec_out.write( byte_buffer );
			record_length += updateBufSize;
		}catch (IOException e) {
		Log.v( TAG, "rec_out io exception on write" );
				e.printStackTrace();
		}
	}

	private void prepare() {
		timeCnt = 0;
		minBufSize = AudioTrack.getMinBufferSize( SampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT );
		// x is the device's minimum buffer size in blocks; e.g. a 3000-byte minimum gives x ≈
		// 2.93.
		float x = ( float )minBufSize * 1 / updateBufSize;
		// At 16000 Hz one block beyond the minimum is prepared; other rates add two unless the
		// minimum already exceeds six blocks. E.g. x=2.93 gives ceil(4.93)=5, and x=7.5 gives
		// ceil(8.5)=9.
		if( SampleRate == 16000 ) {
			nInitBufs = (int)Math.ceil( x+1.0f );
		}else{
			if( x > 6 )
				nInitBufs = (int)Math.ceil( x+1.0f );
			else
				nInitBufs = (int)Math.ceil(2+x);    
		}
		
		if( debug )
			Log.v( TAG, "min buf size: " + minBufSize/2 + " sample(s), n_buf = " + nInitBufs );
		
		updateBuf = new short[updateBufSize/2];
		// The track buffer is exactly nInitBufs blocks, so the loop below fills it before play
		// starts.
		mAudioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, SampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 
				updateBufSize * nInitBufs, AudioTrack.MODE_STREAM );
        
		for( int i=0; i<nInitBufs; i++) {
			syn.synthesize( updateBuf, updateBufSize/2, 0, true );
			seq.synthesize( updateBuf, updateBufSize/2, 0, false );
			mAudioTrack.write( updateBuf, 0, updateBufSize/2 );
		}
		// Renders the block that run writes first, since run writes before it renders.
		syn.synthesize( updateBuf, updateBufSize/2, 0, true );
		seq.synthesize( updateBuf, updateBufSize/2, 0, false );
        mAudioTrack.play();
	}

}
