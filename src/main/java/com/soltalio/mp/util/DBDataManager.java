/*
 * Builds server request URLs and starts file downloads as DownloadTask background jobs, keeping
 * every started task in a list under an integer id. Callers start a fetch with get_audio,
 * get_template, get_thumb, list_song or list_cover and get back the id, or a negative value when
 * nothing was started. They then poll check_task with that id until it reports finish, a tag, or
 * fail. new_download resolves the local folder through the FileManager given to setup(), which
 * must come first, and can skip files already on disk. kill_tasks flags unfinished jobs, including
 * the version check, to stop.
 */
package com.soltalio.mp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class DBDataManager {
    public static String share_cover_url     = "https://www.app-host.example/play/";
    public static String root_url            = "https://www.app-host.example/api/v1/";
    /**
     * Endpoint names appended to root_url; the fetch endpoints also get "/" plus an id.
     */
    public final String list_song_url        = "list-song";
    public final String fetch_image_url      = "img";
    public final String fetch_audio_url      = "audio";
    public final String fetch_cover_url      = "cover";
    public final String fetch_template_url   = "tpl";
    public final String post_song_url        = "post-song";
    public final String post_image_url       = "post-img";
    public final String post_audio_url       = "post-audio";
    public final String version_check_url    = "version-check";

    /**
     * Query strings for the list endpoint. admin_param starts with "&", so it only works after one
     * of these; for example, type_cover + admin_param gives ?type=cover&all=true.
     */
    public final String type_song     = "?type=song";
    public final String type_template = "?type=template";
    public final String type_cover    = "?type=cover";
    public final String admin_param   = "&all=true";

    private static final String TAG = "MyMP.DBDataManager";
    public  boolean admin = false;
    private boolean debug = false;

    private FileManager file_manager;

    /**
     * Ids grow by one per started download and are not reused. This class only ever adds tasks to
     * the list, so every lookup scans all tasks started so far.
     */
    private int next_task_id = 0;
    private ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
    public  VersionCheckTask check_version_task = null;

    public DBDataManager() {}
    public void setup(FileManager in_file_manager) { file_manager = in_file_manager; }

    /**
     * Returns the target filename of the task with this id, or an empty string when no such id was
     * issued.
     */
    public String get_task_filename(int task_id) {
        for(DownloadTask task : tasks) {
            if( task.task_id==task_id ) {
                return task.filename;
            }
        }
        return "";
    }

    //=============== GET THINGS =================================================================
    public boolean is_network_available(Context context) {
        ConnectivityManager conn_manager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // unavailable.
        NetworkInfo network_info = conn_manager.getActiveNetworkInfo();
        return ( network_info != null && network_info.isConnected() );
    }

    /**
     * Returns the state of the task with this id. It gives "finish", or the task's tag when the
     * tag is not empty, as with thumbnails, which carry the song id. Otherwise it gives "fail",
     * "wait" while the task is still running, or an empty string for an unknown id.
     */
    public String check_task(int task_id) {
        for(DownloadTask task : tasks) {
            if( task.task_id==task_id && task.finish ) {
                if(debug) { Log.v(TAG, "check_task(" + task_id + "), finish. "); }
                if(task.tag.equals("")) { return "finish"; }
                else { return task.tag; }
            } else if( task.task_id==task_id && task.fail ) {
                if(debug) { Log.v(TAG, "task(" + task_id + ") cancelled. "); }
                return "fail";
            } else if( task.task_id==task_id ) {
                return "wait";
            }
        }
        return "";
    }

    public void kill_tasks() {
        for(DownloadTask task : tasks) {
            // Only running tasks get the flag; a flagged task stops between reads and deletes its
            // partial file.
            if( task!=null && task.finish==false && task.fail == false ) {
                if(debug) { Log.v(TAG, "to about task " + task.task_id); }
                task.abort = true;
            }
        }
        if(check_version_task != null && check_version_task.finish==false && check_version_task.fail==false) {
            check_version_task.abort = true;
        }
    }

    public String get_cover_url(String song_id) {
        // An empty id yields an empty string instead of the bare base URL.
        if( song_id.equals("") ) { return ""; }
        else { return share_cover_url + song_id; }
    }

    public int get_audio(String song_id, String audio_id) {
        // "None" means there is no audio id; the result is -1, the same value returned when the
        // file is already cached.
        if(audio_id.equals("None")) { return -1; }

        // The file is named after the song id, so song 42 is stored as 42.m4a in the audio folder,
        // and a task starts only if that file is missing.
        DownloadTask new_task = new_download(root_url + fetch_audio_url +"/"+ audio_id, "",
                song_id + ".m4a", "audio", "", true);
        if(new_task==null) { return -1; }  // The audio of this song has been downloaded.
        tasks.add(new_task);
        return new_task.task_id;
    }

    public int get_template(String template_id, boolean check_cache) {
        // With check_cache false, a fresh download always starts and overwrites template_id.mp.
        DownloadTask new_task = new_download(root_url + fetch_template_url +"/"+ template_id, "",
                template_id + ".mp", "template", "", check_cache);
        if(new_task==null) { return -1; }  // The template has been downloaded.
        tasks.add(new_task);
        return new_task.task_id;
    }

    public int list_cover() {
        // List files skip the cache check, so each call downloads anew and overwrites the previous
        // JSON.
        DownloadTask new_task = new_download(root_url + list_song_url, type_cover + (admin ? admin_param : ""),
                "list-cover.json", "list", "", false);
        if(new_task==null) { return -1; }
        tasks.add(new_task);
        return new_task.task_id;
    }

    public int list_song() {
        DownloadTask new_task = new_download(root_url + list_song_url, type_song + (admin ? admin_param : ""),
                "list-song.json", "list", "", false);
        if(new_task==null) { return -1; }
        tasks.add(new_task);
        return new_task.task_id;
    }

    public void version_check() {
        // Each call starts a new VersionCheckTask and replaces the reference that kill_tasks uses.
        check_version_task = new VersionCheckTask();
        check_version_task.execute(root_url + version_check_url);
    }

    public int get_thumb(String song_id, String thumb_id) {
        // -99 marks "no cover", which keeps it apart from -1, the value for an already cached
        // thumbnail.
        if(thumb_id.equals("None")) { return -99; }  // No cover.

        DownloadTask new_task = new_download(root_url + fetch_image_url +"/"+ thumb_id, "",
                song_id + ".thumb.jpg", "image", song_id, true);
        if(new_task==null) { return -1; }  // The thumb of this cover has been downloaded.
        tasks.add(new_task);
        return new_task.task_id;
    }


    //=============== DOWNLOAD SOMETHING =========================================================
    public DownloadTask new_download(String url, String param, String filename, String type, String tag, boolean check_cache) {
        // The folder path is joined directly to the filename, so it must end with a separator for
        // the file to land inside that folder.
        String path = file_manager.get_path_by_type(type);

        if(check_cache) {
            File file = new File(path + filename);
            if (file.exists()) {
                if (debug) Log.v(TAG, path + filename + " exists, skip download");
                // null tells the callers that nothing was started; they turn it into -1.
                return null;
            }
        }

        DownloadTask new_task = new DownloadTask();
        new_task.folder = path;
        new_task.filename = filename;
        new_task.tag = tag;
        new_task.execute(url + param);
        // Post-increment: the first task gets id 0, the next gets 1, and so on.
        new_task.task_id = next_task_id++;
        if(debug) Log.v(TAG, "new_download(): " + filename + ", task_id = " + new_task.task_id);
        return new_task;
    }
}
