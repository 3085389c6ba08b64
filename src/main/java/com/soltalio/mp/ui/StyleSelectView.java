/*
 * Runs a style-picking screen for one song: a top bar with back and help controls, a banner with
 * the song thumbnail, title and tag, a tab bar of styles, eight playable instrument blocks and a
 * done button, all painted into an off-screen bitmap. The activity must call setup, set the song
 * fields and call load_subs before the first size change, because onSizeChanged calls
 * allocateScreen, which uses subs, song_id, main and the synthesizer to lay everything out, build
 * the tour and pick the instruments. onDraw builds the background once, then copies the bitmap and
 * draws the tour, the button and the spinner on top. Touches go first to the tour, then to the
 * buttons, the style tabs and the instrument blocks, which send notes to the synthesizer. The done
 * button asks data_manager for a template and polls the handler every 60 ms until the task ends,
 * then starts MainActivity; onDestroy stops the polling and frees bitmaps and samples.
 */
package com.soltalio.mp.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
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
import android.view.animation.LinearInterpolator;

import com.soltalio.mp.R;
import com.soltalio.mp.activity.MainActivity;
import com.soltalio.mp.activity.StyleSelectActivity;
import com.soltalio.mp.score.MPSubDB;
import com.soltalio.mp.synthesizer.Instrument;
import com.soltalio.mp.util.DBDataManager;
import com.soltalio.mp.util.Translate;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom View that does its own layout from the real screen size and keeps its drawing in a
 * retained bitmap, so most updates only redraw the parts that changed.
 */
public class StyleSelectView extends View {
    private static final String TAG = "MyMP.StyleSelectView";
    private StyleSelectActivity main;
    private boolean debug = false;

    /**
     * Read by allocateScreen, draw_ins_block and onSizeChanged, so it must be set before the first
     * size change; it picks portrait or landscape ratios and forces the width and height order to
     * match.
     */
    public boolean is_portrait = false;

    /**
     * Retained frame buffer that onDraw copies to the screen; partial redraws such as
     * draw_ins_blocks paint into it through mCanvas.
     */
    private Bitmap mBitmap;

    /**
     * Points at mBitmap after prepareBackground, so later partial redraws land in the retained
     * frame rather than in backBitmap.
     */
    private Canvas mCanvas;

    /**
     * Shared anti-aliased paint for shapes, text and tinted icons; each draw method sets its own
     * color and typeface before use, so the order of calls does not matter.
     */
    private Paint mPaint;
    /**
     * Opaque white paint without anti-aliasing, used only to copy whole bitmaps one pixel to one
     * pixel.
     */
    private Paint aPaint;

    private Typeface medium_font;
    private Typeface bold_font;

    private DBDataManager data_manager = new DBDataManager();
    private Translate translate = new Translate();

    // Tour guide
    private TourMsgBox tour;

    // Random number generator
    private Random rand = new Random();

    /**
     * Becomes true after the first onDraw that finds a known screen size; until then onDraw
     * returns without drawing.
     */
    private boolean init_drawing = false;

    // Instruments
    public int[] instruments = null;
    /**
     * One color channel per instrument block; the red, green and blue arrays share indices, so
     * block i is drawn with color_r[i], color_g[i], color_b[i].
     */
    private int[] color_r;
    private int[] color_g;
    private int[] color_b;
    /**
     * Touch boxes for the blocks, one per block and larger than the drawn square (ins_w_touch
     * against ins_w), so a touch slightly outside a block still hits it.
     */
    private RectF[] ins_rect;
    /**
     * Integer bounds around all blocks, passed to invalidate so that a press or release only
     * repaints the block area.
     */
    Rect ins_block_rect;
    /**
     * Block count; the color arrays, the tour rectangles and set_instruments all expect exactly
     * eight entries, and the portrait layout splits them into two rows of four.
     */
    private int n_ins = 8;
    private float ins_r;
    private float ins_w; // width of a block in block coordinate
    private float ins_icon_w; // width of an icon in block coordinate
    private float ins_block_cx0;
    private float ins_block_cy;
    private float ins_div;
    private float ins_w_touch; // width of touch bounding box in block coordinate
    /**
     * Icon asset paths indexed by wavetable instrument id (get_inst_bitmap looks them up with
     * instruments[i], not with the block index).
     */
    public String[] inst_img_100;
    /**
     * Lazy cache of scaled icons with the same indices as inst_img_100; entries stay null until a
     * block first draws that instrument.
     */
    private Bitmap[] inst_bm_100;
    private MediaPlayer m_player = new MediaPlayer();
    /**
     * Mask level from 0 to 0x7f, driven by animateTour and passed to tour.draw and
     * draw_paint_button.
     */
    private int tour_alpha_level;
    // parameters for each instrument
    private int[] is_ins_on; // number of pointers on each block

    // Song info
    public String title;
    public String tag;
    public String song_id;
    public String filename;
    public String template;

    // Style bar
    public int selected_style = 0;
    /**
     * Vertical center of the style tab bar; the tab hit test and the tab text baseline are both
     * measured from it.
     */
    private float style_bar_cy;
    private float style_bar_margin;
    private float style_tab_width;
    private float style_font_size;
    private float style_bar_height;
    /**
     * Top of the underline under the selected tab; style_bar_height is derived from it so the hit
     * band includes the underline.
     */
    private float style_bar_highlight_y;
    private float style_bar_highlight_height;

    // Paint button
    private boolean on_touching_paint = false;

    // Template task
    private int template_task_id;

    // Tool bar
    private float top_bar_back_cx;
    private float top_bar_back_cy;
    private Bitmap backBitmap;
    private Bitmap back_btn_bitmap;

    // Touch processing
    private SparseArray<PointF> mActivePointers;
    private int on_touch_ins = -1;
    /**
     * Style entries for this song filled by load_media; selected_style indexes into it, and its
     * size sets the width of the tabs.
     */
    public ArrayList<MPSubDB> subs = new ArrayList<MPSubDB>();
    /**
     * Set when a touch changes the tour, so the moves of that gesture do not play instruments;
     * cleared once every pointer is up.
     */
    private boolean touch_down_on_tour = false;

    // Handler
    private boolean ok_pending = false;
    /**
     * Only message the handler acts on; every other message goes to the base Handler.
     */
    private static final int WAIT_MSG = 1;
    private static final int WAIT_DELAY = 60;
    /**
     * Polls the template task on the UI thread: each WAIT_MSG checks the status once, and unless
     * the task finished or failed, posts the next check WAIT_DELAY (60) ms later.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case WAIT_MSG:
                    // Polling stops quietly once ok_pending is cleared (launch_player, onDestroy)
                    // or the activity is finishing, because no further message is posted.
                    if (ok_pending && !main.isFinishing()) {   // not once the screen is closing
                        String status = data_manager.check_task(template_task_id);
                        // A finished task starts the player at once; launch_player clears
                        // ok_pending, which also stops the spinner restarting.
                        if (status.equals("finish")) {
                            launch_player();
                        } else
                        if (status.equals("fail")) {
                            // On failure the pressed highlight is removed and the button repainted
                            // into mBitmap, so the user can press it again.
                            ok_pending = false;
                            on_touching_paint = false;
                            draw_paint_button(mCanvas);
                            invalidate();
                        } else {
                            // Any other status, such as a task still running, schedules the next
                            // check.
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(WAIT_MSG), WAIT_DELAY);
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Square that holds the spinner arc, centered vertically on the done button; set in
     * allocateScreen.
     */
    private RectF spinner_rect;
    /**
     * Start angle and sweep of the spinner arc, changed on every frame of animateArch.
     */
    private float mstartAngle;
    private float mIndeterminateSweep;

    private Bitmap brush_bitmap;
    private Bitmap thumb_bitmap;
    /**
     * Width and height after onSizeChanged has swapped them to match is_portrait; zero until then,
     * which keeps prepareBackground from drawing.
     */
    private int screen_height;
    private int screen_width;

    private float top_bar_height;
    private float top_bar_y;

    private float top_bar_title_font_size;
    private float top_bar_info_cx;
    private float top_bar_back_touch_width;
    private float top_bar_back_touch_height;

    private float banner_y;
    private float banner_height;

    private float main_area_y;
    private float main_area_height;

    private float banner_title_x;
    private float banner_title_cy;
    private float banner_tag_cy;
    private float banner_title_font_size;
    private float banner_tag_font_size;

    private float main_area_ok_button_x;
    private float main_area_ok_button_y;
    private float main_area_ok_button_width;
    private float main_area_ok_button_height;


    private float main_area_ok_button_icon_cx;
    private float main_area_ok_button_label_cx;
    private float main_area_ok_button_label_font_size;
    /**
     * Scale factor against a reference screen, used for font sizes, corner radii and icon sizes;
     * set in allocateScreen.
     */
    private float sr;
    private float whr;

    /**
     * One flag per entry in subs, created by load_subs; set_instruments reads it to decide whether
     * to load samples for a style.
     */
    private boolean[] style_samples_loaded;

    /**
     * Only builds the paints and the pointer map; layout waits for onSizeChanged, and setup must
     * be called before any touch or size change because both use main.
     */
    public StyleSelectView(Context context) {
        super(context);

        initGraphics(context);

	 // Create paints
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        // Kept opaque white so whole-bitmap copies are not tinted or blended.
        aPaint = new Paint();
        aPaint.setAntiAlias(false);
        aPaint.setARGB(255, 255, 255, 255);

        initGraphics(context);
    }

    /**
     * Links the data manager to the activity's file manager and sizes the per-block pointer
     * counts, which onTouchEvent and draw_ins_block index by block.
     */
    public void setup(StyleSelectActivity main) {
        this.main = main;

        data_manager.setup(main.file_manager);

        // One pointer count per block, all starting at zero.
        is_ins_on = new int[n_ins];
    }

    // ==========================================================================
    // Graphics drawings
    // ==========================================================================

    private void initGraphics(Context context) {
        // Enable multiple touches
        mActivePointers = new SparseArray<PointF>();
    }

    // Activity lifecycle notifications

    public void onStop() {
    }

    /**
     * Clearing ok_pending first stops both the handler polling and the spinner, whose end listener
     * only restarts while it is true.
     */
    public void onDestroy() {
        ok_pending = false;   // ends the wait and its spinner
        // The references are set to null after recycling, so the null checks in onDraw and
        // recycle_bitmap skip them if they run again.
        recycle_bitmap();

        // Release audio resources
        main.audio.syn.wavetable.unload_samples();
    }

    /**
     * Recycles the icon cache and every screen bitmap and drops the references; thumbnails and
     * icons are made again only by allocateScreen.
     */
    private void recycle_bitmap() {
        if (inst_bm_100 != null) {
            for (int i = 0; i < inst_bm_100.length; i++) {
                if (inst_bm_100[i] != null) {
                    inst_bm_100[i].recycle();
                    inst_bm_100[i] = null;
                }
            }
        }

        // recycle bitmaps
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (backBitmap != null) {
            backBitmap.recycle();
            backBitmap = null;
        }
        if (back_btn_bitmap != null) {
            back_btn_bitmap.recycle();
            back_btn_bitmap = null;
        }
        if (brush_bitmap != null) {
            brush_bitmap.recycle();
            brush_bitmap = null;
        }
        if (thumb_bitmap != null) {
            thumb_bitmap.recycle();
            thumb_bitmap = null;
        }
    }

    // Touch processing

    private boolean handle_tour_touch_event(PointF f) {
        // to_break tells the caller to stop handling the touch; it stays true unless the touch
        // falls outside the message box but inside the highlighted control.
        boolean to_update = false;
        boolean to_break = true;
        if (tour.ok_button_rect != null && tour.ok_button_rect.contains(f.x, f.y)) {
            to_update = tour.on_ok();
        } else
        if (tour.cancel_button_rect != null && tour.cancel_button_rect.contains(f.x, f.y)) {
            to_update = tour.on_cancel();
            main.file_manager.put_pref("style_select_tour_given", true);
        }
        // A touch outside the box goes through to the highlighted control, so the user can try it
        // during that step; elsewhere it counts toward closing the tour.
        if (tour.msg_box_rect != null && !tour.msg_box_rect.contains(f.x, f.y)) {
            if (tour.highlight_rect != null && tour.highlight_rect.contains(f.x, f.y)) {
                to_break = false;
            } else {
                // The third stray touch closes the tour as if cancel was pressed and stores the
                // same preference.
                tour.cancel_touches++;
                if (tour.cancel_touches >= 3) {
                    to_update = tour.on_cancel();
                    main.file_manager.put_pref("style_select_tour_given", true);
                }
            }
        }
        // Any change of tour step restarts the fade of the mask and marks the gesture so its moves
        // do not play instruments.
        if (to_update) {
            touch_down_on_tour = true;
            animateTour();
            invalidate();
        }
        // Example: a tap on an empty area outside the box while a tour is shown returns true, so
        // onTouchEvent skips the buttons and the blocks for it.
        return to_break;
    }

    /**
     * Keeps each pointer's position by id and, per instrument block, the number of pointers on it;
     * a block makes sound when its count goes from zero to one and stops when it comes back to
     * zero.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        int maskedAction = event.getActionMasked();
        PointF f;
        float pressure;
        int note;
        int s;

        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                f = new PointF();
                f.x = event.getX(pointerIndex);
                f.y = event.getY(pointerIndex);
                pressure = event.getPressure(pointerIndex);
                // Every pointer is recorded, even one the tour swallows, so the move and up
                // handling can find it by id.
                mActivePointers.put(pointerId, f);

                // A shown tour sees the touch first; when it returns true the touch reaches
                // nothing else.
                if (tour.visible && handle_tour_touch_event(f))
                    break;

                // handle buttons
                if (event.getPointerCount() == 1) {
                    // Buttons and tabs react only to the first finger of a gesture, so a second
                    // finger never leaves the screen or changes the style.
                    if (is_on_back(f.x, f.y)) {
                        on_back();
                    } else
                    if (is_on_ok(f.x, f.y)) {
                        on_ok();
                    } else
                    if (is_on_info(f.x, f.y)) {
                        on_info();
                    }
                    // Style bar
                    s = is_on_style_tab(f.x, f.y);
                    // Changing the style reloads the block instruments, then repaints the bar and
                    // the blocks into mBitmap before the invalidate.
                    if (s != -1 && s != selected_style) {
                        selected_style = s;
                        set_instruments(selected_style);
                        draw_style_bar(mCanvas);
                        draw_ins_blocks(mCanvas);
                        invalidate();
                    }
                }

                // process instrument block
                note = is_on_ins(f.x, f.y);
                // Instrument blocks also take touches from second and later fingers, so chords can
                // be played.
                if (note != -1) {
                    is_ins_on[note]++;
                    // Only the first pointer on a block starts a sound; a second finger on the
                    // same block just raises the count.
                    if (is_ins_on[note] == 1) {
                        Instrument inst = main.audio.syn.wavetable.ins[instruments[note]];
                        // The down press sets the velocity; for pitched instruments
                        // send_instrument_sound keeps it in last_vol for blocks entered later by
                        // sliding.
                        int np = scale_pressure(pressure, true);
                        send_instrument_sound(note, inst, np);
                        draw_ins_blocks(mCanvas);
                        invalidate(ins_block_rect);
                    }
                }

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                boolean update = false;
                // Counts from scratch which blocks each current pointer is over, then compares
                // them with the old counts to find blocks entered and left.
                int[] ins_on_m = new int[n_ins];
                int size = event.getPointerCount();
                // Moves of every pointer come in one event, so each one is updated here by its id.
                for (int i = 0; i < size; i++) {
                    PointF point = mActivePointers.get(event.getPointerId(i));
                    if (point != null) {
                        point.x = event.getX(i);
                        point.y = event.getY(i);

                        pressure = event.getPressure(pointerIndex);

                        // Pointers of a gesture that changed the tour are tracked but never count
                        // as being on a block.
                        if (touch_down_on_tour)
                            continue;

                        // The tour can also hold back a point, so it counts as on no block.
                        if (tour.filter_touch_event(point.x, point.y))
                            continue;

                        note = is_on_ins(point.x, point.y);
                        if (note != -1) {
                            ins_on_m[note]++;
                        }
                    }
                }
                // A block entered by sliding plays with last_vol; a block left stops its tied note
                // if it is pitched; unpitched sounds are left to end on their own.
                for (int i = 0; i < n_ins; i++) {
                    if (is_ins_on[i] == 0 && ins_on_m[i] > 0) {
                        Instrument inst = main.audio.syn.wavetable.ins[instruments[i]];
                        send_instrument_sound(i, inst, last_vol);
                        update = true;
                    } else
                    if (is_ins_on[i] > 0 && ins_on_m[i] == 0) {
                        // Only pitched instruments hold a tied note, so only they need a note-off.
                        Instrument inst = main.audio.syn.wavetable.ins[instruments[i]];
                        if (inst.isPitch) {
                            main.audio.syn.send_tied_note_off(instruments[i], inst.ref);
                        }
                        update = true;
                    }
                    // The new counts replace the old ones, so the next move is compared with this
                    // frame.
                    is_ins_on[i] = ins_on_m[i];
                }
                if (update) {
                    draw_ins_blocks(mCanvas);
                    invalidate(ins_block_rect);
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE: {
                // Only the pointer that went up is looked at, at the point where it was released.
                f = new PointF();
                f.x = event.getX(pointerIndex);
                f.y = event.getY(pointerIndex);
                // Removing the id first means the size check below sees the pointers still down.
                mActivePointers.remove(pointerId);

                // instrument
                note = is_on_ins(f.x, f.y);
                // The count drops only for the block under the release point; a pointer that slid
                // off every block has already been taken off in the move handling.
                if (note != -1) {
                    is_ins_on[note]--;
                    // When the last pointer leaves, pitched instruments get a tied note-off and
                    // the block loses its highlight.
                    if (is_ins_on[note] == 0) {
                        if (main.audio.syn.wavetable.ins[instruments[note]].isPitch) {
                            main.audio.syn.send_tied_note_off(instruments[note],
                                main.audio.syn.wavetable.ins[instruments[note]].ref);
                        }
                        draw_ins_blocks(mCanvas);
                        invalidate(ins_block_rect);
                    }
                }
                // Once no pointer is down, the next gesture can play instruments again even if the
                // last one touched the tour.
                if (mActivePointers.size() == 0) {
                    touch_down_on_tour = false;
                }

                break;
            }
            // Other actions are reported as not handled.
            default:
                return false;
        }
        return true;
    }

    /**
     * Wavetable id, instrument and velocity of the most recent pitched note-on; last_vol is reused
     * for blocks entered by sliding, where no new velocity is worked out.
     */
    private int last_ins_id;
    private Instrument last_ins = null;
    private int last_vol = 0;

    /**
     * Unpitched instruments play a note-on with a sample picked at random from inst.samples, so
     * repeated taps can sound different; pitched ones play a tied note at inst.ref that lasts
     * until a matching tied note-off.
     */
    private void send_instrument_sound(int note, Instrument inst, int np) {
// play instrument directly
        if (!inst.isPitch) {
            // rand.nextInt(n) gives 0..n-1, so the index always falls inside samples; an
            // instrument with no samples would throw here.
            main.audio.syn.send_note_on(instruments[note],
                    rand.nextInt(inst.samples.length), np);
        } else {
            main.audio.syn.send_tied_note_on(instruments[note],
                    inst.ref, np);
            last_ins = inst;
            last_ins_id = instruments[note];
            last_vol = np;
        }
    }

    /**
     * Starts the tour from the help icon and fades its mask in.
     */
    private void on_info() {
        tour.start();
        animateTour();
        invalidate();
    }

    /**
     * Closes the screen with RESULT_CANCELED and an empty intent, so the caller gets no selection.
     */
    private void on_back() {
        Intent returnIntent = new Intent();
        main.setResult(Activity.RESULT_CANCELED, returnIntent);
        main.finish();
    }

    /**
     * Hands the chosen style to MainActivity: the extras carry title, tag, the template id, its
     * full path and the orientation, with request code 1 on the activity.
     */
    private void launch_player() {
        // Launch player
        Intent i = new Intent();
        i.setClass(main.getApplicationContext(), MainActivity.class);
        i.putExtra("title", title);
        i.putExtra("tag", tag);
        // Example: template_path "/t" and template id "abc" give filename "/t/abc".
        i.putExtra("filename", main.file_manager.template_path + "/" + subs.get(selected_style).template_id);
        i.putExtra("template", subs.get(selected_style).template_id);
        i.putExtra("portrait", is_portrait);
        // Clearing the flag here ends the handler polling and stops animateArch from starting
        // another turn.
        ok_pending = false;
        main.startActivityForResult(i, 1);
    }

    /**
     * Shows the pressed state, then either waits on a template task or starts the player at once.
     */
    private void on_ok() {
        if (ok_pending) return;   // the template is on its way already
        // Make template according to style
        on_touching_paint = true;
        draw_paint_button(mCanvas);
        invalidate();

        // A result of -1 means there is no task to wait for; any other value is the id the handler
        // polls.
        template_task_id = data_manager.get_template(subs.get(selected_style).template_id, false);
        // Spinner and polling both run while ok_pending is true; the first check comes WAIT_DELAY
        // ms later.
        if (template_task_id != -1) {
            animateArch();
            ok_pending = true;
            mHandler.sendMessageDelayed(mHandler.obtainMessage(WAIT_MSG), WAIT_DELAY);
        } else {
            // With no task to wait on, the player starts at once.
            launch_player();
        }
    }

    // ==========================================================================
    // Drawing related
    // ==========================================================================

    private boolean prepareBackground(final Canvas canvas) {
        // Returns false until onSizeChanged has given a size, so onDraw keeps trying on later
        // frames.
        boolean ready = false;

        if (screen_width != 0 && screen_height != 0) {
            // backBitmap is made once per view life at the first known size and reused.
            if (backBitmap == null) {
                backBitmap = Bitmap.createBitmap((int)Math.ceil(screen_width), (int)Math.ceil(screen_height), Bitmap.Config.RGB_565);
            }

            // Paints the whole static screen into backBitmap, then copies it to mBitmap.
            prepare_canvas_pixmap(canvas);

            // Leaves the canvas on mBitmap so partial redraws by touch and handler code go into
            // the frame that onDraw shows.
            canvas.setBitmap(mBitmap);
            ready = true;
        }
        return ready;
    }

    /**
     * Top bar, main area and banner occupy separate vertical bands, so the order of drawing them
     * does not change the result.
     */
    private void prepare_canvas_pixmap(Canvas mCanvas) {
        mCanvas.setBitmap(backBitmap);

        // Menu
        draw_top_bar(mCanvas);

        // Main area
        draw_main_area(mCanvas);

        // Banner area
        draw_banner(mCanvas);

        // copy to main canvas
        mCanvas.setBitmap(mBitmap);
        // After the copy both bitmaps hold the same picture; later updates change only mBitmap.
        mCanvas.drawBitmap(backBitmap, 0, 0, aPaint);
    }

    /**
     * The gray fill covers the main area from main_area_y to the bottom of the screen before the
     * blocks, the tab bar and the button are drawn over it.
     */
    private void draw_main_area(Canvas mCanvas) {
        // Draw screen
        mPaint.setARGB(0xff, 0xe5, 0xe5, 0xe5);
        mCanvas.drawRect(0, main_area_y, screen_width, main_area_y + main_area_height, mPaint);

        // draw instruments
        draw_ins_blocks(mCanvas);

        // draw style bar
        draw_style_bar(mCanvas);

        // Paint button
        draw_paint_button(mCanvas);
    }

    /**
     * Draws the rounded button, brush icon, centered label and, while pressed, a half-white
     * overlay; onDraw also calls it straight onto the screen canvas during the tour's button step
     * so the button sits above the mask.
     */
    private void draw_paint_button(Canvas mCanvas) {
        // During that step the button fades in with the mask: alpha is twice the mask level, e.g.
        // level 64 gives alpha 128; from 127 on it is fully opaque.
        if (tour.visible && tour.state == 2 && tour_alpha_level < 127) {
            mPaint.setARGB(tour_alpha_level * 2, 0xff, 0xff, 0xff);
        } else {
            mPaint.setARGB(0xff, 0xff, 0xff, 0xff);
        }
        mCanvas.drawRoundRect(main_area_ok_button_x, main_area_ok_button_y, main_area_ok_button_x + main_area_ok_button_width, main_area_ok_button_y + main_area_ok_button_height,
            main_area_ok_button_height / 2, main_area_ok_button_height / 2, mPaint);
        mPaint.setARGB(0xff, 0xff, 0xff, 0xff);
        mCanvas.drawBitmap(brush_bitmap, main_area_ok_button_icon_cx - brush_bitmap.getWidth() / 2, main_area_ok_button_y + main_area_ok_button_height / 2 - brush_bitmap.getHeight() / 2, mPaint);
        mPaint.setARGB(0xff, 0x47, 0x47, 0x47);
        mPaint.setTextSize(main_area_ok_button_label_font_size);
        mPaint.setTypeface(Typeface.create(medium_font, Typeface.NORMAL));
        String label = main.getString(R.string.select_done);
        float lw = mPaint.measureText(label);
        // Adding 0.4 times the font size to the center line puts the baseline so the text sits
        // about centered vertically in the button.
        mCanvas.drawText(label, main_area_ok_button_label_cx - lw / 2, main_area_ok_button_y + main_area_ok_button_height / 2 + main_area_ok_button_label_font_size * 0.4f, mPaint);

        // Half-transparent white over the button marks it pressed until the task fails or the
        // screen changes.
        if (on_touching_paint) {
            mPaint.setARGB(0x7f, 0xff, 0xff, 0xff);
            mCanvas.drawRoundRect(main_area_ok_button_x, main_area_ok_button_y, main_area_ok_button_x + main_area_ok_button_width, main_area_ok_button_y + main_area_ok_button_height,
                main_area_ok_button_height / 2, main_area_ok_button_height / 2, mPaint);
        }
    }

    /**
     * The thumbnail is scaled in allocateScreen to twice the banner height, and only its top half
     * is drawn, so that half fills the banner at the same scale.
     */
    private void draw_banner(Canvas mCanvas) {
        if (thumb_bitmap != null) {
            mPaint.setARGB(0xff, 0xff, 0xff, 0xff);
            // Source is the upper half of the thumbnail; destination is the full banner across the
            // screen width.
            mCanvas.drawBitmap(thumb_bitmap, new Rect(0, 0, thumb_bitmap.getWidth(), thumb_bitmap.getHeight() / 2),
                    new RectF(0, banner_y, screen_width, banner_y + banner_height), mPaint);
        } else {
            mPaint.setARGB(0xff, 0xff, 0xff, 0xff);
            mCanvas.drawRect(0, banner_y, screen_width, banner_y + banner_height, mPaint);
        }
        // A half-white wash over the banner keeps the dark title and tag readable on any
        // thumbnail.
        mPaint.setARGB(0x7f, 0xff, 0xff, 0xff);
        mCanvas.drawRect(0, banner_y, screen_width, banner_y + banner_height, mPaint);
        mPaint.setARGB(0xff, 0x47, 0x47, 0x47);
        mPaint.setTextSize(banner_title_font_size);
        mPaint.setTypeface(Typeface.create(bold_font, Typeface.NORMAL));
        mCanvas.drawText(title, banner_title_x, banner_title_cy + banner_title_font_size * 0.4f, mPaint);
        mPaint.setTextSize(banner_tag_font_size);
        mPaint.setTypeface(Typeface.create(medium_font, Typeface.NORMAL));
        mCanvas.drawText(tag, banner_title_x, banner_tag_cy + banner_tag_font_size * 0.4f, mPaint);
    }

    /**
     * Paints the light top bar, the back icon centered on its point, the centered screen title and
     * a gray "?" centered on top_bar_info_cx.
     */
    private void draw_top_bar(Canvas mCanvas) {
        mPaint.setARGB(0xff, 0xf9, 0xf9, 0xf9);
        mCanvas.drawRect(0, top_bar_y, screen_width, top_bar_y + top_bar_height, mPaint);

        // back icon
        mPaint.setARGB(0xff, 0xff, 0xff, 0xff);
        mCanvas.drawBitmap(back_btn_bitmap, top_bar_back_cx - back_btn_bitmap.getWidth() / 2, top_bar_back_cy - back_btn_bitmap.getHeight() / 2, mPaint);

        // caption
        mPaint.setARGB(0xff, 0x47, 0x47, 0x47);
        mPaint.setTextSize(top_bar_title_font_size);
        mPaint.setTypeface(Typeface.create(medium_font, Typeface.NORMAL));
        String title = main.getString(R.string.select_title);
        float lw = mPaint.measureText(title);
        // Title is centered across the screen width; the baseline uses the same
        // 0.4-times-font-size offset as the other labels.
        mCanvas.drawText(title, screen_width / 2 - lw / 2, top_bar_height / 2 + top_bar_title_font_size * 0.4f, mPaint);

        // information icon
        mPaint.setARGB(0xff, 0xa8, 0xa8, 0xa8);
        mPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        // The question mark is 4*sr larger than the title text and uses the system sans serif
        // face.
        mPaint.setTextSize(top_bar_title_font_size + 4 * sr);
        lw = mPaint.measureText("?");
        mCanvas.drawText("?", top_bar_info_cx - lw / 2, top_bar_height / 2 + top_bar_title_font_size * 0.4f, mPaint);
    }

    /**
     * Only size 100 is stored; other sizes leave inst_img_100 unchanged but still allocate the
     * bitmap cache if it is missing.
     */
    public void set_inst_img(String[] str_array, int size) {
        if (size == 100)
            inst_img_100 = new String[str_array.length];
        for (int i = 0; i < str_array.length; i++) {
            if (size == 100)
                inst_img_100[i] = str_array[i];
        }
        // The cache is made only once, so it keeps the length of the first array passed in.
        if (inst_bm_100 == null)
            inst_bm_100 = new Bitmap[str_array.length];
    }

    /**
     * Scales the color's RGB by r and keeps its alpha; e.g. 0xff with r 0.5 gives 127.
     */
    private void set_color(Paint mPaint, int color, float r) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int alpha = Color.alpha(color);
        mPaint.setARGB(alpha, (int)(red * r), (int)(green * r), (int)(blue * r));
    }

    /**
     * Decodes an asset image and scales it to a square of ins_icon_w pixels, so it needs
     * allocateScreen to have run.
     */
    private Bitmap load_icon(String filename) {
        Bitmap original = getBitmapFromAsset(main, filename);
        int width = original.getWidth();
        int height = original.getHeight();
        // Aspect ratio is not kept: any source becomes ins_icon_w by ins_icon_w.
        return Bitmap.createScaledBitmap(original, (int)(ins_icon_w), (int)(ins_icon_w), true);
    }

    /**
     * Returns a cached icon for wavetable instrument id, loading it on first use; only length 100
     * is handled, other lengths give null and the block is drawn without an icon.
     */
    private Bitmap get_inst_bitmap(int id, int length) {
        Bitmap bmp = null;

        if (length == 100) {
            if (inst_bm_100[id] == null) {
                inst_bm_100[id] = load_icon(inst_img_100[id]);
            }
            bmp = inst_bm_100[id];
        }
        return bmp;
    }

    private void draw_ins_blocks(Canvas mCanvas) {
        for (int i = 0; i < n_ins; i++) {
            draw_ins_block(mCanvas, i);
        }
    }

    /**
     * Works out the block center the same way allocateScreen places ins_rect, so drawing and hit
     * testing match; landscape is one row of eight, portrait two rows of four.
     */
    private void draw_ins_block(Canvas mCanvas, int i) {
        float cy;
        float cx = ins_block_cx0 + i * ins_div;
        // Portrait example: i = 5 gives column 5 % 4 = 1 and, since i >= 4, the lower row at
        // ins_block_cy + ins_div/2.
        if (is_portrait) {
            cx = ins_block_cx0 + i % 4 * ins_div;
            if (i < 4) {
                cy = ins_block_cy - ins_div/2;
            } else {
                cy = ins_block_cy + ins_div/2;
            }
        } else {
            cy = ins_block_cy;
        }

        // Colored background
        mPaint.setARGB(0xff, color_r[i], color_g[i], color_b[i]);
        // Colored rounded square of side ins_w with corner radius ins_r.
        mCanvas.drawRoundRect(cx - ins_w/2, cy - ins_w/2, cx + ins_w/2, cy + ins_w/2, ins_r, ins_r, mPaint);

        // Draw icon
        int id = instruments[i];
        // Block icons are keyed by the wavetable id of the current instrument, so changing the
        // style changes the icons too.
        Bitmap bmp = get_inst_bitmap(id, 100);
        if (bmp != null) {
            mPaint.setARGB(0xbf, 0xff, 0xff, 0xff);
            // extractAlpha keeps only the icon's shape, painted in 75% white (0xbf), so every icon
            // shows in the same tint on its colored block.
            mCanvas.drawBitmap(bmp.extractAlpha(), cx - bmp.getWidth() / 2, cy - bmp.getHeight() / 2, mPaint);
        }

        // A block with at least one pointer on it gets a 70% white overlay (0xb2) as its pressed
        // state.
        if (is_ins_on[i] > 0) {
            mPaint.setARGB(0xb2, 0xff, 0xff, 0xff);
            mCanvas.drawRoundRect(cx - ins_w/2, cy - ins_w/2, cx + ins_w/2, cy + ins_w/2, ins_r, ins_r, mPaint);
        }
    }

    /**
     * Copies the retained bitmap, then draws the tour overlay and, when needed, the button and the
     * spinner each frame on top, so these never end up in mBitmap.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The background is built lazily here because onSizeChanged may not have run when the view
        // is first drawn.
        if (!init_drawing) {
            if (prepareBackground(mCanvas)) {
                init_drawing = true;
            } else {
                return;
            }
        }

        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, aPaint);
        }
        // Drawn every frame, even with the tour hidden, so the mask level from animateTour takes
        // effect.
        tour.draw(canvas, mPaint, tour_alpha_level);

        // Redrawing the button after the mask keeps it visible on the tour step that points at it.
        if (tour.visible && tour.state == 2) {
            draw_paint_button(canvas);
        }

        // The spinner shows only while a template task is pending; animateArch's invalidate calls
        // drive the frames.
        if (ok_pending) {
            draw_spinner(canvas, spinner_rect);
        }
    }

    /**
     * Back hit area is the top-left box of width 2*top_bar_back_cx and height 2*top_bar_back_cy,
     * so the icon center is its middle.
     */
    private boolean is_on_back(float mx, float my) {
        return (mx < top_bar_back_touch_width && my < top_bar_back_touch_height);
    }

    /**
     * Help hit area mirrors the back area at the right edge, using the same width and height.
     */
    private boolean is_on_info(float mx, float my) {
        return (mx >= screen_width - top_bar_back_touch_width && my < top_bar_back_touch_height);
    }

    /**
     * Half-open test, so a point on the right or bottom edge is outside the button.
     */
    private boolean is_on_ok(float mx, float my) {
        return (main_area_ok_button_x <= mx) && (mx < main_area_ok_button_x + main_area_ok_button_width) &&
            (main_area_ok_button_y <= my) && (my < main_area_ok_button_y + main_area_ok_button_height);
    }

    /**
     * Returns the first block whose touch box holds the point, or -1; touch boxes of next blocks
     * do not overlap while ins_w_touch is below ins_div, as with both sets of ratios.
     */
    private int is_on_ins(float mx, float my) {
        for (int i = 0; i < ins_rect.length; i++) {
            if (ins_rect[i].contains(mx, my)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the tab index under the point, or -1 when there are no styles, the point is outside
     * the bar's vertical band, or it lies in the side margins.
     */
    private int is_on_style_tab(float mx, float my) {
        if (subs.size() == 0)
            return -1;
        // The band runs style_bar_height/2 above and below style_bar_cy, top included and bottom
        // excluded.
        if (style_bar_cy - style_bar_height / 2 > my || my >= style_bar_cy + style_bar_height / 2)
            return -1;
        for (int i = 0; i < subs.size(); i++) {
            // Tab i covers [margin + i*width, margin + (i+1)*width); e.g. margin 90, width 366.67
            // and x 500 give tab 1.
            if (style_bar_margin + i * style_tab_width <= mx && mx < style_bar_margin + (i+1) * style_tab_width) {
                return i;
            }
        }
        return -1;
    }

    // animate tour dialog
    private void animateTour() {
        // Raises the mask level from 0 to 0x7f in a straight line over 660 ms, repainting every
        // frame.
        ValueAnimator mask_level_animator = ValueAnimator.ofInt(0x00, 0x7f);
        mask_level_animator.setDuration(660);
        mask_level_animator.setInterpolator(new LinearInterpolator());
        mask_level_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                tour_alpha_level = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        mask_level_animator.start();
    }

    // animate drawing arch
    private void animateArch() {
        // One turn of the spinner: the start angle goes 0 to 360 over 5 s while the sweep grows,
        // and the end listener starts another turn while ok_pending holds.
        ValueAnimator frontEndExtend = ValueAnimator.ofFloat(0.0f, 360.0f);
        frontEndExtend.setDuration(5000);
        frontEndExtend.setInterpolator(new LinearInterpolator());
        frontEndExtend.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mstartAngle = (float)(animation.getAnimatedValue());
                // Sweep grows 2 degrees per frame; after passing 360 it drops back to 15 degrees,
                // so the arc grows and resets while it spins.
                mIndeterminateSweep += 2;
                if (mIndeterminateSweep > 360.0f) {
                    mIndeterminateSweep = 15;
                }
                invalidate();
            }});
        frontEndExtend.start();

        frontEndExtend.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                if (ok_pending) animateArch();   // spins while the template is pending
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Draws an 8-pixel gray arc in the spinner square, without the center.
     */
    private void draw_spinner(Canvas canvas, RectF mRect) {
        mPaint.setARGB(0xff, 0xa8, 0xa8, 0xa8);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(8.0f);
        mPaint.setStrokeCap(Paint.Cap.BUTT);
        canvas.drawArc(mRect, mstartAngle, mIndeterminateSweep, false, mPaint);
        // Sets the shared paint back to FILL, since every other method draws filled shapes and
        // text with it.
        mPaint.setStyle(Paint.Style.FILL);
    }

    // Draw style bar
    private void draw_style_bar(Canvas mCanvas) {
        mPaint.setARGB(0xff, 0xe5, 0xe5, 0xe5);
        // The gray band reaches sr beyond the hit band above and below, covering old text and
        // underline when the bar is repainted after a tab change.
        mCanvas.drawRect(style_bar_margin, style_bar_cy - style_bar_height / 2 - sr, screen_width - style_bar_margin, style_bar_cy + style_bar_height / 2 + sr, mPaint);
        mPaint.setTextSize(style_font_size);
        for (int i = 0; i < subs.size(); i++) {
            // Tab centers are margin + (i + 0.5)*width; e.g. width 1280, margin 90 and three
            // styles give width 366.67 and a center of 640 for tab 1.
            float tab_cx = style_bar_margin + (0.5f + i) * style_tab_width;
            mPaint.setARGB(0xff, 0x65, 0x65, 0x65);
            if (selected_style == i) {
                mPaint.setTypeface(Typeface.create(bold_font, Typeface.NORMAL));
            } else {
                mPaint.setTypeface(Typeface.create(medium_font, Typeface.NORMAL));
            }
            String tab = main.file_manager.unescape_string_simple(subs.get(i).style);
            float lw = mPaint.measureText(tab);
            mCanvas.drawText(tab, tab_cx - lw / 2, style_bar_cy + style_font_size * 0.4f, mPaint);
            // Selected tab is drawn bold with a cyan underline as wide as the tab.
            if (selected_style == i) {
                mPaint.setARGB(0xff, 0x94, 0xe7, 0xef);
                mCanvas.drawRect(tab_cx - style_tab_width / 2, style_bar_highlight_y, tab_cx + style_tab_width / 2, style_bar_highlight_y + style_bar_highlight_height, mPaint);
            }
        }
    }

    /**
     * Works out every layout value from the screen size and orientation, then loads icons, the
     * banner thumbnail and fonts, builds the three tour steps and picks the instruments for
     * selected_style; it needs main, song_id, filename and a non-empty subs.
     */
    private void allocateScreen(int sw, int sh) {
        screen_width = sw;
        screen_height = sh;

        // Portrait : ratio = height / width
        // Landscape : ratio = width / height
        float ratio;
        if (is_portrait) {
            // Both operands are ints, so the quotient is truncated before it becomes a float:
            // 1920/1200 gives 1.
            ratio = screen_height / screen_width;
        } else {
            ratio = screen_width / screen_height;
        }
        // Scale against a reference of 1280 px height in portrait (with a 1.5 factor) or 800 px in
        // landscape; e.g. a 1080x1920 portrait gives sr = 1.5*1920/1280 = 2.25, a 1280x800
        // landscape gives 1.0.
        sr = is_portrait? (1.5f * screen_height / 1280) : (1.0f * screen_height / 800);
        // 1.12 when the ratio reaches 1.6, else 1.0.
        whr = (ratio >= 1.6f? 1.12f : 1.0f);
        // Color palette
        color_r = new int[] {0xff, 0xf8, 0xff, 0xba, 0x6c, 0x40, 0x2a, 0xb5};
        // Eight entries each, matching n_ins; draw_ins_block takes block i's color from index i.
        color_g = new int[] {0x6a, 0xac, 0xff, 0xfb, 0xd6, 0xff, 0x6e, 0x5a};
        color_b = new int[] {0x6b, 0x4c, 0x41, 0x3f, 0x6d, 0xff, 0xa7, 0xff};

        // Top bar
        float top_bar_back_cx_ratio = 0.032f;
        float top_bar_back_cy_ratio = 0.03125f;
        float top_bar_height_ratio = 0.065104f;
        top_bar_y = 0;
        top_bar_height = screen_height * top_bar_height_ratio;
        // Portrait screens are narrower, so the back icon's center ratio is doubled to keep it
        // away from the edge.
        if (is_portrait)
            top_bar_back_cx_ratio *= 2;
        top_bar_back_cx = top_bar_back_cx_ratio * screen_width;
        top_bar_info_cx = screen_width - top_bar_back_cx;
        top_bar_back_cy = top_bar_back_cy_ratio * screen_height;
        // Back and help hit boxes run from the edge out to twice the icon center, so the icon sits
        // in their middle.
        top_bar_back_touch_width = 2 * top_bar_back_cx;
        top_bar_back_touch_height = 2 * top_bar_back_cy;
        top_bar_title_font_size = 20 * sr;

        // Banner area
        float banner_height_ratio = 0.25520834f;
        banner_y = top_bar_height;
        banner_height = screen_height * banner_height_ratio;

        // Main area
        main_area_y = banner_y + banner_height;
        // Main area takes everything under the banner down to the bottom of the screen.
        main_area_height = screen_height - top_bar_height - banner_height;

        // Banner area
        float banner_title_x_ratio = 0.09375f;
        float banner_title_cy_ratio = 0.16666667f;
        float banner_tag_cy_ratio = 0.21875f;
        banner_title_x = banner_title_x_ratio * screen_width;
        banner_title_cy = banner_title_cy_ratio * screen_height;
        banner_tag_cy = banner_tag_cy_ratio * screen_height;
        banner_title_font_size = 28 * sr;
        banner_tag_font_size = 24 * sr;

        // Paint button
        float main_area_ok_button_y_ratio = 0.84375f;
        float main_area_ok_button_height_ratio = 0.0703125f;
        float main_area_ok_button_x_ratio = 0.765625f;
        float main_area_ok_button_width_ratio = 0.19140625f;
        float main_area_ok_button_x_ratio_portrait = 0.21875f;
        float main_area_ok_button_width_ratio_portrait = 0.5625f;
        float main_area_ok_button_icon_cx_ratio = 0.8046875f;
        float main_area_ok_button_label_cx_ratio = 0.8730469f;
        float main_area_ok_button_icon_cx_ratio_portrait = 0.32421875f;
        float main_area_ok_button_label_cx_ratio_portrait = 0.51171875f;
        float main_area_spinner_cx_ratio_landscape = 0.9316406f;
        float main_area_spinner_r_ratio_landscape = 0.015625f;
        float main_area_spinner_cx_ratio_portrait = 0.6953125f;
        float main_area_spinner_r_ratio_portrait = 0.03125f;
        // Button position and width follow the orientation; its y and height always scale with
        // screen height.
        main_area_ok_button_x = (is_portrait ? main_area_ok_button_x_ratio_portrait : main_area_ok_button_x_ratio) * screen_width;
        main_area_ok_button_y = main_area_ok_button_y_ratio * screen_height;
        main_area_ok_button_width = (is_portrait ? main_area_ok_button_width_ratio_portrait : main_area_ok_button_width_ratio) * screen_width;
        main_area_ok_button_height = main_area_ok_button_height_ratio * screen_height;
        main_area_ok_button_icon_cx = (is_portrait ? main_area_ok_button_icon_cx_ratio_portrait : main_area_ok_button_icon_cx_ratio) * screen_width;
        main_area_ok_button_label_cx = (is_portrait ? main_area_ok_button_label_cx_ratio_portrait : main_area_ok_button_label_cx_ratio) * screen_width;
        main_area_ok_button_label_font_size = 22 * sr;
        // Tour highlight for the button is 10% wider on each side and 20% taller above and below,
        // so a touch near the button still counts as inside it.
        RectF main_area_ok_button_tour_rect = new RectF(main_area_ok_button_x - 0.1f * main_area_ok_button_width, main_area_ok_button_y - 0.2f * main_area_ok_button_height,
            main_area_ok_button_x + 1.1f * main_area_ok_button_width, main_area_ok_button_y + 1.2f * main_area_ok_button_height);
        float spinner_cx = (is_portrait ? main_area_spinner_cx_ratio_portrait : main_area_spinner_cx_ratio_landscape) * screen_width;
        // Spinner radius scales with width in portrait and with height in landscape; its center is
        // the button's vertical center.
        float spinner_r = is_portrait ? main_area_spinner_r_ratio_portrait * screen_width : main_area_spinner_r_ratio_landscape * screen_height;
        // Square of side 2*spinner_r around that center, used as the oval of drawArc.
        spinner_rect = new RectF(spinner_cx - spinner_r, main_area_ok_button_y + main_area_ok_button_height / 2 - spinner_r,
            spinner_cx + spinner_r, main_area_ok_button_y + main_area_ok_button_height / 2 + spinner_r);

        // Style bar
        float style_bar_cy_ratio = 0.421875f;
        float style_bar_margin_ratio = 0.0703125f;
        float style_bar_highlight_y_ratio = 0.45052084f;
        float style_bar_highlight_height_ratio = 0.0078125f;
        style_bar_cy = style_bar_cy_ratio * screen_height;
        style_bar_margin = style_bar_margin_ratio * screen_width;
        // Tabs share the width between the margins evenly; e.g. 1280 wide with margin 90 and 3
        // styles gives 366.67 each.
        style_tab_width = (screen_width - style_bar_margin * 2) / subs.size();
        style_bar_highlight_height = style_bar_highlight_height_ratio * screen_height;
        style_bar_highlight_y = style_bar_highlight_y_ratio * screen_height;
        style_font_size = 20 * sr;
        // Twice the distance from the bar center to the bottom of the underline, so the band is
        // symmetric and holds the underline; e.g. height 800 gives (360.42 + 6.25 - 337.5)*2 =
        // 58.33.
        style_bar_height = (style_bar_highlight_y + style_bar_highlight_height - style_bar_cy) * 2;

        // Instrument blocks
        float ins_block_cx0_ratio_landscape = 0.158203120f;
        float ins_block_cy_ratio_landscape = 0.6458333f;
        float ins_w_ratio_landscape = 0.088541664f;
        float ins_icon_w_ratio_landscape = 0.065104164f;
        float ins_div_ratio_landscape = 0.09765625f;
        float ins_w_touch_ratio_landscape = 0.104166664f;
        float ins_block_cx0_ratio_portrait = 0.21428572f;
        float ins_block_cy_ratio_portrait = 0.6458333f;
        float ins_w_ratio_portrait = 0.14285715f;
        float ins_icon_w_ratio_portrait = 0.104761906f;
        float ins_div_ratio_portrait = 0.1904762f;
        float ins_w_touch_ratio_portrait = 0.18253969f;
        RectF ins_block_rect;
        // Portrait sizes follow the screen width because of the two rows of four; landscape sizes
        // follow the height with one row of eight.
        if (is_portrait) {
            ins_block_cx0 = ins_block_cx0_ratio_portrait * screen_width;
            ins_div = ins_div_ratio_portrait * screen_width;
            ins_block_cy = ins_block_cy_ratio_portrait * screen_height;
            ins_w = ins_w_ratio_portrait * screen_width;
            ins_w_touch = ins_w_touch_ratio_portrait * screen_width;
            ins_icon_w = ins_icon_w_ratio_portrait * screen_width;
            // Portrait bounds span four columns and both rows plus 0.66 of a touch width above and
            // below; this local rectangle hides the field of the same name.
            ins_block_rect = new RectF(ins_block_cx0 - ins_div / 2, ins_block_cy - ins_div / 2 - 0.66f * ins_w_touch,
                ins_block_cx0 + (n_ins / 2 - 1) * ins_div + ins_div / 2, ins_block_cy + ins_div / 2 + 0.66f * ins_w_touch);
        } else {
            ins_block_cx0 = ins_block_cx0_ratio_landscape * screen_width;
            ins_div = ins_div_ratio_landscape * screen_width;
            ins_block_cy = ins_block_cy_ratio_landscape * screen_height;
            ins_w = ins_w_ratio_landscape * screen_height;
            ins_w_touch = ins_w_touch_ratio_landscape * screen_height;
            ins_icon_w = ins_icon_w_ratio_landscape * screen_height;
            ins_block_rect = new RectF(ins_block_cx0 - ins_div / 2, ins_block_cy - 0.66f * ins_w_touch,
                ins_block_cx0 + (n_ins-1) * ins_div + ins_div / 2, ins_block_cy + 0.66f * ins_w_touch);
        }
        // The float bounds become the integer Rect field that invalidate uses; the casts truncate
        // each edge.
        this.ins_block_rect = new Rect((int)ins_block_rect.left, (int)ins_block_rect.top, (int)ins_block_rect.right, (int)ins_block_rect.bottom);

        ins_r = 12 * sr;
        // Touch boxes share draw_ins_block's centers but have side ins_w_touch, larger than the
        // drawn ins_w.
        ins_rect = new RectF[n_ins];
        for (int i = 0; i < n_ins; i++) {
            float rect_cy;
            if (is_portrait) {
                if (i < 4) {
                    rect_cy = ins_block_cy - ins_div/2;
                } else {
                    rect_cy = ins_block_cy + ins_div/2;
                }
                // Portrait touch boxes use column i % 4 and the upper row for i < 4, as
                // draw_ins_block does.
                ins_rect[i] = new RectF(ins_block_cx0 + i % 4 * ins_div - ins_w_touch*0.5f, rect_cy - ins_w_touch*0.5f,
                    ins_block_cx0 + i % 4 * ins_div + ins_w_touch*0.5f, rect_cy + ins_w_touch*0.5f);
            } else {
                ins_rect[i] = new RectF(ins_block_cx0 + i * ins_div - ins_w_touch*0.5f, ins_block_cy - ins_w_touch*0.5f,
                    ins_block_cx0 + i * ins_div + ins_w_touch*0.5f, ins_block_cy + ins_w_touch*0.5f);
            }
        }

        // Icons scale by sr, so they have to come after sr is set.
        back_btn_bitmap = load_icon(R.drawable.nux_goback, 0.8f);
        brush_bitmap = load_icon(R.drawable.nux_brush_on, 1.0f);

        // Song banner
        Bitmap original = null;
        // An empty song_id looks the thumbnail up by filename with the flag true; otherwise by
        // song_id with false.
        if (song_id.equals("")) {
            original = main.file_manager.get_song_thumb(filename, true);
        } else {
            original = main.file_manager.get_song_thumb(song_id, false);
        }
        // Scaled to twice the banner height because draw_banner uses only the top half; a missing
        // thumbnail leaves null and the banner is drawn plain white.
        thumb_bitmap = (original == null) ? null : Bitmap.createScaledBitmap(original, screen_width, (int)(banner_height * 2), true);

        // Fonts
        medium_font = Typeface.createFromAsset(main.getAssets(), "fonts/Futura Medium.ttf");
        bold_font = Typeface.createFromAsset(main.getAssets(), "fonts/Futura Heavy.ttf");

        // Tour
        float tour_box_font_size = 16 * sr;
        float tour_box_width;
        if (is_portrait) {
            // Portrait tour text also scales with display density/2 held in [1, 1.25]; e.g.
            // density 3 gives 1.5, limited to 1.25, so the font is 15*sr*1.25.
            float dr = getResources().getDisplayMetrics().density / 2;
            if (dr < 1.0f) {
                dr = 1;
            }
            if (dr > 1.25f) {
                dr = 1.25f;
            }
            tour_box_font_size = 15 * sr * dr;
        }
        // Each layout pass makes a new tour; its steps are shown in the order they are added.
        tour = new TourMsgBox();
        tour.setup(medium_font, bold_font, tour_box_font_size, screen_width, screen_height);
        float tour_box_width_ratio_portrait = 0.857f;
        float tour_box_width_ratio_landscape = 0.428f;
        float tour_box_height_ratio = 0.200f;

        tour_box_width = (is_portrait ? tour_box_width_ratio_portrait : tour_box_width_ratio_landscape) * screen_width;
        float tour_box_height = tour_box_height_ratio * screen_height;

        // First step points at the style bar, with the box placed below the tab underline.
        tour.add_tour(new RectF(screen_width / 2 - tour_box_width / 2, style_bar_highlight_y + 0.33f * tour_box_height,
                screen_width / 2 + tour_box_width / 2, style_bar_highlight_y + 1.33f * tour_box_height),
            new RectF(style_bar_margin * 0.7f, style_bar_cy - style_font_size * 2,
                    screen_width - style_bar_margin * 0.7f, style_bar_cy + style_font_size * 2), "",
                main.getString(R.string.style_tutorial_msg_1),
                main.getString(R.string.tour_dialog_next), "",
                TourMsgBoxInfo.Align.Top, false);
        // Second step points at the instrument block area, with the box under it.
        tour.add_tour(new RectF(screen_width / 2 - tour_box_width / 2, ins_block_rect.bottom + 0.2f * tour_box_height,
                screen_width / 2 + tour_box_width / 2, ins_block_rect.bottom + 1.2f * tour_box_height),
            ins_block_rect, "",
                main.getString(R.string.style_tutorial_msg_2),
                main.getString(R.string.tour_dialog_next), "",
                TourMsgBoxInfo.Align.Top, false);
        // Final step points at the done button; in portrait the box sits right above it, in
        // landscape it is centered on the button's vertical center.
        if (is_portrait) {
            tour.add_tour(new RectF(screen_width / 2 - tour_box_width / 2, main_area_ok_button_tour_rect.top - 1.0f * tour_box_height,
                    screen_width / 2 + tour_box_width / 2, main_area_ok_button_tour_rect.top - 0.0f * tour_box_height),
                    main_area_ok_button_tour_rect, "",
                    main.getString(R.string.style_tutorial_msg_3),
                    main.getString(R.string.tour_dialog_done), "",
                    TourMsgBoxInfo.Align.Center, true);
        } else {
            tour.add_tour(new RectF(screen_width / 2 - tour_box_width / 2, main_area_ok_button_tour_rect.centerY() - 0.5f * tour_box_height,
                    screen_width / 2 + tour_box_width / 2, main_area_ok_button_tour_rect.centerY() + 0.5f * tour_box_height),
                    main_area_ok_button_tour_rect, "",
                    main.getString(R.string.style_tutorial_msg_3),
                    main.getString(R.string.tour_dialog_done), "",
                    TourMsgBoxInfo.Align.Center, true);
        }

        // instruments
        set_instruments(selected_style);
    }

    /**
     * Turns the style's instrument list into wavetable ids, one per block, and loads their samples
     * if the style's flag is false.
     */
    private void set_instruments(int style) {
        if (instruments == null) {
            instruments = new int[n_ins];
        }
        // The list is read as a JSON-like text array by stripping quotes and brackets and
        // splitting on commas; e.g. ["a","b"] gives a and b. Fewer than n_ins names throws
        // ArrayIndexOutOfBoundsException in the loop.
        String[] ins = subs.get(style).instrument_list.replace("\"", "").replace("[", "").replace("]", "").split(",");
        for (int i = 0; i < n_ins; i++) {
            // Block i plays the i-th name; the array is reused across styles, so blocks change in
            // place.
            instruments[i] = main.audio.syn.wavetable.get_instrument_id(ins[i]);
        }
        // Loading covers all eight ids of the style at the activity's sample rate.
        if (!style_samples_loaded[style]) {
            main.audio.syn.wavetable.load_instrument_samples(instruments, main.getAssets(), main.sample_rate);
        }
    }

    /**
     * Maps raw touch pressure to a 0–255 velocity; the first matching manufacturer and model pair
     * picks a saturation point, above which the velocity stays at its top.
     */
    public int scale_pressure(float pressure, boolean is_down) {
        int np = 255;
        // On this model, pressure 0.3 already gives full velocity; e.g. 0.15 gives 127.
        if (main.device_manufacturer.equals("asus") && main.device_name.equals("K010")) {
            np = pressure >= 0.3f ? 0xff : (int)(pressure / 0.3f * 255);
        } else
        if (main.device_manufacturer.equals("samsung") && main.device_name.equals("Nexus 10")) {
            np = pressure >= 1.0f ? 0xff : (int)(pressure / 1.0f * 255);
        } else
        if (main.device_manufacturer.equals("asus") && main.device_name.equals("Nexus 7")) {
            if (is_down) {
                np = pressure >= 0.4f ? 0xff : (int)(pressure / 0.4f * 255);
            } else {
                np = pressure >= 1.0f ? 0xff : (int)(pressure / 1.0f * 255);
            }
        } else
        if (main.device_manufacturer.equals("google") && main.device_name.equals("Pixel C")) {
            // This model maps onto the narrower range 59–159: e.g. 0.035 gives 0.5*100 + 59 = 109,
            // and 0.07 or more gives 159.
            np = pressure >= 0.07f ? 159 : (int)(pressure / 0.07f * 100 + 59);
        } else {
            // Default is linear up to pressure 1.0; e.g. 0.5 gives 127 and 1.2 gives 255.
            np = pressure >= 1.0f ? 0xff : (int)(pressure / 1.0f * 255);
        }
        return np;
    }

    /**
     * Decodes a drawable and scales both sides by sr*rs, keeping its aspect ratio.
     */
    private Bitmap load_icon(int id, float rs) {
        Bitmap original = BitmapFactory.decodeResource(main.getResources(), id);
        int width = original.getWidth();
        int height = original.getHeight();
        return Bitmap.createScaledBitmap(original, (int)(sr * rs * width), (int)(sr * rs * height), true);
    }

    /**
     * Scales width and height separately by rw and rh, without sr.
     */
    private Bitmap load_icon(int id, float rw, float rh) {
        Bitmap original = BitmapFactory.decodeResource(main.getResources(), id);
        int width = original.getWidth();
        int height = original.getHeight();
        return Bitmap.createScaledBitmap(original, (int)(width * rw), (int)(height * rh), true);
    }

    /**
     * Fills subs for song_id; must run before the first size change, since allocateScreen and
     * set_instruments index into subs.
     */
    public void load_subs() {
        // Load json
        String json = main.file_manager.getJsonString("list-song.json", false);
        // Translation
        load_translation();
        // Load media database
        load_media(json);
        // initialize samples loaded flag
        style_samples_loaded = new boolean[subs.size()];
        // All flags start false, so the first set_instruments for each style loads samples.
        for (int i = 0; i < subs.size(); i++) {
            style_samples_loaded[i] = false;
        }
    }

    /**
     * Loads a translation table for any language other than English; load_media uses it to
     * translate style names, so it runs first.
     */
    private void load_translation() {
        if (!Locale.getDefault().getLanguage().equals("en")) {
            String locale = Locale.getDefault().toString();
            // With two underscores the last part is dropped, e.g. "xx_YY_ZZ" becomes "xx_YY"; a
            // plain "de_DE" stays as it is.
            if (locale.lastIndexOf("_") != locale.indexOf("_")) {
                locale = locale.substring(0, locale.lastIndexOf("_"));
            }
            // Traditional Chinese uses the asset name "zh_rTW" instead of the locale text.
            if (locale.equals("zh_TW"))
                locale = "zh_rTW";
            String filename = "lang/translate-" + locale;
            String jString = main.file_manager.getJsonString_asset(filename, main.getAssets());
            if (jString != null) {
                translate.load_table(jString);
            } else {
                if (debug)
                    Log.v(TAG, "No multi-language support of locale " + locale + " is found.");
            }
        }
    }

    /**
     * Adds every style of each list row whose id equals song_id, translating style names when a
     * table is active.
     */
    private void load_media(String jString) {
        try {
            JSONObject jPosts = new JSONObject(jString);
            JSONArray jArray = jPosts.getJSONArray("list");
            int n_item = jArray.length();
            for (int i = 0; i < n_item; i++) {
                JSONObject row = jArray.getJSONObject(i);
                // Rows are matched by exact string comparison; every matching row adds its styles.
                if (row.getString("id").equals(song_id)) {
                    JSONArray jsubs = row.getJSONArray("subs");
                    for (int j = 0; j < jsubs.length(); j++) {
                        JSONObject jsub = jsubs.getJSONObject(j);

                        MPSubDB new_sub = new MPSubDB();
                        new_sub.style = jsub.getString("style");
                        if (translate.active)
                            new_sub.style = translate.get(new_sub.style);
                        new_sub.template_id = jsub.getString("id");
                        new_sub.instrument_list = jsub.getString("instrument_list");
                        subs.add(new_sub);
                    }
                }
            }
        } catch (JSONException e) {
            // On a parse error the styles added so far stay in subs and the rest are skipped.
            Log.v(TAG, e.toString());
        } catch (Exception e) {
            Log.v(TAG, e.toString());
        }
    }

    /**
     * Ignores the sizes it is passed and uses the display size, swapped to match is_portrait;
     * layout and the retained bitmap are rebuilt only when that size differs from mBitmap's.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int curW = mBitmap != null ? mBitmap.getWidth() : 0;
        int curH = mBitmap != null ? mBitmap.getHeight() : 0;
        Point real_size = getRealMetrics();
        Display display = main.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // From API 19 the real size, system bars included, is used; earlier versions use the
        // usable display size.
        if (Build.VERSION.SDK_INT >= 19) {
            w = real_size.x;
            h = real_size.y;
        } else {
            w = size.x;
            h = size.y;
        }
        // Example: with is_portrait true and a reported 1920x1080, the values swap to 1080x1920.
        if ((!is_portrait && h > w) || (is_portrait && w > h)) {
            int tmp = w; w = h; h = tmp;
        }

        // On a first call curW and curH are 0, so layout always runs once.
        if (curW != w || curH != h) {
            if (debug)
                Log.v(TAG, "Screen size: (" + w + "," + h + ")");
            allocateScreen(w, h);

            // New frame of the new size; the old picture is copied to its top-left corner before
            // it replaces mBitmap.
            Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            Canvas newCanvas = new Canvas();
            newCanvas.setBitmap(newBitmap);
            if (mBitmap != null) {
                newCanvas.drawBitmap(mBitmap, 0, 0, null);
            }
            mBitmap = newBitmap;
            mCanvas = newCanvas;
            invalidate();
        }
    }

    /**
     * Returns the full display size: getRealMetrics from API 17, the raw size methods through
     * reflection on 14–16, and the plain width and height otherwise or when reflection fails.
     */
    @SuppressLint("NewApi")
    private Point getRealMetrics() {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int realWidth;
        int realHeight;

        if (Build.VERSION.SDK_INT >= 17 /*Build.VERSION_CODES.JELLY_BEAN_MR1*/){
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            realWidth = realMetrics.widthPixels;
            realHeight = realMetrics.heightPixels;
        } else if (Build.VERSION.SDK_INT >= 14 /*Build.VERSION_CODES.ICE_CREAM_SANDWICH*/) {
            // On these versions the raw size is read by method name; any failure falls back to the
            // plain size and logs it.
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                realWidth = (Integer) mGetRawW.invoke(display);
                realHeight = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                realWidth = display.getWidth();
                realHeight = display.getHeight();
                Log.e("Display Info", "Couldn't use reflection to get the real display metrics.");
            }
        } else {
            realWidth = display.getWidth();
            realHeight = display.getHeight();
        }

        return new Point(realWidth, realHeight);
    }


    /**
     * Decodes an asset image; returns null if the file cannot be opened or read.
     */
    public Bitmap getBitmapFromAsset(Context context, String strName)
    {
        AssetManager assetManager=context.getAssets();
        Bitmap bitmap=null;
        try {
            InputStream istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            // Only IOException is caught and logged; the caller gets null.
            Log.v(TAG, e.toString());
        }

        return bitmap;
    }
}
