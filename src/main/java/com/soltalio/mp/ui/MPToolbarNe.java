/*
 * Draws a toolbar strip that starts at vertical offset y and handles touches on it. The strip
 * holds pen and eraser buttons, play and loop buttons, a tempo slider and eight instrument slots.
 * setup must run first: it stores the geometry, sets the tempo on the canvas view, then computes
 * every position from fixed ratios and loads scaled bitmaps for either portrait or landscape.
 * load_instruments must run before any drawing, because draw_instruments reads inst_bm.
 * onTouchEvent hit-tests with the get_*_bound rectangles, which use the same layout fields as the
 * draw methods, and records results in active_tool_index, active_instrument, the tempo fields and
 * the public update_* flags. A Handler posts delayed messages to tell taps from long presses, and
 * tempo and loop changes are also sent as text commands through the network manager.
 */
package com.soltalio.mp.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.soltalio.mp.R;
import com.soltalio.mp.activity.MainActivity;
import com.soltalio.mp.synthesizer.Instrument;
import com.soltalio.mp.util.Global;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * Every position, size and bitmap is zero or null until setup has run, so no draw or touch method
 * may be called before it.
 */
public class MPToolbarNe {
    private static final String TAG = "MyMP.Toolbar";
    // toolbar buttons
    
    public enum Tools {
        /**
         * Ordinals index tool_cx, tool_cy, tool_w_touch, the tool bitmap arrays and the
         * four-element ratio arrays, and they equal the t_id values returned by is_on_tool, so the
         * order must match all of those.
         */
        Pen,
        Eraser,
        Play,
        Loop
    }

    /**
     * Fixes the lengths of instruments, inst_bm and both mask arrays; load_instruments reads
     * exactly this many entries from its list.
     */
    public final int n_ins = 8;       // number of instruments on the toolbar
    private MainActivity main;

    /**
     * Gates verbose logging only; it changes no behaviour.
     */
    private boolean debug = false;

    // Global settings -----
    private int y;           // toolbar's vertical strt point
    private int width;       // toolbar width
    private int height;      // toolbar height
    /**
     * Set in setup to y + height; the portrait layout divides it by width to detect a 1.6 aspect
     * ratio.
     */
    private int screen_height;

    /**
     * Milliseconds a press on play may last and still count as a tap; after that, TIMEOUT_MSG
     * moves click_pending to Timeout, so the release no longer starts or stops playback.
     */
    private static final int TAP_TIMEOUT_THRESHOLD = 250;
    /**
     * Milliseconds a finger must stay on the eraser or on play before that button's long-press
     * action fires.
     */
    private static final int LONGCLICK_TIMEOUT_THRESHOLD = 600;

    /**
     * Horizontal pixel distance from drag_x beyond which a pending play tap becomes Move and no
     * longer acts on release.
     */
    private int move_threshold = 50;

    // tools - pos (px)
    private float[] tool_cx;				// center x coordinates for tools
    /**
     * Like tool_cx, these are offsets relative to the toolbar; every draw and hit-test adds y to
     * them.
     */
    private float[] tool_cy;				// center y coornidates
    /**
     * Side of each tool's square hit area, equal to its on-bitmap width times a per-tool ratio.
     */
    private float[] tool_w_touch;		// touchable width

    /**
     * Drives the filled part of the slider in draw_slider, and is the value play and
     * play_from_page pass to the canvas.
     */
    public float tempo_r = 0.5f;        // range 0-1
    /**
     * Holds the latest tempo picked during a slider touch. It goes to the canvas at once, but it
     * is copied into tempo_r, and so into the drawn fill, only when the last finger lifts.
     */
    public float to_set_tempo_r = 0.5f;
    
    /**
     * Drawn as the Play tool's on state; it also blocks instrument previews and decides whether a
     * tap on play starts or stops.
     */
    public boolean is_playing = false;
    /**
     * Flipped by each press on the loop button and drawn as that button's on state.
     */
    public boolean is_looping = false;
    /**
     * Passed to the sequencer's play when a long press on play starts playback.
     */
    public boolean play_all = false;
    public boolean is_recording = false;
    public boolean play_metro = false;
    public boolean is_looping_page = false;

    // instruments
    private int active_instrument = 0;
    /**
     * Press point on the play button; only drag_x is compared against move_threshold.
     */
    private float drag_x = -1, drag_y = -1;
    /**
     * Maps each toolbar slot to a wavetable instrument id, which also indexes inst_img; stays null
     * until load_instruments runs.
     */
    public int[] instruments = null;

    // Resources ---------
    private float sr;               // scale ratio relative to a 768px reference
    /**
     * Set to 1.12 when the aspect ratio computed by the allocate method is exactly 1.6, otherwise
     * 1; it multiplies icon scales in load_icon and in ins_icon_size.
     */
    private float whr;              // width/height ratio adjust for 1280x800 tablet
    /**
     * Side in pixels that instrument icons are scaled to when sr is not exactly 1.
     */
    private float ins_icon_size;
    /**
     * Asset paths indexed by instrument id, taken from the canvas view's instrument box.
     */
    private String[] inst_img;      // instrument image assets

    /**
     * Scaled to 0.96 of the loop icon's scale in portrait, and by 0.96 alone in landscape.
     */
    private Bitmap loop_page = null;
    private Bitmap[] tool_on_bm = null;
    private Bitmap[] tool_off_bm = null;
    /**
     * Backdrop drawn behind the selected slot; the off array supplies the backdrop for every other
     * slot.
     */
    private Bitmap[] inst_on_mask_bm = null;
    private Bitmap[] inst_off_mask_bm = null;
    private Bitmap[] inst_bm = null;  // instrument icons

    // Rects ---
    private Bitmap bpm_on_bm;
    private Bitmap bpm_off_bm;
    /**
     * Left edge of the fill bar: the slider centre minus half the off-bitmap width.
     */
    private float slider_x;
    private float slider_y;
    private float slider_cx;
    /**
     * Both bar sizes are fixed at layout time: the width comes from the off bitmap and the height
     * from the span between the two y ratios.
     */
    private float slider_width;
    private float slider_height;

    /**
     * Centre x of slot 0; slot i is centred at ins_cx0 + i * (ins_w + ins_div).
     */
    private float ins_cx0;
    private float ins_cy;
    private float ins_w;
    /**
     * Equals the slot pitch, so neighbouring hit squares meet edge to edge with no gap and no
     * overlap.
     */
    private float ins_w_touch;
    private float ins_div;

    /**
     * Assigned only by the portrait layout. It is the y offset of the line between instruments and
     * tools and the bottom of each instrument's hit area, and draw_slider uses it as the top of
     * the area it clears.
     */
    private float separator_y;
    
    /**
     * Set when a press lands on an instrument; cleared on release or once the finger moves above
     * the toolbar.
     */
    private boolean touch_down_on_instrument = false;
    /**
     * While set, draw_slider shows the pressed slider bitmap and ACTION_MOVE keeps updating the
     * tempo.
     */
    private boolean touch_down_on_slider = false;

    private boolean is_portrait = false;

    private Random rand = new Random();

    // Touch engine
    // Handle long clicks
    private static final int TIMEOUT_MSG = 1;
    /**
     * Tap state for the play button: Wait from the press until the timeout, a move or the release.
     */
    private Global.TapState click_pending = Global.TapState.Off;
    private static final int LONGCLICK_MSG = 2;
    private Global.TapState longclick_pending = Global.TapState.Off;
    /**
     * Value 11 marks the eraser long press and 21 the play long press; the handler and the move
     * detector both branch on these values.
     */
    private int longclick_id = -1;

    // Toolset
    public MPToolbarN.Toolset toolset = MPToolbarN.Toolset.Canvas;
    /**
     * Holds 0 for pen and 1 for eraser; get_tool and draw_toolset read it, and in portrait a
     * release on the single tool slot flips it.
     */
    private int active_tool_index;
    
    /**
     * Redraw flags read by the owner; draw_toolset and draw_instruments reset the last two once
     * they have drawn.
     */
    public boolean update_center = false;
    public boolean update_toolset = false;
    public boolean update_instrument = false;
    
    /**
     * When true, the draw methods outline each hit rectangle.
     */
    private boolean show_bound = false;
    private Bitmap backBitmap;

    /*---------------------------------------------------------------*/
    // Long click handler
    private boolean portrait_tool_switch_pending = false;
    /**
     * Each message acts only if its pending state is still Wait, so a message that arrives after a
     * release or a cancel has no effect.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case TIMEOUT_MSG:
                    if (click_pending == Global.TapState.Wait) {
                        if (debug) Log.v(TAG, "click timeout");
                        // Marks that the press lasted longer than a tap, so ACTION_UP will not
                        // start or stop playback.
                        click_pending = Global.TapState.Timeout;
                    }
                    break;
                case LONGCLICK_MSG:
                    if (longclick_pending == Global.TapState.Wait) {
                        if (debug) Log.v(TAG, "long click timeout, id = " + longclick_id);

                        // if my finger is still on eraser
                        if (longclick_id == 11) {
                            // A long press in portrait consumes the pending pen/eraser flip, so
                            // lifting the finger keeps the eraser selected.
                            if (is_portrait && portrait_tool_switch_pending) {
                                portrait_tool_switch_pending = false;
                            }
                            main.canvasView.confirm_erase_all();
                            // Only the eraser branch resets the state here; after a play long
                            // press it stays Wait until the release resets it.
                            longclick_pending = Global.TapState.Off;
                        } else if (longclick_id == 21) {
                            // A long press on play starts playback through play(), which honours
                            // play_all, not through the page-based start a tap gives.
                            play();
                        }
                    }
                    break;
                default:
                    super.handleMessage(m);
                    break;
            }
        }
    };

    // multi- touch
    private final SparseArray<PointF> mActivePointers = new SparseArray<>();
    /**
     * Hands the tracked pointers to the caller and empties this toolbar's map, so a later
     * ACTION_UP finds the map empty.
     */
    public SparseArray<PointF> get_active_pointer_clone() {
        SparseArray<PointF> res = mActivePointers.clone();
        mActivePointers.clear();
        return res;
    }

    // interface for other classes
    public int get_color() {
        // The returned colour is the selected slot index, from 0 to n_ins - 1.
        return active_instrument;
    }

    /*---------- Method Section ----------*/
    public MPToolbarNe() {
    }

    /*---------- Tour point getter -----------*/
    public RectF get_play_tour_rect() {
        // Grows the on-bitmap's extent around the play centre to 104% in portrait (0.52 per side)
        // and to 110% in landscape, then shifts it down by y.
        int i = Tools.Play.ordinal();
        RectF rect;
        if (is_portrait) {
            rect = new RectF(
                    tool_cx[i] - tool_on_bm[i].getWidth() * .52f,
                    y + tool_cy[i] - tool_on_bm[i].getHeight() * .52f,
                    tool_cx[i] + tool_on_bm[i].getWidth() * .52f,
                    y + tool_cy[i] + tool_on_bm[i].getHeight() * .52f
            );
        } else {
            rect = new RectF(
                    tool_cx[i] - tool_on_bm[i].getWidth() * .55f,
                    y + tool_cy[i] - tool_on_bm[i].getHeight() * .55f,
                    tool_cx[i] + tool_on_bm[i].getWidth() * .55f,
                    y + tool_cy[i] + tool_on_bm[i].getHeight() * .55f
            );
        }

        return rect;
    }

    /**
     * In portrait the eraser slot is not touchable, so the rectangle starts at the pen (index 0)
     * and reaches past index 1's position.
     */
    public RectF get_eraser_tour_rect() {
        int i;
        if (is_portrait) {
            i = Tools.Pen.ordinal();
        } else {
            i = Tools.Eraser.ordinal();
        }

        RectF rect;
        // portrait: covers both the pen and the eraser slot
        if (is_portrait) {
            // Left and top reach 0.75 of the pen bitmap out from its centre; right and bottom
            // reach a full eraser bitmap beyond index 1's centre.
            rect = new RectF(
                    tool_cx[i] - tool_on_bm[i].getWidth() * .75f,
                    y + tool_cy[i] - tool_on_bm[i].getHeight() * .75f,
                    tool_cx[i+1] + tool_on_bm[i+1].getWidth() * 1f,
                    y + tool_cy[i+1] + tool_on_bm[i+1].getHeight() * 1f
            );
        } else {
            rect = new RectF(
                    tool_cx[i] - tool_on_bm[i].getWidth() * .9f,
                    y + tool_cy[i] - tool_on_bm[i].getHeight() * .9f,
                    tool_cx[i] + tool_on_bm[i].getWidth() * .9f,
                    y + tool_cy[i] + tool_on_bm[i].getHeight() * .9f
            );
        }

        return rect;
    }

    /**
     * Spans from the left edge of slot 0's hit square to the right edge of slot 7's, seven slot
     * pitches further on; both orientations give the same rectangle.
     */
    public RectF get_instrument_tour_rect() {
        RectF rect;
        if (is_portrait) {
            rect = new RectF(
                    ins_cx0 - ins_w_touch / 2,
                    y + ins_cy - ins_w_touch/ 2,
                    ins_cx0 + (ins_div+ins_w)*7 + ins_w_touch/2,
                    y + ins_cy + ins_w_touch/ 2
            );
        } else {
            rect = new RectF(
                    ins_cx0 - ins_w_touch / 2,
                    y + ins_cy - ins_w_touch/ 2,
                    ins_cx0 + (ins_div+ins_w)*7 + ins_w_touch/2,
                    y + ins_cy + ins_w_touch/ 2
            );
        }

        return rect;
    }
    
    /*---------------------------------------------------------------*/
    private void allocate_toolbar_portrait() {

        // portrait default at 768px width
        float[] slider_x_ratio = {0.647343f, 0.9468599f};
        // Ratios of width and height measured on a 768px-wide portrait layout. Tool arrays are
        // indexed by Tools ordinal, and each slider pair holds a start and an end.
        float[] slider_y_ratio = {0.74404764f, 0.8035714f};
        float[] tool_cx_ratio = {0.13768116f, 0.17874396f, 0.5f, 0.3236715f};
        float[] tool_cy_ratio = {0.6904762f, 0.8154762f, 0.72619045f, 0.72619045f};
        // Hit-square side as a multiple of the on-bitmap width; the loop button, for example, is
        // touchable over 1.5 times its icon width.
        float[] tool_touch_w_ratio = { 1.4f, 1.4f, 1.15f, 1.5f };
        // Here this is height over width: an 800 by 1280 portrait screen gives 1280 / 800 = 1.6,
        // which sets whr to 1.12.
        float wid_to_hei = 1.0f * screen_height / width;
        // An 800px-wide screen, for example, gives sr = 800 / 768 ≈ 1.042.
        sr = 1.0f * width / 768f;
        if (wid_to_hei == 1.6f) {
            whr = 1.12f;
        } else {
            whr = 1.0f;
        }
        
        inst_img = main.canvasView.instrument_box.inst_img_44;

        // With sr 1.042 and whr 1.12 this gives 64 × 1.042 × 1.12 ≈ 74.7, which set_instrument
        // truncates to 74px.
        ins_icon_size = sr * whr * 64f;
        // Must be set before load_icons, because load_icons_portrait derives every icon scale from
        // ins_w.
        ins_w = width * 0.11594203f;

        // Must precede the loop below, which reads bitmap widths to size the touch areas.
        load_icons();

        tool_cx = new float[Tools.values().length];
        tool_cy = new float[Tools.values().length];
        tool_w_touch = new float[Tools.values().length];
        for (int i = 0; i < Tools.values().length; i++) {
            tool_cx[i] = tool_cx_ratio[i] * width;
            tool_cy[i] = tool_cy_ratio[i] * height;
            // For example, a 60px-wide on bitmap with ratio 1.4 gives an 84px hit square.
            tool_w_touch[i] = tool_on_bm[i].getWidth() * tool_touch_w_ratio[i];
        }

        // Midpoint of the two x ratios: (0.647 + 0.947) / 2 ≈ 0.797 of the width.
        slider_cx = (slider_x_ratio[0] + slider_x_ratio[1])*width/2;
        // The half-width uses integer division, so an odd bitmap width rounds down.
        slider_x = slider_cx - bpm_off_bm.getWidth()/2;
        slider_y = slider_y_ratio[0] * height;
        slider_width = bpm_off_bm.getWidth();
        // The y-ratio span of about 0.0595 sets the bar height, about 60px for a 1008px-tall
        // toolbar.
        slider_height = (slider_y_ratio[1] -  slider_y_ratio[0]) * height;

        ins_cx0 = width * 0.060386475f;
        ins_cy = height * 0.21428572f;
        ins_div = width * 0.009661836f;
        ins_w_touch = ins_w + ins_div;

        // Below this line lie the tools and slider; above it lie the instruments.
        separator_y = height * 0.4702381f;

    }

    private void allocate_toolbar_landscape() {

        // Full screen height, because the toolbar ends at y + height.
        float bar_h = y + height;

        float[] slider_x_ratio = {0.03125f, 0.237305f};
        float[] slider_y_ratio = {0.54118f, 0.71765f};
        float[] tool_cx_ratio = {0.50635f, 0.44531f, 0.367676f, 0.29369f};
        float[] tool_touch_w_ratio = { 1.4f, 1.4f, 1.15f, 1.5f };
        // Width over full height; a 1280 by 800 landscape screen gives 1.6, which sets whr to
        // 1.12.
        float wid_to_hei = width / bar_h;
        // Landscape scales against a 768px reference height rather than width.
        sr = 1.0f * bar_h / 768f;
        if (wid_to_hei == 1.6f) {
            whr = 1.12f;
        } else {
            whr = 1.0f;
        }
        
        inst_img = main.canvasView.instrument_box.inst_img_44;

        // Landscape icons use a 32px base, half the portrait base.
        ins_icon_size = sr * whr * 32f;

        // Landscape loading uses sr and whr through load_icon, so both must already be set here.
        load_icons();

        tool_cx = new float[Tools.values().length];
        tool_cy = new float[Tools.values().length];
        tool_w_touch = new float[Tools.values().length];
        for (int i = 0; i < Tools.values().length; i++) {
            tool_cx[i] = tool_cx_ratio[i] * width;
            // Integer division places every tool on the toolbar's vertical middle, rounded down.
            tool_cy[i] = height/2;          // keep constant
            tool_w_touch[i] = tool_on_bm[i].getWidth() * tool_touch_w_ratio[i];
        }

        slider_cx = (slider_x_ratio[0] + slider_x_ratio[1])*width/2;
        slider_x = slider_cx - bpm_off_bm.getWidth()/2;
        slider_y = slider_y_ratio[0] * height;
        slider_width = bpm_off_bm.getWidth();
        slider_height = (slider_y_ratio[1] -  slider_y_ratio[0]) * height;

        // Unlike the portrait layout, ins_w is set after loading here, since landscape icon
        // scaling does not read it.
        ins_cx0 = width * 0.57764f;
        ins_cy = height * 0.50588f;
        ins_w = width * 0.043945f;
        ins_div = width * 0.009765f;
        ins_w_touch = ins_w + ins_div;

    }

    private void allocate_toolbar() {
        if(is_portrait) {
            allocate_toolbar_portrait();
        } else {
            allocate_toolbar_landscape();
        }
    }

    /**
     * Must run before load_instruments as well, since set_instrument needs sr, inst_img and
     * ins_icon_size from the layout.
     */
    public void setup(MainActivity a, int y, int w, int h, boolean portrait) {
        main = a;
        this.y = y;
        width = w;
        height = h;
        // Equal to the screen height only when the toolbar reaches the bottom of the screen.
        screen_height = y + height;
        is_portrait = portrait;

        // set tempo
        main.canvasView.set_tempo(to_set_tempo_r);

        // Runs last, because the layout reads is_portrait and the sizes stored above.
        allocate_toolbar();

    }

    /**
     * Forces the pen and flags the toolset for redraw.
     */
    public void set_active_tool_to_pen() {
        active_tool_index = Tools.Pen.ordinal();
        update_toolset = true;
    }

    /**
     * Any index other than 0 or 1 maps to None.
     */
    public MPToolbarN.Tools get_tool() {
        MPToolbarN.Tools active_tool;
        switch (active_tool_index) {
            case 0:
                active_tool = MPToolbarN.Tools.Pen;
                break;
            case 1:
                active_tool = MPToolbarN.Tools.Eraser;
                break;
            default:
                active_tool = MPToolbarN.Tools.None;
        }
        return active_tool;
    }

    /**
     * Order matters: the white fill comes first, then the tools and instruments are drawn over it.
     */
    public void prepareBackground(Canvas canvas, Paint mPaint) {
        draw_background(canvas, mPaint);
        draw_toolset(canvas, mPaint);
        draw_instruments(canvas, mPaint);
    }

    public void draw_center(Canvas canvas, Paint mPaint) {

    }

    /**
     * Redraws all slots from scratch, so it reflects the current active_instrument.
     */
    public void draw_instruments(Canvas canvas, Paint mPaint) {

        // White paint for the hit square, which wipes the previous selection look.
        mPaint.setARGB(255,255,255,255);

        float cx;
        for (int i = 0; i < n_ins; i++) {
            // touch rect
            cx = ins_cx0 + (ins_w + ins_div)*i;
            // Paints the slot's whole hit square white before the mask and icon go on top.
            canvas.drawRect(cx - ins_w_touch / 2, y + ins_cy - ins_w_touch / 2,
                    cx + ins_w_touch / 2, y + ins_cy + ins_w_touch / 2, mPaint);

            // The selected slot gets the on mask and a dark icon tint; every other slot gets the
            // off mask and a light cream tint.
            if (active_instrument == i) {
                canvas.drawBitmap(inst_on_mask_bm[i], cx - inst_on_mask_bm[i].getWidth()/2,
                        y +ins_cy - inst_on_mask_bm[i].getHeight()/2, mPaint);
                mPaint.setColor(0xff1a1a1a);
            } else {
                canvas.drawBitmap(inst_off_mask_bm[i], cx - inst_off_mask_bm[i].getWidth()/2,
                        y +ins_cy - inst_off_mask_bm[i].getHeight()/2, mPaint);
                mPaint.setARGB(255,255,238,217);
            }

            // instrument icon drawn as an alpha mask in the current paint color
            canvas.drawBitmap(inst_bm[i].extractAlpha(), cx - inst_bm[i].getWidth()/2,
                    y +ins_cy - inst_bm[i].getHeight() / 2, mPaint);

            // Drawn after the icon so the outline stays visible on top of it.
            if (show_bound) draw_bound(canvas, mPaint, get_instrument_bound(i));

            // Resets to white so the next slot's square is cleared in white.
            mPaint.setARGB(255,255,255,255);
        }
        
        // Cool down
        update_instrument = false;
    }

    /**
     * Redraws every tool and the slider from scratch, so it reflects the current state.
     */
    public void draw_toolset(Canvas canvas, Paint mPaint) {
        // Indices follow Tools ordinals: pen, eraser, play, loop.
        boolean[] is_tool_on = new boolean[4];

        is_tool_on[0] = (active_tool_index == 0);
        is_tool_on[1] = (active_tool_index == 1);
        is_tool_on[2] = is_playing;
        is_tool_on[3] = is_looping;

        mPaint.setARGB(255,255,255,255);

        // erase the background behind each tool
        for (int i = 0; i < Tools.values().length; i++) {
            // In portrait the pen pass clears one rectangle from the pen's top-left to the eraser
            // position's bottom-right, and the eraser pass clears nothing.
            if (is_portrait && i == Tools.Pen.ordinal()) {
                canvas.drawRect(
                        tool_cx[i] - tool_on_bm[i].getWidth()/2,
                        y + tool_cy[i] - tool_on_bm[i].getHeight()/2,
                        tool_cx[i+1] + tool_on_bm[i + 1].getWidth()/2,
                        y + tool_cy[i + 1] + tool_on_bm[i + 1].getHeight()/2,
                        mPaint
                );
            } else if (!is_portrait || i != Tools.Eraser.ordinal()) {
                canvas.drawRect(
                        tool_cx[i] - tool_on_bm[i].getWidth()/2,
                        y + tool_cy[i] - tool_on_bm[i].getHeight()/2,
                        tool_cx[i] + tool_on_bm[i].getWidth()/2,
                        y + tool_cy[i] + tool_on_bm[i].getHeight()/2,
                        mPaint
                );
            }

            // Chooses the on or off bitmap for this slot from the state gathered above.
            if (is_tool_on[i]) {
                canvas.drawBitmap(tool_on_bm[i],
                        tool_cx[i] - tool_on_bm[i].getWidth()/2,
                        y + tool_cy[i] - tool_on_bm[i].getHeight()/2, mPaint);
            } else {
                canvas.drawBitmap(tool_off_bm[i], tool_cx[i] - tool_off_bm[i].getWidth() / 2,
                        y + tool_cy[i] - tool_off_bm[i].getHeight() / 2, mPaint);
            }

            if (show_bound) draw_bound(canvas, mPaint, get_tool_bound(i));
        }

        // The slider is redrawn together with the tools, so update_toolset also covers tempo
        // changes.
        draw_slider(canvas, mPaint);

        update_toolset = false;
    }

    /**
     * Draws the slider's background, its handle bitmap and a fill bar whose width follows tempo_r.
     */
    private void draw_slider(Canvas canvas, Paint mPaint) {
        mPaint.setARGB(255,255,255,255);
        // Clears a column from just below the separator to the toolbar bottom, widened by 6 × sr
        // on each side.
        canvas.drawRect(slider_x - sr*6, y + separator_y + 1,
                slider_x + slider_width + sr*6, y + height, mPaint);

        mPaint.setARGB(255,255,255,255);

        // When pressed, the on bitmap is drawn shifted left by sr and down by 6px with a dark
        // fill; otherwise the off bitmap is drawn with a grey fill.
        if (touch_down_on_slider) {
            canvas.drawBitmap(bpm_on_bm, slider_cx + -bpm_on_bm.getWidth()/2 - sr , y + slider_y +
                    slider_height - bpm_on_bm.getHeight() + 6f, mPaint);
            mPaint.setARGB(255, 26, 26, 26);
        } else {
            canvas.drawBitmap(bpm_off_bm, slider_cx - bpm_off_bm.getWidth()/2,
                    y + slider_y + slider_height - bpm_off_bm.getHeight(), mPaint);
            mPaint.setARGB(255, 168, 168, 168);
        }

        // The fill is tempo_r × (slider_width + sr) wide: with a 100px slider, sr 1 and tempo 0.5
        // it is 50.5px. At zero a 2px line marks the empty bar instead.
        if (touch_down_on_slider) {
            if (tempo_r == 0)
            {
                mPaint.setStrokeWidth(2);
                canvas.drawLine(slider_x, y + slider_y, slider_x, y + slider_y + slider_height - sr *1.5f, mPaint);
            }
            else
                canvas.drawRect(slider_x, y + slider_y, slider_x + tempo_r *(slider_width + sr), y + slider_y + slider_height
                        - sr * 1.5f, mPaint);
        } else {
            if (tempo_r == 0)
            {
                mPaint.setStrokeWidth(2);
                canvas.drawLine(slider_x, y + slider_y, slider_x, y + slider_y + slider_height - sr /2, mPaint);
            }
            else
                canvas.drawRect(slider_x, y + slider_y, slider_x + tempo_r *(slider_width + sr), y + slider_y + slider_height
                        - sr, mPaint);
        }
        // Restores the stroke width changed by the zero-tempo line.
        mPaint.setStrokeWidth(1.5f); // restore stroke width

        if (show_bound) draw_bound(canvas, mPaint, get_slider_bound());

    }

    /**
     * Leaves the paint in white FILL mode, so callers go on drawing as before.
     */
    private void draw_bound(Canvas canvas, Paint paint, RectF rect) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setARGB(255, 0, 0, 0);
        paint.setStrokeWidth(1.5f);
        canvas.drawRect(rect, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setARGB(255,255,255,255);

    }

    /**
     * Fills the toolbar white; in portrait it also draws the separator line.
     */
    private void draw_background(Canvas canvas, Paint mPaint) {
        // fill the toolbar area with white
        ShapeDrawable toolbox = new ShapeDrawable(new RectShape());

        // Covers the full toolbar strip from y to y + height.
        toolbox.setBounds(0, y, width, y + height);
        toolbox.getPaint().setColor(0xffffffff);
        toolbox.draw(canvas); 

        // Only portrait has a separator, matching separator_y being set only there.
        if (is_portrait){
        	mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setARGB(255,0,0,0);
            mPaint.setStrokeWidth(1.5f);
            canvas.drawLine(0, y + separator_y, width, y + separator_y, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setARGB(255,255,255,255);
        }
    }

    /**
     * Scales by sr × whr with no extra factor.
     */
    private Bitmap load_icon(int id) {
        return load_icon(id, 1);
    }
    
    /**
     * Decodes the resource and scales both sides by sr × r × whr, truncating to int: a 64px icon
     * with sr 1.042 and whr 1.12 becomes 74px.
     */
    private Bitmap load_icon(int id, float r) {
    	Bitmap bm = BitmapFactory.decodeResource(main.getResources(),id);
        int width = bm.getWidth();
        int height = bm.getHeight();
        return Bitmap.createScaledBitmap(bm, (int) (sr * r* whr* width), (int) (sr * r* whr* height), true);
    }

    /**
     * Scales by r alone, ignoring sr and whr; portrait callers fold the screen size into r through
     * ins_w.
     */
    private Bitmap load_icon_r(int id, float r) {
        Bitmap bm = BitmapFactory.decodeResource(main.getResources(),id);
        int width = bm.getWidth();
        int height = bm.getHeight();
        return Bitmap.createScaledBitmap(bm, (int) (r* width), (int) (r* height), true);
    }

    /**
     * Scales to an exact pixel size.
     */
    private Bitmap load_icon(int id, int w, int h) {
        Bitmap bm = BitmapFactory.decodeResource(main.getResources(),id);
        return Bitmap.createScaledBitmap(bm, w, h, true);
    }

    /**
     * Sizes every portrait bitmap in proportion to the instrument slot width ins_w.
     */
    private void load_icons_portrait() {
        int[] icons_on = {R.drawable.nux_brush_on, R.drawable.nux_eraser_on,
                R.drawable.nux_stop_btn_on, R.drawable.nux_loop_on };

        int[] icons_off = { R.drawable.nux_brush_off, R.drawable.nux_eraser_off,
                R.drawable.nux_play_btn_off, R.drawable.nux_loop_off };

        int[] inst_mask_on = {R.drawable.nux_ins_sq_on_1, R.drawable.nux_ins_sq_on_2,
                R.drawable.nux_ins_sq_on_3, R.drawable.nux_ins_sq_on_4,
                R.drawable.nux_ins_sq_on_5, R.drawable.nux_ins_sq_on_6,
                R.drawable.nux_ins_sq_on_7, R.drawable.nux_ins_sq_on_8
        };

        int[] inst_mask_off = {R.drawable.nux_ins_sq_off_1, R.drawable.nux_ins_sq_off_2,
                R.drawable.nux_ins_sq_off_3, R.drawable.nux_ins_sq_off_4,
                R.drawable.nux_ins_sq_off_5, R.drawable.nux_ins_sq_off_6,
                R.drawable.nux_ins_sq_off_7, R.drawable.nux_ins_sq_off_8
        };


        // Per-tool size multiples, indexed by Tools ordinal.
        float[] tool_r = {1.2f, .6f, 1.2f, .9f};
        // An 800px-wide screen gives ins_w ≈ 92.75, so ins_r ≈ 92.75 / 53 × 1.05 ≈ 1.838.
        float ins_r = ins_w / 53f*1.05f;
        float bpm_r = 0.7f;

        // The slider bitmaps are scaled to 0.7 of the instrument scale.
        bpm_on_bm = load_icon_r(R.drawable.nux_bpm_on, ins_r * bpm_r);
        bpm_off_bm = load_icon_r(R.drawable.nux_bpm_off, ins_r * bpm_r);

        // portrait: the first slot toggles between pen and eraser
        if (is_portrait) {
            // The pen slot's off state uses the eraser-on art, and the eraser slot's on state uses
            // the brush-off art.
            icons_off[0] = R.drawable.nux_eraser_on;    // eraser on
            icons_on[1] = R.drawable.nux_brush_off;
        }

        tool_on_bm = new Bitmap[icons_on.length];
        int i;
        for (i = 0; i < icons_on.length; i++) {
            tool_on_bm[i] = load_icon_r(icons_on[i], tool_r[i] * ins_r);
        }

        // After the loop i is 4, so tool_r[i-1] is the loop button's ratio.
        loop_page = load_icon_r(R.drawable.nux_loop_page, tool_r[i-1] * ins_r*0.96f);

        tool_off_bm = new Bitmap[icons_off.length];
        // The bound uses icons_on.length; both arrays hold four entries.
        for (i = 0; i < icons_on.length; i++) {
            tool_off_bm[i] = load_icon_r(icons_off[i], tool_r[i] * ins_r);
        }

        inst_on_mask_bm = new Bitmap[n_ins];
        inst_off_mask_bm = new Bitmap[n_ins];
        // Masks use ins_r directly, so they match the slot size.
        for (i = 0; i < n_ins; i++) {
            inst_on_mask_bm[i] = load_icon_r(inst_mask_on[i], ins_r);
            inst_off_mask_bm[i] = load_icon_r(inst_mask_off[i], ins_r);
        }

    }

    /**
     * Landscape scales each icon by sr × whr through load_icon, not by the slot width.
     */
    private void load_icons_landscape() {
        int[] icons_on = {R.drawable.nux_brush_on, R.drawable.nux_eraser_on,
                R.drawable.nux_stop_btn_on, R.drawable.nux_loop_on };

        int[] icons_off = { R.drawable.nux_brush_off, R.drawable.nux_eraser_off,
                R.drawable.nux_play_btn_off, R.drawable.nux_loop_off };

        int[] inst_mask_on = {R.drawable.nux_ins_sq_on_1, R.drawable.nux_ins_sq_on_2,
                R.drawable.nux_ins_sq_on_3, R.drawable.nux_ins_sq_on_4,
                R.drawable.nux_ins_sq_on_5, R.drawable.nux_ins_sq_on_6,
                R.drawable.nux_ins_sq_on_7, R.drawable.nux_ins_sq_on_8
        };

        int[] inst_mask_off = {R.drawable.nux_ins_sq_off_1, R.drawable.nux_ins_sq_off_2,
                R.drawable.nux_ins_sq_off_3, R.drawable.nux_ins_sq_off_4,
                R.drawable.nux_ins_sq_off_5, R.drawable.nux_ins_sq_off_6,
                R.drawable.nux_ins_sq_off_7, R.drawable.nux_ins_sq_off_8
        };

        bpm_on_bm = load_icon(R.drawable.nux_bpm_on);
        bpm_off_bm = load_icon(R.drawable.nux_bpm_off);

        tool_on_bm = new Bitmap[icons_on.length];
        int i;
        for (i = 0; i < icons_on.length; i++) {
            tool_on_bm[i] = load_icon(icons_on[i]);
        }

        // Scaled by 0.96 alone, with no screen factor.
        loop_page = load_icon_r(R.drawable.nux_loop_page, 0.96f);

        tool_off_bm = new Bitmap[icons_off.length];
        for (i = 0; i < icons_on.length; i++) {
            tool_off_bm[i] = load_icon(icons_off[i]);
        }

        inst_on_mask_bm = new Bitmap[n_ins];
        inst_off_mask_bm = new Bitmap[n_ins];
        for (i = 0; i < n_ins; i++) {
            inst_on_mask_bm[i] = load_icon(inst_mask_on[i]);
            inst_off_mask_bm[i] = load_icon(inst_mask_off[i]);
        }
    }

    private void load_icons() {
        if (is_portrait) {
            load_icons_portrait();
        } else {
            load_icons_landscape();
        }
    }

    /**
     * Returns true for every event except when the last finger lifts or an instrument drag leaves
     * the toolbar upward; in those two cases it returns false.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Process touch
        int index = event.getActionIndex();
        int pId = event.getPointerId(index);
        int action = event.getActionMasked();
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                PointF f = new PointF();
                f.x = event.getX(index);
                f.y = event.getY(index);
                float p = event.getPressure(index);

                // if toolbar gets a pointer down, and it's a single finger, do --
                if (event.getPointerCount() <= 1)  {
                    // do buttons here
                    mActivePointers.put(pId, f);

                    // Tools are tested first; a hit ends the DOWN case through the break below, so
                    // the instruments and the slider are tested only when no tool matched.
                    int t_id = is_on_tool(f.x, f.y);
                    if (t_id != -1) {
                        switch (t_id) {
                            case 0:
                                // In portrait the pen/eraser selection flips on release, not on
                                // press. If the eraser is active, the same press also arms the
                                // erase-all long press.
                                if (is_portrait) {
                                    portrait_tool_switch_pending = true;

                                    // check pending event
                                    if (debug) Log.v(TAG, "active_tool_index: " + active_tool_index);
                                    if (active_tool_index == 1) {
                                        listenToLongClick(11);
                                        if(debug)Log.v(TAG, "listen to long click");
                                    }
                                } else {
                                    // Flags a redraw only when the selection actually changes.
                                    update_toolset = (active_tool_index != 0);
                                    active_tool_index = 0;
                                }
                                break;

                            case 1:
                                // Selects the eraser and arms the erase-all long press.
                                update_toolset = (active_tool_index != 1);
                                active_tool_index = 1;
                                listenToLongClick(11);
                                break;

                            case 2:
                                // ACTION_DOWN AND WAITING ...
                                mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMEOUT_MSG), TAP_TIMEOUT_THRESHOLD);
                                click_pending = Global.TapState.Wait;
                                drag_x = f.x;
                                drag_y = f.y;
                                // The long press on play is armed only while playback is stopped.
                                if (!is_playing)
                                    listenToLongClick(21);
                                break;

                            case 3:
                                /////////// Loops control
                                is_looping = !is_looping;
                                update_toolset = true;
                                main.network_manager.sync_command(is_looping ? "LOOP" : "!LOOP");
                                break;
                         
                        }
                        // Leaves the ACTION_DOWN case, so a tool press never also selects an
                        // instrument or the slider.
                        break;
                    }

                    // Returns the first slot whose hit area holds the point, or -1 when none does.
                    t_id = is_on_instrument(f.x, f.y);
                    if (t_id != -1) {
                        if (t_id != active_instrument) {
                            active_instrument = t_id;
                            update_instrument = true;

                        }

                        // Touching an instrument always switches back to the pen.
                        if (active_tool_index != 0) {
                            active_tool_index = 0;
                            update_toolset = true;
                        }

                        // send it to synthesizer
                        Instrument ins = main.audio.syn.wavetable.ins[instruments[t_id]];

                        // Converts touch pressure into a note volume through the canvas view.
                        int vol = main.canvasView.scale_pressure(p, true);
                        // Previews the sound only while playback is stopped.
                        send_instrument_sound(t_id, ins, vol);

                        touch_down_on_instrument = true;

                        break;                        
                    }

                    // slider
                    float t_r = is_on_slider(f.x, f.y);
                    // is_on_slider returns -1 on a miss and 0 to 1 on a hit.
                    if (t_r != -1) {
                        // Compares against tempo_r, which still holds the value from before this
                        // touch.
                        if (tempo_r != t_r) {
                            main.canvasView.set_tempo(t_r);
                            to_set_tempo_r = t_r;       // make a copy

                            // Sends the float as text after SETTEMPO:.
                            main.network_manager.sync_command("SETTEMPO:" + t_r);
                            
                        }

                        update_toolset = true;
                        touch_down_on_slider = true;
                    }


                }

                break;

            // ACTION_UP fires only when the last pointer lifts; earlier lifts are
            // ACTION_POINTER_UP, which falls to default.
            case MotionEvent.ACTION_UP:
                PointF f2 = new PointF();
                f2.x = event.getX(index);
                f2.y = event.getY(index);

                // clean up
                mActivePointers.remove(pId);

                // Cleanup runs only when no tracked pointer remains.
                if (mActivePointers.size() == 0) {
                    // single tap
                    if (click_pending == Global.TapState.Wait) {
                        mHandler.removeMessages(TIMEOUT_MSG);
                        if (!is_playing) {
                            if(debug)Log.v(TAG, "to play from current page");
                            play_from_page();
                        } else {
                            stop();
                        }
                    }
                    // Any tap state, whether Timeout, Move or Wait, ends with the release.
                    click_pending = Global.TapState.Off;

                    // long click timeout
                    if (longclick_pending == Global.TapState.Wait) {
                        // Cancels a long press that has not fired yet.
                        mHandler.removeMessages(LONGCLICK_MSG);
                    }
                    longclick_pending = Global.TapState.Off;

                    // Flips 0 to 1 and 1 to 0 unless a long press already consumed the flip.
                    if (portrait_tool_switch_pending) {
                        active_tool_index = (active_tool_index + 1) % 2;

                        portrait_tool_switch_pending = false;

                        update_toolset = true;
                    }

                    touch_down_on_instrument = false;

                    // Redraws to swap the pressed slider look back to normal.
                    if (touch_down_on_slider) {
                        update_toolset = true;
                        touch_down_on_slider = false;
                    }

                    // release the tied note of a pitched instrument
                    if (last_ins != null) {
                        // Releases the tied note started on press, using the stored instrument id
                        // and reference pitch.
                        main.audio.syn.send_tied_note_off(last_ins_id, last_ins.ref);
                        last_ins = null;

                    }

                    // Commits the tempo chosen during this touch, so the slider fill catches up.
                    if (to_set_tempo_r != tempo_r) {
                        tempo_r = to_set_tempo_r;
                    }

                    // do not squash - return false
                    return false;
                }

                // Reached when tracked pointers remain after this release.
                break;

            case MotionEvent.ACTION_MOVE:
                // slider drag
                if (touch_down_on_slider) {
                    // Each tracked pointer updates the tempo while the slider is held.
                    final int size = event.getPointerCount();
                    for (int i = 0; i < size; i++) {
                        PointF pf = mActivePointers.get(event.getPointerId(i));
                        if (pf != null) {
                            pf.x = event.getX(i);
                            pf.y = event.getY(i);

                            // Dragging clamps to 0 or 1 rather than returning -1, so the finger
                            // may leave the slider without losing it.
                            float t_r = is_on_slider_drag(pf.x, pf.y);
                            if (tempo_r != t_r) {
                                main.canvasView.set_tempo(t_r);
                                to_set_tempo_r = t_r;       // make a copy

                                main.network_manager.sync_command("SETTEMPO:" + t_r);
                                update_toolset = true;
                                touch_down_on_slider = true;
                            }
                        }
                    }
                }

                // instrument drag: let go once the finger moves above the toolbar
                if (touch_down_on_instrument) {
                    // Stops tracking the instrument press once any tracked finger rises above the
                    // toolbar.
                    final int size = event.getPointerCount();
                    for (int i = 0; i < size; i++) {
                        PointF pf = mActivePointers.get(event.getPointerId(i));
                        if (pf != null) {
                            pf.x = event.getX(i);
                            pf.y = event.getY(i);
                            // Returns false immediately and skips the tap and long-press checks
                            // for this event.
                            if (is_out_of_bound(pf.y)) {
                                touch_down_on_instrument = false;
                                return false;
                            }
                        }
                    }
                }

                // move detector / long click detector
                if(click_pending != Global.TapState.Off || longclick_pending != Global.TapState.Off) {
                    // Updates the stored point and checks tap movement and long-press position.
                    final int size = event.getPointerCount();
                    for (int i = 0; i < size; i++) {
                        PointF point = mActivePointers.get(event.getPointerId(i));
                        if (point != null) {
                            point.x = event.getX(i);
                            point.y = event.getY(i);

                            if (click_pending != Global.TapState.Off) {
                                // Only horizontal movement cancels the tap.
                                if (Math.abs(point.x - drag_x) > move_threshold) {
                                    click_pending = Global.TapState.Move;
                                }
                            }
                            if (longclick_pending != Global.TapState.Off) {
                                // cancel the long click once the finger leaves its button
                                if (longclick_id == 11 && !is_portrait && is_on_tool(event.getX(i), event.getY(i)) != 1) {
                                    // Cancels the long press once the finger leaves its button:
                                    // slot 1 for the landscape eraser, slot 0 in portrait, slot 2
                                    // for play.
                                    mHandler.removeMessages(LONGCLICK_MSG);
                                    longclick_pending = Global.TapState.Off;
                                } else if (longclick_id == 11 && is_portrait && is_on_tool(event.getX(i), event.getY(i)) != 0) {
                                    mHandler.removeMessages(LONGCLICK_MSG);
                                    longclick_pending = Global.TapState.Off;
                                } else if (longclick_id == 21 && is_on_tool(event.getX(i), event.getY(i)) != 2) {
                                    mHandler.removeMessages(LONGCLICK_MSG);
                                    longclick_pending = Global.TapState.Off;
                                }
                            }

                        }
                    }
                }

                break;
            default:
                break;
        }

        // Consumes every other event.
        return true;
    }

    /**
     * Half-open range: y counts as inside, y + height does not.
     */
    public boolean is_inbound(float mx, float my) {
        if (y <= my && my < y + height)
            return true;
        return false;
    }

    /**
     * Accepts touches up to 10% of the slider width beyond each side. For a 100px bound at left
     * 500, x from 490 up to 610 hits; 495 clamps to 0 and 605 to 1.
     */
    private float is_on_slider(float mx, float my) {
        RectF rect = get_slider_bound();

        RectF extended_rect = new RectF(
                rect.left - (rect.right - rect.left) * 0.1f,
                rect.top,
                rect.right + (rect.right - rect.left) * 0.1f,
                rect.bottom);
        if (rect.contains(mx, my)) {
            return is_on_slider_drag(mx, my);
        } else if (extended_rect.contains(mx, my)) {
            return is_on_slider_drag(mx, my);
        } else {
            return -1;
        }
    }

    /**
     * Maps x linearly across the bound and ignores my: with left 500 and width 100, x = 550 gives
     * 0.5.
     */
    private float is_on_slider_drag(float mx, float my) {        
    	RectF rect = get_slider_bound();
        float t_r;
        if (mx < rect.left) {
            t_r = 0;
        } else if (mx >= rect.right) {
            t_r = 1;
        } else {
            t_r = 1.0f * (mx - rect.left) / rect.width();
        }

        return t_r;
    }

    /**
     * Returns the first tool in ordinal order whose hit square holds the point; in portrait the
     * eraser is skipped.
     */
    private int is_on_tool(float mx, float my) {
        for (int t_id = 0; t_id < Tools.values().length; t_id++) {
            if (is_portrait && t_id == Tools.Eraser.ordinal()) continue;
            RectF rect = get_tool_bound(t_id);
            if (rect.contains(mx, my)) {
                return t_id;
            }
        }

        return -1;
    }

    /**
     * Returns the first slot holding the given instrument id, or -1 when none does.
     */
    public int on_toolbar(int id_ins) {
        for (int i = 0; i < n_ins; i++)
            if (instruments[i] == id_ins)
                return i;
        return -1;
    }

    private int is_on_instrument(float mx, float my) {
        for (int id_ins = 0; id_ins < n_ins; id_ins++) {
            RectF rect = get_instrument_bound(id_ins);
            if (rect.contains(mx, my))
                return id_ins;
        }

        return -1;
    }

    /**
     * True only above the toolbar's top edge.
     */
    private boolean is_out_of_bound(float my) {
        if (my < y)
            return true;
        return false;
    }

    /**
     * The hit area reaches down to the separator in portrait or the toolbar bottom in landscape,
     * so touches below the icon still count.
     */
    private RectF get_instrument_bound(int id_ins) {
        float cx0 = ins_cx0 + (ins_div + ins_w)*id_ins;
        RectF rect;
        if (is_portrait) {
            rect = new RectF(
                    cx0 - ins_w_touch / 2,
                    y + ins_cy - ins_w_touch / 2,
                    cx0 + ins_w_touch / 2,
                    y + separator_y
            );
        } else {
            rect = new RectF(
                    cx0 - ins_w_touch / 2,
                    y + ins_cy - ins_w_touch / 2,
                    cx0 + ins_w_touch / 2,
                    y + height
            );
        }

        return rect;
    }


    /**
     * Extends from the top of the hit square down to the toolbar bottom.
     */
    private RectF get_tool_bound(int t_id) {
        return new RectF(
                tool_cx[t_id] - tool_w_touch[t_id] / 2,
                y + tool_cy[t_id] - tool_w_touch[t_id] / 2,
                tool_cx[t_id] + tool_w_touch[t_id] / 2,
                y + height
        );

    }

    /**
     * Sized from the on bitmap, not the off one; the top is y + slider_y + slider_height minus
     * that bitmap's height.
     */
    private RectF get_slider_bound() {
    	return new RectF(
                slider_cx - bpm_on_bm.getWidth()/2,
                y + slider_y + slider_height - bpm_on_bm.getHeight(),
                slider_cx + bpm_on_bm.getWidth()/2,
                y + height
        );
    }


    /**
     * Overwrites any earlier long-press id and posts a fresh LONGCLICK_MSG.
     */
    private void listenToLongClick(int id) {
        longclick_id = id;
        longclick_pending = Global.TapState.Wait;
        mHandler.sendMessageDelayed(mHandler.obtainMessage(LONGCLICK_MSG), LONGCLICK_TIMEOUT_THRESHOLD);
    }

    /**
     * Set only by pitched previews and cleared on the last release, which sends the matching tied
     * note off.
     */
    private Instrument last_ins;
    private int last_ins_id;
    private int last_vol;

    /**
     * Unpitched instruments play a random sample index in [0, samples.length); pitched ones hold a
     * tied note at ins.ref until release.
     */
    private void send_instrument_sound(int id_ins, Instrument ins, int vol) {
        if (!is_playing) {
            if (ins.isPitch == false) {
                main.audio.syn.send_note_on(instruments[id_ins],
                        rand.nextInt(ins.samples.length), vol);
            } else {
                main.audio.syn.send_tied_note_on(instruments[id_ins], ins.ref, vol);

                last_ins = ins;
                last_ins_id = instruments[id_ins];
                last_vol = vol;
            }

        }
    }

    /**
     * Sets is_playing first and clears it again if the sequencer declines to start.
     */
    public void play_from_page() {
        is_playing = true;
        
        // Pushes the committed tempo, not the pending one.
        main.canvasView.set_tempo(tempo_r);
        
        if (!main.audio.seq.play_from_current_page()) {
            is_playing = false;
        } else {
            main.on_playing_adjust_system_flag();
            update_toolset = true;
        }
    }

    /**
     * Same flow as play_from_page, but the sequencer's play receives play_all.
     */
    public void play() {
        is_playing = true;

        main.canvasView.set_tempo(tempo_r);
        if (!main.audio.seq.play(play_all)) {
            is_playing = false;
        } else {
            main.on_playing_adjust_system_flag();
            update_toolset = true;
        }
    }

    /**
     * The cursor is cleared only when not in cursor mode or when no play cursor is set; the
     * sequencer stops in both cases.
     */
    public void stop() {
        is_playing = false;

        main.on_stopping_adjust_system_flag();


        if(main.audio.seq.cursor_mode && main.audio.seq.playCursor != -1) {
            main.audio.seq.stop();
        } else {
            main.audio.seq.stop();
            main.canvasView.clear_cursor();
        }

        update_toolset = true;
    }

    /**
     * Reads the first n_ins entries; a shorter list makes ArrayList.get throw
     * IndexOutOfBoundsException.
     */
    public void load_instruments(ArrayList<Integer> ins_list) {
        instruments = new int[n_ins];
        inst_bm = new Bitmap[n_ins];

        for (int i = 0; i < n_ins; i++) {
            int ins_id = ins_list.get(i);
            set_instrument(i, ins_id);
        }

    }

    /**
     * Needs setup to have run. When sr is exactly 1 the asset is used unscaled; otherwise it is
     * scaled to a square ins_icon_size.
     */
    public void set_instrument(int i, int ins_id) {
        instruments[i] = ins_id;
        if(sr==1)
           	inst_bm[i] = getBitmapFromAsset(main, inst_img[instruments[i]]);
        else{            	
        	inst_bm[i]= Bitmap.createScaledBitmap(getBitmapFromAsset(main, inst_img[instruments[i]]), (int)ins_icon_size, (int)ins_icon_size, true);
        }
    }

    /**
     * Logs and returns null on IOException; decodeStream can also return null for data it cannot
     * decode.
     */
    public Bitmap getBitmapFromAsset(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();

        Bitmap bitmap = null;
        try {
            InputStream istr = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            Log.v(TAG, e.toString());
        }

        return bitmap;
    }
	
}
