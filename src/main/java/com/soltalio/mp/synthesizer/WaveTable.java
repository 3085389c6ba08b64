/*
 * Holds the instrument set described by a JSON wavetable and loads each instrument's sample audio
 * from Android assets. loadWaveTable must run first: it sizes ins and nIns from "instrument_list"
 * and fills every Instrument with names, gain, pitch, loop and envelope timing, and Sample file
 * names. load_instrument_samples then opens the files for the requested instrument indexes and
 * passes each stream, with its sample slot, to Instrument.loadFile. The remaining lookups map
 * between short names, indexes, display names and image asset paths. unload_samples calls recycle
 * on each instrument.
 */
package com.soltalio.mp.synthesizer;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaveTable {
	private static final String TAG = "MyMP.WaveTable";
    private boolean debug = false;
    private int cnt = 0;
	/**
	 * Set true at the end of every load_instrument_samples call with a non-null list, even when
	 * some files failed; unload_samples does not clear it.
	 */
	public boolean samples_loaded = false;
	
	/**
	 * Entry i is given id i by loadWaveTable, so array index and instrument id coincide.
	 */
	public Instrument[] ins;
	public int nIns;
	/**
	 * Leaves ins null, so every lookup and load needs loadWaveTable first.
	 */
	public WaveTable() { 
		nIns = 0; 
	}
	/**
	 * Allocates nIns slots but leaves them all null until loadWaveTable replaces the array.
	 */
	public WaveTable( int _nIns) { 
		nIns = _nIns; 
		ins = new Instrument[nIns];
	}
	
	public String get_instrument_name(int i){
		return ins[i].short_name;
	}
	public String get_instrument_display_name(String _ins_name) {
		return ins[get_instrument_id(_ins_name)].display_name;
	}
	public String get_instrument_display_name(int _ins_id) {
		return ins[_ins_id].display_name;
	}
	/**
	 * Linear search where the first match wins; an unknown name falls back to index 0, so the
	 * name-based display lookup then returns instrument 0's display name instead of failing.
	 */
	public int get_instrument_id(String _ins_name) {
		for(int i=0;i<nIns;++i) if(ins[i].short_name.equals(_ins_name) ) return i;
		return 0;
	}
	/**
	 * Example: size 64 with img "piano" gives "images/64/piano64.png"; the array length follows
	 * ins.length, not nIns.
	 */
	public String[] get_instrument_image_names(int _size) {
		String temp[] = new String[ins.length];
		for(int i=0;i<ins.length;++i) temp[i] = "images/" + _size + "/" + ins[i].img + _size + ".png"; 
		return temp;
	}

	/**
	 * Only exactly 44100 selects the 44 folder; any other rate, 48000 included, uses the 16
	 * folder.
	 */
	private String get_sample_full_filename(String _file, int SampleRate) {
		return (SampleRate==44100 ? "samples/44/" : "samples/16/") + _file;
	}
	
	/**
	 * Every entry of ins must be non-null, or recycle is called on null.
	 */
	public void unload_samples(){
		for(Instrument ins_ : ins){
			ins_.recycle();
		}
	}
	
	/**
	 * file_list holds instrument indexes, each below ins.length; a null list returns before
	 * samples_loaded is touched.
	 */
	public void load_instrument_samples(int[] file_list, AssetManager _assets, int SampleRate) {
		if(file_list == null) return;
		if(debug)Log.v(TAG, "Loading instrument samples....");
	    /* load instrument samples */
	    for (int i : file_list) {
	      if (ins[i].isPitch) {
	    	
	    		for(int j = 0; j < ins[i].samples.length; ++j) {
	    			// Tries four paths in order and keeps the first that opens and loads: e.g. at
	    			// 44100 with "c4", samples/44/c4, samples/44/c4.wav, samples/16/c4,
	    			// samples/16/c4.wav. An IOException from loadFile also moves on to the next
	    			// path.
	    			try { ins[i].loadFile( _assets.open( get_sample_full_filename(ins[i].samples[j].fileName, SampleRate) ), j); } catch (IOException e1) {
	    				try { ins[i].loadFile( _assets.open( get_sample_full_filename(ins[i].samples[j].fileName, SampleRate) + ".wav"), j); } catch (IOException e2) {
	    					try { ins[i].loadFile( _assets.open( get_sample_full_filename(ins[i].samples[j].fileName, 16000)), j); } catch (IOException e3) {
	    						try { ins[i].loadFile( _assets.open( get_sample_full_filename(ins[i].samples[j].fileName, 16000) + ".wav"), j); } catch (IOException e4) {
	    							if(debug)Log.v(TAG, "Error in loading " + ins[i].name + "," + ins[i].samples[j].fileName);
	    							// A sample that fails all four paths is only logged; the loop
	    							// continues with the next sample.
	    							Log.v(TAG, "Error in loading " + ins[i].name);
	    						}
	    					}
	    				}
	    			}

	    		}
	      } else {
	    	  
	    	  
	  			// Unpitched instruments use the same four-path fallback order as pitched ones.
	  			for(int j = 0; j < ins[i].samples.length; ++j) { 
	  				try { ins[i].loadFile( _assets.open( get_sample_full_filename(ins[i].samples[j].fileName, SampleRate) ), j); } catch (IOException e1) {
	  					try { ins[i].loadFile( _assets.open(  get_sample_full_filename(ins[i].samples[j].fileName, SampleRate) + ".wav"), j); } catch (IOException e2) {
	  						try { ins[i].loadFile( _assets.open(  get_sample_full_filename(ins[i].samples[j].fileName, 16000)), j); } catch (IOException e3) {
	  							try { ins[i].loadFile( _assets.open(  get_sample_full_filename(ins[i].samples[j].fileName, 16000) + ".wav"), j); } catch (IOException e4) {
	  								if(debug)Log.v(TAG, "Error in loading " + ins[i].name + "," + ins[i].samples[j].fileName);
	  								Log.v(TAG, "Error in loading " + ins[i].name);
	  							}
	  						}
	  					}
	  				}
	  			}

	      }
	    }
	    if(debug)Log.v(TAG, "Instrument samples loaded.");
	    samples_loaded = true;
	}
	/**
	 * Replaces ins entirely; any JSON error is logged and swallowed, leaving nIns at the full
	 * count while entries from the failing one onward stay null.
	 */
	public void loadWaveTable(String _wavetable_json, int SampleRate) {
		try {
			JSONObject json_obj = new JSONObject(_wavetable_json);
			JSONArray instruments_list = json_obj.getJSONArray("instrument_list");
			nIns = instruments_list.length();
			ins = new Instrument[nIns];
			for(int i=0;i<nIns;++i){
				JSONObject json_i = instruments_list.getJSONObject(i);
				Instrument new_ins = new Instrument();
				new_ins.id = i;
				new_ins.display_name = json_i.getString("display");
				new_ins.short_name = json_i.getString("short_name");
				new_ins.name = json_i.getString("name");
				new_ins.img = json_i.getString("img");
				new_ins.sampleRate = json_i.getInt("sample_rate");
				new_ins.gain = (short)json_i.getInt("gain");
				// Pitched when there is a top-level "pitch" or the first element of "files"
				// carries one.
				new_ins.isPitch = (json_i.has("pitch") || (json_i.has("files") && json_i.getJSONArray("files").getJSONObject(0).has("pitch")));
				new_ins.hasEnvelope = json_i.has("envelope");
				if(new_ins.isPitch) {
					// Reference note defaults to 60 when "ref" is absent.
					if(json_i.has("ref")) new_ins.ref = json_i.getInt("ref"); else new_ins.ref = 60;
						new_ins.isLoopable = json_i.has("loop");
						if(new_ins.isLoopable) {
						JSONObject loop = json_i.getJSONObject("loop");
						// Loop times are given in seconds and converted with the instrument's own
						// sample_rate: start 0.25 at 22050 gives 5512.
						new_ins.loopStart = (int) (loop.getDouble("start") * new_ins.sampleRate);
						new_ins.loopEnd = (int) (loop.getDouble("end") * new_ins.sampleRate);
						new_ins.cross_duration = (int) (loop.getDouble("cross_duration") * new_ins.sampleRate);
						// An oversized cross-fade is only logged, and only in debug; the value is
						// kept.
						if(new_ins.cross_duration >= 0x8000 && debug) Log.v(TAG, "invalid cross_duration (" + new_ins.cross_duration + "), should be smaller than 32768 samples");
					}
					if(new_ins.hasEnvelope) {
						JSONObject envelop = json_i.getJSONObject("envelope");
						// Envelope times use the playback SampleRate argument, not the
						// instrument's rate.
						new_ins.rise = (int) (envelop.getDouble("rise") * SampleRate); 
						new_ins.sdecay = (int) (envelop.getDouble("sdecay") * SampleRate);
						new_ins.rdecay = (int) (envelop.getDouble("rdecay") * SampleRate);
					} else {
						// Without an envelope only the release is set: 0.5 s at 16000 gives 8000
						// samples.
						new_ins.rdecay = (int) (0.5f * SampleRate); 
					}
					// The single-file form needs a top-level "pitch"; a missing key throws and
					// aborts the remaining instruments.
					if ( json_i.has("file") ) {
						new_ins.samples = new Sample[1];	
						new_ins.samples[0] = new Sample();
						new_ins.samples[0].fileName = json_i.getString("file");
						if (new_ins.isPitch)
							new_ins.samples[0].freq = (float)json_i.getDouble("pitch");

						} else if ( json_i.has("files") ) {
							JSONArray files = json_i.getJSONArray("files");
							new_ins.samples = new Sample[files.length()];
							for (int j=0; j<files.length(); ++j) {
								final JSONObject ds = files.getJSONObject(j);
								new_ins.samples[j] = new Sample();
								new_ins.samples[j].fileName = ds.getString("file");
								new_ins.samples[j].freq = (float)ds.getDouble("pitch");
							}
						}
						// Every pitched instrument is hangable except the two named muted or short
						// guitar voices.
						new_ins.isHangable = (!new_ins.name.equals("E-Guitar Mute") && !new_ins.name.equals("E-Guitar Short"));
					ins[i] = new_ins;
					} else {
					// Drum-style instruments read only file names from "files"; no frequency is
					// stored.
					new_ins.isHangable = false;
						final JSONArray drums = json_i.getJSONArray("files");
						new_ins.samples = new Sample[drums.length()];
						for (int j=0; j<drums.length(); ++j) {
							final JSONObject ds = drums.getJSONObject(j);
							new_ins.samples[j] = new Sample();
							new_ins.samples[j].fileName = ds.getString("file");
						}
						ins[i] = new_ins;
					}
				}
		} catch (JSONException e) {
	        Log.v(TAG, e.toString());
	    } catch (Exception e) {
	        Log.v(TAG, e.toString());
	    }
	}
}
