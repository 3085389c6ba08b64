/*
 * Sends one POST on a background thread to the URL passed as the first execute argument, then
 * reads the whole reply as a JSON object. By default it sends post_json_obj as JSON and takes
 * cover_id from the reply. Subclasses override write_body and read_answer to change what is sent
 * and what is read. Callers poll the public flags, since doInBackground always returns null.
 * finish means success, and fail means an HTTP error status or any exception. If abort is set, the
 * task stops at its next check and leaves both flags false.
 */
package com.soltalio.mp.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Background Async Task to post a cover (json) to the server; reads back its cover_id.
 * */
public class PostTask extends AsyncTask<String, String, String> {
    private static final String TAG = "MyMP.PostTask";

    public boolean finish = false;
    public boolean fail = false;
    /**
     * volatile so that a write from another thread is seen by the read loop here and by
     * PostFileTask's copy loop.
     */
    public volatile boolean abort = false;
    public String filename;
    public JSONObject post_json_obj;
    public String cover_id = null;
    protected boolean debug = false;

    @Override
    protected String doInBackground(String... f_url) {
        HttpURLConnection connection = null;
        try {
            if (debug) Log.v(TAG, "post " + filename + " to " + f_url[0]);
            // Only the first argument is used; with none, the index exception is caught below and
            // sets fail.
            connection = (HttpURLConnection) new URL(f_url[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            write_body(connection);
            // An abort during the body ends the task with neither finish nor fail set; the finally
            // block still disconnects.
            if (abort) return null;

            // Reading the status code sends the request and waits up to the read timeout; codes of
            // 400 and above count as failure.
            int code = connection.getResponseCode();
            if (code >= 400) {
                Log.e(TAG, "HTTP " + code + " for " + f_url[0]);
                fail = true;
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine drops line breaks, so the lines are joined without separators; JSON treats
            // newlines outside strings as whitespace, so parsing is unaffected.
            while (!abort && (line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            if (abort) return null;
            // A reply that is not a JSON object, or that lacks the key, throws here and leaves
            // finish false and fail true.
            read_answer(new JSONObject(builder.toString()));
            finish = true;
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            fail = true;
        } finally {
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    protected void write_body(HttpURLConnection connection) throws Exception {
        // A null post_json_obj is sent as an empty object.
        byte[] body = (post_json_obj == null ? "{}" : post_json_obj.toString()).getBytes("UTF-8");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // The fixed length is the UTF-8 byte count, not the character count; for example "é"
        // counts as 2.
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream output = connection.getOutputStream();
        output.write(body);
        output.close();
    }

    protected void read_answer(JSONObject answer) throws Exception {
        cover_id = answer.getString("cover_id");
    }
}
