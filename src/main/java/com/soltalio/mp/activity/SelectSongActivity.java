/*
 * Shows a song list built from the bundled song_list.json asset plus any .mp files in the
 * FileManager folder, and opens MainActivity for the tapped entry. prepareData fills the list
 * field before BinderData wraps it, so that order in onCreate matters. When MainActivity returns
 * RESULT_OK, refresh_list appends only folder files whose names are not yet listed, and the
 * adapter is told to redraw. A Handler-posted runnable keeps the system bars hidden in immersive
 * mode whenever they reappear or the window regains focus.
 */
package com.soltalio.mp.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.soltalio.mp.R;
import com.soltalio.mp.list.BinderData;
import com.soltalio.mp.list.SongHeader;
import com.soltalio.mp.util.FileManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectSongActivity extends Activity {
    private FileManager file_manager;
    private ListView listView;
    /**
     * Shared by the adapter, the click listener and the folder scan; load_media creates it, and
     * later refreshes append to this same instance so the adapter sees the new rows.
     */
    private ArrayList<SongHeader> list;
    private BinderData bindingData;
    private static final String TAG = "MP.SelectSongActivity";

    /**
     * Whether or not the system UI should be auto-hidden after {@link #AUTO_HIDE_DELAY_MS} milliseconds.
     */
    private static final boolean AUTO_HIDE = true;

    /**
     * If {@link #AUTO_HIDE} is set, the number of milliseconds to wait after user interaction before hiding the system UI.
     */
    private static final int AUTO_HIDE_DELAY_MS = 3000;

    @SuppressWarnings("unused")
    private static final boolean TOGGLE_ON_CLICK = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_song);
        listView = (ListView) findViewById(R.id.list);
        listView.setFocusable(true);
        // for immersive mode
        listView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);
        listView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                       // The bars count as shown when the hide-navigation bit is clear; here they
                       // are hidden again with zero delay, unlike the touch listener's 3000 ms.
                       boolean visible = ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
                        if(visible) {
                            SelectSongActivity.this.delayedHide(0);
                        }
                    }
                }
                );

        // The FileManager must exist before prepareData, which reads the asset and the song folder
        // through it.
        file_manager = new FileManager(this);
        prepareData();

        // Created after prepareData because load_media assigns a new list object; building the
        // adapter first would bind it to the earlier reference.
        bindingData = new BinderData(this, list);
        listView.setAdapter(bindingData);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                Intent i = new Intent();
                i.setClass(getApplicationContext(),MainActivity.class);
                // Three cases choose the extras: "Compose" sends none; an entry with an icon (a
                // plain asset song) sends its name prefixed with "score/", e.g. "abc" becomes
                // "score/abc", plus the bare name as template; an entry without an icon (a
                // template row or a folder file) sends only the bare name.
                if(list.get(position).filename.equals("Compose") == false ) {
                    if (list.get(position).icon != null) {
                        i.putExtra("filename", "score/" + list.get(position).filename);
                        i.putExtra("template", list.get(position).filename);
                    } else {
                        i.putExtra("filename", list.get(position).filename);
                    }
                }
                // Request code 1 is what onActivityResult checks before rescanning the folder.
                startActivityForResult(i,1);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return from the request-1 launch triggers a rescan; the list is changed
        // in place, so notifyDataSetChanged is enough for the adapter.
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                refresh_list();
                bindingData.notifyDataSetChanged();
            }
        }
    }

    private void refresh_list() {
        // new_only is true here, so files already listed by name are not added twice.
        list_file(list,true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select_song, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Hide the system UI once the activity has been created.
        hideSystemUI();
    }

 /*
        Used to catch immersive mode switch.
    */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Hides at once when focus comes back, e.g. after another activity or a dialog closes.
            delayedHide(0);
        }
    }

    /**
     * Touch listener to use for in-layout UI controls to delay hiding the
     * system UI.
     */
    View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        // Returns false so the touch still reaches the view's own handling; each touch restarts
        // the 3000 ms countdown before hiding.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (AUTO_HIDE) {
                delayedHide(AUTO_HIDE_DELAY_MS);
            }
            return false;
        }
    };

    private static final int INITIAL_DELAY_MS = 100;
    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideSystemUI();
        }
    };

    public void hideSystemUI() {
        // Drops any pending delayed hide, since the bars are being hidden right now.
        mHideHandler.removeCallbacks(mHideRunnable);
        listView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // Lay the content out full screen and hide the status bar.
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        // This is for "sticky" navigation bar.
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    private void delayedHide(int delayMillis) {
        // Removing first keeps at most one hide pending, so repeated calls restart the timer
        // instead of stacking runs.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /*
        Data
     */
    private void prepareData() {
        // When the asset string is null, load_media is skipped and the list is never created or
        // filled.
        String json_str = file_manager.getJsonString_asset("song_list.json",getAssets());
        if(json_str != null) {
            load_media(json_str);
        }
    }

    private Bitmap get_icon(String genre) {
        // Exact, case-sensitive genre matches choose the icon; "Classical" and every unmatched
        // genre both get note_32.
        if(genre.equals("American Folk")) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.folk_128b);
        } else if(genre.equals("Christmas")) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.christmas_128);
        }
          else if(genre.equals("Children")) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.children_128);
        }
          else if(genre.equals("Classical")) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.note_32);
        }
        return BitmapFactory.decodeResource(getResources(), R.drawable.note_32);
    }

    private void list_file(ArrayList<SongHeader> list,boolean new_only) {
        File folder = new File(file_manager.get_path(true));
        // The suffix test lowercases the name, so "Song.MP" passes as well as "song.mp".
        File[] listOfFiles = folder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".mp");
            }
        });

        for (File file : listOfFiles) {
            // Files whose template_id field reads as empty are skipped.
            String template = file_manager.get_json_field(file.getName(),"template_id");
            if(template.equals("") == false) {
                SongHeader new_song = new SongHeader();
                new_song.song_id = "file";
                // Drops the three-character extension, e.g. "song1.mp" becomes "song1"; title and
                // filename both use this trimmed name.
                new_song.title = file.getName().substring(0,file.getName().length()-3);
                new_song.genre = template;
                new_song.filename = file.getName().substring(0, file.getName().length()-3);
                new_song.icon = null;
                // With new_only false (the initial load) every qualifying file is added, even one
                // whose name matches an asset row; with true it is added only if no entry already
                // has that filename.
                if(filename_in_list(new_song.filename) && new_only) {

                } else {
                    list.add(new_song);
                }
            }
        }
    }

    private boolean filename_in_list(String filename) {
        // Scans the list field rather than a parameter, which matches callers that pass that same
        // list; entries with a null filename are skipped.
        for(SongHeader s: list) {
            if(s.filename != null && s.filename.equals(filename) == true) {
                return true;
            }
        }
        return false;
    }

    private void load_media(String jString) {
        list = new ArrayList<>();
        try {
            // Expects a top-level object whose "list" key holds the rows; a missing key throws and
            // is logged below.
            JSONArray rows = new JSONObject(jString)
                    .getJSONArray("list");
            int n_item = rows.length();
            for (int i = 0; i < n_item; i++) {
                JSONObject row = rows.getJSONObject(i);
                SongHeader new_song = new SongHeader();
                // Rows whose filename starts with "wuhsi" are treated as templates: the filename
                // doubles as title, the row's title goes into genre, and the null icon makes a
                // click pass the bare filename.
                if(row.getString("filename").startsWith("wuhsi")) {
                    // template
                    new_song.song_id = "file";
                    new_song.title = row.getString("filename");
                    new_song.genre = row.getString("title");
                    new_song.filename = row.getString("filename");
                    new_song.icon = null;
                } else {
                    new_song.song_id = row.getString("id");
                    new_song.title = row.getString("title");
                    new_song.genre = row.getString("genre");
                    new_song.filename = row.getString("filename");
                    new_song.icon = get_icon(new_song.genre);
                }
                list.add(new_song);
            }
            // Folder files are appended after all asset rows, so asset songs come first.
            list_file(list, false);
        } catch (JSONException e) {
            // On a parse error the rows added so far stay in the list and the folder scan is
            // skipped.
            Log.v(TAG, e.toString());
        } catch (Exception e) {
            Log.v(TAG, e.toString());
        }
    }

}
