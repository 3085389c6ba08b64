/*
 * Downloads one URL into folder + filename on a background thread and reports the outcome through
 * three volatile flags that other threads poll. finish is set after a complete copy and fail after
 * any exception. When a caller sets abort, the copy stops between reads and the file is deleted,
 * leaving both finish and fail false. The UI-thread callbacks do nothing.
 */
package com.soltalio.mp.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends AsyncTask<String, String, String> {
    public int task_id;
    public volatile boolean finish = false;
    public volatile boolean fail = false;
    public volatile boolean abort = false;
    /**
     * Running byte count, reset each time the download starts.
     */
    public long   downloaded_bytes = 0;
    public String tag;
    public String filename;
    public String folder;
    private static final String TAG = "MyMP.Downloadtask";
    private boolean debug = false;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... f_url) {
        if(debug) Log.v(TAG, "in downloadtask for " + filename);
        downloaded_bytes = 0;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(f_url[0]);
            URLConnection conection = url.openConnection();
            conection.connect();
            conection.getContentLength();
            input = new BufferedInputStream(url.openStream(), 16*1024);
            output = new FileOutputStream(folder + filename);
            if(debug) Log.v(TAG, "output: " + folder + filename);
            // Copies in 8096-byte chunks; abort is checked before each read, so an abort takes
            // effect after at most one more chunk.
            byte data[] = new byte[8096];
            int count;
            while ( (abort==false) && ((count = input.read(data)) != -1) ) {
                downloaded_bytes += count;
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
            // An aborted download leaves a partial file that would pass the cache check in
            // DBDataManager.new_download, so the file is removed.
            if(abort==true) {
                File file = new File(folder + filename);
                if (file.exists()) {
                    file.delete();
                    if(debug) Log.v(TAG, "downloading file (" + filename + ") deleted.");
                }
                return null;
            }
            if(debug) Log.v(TAG, "Download complete: " + folder + filename);
            finish = true;
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            try {
                // Closing here is best effort; its errors are ignored so that fail is still set.
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (Exception e2) {}
            if (output != null) new File(folder + filename).delete();  // a partial file would pass for a cached one
            fail = true;
        }
        // The return value is unused; the flags carry the status.
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
    }

    @Override
    protected void onPostExecute(String file_url) {
    }
}
