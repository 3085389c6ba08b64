/*
 * Draws a horizontal control strip and turns touches on it into app actions. The strip holds a
 * tool row on the left, a round play and tempo control in the middle, and eight colored instrument
 * buttons to the right. setup must run first: it stores the strip's position and size, derives
 * most pixel measures from the scale width/1280, and loads the icons. instruments is filled by
 * load_instruments, or by draw_instruments when still null, before on_toolbar or an instrument
 * touch reads it. onTouchEvent changes the shared state and raises the update_toolset,
 * update_instrument and update_center flags, which the matching draw methods clear after
 * repainting.
 */
package com.soltalio.mp.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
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

public class MPToolbarN {

    private static final String TAG = "MP.Toolbar";
    /**
     * Delay in milliseconds before LONGCLICK_MSG is handled; the finger must stay on its target
     * that long for the press to count as a long press.
     */
    private static final int LONGCLICK_TIMEOUT_THRESHOLD = 600;
    /**
     * Delay before TIMEOUT_MSG; a center press released before it fires counts as a tap that
     * starts or stops playback.
     */
    private static final int TAP_TIMEOUT_THRESHOLD = 250;
    /**
     * Values of Message.what that mHandler switches on.
     */
    private static final int TIMEOUT_MSG = 1;
    private static final int LONGCLICK_MSG = 2;

    /**
     * Slot count for instruments, inst_bm and the eight-entry colors table in draw_instruments, so
     * all three must stay the same length.
     */
    public final int n_ins = 8;
    /**
     * Number of hit boxes tested in the Canvas row, one for each of the seven icons drawn by
     * draw_canvas_toolset.
     */
    private final int n_tools = 7;
    /**
     * Number of hit boxes tested in the Keyboard and Drumpad rows; in Drumpad, boxes 2 and 3 are
     * still tested, but their switch cases act only for Keyboard.
     */
    private final int n_tools_k = 6;
    /**
     * Horizontal distance in pixels, not scaled by sr, that a center drag must cover before
     * click_pending becomes Move.
     */
    private int move_threshold = 50;

    // state variables
    public float tempo_r = 0.5f;
    /**
     * Tempo chosen during a drag or slider press; the final ACTION_UP copies it into tempo_r,
     * which play, play_from_page and the center arc read. Drags produce values from 0 to 1.
     */
    public float to_set_tempo_r = tempo_r;
    public boolean is_playing = false;
    public boolean is_looping = false;
    public boolean play_all = false;
    public boolean is_recording = true;
    public boolean play_metro = true;
    public boolean is_keypad = true;
    private boolean last_play_all = false;
    private boolean last_looping = false;
    /**
     * Index in Tools order as read by get_tool: 0 pen, 1 eraser, 2 cut, 3 hand, 4 select. Canvas
     * row slots 5 and 6 are toggles and never set it.
     */
    private int active_tool_index = 0;
    private int active_instrument = 0;

    /**
     * Point where the center press started; only drag_x is compared during a move.
     */
    private float drag_x = -1, drag_y = -1;

    /**
     * Positions of the loop and play-all icons in the Canvas row (5, 6) and in the Keyboard row
     * (4, 5); they must match the icons arrays in the draw methods.
     */
    private int loop_id = 5;
    private int playall_id = 6;
    private int loop_id_k = 4;
    private int playall_id_k = 5;

    /**
     * Instrument id for each slot, also used as an index into inst_img and into the synth's
     * wavetable; stays null until load_instruments or init_instruments runs.
     */
    public int[] instruments = null;
    private Bitmap[] inst_bm = null;
    private Random rand = new Random();

    /**
     * Tap and long-press states shared with mHandler. longclick_id is 11 for the eraser, 21 for
     * the center, or an instrument slot from 0 to n_ins-1.
     */
    private Global.TapState click_pending = Global.TapState.Off;
    private Global.TapState longclick_pending = Global.TapState.Off;
    private int longclick_id = -1;

    public enum Tools {Pen, Eraser, Cut, Hand, Select, None};
    public enum Toolset {Canvas, Keyboard, Drumpad, Game};
    public Toolset toolset = Toolset.Canvas;

    /**
     * Repaint requests raised by touch handling and reset by draw_toolset, draw_instruments and
     * draw_center respectively.
     */
    public boolean update_toolset = false;
    public boolean update_instrument = false;
    public boolean update_center = false;
    /**
     * Set on a press that starts on an instrument or moves the slider, so ACTION_MOVE keeps
     * following that finger; both are cleared when the last pointer lifts.
     */
    private boolean touch_down_on_instrument = false;
    private boolean touch_down_on_slider = false;

    // variables
    private MainActivity main;
    /**
     * Top edge of the strip in view coordinates; every hit test and draw call adds it to the
     * strip-relative offsets.
     */
    private int y, width, height;
    /**
     * Scale factor width/1280, so a 1920-pixel-wide view gives 1.5 and every r-based size grows by
     * half.
     */
    private float sr;

    // toolset
    private int toolset_icon_x0, toolset_icon_y, toolset_div, toolset_x, toolset_y, toolset_width, toolset_height, toolset_x_k, toolset_icon_x0_k, toolset_div_k;
    private int toolset_icon_bx0, toolset_icon_by0; // new bounding box
    private int toolset_icon_bw, toolset_icon_bh, toolset_icon_cr; // new bounding box
    private int toolset_x_g, toolset_width_g, slider_x, slider_y, slider_width, slider_height; // new bounding box

    // center
    private int circle_sh, circle_r, circle_d1, circle_d2, circle_d3;
    /**
     * Arc start, end and sweep in degrees, as used by Path.arcTo: 0 is at three o'clock and angles
     * grow clockwise. The 244-degree sweep runs from lower left over the top to lower right,
     * leaving a gap at the bottom for the turtle and rabbit icons.
     */
    private int oval_beg, oval_end, oval_area;

    // instrument
    private int ins_icon_size, ins_icon_x0, ins_div, ins_w, ins_icon_x_offset, ins_icon_y_offset;
    /**
     * Asset paths indexed by instrument id; set_instrument and init_instruments read them.
     */
    private String[] inst_img;

    // icons
    private Bitmap [] toolset_bm;
    private Bitmap turtle_bm;
    private Bitmap rabbit_bm;
    private Bitmap menu_bm;
    private Bitmap back_bm;
    private int menu_icon_x;
    private Bitmap backBitmap;

    /**
     * The single pitched note held by an instrument press; it is released on the final ACTION_UP
     * or by clear_playing_note.
     */
    private Instrument last_ins;
    private int last_ins_id;
    private int last_vol;

    private float init_tempo_r;

    public MPToolbarN(){
    }

    /**
     * Selects the pen and asks for a toolbar repaint.
     */
    public void set_active_tool_to_pen(){
        active_tool_index = 0;
        update_toolset = true;
    }

    /**
     * Maps active_tool_index to Tools; any index outside 0 to 4 gives None.
     */
    public Tools get_tool(){
        Tools tool_type = Tools.None;
        switch(active_tool_index){
            case 0: tool_type = Tools.Pen; break;
            case 1: tool_type = Tools.Eraser; break;
            case 2: tool_type = Tools.Cut; break;
            case 3: tool_type = Tools.Hand; break;
            case 4: tool_type = Tools.Select; break;
        }
        return tool_type;
    }

    /**
     * Hands over a copy of the tracked pointers and empties the live map, so later ACTION_MOVE
     * events find no point for their ids until the next ACTION_DOWN.
     */
    public SparseArray<PointF> get_active_pointer_clone(){
        SparseArray<PointF> r = mActivePointers.clone();
        mActivePointers.clear();
        return r;
    }

    public RectF get_eraser_tour_rect(){
        return null;
    }

    public RectF get_instrument_tour_rect(){
        return null;
    }

    /**
     * Returns the first slot holding inst_id; instruments must already be filled or this throws.
     */
    public int on_toolbar(int inst_id){ // returns the index if the instrument is on toolbar, -1 otherwise
        for(int i = 0; i < n_ins; i++){
            if(instruments[i] == inst_id) return i;
        }
        return -1;
    }

    public int get_color(){return active_instrument;}


    /**
     * Stores the strip geometry, pushes the initial tempo of 0.5 to the canvas view, then computes
     * the layout.
     */
    public void setup(MainActivity main, int y, int width, int height, boolean is_portrait){

        this.main = main;
        this.y = y;
        this.width = width;
        this.height = height;

        main.canvasView.set_tempo(this.to_set_tempo_r);

        allocate_toolbar();
    }

    private void allocate_toolbar(){
        float r;

        // Layout base of 1280 pixels: a 640-pixel-wide view gives r = 0.5, so ins_icon_size is 22
        // and circle_r is 20.
        r = (float)width / 1280;
        sr = r;

        // inst_img is needed later by init_instruments and set_instrument, so it is read during
        // setup.
        this.inst_img = main.canvasView.instrument_box.inst_img_44;

        // general
        this.ins_icon_size = (int)(r * 44);

        // load_icons scales each bitmap by sr, so it has to run after sr is set above.
        load_icons();
        oval_beg = 148; // range 0-450: clock
        oval_end = 392;
        oval_area = oval_end - oval_beg;
        this.circle_r = (int)(r * 40);
        // Centers the round control vertically within the strip.
        this.circle_sh = height / 2;
        this.circle_d1 = (int)(r * 9);
        this.circle_d2 = (int)(r * 7);
        this.circle_d3 = (int)(r * 6);
        this.menu_icon_x = (int)(r * 18);
        this.toolset_x = (int)(r * 80);
        // The Keyboard and Drumpad row starts 35 unscaled pixels to the right of the Canvas row;
        // get_tool_bound_k applies the same 35.
        this.toolset_x_k = this.toolset_x + 35;
        this.toolset_y = (int)(r * 15);
        this.toolset_width = (int)(r * 478);
        this.toolset_height = (int)(r * 58);

        this.toolset_icon_x0 = this.toolset_x - 1 ;
        this.toolset_icon_x0_k = this.toolset_x_k - 1 ;
        this.toolset_icon_y = (int)(r * 5);
        this.toolset_div = (int)(r * 66);
        this.toolset_div_k = (int)(r * 72);

        // Game layout inside a 520r-wide area: the slider takes the first 62% from 40r, and the
        // two-tool box takes the last 30%. At r = 1 the slider spans 40 to 362 and the tool box
        // starts at 404 and is 156 wide.
        float toolarea_width_g = 520 * r;
        this.toolset_x_g = (int)(r * 40 + 0.7F * toolarea_width_g);
        this.toolset_width_g = (int)(0.3F * toolarea_width_g);

        this.slider_x = (int)(r * 40);
        // Slider offsets are relative to the strip top; is_on_slider and draw_game_toolset add y.
        this.slider_y = (int) (toolset_y + this.toolset_height * 0.46f);
        this.slider_width = (int) (0.62f * toolarea_width_g);
        this.slider_height = (int)(this.toolset_height * 0.42F);

        // Tool hit boxes sit 15 and 8 unscaled pixels right of and below the icon draw origin and
        // are 64r by 70r, shared by all three get_tool_bound variants.
        this.toolset_icon_bx0 = this.toolset_icon_x0 + 15;
        this.toolset_icon_by0 = this.toolset_icon_y + 8;
        this.toolset_icon_bw = (int)(r * 64);
        this.toolset_icon_bh = (int)(r * 70);
        this.toolset_icon_cr = (int)(r * 12);

        // The instrument row starts just right of the circle. At width 1280 and r = 1, slot 0
        // starts at 640+40+24 = 704, slot i at 704+68i, and slot 7 ends at 704+476+60 = 1240.
        this.ins_icon_x0 = width / 2 + circle_r + (int) (r * 24);
        this.ins_div = (int)(r * 68);
        this.ins_w = (int)(r * 60);
        // Centers the icon in its box: (60-44-4)/2 = 6 pixels of inset on each axis at r = 1.
        this.ins_icon_x_offset = (ins_w - ins_icon_size - 4) / 2;
        this.ins_icon_y_offset = ins_icon_x_offset;
    }


    public float get_sr() {return this.sr;}
    public int get_ins_icon_size() {return this.ins_icon_size;}
    public int get_ins_icon_x0() {return this.ins_icon_x0;}
    public int get_ins_div() {return this.ins_div;}
    public int get_ins_w() {return this.ins_w;}

    public int get_ins_icon_x_offset() {return this.ins_icon_x_offset;}
    public int get_ins_icon_y_offset() {return this.ins_icon_y_offset;}



    /**
     * Decodes a drawable resource and rescales it by sr without filtering; main and sr must
     * already be set.
     */
    private Bitmap load_icon(int id){
        Bitmap bm = BitmapFactory.decodeResource(main.getResources(), id);
        int w = bm.getWidth();
        int h = bm.getHeight();
        return Bitmap.createScaledBitmap(bm, (int) (sr * w), (int) (sr * h), false);
    }

    private void load_icons(){
        this.rabbit_bm = load_icon(R.drawable.rabbit_24x20);
        this.turtle_bm = load_icon(R.drawable.turtle_24x20);
        this.menu_bm = load_icon(R.drawable.ic_more_vert_black_24dp);
        this.back_bm = load_icon(R.drawable.ic_back);
        // Order matters: indices 0 to 6 are the Canvas row, and the keyboard rows draw {0, 7, 8,
        // 9, 5, 6}, reusing the pen, loop and play-all bitmaps.
        int[] icons = {
                // canvas
                R.drawable.write, R.drawable.erase,
                R.drawable.cut, R.drawable.hand, R.drawable.select,
                R.drawable.loop, R.drawable.section,
                // keypad
                R.drawable.ic_metro_b, R.drawable.ic_keypad_b, R.drawable.ic_keyboard_b};
        toolset_bm = new Bitmap [icons.length];
        for(int i = 0; i < icons.length; i++) toolset_bm[i] = load_icon(icons[i]);
    }

//=================================================================== state management

    public boolean is_inbound(float mx, float my){
        // Only the vertical band is tested; any x counts as inside.
        return (this.y <= my && my < this.y + this.height);
    }

    /**
     * The strip's left margin, up to 8 pixels before the tool row, acts as the menu or back
     * button.
     */
    private boolean is_on_menu(float mx, float my){
        return (0 <= mx && mx < this.toolset_x - 8) &&
                (this.y <= my && my < this.y + this.height);
    }

    /**
     * Returns -1 when outside a padded box around the slider, otherwise the fraction along it,
     * clamped to 0..1. The padding is half the slider height on the left, right and top and 1.5
     * heights below. At r = 1 (x 40, width 322), mx = 201 gives 161/322 = 0.5.
     */
    private float is_on_slider(float mx, float my){

        if(          mx < this.slider_x - this.slider_height / 2) return -1;
        else if(  mx > this.slider_x + this.slider_width + this.slider_height / 2) return -1;
        else if(  my < this.y + this.slider_y - this.slider_height / 2) return -1;
        else if(  my > this.y + this.slider_y + this.slider_height * 3 / 2) return -1;
        else if(  mx <  this.slider_x)  return 0F;
        else if(  mx >= this.slider_x + this.slider_width)  return 1F;
        else                                return 1F * (mx - this.slider_x) / this.slider_width;
    }
    /**
     * Same mapping as is_on_slider but ignores y and never returns -1, so a slider drag keeps
     * tracking when the finger leaves the bar.
     */
    private float is_on_slider_drag(float mx, float my){

        if( mx <  this.slider_x)  return 0F;
        else if(  mx >= this.slider_x + this.slider_width)  return 1F;
        else                                return 1F * (mx - this.slider_x) / this.slider_width;
    }

    /**
     * Hit-tests the row of the current toolset: seven Canvas boxes, two Game boxes, or six boxes
     * for Keyboard and Drumpad. Returns the box index or -1.
     */
    private int is_on_tool(float mx, float my){
        if(this.toolset == Toolset.Canvas) {
            for (int i = 0; i < n_tools; i++) {
                RectF rect = get_tool_bound(i);
                if (rect.contains(mx, my)) return i;
            }
        }
        else if(this.toolset == Toolset.Game) {
            for (int i = 0; i < 2; i++) {
                RectF rect = get_tool_bound_g(i);
                if (rect.contains(mx, my)) return i;
            }
        }
        else{
            for (int i = 0; i < n_tools_k; i++) {
                RectF rect = get_tool_bound_k(i);
                if (rect.contains(mx, my)) return i;
            }
        }
        return -1;
    }

    /**
     * Returns the instrument slot under the point, or -1.
     */
    private int is_on_instrument(float mx, float my){
        for(int i = 0; i < this.n_ins; i++){
            RectF rect = get_instrument_bound(i);
            if(rect.contains(mx, my)) return i;
        }
        return -1;
    }

    private boolean is_out_of_bound(float my){
        return (my < this.y);
    }

    /**
     * 1 strictly inside the center circle, -1 otherwise; cx uses integer width/2, matching the
     * draw code.
     */
    private int is_on_center(float mx, float my){
        float cx = width / 2;
        float cy = this.y + circle_sh;
        return (cx - mx) * (cx - mx) + (cy - my) * (cy - my) < circle_r * circle_r?
                1:
                -1;
    }

    /**
     * Arms a long press for a target; mHandler acts only if longclick_pending is still Wait when
     * the message arrives.
     */
    private void listenToLongClick(int id){
        this.longclick_id = id;
        this.longclick_pending = Global.TapState.Wait;
        mHandler.sendMessageDelayed(mHandler.obtainMessage(LONGCLICK_MSG), LONGCLICK_TIMEOUT_THRESHOLD);
    }

    /**
     * An unpitched instrument plays a random sample from its samples array. A pitched one starts a
     * tied note at ins.ref and is remembered in last_ins, last_ins_id and last_vol so it can be
     * released later.
     */
    private void send_instrument_sound(int is, Instrument ins, int np){
        if(!ins.isPitch) main.audio.syn.send_note_on(instruments[is],
                rand.nextInt(ins.samples.length), np);
        else{
            main.audio.syn.send_tied_note_on(instruments[is], ins.ref, np);
            this.last_ins = ins;
            this.last_ins_id = instruments[is];
            this.last_vol = np;
        }
    }

    /**
     * Resolves the tap and long-press timers posted by onTouchEvent and listenToLongClick.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIMEOUT_MSG:
                    // Only a still-waiting tap becomes Timeout; if the finger already lifted, the
                    // state is Off and nothing changes.
                    if(click_pending == Global.TapState.Wait) {
                        Log.v(TAG, "click timeout");
                        click_pending = Global.TapState.Timeout;
                    }
                    break;
                case LONGCLICK_MSG:
                    // if the action hadn't change
                    if(longclick_pending == Global.TapState.Wait){
                        Log.v(TAG, "long click timeout, id = " + longclick_id);
                        // Long press on the eraser asks the canvas view to confirm erasing
                        // everything.
                        if(longclick_id == 11) { // eraser
                            main.canvasView.confirm_erase_all();
                            longclick_pending = Global.TapState.Off;
                        }
                        else if(longclick_id == 21){ // center
                            // Long press on the center plays with play_all. By 600 ms the 250 ms
                            // tap timer has already set click_pending to Timeout, so the release
                            // does not also toggle playback.
                            play();
                        }
                        else if(0 <= longclick_id   && longclick_id < n_ins){ // instrument
                            // Long press on an instrument slot opens instrument selection in game
                            // mode and the play view otherwise; both first release any held note.
                            if(main.canvasView.game_mode) to_select_instrument();
                            else to_play_instrument();
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Last known position per pointer id; only ACTION_DOWN adds entries and ACTION_UP removes
     * them.
     */
    private SparseArray<PointF> mActivePointers = new SparseArray<>();

//================================================================== touch event handler

    public boolean onTouchEvent(MotionEvent event){

        int index = event.getActionIndex();
        int pointerId = event.getPointerId(index);
        int actionMasked = event.getActionMasked();
        int size;

        switch(actionMasked) {
            case MotionEvent.ACTION_DOWN:
                PointF f = new PointF();
                f.x = event.getX(index);
                f.y = event.getY(index);
                float press = event.getPressure(index);
                // ACTION_POINTER_DOWN and ACTION_POINTER_UP are not in the switch, so only the
                // first finger adds a tracked point and starts actions.
                if (event.getPointerCount() == 1) mActivePointers.put(pointerId, f);

                if(event.getPointerCount() == 1){

                // Center press: starts the tap timer and records the drag start. The long press
                // that plays everything is armed only when stopped.
                if(is_on_center(f.x, f.y) != -1){
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMEOUT_MSG), TAP_TIMEOUT_THRESHOLD);
                    click_pending = Global.TapState.Wait;
                    init_tempo_r = tempo_r;
                    this.drag_x = f.x;
                    this.drag_y = f.y;
                    if(!is_playing) listenToLongClick(21);
                }
                else if(this.toolset != Toolset.Game && is_on_menu(f.x, f.y)) {
                    if(toolset == Toolset.Canvas || toolset == Toolset.Game) {
                        if(main.canvasView.menu.visible) main.canvasView.hide_menu();
                        else main.canvasView.show_menu();
                    }
                    else main.canvasView.onBackPressed();
                }
                else{
                    int i;
                    i = is_on_tool(f.x, f.y);
                    if(i != -1){
                        if(toolset == Toolset.Canvas) {
                            // Loop and play-all flip locally and are sent to the network manager
                            // as LOOP/!LOOP or PLAYALL/!PLAYALL. The eraser also arms long press
                            // 11.
                            if (i == loop_id) { is_looping = !is_looping; main.network_manager.sync_command(is_looping? "LOOP" : "!LOOP");
                            } else if (i == playall_id) { play_all = !play_all; main.network_manager.sync_command(play_all? "PLAYALL" : "!PLAYALL"); }
                            else if (i == 1) { listenToLongClick(11); active_tool_index = i;}
                            else active_tool_index = i;
                        }
                        else if(toolset == Toolset.Game) {
                            // In Game is_on_tool tests only two boxes, so i is 0 (pen) or 1
                            // (eraser with long press).
                            if (i == loop_id) { is_looping = !is_looping; main.network_manager.sync_command(is_looping? "LOOP" : "!LOOP");
                            } else if (i == playall_id) { play_all = !play_all; main.network_manager.sync_command(play_all? "PLAYALL" : "!PLAYALL"); }
                            else if (i == 1) { listenToLongClick(11); active_tool_index = 1;}
                            else if (i == 3) { active_tool_index = 3;}
                            else if (i == 0) { active_tool_index = 0;}
                        }
                        else {
                            // Keyboard and Drumpad slots: 0 record, 1 metronome, 2 and 3 keypad or
                            // keyboard layout (Keyboard only), 4 loop, 5 play-all. These flips are
                            // not sent to the network manager.
                            switch (i){
                                case 0: is_recording = !is_recording;
                                    main.canvasView.update_keyboard(); break;
                                case 1: play_metro = !play_metro; break;
                                case 2: if(toolset == Toolset.Keyboard) { is_keypad = true; main.canvasView.set_keyboard_type(is_keypad); } break;
                                case 3: if(toolset == Toolset.Keyboard) { is_keypad = false; main.canvasView.set_keyboard_type(is_keypad); } break;
                                case 4: is_looping = !is_looping; break;
                                case 5: play_all = !play_all; break;
                            }

                        }
                        this.update_toolset = true;
                    }
                    else{   // bottom area
                        int is = is_on_instrument(f.x, f.y);
                        if(toolset == Toolset.Canvas && is != -1) listenToLongClick(is);
                        if(is == -1 && toolset == Toolset.Game){
                            // Game slider press sets and broadcasts the tempo as SETTEMPO:value,
                            // and starts slider tracking only when the value differs from tempo_r.
                            float r = is_on_slider(f.x, f.y);
                            if(r != -1 && tempo_r != r) {
                                main.canvasView.set_tempo(r);
                                to_set_tempo_r = r;
                                main.network_manager.sync_command("SETTEMPO:"+r);
                                this.update_toolset = true;
                                this.touch_down_on_slider = true;
                            }
                        }
                        // if current selection has changed
                        if(is != -1 && is != active_instrument) {
                            active_instrument = is;
                            this.update_instrument = true;
                            if(main.canvasView.in_play_mode()) this.to_play_instrument();
                        }
                        // Any instrument touch returns the active tool to pen.
                        if(is != -1 && this.active_tool_index != 0) this.set_active_tool_to_pen();
                        if(is != -1){
                            // play instrument
                            Instrument ins = main.audio.syn.wavetable.ins[instruments[is]];
                            // Loudness comes from the touch pressure as scaled by the canvas view.
                            int np = this.main.canvasView.scale_pressure(press, true);
                            send_instrument_sound(is, ins, np);
                            this.touch_down_on_instrument = true;
                        }
                    }
                }

                }   // 1 pointer
                break;
            case MotionEvent.ACTION_UP:
                f = new PointF();
                f.x = event.getX(index);
                f.y = event.getY(index);
                // ACTION_UP is the last finger leaving, so its point is dropped before the cleanup
                // check.
                mActivePointers.remove(pointerId);
                // Cleanup runs once nothing is tracked, including after get_active_pointer_clone
                // emptied the map.
                if(mActivePointers.size() == 0) {

                    // A release while still Wait is a tap: released at 200 ms it starts from the
                    // current page or stops; released at 300 ms it is Timeout and only the tempo
                    // below is committed.
                    if (click_pending == Global.TapState.Wait) {
                        mHandler.removeMessages(TIMEOUT_MSG);
                        if (!is_playing) { Log.v(TAG, "to play from current page");play_from_page(); }
                        else stop();
                    }
                    click_pending = Global.TapState.Off;
                    if (longclick_pending == Global.TapState.Wait)
                        mHandler.removeMessages(LONGCLICK_MSG);
                    longclick_pending = Global.TapState.Off;
                    touch_down_on_instrument = false;
                    touch_down_on_slider = false;
                    // Ends the tied note started by a pitched instrument press.
                    if (last_ins != null){
                        main.audio.syn.send_tied_note_off(last_ins_id, last_ins.ref);
                        last_ins = null;
                    }
                    // Commits the dragged tempo so the center arc and the next play use it.
                    if(to_set_tempo_r != tempo_r){
                        tempo_r = to_set_tempo_r;
                    }
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_MOVE:
                // Follows each tracked finger along the slider, resending the tempo whenever it
                // differs from tempo_r.
                if(this.touch_down_on_slider){
                    size = event.getPointerCount();
                    float r;
                    for (int i = 0; i < size; i++) {
                        PointF point = mActivePointers.get(event.getPointerId(i));
                        if (point != null) {
                            point.x = event.getX(i);
                            point.y = event.getY(i);
                            r = is_on_slider_drag(point.x, point.y);
                            if(tempo_r != r) {
                                main.canvasView.set_tempo(r);
                                to_set_tempo_r = r;
                                main.network_manager.sync_command("SETTEMPO:"+r);
                                this.update_toolset = true;
                                touch_down_on_slider = true;
                            }
                        }
                    }
                }
                // Once a finger on an instrument moves above the strip, tracking stops and the
                // event is reported unhandled.
                if (this.touch_down_on_instrument) {  // touch on instrument
                    size = event.getPointerCount();
                    for (int i = 0; i < size; i++) {
                        PointF point = mActivePointers.get(event.getPointerId(i));
                        if (point != null) {
                            point.x = event.getX(i);
                            point.y = event.getY(i);
                            if(is_out_of_bound(point.y)){
                                this.touch_down_on_instrument = false;
                                return false;
                            }
                        }
                    }
                }
                // Handles center drags and cancels long presses whose finger has left its target.
                if (click_pending != Global.TapState.Off || longclick_pending != Global.TapState.Off){
                    size = event.getPointerCount();
                    for (int i = 0; i < size; i++) {
                        PointF point = mActivePointers.get(event.getPointerId(i));
                        if (point != null) {
                            point.x = event.getX(i);
                            point.y = event.getY(i);

                            if (click_pending != Global.TapState.Off) {
                                // update tempo
                                if (Math.abs(point.x - drag_x) > move_threshold)
                                    click_pending = Global.TapState.Move;

                                // Outside Game the center acts as a dial: the finger's angle sets
                                // the tempo live, while Game uses the slider instead.
                                if(this.toolset != Toolset.Game) {

                                    to_set_tempo_r = get_drag_value(point.x, point.y);
                                    if (tempo_r != to_set_tempo_r) {
                                        main.canvasView.set_tempo(to_set_tempo_r);
                                        main.network_manager.sync_command("SETTEMPO:"+to_set_tempo_r);
                                        this.update_center = true;
                                    }
                                }
                            } else if (longclick_pending != Global.TapState.Off) {
                                // Each pending long press is dropped once its finger leaves the
                                // eraser, the center circle, or the pressed instrument slot.
                                if (longclick_id == 11
                                    && is_on_tool(event.getX(i), event.getY(i)) != 1) {
                                    mHandler.removeMessages(LONGCLICK_MSG);
                                    longclick_pending = Global.TapState.Off;
                                } else if (longclick_id == 21
                                        && is_on_center(event.getX(i), event.getY(i)) == -1) {
                                    mHandler.removeMessages(LONGCLICK_MSG);
                                    longclick_pending = Global.TapState.Off;
                                } else if (0 <= longclick_id && longclick_id < n_ins
                                        && is_on_instrument(event.getX(i), event.getY(i)) != longclick_id) {
                                    mHandler.removeMessages(LONGCLICK_MSG);
                                    longclick_pending = Global.TapState.Off;
                                }
                            }
                        }
                    }
                }
                break;
        }
        return true;
    }

//================================================================ control management


    public void play_from_page(){
        // Marks playing before asking the sequencer, then undoes the mark if it refuses, so the
        // button shows play again.
        this.is_playing = true;
        main.canvasView.set_tempo(tempo_r);
        if(!main.audio.seq.play_from_current_page()) this.is_playing = false;
        else{
            main.on_playing_adjust_system_flag();
            update_center = true;
        }
    }

    /**
     * Same as play_from_page but starts through seq.play with the current play_all setting.
     */
    public void play(){
        this.is_playing = true;
        main.canvasView.set_tempo(tempo_r);
        if(!main.audio.seq.play(play_all)) this.is_playing = false;
        else{
            main.on_playing_adjust_system_flag();
            update_center = true;
        }
    }

    /**
     * In cursor mode with a set playCursor, the canvas cursor is kept; otherwise it is cleared
     * after stopping.
     */
    public void stop(){
        this.is_playing = false;
        main.on_stopping_adjust_system_flag();
        if(main.audio.seq.cursor_mode && main.audio.seq.playCursor != -1) main.audio.seq.stop();
        else {
            main.audio.seq.stop();
            main.canvasView.clear_cursor();
        }
        update_center = true;
    }

//================================================================= rendering

    public void prepareBackground(Canvas canvas, Paint mPaint){
        // Later layers draw over earlier ones, so the background must come first.
        draw_background(canvas);
        draw_toolset(canvas, mPaint);
        draw_center(canvas, mPaint);
        draw_instruments(canvas, mPaint);
    }

    /**
     * Fills the whole strip with a rectangle using the drawable's default paint.
     */
    private void draw_background(Canvas canvas){
        ShapeDrawable mDrawable = new ShapeDrawable(new RectShape());
        mDrawable.setBounds(0, this.y, width, this.y + this.height);
        mDrawable.draw(canvas);
    }

    /**
     * Fills a rounded rectangle with the same radius r on all eight corner values.
     */
    private void draw_curve_rectangle(Canvas canvas, int color, int left, int top, int right, int bottom, float r){
        float[] outerR = new float[8];
        for(int i = 0; i < 8; i++) outerR[i] = r;
        RoundRectShape rectShape = new RoundRectShape(outerR, null, null);
        ShapeDrawable mDrawable = new ShapeDrawable(rectShape);
        mDrawable.setBounds(left, top, right, bottom);
        mDrawable.getPaint().setColor(color);
        mDrawable.draw(canvas);
    }

    /**
     * Same shape as draw_curve_rectangle, stroked with line width lw.
     */
    private void draw_curve_rectangle_border(Canvas canvas, int color, int left, int top, int right, int bottom, float r, float lw){
        float[] outerR = new float[8];
        for(int i = 0; i < 8; i++) outerR[i] = r;
        RoundRectShape rectShape = new RoundRectShape(outerR, null, null);
        ShapeDrawable mDrawable = new ShapeDrawable(rectShape);
        mDrawable.setBounds(left, top, right, bottom);
        mDrawable.getPaint().setColor(color);
        mDrawable.getPaint().setStyle(Paint.Style.STROKE);
        mDrawable.getPaint().setStrokeWidth(lw);
        mDrawable.draw(canvas);
        mDrawable.getPaint().setStyle(Paint.Style.FILL);
    }

    private void draw_menu_button(Canvas canvas, Paint mPaint){
        Bitmap bm = this.menu_bm;
        float w = bm.getWidth();
        float h = bm.getHeight();
        float x0 = this.menu_icon_x;
        float y0 = this.y + this.toolset_y + this.toolset_height / 2 - h / 2f;

        // A dark square is drawn behind the icon, then the icon's alpha mask is drawn, which takes
        // the paint's white color.
        mPaint.setARGB(0xff, 0x29, 0x29, 0x29);
        canvas.drawRect(x0, y0, x0 + w, y0 + h, mPaint);
        mPaint.setARGB(0xff, 0xff,0xff,0xff);
        canvas.drawBitmap(bm.extractAlpha(), x0, y0, mPaint);
    }

    private void draw_back_button(Canvas canvas, Paint mPaint){
        Bitmap bm = this.back_bm;
        float w = bm.getWidth();
        float h = bm.getHeight();
        float x0 = this.menu_icon_x;
        float y0 = this.y + this.toolset_y + this.toolset_height / 2 - h / 2f;

        mPaint.setARGB(0xff, 0x29, 0x29, 0x29);
        canvas.drawRect(x0, y0, x0 + w, y0 + h, mPaint);
        mPaint.setARGB(0xff, 0xff,0xff,0xff);
        canvas.drawBitmap(bm.extractAlpha(), x0, y0, mPaint);
    }

    /**
     * Game row: the two-tool box, the slider track, its white fill, the turtle and rabbit end
     * icons, then pen and eraser.
     */
    private void draw_game_toolset(Canvas canvas, Paint mPaint){

        int i;
        // indices into toolset_bm
        int[] icons = {0, 1};

        draw_curve_rectangle(canvas, 0xff666666,
                this.toolset_x_g,
                this.y + this.toolset_y,
                this.toolset_x_g + this.toolset_width_g,
                this.y + this.toolset_y + this.toolset_height,
                this.toolset_icon_cr);
        draw_curve_rectangle(canvas, 0xff666666,
                this.slider_x,
                this.y + this.slider_y,
                this.slider_x + this.slider_width,
                this.y + this.slider_y + this.slider_height,
                this.toolset_icon_cr);
        // The fill covers (v+0.1)/1.1 of the track, so a tempo of 0 still shows about 9%. At 0.5
        // the fraction is 0.545, and at r = 1 the fill ends near 40+175-3 = 212.
        float slider_v = (tempo_r != to_set_tempo_r? to_set_tempo_r : tempo_r) + 0.1f;
        slider_v /= 1.1f;
        draw_curve_rectangle(canvas, 0xffffffff,
                this.slider_x + 2,
                this.y + this.slider_y + 2,
                (int)(this.slider_x + this.slider_width * slider_v) - 3,
                this.y + this.slider_y + this.slider_height - 3,
                this.toolset_icon_cr);
        mPaint.setARGB(0xff, 0xff,0xff,0xff);
        canvas.drawBitmap(turtle_bm.extractAlpha(),
                this.slider_x + 5 * sr,
                this.y + this.toolset_y + 8 * sr,
                mPaint);
        canvas.drawBitmap(rabbit_bm   .extractAlpha(),
                this.slider_x + this.slider_width - 24 * sr,
                this.y + this.toolset_y + 6 * sr,
                mPaint);
        for(i = 0; i < icons.length; i++){
            if(     icons[i] == -1) continue;
            else{
                // The active tool's mask is drawn white, the others dark.
                if(active_tool_index == i) mPaint.setARGB(0xff, 0xff,0xff,0xff);
                else mPaint.setARGB(0xff, 0x29, 0x29, 0x29);
                canvas.drawBitmap(toolset_bm[icons[i]].extractAlpha(),
                        this.toolset_x_g + 3 + toolset_div * i,
                        this.y + toolset_icon_y + 1,
                        mPaint);
            }
        }
        this.update_toolset = false;
    }

    private void draw_canvas_toolset(Canvas canvas, Paint mPaint){
        int i;

        // draw menu
        draw_menu_button(canvas, mPaint);
        // draw toolset
        draw_curve_rectangle(canvas, 0xff666666,
                this.toolset_x,
                this.y + this.toolset_y,
                this.toolset_x + this.toolset_width,
                this.y + this.toolset_y + this.toolset_height,
                this.toolset_icon_cr);
        // draw icons
        int[] icons = {0, 1, 2, 3, 4, 5, 6};
        for(i = 0; i < icons.length; i++){
            // Tools 0 to 4 are white when active; the loop and play-all icons are white when their
            // flags are on.
            if( i < this.loop_id && this.active_tool_index == i ||
                    i == this.loop_id && this.is_looping ||
                    i == this.playall_id && this.play_all) mPaint.setARGB(0xff, 0xff,0xff,0xff);
            else mPaint.setARGB(0xff, 0x29, 0x29, 0x29);
            canvas.drawBitmap(toolset_bm[icons[i]].extractAlpha(),
                    this.toolset_icon_x0 + toolset_div * i,
                    this.y + toolset_icon_y,
                    mPaint);
        }
        this.update_toolset = false;
    }

    private void draw_keyboard_toolset(Canvas canvas, Paint mPaint) {
        int i;
        // draw back
        draw_back_button(canvas, mPaint);
        // draw background
        mPaint.setARGB(0xff, 0x29, 0x29, 0x29);
        // Dark filler from the row start to past the keyboard row's left corner, so the rounded
        // corner sits on the dark background.
        canvas.drawRect(this.toolset_x,
                this.y + this.toolset_y,
                this.toolset_x_k + this.toolset_icon_cr,
                this.y + this.toolset_y + this.toolset_height,
                mPaint);
        // draw toolset
        draw_curve_rectangle(canvas, 0xff666666,
                this.toolset_x_k,
                this.y + this.toolset_y,
                this.toolset_x + this.toolset_width,
                this.y + this.toolset_y + this.toolset_height,
                this.toolset_icon_cr);
        // draw icons
        int[] icons = {0, 7, 8, 9, 5, 6};
        for(i = 0; i < icons.length; i++){

            // Each icon is white when its toggle is on; slot 2 or 3 is white depending on the
            // keyboard layout.
            if( (i == 0 && this.is_recording) ||
                    (i == 1 && this.play_metro) ||
                    (i == 2 && this.is_keypad) ||
                    (i == 3 && !this.is_keypad) ||
                    (i == loop_id_k && this.is_looping) ||
                    (i == playall_id_k && this.play_all)) mPaint.setARGB(0xff, 0xff,0xff,0xff);
            else mPaint.setARGB(0xff, 0x29, 0x29, 0x29);
            canvas.drawBitmap(toolset_bm[icons[i]].extractAlpha(),
                    this.toolset_icon_x0_k + toolset_div_k * i,
                    this.y + toolset_icon_y,
                    mPaint);
        }
        this.update_toolset = false;
    }

    private void draw_drumpad_toolset(Canvas canvas, Paint mPaint) {
        int i;
        // draw back
        draw_back_button(canvas, mPaint);
        // draw background
        mPaint.setARGB(0xff, 0x29, 0x29, 0x29);
        canvas.drawRect(this.toolset_x,
                this.y + this.toolset_y,
                this.toolset_x_k + this.toolset_icon_cr,
                this.y + this.toolset_y + this.toolset_height,
                mPaint);
        // draw toolset
        draw_curve_rectangle(canvas, 0xff666666,
                this.toolset_x_k,
                this.y + this.toolset_y,
                this.toolset_x + this.toolset_width,
                this.y + this.toolset_y + this.toolset_height,
                this.toolset_icon_cr);
        // draw icons
        int[] icons = {0, 7, 8, 9, 5, 6};
        for(i = 0; i < icons.length; i++){
            // Drumpad hides the two layout icons but keeps the other slots in place, so they line
            // up with the hit boxes from get_tool_bound_k.
            if(i == 2 || i == 3) continue;
            if( (i == 0 && this.is_recording) ||
                    (i == 1 && this.play_metro) ||
                    (i == 2 && this.is_keypad) ||
                    (i == 3 && !this.is_keypad) ||
                    (i == loop_id_k && this.is_looping) ||
                    (i == playall_id_k && this.play_all)) mPaint.setARGB(0xff, 0xff,0xff,0xff);
            else mPaint.setARGB(0xff, 0x29, 0x29, 0x29);
            canvas.drawBitmap(toolset_bm[icons[i]].extractAlpha(),
                    this.toolset_icon_x0_k + toolset_div_k * i,
                    this.y + toolset_icon_y,
                    mPaint);
        }
        this.update_toolset = false;
    }

    public void draw_toolset(Canvas canvas, Paint mPaint){

        if(this.toolset == Toolset.Canvas) draw_canvas_toolset(canvas, mPaint);
        else if(this.toolset == Toolset.Keyboard) draw_keyboard_toolset(canvas, mPaint);
        else if(this.toolset == Toolset.Drumpad) draw_drumpad_toolset(canvas, mPaint);
        else if(this.toolset == Toolset.Game) draw_game_toolset(canvas, mPaint);
    }

    /**
     * Canvas-row hit boxes moved from toolset_x to toolset_x_g.
     */
    private RectF get_tool_bound_g(int n){
        return new RectF(this.toolset_icon_bx0 - this.toolset_x + this.toolset_x_g + toolset_div * n,
                this.y + this.toolset_icon_by0,
                this.toolset_icon_bx0  - this.toolset_x + this.toolset_x_g + toolset_div * n + this.toolset_icon_bw,
                this.y + this.toolset_icon_by0 + this.toolset_icon_bh);
    }

    private RectF get_tool_bound(int n){
        return new RectF(this.toolset_icon_bx0 + toolset_div * n,
                this.y + this.toolset_icon_by0,
                this.toolset_icon_bx0 + toolset_div * n + this.toolset_icon_bw,
                this.y + this.toolset_icon_by0 + this.toolset_icon_bh);
    }

    private RectF get_tool_bound_k(int n){
        return new RectF(this.toolset_icon_bx0 + 35 + toolset_div_k * n,
                this.y + this.toolset_icon_by0,
                this.toolset_icon_bx0 + 35 + toolset_div_k * n + this.toolset_icon_bw,
                this.y + this.toolset_icon_by0 + this.toolset_icon_bh);
    }

    /**
     * Maps a point to a tempo from its angle around the center. Inside the inner dead zone (radius
     * 40-9-7 = 24 at r = 1) it returns the current to_set_tempo_r. Otherwise the angle is shifted
     * into 90..450: straight below is 90, left 180, above 270, right 360. Straight up gives
     * (270-148)/244 = 0.5, and straight right gives 212/244 ≈ 0.87.
     */
    private float get_drag_value(float mx, float my){

        float cx = width / 2;
        float cy = this.y + circle_sh;
        float r;

        if((cx - mx) * (cx - mx) + (cy - my) * (cy - my) <
                (circle_r - circle_d1 - circle_d2) * (circle_r - circle_d1 - circle_d2)){
            r = to_set_tempo_r;
        }
        else{
            // left handed
            double degree = -Math.atan2((mx - cx),  (my - cy)) * 180 / Math.PI;
            if(degree < 0) degree += 450;
            else           degree += 90;  // degree from 0 to 450
            // The gap at the bottom clamps: its left half, 90 to 148, gives 0, and its right half,
            // 392 and above, gives oval_area, which is 1.
            if( 90 <= degree  &&    degree < oval_beg) degree = 0;
            else if(oval_beg <= degree && degree < 360) degree -= oval_beg;
            else if(degree < oval_end) degree -= oval_beg;
            else degree = oval_area;
            r = (float)degree/oval_area;
        }

        return r;
    }

    /**
     * Draws the dial: a gray disc, a ring that is white for the first tempo_r of the 244-degree
     * sweep and dark for the rest, a dark inner disc, the play or stop mark, and the speed icons.
     * At tempo 0.5 the white part runs from 148 to 270 degrees.
     */
    public void draw_center(Canvas canvas, Paint mPaint){

        if(toolset == Toolset.Game) {
            draw_center_new(canvas, mPaint);
            return;
        }

        float r;
        int lw;

        // A one-pixel dark halo is drawn when the canvas view has a horizontal scroll.
        if(main.canvasView.hscroll != null) {
            mPaint.setARGB(0xff, 0x28, 0x28, 0x28);
            canvas.drawCircle(width / 2, this.y + circle_sh,
                    circle_r + 1, mPaint);
        }
        mPaint.setARGB(0xff, 0x66, 0x66, 0x66);
        canvas.drawCircle(width / 2, this.y + circle_sh,
                circle_r, mPaint);
        r = circle_r - circle_d1;
        // white ring
        lw = circle_d2; r -= lw / 2;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(lw);
        mPaint.setARGB(0xff, 0xff, 0xff, 0xff);
        RectF oval = new RectF(width / 2 - r, this.y + circle_sh - r, width / 2 + r, this.y + circle_sh + r);
        Path arcPath = new Path();
        Path arcPath2 = new Path();
        arcPath.arcTo(oval, oval_beg, oval_area * tempo_r, true);
        canvas.drawPath(arcPath, mPaint);
        // remaining arc
        arcPath2.arcTo(oval, oval_beg + oval_area * tempo_r, oval_area - oval_area * tempo_r, true);
        mPaint.setARGB(0xff, 0x28, 0x28, 0x28);
        canvas.drawPath(arcPath2, mPaint);
        // center of ring
        r = circle_r - circle_d1 - lw - circle_d3;
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(width / 2, this.y + circle_sh,
                r, mPaint);
        if(!is_playing) draw_play_button(canvas, mPaint, false);
        else draw_stop_button(canvas, mPaint, false);
        // icons
        canvas.drawBitmap(turtle_bm.extractAlpha(),
                width / 2 - (int)(sr * 33),
                this.y + circle_sh + (int)(sr * 23),
                mPaint);
        canvas.drawBitmap(rabbit_bm.extractAlpha(),
                width / 2 + (int)(sr * 10),
                this.y + circle_sh + (int)(sr * 21),
                mPaint);
        this.update_center = false;
    }

    /**
     * Game version of the center: no tempo ring, a larger dark disc of radius circle_r - d1, and
     * enlarged play and stop marks.
     */
    public void draw_center_new(Canvas canvas, Paint mPaint){

        float r;
        int lw;

        if(main.canvasView.hscroll != null) {
            mPaint.setARGB(0xff, 0x28, 0x28, 0x28);
            canvas.drawCircle(width / 2, this.y + circle_sh,
                    circle_r + 1, mPaint);
        }
        mPaint.setARGB(0xff, 0x66, 0x66, 0x66);
        canvas.drawCircle(width / 2, this.y + circle_sh,
                circle_r, mPaint);
        r = circle_r - circle_d1;

        lw = circle_d2; r -= lw / 2;
        // center of ring
        mPaint.setARGB(0xff, 0x28, 0x28, 0x28);
        r = circle_r - circle_d1;
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(width / 2, this.y + circle_sh,
                r, mPaint);
        if(!is_playing) draw_play_button(canvas, mPaint, true);
        else draw_stop_button(canvas, mPaint, true);

        this.update_center = false;
    }

    /**
     * Fills random distinct instruments on first draw if none were loaded.
     */
    public void draw_instruments(Canvas canvas, Paint mPaint){
        if(instruments == null) init_instruments();


        // One color resource per slot, in slot order, resolved through getColor.
        int[] colors = {R.color.red, R.color.orange, R.color.yellow, R.color.grass, R.color.green, R.color.teal, R.color.blue, R.color.purple};
        int i, x;
        Bitmap bm;

        for(i = 0; i < n_ins; i++){

            x = this.ins_icon_x0 + this.ins_div * i;
            draw_curve_rectangle(canvas, main.getResources().getColor(colors[i]),
                        x,
                    this.y + this.toolset_y,
                    x + this.ins_w,
                    this.y + this.toolset_y + this.ins_w,
                        4f);
            // The active slot gets a white border 2sr wide and a white icon; the others get dark
            // icons.
            if(this.active_instrument == i) {
                draw_curve_rectangle_border(canvas, 0xffffffff,
                        x + 1,
                        this.y + this.toolset_y + 1,
                        this.ins_w + x - 2,
                        this.y + this.toolset_y + this.ins_w - 2,
                        4f, (int) (sr * 2));
                mPaint.setARGB(0xff, 0xff,0xff,0xff);
            }
            else mPaint.setARGB(0xff, 0x29, 0x29, 0x29);
            bm = inst_bm[i];
            canvas.drawBitmap(bm.extractAlpha(),
                    this.ins_icon_x_offset + x,
                    this.y + this.toolset_y + this.ins_icon_y_offset,
                    mPaint);
        }
        this.update_instrument = false;
    }

    /**
     * Same square as draw_instruments uses, so hits match what is drawn.
     */
    private RectF get_instrument_bound(int i){
        int x = this.ins_icon_x0 + this.ins_div * i;
        return new RectF(x,
                this.y + this.toolset_y,
                x + this.ins_w,
                this.y + this.toolset_y + this.ins_w);
    }

    private void draw_icon(){
    }

    /**
     * Play triangle, scaled up by 1.35 in game mode and moved down by 5 scaled pixels.
     */
    private void draw_play_button(Canvas canvas, Paint mPaint, boolean game_mode){
        float sr = this.sr * (game_mode? 1.35f : 1.0f);
        mPaint.setARGB(0xff, 0xff,0xff,0xff);
        Path path = new Path();
        path.moveTo(width / 2 - sr * 12 + 1,
                this.y + circle_sh - 19 * sr + 1 + sr*5);
        path.lineTo(width / 2 - sr * 12 + 1,
                this.y + circle_sh + 8 * sr - 1 + sr*5);
        path.lineTo(width / 2 + 17 * sr - 1,
                this.y + circle_sh - 3 * sr - 1 + sr*5);
        path.close();
        canvas.drawPath(path, mPaint);
    }

    /**
     * Stop square with side 18sr, 1.8 times larger in game mode: about 32 pixels at sr = 1.
     */
    private void draw_stop_button(Canvas canvas, Paint mPaint, boolean game_mode){
        float sr = this.sr * (game_mode? 1.8f : 1.0f);
        int r = (int)(18 * sr);
        mPaint.setARGB(0xff, 0xff,0xff,0xff);
        canvas.drawRect(width/ 2 - r / 2,
                this.y + circle_sh - r / 2,
                width / 2 + r / 2,
                this.y + circle_sh + r / 2,
                mPaint);
    }


//==================================================================== instrument management

    public void load_instruments(ArrayList<Integer> ins_list){

        // Replaces both arrays and reads the first n_ins ids; a shorter list makes ins_list.get
        // throw.
        this.instruments = new int[n_ins];
        this.inst_bm = new Bitmap[n_ins];

        for(int i = 0; i < n_ins; i++) {
            int ins_id = ins_list.get(i);
            set_instrument(i, ins_id);
        }
    }

    /**
     * Draws ids until all n_ins slots differ; a duplicate steps i back so the slot is drawn again.
     * inst_img must hold at least n_ins entries for this to finish.
     */
    private void init_instruments(){
        int i;
        int ins_id;

        this.instruments = new int[n_ins];
        this.inst_bm = new Bitmap[n_ins];

        // pick distinct random instruments, redrawing on duplicates
        for(i = 0; i < n_ins; i++){
            ins_id = rand.nextInt(inst_img.length);
            boolean done = true;
            for(int j = 0; j < i; j++)
                if(ins_id == instruments[j]){done=false;i--;break;}
            if(done) set_instrument(i, ins_id);
        }
    }

    /**
     * At sr = 1 the asset bitmap is used as is; otherwise it is scaled with filtering to a 44sr
     * square, for example 66 pixels at sr = 1.5.
     */
    public void set_instrument(int id, int ins_id){
        instruments[id] = ins_id;
        if(sr == 1) inst_bm[id] = getBitmapFromAsset(main, inst_img[instruments[id]]);
        else	    inst_bm[id] = Bitmap.createScaledBitmap(
                getBitmapFromAsset(main, inst_img[instruments[id]]), (int) (sr * 44), (int) (sr * 44), true);
    }

    //=========================================graphics utils
    public Bitmap getBitmapFromAsset(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();
        Bitmap bitmap = null;
        InputStream istr;
        try {
            istr = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            Log.v(TAG, e.toString());
        }
        return bitmap;
    }

    /**
     * Ends the held pitched note, if any, and forgets it so the final ACTION_UP does not end it
     * again.
     */
    private void clear_playing_note(){
        if(last_ins != null){
            main.audio.syn.send_tied_note_off(last_ins_id, last_ins.ref);
            last_ins = null;
        }
    }

    /**
     * Releases any held note before switching the canvas view to playing the instrument.
     */
    private void to_play_instrument(){
        clear_playing_note();
        main.canvasView.to_play_instrument();
    }

    /**
     * Releases any held note before opening the small instrument selector.
     */
    private void to_select_instrument(){
        clear_playing_note();
        main.canvasView.to_select_instrument_mini();
    }
}
