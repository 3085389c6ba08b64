/*
 * Renders an editable grid score with one layer per instrument color slot, and turns touches into
 * note edits, live sounds, scrolling and playback-cursor moves. When the view gets a size,
 * onSizeChanged works out the real display size, allocateScreen lays out the top bar, score area,
 * toolbar and overlays, and any queued score file is then loaded. Drawing goes through three
 * bitmaps: backBitmap holds the grid background for the whole score width, scoreBitmap adds the
 * notes on top of it, and the screen-sized mBitmap gets the visible slice plus toolbar and scroll
 * bar before onDraw copies it out and paints overlays over it. Score edits queue GridJob entries,
 * which do_canvas_update_job repaints one cell range at a time instead of redrawing everything. A
 * Handler loop, re-posted every 60 ms, follows the sequencer's play cursor, export progress and
 * instrument box animation, and network messages are parsed into the same score and toolbar calls
 * that local touches use.
 */
package com.soltalio.mp.ui;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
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
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.soltalio.mp.R;
import com.soltalio.mp.activity.MainActivity;
import com.soltalio.mp.score.PaintScore;
import com.soltalio.mp.synthesizer.Instrument;
import com.soltalio.mp.util.GameRecord;
import com.soltalio.mp.util.Global;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Custom View that owns the editor's drawing state and routes every touch. main stays null until
 * setup runs, and many methods read main.audio, main.file_manager or the overlays built during
 * screen allocation, so they only work after setup and the first onSizeChanged.
 */
public class CanvasView extends View {
    private final static String TAG = "MyMP.CanvasView";
    /**
     * Gates the verbose Log.v calls; a few log calls in this class ignore it and always log.
     */
    private boolean debug = true;
    private MainActivity main;

    public MPScroll hscroll;
    public MPScroll vscroll;
    public MPMenubar menu;
    private KeyboardView keyboard_view;
    private DrumView drum_view;
    private ScaleBox scale_box;
    public InstrumentBox instrument_box;

    public boolean is_portrait = false;
    private Typeface medium_font;
    private Typeface bold_font;

    /**
     * When true, a tap on the top bar title starts or ends audio recording through
     * to_record_audio.
     */
    private boolean admin_record = false;
    /**
     * While false, loading a score that carries a non-empty template id switches the view into
     * game mode.
     */
    private boolean editing_song = false;
    /**
     * When set, prepare_canvas_pixmap draws a vertical line every bar_line_div columns starting at
     * bar_line_offset, so with 2 and 6 the lines fall at columns 2, 8, 14 and so on.
     */
    private boolean draw_bar_line = false; // for debug
    private int bar_line_offset = 2;
    private int bar_line_div = 6;

    // score file waiting to be loaded once the screen is allocated
    private String load_pending = "";
    /**
     * Set by a successful pending load; onDraw consumes it to run update_score once, after the
     * bitmaps exist.
     */
    private boolean load_update_score = false;

    // for smaller device screen support
    private boolean scaled_down = false; // has been scaled to 1/2

    // top bar related
    private int mp_topbar_height = 62;
    private int mp_toolbar_height = 105;
    /**
     * Top edge of the toolbar, always screen_height minus mp_toolbar_height; used for the toolbar
     * dirty rectangle in many invalidate calls.
     */
    private int mp_toolbar_y;
    /**
     * Hit area for title taps, built by calculate_topbar_title_font_size; is_on_title reads it on
     * every single-pointer touch down.
     */
    private RectF mp_topbar_title_rect;
    private float mp_topbar_title_cx;
    private float mp_topbar_done_cx;
    private float mp_topbar_back_cx;
    private float mp_topbar_info_cx;
    private float mp_topbar_btn_width;
    private float mp_topbar_font_size;

    // arrow button
    private int on_arrow = 0; // 0 not on an arrow button, -1 on left arrow, 1 on right arrow
    /**
     * Columns still to scroll in the current arrow run; hscroll_tick lowers it by 2 per tick and
     * scrolling stops when it reaches zero.
     */
    private int on_arrow_step;
    private int arrow_step_threshold = 8;
    private float arrow_radius;
    private float arrow_x;
    private float arrow_lw;

    // bmp
    private boolean init_drawing = false;
    /**
     * Grid background for the full score width (unit_width * swid pixels wide), without notes;
     * used to wipe cells before repainting them.
     */
    private Bitmap backBitmap;
    /**
     * Background plus all notes for the full score width; the visible page is cut out of it by
     * begin column whenever the view scrolls.
     */
    private Bitmap scoreBitmap;
    /**
     * Screen-sized composition target that onDraw copies to the real canvas; mCanvas draws into it
     * but is pointed at the other bitmaps during redraws and must be set back to mBitmap
     * afterwards.
     */
    private Bitmap mBitmap;
    private Canvas mCanvas;
    public MPToolbarNe toolbar;
    public PaintScore score;
    /**
     * Maps pointer id to the last known position of each finger on the canvas; ownership moves to
     * the toolbar or scroll bar and back through their pointer clones.
     */
    private SparseArray<PointF> mActivePointers; //multitouch

    // paints
    private final Paint mPaint = new Paint();
    /**
     * Opaque white, non-anti-aliased paint used for plain bitmap copies so pixels are moved
     * without blending.
     */
    private final Paint aPaint;

    // for play effect
    private ArrayList<Integer> active_keys = new ArrayList<Integer>();
    /**
     * Which widget owns the current gesture; while set, later move and up events go to that widget
     * instead of the canvas tools.
     */
    private boolean is_touch_toolbar = false;
    private boolean is_touch_vscroll = false;
    private boolean is_touch_hscroll = false;
    /**
     * Score column of the playback highlight, or -1 when none is shown; the update loop and
     * long-click handler move it and clear_cursor resets it.
     */
    private int last_highlight_gx = -1;

    // dimensions
    private float unit_height; // pixel height of the unit block
    private float unit_div_height; // pixel height of the unit block with div border
    private float unit_width;  // pixel width of the unit block
    /**
     * Full score width in pixels, unit_width * swid; on_canvas tests x against this, not against
     * the visible width.
     */
    private float canvas_width;
    private float canvas_height;
    /**
     * Visible score width in pixels, unit_width * gwid.
     */
    private float screen_canvas_width;
    private float screen_canvas_height;
    /**
     * Screen y of the score area's top edge; grid y coordinates add it when drawing on the screen
     * and subtract it when mapping touches.
     */
    private float canvas_y;
    private float scroll_width;

    // score and screen dimension
    private int swid;
    private int gwid;
    private int shei;
    private int ghei;
    private int screen_width;
    private int screen_height;

    // drawing parameters
    private int[] color_r, color_g, color_b;
    /**
     * Corner radius of note rectangles, scaled from the screen size in the allocate methods.
     */
    private float grid_cr;
    private float grid_border_lw;
    /**
     * Scale ratio from a reference size of 1280 pixels, used for icons, fonts and arrow size; 1280
     * in landscape width gives 1.0.
     */
    private float sr;


    // for touch handle
    private Point start_grid = null;
    private Point start_pos = null;
    private Point last_grid = null;
    private int last_vol = -1;
    /**
     * Set when a pen touch_grid call returns false, or when the last finger lifts; the next pen
     * move into another cell then adds the note back at last_grid with last_vol before drawing the
     * new cell.
     */
    private boolean just_clean = false;
    /**
     * 1 while a finger holds an arrow button, 2 once the hold has started a repeat run, -1 when
     * not held; hscroll_tick only refills a run when it is not -1.
     */
    private int touch_down_on_arrow = -1;
    private boolean touch_down_on_done = false;
    private boolean touch_down_on_back = false;
    private boolean is_edited = false;

    // tour
    private TourMsgBox tour;
    private boolean on_tour_edited = false;
    /**
     * Dimming level of the tour overlay, animated from 0 to 127 by animateTour.
     */
    private int tour_alpha_level;

    // game mode
    public boolean game_mode = false;
    private float grid_line_width;

    // debug
    private String debug_msg = "";

    // longclick
    private Global.TapState longclick_pending = Global.TapState.Off;
    private static final int LONGCLICK_TIMEOUT_THRESHOLD = 250;

    // multitouch
    private int multitouch_move = 0;

    //tour
    private boolean touch_down_on_tour = false;

    // export
    public Bitmap export_bitmap = null;
    public Bitmap export_thumb = null;
    private int maxProgress = 100;
    private ProgressDialog mProgressDialog = null;

    /**
     * Message codes for mHandler: UPDATE runs the periodic poll loop, SCROLL runs one arrow
     * auto-scroll step, and LONGCLICK places the play cursor.
     */
    private static final int UPDATE_MSG = 1;
    private static final int UPDATE_DELAY = 60;
    private static final int SCROLL_MSG = 2;
    private static final int SCROLL_DELAY = 15;
    private static final int LONGCLICK_MSG = 3;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the view; its messages do all timed work in this class.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_MSG:
                    // Sample loading is retried on every tick until the wavetable reports it done,
                    // so sounds become available without a separate loading step.
                    if (!main.audio.syn.wavetable.samples_loaded)
                        main.audio.syn.wavetable.load_instrument_samples(toolbar.instruments, main.getAssets(), main.audio.SampleRate);

                    // A progress dialog still showing after export has ended is closed here and
                    // the file manager is told the save finished.
                    if (mProgressDialog != null && !main.audio.seq.is_exporting && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                        main.file_manager.inform_saved();
                    }

                    // During export the sequencer's playCursor doubles as the progress value; -1
                    // means rendering is over, and if a compression task is running the dialog
                    // switches to a 0 to 100 percent scale.
                    if (main.audio.seq.is_exporting) {
                        if (main.audio.seq.playCursor == -1) {
                            if (main.file_manager.task != null && main.file_manager.task.compressing) {
                                if (mProgressDialog != null && mProgressDialog.getMax() != 100) {
                                    mProgressDialog.setMax(100);
                                    mProgressDialog.setTitle(main.getString(R.string.compress_progress_title));
                                }
                                if (mProgressDialog != null)
                                    mProgressDialog.setProgress(main.file_manager.task.percentComplete);
                            } else {
                                if (mProgressDialog != null) mProgressDialog.dismiss();
                                mProgressDialog = null;
                                main.file_manager.inform_saved();
                            }
                        } else {
                            if (mProgressDialog != null)
                                mProgressDialog.setProgress((int) main.audio.seq.playCursor);
                        }
                    } else if (main.audio.seq.isPlaying) {
                        // Only the old and new highlight columns are invalidated; with unit_width
                        // 20 and begin_gx 10, column 12 becomes the strip x 40 to 60.
                        int begin_gx = hscroll != null ? hscroll.value : 0;
                        int gx = (int) (main.audio.seq.playCursor);

                        if (gx < swid && gx != last_highlight_gx) {
                            int lgx = last_highlight_gx;
                            last_highlight_gx = gx;

                            if (lgx != -1)
                                invalidate((int) (unit_width * (lgx - begin_gx)), (int) (canvas_y + 1),
                                        (int) Math.ceil(unit_width * (lgx - begin_gx + 1)), (int) Math.ceil(canvas_y + canvas_height - 1));

                            // check_scroll_score may move the page to follow the cursor, so
                            // begin_gx is read again before the new column's strip is computed.
                            if (hscroll != null && check_scroll_score(gx))
                                begin_gx = hscroll.value;

                            // While recording on the keyboard or drum pad, each cursor step passes
                            // the new and previous columns to the visible overlay.
                            if (gx != -1) {
                                if (drum_view.visible && toolbar.is_recording)
                                    drum_view.record(gx, lgx);
                                else if (keyboard_view.visible && toolbar.is_recording)
                                    keyboard_view.record(gx, lgx);

                                invalidate((int) (unit_width * (gx - begin_gx)), (int) (canvas_y + 1),
                                        (int) Math.ceil(unit_width * (gx - begin_gx + 1)), (int) Math.ceil(canvas_y + canvas_height - 1));
                            }
                        }

                        // A cursor of -1 means playback has ended, so the toolbar is put back to
                        // its stopped state and its strip repainted.
                        if (main.audio.seq.playCursor == -1) {
                            toolbar.stop();
                            invalidate(0, mp_toolbar_y, screen_width, mp_toolbar_y + mp_toolbar_height);
                        }
                    }

                    if (instrument_box.visible && instrument_box.has_active_animation()) {
                        instrument_box.do_animation();
                        while (instrument_box.update_rect.size() > 0) {
                            RectF rect = instrument_box.update_rect.remove(0);
                            invalidate(new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));
                        }
                    }
                    // Re-posting here keeps the loop running; only recycle_bitmap removes these
                    // messages.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_MSG), UPDATE_DELAY);
                    break;
                case SCROLL_MSG:
                    hscroll_tick();
                    break;
                // Runs only if the long-click is still pending, turns on cursor mode and places
                // the cursor at the touched column plus the scroll offset, then repaints that one
                // column.
                case LONGCLICK_MSG:
                    if (longclick_pending == Global.TapState.Wait) {
                        int value = hscroll != null ? hscroll.value : 0;
                        main.audio.seq.cursor_mode = true;
                        main.audio.seq.playCursor = last_highlight_gx = start_grid.x + value;
                        int gx = start_grid.x;
                        invalidate((int) (unit_width * (gx - value)), (int) (canvas_y + 1),
                                (int) Math.ceil(unit_width * (gx - value + 1)), (int) Math.ceil(canvas_y + canvas_height - 1));
                        longclick_pending = Global.TapState.Off;
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Starts with a 64 by 19 score that fits the screen without scrolling, builds the toolbar,
     * score and overlays, and starts the update loop; setup must run before the first tick 60 ms
     * later, since the loop reads main.
     */
    public CanvasView(Context c) {
        super(c);
        mPaint.setAntiAlias(true);
        aPaint = new Paint();
        aPaint.setAntiAlias(false);
        aPaint.setARGB(255, 255, 255, 255);

        toolbar = new MPToolbarNe();

        ghei = 19;
        shei = 19;
        gwid = 64;
        swid = 64;

        score = new PaintScore(swid, shei, toolbar.n_ins);
        keyboard_view = new KeyboardView();
        drum_view = new DrumView();
        scale_box = new ScaleBox();
        instrument_box = new InstrumentBox();

        initData();
        initGraphics(c);
        initAudio();
    }

    /**
     * Gives the score and this view the activity, and loads the game record from the file
     * manager's path.
     */
    public void setup(MainActivity main) {
        this.main = main;
        score.setup(main);
        game_record = new GameRecord();
        game_record.load_record(main.file_manager.get_path(true));
    }

    /**
     * Only queues the file; process_pending_load reads it after the screen is allocated, because
     * the title font size and rectangle depend on the layout.
     */
    public void to_load(String filename) {
        load_pending = filename;
    }

    /**
     * Picks the source by path prefix: "score/" reads an app asset, the template path reads a
     * template file, anything else reads a user file; the first two mark the score as an original
     * template. The name kept is the last path segment, so "score/a.json" gives "a.json".
     */
    private void process_pending_load() {
        // process pending load
        if (!load_pending.equals("")) {
            String json_s;
            String filename;
            if (load_pending.startsWith("score/")) {
                json_s = main.file_manager.getJsonString_asset(load_pending);
                filename = load_pending.substring(load_pending.lastIndexOf("/") + 1);
                score.is_original_template = true;
            } else if (load_pending.startsWith(main.file_manager.template_path)) {
                json_s = main.file_manager.getJsonString(load_pending, false);
                filename = load_pending.substring(load_pending.lastIndexOf("/") + 1);
                score.is_original_template = true;
            } else {
                json_s = main.file_manager.getJsonString(load_pending, true);
                filename = load_pending.substring(load_pending.lastIndexOf("/") + 1);
                score.is_original_template = false;
            }

            // Cleared before parsing, so a later resize does not load the same file again even if
            // the load fails.
            load_pending = "";

            if (debug)
                Log.v(TAG, "canvas filename - " + filename);

            // A null or empty string leaves the current score untouched and sets no update flag.
            if (json_s != null && !json_s.equals("")) {
                score.load_from_json(json_s, filename);
                mp_topbar_font_size = calculate_topbar_title_font_size();

                // A template id switches to game mode; the mask is only built from the notes when
                // the file did not bring its own.
                if (!editing_song && score.template_id != null && !score.template_id.equals("")) {
                    game_mode = true;
                    if (!score.has_loaded_mask)
                        score.to_game_mode();
                    menu.update_menu();
                    toolbar.toolset = MPToolbarN.Toolset.Game;
                }

                // The full redraw waits for onDraw, where the bitmaps are known to exist.
                load_update_score = true;
            }
        }
    }

    private void initData() {}

    /**
     * Fills the per-slot color tables and posts the first UPDATE message that starts the poll
     * loop.
     */
    private void initGraphics(Context c) {
        mActivePointers = new SparseArray<PointF>();

        color_r = new int[]{0xff, 0xf8, 0xff, 0xba, 0x6c, 0x40, 0x2a, 0xb5};
        color_g = new int[]{0x6a, 0xac, 0xff, 0xfb, 0xd6, 0xff, 0x6e, 0x5a};
        color_b = new int[]{0x6b, 0x4c, 0x41, 0x3f, 0x6d, 0xff, 0xa7, 0xff};


        mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_MSG), UPDATE_DELAY);
    }

    private void initAudio() {}

    public void onStop() {}

    /**
     * Releases samples, bitmaps and the poll loop, then drops the references it holds and the
     * activity's file and network managers; any later touch or draw on this view would then reach
     * null fields, so it must be the last call.
     */
    public void onDestroy() {
        main.audio.syn.wavetable.unload_samples();
        recycle_bitmap();
        hscroll = null;
        vscroll = null;
        menu = null;
        keyboard_view = null;
        drum_view = null;
        scale_box = null;
        instrument_box = null;
        toolbar = null;
        score = null;
        main.file_manager = null;
        main.network_manager = null;
    }

    /**
     * Removes pending UPDATE messages first so the poll loop cannot run against recycled bitmaps;
     * clearing init_drawing makes the next onDraw rebuild the background.
     */
    private void recycle_bitmap() {
        mHandler.removeMessages(UPDATE_MSG);

        if (backBitmap != null) {
            backBitmap.recycle();
            backBitmap = null;
        }
        if (scoreBitmap != null) {
            scoreBitmap.recycle();
            scoreBitmap = null;
        }
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        init_drawing = false;
    }

    /**
     * Closes only the topmost open overlay per press, checked in the order instrument box, scale
     * box, drum pad, keyboard; returns false when none is open so the caller can handle back
     * itself.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        if (instrument_box.visible) {
            instrument_box.visible = false;
            instrument_box.clear_animation();
            if (instrument_box.update_instrument)
                redraw_canvas();
            invalidate();
            handled = true;
        } else if (scale_box.visible) {
            scale_box.visible = false;
            invalidate();
            handled = true;
        } else if (drum_view.visible) {
            end_drumpad();
            handled = true;
        } else if (keyboard_view.visible) {
            end_keyboard();
            handled = true;
        }
        return handled;
    }

    /**
     * Both end methods hand the toolbar back to the canvas toolset and flag it for a redraw in the
     * next onDraw.
     */
    private void end_drumpad() {
        drum_view.end_drumpad();
        toolbar.toolset = MPToolbarN.Toolset.Canvas;
        toolbar.update_toolset = true;
        invalidate();
    }

    private void end_keyboard() {
        keyboard_view.end_keyboard();
        toolbar.toolset = MPToolbarN.Toolset.Canvas;
        toolbar.update_toolset = true;
        invalidate();
    }

    /**
     * Hides the highlight by invalidating the strip of its last column against the current scroll
     * offset.
     */
    public void clear_cursor() {
        int begin_gx = hscroll != null ? hscroll.value : 0;
        int lgx = last_highlight_gx;
        last_highlight_gx = -1;
        if (lgx != -1)
            invalidate((int) (unit_width * (lgx - begin_gx)), (int) (canvas_y + 1),
                    (int) Math.ceil(unit_width * (lgx - begin_gx + 1)), (int) Math.ceil(canvas_y + canvas_height - 1));
    }

    /**
     * Silent while the sequencer plays. An unpitched instrument picks a sample by row modulo
     * sample count, so row 7 with 5 samples plays sample 2. A pitched one plays the row's mapped
     * pitch plus ins.ref minus 60: mapped 64 with ref 48 gives 52. A pitch already in active_keys
     * is not started again.
     */
    private void touch_sound_on(Point g, int np, int ins_id, Instrument ins) {
        if (!toolbar.is_playing) {
            if (!ins.isPitch) {
                main.audio.syn.send_note_on(ins_id, g.y % ins.samples.length, np);
            } else {
                int pitch = score.get_map_pitch(g.y) + ins.ref - 60;
                if (!active_keys.contains(pitch)) {
                    if (ins.isHangable)
                        main.audio.syn.send_tied_note_on(ins_id, pitch, np);
                    else
                        main.audio.syn.send_note_on(ins_id, pitch, np);
                    active_keys.add(pitch);
                }
            }
        }
    }

    /**
     * Only pitched notes are tracked; a tied note gets an explicit note-off, while a plain note is
     * just dropped from the list. The list is removed from by index, since remove with an Integer
     * pitch would look up a position rather than a value.
     */
    private void touch_sound_off(Point g, int ins_id, Instrument ins) {
        if (ins.isPitch) {
            int pitch = score.get_map_pitch(g.y) + ins.ref - 60;
            if (active_keys.contains(pitch)) {
                int id = active_keys.indexOf(pitch);
                active_keys.remove(id);
                if (ins.isHangable)
                    main.audio.syn.send_tied_note_off(ins_id, pitch);
            }
        }
    }

    /**
     * Empties the tracking list and stops all tied notes of the instrument in one call.
     */
    private void touch_sound_all_off(int ins_id, Instrument ins) {
        active_keys.clear();
        if (ins.isPitch)
            main.audio.syn.send_all_tied_note_off(ins_id);
    }

    /**
     * While the keyboard is visible it takes every touch; if the touch closes it the toolbar
     * returns to the canvas toolset, otherwise only the dirty rectangles it queued are repainted.
     */
    private boolean check_touch_on_keyboard_view(MotionEvent event) {
        boolean handled = false;
        if (keyboard_view.visible) {
            keyboard_view.onTouchEvent(event);
            if (!keyboard_view.visible) {
                toolbar.toolset = MPToolbarN.Toolset.Canvas;
                toolbar.update_toolset = true;
                invalidate();
            } else {
                while (keyboard_view.update_rect.size() > 0) {
                    RectF rect = keyboard_view.update_rect.remove(0);
                    invalidate(new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));
                }
            }
            handled = true;
        }
        return handled;
    }

    private boolean check_touch_on_drum_view(MotionEvent event) {
        boolean handled = false;
        if (drum_view.visible) {
            drum_view.onTouchEvent(event);
            if (!drum_view.visible) {
                toolbar.toolset = MPToolbarN.Toolset.Canvas;
                toolbar.update_toolset = true;
                invalidate();
            } else {
                while (drum_view.update_rect.size() > 0) {
                    RectF rect = drum_view.update_rect.remove(0);
                    invalidate(new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));
                }
            }
            handled = true;
        }
        return handled;
    }

    /**
     * When the touch closes the box and it asks to switch menus, the same event is passed on to
     * the menu so one tap can close the box and open a menu item.
     */
    private boolean check_touch_on_instrument_box(MotionEvent event) {
        boolean handled = false;
        if (instrument_box.visible) {
            instrument_box.onTouchEvent(event);
            if (!instrument_box.visible) {
                if (instrument_box.switch_menu)
                    check_touch_on_menu(event);
                else
                    menu.clear_active_item();
                if (instrument_box.update_instrument)
                    redraw_canvas();
                invalidate();
            } else {
                while (instrument_box.update_rect.size() > 0) {
                    RectF rect = instrument_box.update_rect.remove(0);
                    invalidate(new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));
                }
            }
            handled = true;
        }
        return handled;
    }

    /**
     * A scale change that needs the grid rebuilt is redrawn once on close and its flag cleared, so
     * it is not repeated.
     */
    private boolean check_touch_on_scale_box(MotionEvent event) {
        boolean handled = false;
        if (scale_box.visible) {
            scale_box.onTouchEvent(event);
            if (!scale_box.visible) {
                if (scale_box.to_redraw_canvas) {
                    redraw_canvas();
                    scale_box.to_redraw_canvas = false;
                }
                if (scale_box.switch_menu)
                    check_touch_on_menu(event);
                else
                    menu.clear_active_item();
                invalidate();
            } else {
                if (scale_box.update_rect != null) {
                    invalidate(new Rect((int) scale_box.update_rect.left, (int) scale_box.update_rect.top, (int) scale_box.update_rect.right, (int) scale_box.update_rect.bottom));
                    scale_box.update_rect = null;
                }
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Invalidates the menu area when it closes or changes, the submenu area while a submenu is
     * shown or just closed, and any extra rectangle the menu queued.
     */
    private boolean check_touch_on_menu(MotionEvent event) {
        boolean handled = false;
        if (menu.visible) {
            menu.onTouchEvent(event);
            if (!menu.visible || menu.update) {
                invalidate(new Rect((int) menu.x, (int) menu.y, (int) (menu.x + menu.width), (int) (menu.y + menu.height + 1)));
            }
            if (menu.submenu_rect != null && (menu.submenu_visible || !menu.visible))
                invalidate(new Rect((int) menu.submenu_rect.left, (int) menu.submenu_rect.top, (int) menu.submenu_rect.right, (int) menu.submenu_rect.bottom));
            if (menu.update_rect != null) {
                invalidate(new Rect((int) menu.update_rect.left, (int) menu.update_rect.top, (int) menu.update_rect.right, (int) menu.update_rect.bottom));
                menu.update_rect = null;
            }
            handled = true;
        }
        return handled;
    }

    /**
     * The toolbar is consulted when it already owns the gesture, when no keyboard or drum overlay
     * is open, or on any touch down. A single-finger touch inside it silences touch notes the
     * first time, and ownership starts only on a down. When the toolbar lets go, its pointer clone
     * becomes the canvas pointers so the finger can keep drawing.
     */
    private boolean check_touch_on_toolbar(MotionEvent event, int ins_id, Instrument ins) {
        boolean handled = false;
        if (is_touch_toolbar || (!keyboard_view.visible && !drum_view.visible) ||
                event.getActionMasked() == MotionEvent.ACTION_DOWN ||
                event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            int pointer_index = event.getActionIndex();
            if (event.getPointerCount() == 1 &&
                    toolbar.is_inbound(event.getX(pointer_index), event.getY(pointer_index))) {
                if (!is_touch_toolbar)
                    touch_sound_all_off(ins_id, ins);
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    is_touch_toolbar = true;
                }
            }

            if (is_touch_toolbar) {
                if (!toolbar.onTouchEvent(event)) {
                    if (debug) Log.v(TAG, "get pointer clone");
                    touch_sound_all_off(ins_id, ins);

                    is_touch_toolbar = false;
                    mActivePointers = toolbar.get_active_pointer_clone();
                }
                // A tempo dragged in the toolbar is copied into tempo_r once the center widget
                // flags an update.
                if (toolbar.update_center && toolbar.tempo_r != toolbar.to_set_tempo_r) {
                    toolbar.tempo_r = toolbar.to_set_tempo_r;
                }
                if (toolbar.update_toolset || toolbar.update_instrument || toolbar.update_center)
                    invalidate(0, mp_toolbar_y, screen_width, mp_toolbar_y + mp_toolbar_height);
                handled = is_touch_toolbar;
            }
        }
        return handled;
    }

    /**
     * The scroll bar takes the gesture only on a single-finger ACTION_DOWN on its button; canvas
     * pointers are handed to it, and returned through its clone when it lets go. A scroll change
     * repaints the visible page once.
     */
    private boolean check_touch_on_scroll(MotionEvent event, int ins_id, Instrument ins) {
        boolean handled = false;
        if (hscroll != null) {
            int pointer_index = event.getActionIndex();
            if (!is_touch_hscroll && event.getPointerCount() == 1 && event.getActionMasked() == MotionEvent.ACTION_DOWN &&
                    hscroll.is_on_scroll_button(event.getX(pointer_index), event.getY(pointer_index))) {
                if (!is_touch_hscroll)
                    touch_sound_all_off(ins_id, ins);
                is_touch_hscroll = true;
                if (mActivePointers.size() != 0) {
                    hscroll.clone_active_pointer(mActivePointers);
                    mActivePointers.clear();
                    if (debug) Log.v(TAG, "clone pointer from canvas");
                }
            }

            if (is_touch_hscroll) {
                if (!hscroll.onTouchEvent(event)) {
                    if (debug) Log.v(TAG, "leave scroll");
                    is_touch_hscroll = false;
                    mActivePointers = hscroll.get_active_pointer_clone();
                }
                if (hscroll.scroll_changed) {
                    scroll_score();
                    hscroll.scroll_changed = false;
                }
                if (hscroll.update)
                    invalidate((int) hscroll.x, (int) hscroll.y, (int) (hscroll.x + hscroll.width), (int) (hscroll.y + hscroll.height));
                handled = is_touch_hscroll;
            }
        }
        return handled;
    }

    /**
     * Maps raw touch pressure to a 0 to 255 level used as note velocity and color strength. A few
     * device models, matched by exact manufacturer and name strings, saturate at their own
     * threshold; the default saturates at 1.0, so 0.5 gives 127. One model maps into 0x59 to 0xd1
     * instead, so 0.035 gives 0.5 * 120 + 89 = 149, and one uses a lower threshold on touch down
     * than on moves.
     */
    public int scale_pressure(float val, boolean is_down) {
        int alpha;
        Log.v(TAG, main.device_manufacturer + "/" + main.device_name + ":" + val);
        if (main.device_manufacturer.equals("asus") && main.device_name.equals("k010")) {
            alpha = val >= 0.30f ? 0xff : (int) (val / 0.30f * 255);
        } else if (main.device_manufacturer.equals("samsung") && main.device_name.equals("nexus 10")) {
            alpha = val >= 1.00f ? 0xff : (int) (val / 1.00f * 255);
        } else if (main.device_manufacturer.equals("asus") && main.device_name.equals("nexus 7")) {
            if (is_down)
                alpha = val >= 0.40f ? 0xff : (int) (val / 0.40f * 255);
            else
                alpha = val >= 1.00f ? 0xff : (int) (val / 1.00f * 255);
        } else if (main.device_manufacturer.equals("google") && main.device_name.equals("pixel c")) {
            Log.v(TAG, "pixel c branch");
            alpha = val >= 0.07f ? 0xd1 : (int) (val / 0.07f * 120 + 0x59);
        } else if (main.device_manufacturer.equals("google") && main.device_name.equals("pixelbook")) {
            alpha = val >= 1.50f ? 0xff : (int) (val / 1.50f * 255);
        } else {
            alpha = val >= 1.00f ? 0xff : (int) (val / 1.00f * 255);
        }
        return alpha;
    }

    /**
     * A touch inside the tour message box skips all overlay routing and goes straight to the tool
     * handling below.
     */
    private boolean touch_on_tour_ui(float x, float y) {
        return tour.msg_box_rect != null && tour.msg_box_rect.contains(x, y);
    }

    /**
     * Returns true when the touch should be swallowed. OK and Cancel advance or end the tour; a
     * touch outside the box but inside the highlighted area passes through to the tools; any other
     * outside touch is counted, and the third one cancels the tour. Ending or cancelling stores
     * the pref so the tour is not shown again.
     */
    private boolean handle_tour_touch_event(PointF f) {
        boolean to_update = false;
        boolean to_break = true;
        if (tour.ok_button_rect != null && tour.ok_button_rect.contains(f.x, f.y)) {
            to_update = tour.on_ok();
            if (!tour.visible) main.file_manager.put_pref("main_tour_given", true);
        } else if (tour.cancel_button_rect != null && tour.cancel_button_rect.contains(f.x, f.y)) {
            to_update = tour.on_cancel();
            main.file_manager.put_pref("main_tour_given", true);
        }
        if (tour.msg_box_rect != null && !tour.msg_box_rect.contains(f.x, f.y)) {
            if (tour.highlight_rect != null && tour.highlight_rect.contains(f.x, f.y))
                to_break = false;
            else {
                tour.cancel_touches++;
                if (tour.cancel_touches >= 3) {
                    to_update = tour.on_cancel();
                    main.file_manager.put_pref("main_tour_given", true);
                }
            }
        }
        if (to_update) {
            touch_down_on_tour = true;
            if (tour.state != 2)
                animateTour();
            invalidate();
        }
        return to_break;
    }

    /**
     * Overlays get the event first in fixed order: scroll bar, instrument box, scale box, menu,
     * toolbar, keyboard, drum pad, and the first that handles it ends the call. The rest drives
     * the canvas tools using the instrument of the selected color slot.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pid;
        PointF f;
        Point g;
        Point og;

        int pointer_index = event.getActionIndex();
        int ins_color = toolbar.get_color();
        int ins_id = toolbar.instruments[ins_color];
        Instrument ins = main.audio.syn.wavetable.ins[ins_id];
        pid = event.getPointerId(pointer_index);

        if (!touch_on_tour_ui(event.getX(pointer_index), event.getY(pointer_index))) {
            if (check_touch_on_scroll(event, ins_id, ins))
                return true;
            if (check_touch_on_instrument_box(event))
                return true;
            if (check_touch_on_scale_box(event))
                return true;
            if (check_touch_on_menu(event))
                return true;
            if (check_touch_on_toolbar(event, ins_id, ins))
                return true;
            if (check_touch_on_keyboard_view(event))
                return true;
            if (check_touch_on_drum_view(event))
                return true;
        }

        float pressure;
        int pointer_count;
        switch (event.getActionMasked()) {
            // The new pointer is recorded before anything else, so move events can find it; top
            // bar targets are tested only when it is the only finger down.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                f = new PointF();
                f.x = event.getX(pointer_index);
                f.y = event.getY(pointer_index);

                pressure = event.getPressure(pointer_index);
                int np = scale_pressure(pressure, true);

                mActivePointers.put(pid, f);

                if (tour.visible && handle_tour_touch_event(f))
                    break;

                int arrow = mActivePointers.size() > 1 ? 0 : is_on_arrow(f.x, f.y);
                boolean on_back = mActivePointers.size() > 1 ? false : is_on_back(f.x, f.y);
                boolean on_done = mActivePointers.size() > 1 ? false : is_on_done(f.x, f.y);
                boolean on_title = mActivePointers.size() > 1 ? false : is_on_title(f.x, f.y);

                // A touch on an arrow starts an auto-scroll run of half a screen of columns,
                // unless a run is already going; the first step happens at once.
                if (arrow != 0) {
                    if (on_arrow_step == 0) {
                        touch_down_on_arrow = 1;
                        on_arrow_step = gwid / 2;
                        on_arrow = arrow;
                        hscroll_tick();
                    }
                } else if (on_back) {
                    touch_down_on_back = true;
                } else if (on_done) {
                    touch_down_on_done = true;
                } else if (on_title) {
                    if (admin_record)
                        to_record_audio();
                } else if (on_canvas(f.x, f.y)) {
                    g = within_score(f.x, f.y, false);

                    // Pen: in game mode only masked cells take notes, added directly; otherwise
                    // touch_grid decides, and a false result arms just_clean. The first edit
                    // outside the tour redraws the top bar so its button turns from "?" into the
                    // done label.
                    if (toolbar.get_tool() == MPToolbarN.Tools.Pen) {
                        last_grid = g;
                        last_vol = np;

                        if (!game_mode || score.is_grid_masked(g)) {
                            if (game_mode) {
                                score.add_grid(ins_color, ins, g, np, false, true);
                                if (!tour.visible && !is_edited) {
                                    is_edited = true;
                                    draw_top_bar(mCanvas);
                                } else if (tour.visible && tour.state == 1) {
                                    on_tour_edited = true;
                                }
                            } else {
                                if (!score.touch_grid(ins_color, ins, g, np))
                                    just_clean = true;
                            }
                            touch_sound_on(g, np, ins_id, ins);
                            do_canvas_update_job();
                        }
                    } else if (toolbar.get_tool() == MPToolbarN.Tools.Eraser) {
                        if (game_mode)
                            score.erase_note(ins_color, g, np);
                        else
                            score.erase_grid(ins_color, g, false, true);
                        do_canvas_update_job();
                    } else if (toolbar.get_tool() == MPToolbarN.Tools.Cut) {
                        g = within_score_cut(f.x, f.y);
                        if (debug) Log.v(TAG, "cut: " + g.x + "," + g.y);
                        int cut_ins = get_ins_cut_grid(ins_color, g);
                        if (cut_ins != -1) {
                            if (debug) Log.v(TAG, "to cut, ins:" + cut_ins + ", (" + g.x + "," + g.y + ")");
                            score.cut_grid(cut_ins, g, true);
                            do_canvas_update_job();
                        }
                    } else if (toolbar.get_tool() == MPToolbarN.Tools.Hand) {
                        start_grid = within_score(f.x, f.y, true);
                        start_pos = new Point(hscroll == null ? -1 : hscroll.value, vscroll == null ? -1 : vscroll.value);
                    }
                }
                break;
            // Every tracked pointer's stored position is updated before any check, so later moves
            // compare against the latest point even when this one is skipped.
            case MotionEvent.ACTION_MOVE:
                pointer_count = event.getPointerCount();
                for (int i = 0; i < pointer_count; i++) {
                    f = mActivePointers.get(event.getPointerId(i));
                    if (f != null) {
                        float mx = f.x;
                        float my = f.y;
                        f.x = event.getX(i);
                        f.y = event.getY(i);
                        if (touch_down_on_tour) continue;
                        if (tour.filter_touch_event(f.x, f.y)) continue;
                        pressure = event.getPressure(i);
                        np = scale_pressure(pressure, false);
                        // Sliding off the held arrow marks it released, so hscroll_tick finishes
                        // the current run without starting another.
                        if (on_arrow != 0) {
                            if (is_on_arrow(f.x, f.y) != on_arrow) {
                                touch_down_on_arrow = -1;
                            }
                        } else if (on_canvas(f.x, f.y)) {
                            // Moving onto the score cancels a pending back or done press.
                            if (touch_down_on_back) touch_down_on_back = false;
                            if (touch_down_on_done) touch_down_on_done = false;
                            if (toolbar.get_tool() == MPToolbarN.Tools.Hand) {
                                // Only the first pointer drags. The scroll value becomes start
                                // scroll minus the cells moved: start scroll 10, start cell 20,
                                // finger now at 23 gives 7. After a successful set the start is
                                // rebased so the next move is relative to here.
                                if (i == 0 && start_grid != null && start_pos != null) {
                                    g = within_score(f.x, f.y, true);
                                    og = within_score(mx, my, true);
                                    if (g.x != og.x || g.y != og.y) {
                                        if (toolbar.get_tool() == MPToolbarN.Tools.Hand && longclick_pending == Global.TapState.Wait) {
                                            longclick_pending = Global.TapState.Off;
                                            mHandler.removeMessages(LONGCLICK_MSG);
                                        }
                                        boolean to_update = false;
                                        if (hscroll != null) {
                                            if (hscroll.set_value(start_pos.x - g.x + start_grid.x)) {
                                                start_pos = new Point(hscroll == null ? -1 : hscroll.value,
                                                        vscroll == null ? -1 : vscroll.value);
                                                start_grid = g;
                                                update_hscroll(true);
                                                to_update = true;
                                            }
                                        }
                                        if (vscroll != null) {
                                            if (vscroll.set_value(start_pos.y - g.y + start_grid.y)) {
                                                update_vscroll(true);
                                                to_update = true;
                                            }
                                        }
                                        if (to_update)
                                            scroll_score();
                                    }
                                }
                            } else {
                                // The other tools act only when the finger crosses into a
                                // different cell; moving within one cell does nothing.
                                g = within_score(f.x, f.y, false);
                                og = within_score(mx, my, false);
                                if (g.x != og.x || g.y != og.y) {
                                    if (longclick_pending == Global.TapState.Wait) {
                                        longclick_pending = Global.TapState.Off;
                                        mHandler.removeMessages(LONGCLICK_MSG);
                                    } else if (toolbar.get_tool() == MPToolbarN.Tools.Pen) {
                                        // In game mode an unmasked cell takes no note: the old
                                        // row's sound is released and the position tracked, so the
                                        // next masked cell still compares against it.
                                        if (game_mode && !score.is_grid_masked(g)) {
                                            if (on_canvas(mx, my))
                                                touch_sound_off(og, ins_id, ins);
                                            last_grid = g;
                                            continue;
                                        }
                                        // Restores the cell that the first touch cleared, since a
                                        // drag shows the stroke was meant to draw.
                                        if (just_clean) {
                                            just_clean = false;
                                            if (!game_mode || score.is_grid_masked(last_grid))
                                                score.add_grid(ins_color, ins, last_grid, last_vol, false, true);
                                        }
                                        // Staying inside the same game-mode note needs no new grid
                                        // or sound.
                                        if (game_mode && score.is_on_same_note(ins_color, g, og)) {
                                            last_grid = g;
                                            continue;
                                        }
                                        score.add_grid(ins_color, ins, g, np, false, true);
                                        if (!tour.visible && !is_edited) {
                                            is_edited = true;
                                            draw_top_bar(mCanvas);
                                        } else if (tour.visible && tour.state == 1) {
                                            on_tour_edited = true;
                                        }
                                        do_canvas_update_job();
                                        // A new pitch sounds only on a row change, using the
                                        // volume from touch down when known; in game mode it also
                                        // sounds when leaving an unmasked cell on the same row,
                                        // since that cell had released it.
                                        if (g.y != og.y) {
                                            if (on_canvas(mx, my))
                                                touch_sound_off(og, ins_id, ins);
                                            touch_sound_on(g, last_vol != -1 ? last_vol : np, ins_id, ins);
                                        } else if (game_mode && !score.is_grid_masked(og)) {
                                            touch_sound_on(g, last_vol != -1 ? last_vol : np, ins_id, ins);
                                        }
                                    } else if (toolbar.get_tool() == MPToolbarN.Tools.Eraser) {
                                        if (game_mode)
                                            score.erase_note(ins_color, g, np);
                                        else
                                            score.erase_grid(ins_color, g, false, true);
                                        do_canvas_update_job();
                                    } else if (toolbar.get_tool() == MPToolbarN.Tools.Cut) {
                                        g = within_score_cut(f.x, f.y);
                                        int cut_ins = get_ins_cut_grid(ins_color, g);
                                        if (cut_ins != -1) {
                                            score.cut_grid(cut_ins, g, true);
                                            do_canvas_update_job();
                                        }
                                    }
                                    last_grid = g;
                                }
                            }
                        }
                    }
                }
                break;
            // The lifted pointer is dropped; a lift on the score releases only that cell's pitch,
            // a lift elsewhere releases every touch note.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                f = new PointF();
                f.x = event.getX(pointer_index);
                f.y = event.getY(pointer_index);

                mActivePointers.remove(pid);

                if (on_canvas(f.x, f.y)) {
                    og = within_score(f.x, f.y, false);
                    touch_sound_off(og, ins_id, ins);
                } else {
                    touch_sound_all_off(ins_id, ins);
                }

                // Back and done act like buttons: they fire only if the finger lifts still on
                // them. Done shows the tour while nothing is edited, leaves for a blank score, and
                // starts a save otherwise.
                if (touch_down_on_back) {
                    if (is_on_back(f.x, f.y)) to_go_back();
                    touch_down_on_back = false;
                }

                if (touch_down_on_done) {
                    if (is_on_done(f.x, f.y)) {
                        if (toolbar.is_playing)
                            toolbar.stop();
                        if (!is_edited)
                            on_info();
                        else if (score.is_blank())
                            go_back();
                        else
                            main.file_manager.to_save_new();
                    }
                    touch_down_on_done = false;
                }

                // Lifting before the long-click fires cancels it, and if cursor mode already sits
                // on that column it is switched off and the cursor reset to 0.
                if (longclick_pending == Global.TapState.Wait) {
                    mHandler.removeMessages(LONGCLICK_MSG);
                    longclick_pending = Global.TapState.Off;
                    int value = hscroll != null ? hscroll.value : 0;
                    if (main.audio.seq.cursor_mode && (int) main.audio.seq.playCursor == start_grid.x + value) {
                        main.audio.seq.cursor_mode = false;
                        main.audio.seq.playCursor = 0;
                        clear_cursor();
                    }
                }

                // When the last finger lifts, all gesture state resets; during tour step 1, a
                // finished edit counts as pressing OK.
                if (mActivePointers.size() == 0) {
                    touch_down_on_arrow = -1;
                    multitouch_move = 0;
                    if (start_grid != null) start_grid = null;
                    if (start_pos != null) start_pos = null;
                    just_clean = true;
                    if (tour.visible && tour.state == 1 && on_tour_edited) {
                        tour.on_ok();
                        invalidate();
                    }
                    touch_down_on_tour = false;
                }
                break;
            default:
                // Unhandled actions return false without invalidating.
                return false;
        }
        // Each handled event repaints the whole view, on top of the partial invalidations above.
        invalidate();
        return true;
    }

    /**
     * Flags the toolbar center and instrument areas for redraw and rebuilds the whole score image.
     */
    public void update_score() {
        toolbar.update_center = true;
        toolbar.update_instrument = true;
        redraw_canvas();
    }

    /**
     * Does nothing until mCanvas and mBitmap exist. The first pass builds the background and top
     * bar; a failed prepare returns and is retried on the next draw. Toolbar and scroll parts are
     * redrawn into mBitmap only when flagged, then mBitmap is copied out and overlays are painted
     * each frame; the instrument box replaces all of that, while menu and tour are always drawn
     * last.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mCanvas != null && mBitmap != null) {
            if (!init_drawing) {
                if (!prepareBackground(mCanvas))
                    return;
                draw_top_bar(mCanvas);
                init_drawing = true;
            }

            if (load_update_score) {
                update_score();
                load_update_score = false;
            }

            if (instrument_box.visible)
                instrument_box.draw(canvas, mPaint);
            else {
                if (toolbar.update_toolset)
                    toolbar.draw_toolset(mCanvas, mPaint);
                if (toolbar.update_instrument)
                    toolbar.draw_instruments(mCanvas, mPaint);

                if (vscroll != null && vscroll.update)
                    vscroll.draw_scroll(mCanvas, mPaint);
                if (hscroll != null && hscroll.update) {
                    hscroll.draw_scroll(mCanvas, mPaint);
                    toolbar.update_center = true;
                }
                if (toolbar.update_center)
                    toolbar.draw_center(mCanvas, mPaint);

                if (mBitmap != null) {
                    // A scaled-down bitmap is stretched to twice its size on screen.
                    if (scaled_down)
                        canvas.drawBitmap(mBitmap,
                                new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
                                new Rect(0, 0, mBitmap.getWidth() * 2, mBitmap.getHeight() * 2), mPaint);
                    else
                        canvas.drawBitmap(mBitmap, 0, 0, aPaint);
                }

                // && binds tighter than ||, so the highlight shows either during playback with a
                // set column that is before the last note or in play-all mode, or whenever cursor
                // mode is on.
                if (main.audio.seq.isPlaying && last_highlight_gx != -1 && (is_play_all() || last_highlight_gx < score.notes.end_note_time) || main.audio.seq.cursor_mode) {
                    draw_highlight(canvas, last_highlight_gx);
                    // The toolbar center is redrawn over the highlight when the column is within
                    // two of the middle; with gwid 64 that is columns 30 to 33.
                    if (gwid / 2 - 2 <= last_highlight_gx && last_highlight_gx < gwid / 2 + 2)
                        toolbar.draw_center(canvas, mPaint);
                }

                if (scale_box.visible)
                    scale_box.draw(canvas, mPaint);

                draw_arrow(canvas);

                if (keyboard_view.visible) {
                    keyboard_view.draw(canvas, mPaint);
                    toolbar.draw_center(canvas, mPaint);
                }

                if (drum_view.visible) {
                    drum_view.draw(canvas, mPaint);
                    toolbar.draw_center(canvas, mPaint);
                }
            }

            if (menu.visible)
                menu.draw(canvas, mPaint);

            tour.draw(canvas, mPaint, tour_alpha_level);
            if (tour.visible && (tour.state == 1 || tour.state == 2)) {
                draw_score_frame_tour(canvas, tour_alpha_level);
                tour.draw_box_again(canvas, mPaint);
            }
        }
    }

    public void to_select_scale() {
        scale_box.visible = true;
        invalidate();
    }

    public void to_select_instrument() {
        instrument_box.visible = true;
        invalidate();
    }

    public void to_select_instrument_mini() {}

    /**
     * A pitched instrument opens the keyboard sized to the score's row count, anything else the
     * drum pad; the other overlay is hidden so only one is open.
     */
    public void to_play_instrument() {
        hide_menu();
        int inst_id = toolbar.instruments[toolbar.get_color()];
        if (main.audio.syn.wavetable.ins[inst_id].isPitch) {
            keyboard_view.set_instrument(inst_id, toolbar.get_color(), score.height);
            keyboard_view.visible = true;
            drum_view.visible = false;
            toolbar.toolset = MPToolbarN.Toolset.Keyboard;
            toolbar.update_toolset = true;
        } else {
            drum_view.set_instrument(inst_id, toolbar.get_color());
            drum_view.visible = true;
            keyboard_view.visible = false;
            toolbar.toolset = MPToolbarN.Toolset.Drumpad;
            toolbar.update_toolset = true;
        }
        invalidate();
    }

    public boolean in_play_mode() {
        return keyboard_view.visible || drum_view.visible;
    }

    /**
     * The version text's default color is read and set back explicitly before the dialog is built.
     */
    public void show_about() {
        hide_menu();

        View messageView = (main.getLayoutInflater()).inflate(R.layout.about, null, false);
        TextView versionName = (TextView) messageView.findViewById(R.id.about_version_name);
        int color = versionName.getTextColors().getDefaultColor();
        versionName.setTextColor(color);

        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_title);
        builder.setView(messageView);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                hide_menu();
                main.hideSystemUI();
            }
        });
        builder.create();
        builder.show();
    }

    public void notify_successful_join() {
        String msg = "Joined the party at " + main.network_manager.client.server_ip;
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setMessage("\n" + msg + "\n").setTitle("Join");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                main.canvasView.hide_menu();
                main.hideSystemUI();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                hide_menu();
                main.hideSystemUI();
            }
        });
        builder.show();
    }

    public void notify_client_join(String client_ip) {
        String msg;
        // The first character of the address string is dropped before it is shown.
        msg = client_ip.substring(1, client_ip.length()) + " joins the party. ";
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setMessage("\n" + msg + "\n");
        builder.setTitle("Host");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                main.canvasView.hide_menu();
                main.hideSystemUI();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                hide_menu();
                main.hideSystemUI();
            }
        });
        builder.show();
    }

    /**
     * Clears toolbar ownership so the next gesture starts fresh, and invalidates only the menu
     * area.
     */
    public void show_menu() {
        is_touch_toolbar = false;
        menu.visible = true;
        menu.clear_active_item();
        invalidate(new Rect((int) menu.x, (int) menu.y, (int) (menu.x + menu.width), (int) (menu.y + menu.height)));
    }

    public void hide_menu() {
        menu.submenu_visible = menu.visible = false;
        invalidate();
    }

    public void update_menu() {
        invalidate();
    }

    // the page scrolled to, from scoreBitmap onto the screen
    private void draw_score_page(Canvas canvas) {
        int begin_gx = hscroll != null ? hscroll.value : 0;
        canvas.drawBitmap(scoreBitmap, new Rect((int) (unit_width * begin_gx), 0, (int) (unit_width * (begin_gx + gwid)), (int) canvas_height),
                new Rect(0, (int) canvas_y, (int) screen_canvas_width, (int) (canvas_y + canvas_height)), aPaint);
    }

    /**
     * Wipes the notes from scoreBitmap by copying the background over it, then recomposes the page
     * and toolbar; the score data itself is untouched.
     */
    public void clear_canvas() {
        Canvas canvas = new Canvas();
        canvas.setBitmap(scoreBitmap);
        canvas.drawBitmap(backBitmap, 0, 0, aPaint);
        canvas.setBitmap(mBitmap);
        draw_score_page(canvas);
        toolbar.draw_toolset(canvas, mPaint);
        toolbar.draw_instruments(canvas, mPaint);
        toolbar.draw_center(canvas, mPaint);
        invalidate();
    }

    /**
     * Rebuilds everything from the data: background, then all instruments' notes into scoreBitmap,
     * then the visible page into mBitmap; mCanvas is pointed back at mBitmap before the page copy.
     * Scroll bars are flagged but repaint only in onDraw.
     */
    public void redraw_canvas() {
        if (debug) Log.v(TAG, "redraw_canvas()");
        prepare_canvas_pixmap(mCanvas);

        if (scoreBitmap != null && backBitmap != null && mBitmap != null) {
            mCanvas.setBitmap(scoreBitmap);
            draw_score(mCanvas, -1);
            toolbar.draw_center(mCanvas, mPaint);
            mCanvas.setBitmap(mBitmap);
            Log.v(TAG, "canvas_y: " + canvas_y);
            draw_score_page(mCanvas);
            update_hscroll(false);
            update_vscroll(false);
            invalidate();
        } else {
            if (debug) Log.v(TAG, "null bitmap detected in redraw_canvas()");
        }
    }

    /**
     * With a scroll bar, its width comes off the height and the grid starts under the top bar;
     * without one, the grid is aligned to the toolbar. Screen height 1280 with top bar 86, toolbar
     * 283, scroll 34 and 19 rows gives (1280 - 86 - 283 - 34) / 19, about 46.2 pixels per row.
     */
    private void allocate_screen_portrait_score() {
        boolean has_hscroll = gwid != swid;
        boolean has_vscroll = false;

        grid_line_width = 1.5f;

        if (has_hscroll) {
            unit_div_height = (1f * (screen_height - mp_topbar_height - mp_toolbar_height - scroll_width) / ghei);
            canvas_y = mp_topbar_height;
        } else {
            unit_div_height = (1f * (screen_height - mp_topbar_height - mp_toolbar_height) / ghei);
            canvas_y = screen_height - mp_toolbar_height - unit_div_height * ghei;
        }
        // The row pitch includes one grid line, so the drawn cell is grid_line_width shorter and a
        // 1.5 pixel gap separates rows.
        unit_height = unit_div_height - grid_line_width;
        screen_canvas_height = unit_div_height * ghei - grid_line_width;
        canvas_height = unit_div_height * shei - grid_line_width;

        // In portrait the background texture is scaled to twice the screen width and the full
        // score height.
        canvas_back_bitmap = BitmapFactory.decodeResource(main.getResources(), R.drawable.nux_bg_texture);
        canvas_back_bitmap = Bitmap.createScaledBitmap(canvas_back_bitmap, screen_width * 2, (int) canvas_height, true);

        grid_cr = 16 * screen_height / 1280f;
        grid_border_lw = 2 * screen_height / 1280f;

        if (has_vscroll)
            unit_width = (1f * screen_width - scroll_width) / gwid;
        else
            unit_width = (1f * screen_width / gwid);
        canvas_width = unit_width * swid;
        screen_canvas_width = unit_width * gwid;

        // Tour highlight around the scroll bar, reaching a fifth of its width above it and a fifth
        // below.
        RectF scroll_rect = null;
        if (has_hscroll) {
            hscroll = new MPScroll(0, canvas_y + screen_canvas_height, screen_width, scroll_width,
                    0, gwid, swid, MPScroll.ScrollType.Horizontal);
            scroll_rect = new RectF(0,
                    canvas_y + screen_canvas_height - 0.2f * scroll_width,
                    screen_width,
                    canvas_y + screen_canvas_height + 1.2f * scroll_width);
            hscroll.setup(main);
        } else
            hscroll = null;
        if (has_vscroll) {
            vscroll = new MPScroll(screen_canvas_width, canvas_y, scroll_width, screen_height - mp_toolbar_height - canvas_y,
                    0, ghei, shei, MPScroll.ScrollType.Vertical);
            vscroll.setup(main);
        } else
            vscroll = null;

        // The menu covers the area from the top of the screen down to 1.4 rows below the score's
        // top edge.
        menu = new MPMenubar(0, 0, screen_width, 1.4f * unit_div_height + canvas_y, 1.4f * unit_div_height, main);

        keyboard_view.setup(main, screen_width, screen_height, mp_toolbar_height);
        drum_view.setup(main, screen_width, screen_height, mp_toolbar_height);
        scale_box.setup(main, screen_width, screen_height);
        instrument_box.setup(main, screen_width, screen_height, (int) Math.ceil(menu.height), main.audio.syn.wavetable.nIns);
        toolbar.setup(main, mp_toolbar_y, screen_width, mp_toolbar_height, is_portrait);

        // Half the display density, clamped to 1 to 1.25; density 3 gives 1.5, clamped to 1.25, so
        // the tour font grows only a little on dense screens.
        float dr = getResources().getDisplayMetrics().density / 2.0f;
        if (dr < 1.0f) dr = 1.0f;
        if (dr > 1.25f) dr = 1.25f;
        float tour_box_font_size = 18 * sr * dr;

        // Tour steps are added in display order: instrument slots, the score area twice, the
        // eraser, the scroll bar only when one exists, then play; most message boxes sit above
        // their highlighted area.
        tour = new TourMsgBox();
        tour.setup(medium_font, bold_font, tour_box_font_size, screen_width, screen_height);


        float tw = 0.857f;
        float th = 0.20f;
        float tour_box_width = tw * screen_width;
        float tour_box_height = th * screen_height;

        RectF ins_rect = toolbar.get_instrument_tour_rect();
        RectF eraser_rect = toolbar.get_eraser_tour_rect();
        RectF play_rect = toolbar.get_play_tour_rect();
        tour.add_tour(new RectF(screen_width / 2 - tour_box_width / 2, ins_rect.top - 1.15f * tour_box_height,
                        screen_width / 2 + tour_box_width / 2, ins_rect.top - 0.15f * tour_box_height),
                ins_rect, "", main.getString(R.string.main_tutorial_msg_1), main.getString(R.string.tour_dialog_next),
                "", TourMsgBoxInfo.Align.Bottom, false
        );

        tour.add_tour(new RectF(screen_width / 2 - tour_box_width / 2, canvas_y + canvas_height,
                        screen_width / 2 + tour_box_width / 2, canvas_y + canvas_height + tour_box_height),
                new RectF(0, canvas_y, screen_width, canvas_y + canvas_height), "", main.getString(R.string.main_tutorial_msg_2),
                main.getString(R.string.tour_dialog_next), "", TourMsgBoxInfo.Align.Center, true
        );
        tour.add_tour(new RectF(screen_width / 2 - tour_box_width / 2, canvas_y + canvas_height - 0.2f * tour_box_height,
                        screen_width / 2 + tour_box_width / 2, canvas_y + canvas_height + 0.8f * tour_box_height),
                new RectF(0, canvas_y, screen_width, canvas_y + canvas_height), "", main.getString(R.string.main_tutorial_msg_2b),
                main.getString(R.string.tour_dialog_next), "", TourMsgBoxInfo.Align.Center, true
        );
        tour.add_tour(new RectF(eraser_rect.left, eraser_rect.top - 1.15f * tour_box_height,
                        eraser_rect.left + tour_box_width, eraser_rect.top - 0.15f * tour_box_height),
                eraser_rect, "", main.getString(R.string.main_tutorial_msg_3p),
                main.getString(R.string.tour_dialog_next), "", TourMsgBoxInfo.Align.Bottom, false, true
        );
        if (has_hscroll) {
            tour.add_tour(new RectF(screen_width / 2 - tour_box_width / 2, scroll_rect.top - 1.15f * tour_box_height,
                            screen_width / 2 + tour_box_width / 2, scroll_rect.top - 0.15f * tour_box_height),
                    scroll_rect, "", main.getString(R.string.main_tutorial_msg_4),
                    main.getString(R.string.tour_dialog_next), "", TourMsgBoxInfo.Align.Bottom, false
            );
        }
        tour.add_tour(new RectF(play_rect.centerX() - tour_box_width / 2, play_rect.top - 1.2f * tour_box_height,
                        play_rect.centerX() + tour_box_width / 2, play_rect.top - 0.2f * tour_box_height),
                play_rect, "", main.getString(R.string.main_tutorial_msg_5),
                main.getString(R.string.tour_dialog_done), "", TourMsgBoxInfo.Align.Bottom, false, true
        );
    }

    /**
     * Portrait scales from screen height: 1280 pixels gives sr 1.25. A screen height of exactly
     * 1600 gets fixed bar, scroll and font sizes; other heights take fixed fractions of the
     * height.
     */
    private void allocate_screen_portrait() {
        sr = 1.25f * screen_height / 1280f;
        arrow_radius = 42 * sr;
        arrow_x = 10 * sr;
        arrow_lw = 3 * sr;

        medium_font = Typeface.createFromAsset(main.getAssets(), "fonts/Futura Medium.ttf");
        bold_font = Typeface.createFromAsset(main.getAssets(), "fonts/Futura Heavy.ttf");
        arrow_forward_bitmap = load_icon(R.drawable.arrow_forward, 0.75f);
        arrow_rewind_bitmap = load_icon(R.drawable.arrow_rewind, 0.75f);

        back_icon_bitmap = load_icon(R.drawable.nux_goback, 1);
        mp_topbar_back_cx = 0.064f * screen_width;
        mp_topbar_title_cx = 0.5f * screen_width;
        mp_topbar_done_cx = 0.9f * screen_width;
        mp_topbar_info_cx = 0.8f * screen_width;
        mp_topbar_btn_width = 0.06f * screen_width;
        if (screen_height == 1600)
            mp_topbar_font_size = 44;
        else
            mp_topbar_font_size = 28 * sr;

        if (screen_height == 1600) {
            mp_toolbar_height = 177;
            mp_topbar_height = 104;
            scroll_width = 36;
        } else {
            mp_toolbar_height = (int) (screen_height * 0.22146739f);
            mp_topbar_height = (int) (screen_height * 0.06793478f);
            scroll_width = (int) (screen_height * 0.027173912f);
        }
        mp_toolbar_y = screen_height - mp_toolbar_height;
    }

    /**
     * Same layout as portrait but the texture is scaled to one screen width. If decoding or
     * scaling runs out of memory, the out-of-memory dialog opens and the rest of the layout,
     * including scroll bars, menu and tour, is skipped.
     */
    private void allocate_screen_landscape_score() {
        boolean has_hscroll = gwid != swid;
        boolean has_vscroll = false;

        grid_line_width = 1.5f;

        if (has_hscroll) {
            unit_div_height = (1f * (screen_height - mp_topbar_height - mp_toolbar_height - scroll_width) / ghei);
            canvas_y = mp_topbar_height;
        } else {
            unit_div_height = (1f * (screen_height - mp_topbar_height - mp_toolbar_height) / ghei);
            canvas_y = screen_height - mp_toolbar_height - unit_div_height * ghei;
        }
        unit_height = unit_div_height - grid_line_width;
        screen_canvas_height = unit_div_height * ghei - grid_line_width;
        canvas_height = unit_div_height * shei - grid_line_width;

        Log.v(TAG, "canvas_y: " + canvas_y);

        try {
            Bitmap back_texture = BitmapFactory.decodeResource(main.getResources(), R.drawable.nux_bg_texture);
            canvas_back_bitmap = Bitmap.createScaledBitmap(back_texture, screen_width, (int) canvas_height, true);
            back_texture.recycle();
        } catch (OutOfMemoryError e) {
            out_of_memory();
            return;
        }

        // In landscape the note corner radius and border scale with the screen width rather than
        // the height.
        grid_cr = 16 * screen_width / 1280f;
        grid_border_lw = 2 * screen_width / 1280f;

        if (has_vscroll)
            unit_width = (1f * screen_width - scroll_width) / gwid;
        else
            unit_width = (1f * screen_width / gwid);
        canvas_width = unit_width * swid;
        screen_canvas_width = unit_width * gwid;

        RectF scroll_rect = null;
        if (has_hscroll) {
            hscroll = new MPScroll(0, canvas_y + screen_canvas_height, screen_width, scroll_width,
                    0, gwid, swid, MPScroll.ScrollType.Horizontal);
            scroll_rect = new RectF(0,
                    canvas_y + screen_canvas_height - 0.2f * scroll_width,
                    screen_width,
                    canvas_y + screen_canvas_height + 1.2f * scroll_width);
            hscroll.setup(main);
        } else
            hscroll = null;
        if (has_vscroll) {
            vscroll = new MPScroll(screen_canvas_width, canvas_y, scroll_width, screen_height - mp_toolbar_height - canvas_y,
                    0, ghei, shei, MPScroll.ScrollType.Vertical);
            vscroll.setup(main);
        } else
            vscroll = null;

        menu = new MPMenubar(0, 0, screen_width, 1.4f * unit_div_height + canvas_y, 1.4f * unit_div_height, main);

        keyboard_view.setup(main, screen_width, screen_height, mp_toolbar_height);
        drum_view.setup(main, screen_width, screen_height, mp_toolbar_height);
        scale_box.setup(main, screen_width, screen_height);
        instrument_box.setup(main, screen_width, screen_height, (int) Math.ceil(menu.height), main.audio.syn.wavetable.nIns);
        toolbar.setup(main, mp_toolbar_y, screen_width, mp_toolbar_height, is_portrait);

        // Landscape uses a fixed tour font scale with no density factor.
        float tour_box_font_size = 19.2f * sr;

        tour = new TourMsgBox();
        tour.setup(medium_font, bold_font, tour_box_font_size, screen_width, screen_height);

        // Landscape tour boxes take 42.8 percent of the width, so they can sit beside their
        // targets.
        float tw = 0.428f;
        float th = 0.20f;
        float tour_box_width = tw * screen_width;
        float tour_box_height = th * screen_height;

        RectF ins_rect = toolbar.get_instrument_tour_rect();
        RectF eraser_rect = toolbar.get_eraser_tour_rect();
        RectF play_rect = toolbar.get_play_tour_rect();
        tour.add_tour(new RectF(ins_rect.right - tour_box_width, ins_rect.top - 1.15f * tour_box_height,
                        ins_rect.right, ins_rect.top - 0.15f * tour_box_height),
                ins_rect, "", main.getString(R.string.main_tutorial_msg_1), main.getString(R.string.tour_dialog_next),
                "", TourMsgBoxInfo.Align.Bottom, false
        );

        tour.add_tour(new RectF(screen_width / 2 - tour_box_width / 2, canvas_y + 0.875f * canvas_height - tour_box_height / 2,
                        screen_width / 2 + tour_box_width / 2, canvas_y + 0.875f * canvas_height + tour_box_height / 2),
                new RectF(0, canvas_y, screen_width, canvas_y + canvas_height), "", main.getString(R.string.main_tutorial_msg_2),
                main.getString(R.string.tour_dialog_next), "", TourMsgBoxInfo.Align.Center, true
        );
        tour.add_tour(new RectF(screen_width / 2 - tour_box_width / 2, canvas_y + 0.875f * canvas_height - tour_box_height / 2,
                        screen_width / 2 + tour_box_width / 2, canvas_y + 0.875f * canvas_height + tour_box_height / 2),
                new RectF(0, canvas_y, screen_width, canvas_y + canvas_height), "", main.getString(R.string.main_tutorial_msg_2b),
                main.getString(R.string.tour_dialog_next), "", TourMsgBoxInfo.Align.Center, true
        );
        tour.add_tour(new RectF(eraser_rect.centerX() - tour_box_width / 2, ins_rect.top - 1.15f * tour_box_height,
                        eraser_rect.centerX() + tour_box_width / 2, ins_rect.top - 0.15f * tour_box_height),
                eraser_rect, "", main.getString(R.string.main_tutorial_msg_3),
                main.getString(R.string.tour_dialog_next), "", TourMsgBoxInfo.Align.Bottom, false, true
        );
        if (has_hscroll) {
            tour.add_tour(new RectF(screen_width / 2 - tour_box_width / 2, scroll_rect.top - 1.15f * tour_box_height,
                            screen_width / 2 + tour_box_width / 2, scroll_rect.top - 0.15f * tour_box_height),
                    scroll_rect, "", main.getString(R.string.main_tutorial_msg_4),
                    main.getString(R.string.tour_dialog_next), "", TourMsgBoxInfo.Align.Bottom, false
            );
        }
        tour.add_tour(new RectF(play_rect.centerX() - tour_box_width / 2, ins_rect.top - 1.2f * tour_box_height,
                        play_rect.centerX() + tour_box_width / 2, ins_rect.top - 0.2f * tour_box_height),
                play_rect, "", main.getString(R.string.main_tutorial_msg_5),
                main.getString(R.string.tour_dialog_done), "", TourMsgBoxInfo.Align.Bottom, false, true
        );
    }

    /**
     * Landscape scales from screen width: 1920 pixels gives sr 1.5.
     */
    private void allocate_screen_landscape() {
        sr = 1f * (screen_width) / 1280f;
        arrow_radius = 42 * sr;
        arrow_x = 10 * sr;
        arrow_lw = 3 * sr;

        medium_font = Typeface.createFromAsset(main.getAssets(), "fonts/Futura Medium.ttf");
        bold_font = Typeface.createFromAsset(main.getAssets(), "fonts/Futura Heavy.ttf");
        arrow_forward_bitmap = load_icon(R.drawable.arrow_forward, 0.75f);
        arrow_rewind_bitmap = load_icon(R.drawable.arrow_rewind, 0.75f);

        back_icon_bitmap = load_icon(R.drawable.nux_goback, 0.8f);
        mp_topbar_back_cx = 0.032f * screen_width;
        mp_topbar_title_cx = 0.5f * screen_width;
        mp_topbar_done_cx = 0.95f * screen_width;
        mp_topbar_info_cx = 0.9f * screen_width;
        mp_topbar_btn_width = 0.06f * screen_width;
        if (screen_height == 1600)
            mp_topbar_font_size = 44;
        else
            mp_topbar_font_size = 28 * sr;

        if (screen_height == 1600) {
            mp_toolbar_height = 177;
            mp_topbar_height = 104;
            scroll_width = 36;
        } else {
            mp_toolbar_height = (int) (screen_height * 0.11068f);
            mp_topbar_height = (int) (screen_height * 0.06511f);
            scroll_width = (int) (screen_height * 0.02994f);
        }
        mp_toolbar_y = screen_height - mp_toolbar_height;
    }

    /**
     * Order matters: bar and toolbar sizes are set first because the score layout subtracts them,
     * and the pending load runs last because it needs the title rectangle.
     */
    private void allocateScreen(int w, int h) {
        screen_width = w;
        screen_height = h;

        if (is_portrait)
            allocate_screen_portrait();
        else
            allocate_screen_landscape();

        allocate_screen_score();
        process_pending_load();
    }

    /**
     * Also called from set_score_size, so the score layout and title font follow any change in
     * grid size.
     */
    private void allocate_screen_score() {
        if (is_portrait)
            allocate_screen_portrait_score();
        else
            allocate_screen_landscape_score();

        mp_topbar_font_size = calculate_topbar_title_font_size();
    }

    /**
     * Starts from the layout font size and shrinks it by 2 until the title fits 60 percent of the
     * screen width; the hit rectangle is then the title padded with three spaces per side. With a
     * null title the rectangle is left as it was.
     */
    private float calculate_topbar_title_font_size() {
        float font_size = mp_topbar_font_size;
        String title = score.translated_title != null && !score.translated_title.equals("") ? score.translated_title : score.title;
        if (title != null) {
            mPaint.setTextSize(font_size);
            float lw = mPaint.measureText(title);
            while (lw > 0.6f * screen_width) {
                font_size -= 2;
                mPaint.setTextSize(font_size);
                lw = mPaint.measureText(title);
            }
            lw = mPaint.measureText("   " + title + "   ");
            mp_topbar_title_rect = new RectF(mp_topbar_title_cx - lw / 2, 0, mp_topbar_title_cx + lw / 2, mp_topbar_height);
        }
        return font_size;
    }

    /**
     * Returns false until the screen size is known. Missing full-width bitmaps are made in RGB_565
     * at 2 bytes a pixel, so 1280 by 876 takes about 2.2 MB each; an allocation failure opens the
     * out-of-memory dialog but the method still reports success.
     */
    private boolean prepareBackground(Canvas canvas) {
        boolean success = false;
        if (screen_width != 0 && screen_height != 0) {
            try {
                if (backBitmap == null)
                    backBitmap = Bitmap.createBitmap((int) Math.ceil(canvas_width), (int) Math.ceil(canvas_height), Bitmap.Config.RGB_565);
                if (scoreBitmap == null)
                    scoreBitmap = Bitmap.createBitmap((int) Math.ceil(canvas_width), (int) Math.ceil(canvas_height), Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError e) {
                out_of_memory();
            }

            if (debug) Log.v(TAG, "prepareBackground()");
            prepare_canvas_pixmap(canvas);
            if (mBitmap != null) canvas.setBitmap(mBitmap);
            success = true;
        }
        return success;
    }

    /**
     * Scales the score image to 720 pixels high, keeping its aspect ratio; the thumbnail is the
     * first 1280 pixels when the image is at least that wide, otherwise the same bitmap.
     */
    public void prepare_export_bitmaps() {
        export_bitmap = Bitmap.createScaledBitmap(scoreBitmap, (int) (canvas_width / canvas_height * 720), 720, true);
        if (export_bitmap.getWidth() >= 1280)
            export_thumb = Bitmap.createBitmap(export_bitmap, 0, 0, 1280, 720);
        else
            export_thumb = export_bitmap;
    }

    /**
     * Lighter rows for lower gradient values: gradient 0 gives (1 - 3 * 0.1 / 12) * 255, which is
     * 248, and gradient 9 gives 229.
     */
    public int get_gradient(int row) {
        float level = 0.1f;
        return (int) ((1 - (score.get_map_gradient(row) + 3) * level / 12) * 255);
    }

    private void prepare_export_audio() {}

    /**
     * Draws the background into backBitmap: a tiled texture in game mode, drawn at least once by
     * the do-while, otherwise white with per-row shading and white separator lines; the stored
     * note frame goes on top. It is then copied into scoreBitmap and onto mBitmap at canvas_y, and
     * the passed canvas is left pointing at mBitmap for its caller.
     */
    private void prepare_canvas_pixmap(Canvas canvas) {
        if (scoreBitmap != null && backBitmap != null && mBitmap != null) {
            int x;
            int gradient;
            canvas.setBitmap(backBitmap);

            if (game_mode) {
                mPaint.setARGB(255, 255, 255, 255);

                x = 0;
                do {
                    canvas.drawBitmap(canvas_back_bitmap, x, 0, mPaint);
                    x += canvas_back_bitmap.getWidth();
                } while (x < canvas_width);
            } else {
                mPaint.setARGB(255, 255, 255, 255);
                canvas.drawRect(0, 0, canvas_width, canvas_height, mPaint);
            }

            if (!game_mode)
                for (int i = 0; i < shei; i++) {
                    gradient = get_gradient(i);

                    mPaint.setARGB(0xff, gradient, gradient, gradient);

                    canvas.drawRect(0, unit_div_height * i, unit_width * swid, unit_div_height * i + unit_height, mPaint);
                }

            if (!game_mode) {
                mPaint.setARGB(255, 255, 255, 255);
                mPaint.setStrokeWidth(grid_line_width);
                mPaint.setStyle(Paint.Style.STROKE);

                for (int i = 1; i < shei; i++)
                    canvas.drawLine(0, unit_div_height * i - grid_line_width / 2, unit_width * swid, unit_div_height * i - grid_line_width / 2, mPaint);
            }

            if (draw_bar_line) {
                mPaint.setARGB(255, 63, 63, 63);

                x = (int) (unit_div_height * ghei);
                for (int i = bar_line_offset; i < swid; i += bar_line_div)
                    canvas.drawLine(i * unit_width, 0, i * unit_width, x, mPaint);

                mPaint.setARGB(255, 255, 255, 255);
            }

            mPaint.setStyle(Paint.Style.FILL);

            draw_score_frame(canvas);

            canvas.setBitmap(scoreBitmap);
            canvas.drawBitmap(backBitmap, 0, 0, mPaint);
            canvas.setBitmap(mBitmap);
            canvas.drawBitmap(scoreBitmap, 0, canvas_y, mPaint);
            toolbar.prepareBackground(canvas, mPaint);

            if (debug) Log.v(TAG, "end of prepare_canvas_pixmap()");
        } else {
            if (debug) Log.v(TAG, "null bitmap detected, cannot prepare canvas");
        }
    }

    /**
     * Repaints the whole top bar: white strip, back icon, centered title, and a right-hand button
     * that shows "?" until the score is edited and the done label after. The "?" sits mirrored
     * from the back button; the baseline is the bar's middle plus 0.4 font sizes.
     */
    private void draw_top_bar(Canvas canvas) {
        mPaint.setARGB(255, 255, 255, 255);
        canvas.drawRect(0, 0, canvas_width, mp_topbar_height, mPaint);
        mPaint.setARGB(255, 0xa8, 0xa8, 0xa8);
        canvas.drawBitmap(back_icon_bitmap,
                mp_topbar_back_cx - back_icon_bitmap.getWidth() / 2,
                mp_topbar_height / 2 - back_icon_bitmap.getHeight() / 2,
                mPaint);

        mPaint.setTextSize(mp_topbar_font_size);
        mPaint.setTypeface(Typeface.create(medium_font, Typeface.NORMAL));
        mPaint.setARGB(255, 0x47, 0x47, 0x47);
        String title = score.translated_title != null && !score.translated_title.equals("") ? score.translated_title : score.title;
        if (title != null) {
            float lw = mPaint.measureText(title);
            canvas.drawText(title, mp_topbar_title_cx - lw / 2, mp_topbar_height / 2 + mp_topbar_font_size * 0.4f, mPaint);
        }

        mPaint.setARGB(255, 0xa8, 0xa8, 0xa8);
        String btn_label;
        if (!is_edited) {
            btn_label = "?";
            mPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            mPaint.setTextSize(mp_topbar_font_size + 4 * sr);
            float lw = mPaint.measureText(btn_label);
            canvas.drawText(btn_label, screen_width - mp_topbar_back_cx - lw / 2, mp_topbar_height / 2 + mp_topbar_font_size * 0.4f, mPaint);
        } else {
            btn_label = main.getString(R.string.main_done);
            float lw = mPaint.measureText(btn_label);
            canvas.drawText(btn_label, mp_topbar_done_cx - lw / 2, mp_topbar_height / 2 + mp_topbar_font_size * 0.4f, mPaint);
        }
    }

    /**
     * Tour version of the frame drawing: only visible columns, on the screen canvas, faded by
     * alpha; per row, stored frame outlines go first and current notes on top. A run starts where
     * the previous column is empty or cut; with cells 3 to 5 filled and a cut after 4, cells 3 and
     * 4 form one note and 5 another.
     */
    private void draw_score_frame_tour(Canvas canvas, int alpha) {
        ArrayList<Integer> instrument_sequence = get_instrument_drawing_sequence();
        int begin_gx = hscroll != null ? hscroll.value : 0;
        for (int j = 0; j < ghei; j++) {
            for (int ins : instrument_sequence) {
                for (int i = begin_gx; i < begin_gx + gwid; i++) {
                    if (score.note_map_stored[ins][i][j] != 0 &&
                            (i == 0 || score.note_map_stored[ins][i - 1][j] == 0 || score.cut_stored[ins][i - 1][j])) {
                        int du = 1;
                        while (!score.cut_stored[ins][i + du - 1][j] && i + du < swid && score.note_map_stored[ins][i + du][j] != 0)
                            du++;
                        draw_note_single_ins_tour(canvas, i - begin_gx, du, j, 0, true, alpha);
                    }
                }
            }

            for (int ins : instrument_sequence) {
                for (int i = begin_gx; i < begin_gx + gwid; i++) {
                    if (score.note_map[ins][i][j] != 0 &&
                            (i == 0 || score.note_map[ins][i - 1][j] == 0 || score.cut[ins][i - 1][j])) {
                        int du = 1;
                        while (!score.cut[ins][i + du - 1][j] && i + du < swid && score.note_map[ins][i + du][j] != 0)
                            du++;
                        draw_note_single_ins_tour(canvas, i - begin_gx, du, j, ins, false, alpha);
                    }
                }
            }
        }
    }

    /**
     * Draws only the stored frame outlines across the whole score width into the background, so
     * notes painted later sit inside them.
     */
    private void draw_score_frame(Canvas canvas) {
        ArrayList<Integer> instrument_sequence = get_instrument_drawing_sequence();
        for (int j = 0; j < ghei; j++) {
            for (int ins : instrument_sequence) {
                for (int i = 0; i < swid; i++) {
                    if (score.note_map_stored[ins][i][j] != 0 &&
                            (i == 0 || score.note_map_stored[ins][i - 1][j] == 0 || score.cut_stored[ins][i - 1][j])) {
                        int du = 1;
                        while (!score.cut_stored[ins][i + du - 1][j] && i + du < swid && score.note_map_stored[ins][i + du][j] != 0)
                            du++;
                        draw_note_single_ins(canvas, i, du, j, 0, true, 0);
                    }
                }
            }
        }
    }

    /**
     * With -1, every instrument's notes are drawn as whole runs; otherwise only cells of the given
     * instrument are drawn cell by cell. Instruments come in drawing order, so the selected color
     * slot is painted last and lies on top.
     */
    private void draw_score(Canvas canvas, int update_ins) {
        ArrayList<Integer> instrument_sequence = get_instrument_drawing_sequence();
        for (int j = 0; j < shei; j++) {
            for (int ins : instrument_sequence) {
                if (update_ins != -1 && ins != update_ins) continue;
                if (update_ins == -1) {
                    for (int i = 0; i < swid; i++) {
                        if (score.note_map[ins][i][j] != 0 &&
                                (i == 0 || score.note_map[ins][i - 1][j] == 0 || score.cut[ins][i - 1][j])) {
                            int du = 1;
                            while (!score.cut[ins][i + du - 1][j] && i + du < swid && score.note_map[ins][i + du][j] != 0)
                                du++;
                            draw_note_single_ins(canvas, i, du, j, ins, false, 0);
                        }
                    }
                } else {
                    for (int i = 0; i < swid; i++) {
                        if (score.note_map[ins][i][j] != 0) {
                            boolean draw = false;
                            for (int k = 0; k < instrument_sequence.size() - 1; k++) {
                                if (score.note_map[instrument_sequence.get(k)][i][j] != 0) {
                                    draw = true;
                                    break;
                                }
                            }
                            if (draw)
                                draw_grid_single_ins(canvas, i, j, ins);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unselected slots from highest to lowest, then the selected one: 8 slots with slot 2 selected
     * gives 7, 6, 5, 4, 3, 1, 0, 2.
     */
    private ArrayList<Integer> get_instrument_drawing_sequence() {
        ArrayList<Integer> instrument_sequence = new ArrayList<Integer>();
        for (int i = score.n_ins - 1; i >= 0; i--)
            if (i != toolbar.get_color()) instrument_sequence.add(i);
        instrument_sequence.add(toolbar.get_color());
        return instrument_sequence;
    }

    public void update_canvas() {
        do_canvas_update_job();
    }

    /**
     * Drains the score's job queue in order, so edits made by one touch or message are all
     * repainted at once.
     */
    private void do_canvas_update_job() {
        while (score.update_jobs.size() != 0) {
            GridJob job = score.update_jobs.remove(0);
            do_one_canvas_update_job(job);
        }
    }

    /**
     * Follows the playhead: a cursor left of the page jumps the page to it, and a cursor more than
     * half a page in, with notes beyond the page, scrolls so it sits at the middle. With gwid 64,
     * value 0 and cursor 33, the value becomes 1. Callers make sure hscroll exists.
     */
    private boolean check_scroll_score(int gx) {
        boolean to_scroll_score = false;
        if (gx != -1) {
            if (gx - hscroll.value < 0 && !hscroll.is_min()) {
                if (hscroll.set_value(gx))
                    to_scroll_score = true;
            } else if (score.notes.end_note_time > hscroll.value + gwid && gx - hscroll.value > gwid / 2 && !hscroll.is_max()) {
                if (hscroll.set_value(gx - gwid / 2))
                    to_scroll_score = true;
            }
            if (to_scroll_score) {
                update_hscroll(true);
                scroll_score();
            }
        }
        return to_scroll_score;
    }

    /**
     * Copies the visible slice of scoreBitmap into mBitmap at the current scroll value and
     * invalidates the score area; it reads hscroll without a null check.
     */
    private void scroll_score() {
        mCanvas.setBitmap(mBitmap);
        mPaint.setARGB(255, 255, 255, 255);
        mCanvas.drawBitmap(
                scoreBitmap,
                new Rect((int) (unit_width * hscroll.value), 0, (int) (unit_width * (hscroll.value + gwid)), (int) canvas_height),
                new Rect(0, (int) canvas_y, (int) screen_canvas_width, (int) (canvas_y + canvas_height)), aPaint);
        invalidate(0, (int) canvas_y, (int) screen_canvas_width, (int) (canvas_y + canvas_height));
    }

    private void update_hscroll(boolean to_invalidate) {
        if (hscroll != null) {
            hscroll.update = true;
            if (to_invalidate)
                invalidate((int) hscroll.x, (int) hscroll.y, (int) (hscroll.x + hscroll.width), (int) (hscroll.y + hscroll.height));
        }
    }

    private void update_vscroll(boolean to_invalidate) {
        if (vscroll != null) {
            vscroll.update = true;
            if (to_invalidate)
                invalidate((int) vscroll.x, (int) vscroll.y, (int) (vscroll.x + vscroll.width), (int) (vscroll.y + vscroll.height));
        }
    }

    /**
     * For one row and column range, wipes the cells in scoreBitmap from the background, redraws
     * the notes there without anti-aliasing, and copies the range to mBitmap shifted by the scroll
     * offset. The 0.5 pixel and 1 pixel insets keep the row separator lines out of the copy;
     * columns 5 to 7 at unit_width 20 cover x 99 to 160.
     */
    private void do_one_canvas_update_job(GridJob job) {
        int begin_gx = hscroll != null ? hscroll.value : 0;
        int gxa;
        int gxb, gy;
        gxa = job.ga;
        gxb = job.gb;
        gy = job.gy;

        Canvas canvas = new Canvas();
        canvas.setBitmap(scoreBitmap);
        canvas.drawBitmap(backBitmap,
                new Rect((int) (unit_width * gxa - 0.5f), (int) (unit_div_height * gy + 1),
                        (int) (unit_width * (gxb + 1)), (int) (unit_div_height * gy + unit_height)),
                new Rect((int) (unit_width * gxa - 0.5f), (int) (unit_div_height * gy + 1),
                        (int) (unit_width * (gxb + 1)), (int) (unit_div_height * gy + unit_height)), aPaint);
        mPaint.setAntiAlias(false);
        draw_grids(canvas, gxa, gxb - gxa + 1, gy);
        mPaint.setAntiAlias(true);
        canvas.setBitmap(mBitmap);
        canvas.drawBitmap(scoreBitmap,
                new Rect((int) (unit_width * gxa - 0.5f), (int) (unit_div_height * gy + 1),
                        (int) (unit_width * (gxb + 1)), (int) (unit_div_height * gy + unit_height)),
                new Rect((int) (unit_width * (gxa - begin_gx) - 0.5f), (int) (canvas_y + unit_div_height * gy + 1),
                        (int) (unit_width * (gxb - begin_gx + 1)), (int) (canvas_y + unit_div_height * gy + unit_height)), aPaint);

        // For the bottom row, the toolbar center is redrawn into mBitmap when the range reaches
        // column gwid / 2 - 3 or starts before gwid / 2 + 3.
        if (gy == ghei - 1) {
            if (gxb >= gwid / 2 - 3 || gxa < gwid / 2 + 3) {
                toolbar.draw_center(canvas, mPaint);
            }
        }

        invalidate(
                (int) (unit_width * (gxa - begin_gx) - 0.5f),
                (int) (canvas_y + unit_div_height * gy + 1),
                (int) Math.ceil(unit_width * (gxb - begin_gx + 1)),
                (int) Math.ceil(canvas_y + unit_div_height * gy + unit_height));
    }

    /**
     * Redraws the notes of one row segment, unselected slots first and the selected slot last. A
     * run that fits in the range is drawn as one rounded note; one that runs past the end is drawn
     * cell by cell so its edges match the cells outside that were not wiped. The j += k - 1 step
     * skips the rest of a run already drawn.
     */
    private void draw_grids(Canvas canvas, int gx, int len, int gy) {
        int i;
        for (i = toolbar.n_ins - 1; i >= 0; i--) {
            if (i != toolbar.get_color()) {
                for (int j = 0; j < len; j++) {
                    int k;
                    if (score.note_map[i][gx + j][gy] != 0) {
                        k = 1;
                        while (!score.is_grid_mask_cut(new Point(gx + j + k - 1, gy)) && gx + j + k < score.width && score.note_map[i][gx + j + k][gy] != 0)
                            k++;
                        if (j + k > len) {
                            for (int l = 0; l < k; l++)
                                draw_grid_single_ins(canvas, gx + j + l, gy, i);
                        } else {
                            draw_note_single_ins(canvas, gx + j, k, gy, i, false, 0);
                        }
                        j += k - 1;
                    }
                }
            }
        }
        i = toolbar.get_color();
        for (int j = 0; j < len; j++) {
            int k;
            if (score.note_map[i][gx + j][gy] != 0) {
                k = 1;
                while (!score.is_grid_mask_cut(new Point(gx + j + k - 1, gy)) && gx + j + k < score.width && score.note_map[i][gx + j + k][gy] != 0)
                    k++;
                if (j + k > len) {
                    for (int l = 0; l < k; l++)
                        draw_grid_single_ins(canvas, gx + j + l, gy, i);
                } else {
                    draw_note_single_ins(canvas, gx + j, k, gy, i, false, 0);
                }
                j += k - 1;
            }
        }
    }

    /**
     * Draws one cell for every instrument that has a note there, the selected slot last.
     */
    private void draw_grid(Canvas canvas, int gx, int gy) {
        int i;
        for (i = toolbar.n_ins - 1; i >= 0; i--) {
            if (i != toolbar.get_color() && score.note_map[i][gx][gy] != 0) {
                draw_grid_single_ins(canvas, gx, gy, i);
            }
        }
        i = toolbar.get_color();
        if (score.note_map[i][gx][gy] != 0) {
            draw_grid_single_ins(canvas, gx, gy, i);
        }
    }

    /**
     * A cell can be cut only if it and the next column both hold a note of one instrument; the
     * selected slot is preferred, then the lowest slot index, and -1 means none. The last column
     * can never be cut.
     */
    private int get_ins_cut_grid(int ins, Point g) {
        if (score.note_map[ins][g.x][g.y] != 0 && g.x < swid - 1 && score.note_map[ins][g.x + 1][g.y] != 0)
            return ins;
        else {
            ins = -1;
            for (int i = 0; i < toolbar.n_ins; i++) {
                if (score.note_map[i][g.x][g.y] != 0 && g.x < swid - 1 && score.note_map[i][g.x + 1][g.y] != 0) {
                    ins = i;
                    break;
                }
            }
        }
        return ins;
    }

    /**
     * Fixed alpha 178. Volumes from 128 darken: 255 divides each base channel by about 1.76. Lower
     * volumes blend toward white: 64 gives t of about 0.44, so each channel is 0.56 * 255 + 0.44 *
     * base, and volume 0 is plain white.
     */
    private void set_paint_color(int ins, int vol) {
        if (vol >= 128) {
            float t = (float) Math.pow(vol * 1.0 / 128, 0.82);
            mPaint.setARGB(178, (int) (color_r[ins] * 1f / t), (int) (color_g[ins] * 1f / t), (int) (color_b[ins] * 1f / t));
        } else {
            float t = (float) Math.pow(vol * 1.0 / 128, 1.18);
            mPaint.setARGB(178, (int) ((1 - t) * 0xff + color_r[ins] * t), (int) ((1 - t) * 0xff + color_g[ins] * t), (int) ((1 - t) * 0xff + color_b[ins] * t));
        }
    }

    /**
     * Always true without a scroll bar, since the whole score is then on screen.
     */
    public boolean is_cursor_on_screen() {
        if (hscroll != null)
            if (main.audio.seq.playCursor < hscroll.value || main.audio.seq.playCursor >= hscroll.value + gwid)
                return false;
        return true;
    }

    /**
     * Hit test for a band mp_topbar_btn_width wide centered on the back icon, anywhere in the top
     * bar's height.
     */
    private boolean is_on_back(float mx, float my) {
        if (my > mp_topbar_height)
            return false;
        else if (mx < mp_topbar_back_cx - mp_topbar_btn_width / 2)
            return false;
        else if (mx > mp_topbar_back_cx + mp_topbar_btn_width / 2)
            return false;
        else
            return true;
    }

    /**
     * Hits anywhere in the top bar to the right of the done button's left edge, up to the screen
     * edge.
     */
    private boolean is_on_done(float mx, float my) {
        if (my > mp_topbar_height)
            return false;
        else if (mx < mp_topbar_done_cx - mp_topbar_btn_width / 2)
            return false;
        return true;
    }

    private boolean is_on_title(float mx, float my) {
        return mp_topbar_title_rect.contains(mx, my);
    }

    /**
     * Returns -1 or 1 only while that direction can still scroll. The hit box is three arrow radii
     * wide from arrow_x and 1.5 radii tall around the score's middle, larger than the drawn
     * circle.
     */
    private int is_on_arrow(float mx, float my) {
        int on_arrow = 0;
        if (hscroll != null) {
            float ra = arrow_radius * 1.5f;
            if (!hscroll.is_min() && arrow_x <= mx && mx < arrow_x + 2 * ra &&
                    canvas_y + canvas_height / 2 - ra / 2 <= my && my < canvas_y + canvas_height / 2 + ra / 2)
                on_arrow = -1;
            else if (!hscroll.is_max() && screen_canvas_width - arrow_x - 2 * ra <= mx && mx < screen_canvas_width - arrow_x &&
                    canvas_y + canvas_height / 2 - ra / 2 <= my && my < canvas_y + canvas_height / 2 + ra / 2)
                on_arrow = 1;
        }
        return on_arrow;
    }

    /**
     * Icons and texture are made in the allocate methods, scaled by sr through load_icon.
     */
    private Bitmap arrow_forward_bitmap;
    private Bitmap arrow_rewind_bitmap;
    private Bitmap back_icon_bitmap;
    private Bitmap canvas_back_bitmap;

    /**
     * Each arrow is drawn only while that direction can scroll: a white disc, a green ring, the
     * icon, and while held a solid ring plus a white veil over the icon. Style is reset to FILL at
     * the end for the next user of mPaint.
     */
    private void draw_arrow(Canvas canvas) {
        if (hscroll != null) {
            if (!hscroll.is_min()) {
                mPaint.setARGB(on_arrow == -1 ? 255 : 191, 255, 255, 255);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(arrow_x + arrow_radius, canvas_y + canvas_height / 2, arrow_radius, mPaint);
                if (on_arrow == -1) mPaint.setARGB(255, 0x9f, 0xbf, 0x9f);
                else mPaint.setARGB(127, 0x9f, 0xbf, 0x9f);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(arrow_lw);
                canvas.drawCircle(arrow_x + arrow_radius, canvas_y + canvas_height / 2, arrow_radius, mPaint);
                mPaint.setARGB(255, 255, 255, 255);
                canvas.drawBitmap(arrow_rewind_bitmap, arrow_x + arrow_radius - arrow_rewind_bitmap.getWidth() * 0.54f, canvas_y + canvas_height / 2 - arrow_rewind_bitmap.getHeight() / 2, mPaint);
                if (on_arrow == -1) {
                    mPaint.setARGB(191, 255, 255, 255);
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(arrow_x + arrow_radius, canvas_y + canvas_height / 2, arrow_radius - arrow_lw, mPaint);
                    mPaint.setARGB(255, 255, 255, 255);
                }
            }
            if (!hscroll.is_max()) {
                mPaint.setARGB(on_arrow == 1 ? 255 : 191, 255, 255, 255);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(screen_canvas_width - arrow_x - arrow_radius, canvas_y + canvas_height / 2, arrow_radius, mPaint);
                if (on_arrow == 1) mPaint.setARGB(255, 0x9f, 0xbf, 0x9f);
                else mPaint.setARGB(127, 0x9f, 0xbf, 0x9f);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(arrow_lw);
                canvas.drawCircle(screen_canvas_width - arrow_x - arrow_radius, canvas_y + canvas_height / 2, arrow_radius, mPaint);
                mPaint.setARGB(255, 255, 255, 255);
                canvas.drawBitmap(arrow_forward_bitmap, screen_canvas_width - arrow_x - arrow_radius - arrow_forward_bitmap.getWidth() * 0.46f, canvas_y + canvas_height / 2 - arrow_forward_bitmap.getHeight() / 2, mPaint);
                if (on_arrow == 1) {
                    mPaint.setARGB(191, 255, 255, 255);
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(screen_canvas_width - arrow_x - arrow_radius, canvas_y + canvas_height / 2, arrow_radius - arrow_lw, mPaint);
                    mPaint.setARGB(255, 255, 255, 255);
                }
            }
            mPaint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Translucent white strip over one score column, drawn in screen coordinates against the
     * current scroll offset.
     */
    private void draw_highlight(Canvas canvas, int gx) {
        int begin_gx = hscroll != null ? hscroll.value : 0;
        mPaint.setARGB(178, 255, 255, 255);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(
                unit_width * (gx - begin_gx), canvas_y + 1,
                unit_width * (gx - begin_gx + 1), canvas_y + canvas_height,
                mPaint);
    }

    /**
     * Like draw_note_single_ins but on the screen canvas, with canvas_y added and gx relative to
     * the page; the volume lookup adds the scroll offset back. With level at most 127, the frame
     * fill reaches alpha 215 and the border 254.
     */
    private void draw_note_single_ins_tour(Canvas canvas, int gx, int l, int gy, int ins, boolean frame, int level) {
        if (frame) {
            mPaint.setARGB((int) (1.7f * level), 255, 255, 255);
            draw_curve_rectangle(canvas, mPaint.getColor(),
                    gx * unit_width, canvas_y + unit_div_height * gy + 2,
                    (gx + l) * unit_width, canvas_y + unit_div_height * gy + unit_height,
                    grid_cr, true, true);
            mPaint.setARGB(level * 2, 0x5f, 0x5f, 0x5f);
            draw_curve_rectangle_border(canvas, mPaint.getColor(),
                    gx * unit_width, canvas_y + unit_div_height * gy + 2,
                    (gx + l) * unit_width, canvas_y + unit_div_height * gy + unit_height,
                    grid_cr, grid_border_lw, true, true);
        } else {
            set_paint_color(ins, score.note_map[ins][gx + (hscroll != null ? hscroll.value : 0)][gy]);
            draw_curve_rectangle(canvas, mPaint.getColor(),
                    gx * unit_width, canvas_y + unit_div_height * gy + 2,
                    (gx + l) * unit_width, canvas_y + unit_div_height * gy + unit_height,
                    grid_cr, true, true);
        }
    }

    /**
     * Draws a whole note of l cells in score-bitmap coordinates, starting 2 pixels below the row
     * top; a frame is a white fill with a grey border, otherwise the fill color comes from the
     * cell's volume.
     */
    private void draw_note_single_ins(Canvas canvas, int gx, int l, int gy, int ins, boolean frame, float y_offset) {
        if (frame) {
            mPaint.setARGB(0xff, 255, 255, 255);
            draw_curve_rectangle(canvas, mPaint.getColor(),
                    gx * unit_width, unit_div_height * gy + y_offset + 2,
                    (gx + l) * unit_width, unit_div_height * gy + y_offset + unit_height,
                    grid_cr, true, true);
            mPaint.setARGB(0xff, 0x5f, 0x5f, 0x5f);
            draw_curve_rectangle_border(canvas, mPaint.getColor(),
                    gx * unit_width, unit_div_height * gy + y_offset + 2,
                    (gx + l) * unit_width, unit_div_height * gy + y_offset + unit_height,
                    grid_cr, grid_border_lw, true, true);
        } else {
            set_paint_color(ins, score.note_map[ins][gx][gy]);
            draw_curve_rectangle(canvas, mPaint.getColor(),
                    gx * unit_width, unit_div_height * gy + y_offset + 2,
                    (gx + l) * unit_width, unit_div_height * gy + y_offset + unit_height,
                    grid_cr, true, true);
        }
    }

    /**
     * Rounds a side only at the start or end of a run, a cut ending the run on the right. Colors
     * come from the run's first cell, so a note drawn cell by cell matches one drawn whole; the
     * right edge of a run's last cell is pulled in by one pixel.
     */
    private void draw_grid_single_ins(Canvas canvas, int gx, int gy, int ins) {
        boolean curvy_on_left = gx == 0 || score.note_map[ins][gx - 1][gy] == 0 || score.cut[ins][gx - 1][gy];
        boolean curvy_on_right = gx == swid - 1 || score.note_map[ins][gx + 1][gy] == 0 || score.cut[ins][gx][gy];
        set_paint_color(ins, curvy_on_left ? score.note_map[ins][gx][gy] : get_grid_vol(gx, gy, ins));

        draw_curve_rectangle(canvas, mPaint.getColor(),
                gx * unit_width, unit_div_height * gy + 2,
                (gx + 1) * unit_width - (curvy_on_right ? 1 : 0), unit_div_height * gy + unit_height,
                grid_cr, curvy_on_left, curvy_on_right);
    }

    /**
     * Walks left until an empty cell, a cut, or column 0, and returns the volume of the run's
     * first cell; with cells 3 to 6 filled, asking for 6 returns cell 3's volume.
     */
    private int get_grid_vol(int gx, int gy, int ins) {
        int i = 1;
        while (gx - i >= 0 && !score.cut[ins][gx - i][gy] && score.note_map[ins][gx - i][gy] != 0)
            i++;
        return score.note_map[ins][gx - i + 1][gy];
    }

    /**
     * With both ends rounded it draws a round rect inset by half a border; otherwise it uses a
     * RoundRectShape whose eight radii come in pairs for top-left, top-right, bottom-right and
     * bottom-left corners, zeroing pairs 0-1 and 6-7 for a square left side and pairs 2-5 for a
     * square right side.
     */
    private void draw_curve_rectangle(Canvas canvas, int color,
                                      float left, float top, float right, float bottom, float r,
                                      boolean curvy_on_left, boolean curvy_on_right) {
        if (curvy_on_left && curvy_on_right) {
            mPaint.setColor(color);
            canvas.drawRoundRect(left + grid_border_lw / 2, top + grid_border_lw / 2,
                    right - grid_border_lw / 2, bottom - grid_border_lw / 2,
                    r, r, mPaint);
        } else {
            float[] outerR = new float[8];
            for (int i = 0; i < 8; i++) outerR[i] = r;
            if (!curvy_on_left) {
                outerR[7] = 0;
                outerR[6] = 0;
                outerR[1] = 0;
                outerR[0] = 0;
            }
            if (!curvy_on_right) {
                outerR[5] = 0;
                outerR[4] = 0;
                outerR[3] = 0;
                outerR[2] = 0;
            }
            ShapeDrawable d = new ShapeDrawable(new RoundRectShape(outerR, null, null));
            d.setBounds((int) left, (int) top, (int) right, (int) bottom);
            d.getPaint().setColor(color);
            d.draw(canvas);
        }
    }

    /**
     * Stroke version of draw_curve_rectangle using the same corner radius layout; both paths put
     * the style back to FILL after drawing.
     */
    private void draw_curve_rectangle_border(Canvas canvas, int color,
                                             float left, float top, float right, float bottom,
                                             float r, float lw,
                                             boolean curvy_on_left, boolean curvy_on_right) {
        if (curvy_on_left && curvy_on_right) {
            mPaint.setColor(color);
            mPaint.setStrokeWidth(lw);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(left + lw / 2, top + lw / 2, right - lw / 2, bottom - lw / 2, r, r, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
        } else {
            float[] outerR = new float[8];
            for (int i = 0; i < 8; i++) outerR[i] = r;
            if (!curvy_on_left) {
                outerR[7] = 0;
                outerR[6] = 0;
                outerR[1] = 0;
                outerR[0] = 0;
            }
            if (!curvy_on_right) {
                outerR[5] = 0;
                outerR[4] = 0;
                outerR[3] = 0;
                outerR[2] = 0;
            }
            ShapeDrawable d = new ShapeDrawable(new RoundRectShape(outerR, null, null));
            d.setBounds((int) (lw / 2 + left), (int) (lw / 2 + top), (int) (right - lw / 2), (int) (bottom - lw / 2));
            d.getPaint().setColor(color);

            d.getPaint().setStyle(Paint.Style.STROKE);
            d.getPaint().setStrokeWidth(lw);
            d.draw(canvas);
            d.getPaint().setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Opens a horizontal progress dialog with the given maximum; the UPDATE loop advances it from
     * the play cursor and closes it when export ends.
     */
    public void openProgressDialog(int max) {

        maxProgress = max;

        mProgressDialog = new ProgressDialog(main);
        mProgressDialog.setTitle(main.getString(R.string.export_progress_title));
        mProgressDialog.setProgress(0);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(max);
        mProgressDialog.show();
    }

    public GameRecord game_record;

    /**
     * Restarts the tour from its beginning, clearing the edited-during-tour flag, and fades the
     * overlay in.
     */
    private void on_info() {
        on_tour_edited = false;
        tour.start();
        animateTour();
        invalidate();
    }

    /**
     * Finishes the activity with RESULT_CANCELED and an empty result intent.
     */
    private void go_back() {
        Intent returnIntent = new Intent();
        main.setResult(Activity.RESULT_CANCELED, returnIntent);
        main.finish();
    }

    private void to_record_audio() {
        if (main.audio.is_recording)
            main.audio.end_recording();
        else
            main.audio.start_recording();
    }

    /**
     * Animates tour_alpha_level from 0 to 127 over 660 ms at a constant rate, invalidating on
     * every frame.
     */
    private void animateTour() {
        ValueAnimator mask_level_animator = ValueAnimator.ofInt(0, 127);
        mask_level_animator.setDuration(600 + 60);
        mask_level_animator.setInterpolator(new LinearInterpolator());
        mask_level_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                tour_alpha_level = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        mask_level_animator.start();
    }

    /**
     * Asks for confirmation only when the score is both non-blank and edited; otherwise leaves at
     * once.
     */
    private void to_go_back() {
        if (!score.is_blank() && score.is_edited()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(main);
            builder.setMessage(main.getString(R.string.confirm_exit_edited_message));
            builder.setTitle(main.getString(R.string.confirm_exit_edited_title));
            builder.setPositiveButton(main.getString(R.string.confirm_exit_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    go_back();
                }
            });
            builder.setNegativeButton(main.getString(R.string.confirm_exit_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    main.hideSystemUI();
                    hide_menu();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    hide_menu();
                    main.hideSystemUI();
                }
            });
            builder.show();
        } else
            go_back();
    }

    /**
     * Both OK and cancel finish the activity with RESULT_OK and a "quit" extra set to "true", so
     * the user cannot continue with bitmaps that failed to allocate.
     */
    private void out_of_memory() {
        if (debug) Log.v(TAG, "not enough memory exception caught in canvas");
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setMessage(main.getString(R.string.out_of_memory_message));
        builder.setTitle(main.getString(R.string.out_of_memory_title));
        builder.setIcon(R.drawable.ic_info_black_18dp);
        builder.setPositiveButton(main.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("quit", "true");
                main.setResult(Activity.RESULT_OK, returnIntent);
                main.finish();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("quit", "true");
                main.setResult(Activity.RESULT_OK, returnIntent);
                main.finish();
            }
        });
        builder.show();
    }

    /**
     * Yes switches back to the pen, clears the score, resets the edited state so the top bar shows
     * "?" again, and sends ERASEALL to connected peers.
     */
    public void confirm_erase_all() {
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setMessage(R.string.confirm_erase_question);
        builder.setTitle(R.string.confirm_erase_title);
        builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                toolbar.set_active_tool_to_pen();
                score.clear(false);
                is_edited = false;
                draw_top_bar(mCanvas);
                main.network_manager.sync_command("ERASEALL");
                hide_menu();
            }
        });
        builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                main.hideSystemUI();
                hide_menu();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                hide_menu();
                main.hideSystemUI();
            }
        });
        builder.show();
    }

    /**
     * Full display size including system bars: getRealMetrics from API 17, the hidden raw size
     * methods found by reflection on API 14 to 16, and the plain size, which may leave out
     * decorations, otherwise or if reflection fails.
     */
    @SuppressLint("NewApi")
    private Point getRealMetrics() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int mWidthPixels;
        int mHeightPixels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            mWidthPixels = realMetrics.widthPixels;
            mHeightPixels = realMetrics.heightPixels;

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");

                mWidthPixels = (Integer) mGetRawW.invoke(display);
                mHeightPixels = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                mWidthPixels = display.getWidth();
                mHeightPixels = display.getHeight();
                Log.e("Display Info", "Couldn't use reflection to get the real display metrics.");
            }
        } else {
            mWidthPixels = display.getWidth();
            mHeightPixels = display.getHeight();
        }

        return new Point(mWidthPixels, mHeightPixels);
    }

    /**
     * Ignores the passed size and uses the display size, the real size from API 19, swapped to
     * match is_portrait, so 1080 by 1920 in landscape becomes 1920 by 1080. Layout and bitmaps are
     * rebuilt only when this differs from the current mBitmap; the old image is copied into the
     * new one so the screen is not blank before the next redraw.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int curW = mBitmap != null ? mBitmap.getWidth() : 0;
        int curH = mBitmap != null ? mBitmap.getHeight() : 0;

        Point real_size = getRealMetrics();
        Display display = main.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int asw = 0;
        int ash = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            asw = real_size.x;
            ash = real_size.y;
        } else {
            asw = size.x;
            ash = size.y;
        }

        int t;
        if ((!is_portrait && ash > asw) || ((is_portrait && asw > ash))) {
            t = asw;
            asw = ash;
            ash = t;
        }

        if (curW != asw || curH != ash) {
            scaled_down = false;

            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            // The diagonal in inches is only logged.
            double x = Math.pow(asw / dm.xdpi, 2);
            double y = Math.pow(ash / dm.ydpi, 2);
            double screen_inches = Math.sqrt(x + y);
            if (debug)
                Log.v(TAG, "Screen size: " + screen_inches + "in: " + asw + "x" + ash);

            allocateScreen(asw, ash);

            try {
                Bitmap newBitmap = Bitmap.createBitmap(asw, ash, Bitmap.Config.RGB_565);
                Canvas newCanvas = new Canvas();
                newCanvas.setBitmap(newBitmap);

                if (mBitmap != null) {
                    newCanvas.drawBitmap(mBitmap, 0, 0, null);
                }
                mBitmap = newBitmap;
                mCanvas = newCanvas;
            } catch (OutOfMemoryError e) {
                out_of_memory();
            }

            invalidate();
            // Every reallocation checks the pref, so the tour starts on first use until it has
            // been finished or cancelled.
            start_tour();

        }
    }

    private void start_tour() {
        boolean tour_given = main.file_manager.get_pref("main_tour_given", false);
        if (!tour_given)
            on_info();
    }

    public void shrink_score() {
        score.shrink_score();
    }

    /**
     * Rebuilds only when a dimension changes, and gw of -1 keeps the visible width. The old
     * background and score bitmaps are recycled, the layout recomputed, and new full-width bitmaps
     * allocated; an allocation failure opens the out-of-memory dialog.
     */
    public void set_score_size(int w, int h, int gw, int gh) {
        if (debug) Log.v(TAG, "set_score_size(" + w + "x" + h + ")");

        if (shei != h || ghei != gh || swid != w || (gw != -1 && gwid != gw)) {
            if (backBitmap != null) backBitmap.recycle();
            if (scoreBitmap != null) scoreBitmap.recycle();
            scoreBitmap = backBitmap = null;

            score.adjust_size(w, h);
            shei = h;
            ghei = gh;
            swid = w;
            if (gw != -1)
                gwid = gw;

            allocate_screen_score();
            if (debug) Log.v(TAG, "canvas size needed: " + canvas_width + "x" + canvas_height);

            try {
                backBitmap = Bitmap.createBitmap((int) Math.ceil(canvas_width), (int) Math.ceil(canvas_height), Bitmap.Config.RGB_565);
                scoreBitmap = Bitmap.createBitmap((int) Math.ceil(canvas_width), (int) Math.ceil(canvas_height), Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError e) {
                out_of_memory();
            }
        }
    }

    /**
     * The x test uses the full score width, so it only limits the right side when the score fits
     * the screen.
     */
    private boolean on_canvas(float x, float y) {
        return x >= 0 && x < canvas_width && y >= canvas_y && y < canvas_y + canvas_height;
    }

    /**
     * Off-score points give (-1, -1); raw ignores the scroll offset, and game mode may snap to a
     * nearby masked cell.
     */
    private Point within_score(float x, float y, boolean raw) {
        Point g;
        if (!on_canvas(x, y))
            g = new Point(-1, -1);
        else if (game_mode)
            g = xy2gridxy_game(x, y, raw);
        else
            g = xy2gridxy(x, y, raw);
        return g;
    }

    /**
     * Always adds the scroll offsets and clamps into the score, so a point left of or above the
     * page maps to the page's first column or row.
     */
    private Point within_score_cut(float x, float y) {
        int begin_gx = hscroll != null ? hscroll.value : 0;
        int begin_gy = vscroll != null ? vscroll.value : 0;

        int gx = (int) (x / unit_width) + begin_gx;
        int gy = (int) ((y - canvas_y) / unit_div_height) + begin_gy;

        if (gx < begin_gx) gx = begin_gx;
        if (gy < begin_gy) gy = begin_gy;

        if (gx >= swid) gx = swid - 1;
        if (gy >= shei) gy = shei - 1;

        return new Point(gx, gy);
    }

    /**
     * Maps like xy2gridxy, then if the cell is not masked looks for a masked neighbour on the side
     * of the cell the finger is nearer: left, up, right, down, then the four diagonals, first
     * match wins. With dx 0.3, the left neighbour is tried before the others; at exactly 0.5 both
     * sides qualify.
     */
    private Point xy2gridxy_game(float x, float y, boolean raw) {
        int begin_gx = (raw || hscroll == null) ? 0 : hscroll.value;
        int begin_gy = (raw || vscroll == null) ? 0 : vscroll.value;

        int gx = (int) (x / unit_width) + begin_gx;
        int gy = (int) ((y - canvas_y) / unit_div_height) + begin_gy;

        if (gx < begin_gx) gx = begin_gx;
        if (gy < begin_gy) gy = begin_gy;

        if (gx >= swid) gx = swid - 1;
        if (gy >= shei) gy = shei - 1;

        Point g;
        if (score.is_grid_masked(gx, gy))
            g = new Point(gx, gy);
        else {
            float dx = x / unit_width + begin_gx - gx;
            float dy = (y - canvas_y) / unit_div_height + begin_gy - gy;

            // check if there is a masked grid on the nearby rect and return it
            if (dx <= 0.5 && gx > begin_gx && score.is_grid_masked(gx - 1, gy))
                g = new Point(gx - 1, gy);
            else if (dy <= 0.5 && gy > begin_gy && score.is_grid_masked(gx, gy - 1))
                g = new Point(gx, gy - 1);
            else if (dx >= 0.5 && gx < swid - 1 && score.is_grid_masked(gx + 1, gy))
                g = new Point(gx + 1, gy);
            else if (dy >= 0.5 && gy < shei - 1 && score.is_grid_masked(gx, gy + 1))
                g = new Point(gx, gy + 1);
            else if (dx <= 0.5 && gx > begin_gx && dy <= 0.5 && gy > begin_gy && score.is_grid_masked(gx - 1, gy - 1))
                g = new Point(gx - 1, gy - 1);
            else if (dx <= 0.5 && gx > begin_gx && dy >= 0.5 && gy < shei - 1 && score.is_grid_masked(gx - 1, gy + 1))
                g = new Point(gx - 1, gy + 1);
            else if (dx >= 0.5 && gx < swid - 1 && dy <= 0.5 && gy > begin_gy && score.is_grid_masked(gx + 1, gy - 1))
                g = new Point(gx + 1, gy - 1);
            else if (dx >= 0.5 && gx < swid - 1 && dy >= 0.5 && gy < shei - 1 && score.is_grid_masked(gx + 1, gy + 1))
                g = new Point(gx + 1, gy + 1);
            else
                g = new Point(gx, gy);
        }
        return g;
    }

    /**
     * x 105 with unit_width 20 and scroll value 10 gives column 5 + 10 = 15; results are clamped
     * to the page's first cell and the score's last.
     */
    private Point xy2gridxy(float x, float y, boolean raw) {
        int begin_gx = (raw || hscroll == null) ? 0 : hscroll.value;
        int begin_gy = (raw || vscroll == null) ? 0 : vscroll.value;

        int gx = (int) (x / unit_width) + begin_gx;
        int gy = (int) ((y - canvas_y) / unit_div_height) + begin_gy;

        if (gx < begin_gx) gx = begin_gx;
        if (gy < begin_gy) gy = begin_gy;

        if (gx >= swid) gx = swid - 1;
        if (gy >= shei) gy = shei - 1;

        return new Point(gx, gy);
    }

    public void set_keyboard_type(boolean is_keypad) {
        keyboard_view.set_keyboard_type(is_keypad);
        invalidate();
    }

    public void update_keyboard() {
        invalidate();
    }

    /**
     * The sequencer turns the tempo ratio into beats per minute, which is stored in the score.
     */
    public void set_tempo(float tempo_r) {
        float bpm = main.audio.seq.set_tempo(tempo_r);
        score.set_tempo(bpm);
    }

    public void set_inst_img(String[] inst_img, int nIns) {
        instrument_box.set_inst_img(inst_img, nIns);
    }

    /**
     * Looks up the wavetable instrument assigned to each color slot, in slot order.
     */
    public Instrument[] get_instruments() {
        Instrument[] ins = new Instrument[score.n_ins];
        int id;
        for (int k = 0; k < score.n_ins; k++) {
            id = toolbar.instruments[k];
            ins[k] = main.audio.syn.wavetable.ins[id];
        }
        return ins;
    }

    public Instrument get_instrument(int k) {
        int ins_id = toolbar.instruments[k];
        return main.audio.syn.wavetable.ins[ins_id];
    }

    public boolean switch_game_mode() {
        if (game_mode) end_game_mode();
        else to_game_mode();
        return game_mode;
    }

    /**
     * Builds the mask from the notes only when none was loaded, then rebuilds the image; switching
     * back hands the end of game mode to the score before redrawing.
     */
    public void to_game_mode() {
        game_mode = true;
        menu.update_menu();
        toolbar.toolset = MPToolbarN.Toolset.Game;
        if (!score.has_loaded_mask)
            score.to_game_mode();
        redraw_canvas();
    }

    public void end_game_mode() {
        game_mode = false;
        menu.update_menu();
        toolbar.toolset = MPToolbarN.Toolset.Canvas;
        score.end_game_mode();
        redraw_canvas();
    }

    /**
     * Drains the server queue, then the client queue; an exception from one message is printed and
     * the loop goes on with the next.
     */
    public void process_network_queue() {
        while (main.network_manager.server != null && !main.network_manager.server.inc_message.isEmpty()) {
            try {
                String msg = main.network_manager.server.inc_message.remove();
                parse_network_message(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        while (main.network_manager.client != null && !main.network_manager.client.inc_message.isEmpty()) {
            try {
                String msg = main.network_manager.client.inc_message.remove();
                parse_network_message(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Messages are plain keywords or colon-separated fields. Toggles such as PLAYALL and LOOP act
     * only when the state actually changes, saving a redundant toolbar repaint. SCORE and
     * SCORENEXT load the embedded JSON; SCORENEXT re-initialises notes instead of stopping
     * playback.
     */
    public void parse_network_message(String msg) {
        Log.v(TAG, "parse_network_message:" + msg);
        if (msg.equals("NEW"))
            notify_client_join(main.network_manager.server.client_ip);
        else if (msg.equals("PLAY"))
            toolbar.play();
        else if (msg.equals("STOP"))
            toolbar.stop();
        else if (msg.equals("DISCONNECT"))
            main.network_manager.disconnect();
        else if (msg.startsWith("SCORE:") || msg.startsWith("SCORENEXT:")) {
            score.template_id = null;  // the template comes from the JSON alone: "" would match the empty filename
            score.load_from_json(msg.substring(msg.indexOf(':') + 1), "");
            if (game_mode || score.has_loaded_mask)
                to_game_mode();
            update_score();
            if (msg.startsWith("SCORENEXT:"))
                score.init_notes(-1);
            else
                toolbar.stop();
        }
        else if (msg.equals(""))
            return;
        else if (msg.equals("PLAYALL") && !toolbar.play_all) {
            toolbar.play_all = true;
            toolbar.update_toolset = true;
            invalidate(0, mp_toolbar_y, screen_width, mp_toolbar_y + mp_toolbar_height);
        } else if (msg.equals("!PLAYALL") && toolbar.play_all) {
            toolbar.play_all = false;
            toolbar.update_toolset = true;
            invalidate(0, mp_toolbar_y, screen_width, mp_toolbar_y + mp_toolbar_height);
        } else if (msg.equals("LOOP") && !toolbar.is_looping) {
            toolbar.is_looping = true;
            toolbar.update_toolset = true;
            invalidate(0, mp_toolbar_y, screen_width, mp_toolbar_y + mp_toolbar_height);
        } else if (msg.equals("!LOOP") && toolbar.is_looping) {
            toolbar.is_looping = false;
            toolbar.update_toolset = true;
            invalidate(0, mp_toolbar_y, screen_width, mp_toolbar_y + mp_toolbar_height);
        } else if (msg.startsWith("SETTEMPO:")) {
            String[] token = msg.split(":");
            try {
                // The tempo field is parsed as a double, set as both current and target toolbar
                // tempo, and applied to the sequencer.
                toolbar.tempo_r = toolbar.to_set_tempo_r = (float) (Double.parseDouble(token[1].trim()));
                main.canvasView.set_tempo(toolbar.tempo_r);
                toolbar.update_center = true;
                invalidate(0, mp_toolbar_y, screen_width, mp_toolbar_y + mp_toolbar_height);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (msg.startsWith("SETSCALE:")) {
            String[] ss = msg.split(":");
            try {
                int mode_id = Integer.parseInt(ss[1]);
                // The field is an index into the ScaleMode values; a bad index throws and is
                // caught below.
                score.set_mode(PaintScore.ScaleMode.values()[mode_id]);
                redraw_canvas();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (msg.startsWith("CHANGENOTESHIFT:")) {
            String[] ss = msg.split(":");
            try {
                int shift = Integer.parseInt(ss[1]);
                score.change_note_shift(shift, false);
                redraw_canvas();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (msg.startsWith("CHANGEKEYSHIFT:")) {
            String[] ss = msg.split(":");
            try {
                int shift = Integer.parseInt(ss[1]);
                score.change_key_shift(shift, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (msg.startsWith("SETINST:")) {
            // Fields are slot, new instrument id and old instrument id; notes already scheduled
            // are updated only while playing.
            String[] token = msg.split(":");
            try {
                int sel_ins = Integer.parseInt(token[1]);
                int inst_id = Integer.parseInt(token[2]);
                int old_inst_id = Integer.parseInt(token[3]);
                toolbar.set_instrument(sel_ins, inst_id);
                toolbar.update_instrument = true;
                invalidate(0, mp_toolbar_y, screen_width, mp_toolbar_y + mp_toolbar_height);
                if (main.audio.seq.isPlaying) {
                    score.update_notes_change_instrument(old_inst_id, inst_id, sel_ins);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (msg.startsWith("SWITCHINST:")) {
            // Fields are old instrument id, selected slot, new instrument id and dragged slot; the
            // two slots swap instruments.
            String[] token = msg.split(":");
            try {
                int old_inst_id = Integer.parseInt(token[1]);
                int sel_ins = Integer.parseInt(token[2]);
                int inst_id = Integer.parseInt(token[3]);
                int drag_item = Integer.parseInt(token[4]);
                toolbar.set_instrument(sel_ins, inst_id);
                toolbar.set_instrument(drag_item, old_inst_id);
                toolbar.update_instrument = true;
                invalidate(0, mp_toolbar_y, screen_width, mp_toolbar_y + mp_toolbar_height);
                if (main.audio.seq.isPlaying) {
                    score.update_notes_switch_instrument(old_inst_id, sel_ins, inst_id, drag_item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (msg.startsWith("ADDGRID:")) {
            String[] token = msg.split(":");
            try {
                int ins = Integer.parseInt(token[1]);
                int gx = Integer.parseInt(token[2]);
                int gy = Integer.parseInt(token[3]);
                int p = Integer.parseInt(token[4]);
                boolean is_down = token[5].equals("T");
                Instrument inst = main.audio.syn.wavetable.ins[toolbar.instruments[ins]];
                score.add_grid(ins, inst, new Point(gx, gy), p, is_down, false);
                do_canvas_update_job();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (msg.startsWith("ERASEGRID:")) {
            String[] token = msg.split(":");
            try {
                int ins = Integer.parseInt(token[1]);
                int gx = Integer.parseInt(token[2]);
                int gy = Integer.parseInt(token[3]);
                boolean ins_only = token[4].equals("T");
                score.erase_grid(ins, new Point(gx, gy), ins_only, false);
                do_canvas_update_job();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (msg.startsWith("CUTGRID:")) {
            String[] token = msg.split(":");
            try {
                int ins = Integer.parseInt(token[1]);
                int gx = Integer.parseInt(token[2]);
                int gy = Integer.parseInt(token[3]);
                score.cut_grid(ins, new Point(gx, gy), false);
                do_canvas_update_job();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (msg.equals("ERASEALL")) {
            score.clear(false);
        }
    }

    /**
     * Scales a drawable by sr times r: a 64 pixel icon with sr 1.5 and r 0.75 becomes 72 pixels.
     */
    private Bitmap load_icon(int id, float r) {
        Bitmap b_src = BitmapFactory.decodeResource(main.getResources(), id);
        int width = b_src.getWidth();
        int height = b_src.getHeight();
        return Bitmap.createScaledBitmap(b_src, (int) (sr * r * width), (int) (sr * r * height), true);
    }

    public boolean is_play_all() {
        return toolbar.play_all;
    }

    public boolean is_looping() {
        return toolbar.is_looping;
    }

    public int get_gwid() {
        return gwid;
    }

    public int get_ghei() {
        return ghei;
    }

    public int get_swid() {
        return swid;
    }

    public int get_shei() {
        return shei;
    }

    /**
     * One auto-scroll step moves two columns in the arrow's direction. A run of gwid / 2 columns
     * takes gwid / 4 steps; if the arrow is still held when it runs out, a new run starts at the
     * faster 5 ms rate instead of 7 ms. Reaching the scroll limit ends the run and clears
     * on_arrow.
     */
    private void hscroll_tick() {
        if (on_arrow_step != 0) {
            boolean to_scroll = hscroll.set_value(hscroll.value + on_arrow + on_arrow);
            if (to_scroll) {
                on_arrow_step -= 2;
                if (on_arrow_step <= 0 && touch_down_on_arrow != -1) {
                    on_arrow_step = gwid / 2;
                    touch_down_on_arrow = 2;
                }
                update_hscroll(true);
                scroll_score();
            } else
                on_arrow_step = 0;

            if (on_arrow_step > 0)
                mHandler.sendMessageDelayed(mHandler.obtainMessage(SCROLL_MSG), touch_down_on_arrow == 2 ? 5 : 7);
            else
                on_arrow = 0;
        }
    }
}
