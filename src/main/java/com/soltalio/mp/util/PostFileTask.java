package com.soltalio.mp.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Background Async Task to upload a file (audio, thumb, image) of a cover; reads back its file_id.
 * */
public class PostFileTask extends AsyncTask<String, String, String> {
    private static final String TAG = "MyMP.PostFileTask";

    public boolean finish = false;
    public boolean fail = false;
    public boolean about = false;
    public String filename;
    public String type;
    public String file_id = null;
    public long uploaded_bytes = 0;
    private boolean debug = false;

    @Override
    protected String doInBackground(String... f_url) {
        HttpURLConnection connection = null;
        uploaded_bytes = 0;
        try {
            File file = new File(filename);
            if (!file.isFile()) {
                Log.e(TAG, "missing file: " + filename);
                fail = true;
                return null;
            }
            if (debug) Log.v(TAG, "post " + type + " " + filename + " to " + f_url[0]);
            connection = (HttpURLConnection) new URL(f_url[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setFixedLengthStreamingMode(file.length());
            InputStream input = new FileInputStream(file);
            OutputStream output = connection.getOutputStream();
            byte data[] = new byte[8096];
            int count;
            while (!about && (count = input.read(data)) != -1) {
                uploaded_bytes += count;
                output.write(data, 0, count);
            }
            input.close();
            if (about) return null;
            output.flush();
            output.close();

            int code = connection.getResponseCode();
            if (code >= 400) {
                Log.e(TAG, "HTTP " + code + " for " + f_url[0]);
                fail = true;
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while (!about && (line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            if (about) return null;
            file_id = new JSONObject(builder.toString()).getString("file_id");
            finish = true;
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            fail = true;
        } finally {
            if (connection != null) connection.disconnect();
        }
        return null;
    }
}
