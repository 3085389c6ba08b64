/*
 * Keeps the app's score files, images, recordings and preferences, and runs the dialogs that load,
 * save, set up and delete scores. The constructor fixes three roots: app_path under internal
 * files, cache_path under the cache directory and export_audio_path under the public Music
 * directory. One of the two setup overloads must run before any dialog, save or preference call,
 * because those reach the score, canvas, audio and network state through the stored activity.
 * Saving writes a JSON score, then a JPEG and a thumbnail, then starts a background audio export.
 * The class also packs notes into short base64 strings and writes the fields of a WAV header.
 */
package com.soltalio.mp.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.InputType;
import android.util.JsonWriter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soltalio.mp.R;
import com.soltalio.mp.activity.MainActivity;
import com.soltalio.mp.activity.ReviewActivity;
import com.soltalio.mp.activity.StyleSelectActivity;
import com.soltalio.mp.score.SimpleNote;
import com.soltalio.mp.ui.AudioExportTask;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the owning activity and the file lists of the open load dialog, so one instance serves one
 * screen at a time.
 */
public class FileManager {
    /**
     * Log tag used by every Log.v call in this class.
     */
    private static final String TAG = "MyMP.FileManager";
    /**
     * Name of the SharedPreferences file that both preference getters and setters open.
     */
    private static final String PREFS_NAME = "musicpainterPREFSFILE";
    private boolean debug = false;
    private final String folder_name = "Musicpainter";
    /**
     * app_path and cache_path end in a slash, and the sub-folder names end in one too, so callers
     * join them by plain concatenation, for example app_path + image_path + name + ".jpg".
     */
    public String app_path, cache_path, image_path="image/", audio_path="music/", template_path="tpl/", cover_path="cover/", export_audio_path;
    private MainActivity main;
    private StyleSelectActivity style_main;
    private boolean use_style_main=false;
    /**
     * Parallel arrays filled by list_file or list_midi_file: index i of load_file_list is the file
     * name behind dialog row i, and load_file_title[i] is the text shown for it.
     */
    private String[] load_file_list;
    private String[] load_file_title;
    private ListView load_lv = null;
    /**
     * Row chosen by a long click in the load dialog; confirm_delete reads it to pick the file to
     * delete.
     */
    private int load_file_selected_id = -1;
    /**
     * Counter for recording names; it only grows for the life of this instance.
     */
    private int rec_cnt=0;
    /**
     * Export task of the most recent save that needed audio, or null before the first such save.
     */
    public AudioExportTask task = null;
    /**
     * Each root directory is created with mkdir, which makes one level only, so its parent must
     * already exist.
     */
    public FileManager(Context context) {
        app_path = context.getFilesDir().getAbsolutePath() + "/" + folder_name + "/";
        cache_path = context.getCacheDir().getAbsolutePath() + "/" + folder_name + "/";
        export_audio_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString() +"/" + folder_name + "/";
        check_directory(app_path);
        check_directory(cache_path);
        check_directory(export_audio_path);
    }
    /**
     * Binds the main screen and sets the flag that sends preference and asset reads to it.
     */
    public void setup(MainActivity main) {
        this.main = main;
        use_style_main=false;
    }
    /**
     * Binds the style screen instead; after this, preference and asset reads use style_main, while
     * the dialogs and saves still use main.
     */
    public void setup(StyleSelectActivity style_main) {
        this.style_main = style_main;
        use_style_main=true;
    }


    /**
     * A missing directory is made with mkdir, which creates one level, so cache_path + image_path
     * works only once cache_path exists.
     */
    public void check_directory(String path) {
        File check_dir = new File(path);
        if(!check_dir.exists())
            check_dir.mkdir();
    }
    /**
     * true selects the internal files root and false the cache root.
     */
    public String get_path(boolean local) {
        return local?app_path:cache_path;
    }
    /**
     * Makes sure the folder for the type exists, then returns it; every type lives under
     * cache_path, "list" is the cache root itself, and any other type string gives "" with nothing
     * created.
     */
    public String get_path_by_type(String type) {
        if(type.equals("list")) {
            check_directory(cache_path);
            return cache_path;
        } else if(type.equals("image")) {
            check_directory(cache_path + image_path);
            return cache_path + image_path;
        } else if(type.equals("audio")) {
            check_directory(cache_path + audio_path);
            return cache_path + audio_path;
        } else if(type.equals("template")) {
            check_directory(cache_path + template_path);
            return cache_path + template_path;
        } else if(type.equals("cover")) {
            check_directory(cache_path + cover_path);
            return cache_path + cover_path;
        }
        return "";
    }

    /**
     * Counts upward from rec_cnt and steps past any name already on disk. Example: with
     * mp_rec_0.wav and mp_rec_1.wav present and rec_cnt at 0, the first call recurses twice,
     * returns mp_rec_2.wav and leaves rec_cnt at 3.
     */
    public String get_rec_filename() {
        String filename = export_audio_path + "mp_rec_"+(rec_cnt++)+".wav";
        File file = new File(filename);
        if(file.exists()) {
            filename = get_rec_filename();
        }
        return filename;
    }

    /**
     * Serializes the score now in the canvas into a JSON string in memory, without touching disk.
     */
    public String get_json_from_current_score() {
        StringWriter jstring = new StringWriter();
        main.canvasView.score.save_json(new JsonWriter(jstring));
        return jstring.toString();
    }

    /**
     * Same single-level mkdir as check_directory, used by the save steps for their sub-folders.
     */
    private void create_folder_if_not_exists(String path) {
        File folder = new File(path);
        if(!folder.exists()) {
            folder.mkdir();
        }
    }
    /**
     * Drops the same eleven characters that escape_string_simple encodes, so "Rock & Roll!"
     * becomes "RockRoll".
     */
    public String remove_escape_simple(String str) {
        return str.replace(" ", "").replace("!", "").replace("&", "").replace("'", "").replace("(", "").replace(")", "").replace("+", "").replace(",", "").replace("-", "").replace("/","").replace("?","");
    }
    /**
     * Inverse of escape_string_simple. Since '%' itself is never escaped, a string that already
     * held a sequence such as "%20" before escaping comes back with a space in its place.
     */
    public String unescape_string_simple(String str) {
        return str.replace("%20"," ").replace("%21","!").replace("%26","&").replace("%27","'").replace("%28", "(").replace("%29",")").replace("%2B","+").replace("%2C",",").replace("%2D","-").replace("%2F","/").replace("%3F","?");
    }
    /**
     * Percent-encodes eleven characters, for example "Me & You" gives "Me%20%26%20You"; every
     * other character passes through unchanged.
     */
    public String escape_string_simple(String str) {
        return str.replace(" ", "%20").replace("!","%21").replace("&","%26").replace("'", "%27").replace("(", "%28").replace(")", "%29").replace("+", "%2B").replace(",", "%2C").replace("-", "%2D").replace("/","%2F").replace("?","%3F");
    }
    /**
     * Puts the audio engine into export mode before asking for the length, which sizes the
     * progress dialog. The render then runs on a new thread, so this returns before the file is
     * written.
     */
    private void save_audio(String save_filename) {
        main.audio.start_exporting();
        int length = (int)main.audio.seq.to_synthesize();

        create_folder_if_not_exists(app_path + audio_path);
        // The task gets the internal audio folder, the bare name and main; the flag passed as true
        // is read only inside AudioExportTask.
        task = new AudioExportTask(app_path + audio_path, save_filename, true, main);
        main.canvasView.openProgressDialog(length);
        Thread cThread = new Thread(task);
        cThread.start();
    }
    /**
     * Writes the canvas export bitmap and its thumbnail as JPEG at quality 33 into app_path +
     * image_path. If the full image fails, it returns before the thumbnail is tried.
     */
    private void save_jpg(String save_filename) {
        main.canvasView.prepare_export_bitmaps();
        create_folder_if_not_exists(app_path + image_path);
        File file = new File(app_path + image_path + save_filename + ".jpg");
        try{
            OutputStream out = new FileOutputStream(file);
            // prepare_export_bitmaps runs first so export_bitmap and export_thumb hold the current
            // drawing.
            main.canvasView.export_bitmap.compress(Bitmap.CompressFormat.JPEG, 33, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        File file2 = new File(app_path+image_path+save_filename+".thumb.jpg");
        try{
            OutputStream out = new FileOutputStream(file2);
            main.canvasView.export_thumb.compress(Bitmap.CompressFormat.JPEG, 33, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes the score as UTF-8 JSON to app_path + name + ".mp" and returns false on any
     * IOException. Closing the JsonWriter also closes the file stream under it.
     */
    private boolean save_mp(String save_filename){
        try{
            OutputStream out = new FileOutputStream(app_path+save_filename+".mp");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            // The score's filename is set to the saved name before save_json runs.
            main.canvasView.score.filename = save_filename+".mp";
            main.canvasView.score.save_json(writer);
            writer.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Saves the score and then either starts the image and audio export or shows the saved dialog
     * straight away. save_as clears the share title, cover description and cover id first, so the
     * new copy starts without them.
     */
    private void save(String save_filename, boolean save_as) {

        if(save_as) {
            main.canvasView.score.share_title = main.canvasView.score.cover_desc = main.canvasView.score.cover_id = "";

        }
        // Song id, template id and the edited flag are all read before anything is written, so
        // they reflect the score as it stood when the save began.
        String song_id = main.canvasView.score.song_id;
        String template_id = main.canvasView.score.template_id;
        boolean is_edit = main.canvasView.score.is_edited();

        // A failed .mp write ends the save here, with a message and no game record, image or
        // audio.
        if(!save_mp(save_filename)) {
            notify_dialog(main.getString(R.string.save_dialog_title), "The song could not be saved.");
            return;
        }
        main.canvasView.game_record.add_played(song_id, template_id);
        // An edited score or a save-as gets new images and a new audio render and returns without
        // inform_saved; an unchanged score goes straight to the saved dialog.
        if(is_edit || save_as) {
            save_jpg(save_filename);
            save_audio(save_filename);
            return;
        } else {
            main.file_manager.inform_saved();
        }
    }

    /**
     * Reads the named file under app_path line by line and hands the lines to the score. It
     * returns true even when the read fails, in which case the list is empty.
     */
    public boolean import_midi(String name) {
        main.canvasView.score.load_from_midi(getConvertedMidiString(name));
        main.canvasView.update_score();
        return true;
    }
    /**
     * Reads JSON from the assets for names starting with "score/" and from app_path for all
     * others, loads it into the score, forwards it to clients when hosting, then sets the ids, the
     * mode and the view. Returns false only when no text could be read.
     */
    public boolean load(String name, boolean next_page) {
        String jString;
        if (name.startsWith("score/")) {
            jString = getJsonString_asset(name);
        } else {
            jString = getJsonString(name, true);
        }

        // getJsonString gives null and an empty asset gives "", and either stops the load before
        // the score is touched.
        if(jString==null || jString.equals("")) return false;

        // Keeps only the last path segment, for example "score/abc.mp" gives "abc.mp"; a name with
        // no slash is used as it is.
        String filename;
        if(name.lastIndexOf("/")==-1) {
            filename = name;
        } else {
            filename = name.substring(name.lastIndexOf("/") + 1);
        }
        main.canvasView.score.load_from_json(jString, filename);
        // if host, send the string to all clients
        if(main.network_manager.is_hosting() && main.network_manager.get_n_client()!=0) {
            // The raw JSON goes to clients together with next_page, only when hosting with at
            // least one client.
            main.network_manager.server.send_score(jString, next_page);
        }
        // Cutting three characters removes the ".mp" ending: a bundled "score/abc.mp", or any file
        // in game mode, makes template_id "abc". A user file "song.mp" instead sets filename to
        // "song" and clears template_id.
        if (name.startsWith("score/") || main.canvasView.game_mode) {
            main.canvasView.score.template_id = filename.substring(0, filename.length() - 3);
        }
        else {
            main.canvasView.score.filename = name.substring(0, name.length() - 3);
            main.canvasView.score.template_id = "";
        }
        // Game mode is entered when already in it or when the loaded score carries a mask.
        if(main.canvasView.game_mode || main.canvasView.score.has_loaded_mask) {
            main.canvasView.to_game_mode();
        }
        main.canvasView.update_score();
        // next_page resets the notes with -1; a plain load stops the toolbar instead.
        if(next_page)
            main.canvasView.score.init_notes(-1);
        else
            main.canvasView.toolbar.stop();
        return true;
    }
    /**
     * Fills the parallel arrays with the .mmp files in app_path, matched without regard to case,
     * each titled by its name minus four characters, so "Tune.mmp" shows as "Tune".
     */
    private void list_midi_file() {
        File p = new File(app_path);
        File[] files = p.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".mmp");
            }
        });
        int cnt=0;
        load_file_list = new String[files.length];
        for(File file : files) {
            load_file_list[cnt++]=file.getName();
        }
        load_file_title = new String[load_file_list.length];
        cnt=0;
        for(String name : load_file_list) {
            load_file_title[cnt++]=name.substring(0,name.length()-4);
        }
    }
    /**
     * Fills the parallel arrays with the .mp files in app_path. Each title comes from get_title,
     * which opens and parses every file, so listing costs one read per score.
     */
    private void list_file() {
        File p = new File(app_path);
        File[] files = p.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".mp");
            }
        });
        int cnt=0;
        load_file_list = new String[files.length];
        for(File file : files) {
            load_file_list[cnt++]=file.getName();
        }
        load_file_title = new String[load_file_list.length];
        cnt=0;
        for(String name : load_file_list) {
            load_file_title[cnt++]=get_title(name);
        }
    }
    /**
     * Lists the .mmp files in a dialog; tapping one imports it into the current score. Cancel
     * clears the highlighted menu item and hides the system UI again.
     */
    public void to_set_next() {
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setTitle("Set next page");
        // Listing runs before setItems so load_file_title holds this dialog's titles; the tap
        // handler then reads load_file_list at the same index.
        list_midi_file();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                import_midi(load_file_list[which]);
                main.canvasView.hide_menu();
                main.hideSystemUI();
            }
        };
        builder.setItems(load_file_title, listener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                main.canvasView.menu.clear_active_sub_item();
                main.canvasView.update_menu();
                main.hideSystemUI();
            }
        });
        builder.show();
    }

    /**
     * Returns the first index holding value, or -1 when none does.
     */
    private int find_item(int[] items, int value) {
        for(int i=0;i<items.length;i++) {
            if(items[i]==value)
                return i;
        }
        return -1;
    }
    /**
     * Lets the user pick bar and grid counts from fixed lists with two seek bars. Both current
     * values are captured first so OK can keep whichever one is not on its list.
     */
    public void to_setup() {
        final int bars = main.canvasView.score.n_bar, grids=main.canvasView.score.n_grid_pb;
        // Index 0 of each list is a placeholder, not a choice: it marks "current value not in the
        // list". The sliders run 1 to 5, so bars can be 8, 16, 24, 32 or 64.
        final int[] bars_map = {0,8,16,24,32,64}, grids_map = {0,8,12,16,24,32};
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        LayoutInflater inflater = (LayoutInflater) this.main.getSystemService(this.main.LAYOUT_INFLATER_SERVICE);
        View Viewlayout = inflater.inflate(R.layout.setup_layout, (ViewGroup) this.main.findViewById(R.id.setup_dialog));
        final TextView tv_bars = (TextView) Viewlayout.findViewById(R.id.label_bar_number);
        tv_bars.setText(this.main.getString(R.string.setup_label_bar_number) + " " + bars);
        final TextView tv_grids = (TextView) Viewlayout.findViewById(R.id.label_grid_number);
        tv_grids.setText(this.main.getString(R.string.setup_label_grid_number) + " "+grids);
        builder.setTitle(R.string.setup_dialog_title);
        builder.setView(Viewlayout);
        final SeekBar seek_bars = (SeekBar) Viewlayout.findViewById(R.id.seekbar_bars);
        // For a value off the list find_item gives -1, and the seek bar clamps it to 0. Setting
        // progress before the listener is attached keeps that 0 from being bumped to 1. For
        // example n_bar 20 shows progress 0, and OK keeps 20.
        seek_bars.setProgress(find_item(bars_map, bars));
        // The max is set after the progress; the default max of 100 already covers indexes 0 to 5.
        seek_bars.setMax(bars_map.length-1);
        seek_bars.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Once the listener is attached, a drag to 0 is pushed back to 1, so the
                // placeholder cannot be chosen by hand.
                if(progress==0) {
                    seekBar.setProgress(progress=1);
                }

                tv_bars.setText(main.getString(R.string.setup_label_bar_number)+" " + bars_map[progress]);
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });


        final SeekBar seek_grids = (SeekBar) Viewlayout.findViewById(R.id.seekbar_grids);
        // Same scheme as the bars slider: a grid count of 10, for example, is off the list, shows
        // progress 0 and is kept on OK.
        seek_grids.setProgress(find_item(grids_map, grids));
        seek_grids.setMax(grids_map.length-1);
        seek_grids.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if(progress==0)
                    seekBar.setProgress(progress=1);
                tv_grids.setText(main.getString(R.string.setup_label_grid_number)+" " + grids_map[progress]);
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                main.canvasView.score.n_bar = seek_bars.getProgress()==0 ? bars : bars_map[seek_bars.getProgress()];   // 0: a value off the list, untouched
                main.canvasView.score.n_grid_pb = seek_grids.getProgress()==0 ? grids : grids_map[seek_grids.getProgress()];
                // Score width in grid cells is bars times grids per bar, for example 32 bars of 16
                // grids give 512. The current screen height is passed for both height arguments.
                main.canvasView.set_score_size(main.canvasView.score.n_bar * main.canvasView.score.n_grid_pb,  main.canvasView.get_shei(), -1, main.canvasView.get_shei());
                main.canvasView.redraw_canvas();
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();
    }
    /**
     * Lists saved scores; a tap loads one, and a long click asks to delete it. The delete dialog's
     * answers, cancel included, call to_load again, which lists the files afresh so a removed file
     * is gone.
     */
    public void to_load() {
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setTitle("Load Score");
        // Listing runs before setItems so the rows and load_file_list match by index for both the
        // tap and long-click handlers.
        list_file();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                load(load_file_list[which], false);
                main.canvasView.hide_menu();
                main.hideSystemUI();
            }
        };
        builder.setItems(load_file_title, listener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                main.canvasView.menu.clear_active_sub_item();
                main.canvasView.update_menu();
                main.hideSystemUI();
            }
        });
        final AlertDialog ad = builder.create();
        // The long-click listener is attached in onShow, when the dialog's list view is in place.
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                load_lv = ad.getListView();
                load_lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row is saved in the field, not passed on, because confirm_delete and
                        // its buttons read it after this dialog has been dismissed.
                        load_file_selected_id = position;
                        confirm_delete();
                        ad.dismiss();
                        return true;
                    }
                });
            }
        });
        ad.show();
    }
    /**
     * Returns the JSON "title" field, or the name minus ".mp" when the field is absent, and ""
     * when the text cannot be parsed.
     */
    private String get_title(String name) {
        String title="", jString;
        if (name.startsWith("score/")) {
            jString = getJsonString_asset(name);
        } else {
            jString = getJsonString(name, true);
        }
        // Any parse failure, or a null string from a missing file, is only logged, and title stays
        // "".
        try {
            JSONObject jObject = new JSONObject(jString);
            if(jObject.has("title"))
                title = jObject.getString("title");
            else
                title = name.substring(0, name.length()-3);
        } catch (JSONException e) {
            Log.v(TAG, jString);
            Log.v(TAG, e.toString());
        } catch (Exception e) {
            Log.v(TAG, jString);
            Log.v(TAG, e.toString());
        }
        return title;
    }

    /**
     * Reads from the assets or from app_path in the same way as load. Returns the field as a
     * string, or "" when it is absent or the file cannot be parsed.
     */
    public String get_json_field(String name, String field) {
        String jString;
        if (name.startsWith("score/")) {
            jString = getJsonString_asset(name);
        } else {
            jString = getJsonString(name, true);
        }
        String content="";
        try {
            JSONObject jObject = new JSONObject(jString);
            if(jObject.has(field))
                content = jObject.getString(field);
            else
                content = "";
        } catch (JSONException e) {
            Log.v(TAG, jString);
            Log.v(TAG, e.toString());
        } catch (Exception e) {
            Log.v(TAG, jString);
            Log.v(TAG, e.toString());
        }
        return content;
    }

    /**
     * Reads filename + ".mp" from app_path, sets one string field and writes the whole object back
     * in place of the file.
     */
    public void put_json_field(String filename, String field, String content) {
        String jString;
        jString = getJsonString(filename + ".mp", true);
        try {
            // Parsing comes before the file is opened for writing, so text that fails to parse
            // leaves the file as it was.
            JSONObject jObject = new JSONObject(jString);
            jObject.put(field, content);
            File file = new File(app_path + filename+".mp");
            Writer output = new BufferedWriter(new FileWriter(file));
            output.write(jObject.toString());
            output.close();
            if(debug)
                Log.v(TAG, jObject.toString());
        } catch (JSONException e) {
            Log.v(TAG, jString);
            Log.v(TAG, e.toString());
        } catch (Exception e) {
            Log.v(TAG, jString);
            Log.v(TAG, e.toString());
        }
    }

    /**
     * Offers the review screen for the score just saved; OK closes the canvas and starts
     * ReviewActivity with request code 2.
     */
    public void inform_saved() {
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setTitle(R.string.saved_dialog_title);
        builder.setMessage(R.string.saved_dialog_message);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i=new Intent();
                i.setClass(main.getApplicationContext(), ReviewActivity.class);
                i.putExtra("creator", main.canvasView.score.creator);
                i.putExtra("title", main.canvasView.score.cover_title);
                // The "title" extra carries cover_title and the "tag" extra carries the score's
                // own title.
                i.putExtra("tag", main.canvasView.score.title);
                i.putExtra("filename", main.canvasView.score.filename);
                i.putExtra("template", main.canvasView.score.template_id);
                i.putExtra("portrait", main.canvasView.is_portrait);
                i.putExtra("cover_id", main.canvasView.score.cover_id);
                // The canvas is torn down before the new activity starts.
                main.canvasView.onDestroy();
                main.startActivityForResult(i, 2);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                main.canvasView.menu.clear_active_sub_item();
                main.canvasView.update_menu();
                main.hideSystemUI();
            }
        });
        builder.show();
    }

    /**
     * Parses the text between the last "(" and the last ")" as an int. It gives -1 when either
     * bracket is missing or the text is not a number, for example "song (3)" gives 3 and "song"
     * gives -1.
     */
    private int get_numbered_filename(String filename) {
        int st = filename.lastIndexOf("(");
        int en = filename.lastIndexOf(")");
        // With ")" before "(", substring throws, so callers must pass names from
        // modify_when_filename_exists.
        if(st==-1 || en==-1) return -1;
        String token = filename.substring(st+1, en);
        int i =-1;
        try {
            i = Integer.parseInt(token);
        } catch (NumberFormatException e) {
        }
        return i;
    }
    /**
     * Cuts everything from the last " (" on, so "song (3)" gives "song"; a name without both
     * markers comes back unchanged.
     */
    private String remove_parentheses(String filename) {
        int st = filename.lastIndexOf(" (");
        int en = filename.lastIndexOf(")");
        if(st==-1 || en==-1) return filename;
        String token = filename.substring(0, st);
        return token;
    }
    /**
     * Finds a free .mp name by adding or raising a counter. Example: with "song.mp" and "song
     * (0).mp" present, "song" goes to "song (0)", then to "song (1)", which is returned if free.
     */
    private String modify_when_filename_exists(String filename) {
        File file = new File(app_path + filename+".mp");
        if(file.exists()) {
            int number = get_numbered_filename(filename);
            if(number==-1)
                filename = modify_when_filename_exists(filename+ " (0)");
            else
                filename = modify_when_filename_exists(remove_parentheses(filename) + " ("+(number+1)+")" );
        }
        return filename;
    }
    /**
     * Shows a one-button message; OK only cancels the dialog.
     */
    private void notify_dialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(main.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    /**
     * The preference file comes from whichever activity the last setup call bound.
     */
    public boolean get_pref(String field, boolean default_value) {
        SharedPreferences pSharedPref = use_style_main?style_main.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE): main.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pSharedPref.getBoolean(field, default_value);
    }
    /**
     * commit writes synchronously, so the value is on disk before this returns.
     */
    public void put_pref(String field, boolean value) {
        SharedPreferences pSharedPref = use_style_main?style_main.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE): main.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pSharedPref.edit();
        editor.putBoolean(field, value);
        editor.commit();
    }
    public String get_pref(String field, String default_value) {
        SharedPreferences pSharedPref = use_style_main?style_main.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE): main.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pSharedPref.getString(field, default_value);
    }

    public void put_pref(String field, String value) {
        SharedPreferences pSharedPref = use_style_main?style_main.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE): main.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pSharedPref.edit();
        editor.putString(field, value);
        editor.commit();
    }

    /**
     * Asks for a nickname, a cover title and save-as, then saves under the name the score gives.
     * The nickname is stored as a preference and filled in on the next save.
     */
    public void to_save_new() {
        View messageView = main.getLayoutInflater().inflate(R.layout.save_dialog_layout,null,false);
        final EditText name_view = (EditText)messageView.findViewById(R.id.save_dialog_name);
        final EditText title_view = (EditText)messageView.findViewById(R.id.save_dialog_title);
        final CheckBox save_as_box = (CheckBox) messageView.findViewById(R.id.save_as_check_box);
        name_view.setText(get_pref("nickname",""));
        title_view.setText(main.canvasView.score.cover_title);

        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setTitle(main.getString(R.string.save_dialog_title));
        builder.setView(messageView);
        // The Save button gets no handler here; onShow sets its own click listener so an empty
        // nickname shows an error and leaves the dialog open.
        builder.setPositiveButton(R.string.dialog_save, null);
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                main.hideSystemUI();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                main.hideSystemUI();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        // An empty nickname is rejected; an empty title falls back to the score's
                        // title before it is stored as cover_title.
                        if(name_view.getText().length()==0)
                            name_view.setError("Please tell me your nickname");
                        else {
                            put_pref("nickname", name_view.getText().toString());
                            if(title_view.getText().length()==0) {
                                title_view.setText(main.canvasView.score.title);
                            }
                            main.canvasView.score.cover_title = title_view.getText().toString();
                            main.canvasView.score.creator = name_view.getText().toString();
                            boolean save_as = save_as_box.isChecked();
                            // The score picks the file name from the save-as choice; afterwards
                            // the score is no longer marked as an original template.
                            save(main.canvasView.score.get_filename(save_as), save_as);
                            main.canvasView.score.is_original_template = false;
                            dialog.dismiss();
                            main.hideSystemUI();
                        }
                    }
                });
            }
        });
        dialog.show();
        // With a nickname already filled in, focus moves to the title with its text selected,
        // ready to be typed over.
        if(!name_view.getText().toString().equals("")) {
            title_view.selectAll();
            title_view.requestFocus();
        }
    }
    /**
     * Asks for a file name and saves without save-as. A name that differs from the current one is
     * made unique; the same name overwrites the existing file.
     */
    public void to_save() {
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setTitle(R.string.save_dialog_title);

        // Set up the input
        final EditText input = new EditText(main);
        String s="";
        if(main.canvasView.score.filename!=null && debug)
            Log.v(TAG, "filename: " + main.canvasView.score.filename);
        s=main.canvasView.score.filename==null?"":main.canvasView.score.filename;
        // The field is prefilled, minus ".mp", only for a score with a non-empty name that is not
        // an original template; otherwise the hint shows.
        if(!main.canvasView.score.is_original_template && main.canvasView.score.filename!=null && !main.canvasView.score.filename.equals(""))
            input.setText(main.canvasView.score.filename.replace(".mp", ""));
        input.setHint(R.string.save_dialog_title_hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        builder.setView(input);
        // Final copy of the name at open time, for the OK handler to compare against.
        final String original_filename = s;

        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK with an empty field behaves like Cancel; dialog.cancel also runs the cancel
                // listener below.
                if(input.getText().length()==0) {
                    dialog.cancel();
                    main.canvasView.hide_menu();
                    main.hideSystemUI();
                }
                else {
                    main.canvasView.score.filename = input.getText().toString();
                    // Both sides are compared without ".mp", so keeping "song" for "song.mp" skips
                    // the rename and overwrites the file.
                    if(!original_filename.replace(".mp","").equals(main.canvasView.score.filename)) {
                        main.canvasView.score.filename = modify_when_filename_exists(main.canvasView.score.filename);
                    }
                    save(main.canvasView.score.filename, false);
                    main.canvasView.score.is_original_template = false;
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                main.canvasView.hide_menu();
                main.hideSystemUI();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                main.canvasView.menu.clear_active_sub_item();
                main.canvasView.update_menu();
                main.hideSystemUI();
            }
        });

        builder.show();
    }
    /**
     * Takes a full path. Returns true when the file is gone afterwards, including when it never
     * existed.
     */
    public boolean delete_file_with_path(String filename) {
        boolean success = false;
        File file = new File(filename);
        try {
            if(file.exists())
                file.delete();
            success = !file.exists();
        } catch(Exception e) {
            Log.v(TAG, "exception caught on deletion. ");
        }
        return success;
    }
    /**
     * Same as delete_file_with_path, but the name is relative to app_path.
     */
    public boolean delete_file(String filename) {
        boolean success = false;
        File file = new File(app_path + filename);
        try {
            if(file.exists())
                file.delete();
            success = !file.exists();
        } catch(Exception e) {
            Log.v(TAG, "exception caught on deletion. ");
        }
        return success;
    }

    /**
     * Confirms deleting the file at load_file_selected_id; yes, no and cancel all reopen the load
     * dialog.
     */
    private void confirm_delete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setMessage(main.getString(R.string.confirm_delete_message) + " "+ load_file_list[load_file_selected_id] +"?");
        builder.setTitle(R.string.confirm_delete_title);
        builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delete_file(load_file_list[load_file_selected_id]);
                to_load();
            }
        });
        builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                to_load();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                to_load();
            }
        });

        builder.show();
    }

    /**
     * Maps a standard base64 alphabet character to 0..63. Any character other than A-Z, a-z, 0-9
     * and '+' gives 63, as '/' does.
     */
    private int c_to_64(char c) {
        if('A'<=c && c<='Z')
            return c-'A';
        else if('a'<=c && c<='z')
            return c-'a'+26;
        else if('0'<=c && c<='9')
            return c-'0'+52;
        else if(c=='+')
            return 62;
        return 63;
    }

    /**
     * Inverse of c_to_64 for 0..63; any n of 63 or more gives '/', so the field value must stay
     * below 64 to come back intact.
     */
    private char no_to_c(int n) {
        if(n<26)
            return (char)(n+'A');
        else if(n<52)
            return (char)(n+'a'-26);
        else if(n<62)
            return (char)(n+'0'-52);
        else if(n==62)
            return '+';
        return '/';
    }

    /**
     * Every format other than "v0" uses the seven-character v1 layout.
     */
    public String encode_note_base64_string(int st, int du, int vol, int ins, int pitch, String format) {
        if(!format.equals("v0"))
            return encode_note_base64_string_v1(st, du, vol, ins, pitch);
        return encode_note_base64_string_v0(st,du,vol,ins,pitch);
    }
    /**
     * Five characters of six bits each: start, duration minus 1, pitch, volume mod 64, and (volume
     * / 64) * 8 + instrument. Example st 5, du 4, vol 70, ins 3, pitch 60 gives "FD8GL". Start,
     * duration and pitch must fit below 64, instruments 0..7, and volume below 512.
     */
    public String encode_note_base64_string_v0(int st, int du, int vol, int ins, int pitch) {
        return ""+ no_to_c(st) + no_to_c(du-1) + no_to_c(pitch) + no_to_c(vol%64) + no_to_c((vol/64)*8+ins);
    }
    /**
     * Like v0, but start and duration minus 1 each take two characters, high then low, reaching
     * 4095 and 4096. Example st 100, du 130, vol 70, ins 3, pitch 60 gives "BkCB8GL".
     */
    public String encode_note_base64_string_v1(int st, int du, int vol, int ins, int pitch) {
        return ""+ no_to_c(st/64) + no_to_c(st%64) + no_to_c((du-1)/64) + no_to_c((du-1)%64) + no_to_c(pitch)+ no_to_c(vol%64) + no_to_c((vol/64)*8+ins);
    }

    /**
     * v1 layout with volume fixed at 1 and instrument at 0.
     */
    public String encode_note_base64_mask_v1(int st, int du, int pitch) {
        return ""+ no_to_c(st/64) + no_to_c(st%64) + no_to_c((du-1)/64) + no_to_c((du-1)%64) + no_to_c(pitch)+ no_to_c(1) + no_to_c((0/64)*8+0);
    }
    /**
     * Only "v1" and "v2" use the seven-character layout; any other format, "v0" included, is read
     * as five characters.
     */
    public SimpleNote decode_note_based64_string(String str, String format) {
        if(!format.equals("v1") && !format.equals("v2"))
            return decode_note_based64_string_v0(str);
        return decode_note_based64_string_v1(str);
    }
    /**
     * Reverses the v0 packing. "FD8GL" gives st 5, du 3+1=4, pitch 60, vol 6 + (11/8)*64 = 70, ins
     * 11%8 = 3. The string needs at least five characters.
     */
    public SimpleNote decode_note_based64_string_v0(String str) {
        int st=c_to_64(str.charAt(0));
        int du=c_to_64(str.charAt(1)) + 1;
        int pitch=c_to_64(str.charAt(2));
        // The fifth character holds the volume's high bits above the instrument's three low bits.
        int vol = c_to_64(str.charAt(3)) + (c_to_64(str.charAt(4))/8)*64;
        int ins = c_to_64(str.charAt(4))%8;
        return new SimpleNote(st, du, vol, ins, pitch);
    }
    /**
     * Reverses the v1 packing. "BkCB8GL" gives st 1*64+36 = 100, du 2*64+1+1 = 130, pitch 60, vol
     * 70, ins 3. The string needs at least seven characters.
     */
    public SimpleNote decode_note_based64_string_v1(String str) {
        int st=c_to_64(str.charAt(0))*64 +c_to_64(str.charAt(1));
        int du=c_to_64(str.charAt(2))*64+c_to_64(str.charAt(3)) + 1;
        int pitch=c_to_64(str.charAt(4));
        int vol = c_to_64(str.charAt(5)) + (c_to_64(str.charAt(6))/8)*64;
        int ins = c_to_64(str.charAt(6))%8;
        return new SimpleNote(st, du, vol, ins, pitch);
    }
    /**
     * Decodes a mask note with the same arithmetic as decode_note_based64_string_v1, so the fixed
     * volume 1 and instrument 0 come back as stored.
     */
    public SimpleNote decode_note_based64_mask_string_v1(String str) {
        int st=c_to_64(str.charAt(0))*64 +c_to_64(str.charAt(1));
        int du=c_to_64(str.charAt(2))*64+c_to_64(str.charAt(3)) + 1;
        int pitch=c_to_64(str.charAt(4));
        int vol = c_to_64(str.charAt(5)) + (c_to_64(str.charAt(6))/8)*64;
        int ins = c_to_64(str.charAt(6))%8;
        return new SimpleNote(st, du, vol, ins, pitch);
    }

    /**
     * Reads a file under app_path into a list of lines in the platform charset. On an IOException
     * it returns the lines read so far, which may be none.
     */
    public ArrayList<String> getConvertedMidiString(String load_filename) {

        InputStream is;
        ArrayList<String> lines = new ArrayList<String>();

        try {
            is = new FileInputStream(app_path + load_filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = "";

            while((line=reader.readLine())!=null) {
                lines.add(line);
            }
            is.close();
            reader.close();
            return lines;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }
    /**
     * Builds the .mp path under the internal root when local, else under the cache root.
     */
    public String get_song_mp_path(String filename, boolean local) {
        return local?app_path+filename+".mp":cache_path+filename+".mp";
    }
    /**
     * Audio files are looked up with the .m4a extension in the audio sub-folder.
     */
    public String get_song_audio_path(String filename, boolean local) {
        return local?app_path+audio_path+filename+".m4a":cache_path+audio_path+filename+".m4a";
    }
    /**
     * is_thumb inserts ".thumb" before ".jpg", matching the names save_jpg writes.
     */
    public String get_song_image_path(String filename, boolean is_thumb, boolean local) {
        return local?app_path+image_path+filename+(is_thumb?".thumb":"")+".jpg":cache_path+image_path+filename+(is_thumb?".thumb":"")+".jpg";
    }
    /**
     * Returns null when the thumbnail file is missing or BitmapFactory cannot decode it.
     */
    public Bitmap get_song_thumb(String filename, boolean local) {
        String full_path = (local?app_path:cache_path)+image_path+filename+".thumb.jpg";
        File thumb_file = new File(full_path);
        Bitmap bitmap=null;
        if(!thumb_file.exists()) {

        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(full_path, options);
        }
        return bitmap;
    }
    /**
     * Reads a text file under the internal or cache root as UTF-8 with each line ended by "\n",
     * and returns null on any IOException, a missing file included.
     */
    public String getJsonString(String load_filename, boolean local) {


        InputStream is;
        // The BOM test stops at the first byte that differs, so the stream is reopened and read
        // from the start unless all three BOM bytes were found and consumed.
        try {
            is = new FileInputStream((local?app_path:cache_path) + load_filename);
            // skip a UTF-8 byte order mark, otherwise reopen from the start
            if(is.read() != 0xef || is.read() != 0xbb || is.read() != 0xbf) {
                is.close();
                is = new FileInputStream((local?app_path:cache_path) + load_filename);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while((line = reader.readLine()) !=null) {
                sb.append(line + "\n");
            }
            is.close();
            reader.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            Log.v(TAG, "Error in loading json");
        }
        return null;
    }
    /**
     * Same reading rules as getJsonString, but from the assets of whichever activity setup last
     * bound.
     */
    public String getJsonString_asset(String assetFilename) {
        try {
            InputStream is;
            if(use_style_main)
                is = style_main.getAssets().open(assetFilename);
            else
                is = main.getAssets().open(assetFilename);
            // The same three-byte BOM test; a stream that does not start with the mark is reopened
            // so no bytes are lost.
            if(is.read() != 0xef || is.read() != 0xbb || is.read() != 0xbf) {
                is.close();
                if(use_style_main)
                    is = style_main.getAssets().open(assetFilename);
                else
                    is = main.getAssets().open(assetFilename);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while((line = reader.readLine()) !=null) {
                sb.append(line + "\n");
            }
            is.close();
            reader.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Version for a caller that supplies its own AssetManager, so it needs no bound activity.
     * Failures are swallowed and give null.
     */
    public String getJsonString_asset(String assetFilename, AssetManager assets) {
        String jsonString = null;
        try {
            InputStream is = assets.open(assetFilename);
            if(is.read() != 0xef || is.read() != 0xbb || is.read() != 0xbf) {
                is.close();
                is = assets.open(assetFilename);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while((line = reader.readLine()) !=null) {
                sb.append(line + "\n");
            }
            is.close();
            reader.close();
            jsonString = sb.toString();
            return jsonString;
        } catch (IOException e) {
        }
        return jsonString;
    }
    /**
     * Writes a 44-byte PCM WAV header with both size fields set to 0, for finish_header to fill in
     * once the data length is known.
     */
    public void prepare_header(String name, int channels, int sample_rate, int resolution) {
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(name)));
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian, and WAV is little-endian, so every number is
            // byte-reversed before it is written.
            out.writeInt(Integer.reverseBytes(0));
            out.writeBytes("WAVE");
            out.writeBytes("fmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short)1));
            out.writeShort(Short.reverseBytes((short)channels));
            out.writeInt(Integer.reverseBytes(sample_rate));
            // Byte rate is rate times bits times channels over 8, for example 44100*16*2/8 =
            // 176400, and the block align below is 16*2/8 = 4.
            out.writeInt(Integer.reverseBytes(sample_rate*resolution*channels/8));
            out.writeShort(Short.reverseBytes((short)(resolution*channels/8)));
            out.writeShort(Short.reverseBytes((short)resolution));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(0));
            out.close();
        } catch(IOException e) {
            Log.v(TAG, e.toString());
        }
    }
    /**
     * Patches the two size fields of a header from prepare_header: at offset 4 the RIFF size,
     * which is 36 plus the data length, and at offset 40 the data length.
     */
    public void finish_header(String name, int data_length) {
        try {
            RandomAccessFile file = new RandomAccessFile(name, "rw");
            // Offset 4 follows "RIFF", and 40 follows "data" in the 44-byte layout; a data length
            // of 1000 gives a RIFF size of 1036.
            file.seek(4);
            file.writeInt(Integer.reverseBytes(36+data_length));
            file.seek(40);
            file.writeInt(Integer.reverseBytes(data_length));
            file.seek(file.length());
            file.close();
        } catch(IOException e) {
            Log.v(TAG, e.toString());
        }
    }
}
