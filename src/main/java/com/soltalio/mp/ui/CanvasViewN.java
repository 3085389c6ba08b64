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

import com.soltalio.mp.R;
import com.soltalio.mp.activity.MainActivity;
import com.soltalio.mp.score.PaintScore;
import com.soltalio.mp.synthesizer.Instrument;
import com.soltalio.mp.util.GameRecord;
import com.soltalio.mp.util.Global;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class CanvasViewN extends View {

	private final static String TAG = "MyMP.CanvasView";

	/**
	 * Host activity, assigned in setup; audio, file, network and resource access all go through
	 * it, so nothing that reaches it may run before setup.
	 */
	private MainActivity main;
	
	/**
	 * Normally bound to mBitmap, but redraw_canvas and prepare_canvas_pixmap rebind it to
	 * scoreBitmap while they paint; each of them binds it back to mBitmap before returning on the
	 * normal path.
	 */
	private Canvas mCanvas;
	/**
	 * Screen-sized RGB_565 back buffer created in onSizeChanged; the visible score window is
	 * copied into it at canvas_y, and onDraw blits it to the view.
	 */
	private Bitmap mBitmap;
	/**
	 * Holds the whole score, canvas_width by canvas_height pixels in score coordinates (row 0 at y
	 * 0); only columns hscroll.value to hscroll.value + gwid are copied to the screen.
	 */
	private Bitmap scoreBitmap;
	/**
	 * Handler message codes; SCROLL_MSG repeats hscroll_tick, LONGCLICK_MSG turns a held touch
	 * into a play cursor.
	 */
	private final static int SCROLL_MSG = 2;
	private final static int LONGCLICK_MSG = 3;
	private final static int SCROLL_DELAY = 15;
	private final static int LONGCLICK_TIMEOUT_THRESHOLD = 250;

	private final Paint mPaint = new Paint();
	/**
	 * Non-antialiased opaque paint used for bitmap-to-bitmap copies, so copied strips land on
	 * exact pixels without blended edges.
	 */
	private final Paint aPaint;
	
	// view variables
	public			MPScroll hscroll, vscroll;
	/**
	 * Menu bar, created by the layout methods; while it is visible, check_touch_on_menu claims
	 * every touch.
	 */
	public 			MPMenubar menu;
	public MPToolbarNe toolbar;
	
	public PaintScore score;
	public InstrumentBox instrument_box;

	// screen size
	private int ghei, shei, gwid, swid;
	private final static int UPDATE_MSG = 1;
	private final static int UPDATE_DELAY = 60;		// 16.667 frames/second

	// screen size in pixels
	private int screen_width, screen_height;

	private boolean debug = false;

	// topbar/toolbar
	public boolean is_portrait = false;

	private boolean admin_record = false;

	/**
	 * When true, a loaded template stays editable instead of switching the view into game mode;
	 * process_pending_load is the only reader.
	 */
	private boolean editing_song = false;
	
	/**
	 * Optional vertical bar lines in the score background: one every bar_line_div columns starting
	 * at column bar_line_offset, so with 2 and 6 the lines fall before columns 2, 8, 14 and so on.
	 */
	private boolean draw_bar_line = false;
	private int bar_line_offset = 2;
	private int bar_line_div = 6;

	/**
	 * Path of a score waiting to be loaded; empty means nothing is pending, and
	 * process_pending_load resets it to empty before parsing.
	 */
	private String to_load_filename = "";
	/**
	 * Set after a load; the next onDraw calls update_score once and clears it, so the repaint
	 * happens only after the bitmaps exist.
	 */
	private boolean update_loaded_score = false;
	/**
	 * When true, onDraw stretches mBitmap to twice its size on the way to the screen;
	 * onSizeChanged resets it to false.
	 */
	private boolean scaled_down = false;

	// layout paramter
	private int mp_topbar_height = 62;
	/**
	 * Default heights in pixels; allocate_screen_portrait and allocate_screen_landscape overwrite
	 * both from the real screen height.
	 */
	private int mp_toolbar_height = 105;

	// handle scroll arrows
	private int on_arrow = 0;			// 0: off; -1: previous; 1: next
	/**
	 * Columns left in the current arrow auto-scroll; hscroll_tick sets it to gwid / 2 and removes
	 * 2 per step, so with gwid 64 one press scrolls 32 columns in 16 steps.
	 */
	private int on_arrow_step = 0;
	private int arrow_step_threshold = 8;

	/**
	 * Pointer id to last known position for fingers owned by the canvas; the map is handed to or
	 * taken back from the toolbar and horizontal scroll when ownership of a gesture changes.
	 */
	private SparseArray<PointF> mActivePointers;

	// various stuffs for pre-loading
	private boolean init_drawing = false;

	/**
	 * Pitches started by touch that have not been released yet; it stops a finger that stays on
	 * one row from retriggering the same pitch.
	 */
	private ArrayList<Integer> active_keys = new ArrayList<Integer>();

	/**
	 * Which component owns the current gesture; while one of these is true, onTouchEvent routes
	 * events there instead of to the canvas.
	 */
	private boolean is_touch_toolbar = false;
	private boolean is_touch_vscroll = false;
	private boolean is_touch_hscroll = false;

	/**
	 * Score column currently drawn as the playback highlight, or -1 when none is shown.
	 */
	private int last_highlight_gx = -1;
	
	// get start grid
	private Point start_grid = null;
	/**
	 * Hand tool drag anchor: the scroll positions at the moment start_grid was recorded; both are
	 * re-anchored whenever the horizontal scroll moves.
	 */
	private Point start_pos = null;
	/**
	 * Last pen cell and its touch-down volume; when a pen touch was held back as a possible
	 * connection, the first move adds this cell before the new one.
	 */
	private Point last_grid = null;
	private int last_vol = -1;
	/**
	 * Requests that the next pen move first adds last_grid; set on a pen touch that
	 * score.touch_grid did not accept yet, and after every full lift.
	 */
	private boolean just_clean = false;
	/**
	 * Arrow press state: -1 no finger on the arrow, 1 pressed, 2 auto-repeating after a full half
	 * page; hscroll_tick uses it to decide whether to keep going.
	 */
	private int touch_down_on_arrow = -1;
	private boolean touch_down_on_done = false;
	private boolean touch_down_on_back = false;
	/**
	 * Whether the user has edited notes in this session; it switches the top-right button from "?"
	 * (start tour) to the done label.
	 */
	private boolean is_edited = false;
	/**
	 * Set when notes are written during tour step 1; the tour then advances once every finger
	 * lifts.
	 */
	private boolean on_tour_edited = false;
	
	public boolean game_mode = false;

	private String debug_msg = "";
	
	/**
	 * Wait means a LONGCLICK_MSG is pending for the Hand tool; lifting the finger or moving to
	 * another cell cancels it and sets Off.
	 */
	private Global.TapState longclick_pending = Global.TapState.Off;
	
	private int multitouch_move = 0;
	
	/**
	 * Set when a tour button changed the tour; move events are ignored until all fingers lift, so
	 * the same touch cannot also draw notes.
	 */
	private boolean touch_down_on_tour = false;
	public GameRecord game_record;
	
	/**
	 * Outputs of prepare_export_bitmaps; export_thumb may be the same object as export_bitmap.
	 */
	public Bitmap export_bitmap = null;
	public Bitmap export_thumb = null;
	
	/**
	 * Builds the toolbar before the score because the score is sized by toolbar.n_ins, then starts
	 * the periodic update tick through initGraphics.
	 */
	public CanvasViewN(Context context) {
		super(context);

		// Antialiasing applies to shapes and text drawn with mPaint; aPaint below stays
		// non-antialiased for copies.
		mPaint.setAntiAlias(true);

		aPaint = new Paint();
		aPaint.setAntiAlias(false);
		aPaint.setARGB(255, 255, 255, 255);
		
		// create toolbar
		toolbar = new MPToolbarNe();

		////////////////////////////////////////
		/// score size
		////////////////////////////////////////
		ghei = 19;
		shei = 19;		
		gwid = 64;
		swid = 64;

		// gwid and ghei are the visible columns and rows, swid and shei the columns and rows of
		// the score; with both widths at 64 the score fits the screen and no horizontal scroll is
		// created.
		score = new PaintScore(swid, shei, toolbar.n_ins);

		instrument_box = new InstrumentBox();
		
		initData();
		initGraphics(context);
		initAudio();
	}

	/**
	 * Must run before layout and touch handling, since almost every other method reaches audio,
	 * files and network through main; it also loads the game record from the user file path.
	 */
	public void setup(MainActivity main) {
		this.main = main;
		score.setup(main);
		game_record = new GameRecord();
		game_record.load_record(main.file_manager.get_path(true));
	}
	
	/**
	 * Only records the path; the actual load happens in process_pending_load, which allocateScreen
	 * calls when onSizeChanged sees a new size.
	 */
	public void to_load(String filename) {
		to_load_filename = filename;
	}

	/**
	 * Chooses the source by path prefix: "score/" paths are read from bundled assets and keep the
	 * full path as their name, template paths and normal scores are read from storage and keep
	 * only the part after the last slash. Assets and templates mark the score as an original
	 * template. A null or empty JSON string leaves the current score unchanged.
	 */
	private void process_pending_load() {
		String jstr = "";
		String filename = "";
		if (!to_load_filename.equals("")) {

			if (to_load_filename.startsWith("score/")) {
				// load from internal scores
				jstr = main.file_manager.getJsonString_asset(to_load_filename);
				filename = to_load_filename;
				score.is_original_template = true;
			}
			else if (to_load_filename.startsWith(main.file_manager.template_path)) {
				// load a template file
				jstr = main.file_manager.getJsonString(to_load_filename, false);
				filename = to_load_filename.substring(to_load_filename
						.lastIndexOf("/") + 1);
				score.is_original_template = true;
			}
			else { 
				// load from normal music score
				jstr = main.file_manager.getJsonString(to_load_filename, true);
				filename = to_load_filename.substring(to_load_filename
						.lastIndexOf("/") + 1);
				score.is_original_template = false;
			}

			// Cleared before parsing, so a file whose JSON fails to load is not attempted again on
			// the next allocation.
			to_load_filename = "";

			if (debug) Log.v(TAG, "canvas filename - " + filename);

			if (jstr != null && !jstr.equals("")) {

				score.load_from_json(jstr, filename);
				// A score with a template id becomes a game unless a song is being edited; a mask
				// is generated by score.to_game_mode only when the file did not bring one.
				if (!editing_song && score.template_id != null && !score.template_id.equals("")) {
					game_mode = true;
					if (!score.has_loaded_mask) {
						score.to_game_mode();
					}
					menu.update_menu();
					toolbar.toolset = MPToolbarN.Toolset.Game;
				}

				// The repaint waits for onDraw, which calls update_score once the bitmaps exist.
				update_loaded_score = true;
			}
		}
	}

	///////////////////////////////////////////////
	/// initialization methods
	///////////////////////////////////////////////	

	private void initData() {}

	/**
	 * Per-instrument base colour components, indexed by toolbar colour slot; eight slots are
	 * defined, and set_paint_color scales or blends them by volume.
	 */
	private int color_r[], color_g[], color_b[];

	private void initGraphics(Context context) {
		mActivePointers = new SparseArray<PointF>();
		color_r = new int[] {255, 248, 255, 186, 108, 64, 42, 181};
		color_g = new int[] {106, 172, 255, 251, 214, 255, 110, 90};
		color_b = new int[] {107, 76, 65, 63, 109, 255, 167, 255};
		
		// First tick of the update loop; the UPDATE_MSG handler reschedules itself, so the loop
		// runs until recycle_bitmap removes it.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_MSG), UPDATE_DELAY);
	}

	private void initAudio() {}
	
	public void onStop() {}
	
	/**
	 * Tears the view down: unloads wavetable samples, stops the update tick and frees both
	 * bitmaps, then drops references so the view must not draw or handle touches afterwards.
	 */
	public void onDestroy() {
		main.audio.syn.wavetable.unload_samples();

		recycle_bitmap();
		
		hscroll = null;
		vscroll = null;
		menu = null;
		toolbar = null;
		score = null;
		
		main.file_manager = null;
		main.network_manager = null;
	}
	
	private void recycle_bitmap() {
		// Removing the tick first keeps the handler from drawing into bitmaps that are about to be
		// recycled.
		mHandler.removeMessages(UPDATE_MSG);
		
		if (scoreBitmap != null) {
			scoreBitmap.recycle();
			scoreBitmap = null;
		}
		
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		
		// Forces the next onDraw to rebuild the background and top bar.
		init_drawing = false;
	}
	
	/**
	 * back button pressed
	 * @return	true for back handled and no subsequent processing required; false for back not handled
	 */
	public boolean onBackPressed() {
		return false;
	}
	
	/**
	 * Erases the playback highlight by invalidating its column strip in screen space; with
	 * unit_width 20, highlight column 40 and scroll 32, the strip spans x 160 to 180, inset one
	 * pixel from the top and bottom of the canvas.
	 */
	public void clear_cursor() {
		int begin_gx = 0;
		if (hscroll != null) begin_gx = hscroll.value;

		// clear previous highlight
		int lgx = last_highlight_gx;
		last_highlight_gx = -1;
		if (lgx != -1) invalidate((int)(unit_width * (lgx - begin_gx)), (int)(canvas_y + 1), (int)Math.ceil((lgx - begin_gx + 1) * unit_width), (int)Math.ceil(canvas_y + canvas_height - 1));
	}

	/**
	 * Plays the sound for a touched cell, but only while the sequencer is not playing. An
	 * unpitched instrument picks a sample by row modulo sample count, so row 7 with 5 samples
	 * plays sample 2. A pitched one plays the row's mapped pitch shifted by ins.ref minus 60,
	 * using a tied note for hangable instruments so it lasts until released.
	 */
	private void touch_sound_on(Point g, int np, int ins_id, Instrument ins) {
		if (!toolbar.is_playing) {
			if (!ins.isPitch) {
				// unpitched instrument: the row selects the sample
				main.audio.syn.send_note_on(ins_id, g.y % ins.samples.length, np);
			}
			else {
				// Example: mapped pitch 64 with ins.ref 67 gives 71; a pitch already in
				// active_keys is not sent again.
				int pitch = score.get_map_pitch(g.y) + ins.ref - 60;
				if (!active_keys.contains(pitch)) {
					if (ins.isHangable) {
						main.audio.syn.send_tied_note_on(ins_id, pitch, np);
					}
					else {
						main.audio.syn.send_note_on(ins_id, pitch, np);
					}
					active_keys.add(pitch);
				}
			}
		}
	}
	
	/**
	 * Releases a pitch started by touch_sound_on; only hangable instruments get an explicit
	 * note-off, other notes are left to end on their own. Unpitched instruments are ignored here.
	 */
	private void touch_sound_off(Point g, int ins_id, Instrument ins) {
		if (ins.isPitch) {
			int pitch = score.get_map_pitch(g.y) + ins.ref - 60;
			if (active_keys.contains(pitch)) {
				// The lookup goes through indexOf because remove with an int argument removes by
				// position, not by value.
				int id = active_keys.indexOf(pitch);
				active_keys.remove(id);
				if (ins.isHangable) {
					main.audio.syn.send_tied_note_off(ins_id, pitch);
				}
			}
		}
	}

	/**
	 * Forgets every touched pitch and, for pitched instruments, releases all tied notes on that
	 * instrument at once; used whenever a gesture moves to another control or leaves the canvas.
	 */
	private void touch_sound_all_off(int ins_id, Instrument ins) {
		active_keys.clear();
		// release all tied notes of a pitched instrument
		if (ins.isPitch) {
			main.audio.syn.send_all_tied_note_off(ins_id);
		}
	}
	
	/**
	 * While the menu is visible it takes every touch, even outside its bounds, and returns true so
	 * nothing else sees the event. It repaints the menu area unless the menu stayed open without
	 * an update, repaints the submenu area while it is open or just closed, and consumes
	 * update_rect once.
	 */
	private boolean check_touch_on_menu(MotionEvent event) {
		boolean ret = false;
		if (menu.visible) {

			menu.onTouchEvent(event);

			if (menu.visible && !menu.update) {
			}
			else {
				invalidate(new Rect((int)menu.x, (int)menu.y, (int)(menu.x+menu.width), (int)(menu.y+menu.height+1)));
			}

			if (menu.submenu_rect != null && (menu.submenu_visible || !menu.visible)) {
				invalidate(new Rect((int)menu.submenu_rect.left, (int)menu.submenu_rect.top, (int)menu.submenu_rect.right, (int)menu.submenu_rect.bottom));
			}

			if (menu.update_rect != null) {
				invalidate(new Rect((int)menu.update_rect.left, (int)menu.update_rect.top, (int)menu.update_rect.right, (int)menu.update_rect.bottom));
				menu.update_rect = null;
			}

			ret = true;
		}

		return ret;
	}

	/**
	 * Gives the toolbar a gesture only on a down event with exactly one pointer inside its bounds;
	 * later events stay with the toolbar until toolbar.onTouchEvent returns false. At that point
	 * the canvas takes over the toolbar's pointer map. Returns true only while the toolbar still
	 * owns the gesture.
	 */
	private boolean check_touch_on_toolbar(MotionEvent event, int ins_id, Instrument ins) {
		boolean ret = false;
		if (is_touch_toolbar || event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			int pointerIndex = event.getActionIndex();

			// check to make sure no more than one finger touches the toolbar
			if (event.getPointerCount() == 1 && toolbar.is_inbound(event.getX(pointerIndex), event.getY(pointerIndex))) {
				if (!is_touch_toolbar) {
					// Canvas notes are silenced once, when the toolbar first claims the finger.
					touch_sound_all_off(ins_id, ins);
				}
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
					is_touch_toolbar = true;
				}
			}

			if (is_touch_toolbar) {
				if (!toolbar.onTouchEvent(event)) {

					// one of the touch event is off of toolbar, return active pointer to canvas
					if (debug) Log.v(TAG, "get pointer clone");
					touch_sound_all_off(ins_id, ins);
					is_touch_toolbar = false;
					mActivePointers = toolbar.get_active_pointer_clone();
				}

				// update toolbar if needed
				if (toolbar.update_center) {
					// A pending tempo value from the toolbar is committed only when its centre
					// needs redrawing.
					if (toolbar.tempo_r != toolbar.to_set_tempo_r) {
						toolbar.tempo_r = toolbar.to_set_tempo_r;
					}
				}
				if (toolbar.update_toolset || toolbar.update_instrument || toolbar.update_center) {
					// Any changed toolbar part invalidates the whole toolbar strip.
					invalidate(0, mp_toolbar_y, screen_width, mp_toolbar_y+mp_toolbar_height);
				}

				ret = is_touch_toolbar;
			}
		}
		return ret;
	}
	
	/**
	 * Only a single-finger ACTION_DOWN on the scroll button claims the gesture; pointers the
	 * canvas was tracking move into the scroll so they can be handed back later. While the scroll
	 * owns the gesture, scroll changes recopy the visible window and repaint the scroll bar, and
	 * the method returns true.
	 */
	private boolean check_touch_on_scroll(MotionEvent event, int ins_id, Instrument ins) {
		boolean ret = false;
		if (hscroll != null) {
			int pointerIndex = event.getActionIndex();
			if (!is_touch_hscroll && event.getPointerCount() == 1 && event.getActionMasked() == MotionEvent.ACTION_DOWN && hscroll.is_on_scroll_button(event.getX(pointerIndex), event.getY(pointerIndex))) {
				if (!is_touch_hscroll) {
					touch_sound_all_off(ins_id, ins);
				}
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
					// one of the touch event is off of the scroll, return active pointer to canvas
					mActivePointers = hscroll.get_active_pointer_clone();
				}
				if (hscroll.scroll_changed) {
					scroll_score();
					hscroll.scroll_changed = false;
				}
				if (hscroll.update) {
					invalidate((int)hscroll.x, (int)hscroll.y, (int)(hscroll.x + hscroll.width), (int)(hscroll.y + hscroll.height));
				}
				ret = is_touch_hscroll;
			}
		}
		return ret;
	}

	
	/**
	 * Converts raw touch pressure to a 0-255 note volume. A few device models, matched by
	 * lowercase manufacturer and model name, get their own full-scale pressure; the default maps
	 * 1.0 to 255, so 0.5 gives 127. One model with full scale 0.30 turns 0.15 into 127, and one
	 * uses a lower full scale on touch-down than on move.
	 */
	public int scale_pressure(float pressure, boolean is_down) {
		int np = 0;
        if (main.device_manufacturer.toLowerCase().equals("asus") && main.device_name.toLowerCase().equals("k010")) {
       		np = (pressure >= 0.30f) ? 255 : (int)(pressure / 0.30f * 255);
       	}
       	else if (main.device_manufacturer.toLowerCase().equals("samsung") && main.device_name.toLowerCase().equals("nexus 10")) {
       		np = (pressure >= 1.00f) ? 255 : (int)(pressure / 1.00f * 255);
       	}
       	else if (main.device_manufacturer.toLowerCase().equals("asus") && main.device_name.toLowerCase().equals("nexus 7")) {
       		if (is_down) {
               	np = (pressure >= 0.40f) ? 255 : (int)(pressure / 0.40f * 255);
       		}
       		else {
               	np = (pressure >= 1.00f) ? 255 : (int)(pressure / 1.00f * 255);
       		}
       	}
        else if (main.device_manufacturer.toLowerCase().equals("google") && main.device_name.toLowerCase().equals("pixel c")) {
        	// This model maps into 89-209 rather than 0-255: pressure 0.035 gives 89 + 0.5 * 120 =
        	// 149, and one model always gets 159.
        	np = (pressure >= 0.07f) ? 209 : (int)(89 + pressure / 0.07f * (209-89));
        }
        else if (main.device_manufacturer.toLowerCase().equals("google") && main.device_name.toLowerCase().equals("google pixelbook")) {
        	np = 159;
        }
        else {
        	np = (pressure >= 1.00f) ? 255 : (int)(pressure / 1.00f * 255);
        }
        return np;
	}

	/**
	 * Touches inside the tour message box skip the scroll, menu and toolbar checks so the tour
	 * buttons receive them.
	 */
	private boolean touch_on_tour_ui(float x, float y) {
		return (tour.msg_box_rect != null && tour.msg_box_rect.contains(x, y));
	}

	// returns true when the touch is consumed by the tour
	private boolean handle_tour_touch_event(PointF f) {
		// OK advances the tour and records it as given once it closes; Cancel ends it and records
		// it at once. A touch outside the box passes through only when it lands inside the
		// highlighted area, so the user can try the highlighted control; any other stray touch
		// counts, and the third one cancels the tour. Touches inside the box but not on a button
		// are consumed without effect.
		boolean needupdate = false;
		boolean consumed = true;
		if (tour.ok_button_rect != null && tour.ok_button_rect.contains(f.x, f.y)) {
			needupdate = tour.on_ok();
			if (!tour.visible) {
				main.file_manager.put_pref("main_tour_given", true);
			}
		}
		else if (tour.cancel_button_rect != null && tour.cancel_button_rect.contains(f.x, f.y)) {
			needupdate = tour.on_cancel();
			main.file_manager.put_pref("main_tour_given", true);
		}

		if (tour.msg_box_rect != null && !tour.msg_box_rect.contains(f.x, f.y)) {
			if (tour.highlight_rect != null && tour.highlight_rect.contains(f.x, f.y)) {
				consumed = false;
			}
			else {
				tour.cancel_touches++;
				if (tour.cancel_touches >= 3) {
					needupdate = tour.on_cancel();
					main.file_manager.put_pref("main_tour_given", true);
				}
			}
		}

		if (needupdate) {
			touch_down_on_tour = true;

			// State 2 skips the fade animation; otherwise the tour fades in again for the new
			// step.
			if (tour.state != 2) {
				animateTour();
			}
			invalidate();
		}

		return consumed;
	}

	/**
	 * Routes each event: the scroll, then the menu, then the toolbar, unless the finger is on the
	 * tour box; what remains is canvas input. The current colour slot picks both the score layer
	 * and the wavetable instrument used for sound. Down events start tools and top-bar presses, up
	 * events finish them and release sounds, and moves drag the Hand tool or paint, erase or cut
	 * with the others. Any handled event invalidates the whole view; unknown actions return false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int pointerIndex = event.getActionIndex();
		int ins_color = toolbar.get_color();
		int ins_id = toolbar.instruments[ins_color];
		Instrument ins = main.audio.syn.wavetable.ins[ins_id];
		int pointerId = event.getPointerId(pointerIndex);
			
		// The scroll goes first so a finger on the scroll button is not taken by the menu or
		// toolbar.
		if (!touch_on_tour_ui(event.getX(pointerIndex), event.getY(pointerIndex))) {

			// if touching on the scroll, do not have to handle all touches coordinate transform process
			if (check_touch_on_scroll(event, ins_id, ins)) return true;

			if (check_touch_on_menu(event)) return true;

			if (check_touch_on_toolbar(event, ins_id, ins)) return true;

		}

		float pressure;
		int np;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:

				// We have a new pointer. Lets add it to the list of pointers
				PointF f = new PointF();								
				f.x =  event.getX(pointerIndex);
				f.y =  event.getY(pointerIndex);
				pressure = event.getPressure(pointerIndex);
				// true selects the touch-down calibration in scale_pressure.
				np = scale_pressure(pressure, true);
				mActivePointers.put(pointerId, f);

				// let the tour handle the touch first
				if (tour.visible) {
					// When the tour consumes the touch, no tool or top-bar action runs for it.
					if (handle_tour_touch_event(f)) {
						break;	// no further touch down action
					}
				}
				
				// Arrows and top-bar buttons react only to a single finger, so a second finger
				// landing on them is treated as canvas input.
				int arrow = (mActivePointers.size() > 1) ? 0 : is_on_arrow(f.x, f.y);
				boolean on_back = (mActivePointers.size() > 1) ? false : is_on_back(f.x, f.y);
				boolean on_done = (mActivePointers.size() > 1) ? false : is_on_done(f.x, f.y);
				boolean on_title = (mActivePointers.size() > 1) ? false : is_on_title(f.x, f.y);

				if (arrow != 0) {
					// A press during a running auto-scroll does not restart it; otherwise the
					// first step runs immediately and later ones come from SCROLL_MSG.
					if (on_arrow_step == 0) {
						touch_down_on_arrow = 1;
						on_arrow_step = gwid / 2;
						on_arrow = arrow;
						hscroll_tick();
					}
				}
				// if touch on top bar
				else if (on_back) {	// back button
					touch_down_on_back  = true;
				}
				else if (on_done) {
					touch_down_on_done = true;
				}
				else if (on_title) {
					// The title toggles audio recording only when admin_record is set.
					if (admin_record) {
						to_record_audio();	// start/finish recording
					}
				}
				// if on canvas
				else if (on_canvas(f.x, f.y)) {
					
					// Scroll-adjusted cell under the finger; in game mode it may snap to a
					// neighbouring masked cell.
					Point g = within_score(f.x, f.y, false);

					if (toolbar.get_tool() ==  MPToolbarN.Tools.Pen) {
						last_grid = g;
						last_vol = np;
						
						// In game mode only masked cells can be written, so a touch elsewhere does
						// nothing.
						if (game_mode && !score.is_grid_masked(g)) {
							// no effect outside the masked grids
							break;
						}

						if (game_mode) {
							score.add_grid(ins_color, ins, g, np, false, true);
							
							// The first edit outside the tour redraws the top bar so the done
							// label replaces "?".
							if (!tour.visible && !is_edited) {
								is_edited = true;
								draw_top_bar(mCanvas);
							}
							else if (tour.visible && tour.state == 1) {
								on_tour_edited = true;
							}
						}
						else {
							// In normal mode the cell is not added yet when touch_grid reports a
							// possible connection; just_clean makes the first move add it.
							if (!score.touch_grid(ins_color, ins, g, np)) {
								// a potential connection detected, will not add grid yet
								just_clean = true;
							}
						}
						
						// although spotted here, it does not mean a grid would be added, but in case a grid is added, the sound should be on
						touch_sound_on(g, np, ins_id, ins);
						// Drains the row repaint jobs the score queued for this edit.
						do_canvas_update_job();
					}
					else if (toolbar.get_tool() == MPToolbarN.Tools.Eraser) {
						if (game_mode) {
							score.erase_note(ins_color, g, np);
						}
						else {
							score.erase_grid(ins_color, g, false, true);
						}
						do_canvas_update_job();
					}
					else if (toolbar.get_tool() == MPToolbarN.Tools.Cut) {
						// Cutting uses the plain clamped cell, without game-mode snapping.
						g = within_score_cut(f.x, f.y);						
						if (debug) Log.v(TAG, "cut: " + g.x + "," + g.y);
						
						// -1 means no instrument has a note on this cell that continues into the
						// next one, so there is nothing to cut.
						int cut_ins = get_ins_cut_grid(ins_color, g);
						
						if (cut_ins != -1) {
							if (debug) Log.v(TAG, "to cut, ins:" + cut_ins + ", (" + g.x + "," + g.y + ")");
							score.cut_grid(cut_ins, g, true);
							do_canvas_update_job();
						}
					}
					else if (toolbar.get_tool() == MPToolbarN.Tools.Hand) {
						// Raw (unscrolled) cell plus the scroll position at touch-down form the
						// drag anchor used in ACTION_MOVE.
						start_grid = within_score(f.x, f.y, true);
						start_pos = new Point(hscroll == null ? -1 : hscroll.value, vscroll == null ? -1 : vscroll.value);
					}
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				f = new PointF();
				f.x =  event.getX(pointerIndex);
				f.y =  event.getY(pointerIndex);
				// remove the pointer from the list
				mActivePointers.remove(pointerId);

				// Releasing on the canvas stops only the pitch of the lifted finger's row;
				// releasing off the canvas stops all touched sounds.
				if (on_canvas(f.x, f.y)) {
					Point og = within_score(f.x, f.y, false);
					touch_sound_off(og, ins_id, ins);
				}
				else {
					touch_sound_all_off(ins_id, ins);
				}

				// up on back: to go back to main menu
				if (touch_down_on_back) {
					// Back and done act on release, and only when the finger both went down and
					// came up on the button.
					if (is_on_back(f.x, f.y)) {
						to_go_back();
					}
					touch_down_on_back = false;
				}

				// up on done
				if (touch_down_on_done) {
					if (is_on_done(f.x, f.y)) {
						// stop playing, if need be
						if (toolbar.is_playing) {
							// Playback is stopped before the tour, leaving or saving.
							toolbar.stop();
						}
						// Before any edit the button shows "?" and starts the tour; an edited
						// blank score just leaves, anything else is saved.
						if (!is_edited) {
							on_info();
						}
						else if (score.is_blank()) {
							go_back();
						}
						else {
							// save it!
							main.file_manager.to_save_new();
						}
					}
					touch_down_on_done = false;
				}
				
				// touch up canceles any possible longclick procedure
				if (longclick_pending == Global.TapState.Wait) {
					// stop the timer
					mHandler.removeMessages(LONGCLICK_MSG);
					// A tap shorter than the long-click delay clears the play cursor when the
					// cursor sits on the tapped column; start_grid is raw, so the scroll offset is
					// added to compare with the cursor.
					longclick_pending = Global.TapState.Off;
					
					// single touch event -> remove cursor (if it is the cursor event)
					int begin_gx = 0;
					if (hscroll != null) begin_gx = hscroll.value;
					
					if (main.audio.seq.cursor_mode && (int)main.audio.seq.playCursor == start_grid.x + begin_gx) {
						main.audio.seq.cursor_mode = false;
						main.audio.seq.playCursor = 0;
						clear_cursor();
					}
				}
				
				// manage variables
				if (mActivePointers.size() == 0) {
					// Resets run only when the last finger lifts, so a second finger lifting does
					// not end a drag or reset arrow state.
					touch_down_on_arrow = -1;
					this.multitouch_move = 0;

					if (start_grid != null) {
						start_grid = null;
					}
					if (start_pos != null) {
						start_pos = null;
					}

					// The next pen gesture's first move will add its touch-down cell (see
					// just_clean).
					just_clean = true;

					// In tour step 1, writing notes and lifting every finger counts as finishing
					// the step.
					if (tour.visible && tour.state == 1 && on_tour_edited) {
						tour.on_ok();
						invalidate();
					}

					touch_down_on_tour = false;
				}

				break;

			case MotionEvent.ACTION_MOVE:
				// Moves carry every pointer, so each one is updated in turn; pointers the canvas
				// does not own have no entry and are skipped.
				int numMoves = event.getPointerCount();

				// multi-touch event details
				for (int i = 0; i < numMoves; i++) {
					PointF point = mActivePointers.get(event.getPointerId(i));
					
					if (point != null) {
						
						/**
						 * process move, first log current point
						 */
						float prev_x = point.x;
						// The stored point is updated before any filtering, so the next move
						// compares against this one even when it was ignored.
						float prev_y = point.y;
						point.x = event.getX(i);
						point.y = event.getY(i);

						if (touch_down_on_tour || tour.filter_touch_event(point.x, point.y)) {
							// do nothing
						}	
						else {

							// false selects the move calibration in scale_pressure.
							pressure = event.getPressure(i);
							np = scale_pressure(pressure, false);
							if (on_arrow != 0) {
								// Sliding off the held arrow sets touch_down_on_arrow to -1, which
								// stops auto-repeat once the current half page ends.
								if (is_on_arrow(point.x, point.y) != on_arrow) {
									touch_down_on_arrow = -1;
								}
							}
							// not on arrow, continue processing score
							else if (on_canvas(point.x, point.y)) {

								// sliding cancels any pending top bar button action
								if (touch_down_on_back) {
									// Sliding into the score drops a pending back or done press.
									touch_down_on_back = false;
								}
								if (touch_down_on_done) {
									touch_down_on_done = false;
								}
								
								if (toolbar.get_tool() == MPToolbarN.Tools.Hand) {
									
									// Only the first pointer drags, and only while an anchor
									// exists; the drag recomputes scroll from the anchor cell
									// rather than adding per-event deltas.
									if (i == 0 && start_grid != null && start_pos != null) {
										// shift of scrollover
										Point g = within_score(point.x, point.y, true);
										// Raw cells ignore scrolling, so the anchor stays
										// comparable while the view moves underneath the finger.
										Point og = within_score(prev_x, prev_y, true);

										// touch movement will render longclick event cancelled
										if (g.x != og.x || g.y != og.y) {
											
											// Moving to another cell cancels a pending long click.
											if (toolbar.get_tool() == MPToolbarN.Tools.Hand && longclick_pending == Global.TapState.Wait) {
												longclick_pending = Global.TapState.Off;
												mHandler.removeMessages(LONGCLICK_MSG);
											}		
											
											// calculate change since start_grid
											boolean to_update = false;
											// Example: anchor cell 10 at scroll 20, finger now
											// over raw cell 6, so scroll becomes 20 - 6 + 10 = 24;
											// dragging left scrolls right. After a change the
											// anchor moves to the current cell and scroll
											// position.
											if (hscroll != null && hscroll.set_value(start_pos.x - g.x + start_grid.x)) {
												start_pos = new Point(hscroll == null ? -1 : hscroll.value, vscroll == null ? -1 : vscroll.value);
												start_grid = g;
												update_hscroll(true);
												to_update = true;
											}
											
											if (vscroll != null && vscroll.set_value(start_pos.y - g.y + start_grid.y)) {
												update_vscroll(true);
												to_update = true;
											}
											if (to_update) {
												scroll_score();
											}
										}
									}
								}
								else {
									// Other tools act only when the finger enters a new cell;
									// small moves inside one cell do nothing.
									Point g = within_score(point.x, point.y, false);
									Point og = within_score(prev_x, prev_y, false);
									
									// touch movement will render longclick event cancelled
									if (g.x != og.x || g.y != og.y) {
										
										// While a long click is pending, the first cell change
										// only cancels it and draws nothing.
										if (longclick_pending == Global.TapState.Wait) {
											longclick_pending = Global.TapState.Off;
											mHandler.removeMessages(LONGCLICK_MSG);
										}
										else if (toolbar.get_tool() == MPToolbarN.Tools.Pen) {
											// In game mode, passing over an unmasked cell releases
											// the previous sound and remembers the cell, but
											// writes nothing.
											if (game_mode && !score.is_grid_masked(g)) {
												if (on_canvas(prev_x, prev_y)) touch_sound_off(og, ins_id, ins);
												last_grid = g;
												continue;
											}

											// Adds the deferred touch-down cell first, and in game
											// mode only when that cell is masked.
											if (just_clean) {
												just_clean = false;
												if (!game_mode || score.is_grid_masked(last_grid)) {
													score.add_grid(ins_color, ins, last_grid, last_vol, false, true);
												}
											}
											
											// In game mode, staying inside one note adds nothing
											// new.
											if (game_mode && score.is_on_same_note(ins_color, g, og)) {
												last_grid = g;
												continue;
											}

											score.add_grid(ins_color, ins, g, np, false, true);
											if (!tour.visible && !is_edited) {
												is_edited = true;
												draw_top_bar(mCanvas);
											}
											else if (tour.visible && tour.state == 1) {
												on_tour_edited = true;
											}
											do_canvas_update_job();
											
											// A row change swaps the sounding pitch and replays at
											// the touch-down volume when one was recorded, so
											// sliding does not pick up move-time pressure.
											if (g.y != og.y) {
												if (on_canvas(prev_x, prev_y)) touch_sound_off(og, ins_id, ins);
												if (last_vol != -1) np = last_vol;
												touch_sound_on(g, np, ins_id, ins);
											}
											else if (game_mode && !score.is_grid_masked(og)) {
												// Same row in game mode: leaving an unmasked cell
												// starts the sound again on the masked one.
												if (last_vol != -1) np = last_vol;
												touch_sound_on(g, np, ins_id, ins);
											}
										}
										else if (toolbar.get_tool() ==  MPToolbarN.Tools.Eraser) {
											if (game_mode) {
												score.erase_note(ins_color, g, np);
											}
											else {
												score.erase_grid(ins_color, g, false, true);
											}
											do_canvas_update_job();
										}
										else if (toolbar.get_tool() ==  MPToolbarN.Tools.Cut) {
											// Cut snaps to the plain clamped cell again, as on
											// touch-down.
											g = within_score_cut(point.x, point.y);
											
											int cut_ins = get_ins_cut_grid(ins_color, g);
											if (cut_ins != -1) {
												score.cut_grid(cut_ins, g, true);
												do_canvas_update_job();
											}
										}
										
										// The cell is recorded for every tool so the next deferred
										// add and sound swap use the latest position.
										last_grid = g;
									}
								}
							}
						}
					}
				}
				break;
			// Other actions are not handled and the view is not invalidated.
			default:
				return false;
		}

		
		invalidate();
		
		return true;
	}

	/**
	 * Marks the toolbar centre and instruments for repaint, then rebuilds the whole score drawing.
	 */
	public void update_score() {
		// refresh toolbar color and instrument
		toolbar.update_center = true;
		toolbar.update_instrument = true;

		// redraw the whole canvas
		redraw_canvas();
	}

	/**
	 * Returns until onSizeChanged has made mBitmap and mCanvas. The first draw with a known size
	 * paints the background and top bar into mBitmap; later draws repaint only the toolbar and
	 * scroll parts flagged for update, then copy mBitmap to the screen and overlay the dynamic
	 * layers.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (mCanvas == null || mBitmap == null) {
			return;
		}

		if (!init_drawing) {
			// prepareBackground is false only while the screen size is unknown, and init_drawing
			// stays false so the next draw retries.
			if (!prepareBackground(mCanvas)) {
				return;
			}

			draw_top_bar(mCanvas);

			init_drawing = true;
		}

		if (update_loaded_score) {
			update_score();
			update_loaded_score = false;
		}
		
		if (toolbar.update_toolset) {
			toolbar.draw_toolset(mCanvas, mPaint);
		}
		if (toolbar.update_instrument) {	
			toolbar.draw_instruments(mCanvas, mPaint);
		}
		if (vscroll != null && vscroll.update) {
			vscroll.draw_scroll(mCanvas, mPaint);
		}
		// Repainting the scroll bar also marks the toolbar centre for repaint.
		if (hscroll != null && hscroll.update) {
			hscroll.draw_scroll(mCanvas, mPaint);
			toolbar.update_center = true;
		}
		if (toolbar.update_center) {
			toolbar.draw_center(mCanvas, mPaint);
		}
		
		//////////////////////////////////
		// draw to the main bitmap
		//////////////////////////////////
	    if (mBitmap != null) {
	    	if (scaled_down) {
	    		canvas.drawBitmap(mBitmap, new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), new Rect(0, 0, mBitmap.getWidth()*2, mBitmap.getHeight() * 2), mPaint);
	    	}
	    	else {
	    		canvas.drawBitmap(mBitmap, 0, 0, aPaint);
	    	}
		}
		
		// Evaluates as: playing with a highlight that lies before the last note (or play-all is
		// on), or cursor mode on its own.
		if (main.audio.seq.isPlaying && last_highlight_gx != -1 && ((is_play_all() || last_highlight_gx < score.notes.end_note_time)) || main.audio.seq.cursor_mode) {
			draw_highlight(canvas, last_highlight_gx);
			
			// draw toolbar only when in center
			if (gwid/2 - 2 <= last_highlight_gx && last_highlight_gx < gwid/2 + 2) {
				toolbar.draw_center(canvas, mPaint);
			}
		}

		draw_arrow(canvas);

		if (menu.visible) {
			menu.draw(canvas, mPaint);
		}

		// The tour frame and box are drawn again after the mask in steps 1 and 2, so the notes
		// show above the dimmed layer.
		tour.draw(canvas, mPaint, tour_alpha_level);
		if (tour.visible && (tour.state == 1 || tour.state == 2)) {
			draw_score_frame_tour(canvas, tour_alpha_level);
			tour.draw_box_again(canvas, mPaint);
		}

		return;
	}

	///////////////////////////////////////////////
	/// public methods for calls from activity
	///////////////////////////////////////////////

	public void notify_successful_join() {
		// Shows the server address from the network client; closing the dialog by OK or cancel
		// hides the menu and the system UI.
		String msg = "Joined the party at " + main.network_manager.client.server_ip;

		// construct dialog window
		AlertDialog.Builder builder = new AlertDialog.Builder(main);
		builder.setMessage("\n" + msg + "\n")
		.setTitle("Join")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				main.canvasView.hide_menu();
				main.hideSystemUI();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				hide_menu();
				main.hideSystemUI();
			}
		});
		builder.show();
	}
	
	public void notify_client_join(String ip) {
		// substring(1) drops the first character of the address string before showing it.
		String msg = ip.substring(1, ip.length()) + " joins the party. ";

		// construct dialog window
		AlertDialog.Builder builder = new AlertDialog.Builder(main);
		builder.setMessage("\n" + msg + "\n");
		builder.setTitle("Host");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				main.canvasView.hide_menu();
				main.hideSystemUI();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				hide_menu();
				main.hideSystemUI();
			}
		});
		builder.show();
	}
	
	public void show_menu() {
		// Clearing toolbar ownership lets the menu receive the next touch.
		is_touch_toolbar = false;
		menu.visible = true;
		menu.clear_active_item();
		invalidate(new Rect((int)menu.x, (int)menu.y, (int)(menu.x+menu.width), (int)(menu.y+menu.height)));
	}

	public void hide_menu() {
		// close the menus
		menu.submenu_visible = menu.visible = false;
		invalidate();
	}

	public void update_menu() {
		invalidate();
	}

	/**
	 * Recopies the visible window of scoreBitmap into mBitmap and redraws the toolbar parts on a
	 * separate Canvas, so mCanvas keeps its binding.
	 */
	public void clear_canvas() {
		// refresh the score
		Canvas canvas = new Canvas();
		canvas.setBitmap(mBitmap);
		int begin_gx = (hscroll != null) ? hscroll.value : 0;
		canvas.drawBitmap(scoreBitmap, new Rect((int)(unit_width * begin_gx), 0, (int)(unit_width * (begin_gx + gwid)), (int)canvas_height), new Rect(0, (int)canvas_y, (int)screen_canvas_width, (int)(canvas_y + canvas_height)), aPaint);
		toolbar.draw_toolset(canvas, mPaint);
		toolbar.draw_instruments(canvas, mPaint);
		toolbar.draw_center(canvas, mPaint);

		invalidate();
	}

	/**
	 * Full rebuild: background, row bands and stored-note frames into scoreBitmap, then every
	 * current note on top, then the visible window copied to mBitmap and both scroll bars flagged.
	 * Returns early if either bitmap is missing.
	 */
	public void redraw_canvas() {
		if (debug) Log.v(TAG, "redraw_canvas()");
		
		prepare_canvas_pixmap(mCanvas);

		if (scoreBitmap == null || mBitmap == null) {
			if(debug) Log.v(TAG, "null bitmap detected in redraw_canvas()");
			return;
		}
		mCanvas.setBitmap(scoreBitmap);
		draw_score(mCanvas, -1);
		toolbar.draw_center(mCanvas, mPaint);
		mCanvas.setBitmap(mBitmap);
		mCanvas.drawBitmap(scoreBitmap, new Rect((int)(unit_width * hscroll.value), 0, (int)(unit_width * (hscroll.value + gwid)), (int)canvas_height), new Rect(0, (int)canvas_y, (int)screen_canvas_width, (int)(canvas_y + canvas_height)), aPaint);
		update_hscroll(false);
		update_vscroll(false);
		invalidate();
	}
	
	/**
	 * Portrait layout of the score grid. Row pitch is the height left after the top bar, toolbar
	 * and, when scrolling, the scroll bar, divided by ghei. Example at 800 by 1280: top bar 86,
	 * toolbar 283, no scroll gives (1280 - 86 - 283) / 19 ≈ 47.9 px per row, and 800 / 64 = 12.5
	 * px per column. It then builds the scroll bar, menu, instrument box, toolbar and the tour
	 * steps.
	 */
	private void allocate_screen_portrait_score() {

		// A horizontal scroll exists only when the score is wider than the visible grid.
		boolean scroll_hor = (gwid != swid);
		boolean scroll_ver = false;	// vertical scroll is not used

		grid_line_width = 1.5f;
		
		if (scroll_hor) {
			unit_div_height = 1.0f * (screen_height - mp_topbar_height - mp_toolbar_height - scroll_width) / ghei;		
			// With a scroll bar the grid starts right under the top bar; without one it is aligned
			// to sit directly on the toolbar.
			canvas_y = mp_topbar_height;
		}
		else {
			unit_div_height = 1.0f * (screen_height - mp_topbar_height - mp_toolbar_height) / ghei;			
			canvas_y = screen_height - mp_toolbar_height - unit_div_height * ghei;
		}
		
		// Each row pitch is split into a coloured cell and a grid line of grid_line_width pixels.
		unit_height = unit_div_height - grid_line_width;
		screen_canvas_height = unit_div_height * ghei - grid_line_width;
		canvas_height = unit_div_height * shei - grid_line_width;
		canvas_back_bitmap = BitmapFactory.decodeResource(main.getResources(), R.drawable.nux_bg_texture);
		// In portrait the background texture is scaled to twice the screen width; the game-mode
		// background tiles it across the score.
		canvas_back_bitmap = Bitmap.createScaledBitmap(canvas_back_bitmap, screen_width * 2, (int)canvas_height, true);

		// Corner radius and border scale with height: 16 px and 2 px at a height of 1280.
		grid_cr = screen_height / 1280.0f * 16.0f;
		grid_border_lw = screen_height / 1280.0f * 2.0f;

		if (scroll_ver) {
			unit_width = (1.0f * screen_width - scroll_width) / gwid;
		}
		else {
			unit_width = 1.0f * screen_width / gwid;
		}

		// canvas_width covers the whole score, for example 12.5 * 128 = 1600 px for 128 columns,
		// while screen_canvas_width covers the visible part.
		canvas_width = unit_width * swid;
		screen_canvas_width = unit_width * gwid;

		hscroll = null;
		vscroll = null;
		
		// setup scrolls if needed
		RectF hscroll_rect = null;
		if (scroll_hor) {
			hscroll = new MPScroll(0, canvas_y + screen_canvas_height, screen_width, scroll_width, 0, gwid, swid, MPScroll.ScrollType.Horizontal);
			// The tour highlight for scrolling extends 0.2 of the scroll width above and below the
			// bar.
			hscroll_rect = new RectF(0, canvas_y + screen_canvas_height - 0.2f * scroll_width, screen_width, canvas_y + screen_canvas_height + 1.2f * scroll_width);
			hscroll.setup(main);
		}
		if (scroll_ver) {
			vscroll = new MPScroll(screen_canvas_width, canvas_y, scroll_width, screen_height-mp_toolbar_height - canvas_y, 0, ghei, shei, MPScroll.ScrollType.Vertical);
			vscroll.setup(main);
		}

		// setup menubar
		menu = new MPMenubar(0, 0, screen_width, 1.4f * unit_div_height + canvas_y, 1.4f * unit_div_height, main);
		
		// setup the instrument drawer
		instrument_box.setup(main, screen_width, screen_height, (int)Math.ceil(menu.height), main.audio.syn.wavetable.nIns);

		// setup the toolbar and its components
		toolbar.setup(main, mp_toolbar_y, screen_width, mp_toolbar_height, is_portrait);

		// Half the display density clamped to 1..1.25 enlarges tour text on dense screens: density
		// 3 gives 1.25, density 1.5 gives 1.
		float dr = (float)(getResources().getDisplayMetrics().density / 2.0);
		if (dr < 1.0f) {
			dr = 1;
		}
		if (dr > 1.25f) {
			dr = 1.25f;
		}

		float tour_box_font_size = 18.0f * sr * dr;
		
		tour = new TourMsgBox();
		tour.setup(medium_font, bold_font, tour_box_font_size, screen_width, screen_height);

		float tour_box_width = 0.857f * screen_width;
		float tour_box_height = 0.2f * screen_height;
		
		// Tour boxes are placed relative to toolbar areas, so the toolbar must be set up first.
		RectF ins_rect = toolbar.get_instrument_tour_rect();
		RectF toolbar_rect = toolbar.get_eraser_tour_rect();
		RectF play_rect = toolbar.get_play_tour_rect();
		
		// tutor about instrument options
		tour.add_tour(new RectF(screen_width/2 - tour_box_width/2, ins_rect.top - 1.15f * tour_box_height, screen_width/2 + tour_box_width/2, ins_rect.top - 0.15f * tour_box_height), ins_rect, "", main.getString(R.string.main_tutorial_msg_1), main.getString(R.string.tour_dialog_next), "", TourMsgBoxInfo.Align.Bottom, false);
		// tutor about writing notes
		tour.add_tour(new RectF(screen_width/2 - tour_box_width/2, canvas_y + canvas_height, screen_width/2 + tour_box_width/2, canvas_y + canvas_height + tour_box_height), new RectF(0, canvas_y, screen_width, canvas_y + canvas_height), "",  main.getString(R.string.main_tutorial_msg_2), main.getString(R.string.tour_dialog_next), "", TourMsgBoxInfo.Align.Center, true);
		// tutor about writing notes
		tour.add_tour(new RectF(screen_width/2 - tour_box_width/2, canvas_y + canvas_height - 0.2f * tour_box_height, screen_width/2 + tour_box_width/2, canvas_y + canvas_height + 0.8f * tour_box_height), new RectF(0, canvas_y, screen_width, canvas_y + canvas_height), "",  main.getString(R.string.main_tutorial_msg_2b), main.getString(R.string.tour_dialog_next), "", TourMsgBoxInfo.Align.Center, true);
		// tutor about erasing
		tour.add_tour(new RectF(toolbar_rect.left, toolbar_rect.top - 1.15f * tour_box_height, toolbar_rect.left + tour_box_width, toolbar_rect.top - 0.15f * tour_box_height), toolbar_rect, "", main.getString(R.string.main_tutorial_msg_3p), main.getString(R.string.tour_dialog_next), "", TourMsgBoxInfo.Align.Bottom, false, true);
		// tutor about scrolling
		if (scroll_hor) tour.add_tour(new RectF(screen_width/2 - tour_box_width/2, hscroll_rect.top - 1.15f * tour_box_height, screen_width/2 + tour_box_width/2, hscroll_rect.top - 0.15f * tour_box_height), hscroll_rect, "", main.getString(R.string.main_tutorial_msg_4), main.getString(R.string.tour_dialog_next), "", TourMsgBoxInfo.Align.Bottom, false);
		// tutor about play/stop
		tour.add_tour(new RectF(play_rect.centerX() - tour_box_width/2, play_rect.top - 1.2f * tour_box_height, play_rect.centerX() + tour_box_width/2, play_rect.top - 0.2f * tour_box_height), play_rect, "", main.getString(R.string.main_tutorial_msg_5), main.getString(R.string.tour_dialog_done), "", TourMsgBoxInfo.Align.Bottom, false, true);
	}
	
	/**
	 * Portrait screen metrics. sr scales sizes to a 1280 px reference height with an extra 1.25
	 * factor, so a 1280 px height gives 1.25. sr is assigned before load_icon runs because the
	 * icons are scaled by it. Bar heights are fixed for a 1600 px height and proportional
	 * otherwise.
	 */
	private void allocate_screen_portrait() {
		// determine scaling factor
		sr = 1.25f * screen_height / 1280.0f;
		arrow_radius = 42.0f * sr;
		arrow_x = 10.0f * sr;
		arrow_lw = 3.0f * sr;

		medium_font = Typeface.createFromAsset(main.getAssets(), "fonts/Futura Medium.ttf");
		bold_font = Typeface.createFromAsset(main.getAssets(), "fonts/Futura Heavy.ttf");
		
		arrow_forward_bitmap = load_icon(R.drawable.arrow_forward, 0.75f);
		arrow_rewind_bitmap = load_icon(R.drawable.arrow_rewind, 0.75f);

		back_icon_bitmap = load_icon(R.drawable.nux_goback, 1.0f);
		
		// Top-bar button centres and hit width as fractions of screen width.
		mp_topbar_back_cx = 0.064f * screen_width;
		mp_topbar_title_cx = 0.5f * screen_width;
		mp_topbar_done_cx = 0.9f * screen_width;
		mp_topbar_info_cx = 0.8f * screen_width;
		mp_topbar_btn_width = 0.06f * screen_width;
		
		mp_topbar_font_size = (screen_height == 1600) ? 44.0f : 28.0f * sr;

		mp_toolbar_height = (screen_height == 1600) ? 177 : (int)(screen_height * 0.221467391f);
		mp_topbar_height = (screen_height == 1600) ? 104 : (int)(screen_height * 0.067934782f);
		scroll_width = (screen_height == 1600) ? 36 : (int)(screen_height * 0.027173912f);
		// The toolbar fills the bottom of the screen.
		mp_toolbar_y = screen_height - mp_toolbar_height;
	}

	/**
	 * Landscape counterpart of allocate_screen_portrait_score: the same grid arithmetic, but the
	 * texture spans one screen width, corner sizes follow the width and tour boxes are half as
	 * wide. If the texture cannot be allocated, it shows the out-of-memory dialog and returns
	 * before the scroll, menu, toolbar and tour are built.
	 */
	private void allocate_screen_landscape_score() {

		boolean scroll_hor = (gwid != swid);
		boolean scroll_ver = false;	// vertical scroll is not used

		grid_line_width = 1.5f;
				
		if (scroll_hor) {
			unit_div_height = 1.0f * (screen_height - mp_topbar_height - mp_toolbar_height - scroll_width) / ghei;
			canvas_y = mp_topbar_height;
		}
		else {
			unit_div_height = 1.0f * (screen_height - mp_topbar_height - mp_toolbar_height) / ghei;	
			canvas_y = screen_height - mp_toolbar_height - unit_div_height * ghei;
		}
		
		unit_height = unit_div_height - grid_line_width;
		screen_canvas_height = unit_div_height * ghei - grid_line_width;
		canvas_height = unit_div_height * shei - grid_line_width;
		try {
			Bitmap back_texture = BitmapFactory.decodeResource(main.getResources(), R.drawable.nux_bg_texture);
			canvas_back_bitmap = Bitmap.createScaledBitmap(back_texture, screen_width, (int)canvas_height, true);
			// The unscaled texture is freed once the scaled copy exists.
			back_texture.recycle();
		} catch (OutOfMemoryError ex) {
			// catch a runtime out of memory error here -> let user know and exit
			out_of_memory();
			return;
		}

		grid_cr = screen_width / 1280.0f * 16.0f;
		grid_border_lw = screen_width / 1280.0f * 2.0f;

		if (scroll_ver) {
			unit_width = (1.0f * screen_width - scroll_width) / gwid;
		}
		else {
			unit_width = 1.0f * screen_width / gwid;
		}

		canvas_width = unit_width * swid;
		screen_canvas_width = unit_width * gwid;

		hscroll = null;
		vscroll = null;
		
		// setup scrolls if needed
		RectF hscroll_rect = null;
		if (scroll_hor) {
			hscroll = new MPScroll(0, canvas_y + screen_canvas_height, screen_width, scroll_width, 0, gwid, swid, MPScroll.ScrollType.Horizontal);
			hscroll_rect = new RectF(0, canvas_y + screen_canvas_height - 0.2f * scroll_width, screen_width, canvas_y + screen_canvas_height + 1.2f * scroll_width);
			hscroll.setup(main);
		}
		if (scroll_ver) {
			vscroll = new MPScroll(screen_canvas_width, canvas_y, scroll_width, screen_height-mp_toolbar_height - canvas_y, 0, ghei, shei, MPScroll.ScrollType.Vertical);
			vscroll.setup(main);
		}

		// setup menubar
		menu = new MPMenubar(0, 0, screen_width, 1.4f * unit_div_height + canvas_y, 1.4f * unit_div_height, main);
		
		// setup the instrument drawer
		instrument_box.setup(main, screen_width, screen_height, (int)Math.ceil(menu.height), main.audio.syn.wavetable.nIns);

		// setup the toolbar and its components
		toolbar.setup(main, mp_toolbar_y, screen_width, mp_toolbar_height, is_portrait);

		float tour_box_font_size = 19.2f * sr;
		
		tour = new TourMsgBox();
		tour.setup(medium_font, bold_font, tour_box_font_size, screen_width, screen_height);

		float tour_box_width = 0.428f * screen_width;
		float tour_box_height = 0.2f * screen_height;
		
		RectF ins_rect = toolbar.get_instrument_tour_rect();
		RectF toolbar_rect = toolbar.get_eraser_tour_rect();
		RectF play_rect = toolbar.get_play_tour_rect();

		// tutor about instrument options
		tour.add_tour(new RectF(ins_rect.right - tour_box_width, ins_rect.top - 1.15f * tour_box_height, ins_rect.right, ins_rect.top - 0.15f * tour_box_height), ins_rect, "", main.getString(R.string.main_tutorial_msg_1), main.getString(R.string.tour_dialog_next), "", TourMsgBoxInfo.Align.Bottom, false);
		// tutor about writing notes
		tour.add_tour(new RectF(screen_width/2 - tour_box_width/2, canvas_y + 0.875f * canvas_height - tour_box_height/2, screen_width/2 + tour_box_width/2, canvas_y + 0.875f * canvas_height + tour_box_height/2), new RectF(0, canvas_y, screen_width, canvas_y + canvas_height), "",  main.getString(R.string.main_tutorial_msg_2), main.getString(R.string.tour_dialog_next), "", TourMsgBoxInfo.Align.Center, true);
		// tutor about writing notes
		tour.add_tour(new RectF(screen_width/2 - tour_box_width/2, canvas_y + 0.875f * canvas_height - tour_box_height/2, screen_width/2 + tour_box_width/2, canvas_y + 0.875f * canvas_height + tour_box_height/2), new RectF(0, canvas_y, screen_width, canvas_y + canvas_height), "",  main.getString(R.string.main_tutorial_msg_2b), main.getString(R.string.tour_dialog_next), "", TourMsgBoxInfo.Align.Center, true);
		// tutor about erasing
		tour.add_tour(new RectF(toolbar_rect.centerX() - tour_box_width/2, ins_rect.top - 1.15f * tour_box_height, toolbar_rect.centerX() + tour_box_width/2, ins_rect.top - 0.15f * tour_box_height), toolbar_rect, "", main.getString(R.string.main_tutorial_msg_3), main.getString(R.string.tour_dialog_next), "", TourMsgBoxInfo.Align.Bottom, false, true);
		// tutor about scrolling
		if (scroll_hor) tour.add_tour(new RectF(screen_width/2 - tour_box_width/2, hscroll_rect.top - 1.15f * tour_box_height, screen_width/2 + tour_box_width/2, hscroll_rect.top - 0.15f * tour_box_height), hscroll_rect, "", main.getString(R.string.main_tutorial_msg_4), main.getString(R.string.tour_dialog_next), "", TourMsgBoxInfo.Align.Bottom, false);
		// tutor about play/stop
		tour.add_tour(new RectF(play_rect.centerX() - tour_box_width/2, ins_rect.top - 1.2f * tour_box_height, play_rect.centerX() + tour_box_width/2, ins_rect.top - 0.2f * tour_box_height), play_rect, "", main.getString(R.string.main_tutorial_msg_5), main.getString(R.string.tour_dialog_done), "", TourMsgBoxInfo.Align.Bottom, false, true);
	}

	/**
	 * Landscape screen metrics: sr is the screen width over 1280, so 1920 px gives 1.5, and bar
	 * heights take smaller shares of the height than in portrait.
	 */
	private void allocate_screen_landscape() {
		// determine scaling factor
		sr = 1.0f * screen_width / 1280.0f;
		arrow_radius = 42.0f * sr;
		arrow_x = 10.0f * sr;
		arrow_lw = 3.0f * sr;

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
		
		mp_topbar_font_size = (screen_height == 1600) ? 44.0f : 28.0f * sr;

		mp_toolbar_height = (screen_height == 1600) ? 177 : (int)(screen_height * 0.11068f);
		mp_topbar_height = (screen_height == 1600) ? 104 : (int)(screen_height * 0.06511f);
		scroll_width = (screen_height == 1600) ? 36 : (int)(screen_height * 0.02994f);
		mp_toolbar_y = screen_height - mp_toolbar_height;
	}
	
	/**
	 * Stores the new size, fills in orientation-specific metrics, then loads any pending score; it
	 * runs from onSizeChanged before the bitmaps are replaced.
	 */
	private void allocateScreen(int w, int h) {
		screen_width = w;
		screen_height = h;
		
		if (is_portrait) {
			allocate_screen_portrait();
		}
		else {
			allocate_screen_landscape();
		}

		process_pending_load();
	}
	
	/**
	 * Lays out the score for the current screen and orientation; the title size is computed
	 * afterwards because it depends on screen width and the loaded title.
	 */
	private void allocate_screen_score() {
		if (is_portrait) {
			allocate_screen_portrait_score();
		}
		else {
			allocate_screen_landscape_score();
		}
		mp_topbar_font_size = calculate_topbar_title_font_size();
	}
	
	/**
	 * Shrinks the title font by 2 px at a time until the title fits in 60% of the screen width, so
	 * a 700 px wide title on a 1000 px screen keeps shrinking until it is at most 600 px. The
	 * tappable title rectangle is the text width plus three spaces on each side. With no title the
	 * rectangle is left unchanged.
	 */
	private float calculate_topbar_title_font_size() {
		float font_size = mp_topbar_font_size;
		
		String title = (score.translated_title == null || score.translated_title.equals("")) ? score.title : score.translated_title;
		
		if (title != null) {
			mPaint.setTextSize(font_size);
			float lw = mPaint.measureText(title);
			while (lw > 0.6f*screen_width) {
				font_size -= 2;
				mPaint.setTextSize(font_size);
				lw = mPaint.measureText(title);
			}
			float lw_ext = mPaint.measureText("   " + title + "   ");
			mp_topbar_title_rect = new RectF(mp_topbar_title_cx - lw_ext/2, 0, mp_topbar_title_cx + lw_ext/2, mp_topbar_height);
		}
		
		return font_size;
	}

	/**
	 * Creates the score bitmap on first need and paints the whole background; on success canvas is
	 * left bound to mBitmap.
	 */
	private boolean prepareBackground(Canvas canvas) {
		// return false only if the screen size is not known yet
		if (screen_width == 0 || screen_height == 0) {
			return false;
		}
		
		try {
			if (scoreBitmap == null) {
				scoreBitmap = Bitmap.createBitmap((int)Math.ceil(canvas_width), (int)Math.ceil(canvas_height), Bitmap.Config.RGB_565);
			}
		} catch (OutOfMemoryError ex) {
			// catch a runtime out of memory error here -> let user know and exit
			out_of_memory();
		}
	
		if (debug) Log.v(TAG, "prepareBackground()");

		prepare_canvas_pixmap(canvas);
		
		if (mBitmap !=  null) canvas.setBitmap(mBitmap);

		return true;
	}

	/**
	 * Scales the full score to 720 px high keeping its aspect ratio, so 3200 by 900 becomes 2560
	 * by 720. The thumbnail is the first 1280 px when the result is at least that wide, otherwise
	 * the same bitmap.
	 */
	public void prepare_export_bitmaps() {
		export_bitmap = Bitmap.createScaledBitmap(scoreBitmap, (int)(canvas_width / canvas_height * 720), 720, true);
		if (export_bitmap.getWidth() >= 1280) {
			export_thumb = Bitmap.createBitmap(export_bitmap, 0, 0, 1280, 720);
		}
		else {
			export_thumb = export_bitmap;
		}
	}
	
	/**
	 * Grey level of a row band: (1 - (g + 3) * 0.1 / 12) * 255, where g is the score's gradient
	 * value for the row; g 0 gives 248 and g 9 gives 229.
	 */
	public int get_gradient(int row) {
		float max_blending = 0.1f;

		return (int)((1 -  (score.get_map_gradient(row)+3) * max_blending / 12.0f) * 255);
	}
	
	private void prepare_export_audio() {
	}
	
	/**
	 * Paints the background of scoreBitmap and copies it to mBitmap. Game mode tiles the texture
	 * horizontally; normal mode fills white, draws a grey band per row and white grid lines
	 * between rows. Optional bar lines and the frames of stored notes follow. The toolbar
	 * background is then drawn, and canvas is left bound to mBitmap.
	 */
	private void prepare_canvas_pixmap(Canvas canvas) {
		if (scoreBitmap == null || mBitmap == null) {
			if(debug) Log.v(TAG, "null bitmap detected, cannot prepare canvas");
			return;
		}
		
		// draw a plain background
		canvas.setBitmap(scoreBitmap);
		
		if (game_mode) {
			mPaint.setARGB(255, 255, 255, 255);
			int offset = 0;
			// Tiles until the offset passes the score width; at least one tile is always drawn.
			while (true) {
				canvas.drawBitmap(canvas_back_bitmap, offset, 0, mPaint);
				offset += canvas_back_bitmap.getWidth();
				if (offset >= canvas_width) break;
			}
		}
		else {
			mPaint.setARGB(255, 255, 255, 255);
			canvas.drawRect(0, 0, canvas_width, canvas_height, mPaint);
		}

		// draw the row gradients
		int i;
		if (!game_mode)
			for (i=0; i<shei; i++) {
				int gradient = get_gradient(i);
				mPaint.setARGB(255, gradient, gradient, gradient);
				// Each band is unit_height tall, so the remaining grid_line_width pixels of each
				// row stay white.
				canvas.drawRect(0, i*unit_div_height, swid*unit_width, i*unit_div_height+unit_height, mPaint);
			}
		
		// draw grid lines
		if (!game_mode) {
			mPaint.setARGB(255, 255, 255, 255);
			mPaint.setStrokeWidth(grid_line_width);
			mPaint.setStyle(Paint.Style.STROKE);

			for (i=1; i<shei; i++) {
				canvas.drawLine(0, i*unit_div_height-grid_line_width/2, swid*unit_width, i*unit_div_height-grid_line_width/2, mPaint);
			}
		}
		
		if (draw_bar_line) {
			mPaint.setARGB(255, 63, 63, 63);
			int uh = (int)(unit_div_height * ghei);
			// draw a line at bar start
			for (i = bar_line_offset; i < swid; i += bar_line_div) {
				canvas.drawLine(i * unit_width, 0, i * unit_width, uh, mPaint);
			}
			mPaint.setARGB(255, 255, 255, 255);
		}
		
		mPaint.setStyle(Paint.Style.FILL);

		draw_score_frame(canvas);

		canvas.setBitmap(mBitmap);
		// The whole score is copied at x 0; callers that show a scrolled view recopy the visible
		// window afterwards.
		canvas.drawBitmap(scoreBitmap, 0, canvas_y, mPaint);

		// prepare mp_toolbar onto the canvas
		toolbar.prepareBackground(canvas, mPaint);

		if (debug) Log.v(TAG, "end of prepare_canvas_pixmap()");
	}

	/**
	 * Draws the top bar into the given canvas: white strip, back icon, title centred on
	 * mp_topbar_title_cx, and a right button that is "?" before any edit and the localised done
	 * label after. A non-empty debug_msg replaces the title, and the baseline at half the bar
	 * height plus 0.4 of the font size centres the text vertically.
	 */
	private void draw_top_bar(Canvas canvas) {
		
		mPaint.setARGB(255, 255, 255, 255);
		canvas.drawRect(0, 0, canvas_width, mp_topbar_height, mPaint);

		// draw back button
		mPaint.setARGB(255, 168, 168, 168);
		canvas.drawBitmap(back_icon_bitmap, mp_topbar_back_cx - back_icon_bitmap.getWidth()/2, mp_topbar_height/2 - back_icon_bitmap.getHeight()/2, mPaint);
		
		// draw the mp_topbar title text
		mPaint.setTextSize(mp_topbar_font_size);
		mPaint.setTypeface(Typeface.create(medium_font, Typeface.NORMAL));
		mPaint.setARGB(255, 71, 71, 71);
		
		String title = (score.translated_title == null || score.translated_title.equals("")) ? score.title : score.translated_title;
		
		if (!debug_msg.equals("")) {
			title = debug_msg;
		}
		
		if (title != null) {
			float lw = mPaint.measureText(title);			
			canvas.drawText(title, mp_topbar_title_cx - lw/2, mp_topbar_height/2 + mp_topbar_font_size * 0.4f, mPaint);
		}
		
		// draw the done btn
		mPaint.setARGB(255, 168, 168, 168);
		if (!is_edited) {
			// info icon -> "?"
			String btn_label = "?";

			// create font, set font typeface, style and size
			mPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
			mPaint.setTextSize(mp_topbar_font_size + 4.0f * sr);
			float lw = mPaint.measureText(btn_label);
			// "?" mirrors the back button's position from the right edge.
			canvas.drawText(btn_label, screen_width - mp_topbar_back_cx - lw/2, mp_topbar_height/2 + mp_topbar_font_size * 0.4f, mPaint);
		}
		else {
			String btn_label = main.getString(R.string.main_done);
			float lw = mPaint.measureText(btn_label);
			canvas.drawText(btn_label, mp_topbar_done_cx - lw/2, mp_topbar_height/2 + mp_topbar_font_size * 0.4f, mPaint);
		}
	}

	// draw the visible stored notes and the current notes on screen for the tour, with the given alpha
	private void draw_score_frame_tour(Canvas canvas, int alpha) {

		// Scans the visible columns for note runs and draws them in screen coordinates with the
		// tour alpha: stored notes as white frames, then current notes in instrument colour. A run
		// starts at a non-empty cell whose left neighbour is empty or cut, and extends until its
		// cell is cut, the score ends or the next cell is empty. Example: cells 3, 4 and 5 filled
		// with a cut at 4 give notes (3, length 2) and (5, length 1).
		ArrayList<Integer> ins_seq = get_instrument_drawing_sequence();
		int i, j, du, ins;

		for (j=0; j<ghei; j++) {

			// stored notes as frames
			for (Integer it : ins_seq) {
				ins = it.intValue();

				for (i=hscroll.value; i<hscroll.value+gwid; i++) {
					if (score.note_map_stored[ins][i][j] != 0 && (i == 0 || score.note_map_stored[ins][i-1][j] == 0 || score.cut_stored[ins][i-1][j])) {
						du = 1;
						while (true) {
							if (score.cut_stored[ins][i+du-1][j] || i+du >= swid || score.note_map_stored[ins][i+du][j] == 0) break;
							du++;
						}

						draw_note_single_ins_tour(canvas, i-hscroll.value, du, j, 0, true, alpha);
					}
				}
			}

			// current notes
			for (Integer it : ins_seq) {
				ins = it.intValue();

				for (i=hscroll.value; i<hscroll.value+gwid; i++) {
					if (score.note_map[ins][i][j] != 0 && (i == 0 || score.note_map[ins][i-1][j] == 0 || score.cut[ins][i-1][j])) {
						du = 1;
						while (true) {
							if (score.cut[ins][i+du-1][j] || i+du >= swid || score.note_map[ins][i+du][j] == 0) break;
							du++;
						}

						draw_note_single_ins_tour(canvas, i-hscroll.value, du, j, ins, false, alpha);
					}
				}
			}
		}
	}
	
	// draw the frames of all stored notes in the score
	private void draw_score_frame(Canvas canvas) {

		// Draws frames for every stored note across the whole score into scoreBitmap coordinates,
		// using the same run rule as the tour version.
		ArrayList<Integer> ins_seq = get_instrument_drawing_sequence();
		int i, j, du, ins;

		for (j=0; j<ghei; j++) {            		

			for (Integer it : ins_seq) {
				ins = it.intValue();

				for (i=0; i<swid; i++) {
					if (score.note_map_stored[ins][i][j] != 0 && (i == 0 || score.note_map_stored[ins][i-1][j] == 0 || score.cut_stored[ins][i-1][j])) {
						du = 1;
						while (true) {
							if (score.cut_stored[ins][i+du-1][j] || i+du >= swid || score.note_map_stored[ins][i+du][j] == 0) break;
							du++;
						}

						draw_note_single_ins(canvas, i, du, j, 0, true, 0);
					}
				}
			}
		}
	}

	/**
	 * update_ins -1 redraws every current note as whole runs, instruments in drawing order so the
	 * selected colour ends on top. Any other value redraws only that instrument's cells that share
	 * a position with a note from an earlier entry in the sequence, drawn cell by cell.
	 */
	private void draw_score(Canvas canvas, int update_ins) {

		ArrayList<Integer> ins_seq = get_instrument_drawing_sequence();
		int i, j, du, k, ins;

		// first draw all notes in successive manner
		for (j=0; j<shei; j++) {

			for (Integer it : ins_seq) {
				ins = it.intValue();

				if (update_ins != -1 && ins != update_ins) continue;

				if (update_ins == -1) {
					for (i=0; i<swid; i++) {
						if (score.note_map[ins][i][j] != 0 && (i == 0 || score.note_map[ins][i-1][j] == 0 || score.cut[ins][i-1][j])) {
							du = 1;
							while (true) {
								if (score.cut[ins][i+du-1][j] || i+du >= swid || score.note_map[ins][i+du][j] == 0) break;
								du++;
							}

							draw_note_single_ins(canvas, i, du, j, ins, false, 0);
						}
					}
				}
				else {
					for (i=0; i<swid; i++) {
						if (score.note_map[ins][i][j] != 0) {

							boolean has_higher_notes = false;
							for (k=0; k<ins_seq.size()-1; k++) {
								if (score.note_map[ins_seq.get(k).intValue()][i][j] != 0) {
									has_higher_notes = true;
									break;
								}
							}	

							if (has_higher_notes) {
								draw_grid_single_ins(canvas, i, j, ins);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Drawing order from highest index down, skipping the selected colour, which is appended last
	 * so it paints over the others: four instruments with colour 1 selected give [3, 2, 0, 1].
	 */
	private ArrayList<Integer> get_instrument_drawing_sequence() {
		ArrayList<Integer> ins_seq = new ArrayList<Integer>();

		int k;
		for (k=score.n_ins-1; k>=0; k--) {
			if (k != toolbar.get_color()) {
				ins_seq.add(k);
			}
		}
		ins_seq.add(toolbar.get_color());
		
		return ins_seq;
	}
	
	public void update_canvas() {
		do_canvas_update_job();
	}

	/**
	 * Repaints queued row spans in arrival order until the score's queue is empty.
	 */
	private void do_canvas_update_job() {
		while (score.update_jobs.size() != 0) {
			GridJob g = score.update_jobs.remove(0);
			do_one_canvas_update_job(g);
		}
	}

	/**
	 * Scrolls during playback. A cursor left of the window moves the window so the cursor is at
	 * its left edge. A cursor past the middle moves the window to keep it centred, as long as the
	 * notes continue beyond the window; gx 40 with gwid 64 sets the scroll to 8. It relies on
	 * set_value returning true when the value changes, and returns true when it scrolled.
	 */
	private boolean check_scroll_score(int gx) {
		if (gx != -1 && (gx - hscroll.value < 0 && !hscroll.is_min() && hscroll.set_value(gx) ||
				(score.notes.end_note_time > hscroll.value + gwid && gx - hscroll.value > gwid / 2 && !hscroll.is_max() && hscroll.set_value(gx - gwid / 2)))
				) {
			// do scroll update
			update_hscroll(true);
			scroll_score();

			return true;
		}

		return false;
	}

	/**
	 * Copies the visible window of scoreBitmap into mBitmap and invalidates only the score area.
	 */
	private void scroll_score() {

		mCanvas.setBitmap(mBitmap);
		mPaint.setARGB(255, 255, 255, 255);
		mCanvas.drawBitmap(scoreBitmap, new Rect((int)(unit_width * hscroll.value), 0, (int)(unit_width * (hscroll.value + gwid)), (int)canvas_height), new Rect(0, (int)canvas_y, (int)screen_canvas_width, (int)(canvas_y + canvas_height)), aPaint);

		// redraw the score area
		invalidate(0, (int)canvas_y, (int)screen_canvas_width, (int)(canvas_y + canvas_height));

	}

	/**
	 * Flags the scroll bar for repaint in the next onDraw and, when asked, invalidates its area
	 * now.
	 */
	private void update_hscroll(boolean to_invalidate) {
		if (hscroll != null) {
			hscroll.update = true;
			if (to_invalidate) invalidate((int)hscroll.x, (int)hscroll.y, (int)(hscroll.x + hscroll.width), (int)(hscroll.y + hscroll.height));
		}
	}

	private void update_vscroll(boolean to_invalidate) {
		if (vscroll != null) {
			vscroll.update = true;
			if (to_invalidate) invalidate((int)vscroll.x, (int)vscroll.y, (int)(vscroll.x + vscroll.width), (int)(vscroll.y + vscroll.height));
		}
	}

	/**
	 * Layout in pixels, set by the layout methods: unit_width is a column, unit_div_height a row
	 * including its grid line, unit_height the coloured part of a row, screen_canvas_* the visible
	 * grid, canvas_* the whole score, canvas_y the grid's top on screen.
	 */
	private float unit_width;
	private float unit_div_height;
	private float unit_height;
	private float screen_canvas_width, screen_canvas_height;
	private float canvas_width, canvas_height;
	private float canvas_y;
	private Bitmap canvas_back_bitmap;
	private float grid_cr;
	private float grid_border_lw;
	private float grid_line_width;

	/**
	 * Repaints columns ga through gb, inclusive, on row gy: stored-note frames are redrawn first
	 * as the background, current notes over them, then that strip is copied to the screen shifted
	 * by the scroll. Example: ga 10, gb 12, scroll 8, unit_width 20 gives screen x from 39 to 100;
	 * the copy starts one pixel below the row top to keep the grid line.
	 */
	private void do_one_canvas_update_job(GridJob g) {
		int begin_gx = 0;
		if (hscroll != null) begin_gx = hscroll.value;

		// canvas update job: (ga, gb, gy); first clear all grids in range, then redraw them
		int ga = g.ga, gb = g.gb, gy = g.gy;
		Canvas canvas = new Canvas();
		canvas.setBitmap(scoreBitmap);
		clear_grids(canvas, ga, gb-ga+1, gy);
		draw_grids(canvas, ga, gb-ga+1, gy);
		canvas.setBitmap(mBitmap);
		canvas.drawBitmap(scoreBitmap, new Rect((int)(ga*unit_width-0.5f), (int)(gy*unit_div_height+1), (int)((gb+1)*unit_width), (int)(gy*unit_div_height+unit_height)), new Rect((int)((ga-begin_gx)*unit_width-0.5f), (int)(canvas_y+gy*unit_div_height+1), (int)((gb-begin_gx+1)*unit_width), (int)(canvas_y+gy*unit_div_height+unit_height)), aPaint);

		// if the last row is involved, refresh the center toolbar
		if (gy == ghei-1 && (gb >= gwid/2-3 || ga < gwid/2+3)) {
			toolbar.draw_center(canvas, mPaint);
		}

		invalidate((int)(unit_width * (ga - begin_gx) - 0.5f), (int)(canvas_y + gy*unit_div_height+1), (int)Math.ceil((gb-begin_gx+1) * unit_width), (int)Math.ceil(canvas_y + gy * unit_div_height + unit_height));
	}

	/**
	 * Redraws the frames of stored notes that start within the span, jumping past each run once it
	 * is drawn; stored notes are drawn without colour.
	 */
	private void clear_grids(Canvas canvas, int ga, int dg, int gy) {
		int i, j, du;
		for (i = 0; i < toolbar.n_ins; i++) {
			for (j = ga; j < ga + dg; j++) {
				if (score.note_map_stored[i][j][gy] != 0 && (j == 0 || score.note_map_stored[i][j-1][gy] == 0 || score.cut_stored[i][j-1][gy])) {	// remove redundant calls
					du = 1;
					while (true) {
						if (score.cut_stored[i][j + du - 1][gy] || (j + du >= swid) || (score.note_map_stored[i][j + du][gy] == 0)) break;
						du++;
					}					

					draw_note_single_ins(canvas, j, du, gy, 0, true, 0);
					j += du - 1;
				}
			}
		}
	}

	/**
	 * Draws the current notes of the span, unselected instruments first from the highest index,
	 * then the selected one. A run that fits inside the span is drawn as one rounded note; a run
	 * that reaches past the span is drawn cell by cell, each cell taking its shape and its run's
	 * volume from draw_grid_single_ins.
	 */
	private void draw_grids(Canvas canvas, int ga, int dg, int gy) {
		int i, j, du, m, ins;

		// draw from low to high instrument priority
		for (i = toolbar.n_ins-1; i >= 0; i--) {
			if (i == toolbar.get_color()) continue;
			for (j = 0; j < dg; j++) {
				if (score.note_map[i][ga + j][gy] != 0) {
					du = 1;
					while (true) {
						if (score.cut[i][ga + j + du - 1][gy] || (ga + j + du >= score.width) || (score.note_map[i][ga + j + du][gy] == 0)) break;
						du++;
					}					

					if (j + du > dg) {
						for (m=0; m<du; m++) {
							draw_grid_single_ins(canvas, ga+j+m, gy, i);
						}
					}
					else {
						draw_note_single_ins(canvas, ga+j, du, gy, i, false, 0);
					}
					j += du - 1;
				}
			}
		}

		// last draw colored instrument
		ins = toolbar.get_color();

		for (j = 0; j < dg; j++) {
			if (score.note_map[ins][ga + j][gy] != 0) {
				du = 1;
				while (true) {
					if (score.cut[ins][ga + j + du - 1][gy] || (ga + j + du >= score.width) || (score.note_map[ins][ga + j + du][gy] == 0)) break;
					du++;
				}

				if (j + du > dg) {
					for (m=0; m<du; m++) {
						draw_grid_single_ins(canvas, ga+j+m, gy, ins);
					}
				}
				else {
					draw_note_single_ins(canvas, ga+j, du, gy, ins, false, 0);
				}
				j += du - 1;
			}
		}
	}
	
	/**
	 * Draws one cell for every instrument, the selected colour last so it appears on top.
	 */
	private void draw_grid(Canvas canvas, int i, int j) {
		int k, ins = toolbar.get_color();

		// draw from low to high instrument priority
		for (k=toolbar.n_ins-1; k>=0; k--) {
			if (k == ins) continue;
			if (score.note_map[k][i][j] != 0) {					
				draw_grid_single_ins(canvas, i, j, k);
			}
		}

		// last draw colored instrument
		if (score.note_map[ins][i][j] != 0) {
			draw_grid_single_ins(canvas, i, j, ins);
		}
	}
	
	/**
	 * Chooses the instrument whose note is split by a cut at g: the selected one if its note
	 * continues into the next column, otherwise the lowest-index instrument that does, or -1 when
	 * none does or g is in the last column.
	 */
	private int get_ins_cut_grid(int ins, Point g) {
		if (!(score.note_map[ins][g.x][g.y] != 0 && g.x < swid-1 && score.note_map[ins][g.x+1][g.y] != 0)) {
			ins = -1;
			for (int i=0; i<toolbar.n_ins; i++) {
				if (score.note_map[i][g.x][g.y] != 0 && g.x < swid-1 && score.note_map[i][g.x+1][g.y] != 0) {
					ins = i;
					break;
				}
			}
		}
		
		return ins;
	}
	
	/**
	 * Colour for a volume: 128 gives the base colour at alpha 178; higher volumes divide the
	 * components by (vol / 128)^0.82, so 255 divides them by about 1.76; lower volumes blend
	 * toward white with weight (vol / 128)^1.18, so 64 leaves about 56% white.
	 */
	private void set_paint_color(int ins, int vol) {
		if (vol >= 128) {
			float t = (float)Math.pow(vol * 1.0 / 128, 0.82);
			mPaint.setARGB(178, (int)(color_r[ins] * 1.0f / t), (int)(color_g[ins] * 1.0f / t), (int)(color_b[ins] * 1.0f / t));
		}
		else {
			float t = (float)Math.pow(vol * 1.0 / 128, 1.18);
			mPaint.setARGB(178, (int)(255 * (1-t) + color_r[ins] * t), (int)(255 * (1-t) + color_g[ins] * t), (int)(255 * (1-t) + color_b[ins] * t));
		}
	}
	
	/**
	 * True when the play cursor lies in the visible columns [scroll, scroll + gwid), and always
	 * true without a horizontal scroll.
	 */
	public boolean is_cursor_on_screen() {
		if (hscroll != null) {
			if (main.audio.seq.playCursor < hscroll.value) {
				return false;
			}
			else if (main.audio.seq.playCursor >= hscroll.value + gwid) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Hit test for the back button: inside the top bar and within half the button width of its
	 * centre.
	 */
	private boolean is_on_back(float mx, float my) {
		return !(my > mp_topbar_height) && !(mx < mp_topbar_back_cx - mp_topbar_btn_width/2) && !(mx > mp_topbar_back_cx + mp_topbar_btn_width/2);
	}

	/**
	 * Anything in the top bar right of the done button's left edge counts, which also covers the
	 * "?" label.
	 */
	private boolean is_on_done(float mx, float my) {
		return !(my > mp_topbar_height) && !(mx < mp_topbar_done_cx - mp_topbar_btn_width/2);
	}

	private boolean is_on_title(float mx, float my) {
		return mp_topbar_title_rect.contains(mx, my);
	}

	// return 0 when not on an arrow, -1 when on prev, 1 when on next
	private int is_on_arrow(float mx, float my) {
		// Hit area per arrow is 1.5 times the drawn radius: 2 * 1.5r wide from arrow_x and 1.5r
		// tall around the grid's vertical middle, so radius 52.5 gives about 157 by 79 px. An
		// arrow hidden at the start or end of the score cannot be hit.
		if (hscroll != null) {
			float arrow_trigger_padding = 1.5f;
			float arrow_trigger_r = arrow_trigger_padding * arrow_radius;

			if (!hscroll.is_min() && arrow_x <= mx && mx < arrow_x + 2 * arrow_trigger_r && canvas_y + canvas_height / 2 - arrow_trigger_r/2 <= my && my < canvas_y + canvas_height / 2 + arrow_trigger_r/2) {
				return -1;
			}
			else if (!hscroll.is_max() && screen_canvas_width - arrow_x - 2 * arrow_trigger_r <= mx && mx < screen_canvas_width - arrow_x && canvas_y + canvas_height / 2 - arrow_trigger_r /2<= my && my < canvas_y + canvas_height / 2 + arrow_trigger_r /2) {
				return 1;
			}
		}

		return 0;
	}

	/**
	 * Draws each arrow that can still scroll: a translucent white disc with an accent ring and
	 * icon, fully opaque plus an extra inner fill while pressed. The icons are nudged by 0.54 and
	 * 0.46 of their width to sit optically centred; the paint is left in FILL style.
	 */
	private void draw_arrow(Canvas canvas) {
		if (hscroll != null) {
			if (!hscroll.is_min()) {
				mPaint.setARGB((on_arrow == -1) ? 255 : 191, 255, 255, 255);
				mPaint.setStyle(Paint.Style.FILL);

				canvas.drawCircle(arrow_x + arrow_radius, canvas_y + canvas_height / 2, arrow_radius, mPaint);
				if (on_arrow == -1) mPaint.setARGB(255, 159, 191, 159);
				else mPaint.setARGB(127, 159, 191, 159);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(arrow_lw);
				canvas.drawCircle(arrow_x + arrow_radius, canvas_y + canvas_height / 2, arrow_radius, mPaint);
				mPaint.setARGB(255, 255, 255, 255);
				canvas.drawBitmap(arrow_rewind_bitmap, (arrow_x + arrow_radius) - arrow_rewind_bitmap.getWidth() * 0.54f, canvas_y + canvas_height / 2 - arrow_rewind_bitmap.getHeight()/2, mPaint);

				if (on_arrow == -1) {
					mPaint.setARGB(191, 255, 255, 255);
					mPaint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(arrow_x + arrow_radius, canvas_y + canvas_height / 2, arrow_radius - arrow_lw, mPaint);
					mPaint.setARGB(255, 255, 255, 255);
				}
			}

			if (!hscroll.is_max()) {
				mPaint.setARGB((on_arrow == 1) ? 255 : 191, 255, 255, 255);
				mPaint.setStyle(Paint.Style.FILL);

				canvas.drawCircle(screen_canvas_width - arrow_x - arrow_radius, canvas_y + canvas_height / 2, arrow_radius, mPaint);
				if (on_arrow == 1) mPaint.setARGB(255, 159, 191, 159);
				else mPaint.setARGB(127, 159, 191, 159);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(arrow_lw);
				canvas.drawCircle(screen_canvas_width - arrow_x - arrow_radius, canvas_y + canvas_height / 2, arrow_radius, mPaint);
				mPaint.setARGB(255, 255, 255, 255);
				canvas.drawBitmap(arrow_forward_bitmap, screen_canvas_width - arrow_x - arrow_radius - arrow_forward_bitmap.getWidth() * 0.46f, canvas_y + canvas_height / 2 - arrow_forward_bitmap.getHeight()/2, mPaint);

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
	 * Translucent white strip over one score column, converted to screen space by subtracting the
	 * scroll.
	 */
	private void draw_highlight(Canvas canvas, int gx) {
		int begin_gx = 0;
		if (hscroll != null) begin_gx = hscroll.value;

		mPaint.setARGB(178, 255, 255, 255);
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(unit_width * (gx - begin_gx), 1 + canvas_y, unit_width * (gx - begin_gx + 1), canvas_y + canvas_height,  mPaint);
	}
	
	/**
	 * Draws a run in screen coordinates for the tour overlay. gx is a visible column, so the score
	 * volume is read at gx plus the scroll. Stored frames use 1.7 times alpha and borders twice
	 * alpha, so alpha 127 gives 215 and 254.
	 */
	private void draw_note_single_ins_tour(Canvas canvas, int gx, int l, int gy, int ins, boolean is_stored, int alpha) {

		if (is_stored) {
			mPaint.setARGB((int)(1.7f * alpha), 255, 255, 255);
			draw_curve_rectangle(canvas, mPaint.getColor(), gx * unit_width, canvas_y + gy * unit_div_height+2, (gx + l) * unit_width, canvas_y + gy * unit_div_height + unit_height, grid_cr, true, true);

			mPaint.setARGB(alpha * 2, 95, 95, 95);
			draw_curve_rectangle_border(canvas, mPaint.getColor(), gx * unit_width, canvas_y + gy * unit_div_height+2, (gx + l) * unit_width, canvas_y + gy * unit_div_height + unit_height, grid_cr, grid_border_lw, true, true);
		}
		else {
			// draw single grid for single instrument with proper gradient
			set_paint_color(ins, score.note_map[ins][gx + ((hscroll != null) ? hscroll.value : 0)][gy]);
			draw_curve_rectangle(canvas, mPaint.getColor(), gx * unit_width, canvas_y + gy * unit_div_height+2, (gx + l) * unit_width, canvas_y + gy * unit_div_height + unit_height, grid_cr, true, true);
		}
	}

	// draw single grid for single instrument with proper gradient
	private void draw_note_single_ins(Canvas canvas, int gx, int l, int gy, int ins, boolean is_stored, float y_offset) {

		// Draws a run in scoreBitmap coordinates: stored notes as white frames with a grey border,
		// current notes in the colour of the run's first cell, inset by sr pixels on each side so
		// neighbouring runs stay apart.
		if (is_stored) {
			mPaint.setARGB(255, 255, 255, 255);
			draw_curve_rectangle(canvas, mPaint.getColor(), gx * unit_width, gy * unit_div_height + y_offset+2, (gx + l) * unit_width, gy * unit_div_height + y_offset + unit_height, grid_cr, true, true);

			mPaint.setARGB(255, 95, 95, 95);
			draw_curve_rectangle_border(canvas, mPaint.getColor(), gx * unit_width, gy * unit_div_height + y_offset+2, (gx + l) * unit_width, gy * unit_div_height + y_offset + unit_height, grid_cr, grid_border_lw, true, true);
		}
		else {
			set_paint_color(ins, score.note_map[ins][gx][gy]);
			draw_curve_rectangle(canvas, mPaint.getColor(), gx * unit_width + sr, gy * unit_div_height + y_offset+2 + sr, (gx + l) * unit_width - sr, gy * unit_div_height + y_offset + unit_height - sr, grid_cr, true, true);
		}
	}

	// draw an instrument grid, with proper grid color and shape
	private void draw_grid_single_ins(Canvas canvas, int i, int j, int ins) {		

		// Draws one cell of a run: the left corners round only where the run starts, the right
		// corners only where it ends or is cut. Cells inside a run take the volume of the run's
		// first cell so the whole note shares one colour. The last cell is one pixel narrower.
		boolean curvy_on_left = true;
		if (!(i == 0 || score.note_map[ins][i-1][j] == 0 || score.cut[ins][i-1][j])) {
			curvy_on_left = false;
		}
		boolean curvy_on_right = true;
		if (!(i == swid-1 || score.note_map[ins][i+1][j] == 0 || score.cut[ins][i][j])) {			
			curvy_on_right = false;
		}

		int vol;
		if (curvy_on_left) {
			vol = score.note_map[ins][i][j];
		}
		else {
			vol = get_grid_vol(i, j, ins);
		}
		
		set_paint_color(ins, vol);
		draw_curve_rectangle(canvas, mPaint.getColor(), i*unit_width, j*unit_div_height + 2, ((i+1)*unit_width - (curvy_on_right ? 1 : 0)), j*unit_div_height + unit_height, grid_cr, curvy_on_left, curvy_on_right);
	}

	/**
	 * Walks left from gx until column 0, an empty cell or a cut, and returns the volume of the
	 * run's first cell; with cells 5 to 8 filled, gx 8 returns the volume at column 5.
	 */
	private int get_grid_vol(int gx, int gy, int ins) {
		int n = 1;
		while (true) {
			if (gx-n < 0) break;
			if (score.cut[ins][gx-n][gy] || score.note_map[ins][gx-n][gy] == 0) break;
			n++;
		}
		return score.note_map[ins][gx-n+1][gy];
	}

	/**
	 * Rounded rectangle with optional square sides: with both sides rounded it uses drawRoundRect
	 * inset by half the border width, otherwise a RoundRectShape whose radii array is ordered
	 * top-left, top-right, bottom-right, bottom-left, two entries each, with the square side's
	 * entries set to 0.
	 */
	private void draw_curve_rectangle(Canvas canvas, int color, float left, float top, float right, float bottom, float r, boolean curvy_on_left, boolean curvy_on_right) {	

		if (curvy_on_left && curvy_on_right) {
			mPaint.setColor(color);
			canvas.drawRoundRect(left+grid_border_lw/2, top+grid_border_lw/2, right-grid_border_lw/2, bottom-grid_border_lw/2, r, r, mPaint);
		}
		else {
			float outerR[] = new float[8];
			for (int i=0; i<8; i++) {
				outerR[i] = r;
			}
			if (!curvy_on_left) {
				outerR[7] = outerR[6] = outerR[1] = outerR[0] = 0;
			}
			if (!curvy_on_right) {
				outerR[5] = outerR[4] = outerR[3] = outerR[2] = 0;
			}

			ShapeDrawable d = new ShapeDrawable(new RoundRectShape(outerR, null, null));
			d.setBounds((int)left, (int)top, (int)right, (int)bottom);
			d.getPaint().setColor(color);
			d.draw(canvas);
		}
	}

	/**
	 * Outline version of draw_curve_rectangle, stroked at width lw and inset by lw / 2 so the
	 * stroke stays inside the bounds; both paths restore FILL style.
	 */
	private void draw_curve_rectangle_border(Canvas canvas, int color, float left, float top, float right, float bottom, float r, float lw, boolean curvy_on_left, boolean curvy_on_right) {

		if (curvy_on_left && curvy_on_right) {
			mPaint.setColor(color);
			mPaint.setStrokeWidth(lw);
			mPaint.setStyle(Paint.Style.STROKE);

			canvas.drawRoundRect(left+lw/2, top+lw/2, right-lw/2, bottom-lw/2, r, r, mPaint);

			mPaint.setStyle(Paint.Style.FILL);
		}
		else {
			float outerR[] = new float[8];
			for (int i=0; i<8; i++) {
				outerR[i] = r;
			}
			if (!curvy_on_left) {
				outerR[7] = outerR[6] = outerR[1] = outerR[0] = 0;
			}
			if (!curvy_on_right) {
				outerR[5] = outerR[4] = outerR[3] = outerR[2] = 0;
			}

			ShapeDrawable d = new ShapeDrawable(new RoundRectShape(outerR, null, null));
			d.setBounds((int)(left+lw/2), (int)(top+lw/2), (int)(right-lw/2), (int)(bottom-lw/2));
			d.getPaint().setColor(color);
			d.getPaint().setStyle(Paint.Style.STROKE);
			d.getPaint().setStrokeWidth(lw);
			d.draw(canvas);
			d.getPaint().setStyle(Paint.Style.FILL);
		}
	}

	//////////////////////////////////////////////////////////////
	/// user interface variables
	//////////////////////////////////////////////////////////////
	private float mp_topbar_back_cx, mp_topbar_title_cx, mp_topbar_done_cx, mp_topbar_info_cx;
	/**
	 * Top-bar hit sizes and font size in pixels, set by the orientation layouts;
	 * mp_topbar_title_rect is computed from the title text.
	 */
	private float mp_topbar_btn_width;
	private float mp_topbar_font_size;
	private RectF mp_topbar_title_rect;
	private float sr, arrow_radius, arrow_x, arrow_lw;

	// scroll parameters
	private float scroll_width;

	// arrow icon bitmap
	private Bitmap arrow_forward_bitmap = null;
	private Bitmap arrow_rewind_bitmap = null;
	private Bitmap back_icon_bitmap = null;

	private int mp_toolbar_y;

	// tour message box
	private TourMsgBox tour;

	/////////////////////////////
	// text variables
	/////////////////////////////
	private Typeface medium_font, bold_font;
	
	private ProgressDialog mProgressDialog = null;
	private int maxProgress = 100;
	
	/**
	 * Runs on the looper of the thread that creates the view. UPDATE_MSG loads instrument samples
	 * once, tracks export progress, moves the playback highlight, and reschedules itself every
	 * UPDATE_DELAY ms.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int begin_gx;			

			switch (msg.what) {
			case UPDATE_MSG:

				// load the instrument samples if needed
				if (!main.audio.syn.wavetable.samples_loaded) {
					main.audio.syn.wavetable.load_instrument_samples(toolbar.instruments, main.getAssets(), main.audio.SampleRate);
				}

				// A progress dialog still showing after export has ended is closed and the save is
				// reported.
				if (mProgressDialog != null && !main.audio.seq.is_exporting && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
					main.file_manager.inform_saved();
				}

				if (main.audio.seq.is_exporting) {

					// During export a cursor of -1 means rendering is done; compression progress
					// is shown next on a 0-100 scale, and the save is reported once no compression
					// is running.
					if (main.audio.seq.playCursor == -1.0f) {
						// done
						if (main.file_manager.task != null && main.file_manager.task.compressing) {
							// update progress bar
							if (mProgressDialog != null && mProgressDialog.getMax() != 100) {
								mProgressDialog.setMax(100);
								mProgressDialog.setTitle(main.getString(R.string.compress_progress_title));
							}
							if (mProgressDialog != null) mProgressDialog.setProgress(main.file_manager.task.percentComplete);
						}
						else {
							if (mProgressDialog != null) mProgressDialog.dismiss();
							mProgressDialog = null;
							main.file_manager.inform_saved();							
						}
					}
					else {
						// While rendering, progress is the cursor column out of the maximum set in
						// openProgressDialog.
						if (mProgressDialog != null) mProgressDialog.setProgress((int)main.audio.seq.playCursor);
					}
				}
				else if (main.audio.seq.isPlaying) {

					begin_gx = 0;
					if (hscroll != null) begin_gx = hscroll.value;
					int gx = (int)main.audio.seq.playCursor;

					// Invalidates the old highlight strip, may scroll to follow the cursor, then
					// invalidates the new strip at the updated offset; the highlight only ever
					// covers a column inside the score.
					if (gx < swid && gx != last_highlight_gx) {
						// clear previous highlight
						int lgx = last_highlight_gx;
						last_highlight_gx = gx;
						if (lgx != -1) invalidate((int)(unit_width * (lgx - begin_gx)), (int)(canvas_y + 1), (int)Math.ceil((lgx - begin_gx + 1) * unit_width), (int)Math.ceil(canvas_y + canvas_height - 1));
						
						if (hscroll != null && check_scroll_score(gx)) {
							begin_gx = hscroll.value;
						}
						
						if (gx != -1) invalidate((int)(unit_width * (gx - begin_gx)), (int)(canvas_y + 1), (int)Math.ceil((gx - begin_gx + 1) * unit_width), (int)Math.ceil(canvas_y + canvas_height - 1));
					}
					// A cursor of -1 means playback reached its end, so the toolbar switches to
					// stopped.
					if (main.audio.seq.playCursor == -1) {
						toolbar.stop();
						invalidate(0, mp_toolbar_y, screen_width, mp_toolbar_y + mp_toolbar_height);
					}
				}

				mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_MSG), UPDATE_DELAY);
				break;
			case SCROLL_MSG:
				hscroll_tick();
				break;
			case LONGCLICK_MSG:
				// A long click that was not cancelled places the play cursor on the held column
				// (raw column plus scroll) and switches to cursor mode.
				if (longclick_pending == Global.TapState.Wait) {
					
					begin_gx = 0;
					if (hscroll != null) begin_gx = hscroll.value;
					
					main.audio.seq.cursor_mode = true;
					last_highlight_gx = (int)(main.audio.seq.playCursor = start_grid.x + begin_gx);
					int gx = start_grid.x;
					
					// draw the new highlight
					invalidate((int)(unit_width * (gx - begin_gx)), (int)(canvas_y + 1), (int)Math.ceil((gx - begin_gx + 1) * unit_width), (int)Math.ceil(canvas_y + canvas_height - 1));
					
					// turn off longPress
					longclick_pending = Global.TapState.Off;
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Shows a dialog after a failed bitmap allocation; confirming or cancelling finishes the
	 * activity with RESULT_OK and a "quit" extra of "true".
	 */
	private void out_of_memory() {
		if (debug) Log.v(TAG, "not enough memory exception caught in canvas");

		AlertDialog.Builder builder = new AlertDialog.Builder(main);
		builder.setMessage(main.getString(R.string.out_of_memory_message));
		builder.setTitle(main.getString(R.string.out_of_memory_title));
		builder.setIcon(R.drawable.ic_info_black_18dp);
		builder.setPositiveButton(main.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// quit the application
				Intent returnIntent = new Intent();
				returnIntent.putExtra("quit", "true");
				main.setResult(Activity.RESULT_OK, returnIntent);
				main.finish();
			}
		});	
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// quit the application
				Intent returnIntent = new Intent();
				returnIntent.putExtra("quit", "true");
				main.setResult(Activity.RESULT_OK, returnIntent);
				main.finish();
			}
		});
		builder.show();
	}
	
	/**
	 * Opens a horizontal progress dialog for export; the update tick advances it.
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

	/**
	 * Restarts the tour from its first step and fades it in; the edit flag for step 1 is reset so
	 * the tour waits for new notes.
	 */
	private void on_info() {
		on_tour_edited = false;
		tour.start();
		animateTour();
		invalidate();
	}

	private void go_back() {
		Intent returnIntent = new Intent();
		main.setResult(Activity.RESULT_CANCELED, returnIntent);
		main.finish();
	}

	/**
	 * Toggles audio recording on or off.
	 */
	private void to_record_audio() {
		if (main.audio.is_recording) {
			main.audio.end_recording();
		}
		else {
			main.audio.start_recording();
		}
	}

	private int tour_alpha_level = 0;
	
	/**
	 * Fades the tour mask from alpha 0 to 127 over 660 ms, invalidating on each frame so onDraw
	 * redraws with the new level.
	 */
	private void animateTour() {
		ValueAnimator mask_level_animator = ValueAnimator.ofInt(0, 127);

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

	/**
	 * Leaves at once when the score is blank or unchanged, otherwise asks first; cancelling hides
	 * the menu and system UI.
	 */
	private void to_go_back() {
		if (score.is_blank() || !score.is_edited()) {
			go_back();
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(main);
			builder.setMessage(main.getString(R.string.confirm_exit_edited_message));
			builder.setTitle(main.getString(R.string.confirm_exit_edited_title));

			builder.setPositiveButton(main.getString(R.string.confirm_exit_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					go_back();
				}
			});
			builder.setNegativeButton(main.getString(R.string.confirm_exit_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					main.hideSystemUI();
					hide_menu();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					hide_menu();
					main.hideSystemUI();
				}
			});
			builder.show();
		}
	}

	/**
	 * After confirmation it switches to the pen, clears the score, restores the "?" button and
	 * sends ERASEALL so peers clear too.
	 */
	public void confirm_erase_all() {
		AlertDialog.Builder builder = new AlertDialog.Builder(main);
		builder.setMessage(R.string.confirm_erase_question);
		builder.setTitle(R.string.confirm_erase_title);

		builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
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
			public void onClick(DialogInterface dialog, int id) {
				main.hideSystemUI();
				hide_menu();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				hide_menu();
				main.hideSystemUI();
			}
		});
		builder.show();
	}

	/**
	 * Full physical display size including system bars: getRealMetrics on API 17 and up, the
	 * raw-size methods through reflection on API 14 to 16, the plain display size otherwise or
	 * when reflection fails.
	 */
	@SuppressLint("NewApi")
	private Point getRealMetrics() {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int realWidth;
		int realHeight;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			DisplayMetrics realMetrics = new DisplayMetrics();
			display.getRealMetrics(realMetrics);
			realWidth = realMetrics.widthPixels;
			realHeight = realMetrics.heightPixels;

		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			// use reflection to reach the raw size methods
			try {
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				realWidth = (Integer) mGetRawW.invoke(display);
				realHeight = (Integer) mGetRawH.invoke(display);
			} catch (Exception e) {
				// fall back to the display size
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
	 * Ignores the sizes Android passes in and uses the real display size on KitKat and later, the
	 * usable size before. Width and height are swapped to match the fixed orientation, so a
	 * landscape view given 1200 by 1920 uses 1920 by 1200. Work happens only when the size differs
	 * from the current back buffer.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		int curW = (mBitmap != null) ? mBitmap.getWidth() : 0;
		int curH = (mBitmap != null) ? mBitmap.getHeight() : 0;
		Point real_size = getRealMetrics();
		Display display = main.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int new_screen_width = 0;
		int new_screen_height = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			new_screen_width = real_size.x;
			new_screen_height = real_size.y;
		}
		else {
			new_screen_width = size.x;
			new_screen_height = size.y;
		}

		if (!is_portrait && new_screen_height > new_screen_width || is_portrait && new_screen_width > new_screen_height) {
			int t = new_screen_width;
			new_screen_width = new_screen_height;
			new_screen_height = t;
		}

		if (curW != new_screen_width || curH != new_screen_height) {
			scaled_down = false;
			
			// diagonal length of the device
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			double x = Math.pow(new_screen_width/dm.xdpi, 2);
			double y = Math.pow(new_screen_height/dm.ydpi, 2);
			// The diagonal in inches is only logged.
			double screen_inches = Math.sqrt(x+y);
			if (debug) {
				Log.v(TAG, "Screen size: " + screen_inches + "in: " + new_screen_width + "x" + new_screen_height);
			}
			
			allocateScreen(new_screen_width, new_screen_height);			
			Canvas newCanvas = null;
			Bitmap newBitmap = null;
			try {
				newBitmap = Bitmap.createBitmap(new_screen_width, new_screen_height, Bitmap.Config.RGB_565);						
				newCanvas = new Canvas();
				newCanvas.setBitmap(newBitmap);
				if (mBitmap != null) {
					// Old contents are copied into the new buffer so nothing flashes black before
					// the next repaint.
					newCanvas.drawBitmap(mBitmap, 0, 0, null);
				}
				mBitmap = newBitmap;
				mCanvas = newCanvas;
			} catch (OutOfMemoryError ex) {
				// catch a runtime out of memory error here -> let user know and exit
				out_of_memory();
			}
			invalidate();
			
			// Shows the tour if it has not been given before.
			start_tour();
		}
	}

	private void start_tour() {
		boolean main_tour_given = main.file_manager.get_pref("main_tour_given", false);		
		if (!main_tour_given) {
			on_info();
		}
	}
	
	public void shrink_score() {
		score.shrink_score();
	}
	
	/**
	 * Resizes the score only when a dimension changes; -1 for set_gwid keeps the visible width.
	 * The score model is resized first, then the fields, then the layout, and finally a new score
	 * bitmap of the new layout size.
	 */
	public void set_score_size(int new_swid, int new_shei, int set_gwid, int set_ghei) {
		if (debug) Log.v(TAG, "set_score_size("+new_swid+"x"+new_shei+")");		

		if (shei != new_shei || ghei != set_ghei || swid != new_swid || set_gwid != -1 && gwid != set_gwid) {
			// the score size has changed
			
			if (scoreBitmap != null) {
				scoreBitmap.recycle();
			}
			scoreBitmap = null;

			score.adjust_size(new_swid, new_shei);

			shei = new_shei;
			ghei = set_ghei;
			swid = new_swid;
			if (set_gwid != -1) gwid = set_gwid;

			// re-allocate the canvas size
			allocate_screen_score();
			
			if (debug) Log.v(TAG, "canvas size needed: " + canvas_width + "x" + canvas_height);
			
			try {
				scoreBitmap = Bitmap.createBitmap((int)Math.ceil(canvas_width), (int)Math.ceil(canvas_height), Bitmap.Config.RGB_565);
			} catch (OutOfMemoryError ex) {
				// catch a runtime out of memory error here -> let user know and exit
				out_of_memory();
			}
		}
	}
	
	/**
	 * Hit test against the whole score width, not just the visible part.
	 */
	private boolean on_canvas(float x, float y) {
		return (x >= 0 && x < canvas_width && y >= canvas_y && y < canvas_y + canvas_height);
	}
	
	/**
	 * Screen point to score cell, or (-1, -1) off the canvas; game mode may snap the result to a
	 * nearby masked cell.
	 */
	private Point within_score(float x, float y, boolean raw) {
		if (!on_canvas(x, y)) {
			return new Point(-1, -1);
		}
		
		if (game_mode) {
			return xy2gridxy_game(x, y, raw);
		}
		else {
			return xy2gridxy(x, y, raw);
		}
	}
	/**
	 * Scroll-adjusted cell, clamped to the score, with no snapping; used by the cut tool.
	 */
	private Point within_score_cut(float x, float y) {

		int begin_gx = 0, begin_gy = 0;

		if (hscroll != null) begin_gx = hscroll.value;
		if (vscroll != null) begin_gy = vscroll.value;

		int gx = (int)(x / unit_width) + begin_gx;
		int gy = (int)((y - canvas_y) / unit_div_height) + begin_gy;

		if (gx < begin_gx) gx = begin_gx;
		if (gy < begin_gy) gy = begin_gy;
		if (gx >= swid) gx = swid - 1;
		if (gy >= shei) gy = shei - 1;

		return new Point(gx, gy);
	}

	/**
	 * Like xy2gridxy, but an unmasked cell is snapped to a masked neighbour on the side the finger
	 * is nearer to within the cell. Left, up, right and down are tried first, then the diagonals.
	 * Example: a touch 0.3 across the cell with a masked cell to its left moves one column left.
	 * When no neighbour is masked, the unmasked cell is returned.
	 */
	private Point xy2gridxy_game(float x, float y, boolean raw) {

		int begin_gx = 0, begin_gy = 0;

		if (raw == false && hscroll != null) begin_gx = hscroll.value;
		if (raw == false && vscroll != null) begin_gy = vscroll.value;

		int gx = (int)(x / unit_width) + begin_gx;
		int gy = (int)((y - canvas_y) / unit_div_height) + begin_gy;
		
		if (gx < begin_gx) gx = begin_gx;
		if (gy < begin_gy) gy = begin_gy;
		if (gx >= swid) gx = swid - 1;
		if (gy >= shei) gy = shei - 1;
		
		Point g = null;
		
		if (score.is_grid_masked(gx, gy)) {
			// everything okay
			g = new Point(gx, gy);
		}
		else {
			// snap to a neighbouring masked grid on the side of the touch within the current grid
			float fgx = x / unit_width + begin_gx;
			float fgy = (y - canvas_y) / unit_div_height + begin_gy;
			float d_gx = fgx - gx;
			float d_gy = fgy - gy;
			
			if (d_gx <= 0.5f && gx > begin_gx && score.is_grid_masked(gx-1, gy)) gx -= 1;
			else if (d_gy <= 0.5f && gy > begin_gy && score.is_grid_masked(gx, gy-1)) gy -= 1;
			else if (d_gx >= 0.5f && gx < swid-1 && score.is_grid_masked(gx+1, gy)) gx += 1;
			else if (d_gy >= 0.5f && gy < shei-1 && score.is_grid_masked(gx, gy+1)) gy += 1;
			else if (d_gx <= 0.5f && gx > begin_gx && d_gy <= 0.5f && gy > begin_gy && score.is_grid_masked(gx-1, gy-1)) {gx -= 1; gy -= 1;}
			else if (d_gx <= 0.5f && gx > begin_gx && d_gy >= 0.5f && gy < shei-1 && score.is_grid_masked(gx-1, gy+1)) {gx -= 1; gy += 1;}
			else if (d_gx >= 0.5f && gx < swid-1 && d_gy <= 0.5f && gy > begin_gy && score.is_grid_masked(gx+1, gy-1)) {gx += 1; gy -= 1;}
			else if (d_gx >= 0.5f && gx < swid-1 && d_gy >= 0.5f && gy < shei-1 && score.is_grid_masked(gx+1, gy+1)) {gx += 1; gy += 1;}
			g = new Point(gx, gy);
		}
		
		return g;
	}

	/**
	 * Screen point to cell, scroll-adjusted unless raw, clamped to the score. Example: x 250 with
	 * unit_width 12.5 and scroll 20 gives column 40, or 20 when raw.
	 */
	private Point xy2gridxy(float x, float y, boolean raw) {
		int begin_gx = 0, begin_gy = 0;

		if (raw == false && hscroll != null) begin_gx = hscroll.value;
		if (raw == false && vscroll != null) begin_gy = vscroll.value;

		int gx = (int)(x / unit_width) + begin_gx;
		int gy = (int)((y - canvas_y) / unit_div_height) + begin_gy;
		
		if (gx < begin_gx) gx = begin_gx;
		if (gy < begin_gy) gy = begin_gy;
		if (gx >= swid) gx = swid - 1;
		if (gy >= shei) gy = shei - 1;
		
		return new Point(gx, gy);
	}

	/**
	 * The sequencer converts the toolbar value to beats per minute, and the score stores that
	 * value.
	 */
	public void set_tempo(float val) {
		float bpm = main.audio.seq.set_tempo(val);
		score.set_tempo(bpm);
	}

	public void set_inst_img(String[] names, int size) {
		instrument_box.set_inst_img(names, size);
	}
	
	public void show_about() {}
	public void set_keyboard_type(boolean is_keypad) {}
	public void update_keyboard() {}	
	public void to_select_scale() {}
	public void to_select_instrument() {}
	public void to_select_instrument_mini() {}
	public void to_play_instrument() {}
	public boolean in_play_mode() {return false;}
	
	/**
	 * Maps each colour slot to its wavetable instrument through the toolbar's instrument ids.
	 */
	public Instrument[] get_instruments() {
		Instrument [] ins = new Instrument[score.n_ins];
		for (int k=0; k<score.n_ins; k++) {
			int id = toolbar.instruments[k];
			ins[k] = main.audio.syn.wavetable.ins[id];
		}
		return ins;
	}

	public Instrument  get_instrument(int k) {
		int id = toolbar.instruments[k];
		return  main.audio.syn.wavetable.ins[id];
	}

	/**
	 * Toggles game mode and returns the new mode.
	 */
	public boolean switch_game_mode() {
		
		if (game_mode) {
			end_game_mode();
		}
		else {
			to_game_mode();
		}

		return game_mode;
	}
	
	/**
	 * Switches the menu and toolbar to the game toolset, builds a mask only when the score has
	 * none, and redraws everything.
	 */
	public void to_game_mode() {
		game_mode = true;
		menu.update_menu();

		toolbar.toolset = MPToolbarN.Toolset.Game;

		if (!score.has_loaded_mask) {
			score.to_game_mode();
		}
		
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
	 * Drains the server queue, then the client queue; a message that throws is printed and skipped
	 * so the rest are still handled.
	 */
	public void process_network_queue() {

		while (main.network_manager.server != null && !main.network_manager.server.inc_message.isEmpty()) {
			try {
				parse_network_message(main.network_manager.server.inc_message.remove());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		while (main.network_manager.client != null && !main.network_manager.client.inc_message.isEmpty()) {
			try {
				parse_network_message(main.network_manager.client.inc_message.remove());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Applies one peer message. Fixed words control playback or the connection; PLAYALL, LOOP and
	 * their "!" forms change state only when it differs. Other commands carry colon-separated
	 * integer fields, for example "ADDGRID:2:10:5:200:T" adds volume 200 at cell (10, 5) for slot
	 * 2 with the down flag set. Score calls from here pass false as the last argument where local
	 * edits pass true, and parse errors are printed and ignored.
	 */
	public void parse_network_message(String msg) {
		Log.v(TAG, "parse_network_message:" + msg);
		
		if (msg.equals("NEW")) {
			notify_client_join(main.network_manager.server.client_ip);
		}
		else if (msg.equals("PLAY")) {			
			toolbar.play();
		}
		else if (msg.equals("STOP")) {
			toolbar.stop();
		}
		else if (msg.equals("DISCONNECT")) {
			main.network_manager.disconnect();
		}
		else if (msg.equals("")) {
			// do nothing
		}
		else {
			// sync command
			if (msg.equals("PLAYALL") && !toolbar.play_all) {
				toolbar.play_all = true;
				toolbar.update_toolset = true;
				invalidate(0, mp_toolbar_y, screen_width, mp_toolbar_y+mp_toolbar_height);
			}
			else if (msg.equals("!PLAYALL") && (toolbar.play_all)) {
				toolbar.play_all = false;
				toolbar.update_toolset = true;
				invalidate(0, mp_toolbar_y, screen_width, mp_toolbar_y+mp_toolbar_height);
			}
			else if (msg.equals("LOOP") && !toolbar.is_looping) {
				toolbar.is_looping = true;
				toolbar.update_toolset = true;
				invalidate(0, mp_toolbar_y, screen_width, mp_toolbar_y+mp_toolbar_height);
			}
			else if (msg.equals("!LOOP") && (toolbar.is_looping)) {
				toolbar.is_looping = false;
				toolbar.update_toolset = true;
				invalidate(0, mp_toolbar_y, screen_width, mp_toolbar_y+mp_toolbar_height);
			}
			else if (msg.startsWith("SETTEMPO:")) {
				String[] token = msg.split(":");
				try {
					toolbar.tempo_r = (float)Double.parseDouble(token[1].trim());
					main.canvasView.set_tempo(toolbar.tempo_r);
					toolbar.update_center = true;
					invalidate(0, mp_toolbar_y, screen_width, mp_toolbar_y+mp_toolbar_height);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (msg.startsWith("SETSCALE:")) {
				String[] ss = msg.split(":");
				try {
					int mode_id = Integer.parseInt(ss[1]);
					// The number indexes the ScaleMode constants; an index out of range is caught
					// below.
					score.set_mode(PaintScore.ScaleMode.values()[mode_id]);
					redraw_canvas();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (msg.startsWith("CHANGENOTESHIFT:")) {
				String[] ss = msg.split(":");
				try {
					int shift = Integer.parseInt(ss[1]);
					score.change_note_shift(shift, false);
					redraw_canvas();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (msg.startsWith("CHANGEKEYSHIFT:")) {
				String[] ss = msg.split(":");
				try {
					int shift = Integer.parseInt(ss[1]);
					score.change_key_shift(shift, false);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (msg.startsWith("SETINST:")) {
				String[] token = msg.split(":");

				try {
					int sel_ins = Integer.parseInt(token[1]);
					int inst_id = Integer.parseInt(token[2]);
					// Fields are slot, new instrument id and previous id; the playing notes switch
					// instrument only while the sequencer runs.
					int old_inst_id = Integer.parseInt(token[3]);

					toolbar.set_instrument(sel_ins, inst_id);
					toolbar.update_instrument = true;
					invalidate(0, mp_toolbar_y, screen_width, mp_toolbar_y+mp_toolbar_height);

					// switch notes on the score
					if (main.audio.seq.isPlaying) {
						score.update_notes_change_instrument(old_inst_id, inst_id, sel_ins);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (msg.startsWith("SWITCHINST:")) {
				String[] token = msg.split(":");

				try {
					// parse message
					int old_inst_id = Integer.parseInt(token[1]);
					int sel_ins = Integer.parseInt(token[2]);
					int inst_id = Integer.parseInt(token[3]);
					// Swaps two slots: the selected slot gets the new id and the dragged slot
					// receives the old one.
					int drag_item = Integer.parseInt(token[4]);

					// swap instrument
					toolbar.set_instrument(sel_ins, inst_id);
					toolbar.set_instrument(drag_item, old_inst_id);
					toolbar.update_instrument = true;
					invalidate(0, mp_toolbar_y, screen_width, mp_toolbar_y+mp_toolbar_height);

					// switch notes in sequencer if needed
					if (main.audio.seq.isPlaying) {
						score.update_notes_switch_instrument(old_inst_id, sel_ins, inst_id, drag_item);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (msg.startsWith("ADDGRID:")) {
				String[] token = msg.split(":");

				try {
					int ins = Integer.parseInt(token[1]);
					int gx = Integer.parseInt(token[2]);
					int gy = Integer.parseInt(token[3]);
					int p = Integer.parseInt(token[4]);
					// "T" sets the flag; any other text clears it.
					boolean is_down = token[5].equals("T");
					Instrument inst = main.audio.syn.wavetable.ins[toolbar.instruments[ins]];
					score.add_grid(ins, inst, new Point(gx, gy), p, is_down, false);					
					do_canvas_update_job();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (msg.startsWith("ERASEGRID:")) {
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
			}
			else if (msg.startsWith("CUTGRID:")) {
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
			}
			else if (msg.equals("ERASEALL")) {				
				score.clear(false);
			}
		}
	}

	
	///
	/// load bitmap icon
	///
	private Bitmap load_icon(int id, float r) {
		// Loads a drawable and scales it by sr times r, so a 96 px icon with sr 1.5 and r 0.75
		// becomes 108 px.
		Bitmap bitmap = BitmapFactory.decodeResource(main.getResources(), id);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		return Bitmap.createScaledBitmap(bitmap, (int)(sr * r * width), (int)(sr * r * height), true);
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
	 * One arrow auto-scroll step: moves 2 columns in the arrow's direction and uses up 2 columns
	 * of the half page. When the half page ends while the arrow is still held, it starts another
	 * one in repeat mode with 5 ms instead of 7 ms between steps. If the scroll cannot move, the
	 * run stops and on_arrow goes back to 0.
	 */
	private void hscroll_tick() {
		if (on_arrow_step != 0) {
			if (hscroll.set_value(hscroll.value + this.on_arrow + this.on_arrow)) {
				on_arrow_step -= 2;
				// keep auto-moving while the arrow is still held down
				if (on_arrow_step <= 0 && touch_down_on_arrow != -1) {
					on_arrow_step = gwid/2;
					touch_down_on_arrow = 2;
				}
				update_hscroll(true);

				scroll_score();
 			}
			else {
				on_arrow_step = 0;
			}

			if (on_arrow_step > 0) {
				mHandler.sendMessageDelayed(mHandler.obtainMessage(SCROLL_MSG), (touch_down_on_arrow == 2) ? 5 : 7);
			}
			else {
				this.on_arrow = 0;
			}
		}
	}
}
