/*
 * Draws a three-tab grid browser (songs, covers, saved works) into an offscreen bitmap that onDraw
 * copies to the screen. Songs and covers come from JSON list files; the gallery is built from the
 * .mp files in the work folder, newest first. The geometry set in allocateScreen (called from
 * onSizeChanged) drives both drawing and hit testing, since both go through cell_bounds and
 * cell_area. Taps lead to style selection, editing, sharing, deleting or preview playback through
 * one MediaPlayer. Missing thumbnails and preview audio are fetched as DBDataManager tasks, which
 * a Handler polls every 60 ms until none remain.
 */
package com.soltalio.mp.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.soltalio.mp.R;
import com.soltalio.mp.activity.BrowseSongActivity;
import com.soltalio.mp.activity.MainActivity;
import com.soltalio.mp.activity.StyleSelectActivity;
import com.soltalio.mp.score.MPSongDB;
import com.soltalio.mp.score.MPSubDB;
import com.soltalio.mp.util.DBDataManager;
import com.soltalio.mp.util.FileManager;
import com.soltalio.mp.util.GameRecord;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BrowseSongView extends View {
    private static final String TAG = "MyMP.BrowseSongView";
    private boolean debug = false;

    public static final int TAB_SONGS = 0;
    public static final int TAB_COVERS = 1;
    public static final int TAB_GALLERY = 2;
    public static final int REQUEST_STYLE = 1;
    /**
     * Code 2 is the one request code MainActivity answers with a result.
     */
    public static final int REQUEST_EDIT = 2;

    private BrowseSongActivity main;
    public boolean is_portrait = false;

    // data
    public BrowseTabData[] tabs = new BrowseTabData[]{
            new BrowseTabData("songs"), new BrowseTabData("covers"), new BrowseTabData("gallery")};
    public int current_tab = TAB_SONGS;
    public BrowseOverlayMenu overlay_menu = new BrowseOverlayMenu();
    private int[] tab_labels = new int[]{R.string.browse_tab_songs, R.string.browse_tab_covers, R.string.browse_tab_gallery};
    private FileManager file_manager;
    private DBDataManager data_manager = new DBDataManager();
    private GameRecord game_record = new GameRecord();
    /**
     * Maps a download task id to the item whose icon it fills in; an entry is removed once its
     * task finishes or fails.
     */
    private HashMap<Integer, MPSongDB> thumb_tasks = new HashMap<Integer, MPSongDB>();

    // audio
    private MediaPlayer m_player = new MediaPlayer();
    public boolean is_playing = false;
    /**
     * Tab and item index of the preview that is playing or downloading, -1 when there is none;
     * draw_cell uses them to show the stop icon.
     */
    public int playing_tab = -1, playing_id = -1;
    /**
     * Pending preview download task, -1 when none; media_player_stop also sets it to -1, which
     * abandons the download.
     */
    private int audio_task_id = -1;

    // screen
    private int screen_width, screen_height;
    /**
     * sr scales text to a reference height: 800 px in landscape, or 1280 px (times 1.5) in
     * portrait.
     */
    private float sr, top_bar_height, tab_bar_height, list_y0;
    private int n_cols;
    private float cell_w, cell_h, pad, thumb_w, title_h, row_h, title_size;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Paint mPaint, aPaint;
    private Typeface medium_font;
    private Bitmap frame_bitmap, play_bitmap, stop_bitmap, share_bitmap, delete_bitmap, cloud_bitmap, menu_bitmap;

    // touch
    private SparseArray<PointF> mActivePointers = new SparseArray<PointF>();
    /**
     * Captured on ACTION_DOWN; a drag sets the offset relative to down_offset, not step by step.
     */
    private float down_x, down_y, down_offset;
    private boolean dragging = false;

    private static final int UPDATE_MSG = 1;
    private static final int UPDATE_DELAY = 60;

    public BrowseSongView(Context context) {
        super(context);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        aPaint = new Paint();
        aPaint.setAntiAlias(false);
        aPaint.setFilterBitmap(true);
    }

    public void setup(BrowseSongActivity main) {
        this.main = main;
        file_manager = new FileManager(main);
        data_manager.setup(file_manager);
        // The record must be loaded before load_songs, which marks each unplayed song as new.
        game_record.load_record(file_manager.get_path(true));
        try {
            medium_font = Typeface.createFromAsset(main.getAssets(), "fonts/Futura Medium.ttf");
        } catch (Exception e) {
            Log.v(TAG, "no font: " + e.toString());
            medium_font = Typeface.DEFAULT;
        }
        load_songs();
        load_covers();
    }

    public void onPause() {
        // Stopping the preview and redrawing turns the stop icon back into a play icon.
        media_player_stop();
        update_screen();
    }

    public void onDestroy() {
        // Removes the pending poll so check_tasks cannot run after the player is released.
        mHandler.removeMessages(UPDATE_MSG);
        data_manager.kill_tasks();
        media_player_stop();
        m_player.release();
    }

    /*
        Data
     */

    private JSONArray read_list(String name) {
        String json = file_manager.getJsonString(name, false);
        try {
            // A missing or malformed list file gives an empty array, so the tab simply shows
            // nothing.
            return new JSONObject(json).getJSONArray("list");
        } catch (Exception e) {
            Log.v(TAG, name + ": " + e.toString());
            return new JSONArray();
        }
    }

    private void load_songs() {
        // The tab is rebuilt from scratch on every call.
        tabs[TAB_SONGS] = new BrowseTabData("songs");
        JSONArray list = read_list("list-song.json");
        for (int i = 0; i < list.length(); i++) {
            try {
                JSONObject row = list.getJSONObject(i);
                MPSongDB song = new MPSongDB();
                song.song_id = row.getString("id");
                song.title = row.optString("title", "");
                song.genre = row.optString("genre", "");
                song.thumb = row.optString("thumb", "None");
                song.preview_audio = row.optString("audio", "None");
                song.is_new = !game_record.is_song_played(song.song_id);
                JSONArray jsubs = row.optJSONArray("subs");
                // A sub missing "id", "style" or "instrument_list" throws to the catch below,
                // which drops the whole song row, not just that sub.
                for (int j = 0; jsubs != null && j < jsubs.length(); j++) {
                    JSONObject jsub = jsubs.getJSONObject(j);
                    MPSubDB sub = new MPSubDB();
                    sub.template_id = jsub.getString("id");
                    sub.style = jsub.getString("style");
                    sub.instrument_list = jsub.getString("instrument_list");
                    song.subs.add(sub);
                }
                tabs[TAB_SONGS].items.add(song);
            } catch (Exception e) {
                Log.v(TAG, e.toString());
            }
        }
    }

    private void load_covers() {
        tabs[TAB_COVERS] = new BrowseTabData("covers");
        JSONArray list = read_list("list-cover.json");
        for (int i = 0; i < list.length(); i++) {
            try {
                JSONObject row = list.getJSONObject(i);
                MPSongDB cover = new MPSongDB();
                // A cover's id is stored in song_id, so thumbnail, audio and share code treat
                // covers like songs.
                cover.song_id = row.getString("cover_id");
                cover.title = row.optString("title", "");
                cover.creator = row.optString("creator", "");
                cover.thumb = row.optString("thumb", "None");
                cover.preview_audio = row.optString("audio", "None");
                tabs[TAB_COVERS].items.add(cover);
            } catch (Exception e) {
                Log.v(TAG, e.toString());
            }
        }
    }

    // a saved work: filename = its name without ".mp", song_id = its cover_id ("" until published)
    private void load_gallery() {
        // The scroll offset is carried over the rebuild so reloading keeps the position.
        float y_offset = tabs[TAB_GALLERY].y_offset;
        tabs[TAB_GALLERY] = new BrowseTabData("gallery");
        tabs[TAB_GALLERY].y_offset = y_offset;
        File[] files = new File(file_manager.get_path(true)).listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".mp");
            }
        });
        // listFiles returns null when the folder is missing or cannot be read, which leaves the
        // gallery empty.
        if (files == null) return;
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                // Reversed comparison of modification times puts the newest work first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File f : files) {
            MPSongDB work = new MPSongDB();
            // Drops ".mp", e.g. "beat.mp" becomes "beat".
            work.filename = f.getName().substring(0, f.getName().length() - 3);
            work.title = work.filename;
            work.song_id = "";
            try {
                JSONObject jObject = new JSONObject(file_manager.getJsonString(f.getName(), true));
                // Title priority: a non-empty "cover_title", then a non-empty "title", then the
                // file name.
                if (!jObject.optString("title", "").equals("")) work.title = jObject.getString("title");
                if (!jObject.optString("cover_title", "").equals("")) work.title = jObject.getString("cover_title");
                work.song_id = jObject.optString("cover_id", "");
                work.creator = jObject.optString("creator", "");
            } catch (Exception e) {
                Log.v(TAG, f.getName() + ": " + e.toString());
            }
            tabs[TAB_GALLERY].items.add(work);
        }
    }

    public void reload_gallery() {
        game_record.load_record(file_manager.get_path(true));
        for (MPSongDB song : tabs[TAB_SONGS].items) {
            song.is_new = !game_record.is_song_played(song.song_id);
        }
        // Gallery indices can shift after the rebuild, so gallery playback is stopped first.
        if (playing_tab == TAB_GALLERY) media_player_stop();
        load_gallery();
        clamp_offset(tabs[TAB_GALLERY]);
        update_screen();
    }

    public void switch_tab(int tab) {
        current_tab = tab;
        update_screen();
    }

    private boolean is_published(MPSongDB item) {
        return item.song_id != null && !item.song_id.equals("");
    }

    /*
        Actions
     */

    private void on_tap(float x, float y) {
        // Hit order: the menu button, then the tab strip, then the grid.
        if (menu_button_bounds().contains(x, y)) {
            overlay_menu.show();
            update_screen();
            return;
        }
        for (int t = 0; t < tabs.length; t++) {
            if (tab_bounds(t).contains(x, y)) {
                switch_tab(t);
                return;
            }
        }
        ThumbTouch touch = hit_test(x, y);
        if (touch == null) return;
        MPSongDB item = tabs[current_tab].items.get(touch.id);
        if (debug) Log.v(TAG, "tap " + touch.id + " " + touch.area);
        switch (touch.area) {
            case Play:
                to_play(touch.id);
                break;
            case Share:
                to_share(item);
                break;
            case Delete:
                to_delete(item);
                break;
            case Other:
                // The thumbnail opens style selection on Songs and the editor on Gallery; on
                // Covers it toggles the preview.
                if (current_tab == TAB_SONGS) to_style_select(item);
                else if (current_tab == TAB_GALLERY) to_edit(item);
                else to_play(touch.id);
                break;
        }
        update_screen();
    }

    private void to_style_select(MPSongDB song) {
        media_player_stop();
        Intent i = new Intent();
        i.setClass(main, StyleSelectActivity.class);
        i.putExtra("song_id", song.song_id);
        i.putExtra("title", song.title);
        i.putExtra("tag", song.genre);
        i.putExtra("portrait", is_portrait);
        main.startActivityForResult(i, REQUEST_STYLE);
    }

    private void to_edit(MPSongDB work) {
        media_player_stop();
        Intent i = new Intent();
        i.setClass(main, MainActivity.class);
        i.putExtra("filename", work.filename);
        i.putExtra("portrait", is_portrait);
        main.startActivityForResult(i, REQUEST_EDIT);
    }

    private void to_share(MPSongDB item) {
        Intent share = new Intent();
        share.setType("text/plain");
        share.setAction(Intent.ACTION_SEND);
        String sub = main.getString(R.string.review_share_subject);
        String text = main.getString(R.string.review_share_text) + " ";
        share.putExtra(Intent.EXTRA_TITLE, item.title);
        share.putExtra(Intent.EXTRA_SUBJECT, sub);
        // The shared text ends with the URL that data_manager builds from the cover id.
        share.putExtra(Intent.EXTRA_TEXT, text + data_manager.get_cover_url(item.song_id));
        main.startActivity(share);
    }

    private void to_delete(final MPSongDB work) {
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setMessage(main.getString(R.string.confirm_delete_message) + " " + work.title + "?");
        builder.setTitle(R.string.confirm_delete_title);
        builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                media_player_stop();
                // Removes the score, both song images and the rendered audio, then rebuilds the
                // gallery.
                file_manager.delete_file(work.filename + ".mp");
                file_manager.delete_file_with_path(file_manager.get_song_image_path(work.filename, false, true));
                file_manager.delete_file_with_path(file_manager.get_song_image_path(work.filename, true, true));
                file_manager.delete_file_with_path(file_manager.get_song_audio_path(work.filename, true));
                reload_gallery();
            }
        });
        builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void to_play(int id) {
        // Computed before media_player_stop clears the ids; tapping the item that is playing only
        // stops it.
        boolean same = (playing_tab == current_tab && playing_id == id);
        media_player_stop();
        if (same) return;
        MPSongDB item = tabs[current_tab].items.get(id);
        playing_tab = current_tab;
        playing_id = id;
        // Gallery works play their local render; others play the cached preview, or download it
        // first.
        if (current_tab == TAB_GALLERY) {
            media_player_play(file_manager.get_song_audio_path(item.filename, true));
        } else if (new File(file_manager.get_song_audio_path(item.song_id, false)).exists()) {
            media_player_play(file_manager.get_song_audio_path(item.song_id, false));
        } else {
            audio_task_id = data_manager.get_audio(item.song_id, item.preview_audio == null ? "None" : item.preview_audio);
            // A negative id means no download started, so the playing marker is cleared at once.
            if (audio_task_id < 0) {
                playing_tab = playing_id = -1;
            } else {
                start_timer();
            }
        }
    }

    private void media_player_stop() {
        audio_task_id = -1;
        playing_tab = playing_id = -1;
        is_playing = false;
        try {
            if (m_player.isPlaying()) m_player.stop();
            // reset returns the player to its idle state so setDataSource can be called again;
            // errors are only logged.
            m_player.reset();
        } catch (Exception e) {
            Log.v(TAG, e.toString());
        }
    }

    private boolean media_player_play(String audio_path) {
        if (new File(audio_path).exists()) {
            try {
                m_player.reset();
                m_player.setDataSource(audio_path);
                m_player.prepare();
                // When playback ends, the player is reset and the icon redrawn.
                m_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        media_player_stop();
                        update_screen();
                    }
                });
                m_player.start();
                is_playing = true;
                return true;
            } catch (Exception e) {
                Log.v(TAG, "play " + audio_path + ": " + e.toString());
            }
        }
        // Reached when the file is missing or preparing it failed; clearing the ids reverts the
        // icon.
        playing_tab = playing_id = -1;
        return false;
    }

    /*
        Downloads: thumbs and audio, polled every 60 ms
     */

    private void start_timer() {
        // Only one poll is ever queued, however many tasks start.
        if (!mHandler.hasMessages(UPDATE_MSG)) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_MSG), UPDATE_DELAY);
        }
    }

    private boolean is_done(String state) {
        // Any state other than "wait", "fail" or "" counts as finished.
        return !state.equals("wait") && !state.equals("fail") && !state.equals("");
    }

    private boolean check_tasks() {
        boolean changed = false;
        Iterator<Map.Entry<Integer, MPSongDB>> it = thumb_tasks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, MPSongDB> e = it.next();
            String state = data_manager.check_task(e.getKey());
            if (is_done(state)) {
                e.getValue().icon = file_manager.get_song_thumb(e.getValue().song_id, false);
                it.remove();
                changed = true;
            } else if (!state.equals("wait")) {
                it.remove();
            }
        }
        if (audio_task_id != -1) {
            String state = data_manager.check_task(audio_task_id);
            if (is_done(state)) {
                audio_task_id = -1;
                // The ids still point at the item that started the download, because any stop
                // would have set audio_task_id to -1.
                MPSongDB item = tabs[playing_tab].items.get(playing_id);
                media_player_play(file_manager.get_song_audio_path(item.song_id, false));
                changed = true;
            } else if (!state.equals("wait")) {
                audio_task_id = -1;
                playing_tab = playing_id = -1;
                changed = true;
            }
        }
        if (changed) update_screen();
        // True keeps the Handler polling; false ends the loop until start_timer is called again.
        return thumb_tasks.size() > 0 || audio_task_id != -1;
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_MSG) {
                if (check_tasks()) {
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_MSG), UPDATE_DELAY);
                }
            } else {
                super.handleMessage(msg);
            }
        }
    };

    /*
        Geometry
     */

    public RectF tab_bounds(int tab) {
        // Each tab takes a third of the width, between the top bar and the grid, e.g. with width
        // 1280 tab 1 spans 426.7 to 853.3.
        return new RectF(screen_width * tab / 3f, top_bar_height, screen_width * (tab + 1) / 3f, list_y0);
    }

    public RectF menu_button_bounds() {
        // A square the height of the top bar in the top-left corner.
        return new RectF(0, 0, top_bar_height, top_bar_height);
    }

    private RectF cell_bounds(int id) {
        // Items fill rows left to right, e.g. with 4 columns id 9 is column 1, row 2; the top is
        // moved up by the tab's scroll offset.
        float left = (id % n_cols) * cell_w;
        float top = list_y0 + (id / n_cols) * cell_h - tabs[current_tab].y_offset;
        return new RectF(left, top, left + cell_w, top + cell_h);
    }

    public RectF cell_area(int id, ThumbTouch.Area area) {
        RectF c = cell_bounds(id);
        // Inside a cell: pad, square thumbnail, title line, then a button row split into thirds
        // for Play, Share and Delete; any other area means the thumbnail.
        float x0 = c.left + pad, y0 = c.top + pad + thumb_w + title_h;
        float w = thumb_w / 3;
        switch (area) {
            case Play:
                return new RectF(x0, y0, x0 + w, y0 + row_h);
            case Share:
                return new RectF(x0 + w, y0, x0 + 2 * w, y0 + row_h);
            case Delete:
                return new RectF(x0 + 2 * w, y0, x0 + 3 * w, y0 + row_h);
            default:
                return new RectF(x0, c.top + pad, x0 + thumb_w, c.top + pad + thumb_w);
        }
    }

    private boolean has_area(MPSongDB item, ThumbTouch.Area area) {
        switch (area) {
            case Share:
                // Share is shown on Covers, and on Gallery only for published works; Delete only
                // on Gallery.
                return current_tab == TAB_COVERS || (current_tab == TAB_GALLERY && is_published(item));
            case Delete:
                return current_tab == TAB_GALLERY;
            default:
                return true;
        }
    }

    public ThumbTouch hit_test(float x, float y) {
        // Touches above the grid, before sizing (cell_w 0) or right of the last column miss.
        if (y < list_y0 || cell_w <= 0 || x < 0 || x >= n_cols * cell_w) return null;
        // Example: cell_h 100, 4 columns, offset 50, touch at 200 px below list_y0 and x = 1.3
        // cell_w gives row 2, column 1, id 9.
        int id = (int) ((y - list_y0 + tabs[current_tab].y_offset) / cell_h) * n_cols + (int) (x / cell_w);
        if (id < 0 || id >= tabs[current_tab].items.size()) return null;
        for (ThumbTouch.Area area : ThumbTouch.Area.values()) {
            // Returns the first area of the item that contains the point, so a touch on the
            // padding returns null.
            if (has_area(tabs[current_tab].items.get(id), area) && cell_area(id, area).contains(x, y)) {
                return new ThumbTouch(id, area);
            }
        }
        return null;
    }

    private void clamp_offset(BrowseTabData tab) {
        // Rows are rounded up, e.g. 10 items in 4 columns need 3 rows; with cell_h 425.6 and 670.4
        // px visible, max_offset = 1276.8 - 670.4 = 606.4.
        int rows = (tab.items.size() + n_cols - 1) / Math.max(1, n_cols);
        float max_offset = Math.max(0, rows * cell_h - (screen_height - list_y0));
        tab.y_offset = Math.max(0, Math.min(max_offset, tab.y_offset));
    }

    /*
        Touch
     */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the overlay menu is visible, it takes every touch.
        if (overlay_menu.visible) {
            overlay_menu.onTouchEvent(event);
            update_screen();
            return true;
        }
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mActivePointers.put(pointerId, new PointF(event.getX(pointerIndex), event.getY(pointerIndex)));
                down_x = event.getX(pointerIndex);
                down_y = event.getY(pointerIndex);
                down_offset = tabs[current_tab].y_offset;
                dragging = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Moves track the first pointer only.
                PointF f = mActivePointers.get(event.getPointerId(0));
                if (f != null) {
                    f.x = event.getX(0);
                    f.y = event.getY(0);
                    // A drag starts only if the press began in the grid and moved more than 2% of
                    // the screen height, e.g. 16 px on an 800 px screen.
                    if (!dragging && down_y > list_y0 && Math.abs(f.y - down_y) > 0.02f * screen_height) {
                        dragging = true;
                    }
                    if (dragging) {
                        // Moving the finger down by 100 px lowers the offset by 100 and scrolls
                        // toward the top.
                        tabs[current_tab].y_offset = down_offset - (f.y - down_y);
                        clamp_offset(tabs[current_tab]);
                        update_screen();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A release counts as a tap only if no drag began.
                if (mActivePointers.get(pointerId) != null && !dragging) {
                    on_tap(event.getX(pointerIndex), event.getY(pointerIndex));
                }
                mActivePointers.clear();
                dragging = false;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                mActivePointers.clear();
                dragging = false;
                break;
            default:
                break;
        }
        return true;
    }

    /*
        Drawing
     */

    private void update_screen() {
        // Does nothing until onSizeChanged has created the offscreen canvas.
        if (mCanvas == null) return;
        draw_main_area(mCanvas);
        // The bar is drawn after the grid and fills everything above list_y0.
        draw_top_bar(mCanvas);
        invalidate();
    }

    private void draw_top_bar(Canvas canvas) {
        mPaint.setARGB(255, 255, 255, 255);
        canvas.drawRect(0, 0, screen_width, list_y0, mPaint);
        canvas.drawBitmap(menu_bitmap, (top_bar_height - menu_bitmap.getWidth()) / 2,
                (top_bar_height - menu_bitmap.getHeight()) / 2, aPaint);

        mPaint.setARGB(255, 71, 71, 71);
        mPaint.setTypeface(medium_font);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(top_bar_height * 0.4f);
        canvas.drawText(main.getString(R.string.browse_title), screen_width / 2f, top_bar_height * 0.64f, mPaint);

        mPaint.setTextSize(tab_bar_height * 0.4f);
        for (int t = 0; t < tabs.length; t++) {
            RectF b = tab_bounds(t);
            if (t == current_tab) {
                mPaint.setARGB(255, 0xff, 0x8f, 0x00);
                canvas.drawRect(b.left, b.bottom - tab_bar_height * 0.08f, b.right, b.bottom, mPaint);
                mPaint.setARGB(255, 0x1f, 0x1f, 0x1f);
            } else {
                mPaint.setARGB(255, 0x93, 0x93, 0x93);
            }
            canvas.drawText(main.getString(tab_labels[t]), b.centerX(), b.centerY() + tab_bar_height * 0.14f, mPaint);
        }
        mPaint.setARGB(255, 0xd0, 0xd0, 0xd0);
        canvas.drawRect(0, list_y0 - 1, screen_width, list_y0, mPaint);
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void draw_main_area(Canvas canvas) {
        mPaint.setARGB(255, 0xe5, 0xe5, 0xe5);
        canvas.drawRect(0, list_y0, screen_width, screen_height, mPaint);
        BrowseTabData tab = tabs[current_tab];
        // Only visible rows are drawn, e.g. offset 1.5 cell_h, 2.2 cell_h visible, 4 columns:
        // first = 4, last = (int)(4.7) * 4 = 16, so ids 4 to 15.
        int first = (int) (tab.y_offset / cell_h) * n_cols;
        int last = (int) ((tab.y_offset + screen_height - list_y0) / cell_h + 1) * n_cols;
        canvas.save();
        // The clip keeps partly scrolled cells out of the tab bar.
        canvas.clipRect(0, list_y0, screen_width, screen_height);
        for (int id = Math.max(0, first); id < Math.min(last, tab.items.size()); id++) {
            draw_cell(canvas, id, tab.items.get(id));
        }
        canvas.restore();
    }

    private void draw_cell(Canvas canvas, int id, MPSongDB item) {
        boolean local = (current_tab == TAB_GALLERY);
        // thumb_loaded = 1 makes the load attempt happen once per item, whether or not it
        // succeeds.
        if (item.icon == null && item.thumb_loaded == 0) {
            item.thumb_loaded = 1;
            item.icon = file_manager.get_song_thumb(local ? item.filename : item.song_id, local);
            // Only song and cover items with a non-empty thumb value start a download; the icon
            // appears when check_tasks sees the task finish.
            if (item.icon == null && !local && item.thumb != null && !item.thumb.equals("")) {
                int task_id = data_manager.get_thumb(item.song_id, item.thumb);
                if (task_id >= 0) {
                    thumb_tasks.put(task_id, item);
                    start_timer();
                }
            }
        }
        RectF t = cell_area(id, ThumbTouch.Area.Other);
        mPaint.setARGB(255, 255, 255, 255);
        canvas.drawRect(t, mPaint);
        if (item.icon != null) {
            float inset = thumb_w * 0.06f;
            canvas.drawBitmap(item.icon, null, new RectF(t.left + inset, t.top + inset, t.right - inset, t.bottom - inset), aPaint);
        }
        canvas.drawBitmap(frame_bitmap, t.left, t.top, aPaint);
        // Orange dot on songs the play record has not marked as played.
        if (item.is_new && current_tab == TAB_SONGS) {
            mPaint.setARGB(255, 0xff, 0x55, 0x33);
            canvas.drawCircle(t.right - thumb_w * 0.1f, t.top + thumb_w * 0.1f, thumb_w * 0.05f, mPaint);
        }
        // Cloud badge for gallery works that have a cover id or that the record marks as shared.
        if (local && (is_published(item) || game_record.is_shared(item.filename))) {
            canvas.drawBitmap(cloud_bitmap, t.right - cloud_bitmap.getWidth(), t.bottom - cloud_bitmap.getHeight(), aPaint);
        }

        mPaint.setARGB(255, 0x1f, 0x1f, 0x1f);
        mPaint.setTypeface(medium_font);
        mPaint.setTextSize(title_size);
        String title = item.title == null ? "" : item.title;
        // breakText counts the characters that fit in thumb_w; if not all fit, one fewer is kept
        // plus "...", e.g. 12 of 20 fit gives 11 characters and "...".
        int n = mPaint.breakText(title, true, thumb_w, null);
        canvas.drawText(n < title.length() ? title.substring(0, Math.max(0, n - 1)) + "..." : title,
                t.left, t.bottom + title_h * 0.75f, mPaint);

        boolean playing = (playing_tab == current_tab && playing_id == id);
        draw_icon(canvas, playing ? stop_bitmap : play_bitmap, cell_area(id, ThumbTouch.Area.Play));
        if (has_area(item, ThumbTouch.Area.Share)) draw_icon(canvas, share_bitmap, cell_area(id, ThumbTouch.Area.Share));
        if (has_area(item, ThumbTouch.Area.Delete)) draw_icon(canvas, delete_bitmap, cell_area(id, ThumbTouch.Area.Delete));
    }

    private void draw_icon(Canvas canvas, Bitmap b, RectF r) {
        canvas.drawBitmap(b, r.centerX() - b.getWidth() / 2f, r.centerY() - b.getHeight() / 2f, aPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            // The overlay menu is drawn straight onto the screen canvas each frame, above the
            // cached bitmap.
            canvas.drawBitmap(mBitmap, 0, 0, aPaint);
        }
        overlay_menu.draw(canvas, mPaint);
    }

    private void allocateScreen(int screen_w, int screen_h) {
        screen_width = screen_w;
        screen_height = screen_h;
        // Landscape 1280x800 gives sr 1.0, top bar 72, tab bar 57.6, list_y0 129.6 and 4 columns
        // of width 320.
        sr = is_portrait ? (1.5f * screen_height / 1280) : (1.0f * screen_height / 800);
        top_bar_height = (is_portrait ? 0.06f : 0.09f) * screen_height;
        tab_bar_height = top_bar_height * 0.8f;
        list_y0 = top_bar_height + tab_bar_height;
        n_cols = is_portrait ? 2 : 4;
        cell_w = screen_width / (float) n_cols;
        pad = cell_w * 0.06f;
        thumb_w = cell_w - 2 * pad;
        title_size = 26 * sr;
        title_h = title_size * 1.6f;
        row_h = cell_w * 0.2f;
        // For that screen: pad 19.2, thumb 281.6, title 41.6, row 64, so cell_h = 425.6.
        cell_h = pad + thumb_w + title_h + row_h + pad;

        frame_bitmap = load_icon(R.drawable.nux_browse_song_nframe, thumb_w, thumb_w);
        play_bitmap = load_icon(R.drawable.nux_browse_play_ic, row_h * 0.8f, row_h * 0.8f);
        stop_bitmap = load_icon(R.drawable.nux_browse_stop_ic, row_h * 0.8f, row_h * 0.8f);
        share_bitmap = load_icon(R.drawable.nux_review_share, row_h * 0.7f, row_h * 0.7f);
        delete_bitmap = load_icon(R.drawable.ic_remove_black_24dp, row_h * 0.7f, row_h * 0.7f);
        cloud_bitmap = load_icon(R.drawable.nux_browse_cloud, thumb_w * 0.25f, thumb_w * 0.25f);
        menu_bitmap = load_icon(R.drawable.ic_more_vert_black_24dp, top_bar_height * 0.6f, top_bar_height * 0.6f);

        overlay_menu.setup(is_portrait, 0, top_bar_height, screen_width, screen_height, medium_font, main);
        // Offsets are clamped again, because the new cell height changes how far each tab can
        // scroll.
        for (BrowseTabData tab : tabs) clamp_offset(tab);
    }

    private Bitmap load_icon(int id, float w, float h) {
        Bitmap ori_icon = BitmapFactory.decodeResource(main.getResources(), id);
        // Each side is at least 1 px, because createScaledBitmap rejects a size of 0.
        return Bitmap.createScaledBitmap(ori_icon, Math.max(1, (int) w), Math.max(1, (int) h), true);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int curW = mBitmap != null ? mBitmap.getWidth() : 0;
        int curH = mBitmap != null ? mBitmap.getHeight() : 0;
        // The real display size, bars included, is used instead of the view size, since the UI
        // runs full-screen.
        Point real_size = getRealMetrics();
        w = real_size.x;
        h = real_size.y;
        // Swaps sides to match the orientation flag, e.g. a portrait view given 1280x800 becomes
        // 800x1280.
        if ((!is_portrait && h > w) || (is_portrait && w > h)) {
            int tmp = w; w = h; h = tmp;
        }
        if (w <= 0 || h <= 0) return;

        // The layout and bitmap are rebuilt only when the size differs from the current bitmap.
        if (curW != w || curH != h) {
            if (debug) Log.v(TAG, "Screen size: (" + w + "," + h + ")");
            allocateScreen(w, h);
            // RGB_565 has no alpha, which is enough because every pixel is painted opaque.
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            mCanvas = new Canvas(mBitmap);
            update_screen();
        }
    }

    private Point getRealMetrics() {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        // getRealMetrics exists from API 17; older devices report the size without system bars.
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealMetrics(realMetrics);
        } else {
            display.getMetrics(realMetrics);
        }
        return new Point(realMetrics.widthPixels, realMetrics.heightPixels);
    }
}
