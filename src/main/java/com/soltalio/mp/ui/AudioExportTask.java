/*
 * Renders the sequencer's song offline into a mono 16-bit WAV file and optionally re-encodes it as
 * AAC inside an M4A container. run turns off toolbar looping and opens the WAV through
 * file_manager, then synthesizes 512-sample blocks and appends them as little-endian bytes until
 * playback has ended and every channel is silent. end_recording closes the channel and has
 * file_manager complete the header with the byte count. The public flags running, compressing and
 * percentComplete can be polled from another thread; seq.is_exporting is cleared on exit.
 */
package com.soltalio.mp.ui;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.soltalio.mp.activity.MainActivity;
import com.soltalio.mp.synthesizer.Sequencer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;

public class AudioExportTask implements Runnable {
  private static final String TAG = "MyMP.AudioExportTask";
  private boolean debug = false;
  /**
   * The encoder format and timestamps use this fixed rate, while the WAV header uses
   * seq.SampleRate.
   */
  public static final int SAMPLING_RATE = 44100;
  /**
   * Size of the read buffer; each read asks for dstBuf.limit() bytes, which must not exceed this.
   */
  public static final int BUFFER_SIZE = 48000;
  public static final int CODEC_TIMEOUT_IN_MS = 5000;
  public static final String COMPRESSED_AUDIO_FILE_MIME_TYPE = "audio/mp4a-latm";
  public static final int COMPRESSED_AUDIO_FILE_BIT_RATE = 128000; // 128kbps

  private String path;
  private MainActivity main;
  private Sequencer seq;
  /**
   * Bytes of sample data appended so far; end_recording passes it to finish_header.
   */
  private int data_length;
  private boolean m4a;
  private String filename;
  private FileChannel rec_out;
  /**
   * 1024 bytes per block, i.e. the 512 16-bit samples held by updateBuf.
   */
  private int updateBufSize = 1024;
  private short[] updateBuf =  new short[updateBufSize / 2];
  public boolean running = false;
  public boolean compressing = false;
  public int compress_progress = 0;
  /**
   * 0 to 100, updated once per pass of the encoding loop.
   */
  public int percentComplete = 0;

  public AudioExportTask (String path_, String filename_, boolean m4a_, MainActivity main_) {  
    main = main_;
    seq = main.audio.seq;
    m4a = m4a_;
    path = path_;
    filename = filename_;
  }

  private void start_recording() {
    data_length = 0;  
    // Mono, 16-bit, at the sequencer's own rate.
    start(path + filename + ".wav", 1, seq.SampleRate, 16);
  }

  private void end_recording() {

    // Closing before finish_header means all appended data is written before the header is
    // rewritten with data_length.
    try { rec_out.close(); } catch (IOException e) {
      if(debug)Log.v(TAG, "rec_out io exception on close");
      e.printStackTrace();
    }
    main.file_manager.finish_header(path + filename + ".wav", data_length);
  }

  private void start(String filename, int channels, int sampleRate, int bitDepth) {
    running = true;
    main.file_manager.prepare_header(filename, channels, sampleRate, bitDepth);
    try { 
      // Append mode keeps whatever prepare_header already wrote to the file; if opening fails,
      // rec_out keeps its previous value, which run checks for null.
      rec_out = new FileOutputStream(filename, true).getChannel();
      if(debug)Log.v(TAG, "start recording: " + filename);
    } 
    catch (FileNotFoundException e) {
      if(debug)Log.v(TAG, "file not found exception");
      e.printStackTrace();
    }
  }

  private void record_buffer() {
    // The short view shares this buffer's bytes but has its own position, so byte_buffer stays at
    // position 0 and write sends all 1024 bytes.
    ByteBuffer byte_buffer = ByteBuffer.allocate(updateBufSize);
    byte_buffer.order(ByteOrder.LITTLE_ENDIAN); 
    ShortBuffer short_buffer = byte_buffer.asShortBuffer();
    short_buffer.put(updateBuf);

    try { 
      rec_out.write(byte_buffer); 
      // Counts a full block per call: 50 blocks give data_length 51200.
      data_length += updateBufSize;
    } 
    catch (IOException e) { 
      if(debug)Log.v(TAG, "rec_out io exception on write");
      e.printStackTrace();
    }
  }

  @Override
  public void run(){
    running = true;
    boolean is_looping = main.canvasView.toolbar.is_looping;
    // Looping is disabled so the play cursor can reach its end and the render loop stops; the
    // saved value is restored afterwards.
    main.canvasView.toolbar.is_looping = false;
    start_recording();
    if(rec_out == null) { // the export file could not be opened: stop, record nothing
      seq.stop();
      main.canvasView.toolbar.is_looping = is_looping;
      seq.is_exporting = false;
      running = false;
      return;
    }
    // Keeps rendering while the cursor is active or any channel is still sounding, so release
    // tails are captured.
    while(seq.playCursor != -1 || seq.has_active_channel() ){
      seq.synthesize(updateBuf, updateBufSize / 2, 0, true); 
      record_buffer();
    } 
    // One more block is rendered after the loop ends.
    seq.synthesize(updateBuf, updateBufSize / 2, 0, true); 
    record_buffer();
    end_recording();
    main.canvasView.toolbar.is_looping = is_looping;
    if(m4a){      
      compressing = true; 
      
      // Compression runs on this same thread, only after the WAV header is complete.
      convert_to_m4a(path + filename + ".wav", path + filename + ".m4a",  true);
      
      compressing = false;
    }
    seq.is_exporting = false;
    running = false;
  }
  
  private void delete_wav_file(String filename){
    File file = new File( filename ); 
    file.delete();
  }
  /**
    * Converts a WAV file to M4A audio format.
    * @param wavFilePath The file location of the saved on-disk WAV file.
    * @param m4aFilePath The output file location of the converted M4A
    * file.
    * @param deleteWavFileAfterwards Whether to delete the WAV file after conversion.
    */
  private void convert_to_m4a(String wavFilePath, String m4aFilePath, boolean deleteWavFileAfterwards) {
    try {  

      File wavInputFile = new File(wavFilePath);
      FileInputStream inputStream = new FileInputStream(wavInputFile);
      // Set up muxer to write data to M4A file container.
      File outputAACFile = new File(m4aFilePath);
      // Any existing output is removed before the muxer writes a new file.
      if (outputAACFile.exists()) {
        outputAACFile.delete();
      }
      MediaMuxer mediaMuxer = new MediaMuxer(outputAACFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

      // Set up AAC format.
      MediaFormat outputAudioFormat = MediaFormat.createAudioFormat(COMPRESSED_AUDIO_FILE_MIME_TYPE, SAMPLING_RATE, 1); // mono
      // AAC-LC, mono, 128 kbps; the input chunk size is capped at 16384 bytes.
      outputAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
      outputAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, COMPRESSED_AUDIO_FILE_BIT_RATE);
      outputAudioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
      MediaCodec outputAudioCodec = MediaCodec.createEncoderByType(COMPRESSED_AUDIO_FILE_MIME_TYPE);
      outputAudioCodec.configure(outputAudioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      outputAudioCodec.start();

      // Set up buffers and info.
      ByteBuffer[] codecInputBuffers = outputAudioCodec.getInputBuffers();
      ByteBuffer[] codecOutputBuffers = outputAudioCodec.getOutputBuffers();
      int outputAudioTrackIndex = 0;
      MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();
      boolean sawInputEOS = false;
      double presentationTimeUs = 0;
      int totalBytesRead = 0;
      byte[] tempBuffer = new byte[BUFFER_SIZE];

      // skip wav header: 
      inputStream.read(tempBuffer, 0, 44);


      // Do encoding with MediaCodec.
      while (true) {
        // Read data from input file and send it to input buffer of encoder.
        int inputBufIndex = 0;
        // Fills input buffers until none is free within the timeout (-1) or end of input has been
        // queued.
        while (inputBufIndex != -1 && !sawInputEOS) {
          inputBufIndex = outputAudioCodec.dequeueInputBuffer(CODEC_TIMEOUT_IN_MS);
          if (inputBufIndex >= 0) {
            ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
            dstBuf.clear();

            int bytesRead = inputStream.read(tempBuffer, 0, dstBuf.limit());
            if (bytesRead == -1) { // -1 implies EOS
              sawInputEOS = true;
              outputAudioCodec.queueInputBuffer(inputBufIndex, 0, 0, (long) presentationTimeUs,  MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            else {
              totalBytesRead += bytesRead;
              dstBuf.put(tempBuffer, 0, bytesRead);
              outputAudioCodec.queueInputBuffer(inputBufIndex, 0, bytesRead, (long) presentationTimeUs, 0);
              // Timestamp of the next chunk's start: bytes/2 gives samples, so 88200 bytes read
              // gives 44100 samples, i.e. 1000000 µs.
              presentationTimeUs = 1000000l * (totalBytesRead / 2) / SAMPLING_RATE;
            }
          }
        }
        // Get encoded data from MediaCodec.
        int encoderStatus = 0;
        // Drains every available encoded buffer before feeding more input.
        while (encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER) {
          encoderStatus = outputAudioCodec.dequeueOutputBuffer(outBuffInfo, CODEC_TIMEOUT_IN_MS);
          if (encoderStatus >= 0) {
            ByteBuffer outBuf = codecOutputBuffers[encoderStatus];

            outBuf.position(outBuffInfo.offset);
            outBuf.limit(outBuffInfo.offset + outBuffInfo.size);
            // Config-only buffers are released without being written, since the muxer receives
            // that data through the track format.
            if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && 
              outBuffInfo.size != 0) {
              // The codec config data was pulled out and fed to the muxer when we got
              // the INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
              outputAudioCodec.releaseOutputBuffer(encoderStatus, false);
            }
            else {
              mediaMuxer.writeSampleData(outputAudioTrackIndex, codecOutputBuffers[encoderStatus], outBuffInfo);
              outputAudioCodec.releaseOutputBuffer(encoderStatus, false);
            }
          }
          else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat oformat = outputAudioCodec.getOutputFormat();
            if(debug)Log.v(TAG, "Output format changed - " + oformat);
            // The track must be added and the muxer started here, before any writeSampleData call.
            outputAudioTrackIndex = mediaMuxer.addTrack(oformat);
            mediaMuxer.start();
          }
          else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            if (debug)Log.e(TAG, "Output buffers changed during encode!");
            codecOutputBuffers = outputAudioCodec.getOutputBuffers();
          }
          else if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // NO OP
          }
          else {
            if (debug)Log.e(TAG, "Unknown return code from dequeueOutputBuffer - " + encoderStatus);
          }
        }        
        // Example: 500000 of 1000044 file bytes gives 50; the file length includes the 44-byte
        // header.
        percentComplete = (int)Math.round(((float)totalBytesRead / (float)wavInputFile.length()) * 100.0);
        // The outer loop ends only when the last dequeued output buffer's flags equal
        // end-of-stream exactly.
        if (outBuffInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
          break;

        }
      }

      // Clean up.
      inputStream.close();
      outputAudioCodec.stop();
      outputAudioCodec.release();
      mediaMuxer.stop();
      mediaMuxer.release();
      if(debug)Log.v(TAG, "Compression done ...");

      // The WAV is deleted only after the muxer has been stopped and released.
      if (deleteWavFileAfterwards == true) {
        wavInputFile.delete();
        if(debug)Log.v(TAG, wavFilePath + " is delete.");
      }

    } 
    catch (FileNotFoundException e) {
      Log.e(TAG, "File not found!", e);
    } 
    catch (IOException e) {
      Log.e(TAG, "IO exception!", e);
    }
  }
}
