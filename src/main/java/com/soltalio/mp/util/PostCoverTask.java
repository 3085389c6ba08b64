/*
 * Uploads a locally saved cover file (filename + ".mp") and its media to a server as a Runnable.
 * The caller polls the public finish, fail and progress fields and can set abort. run first checks
 * that the file exists and loads its stored ids. If a cover_id is already known, it downloads the
 * server copy and compares notes and tempo so that unchanged media uploads can be skipped. It then
 * posts the cover metadata, followed by audio, thumbnail and full image through PostFileTask. Each
 * new id is written back into the local file. Every network step is started asynchronously and
 * then waited on by sleeping 80 ms between checks of the task's flags and abort.
 */
package com.soltalio.mp.util;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PostCoverTask implements Runnable {
    private static final String TAG = "MyMP.PostCoverTask";
    private DBDataManager data_manager;
    private FileManager file_manager;
    private String filename;
    private String jString;

    private boolean debug = false;
    /**
     * These status flags are shared with the thread that polls this task. abort is set from
     * outside and is checked before each step and inside every wait loop.
     */
    public boolean finish = false;
    public boolean fail = false;
    public boolean abort = false;
    public boolean running = false;
    /**
     * The server's id for this cover. It is loaded from the local file and, after the first
     * successful post, taken from the server's reply and saved back.
     */
    public String cover_id  = null;
    private int tempo;
    private String note_list;

    private String thumb_id = null;
    private String image_id = null;
    private String audio_id = null;

    /**
     * These start true, and only check_if_cover_has_changes clears them, when the server already
     * holds matching content.
     */
    private boolean to_update_audio = true;
    private boolean to_update_image = true;

    /**
     * A rough percentage that is set at fixed points during the run: 0–25 for posting the cover,
     * then 35, 60, 66, 76, 85 and 100 for the media uploads.
     */
    public float progress = 0.0f;

    public void setup(String filename, DBDataManager data_manager, FileManager file_manager) {
        this.file_manager = file_manager;
        this.data_manager = data_manager;
        this.filename = filename;
    }

    @Override
    public void run() {
        running = true;
        // A missing local file fails the task before anything is sent.
        if (!check_file_exists()) {
            running = false;
            fail = true;
            return;
        }

        // fill local cover info
        if (load_local_cover()) {
            // Comparing with the server only makes sense for a cover that has been posted before,
            // meaning it has a stored cover_id.
            check_if_cover_has_changes();
        }

        if (!post_cover()) {
            running = false;
            fail = true;
            return;
        }

        // The audio upload uses the cover_id set by post_cover, so it has to come after that call.
        if (!abort && to_update_audio) {
            if (debug) Log.v(TAG, "to_update_audio");
            PostFileTask post_task = post_file(filename, "audio");
            progress = 35;
            if (post_task != null) {
                while (true) {
                    // This wait ends on any terminal state of the upload or on abort of this task.
                    // After that, only fail and finish are told apart.
                    if (post_task.finish || post_task.fail || post_task.abort || abort)
                        break;
                    SystemClock.sleep(80);
                }
                if (debug) Log.v(TAG, "audio finish");
                if (post_task.fail) { running = false; fail = true; return; }

                // The returned id is stored only when none was known. A re-upload with an existing
                // audio_id keeps that id unchanged.
                if (post_task.finish && (audio_id == null || audio_id.equals(""))) {
                    if (debug) Log.v(TAG, "to write audio_id");
                    audio_id = post_task.file_id;
                    file_manager.put_json_field(filename, "audio_id", audio_id);
                    progress = 60;
                }
            }
        }
        else {
            if (debug) Log.v(TAG, "no need to update audio");
        }

        if (!abort && to_update_image) {

            if (debug) Log.v(TAG, "to_update_image");
            // The thumbnail is uploaded before the full image. Both are gated by the single
            // to_update_image flag.
            PostFileTask post_task = post_file(filename, "thumb");
            progress = 66;
            if (post_task != null) {
                while (true) {
                    if (post_task.finish || post_task.fail || post_task.abort || abort)
                        break;
                    SystemClock.sleep(80);
                }
                if (post_task.fail) { running = false; fail = true; return; }
                if (post_task.finish && (thumb_id == null || thumb_id.equals(""))) {
                    thumb_id = post_task.file_id;
                    file_manager.put_json_field(filename, "thumb_id", thumb_id);
                    progress = 76;
                }
            }
            // Abort between the two image uploads returns here, before the full image is started.
            if (abort)
                return;

            post_task = post_file(filename, "image");
            progress = 85;
            if (post_task != null) {
                while (true) {
                    if (post_task.finish || post_task.fail || post_task.abort || abort)
                        break;
                    SystemClock.sleep(80);
                }
                if (post_task.fail) { running = false; fail = true; return; }
                if (post_task.finish && (image_id == null || image_id.equals(""))) {
                    image_id = post_task.file_id;
                    file_manager.put_json_field(filename, "image_id", image_id);
                    progress = 100;
                }
            }
        }
        else {
            if (debug) Log.v(TAG, "no need to update image");
        }

        // finish is set even when uploads were skipped or aborted inside their wait loops, as long
        // as no upload reported fail.
        finish = true;
    }

    /**
     * Builds the metadata object from the local file and posts it to root_url + "post-song", then
     * blocks until the PostTask ends. Optional text fields that are missing are sent as empty
     * strings, while note_list and format are required. A missing one throws and makes the call
     * fail.
     */
    public boolean post_cover() {
        if (abort)
            return false;
        progress = 0;
        String jString = file_manager.getJsonString(filename + ".mp", true);
        JSONObject jObject = null;
        JSONObject post_object = new JSONObject();
        try {
            jObject = new JSONObject(jString);
            String style = "";
            if (jObject.has("style")) {
                style = jObject.getString("style");
            }
            String format = jObject.getString("format");
            // Only formats v0, v1 and v2 are accepted. Other values return false without setting
            // fail here, but run sets fail when this returns false.
            if (!format.equals("v0") && !format.equals("v1") && !format.equals("v2")) {
                return false;
            }

            String song_title = "";
            if (jObject.has("title")) {
                song_title = jObject.getString("title");
            }
            String share_title = "";
            if (jObject.has("share_title")) {
                share_title = jObject.getString("share_title");
            }
            String creator = "";
            if (jObject.has("creator")) {
                creator = jObject.getString("creator");
            }
            String cover_desc = "";
            if (jObject.has("cover_desc")) {
                cover_desc = jObject.getString("cover_desc");
            }
            String cover_title = "";
            if (jObject.has("cover_title")) {
                cover_title = jObject.getString("cover_title");
            }
            String note_list = jObject.getString("note_list");


            // Sending an existing cover_id with the post lets the server match this post to the
            // cover it already has.
            if (jObject.has("cover_id")) {
                post_object.put("cover_id", jObject.getString("cover_id"));
            }

            int tempo = 0;
            if (jObject.has("tempo_sval")) {
                // tempo_sval takes precedence over tempo and is scaled by 1000 and truncated, so
                // 1.25 becomes 1250.
                tempo = (int)(jObject.getDouble("tempo_sval")*1000);
                post_object.put("tempo", tempo);
            }
            else if (jObject.has("tempo")) {
                tempo = jObject.getInt("tempo");
                post_object.put("tempo", tempo);
            }

            // song_id and template_id are sent only when they are present and non-empty.
            if (jObject.has("song_id") && !jObject.getString("song_id").equals("")) {
                post_object.put("song_id", jObject.getString("song_id"));
            }
            if (jObject.has("template_id") && !jObject.getString("template_id").equals("")) {
                post_object.put("template_id", jObject.getString("template_id"));
            }

            progress = 4;

            post_object.put("style", style);
            post_object.put("song_title", song_title);
            post_object.put("note_list", note_list);
            post_object.put("cover_title", cover_title);
            post_object.put("share_title", share_title);
            post_object.put("cover_desc", cover_desc);
            post_object.put("creator", creator);
            post_object.put("type", "cover");

        } catch (JSONException e) {
            e.printStackTrace();
            Log.v(TAG, "JSON exception: " + e.toString());
            fail = true;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG, "Other exception: " + e.toString());
            fail = true;
            return false;
        }
        progress = 8;

        PostTask post_task = new PostTask();
        post_task.filename = filename;
        post_task.post_json_obj = post_object;
        post_task.execute(data_manager.root_url + "post-song");

        progress = 12;
        while (true) {
            if (post_task.finish || post_task.fail || post_task.abort || abort)
                break;
            SystemClock.sleep(80);
        }
        progress = 20;

        // Only the first successful post takes the server's cover_id and saves it into the local
        // file. After that, the saved id is kept.
        if (post_task.finish) {
            if (cover_id == null || cover_id.equals("")) {
                cover_id  = post_task.cover_id;
                file_manager.put_json_field(filename, "cover_id", cover_id);
            }
            return true;
        }
        else {
            fail = true;
            progress = 25;
            return false;
        }
    }

    /**
     * Downloads root_url + "cover/" + cover_id into cover_id + ".mp" through the data manager and
     * waits for it. It returns true only when the download finished.
     */
    private boolean get_cover_from_server() {
        if (abort)
            return false;
        DownloadTask dtask = data_manager.new_download(data_manager.root_url + "cover/" + cover_id,
                "", cover_id + ".mp", "cover", "", false);
        while (true) {
            if (dtask.finish || dtask.fail || dtask.abort || abort)
                break;
            SystemClock.sleep(80);
        }
        return dtask.finish;
    }

    /**
     * Starts an asynchronous upload and returns the running task, or null for an unknown type.
     * type=1 selects the thumbnail and type=2 the full image. An existing media id is added to the
     * URL.
     */
    public PostFileTask post_file(String filename, String type) {
        PostFileTask ftask = null;
        if (type.equals("audio")) {
            ftask = new PostFileTask();
            ftask.filename = file_manager.get_song_audio_path(filename, true);
            ftask.type = "audio";
            if (audio_id == null || audio_id.equals("")) {
                ftask.execute(data_manager.root_url + "post-audio?cover_id=" + cover_id);
            }
            else {
                ftask.execute(data_manager.root_url + "post-audio?cover_id=" + cover_id +
                        "&audio_id=" + audio_id);
            }
        }
        else if (type.equals("thumb")) {
            ftask = new PostFileTask();
            ftask.filename = file_manager.get_song_image_path(filename, true, true);
            ftask.type = "thumb";
            if (thumb_id == null || thumb_id.equals("")) {
                ftask.execute(data_manager.root_url + "post-img?cover_id=" + cover_id + "&type=1");
            }
            else {
                ftask.execute(data_manager.root_url + "post-img?cover_id=" + cover_id +
                        "&type=1&image_id=" + thumb_id);
            }
        }
        else if (type.equals("image")) {
            ftask = new PostFileTask();
            ftask.type = "image";
            ftask.filename = file_manager.get_song_image_path(filename, false, true);
            if (image_id == null || image_id.equals("")) {
                ftask.execute(data_manager.root_url + "post-img?cover_id=" + cover_id + "&type=2");
            }
            else {
                ftask.execute(data_manager.root_url + "post-img?cover_id=" + cover_id +
                        "&type=2&image_id=" + image_id);
            }
        }
        return ftask;
    }

    // fetch the server copy and skip uploads whose content is unchanged and already on the server
    private void check_if_cover_has_changes() {
        // If the server copy cannot be downloaded, both update flags stay true and everything is
        // uploaded again.
        if (!get_cover_from_server())
            return;
        if (debug) Log.v(TAG, "Got cover from server. ");

        String jString = file_manager.getJsonString(file_manager.cover_path + "/"
                + cover_id + ".mp", false);
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(jString);

            String o_note_list = null;
            if (jObject.has("note_list") && !jObject.getString("note_list").equals("")) {
                o_note_list = jObject.getString("note_list");
            }

            // Ids from the server fill in only those that are not known locally. Locally known ids
            // are never overwritten.
            if ((audio_id == null || audio_id.equals(""))) {
                if (jObject.has("audio") && !jObject.getString("audio").equals("")) {
                    audio_id = jObject.getString("audio_id");
                    if (debug) Log.v(TAG, "got audio_id from server: " + audio_id);
                }
            }
            if ((thumb_id == null || thumb_id.equals(""))) {
                if (jObject.has("thumb") && !jObject.getString("thumb").equals("")) {
                    thumb_id = jObject.getString("thumb_id");
                    if (debug) Log.v(TAG, "got thumb_id from server: " + thumb_id);
                }
            }
            if ((image_id == null || image_id.equals(""))) {
                if (jObject.has("image") && !jObject.getString("image").equals("")) {
                    image_id = jObject.getString("image_id");
                    if (debug) Log.v(TAG, "got image_id from server: " + image_id);
                }
            }

            // Uploads are skipped only when the note lists match. Images are skipped when both
            // image ids are known. Audio is skipped when the tempo also matches and an audio id is
            // known.
            if (note_list.equals(o_note_list)) {
                to_update_image = thumb_id == null || image_id == null;
                if (jObject.has("tempo") && tempo == jObject.getInt("tempo")) {
                    to_update_audio = audio_id == null;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.v(TAG, "JSON exception: " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG, "Other exception: " + e.toString());
        }
    }

    /**
     * Resets the loaded fields to null before reading, so that missing or empty keys leave them
     * null rather than holding earlier values. Parse errors are only logged.
     */
    private boolean load_local_cover() {
        jString = file_manager.getJsonString(filename + ".mp", true);
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(jString);

            note_list = null;
            if (jObject.has("note_list") && !jObject.getString("note_list").equals("")) {
                note_list = jObject.getString("note_list");
            }

            cover_id = null;
            if (jObject.has("cover_id") && !jObject.getString("cover_id").equals("")) {
                cover_id = jObject.getString("cover_id");
            }

            thumb_id = null;
            if (jObject.has("thumb_id") && !jObject.getString("thumb_id").equals("")) {
                thumb_id = jObject.getString("thumb_id");
            }

            image_id = null;
            if (jObject.has("image_id") && !jObject.getString("image_id").equals("")) {
                image_id = jObject.getString("image_id");
            }

            audio_id = null;
            if (jObject.has("audio_id") && !jObject.getString("audio_id").equals("")) {
                audio_id = jObject.getString("audio_id");
            }

            if (jObject.has("tempo_sval")) {
                tempo = (int)(jObject.getDouble("tempo_sval")*1000);
            }
            else if (jObject.has("tempo")) {
                tempo = jObject.getInt("tempo");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.v(TAG, "JSON exception: " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG, "Other exception: " + e.toString());
        }

        // The return value tells run whether a cover_id was found.
        if (cover_id == null) {
            return false;
        }

        return true;
    }

    /**
     * app_path is joined directly to the filename, so app_path has to end with a separator.
     */
    private boolean check_file_exists() {
        File file = new File(file_manager.app_path + filename + ".mp");
        if (file.exists()) {
            return true;
        }
        return false;
    }
}
