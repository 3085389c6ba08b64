/*
 * Loads a list of value/translation pairs from a JSON string and looks up the translation for a
 * given text, returning the text itself when no pair matches.
 */
package com.soltalio.mp.util;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Translate {
	
	private String TAG = "MyMP.Translate";
	private ArrayList<LanguagePair> table = new ArrayList<LanguagePair>();
	
	public boolean active = false;
	private String language;
	private int n_item;
	
	public void load_table(String jString) {
		// Clearing first means a failed parse leaves only the rows read before the error, and
		// active is not reset, so it keeps any earlier true value.
		table.clear();
		
        try {
        	JSONObject jObject = new JSONObject(jString);
        	language = jObject.getString("lang");
        	
        	JSONArray array = jObject.getJSONArray("table");
            n_item = array.length();
            
            for(int i=0; i<n_item; ++i) {
            	JSONObject row = array.getJSONObject(i);
            	LanguagePair new_pair = new LanguagePair();
            	new_pair.value = row.getString("value");
            	new_pair.translation = row.getString("translate");
            	
            	table.add(new_pair);
            }
            
            active = true;
    	
		// Some exceptions handling
		} catch (JSONException e) {
            Log.v(TAG,e.toString());
        } catch(Exception e) {
			Log.v(TAG,e.toString());
		}
	}
	
	public String get(String value) {
		// Linear scan where the first matching pair wins: with rows Play→Spielen and Play→Start,
		// get("Play") gives Spielen.
		for(LanguagePair pair : table) {
			if(pair.value.equals(value)) {
				return pair.translation;
			}
		}
		
		return value;
	}
	
	
}
