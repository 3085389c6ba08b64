/*
 * Downloads a small JSON document from the URL given as the first task argument on a background
 * thread, and stores its two integer fields in public fields for the caller to read. No result
 * goes through onPostExecute, since the task always returns null. Callers learn the outcome from
 * the finish and fail flags, and can set abort to stop the download.
 */
package com.soltalio.mp.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background Async Task to fetch the latest version info
 * */
public class VersionCheckTask extends AsyncTask<String, String, String> {

	private static final String TAG = "MyMP.VersionCheckTask";

	public int latest_version;
	public int need_update;
	public boolean finish = false;
	public boolean fail = false;
	public boolean abort = false;
	public long downloaded_bytes = 0;

	private boolean debug = false;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Reading the version info in background thread
	 * */
	@Override
	protected String doInBackground(String... f_url) {
		downloaded_bytes = 0;
		InputStream input = null;

		try {
			URL url = new URL(f_url[0]);
			URLConnection connection = url.openConnection();
			connection.connect();

			// input stream - with 8k buffer
			input = new BufferedInputStream(connection.getInputStream());

			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));

			StringBuilder stringBuilder = new StringBuilder();

			String line;
			// abort is checked before each line, so setting it stops reading at the next line
			// boundary; the partial text is then discarded and neither finish nor fail is set.
			while(!abort && (line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line);
			}

			input.close();

			if(!abort) {
				String jString = stringBuilder.toString();
				parse_result(jString);

				finish = true;
			}

		} catch (Exception e) {
			Log.e(TAG, "" + e);
			try {
				if (input != null) input.close();
			} catch (Exception e2) {}
			fail = true;
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
	}

	@Override
	protected void onPostExecute(String file_url) {
		
	}

	/**
	 * Parsing the result String in
	 * JSON format
	 */
	private void parse_result(String jString) {
		try {
			JSONObject jObject = new JSONObject(jString);
			// Both values are read as strings and parsed, e.g. {"latest":"12","update":"1"} gives
			// 12 and 1; a parse error is only logged, so finish still becomes true with the fields
			// left at their earlier values.
			latest_version = Integer.parseInt(jObject.getString("latest"));
			need_update = Integer.parseInt(jObject.getString("update"));
		} catch (JSONException e) {
			Log.v(TAG,e.toString());
		} catch(Exception e) {
			Log.v(TAG,e.toString());
		}
	}
}
