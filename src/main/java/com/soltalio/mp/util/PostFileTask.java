package com.soltalio.mp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Background Async Task to upload a file (audio, thumb, image) of a cover; reads back its file_id.
 * */
public class PostFileTask extends PostTask {
    public String type;
    public String file_id = null;

    @Override
    protected void write_body(HttpURLConnection connection) throws Exception {
        File file = new File(filename);
        if (!file.isFile()) {
            throw new FileNotFoundException(filename);
        }
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        // Fixed-length streaming sends the body unbuffered, so the file must keep its size until
        // the upload ends.
        connection.setFixedLengthStreamingMode(file.length());
        InputStream input = new FileInputStream(file);
        try {
            OutputStream output = connection.getOutputStream();
            byte data[] = new byte[8096];
            int count;
            // abort is checked between 8096-byte chunks, and doInBackground then returns before
            // reading any answer.
            while (!abort && (count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            if (!abort) output.close();  // aborted, fewer bytes than the fixed length: close would throw
        } finally {
            input.close();
        }
    }

    @Override
    protected void read_answer(JSONObject answer) throws Exception {
        // A missing file_id throws, which doInBackground records as fail.
        file_id = answer.getString("file_id");
    }
}
