/*
 * Keeps three string lists (songs played, templates played and shared names) and mirrors them to
 * game_record.json in the folder given to load_record. load_record must run first: it sets the
 * path, clears the lists, and either writes an empty record or reads the existing one. Additions
 * rewrite the whole file through save_record, as one JSON object with the arrays song_played,
 * template_played and shared. add_shared and is_shared drop a trailing .mp from names, so both
 * forms match.
 */
package com.soltalio.mp.util;

import android.util.JsonWriter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameRecord {
    private String record_filename = "game_record.json";
    private String record_path;
    public ArrayList<String> template_played = new ArrayList<String>();
    public ArrayList<String> song_played = new ArrayList<String>();
    public ArrayList<String> shared = new ArrayList<String>();

    private static final String TAG = "MyMP.GameRecord";

    //====================================================================
    public void reload() {
        String jString = getJsonString();
        // Any error, such as a missing key, is only logged: arrays read before it stay loaded, and
        // the arrays after it stay empty.
        try {
            JSONObject jObject = new JSONObject(jString);
            JSONArray temp_array = null;
            int array_size = 0;

            // Read entries with getString(i) rather than get(i).
            temp_array = jObject.getJSONArray("song_played");
            array_size = temp_array.length();
            for(int i=0; i<array_size; i++) {
                // Appends without checking for duplicates, which is why load_record clears the
                // lists before calling reload.
                song_played.add(temp_array.getString(i));
            }
            temp_array = jObject.getJSONArray("template_played");
            array_size = temp_array.length();
            for(int i=0; i<array_size; i++) {
                template_played.add(temp_array.getString(i));
            }
            temp_array = jObject.getJSONArray("shared");
            array_size = temp_array.length();
            for(int i=0; i<array_size; i++) {
                shared.add(temp_array.getString(i));
            }

        } catch (JSONException e) {
            Log.v(TAG, e.toString());
        } catch (Exception e) {
            Log.v(TAG, e.toString());
        }

    }

    public void load_record(String file_path) {
        record_path = file_path;  // needed before save_record() and reload()
        template_played.clear();
        song_played.clear();
        shared.clear();

        // A missing file is created at once with three empty arrays, so later reads find a valid
        // record.
        if( is_record_existed()==false ) {
            save_record();
        } else {
            reload();
        }
    }


    //==================================================
    public void add_played(String song_id, String template_id) {
        // Each id is stored at most once, but the file is rewritten even when both ids were
        // already present.
        if(song_played.contains(song_id) == false) {
            song_played.add(song_id);
        }
        if( template_played.contains(template_id) == false ) {
            template_played.add(template_id);
        }
        save_record();
    }

    public void add_shared(String name) {
        // Strips the extension, so "song.mp" and "song" are stored as the same entry, "song".
        if( name.endsWith(".mp") ) {
            name = name.substring(0, name.length() - 3);
        }
        if( shared.contains(name) == false ) {
            // The file is saved only when the name is new.
            shared.add(name);
            save_record();
        }
    }


    //==================================================
    public boolean is_song_played(String song_id) {
        return song_played.contains(song_id);
    }

    public boolean is_template_played(String template_id) {
        return template_played.contains(template_id);
    }

    public boolean is_shared(String name) {
        // Uses the same normalization as add_shared, so a lookup matches entries stored from
        // either form.
        if( name.endsWith(".mp") ) {
            name = name.substring(0, name.length() - 3);
        }
        return shared.contains(name);
    }


    //==================================================
    private boolean is_record_existed() {
        File file = new File(record_path + record_filename);
        return file.exists();
    }

    private void save_record() {
        try {
            // FileOutputStream truncates the old record, so each save writes the full current
            // state of all three lists.
            OutputStream out_stream = new FileOutputStream(record_path + record_filename);
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out_stream));
            writer.beginObject();

            writer.name("song_played").beginArray();
            for( String sid : song_played ) {
                writer.value(sid);
            }
            writer.endArray();

            writer.name("template_played").beginArray();
            for( String tid : template_played ) {
                writer.value(tid);
            }
            writer.endArray();

            writer.name("shared").beginArray();
            for( String shared_id : shared ) {
                writer.value(shared_id);
            }
            writer.endArray();

            writer.endObject();
            // Closing the writer flushes it and closes the underlying file stream.
            writer.close();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getJsonString() {
        try {
            InputStream is = new FileInputStream(record_path + record_filename);
            // Skip a UTF-8 byte order mark if present, otherwise reopen from the start.
            if( is.read()!=0xEF || is.read()!=0xBB || is.read()!=0xBF) {
                // Any mismatching byte stops the check early; the file is reopened so those bytes
                // are read again as text.
                is.close();
                is = new FileInputStream(record_path + record_filename);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Line breaks are normalized to \n, which JSON parsing ignores outside strings.
                sb.append(line + "\n");
            }
            is.close();
            reader.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // null signals that the file could not be read.
        return null;
    }
}
