/*
 * Draws and handles touches for a horizontal control strip at vertical offset y. The strip holds a
 * menu or back button at the left, a row of tool icons whose set depends on the current Toolset
 * mode, a round play/stop control whose ring also works as a tempo dial, and eight colored
 * instrument slots to its right. setup must run first: it stores the host activity and strip size,
 * then allocate_toolbar scales every layout constant by width/1280 and loads the icons.
 * onTouchEvent hit-tests the first pointer of a gesture against these regions, toggles flags,
 * sends sync commands and notes, and raises update_toolset, update_instrument or update_center,
 * which the matching draw methods clear once they have redrawn. A Handler settles delayed tap and
 * long-press outcomes.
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

public class MPToolbar {

	private static final String TAG = "MP.Toolbar";

	/**
	 * If nothing cancels it within 600 ms, the LONGCLICK_MSG case of mHandler fires for
	 * longclick_id.
	 */
	private static final int LONGCLICK_TIMEOUT_THRESHOLD = 600; // ms
    private static final int LONGCLICK_MSG = 2;

	/**
	 * A press on the center circle counts as a tap only if it is lifted within this window and has
	 * not moved more than move_threshold sideways; otherwise it only drags the tempo.
	 */
	private static final int TAP_TIMEOUT_THRESHOLD = 250; // ms
    private static final int TIMEOUT_MSG = 1;

	// Toolbar position
	private int y;

	// toolbar width and height
	private int width;
	private int height;

	/**
	 * Sizes instruments and inst_bm, and must match the eight entries of the colors table in
	 * draw_instruments.
	 */
	final public int n_ins = 8;
	/**
	 * Canvas and Game modes hit-test seven tool slots; Keyboard and Drumpad test n_tools_k slots
	 * with the wider _k spacing.
	 */
	final private int n_tools = 7;
	final private int n_tools_k = 6;

	private int toolset_x;
	private int toolset_x_k;
	private int toolset_y;
	private int toolset_width;
	private int toolset_height;

	/**
	 * Draw origins of the tool icons; toolset_div and toolset_div_k are the steps between
	 * neighboring icons.
	 */
	private int toolset_icon_x0;
	private int toolset_icon_x0_k;
	private int toolset_icon_y;
	private int toolset_div;
	private int toolset_div_k;

	/**
	 * Hit boxes for tool icons; their origin sits 15 and 16 unscaled pixels right of and below the
	 * icon draw origin.
	 */
	private int toolset_icon_bx0;
	private int toolset_icon_by0;
	private int toolset_icon_bw;
	private int toolset_icon_bh;

	private int toolset_icon_cr;

	private int ins_icon_x0;
	private int ins_div;
	private int ins_icon_size;
	private int ins_w;

	private int ins_icon_x_offset;
	private int ins_icon_y_offset;

	/**
	 * Angles in the convention produced inside get_drag_value, where screen-down is 90, left 180,
	 * up 270 and right 360; these values are not scaled by sr.
	 */
	private int oval_beg;
	private int oval_end;
	private int oval_area;

	private int circle_r;
	private int circle_sh;
	private int circle_d1;
	private int circle_d2;
	private int circle_d3;

	private int menu_icon_x;

	/**
	 * Measured in raw pixels and not scaled by sr.
	 */
	private int move_threshold = 50;

	/**
	 * tempo_r is the committed dial position in the range 0 to 1, and to_set_tempo_r is the live
	 * value while dragging; the final lift copies the live value into tempo_r.
	 */
	public float tempo_r = 0.5f;
	public float to_set_tempo_r = 0.5f;
	private float init_tempo_r;

	public boolean is_playing = false;
	public boolean is_looping = false;
	public boolean play_all = false;
	public boolean is_recording = true;
	public boolean play_metro = true;
	public boolean is_keypad = true;

	private boolean last_play_all = false;
	private boolean last_looping = false;

	private int active_tool_index = 0;
	private int active_instrument = 0;

	/**
	 * Remembers the tied note started by a pitched instrument, so that the final lift or
	 * clear_playing_note can send its note-off.
	 */
	private int last_ins_id;
	private Instrument last_ins;
	private int last_vol;

	// for drag mechanism
	private float drag_x = -1;
	private float drag_y = -1;

	// UI elements
	private Bitmap turtle_bm;
	private Bitmap rabbit_bm;
	private Bitmap menu_bm;
	private Bitmap back_bm;

	// tool icons

	private int loop_id = 5;
	private int playall_id = 6;

	private int loop_id_k = 4;
	private int playall_id_k = 5;

	/**
	 * Index order follows the icons array in load_icons: 0 to 4 are tools, 5 loop, 6 section, 7
	 * metronome, 8 keypad and 9 keyboard.
	 */
	private Bitmap[] toolset_bm;

	// instrument icons

	public int[] instruments = null;
	private Bitmap[] inst_bm = null;

	// image table
	private String[] inst_img;

	/**
	 * Scale ratio against a 1280-pixel-wide layout, set in allocate_toolbar.
	 */
	private float sr;

	private Random rand = new Random();

	private Bitmap backBitmap;

	// handle touch behavior of tap
	private Global.TapState click_pending = Global.TapState.Off;

	// handle touch behavior of longclick
	private Global.TapState longclick_pending = Global.TapState.Off;
	private int longclick_id = -1;

	private MainActivity main;

	public Toolset toolset = Toolset.Canvas;

	public enum Toolset {
		Canvas, Keyboard, Drumpad, Game
	}

	public enum Tools {
		Pen, Eraser, Cut, Hand, Select, None
	}

	/**
	 * Raised whenever the matching region's state changes; draw_toolset, draw_instruments and
	 * draw_center reset them to false.
	 */
	public boolean update_toolset = false;
	public boolean update_instrument = false;
	public boolean update_center = false;

	private boolean touch_down_on_instrument = false;

	/**
	 * Index 0 is the pen slot in the Canvas and Game layouts.
	 */
	public void set_active_tool_to_pen() {
		active_tool_index = 0;
		update_toolset = true;
	}

	/**
	 * Indices 0 to 4 follow the order of the first five tool icons; any other index, including
	 * loop and play-all positions, yields None.
	 */
	public Tools get_tool() {
		Tools tools = Tools.None;
		switch (active_tool_index) {
			case 0:
				tools = Tools.Pen;
				break;
			case 1:
				tools = Tools.Eraser;
				break;
			case 2:
				tools = Tools.Cut;
				break;
			case 3:
				tools = Tools.Hand;
				break;
			case 4:
				tools = Tools.Select;
				break;
			default:
				tools = Tools.None;
				break;
		}
		return tools;
	}

	/**
	 * Only the pointer that starts a gesture is stored, on ACTION_DOWN with a single pointer;
	 * later fingers are never added.
	 */
	private SparseArray<PointF> mActivePointers = new SparseArray<PointF>();

	/**
	 * Emptying the live map means that later ACTION_MOVE events of the same gesture find no
	 * tracked pointer and skip their position and tempo updates.
	 */
	public SparseArray<PointF> get_active_pointer_clone() {
		SparseArray<PointF> r = mActivePointers.clone();
		mActivePointers.clear();
		return r;
	}

	/**
	 * Linear search over the slots; it returns -1 when the id is in none of them, and it needs
	 * instruments to be filled already.
	 */
	public int on_toolbar(int inst_id) {
		for (int i = 0; i < n_ins; i++)
			if (instruments[i] == inst_id) return i;
		return -1;
	}

	/**
	 * The active slot index also picks the slot color in draw_instruments, so it serves as the
	 * color id.
	 */
	public int get_color() {
		return active_instrument;
	}

	/**
	 * Sends the starting tempo to the canvas view before the layout is computed; every draw and
	 * hit test depends on the values set here.
	 */
	public void setup(MainActivity main, int y, int width, int height) {
		this.main = main;
		this.y = y;
		this.width = width;
		this.height = height;
		main.canvasView.set_tempo(to_set_tempo_r);
		allocate_toolbar();
	}

	/**
	 * Example: width 1920 gives sr 1.5, so ins_icon_size becomes 66, circle_r becomes 82 after
	 * truncating 82.5, and toolset_x becomes 120.
	 */
	private void allocate_toolbar() {

		// scale relative to a 1280 pixel wide layout
		sr = 1f * width / 1280;

		inst_img = main.canvasView.instrument_box.inst_img_44;

		ins_icon_size = (int) (sr * 44);

		load_icons();

		// left end of arc
		oval_beg = 148;
		// right end of arc
		oval_end = 392;
		// area of orbit
		oval_area = oval_end - oval_beg;

		// radius of tempoball (center circle)
		circle_r = (int) (55 * sr);
		circle_sh = (int) (44 * sr);
		circle_d1 = (int) (12 * sr);
		// thickness of ring
		circle_d2 = (int) (10 * sr);
		// thickness of dots
		circle_d3 = (int) (9 * sr);

		menu_icon_x = (int) (18 * sr);

		toolset_x = (int) (80 * sr);
		// This 35-pixel shift is unscaled, and get_tool_bound_k adds the same 35 so that keyboard
		// icons and their hit boxes stay aligned.
		toolset_x_k = toolset_x + 35; // for keyboardview only
		toolset_y = (int) (21 * sr);
		toolset_width = (int) (478 * sr);
		toolset_height = (int) (56 * sr);

		toolset_icon_x0 = toolset_x - 1;
		toolset_icon_x0_k = toolset_x_k - 1;
		toolset_icon_y = (int) (8 * sr);
		toolset_div = (int) (66 * sr);
		toolset_div_k = (int) (72 * sr);

		toolset_icon_bx0 = toolset_icon_x0 + 15;
		toolset_icon_by0 = toolset_icon_y + 16;
		toolset_icon_bw = (int) (46 * sr);
		toolset_icon_bh = (int) (44 * sr);

		toolset_icon_cr = (int) (12 * sr);

		// The slots start right of the center circle. At width 1280 (sr 1) that is 640+55+27 =
		// 722, with a 64-pixel step and 56-pixel width, so slot 7 spans 1170 to 1226.
		ins_icon_x0 = width / 2 + circle_r + (int) (27 * sr);
		ins_div = (int) (64 * sr);
		ins_w = (int) (56 * sr);

		// Centers the icon in its slot with 4 pixels of slack; at sr 1 this gives (56-44-4)/2 = 4.
		// The slot is square, so the same offset is reused vertically.
		ins_icon_x_offset = (ins_w - ins_icon_size - 4) / 2;
		ins_icon_y_offset = ins_icon_x_offset;
	}

	public float get_sr() {
		return sr;
	}

	public int get_ins_icon_size() {
		return ins_icon_size;
	}

	public int get_ins_icon_x0() {
		return ins_icon_x0;
	}

	public int get_ins_div() {
		return ins_div;
	}

	public int get_ins_w() {
		return ins_w;
	}

	public int get_ins_icon_x_offset() {
		return ins_icon_x_offset;
	}

	public int get_ins_icon_y_offset() {
		return ins_icon_y_offset;
	}

	/**
	 * Scales each resource by sr with filtering off, so the icons keep hard pixel edges.
	 */
	private Bitmap load_icon(int id) {
		Bitmap icon = BitmapFactory.decodeResource(main.getResources(), id);
		int w = icon.getWidth();
		int h = icon.getHeight();
		return Bitmap.createScaledBitmap(icon, (int) (sr * w), (int) (sr * h), false);
	}

	/**
	 * The order of this array fixes the toolset_bm indices that every draw_*_toolset method uses.
	 */
	private void load_icons() {
		rabbit_bm = load_icon(R.drawable.rabbit_24x20);
		turtle_bm = load_icon(R.drawable.turtle_24x20);

		menu_bm = load_icon(R.drawable.ic_more_vert_black_24dp);
		back_bm = load_icon(R.drawable.ic_back);

		// tool icons
		int[] icons = new int[]{
				R.drawable.write, R.drawable.erase, R.drawable.cut, R.drawable.hand, R.drawable.select,
				R.drawable.loop, R.drawable.section,
				R.drawable.ic_metro_b, R.drawable.ic_keypad_b, R.drawable.ic_keyboard_b
		};

		toolset_bm = new Bitmap[icons.length];
		for (int i = 0; i < icons.length; i++) {
			toolset_bm[i] = load_icon(icons[i]);
		}
	}

	/**
	 * Checks only the vertical band, so any x inside that band counts.
	 */
	public boolean is_inbound(float mx, float my) {
		return (y <= my && my < y + height);
	}

	/**
	 * Covers the area left of the tool panel with an 8-pixel gap; in keyboard modes the same area
	 * acts as the back button.
	 */
	private boolean is_on_menu(float mx, float my) {
		return (0 <= mx && mx < toolset_x - 8 && y <= my && my < y + height);
	}

	/**
	 * Returns the first slot whose hit box holds the point, or -1 when none does.
	 */
	private int is_on_tool(float mx, float my) {
		if (toolset == Toolset.Canvas || toolset == Toolset.Game) {
			for (int i = 0; i < n_tools; i++)
				if (get_tool_bound(i).contains(mx, my))
					return i;
		} else {
			for (int i = 0; i < n_tools_k; i++)
				if (get_tool_bound_k(i).contains(mx, my))
					return i;
		}
		return -1;
	}

	private int is_on_instrument(float mx, float my) {
		for (int i = 0; i < n_ins; i++)
			if (get_instrument_bound(i).contains(mx, my))
				return i;
		return -1;
	}

	/**
	 * Only leaving above the strip counts; moving sideways or below does not.
	 */
	private boolean is_out_of_bound(float my) {
		return my < y;
	}

	/**
	 * Uses a strict squared-distance test against the circle centered at (width/2, y+circle_sh)
	 * with radius circle_r; it returns 1 inside and -1 outside.
	 */
	private int is_on_center(float mx, float my) {
		// check if the user is touching the center
		float cx = (width / 2);
		float cy = y + circle_sh;

		double dist2 = (cx - mx) * (cx - mx) + (cy - my) * (cy - my);
		int t_dist2 = (circle_r) * (circle_r);

		if (dist2 < t_dist2)
			return 1;
		else
			return -1;
	}

	/**
	 * Arms a single delayed LONGCLICK_MSG. A move off the target or the final lift removes it;
	 * otherwise the handler acts on longclick_id.
	 */
	private void listenToLongClick(int id) {
		longclick_id = id;
		longclick_pending = Global.TapState.Wait;
		mHandler.sendMessageDelayed(mHandler.obtainMessage(LONGCLICK_MSG), LONGCLICK_TIMEOUT_THRESHOLD);
	}

	private float[] outerR = new float[]{16, 16, 16, 16, 16, 16, 16, 16};

	/**
	 * An unpitched instrument plays a random sample index from 0 to samples.length-1. A pitched
	 * one starts a tied note at its reference and is remembered, so that a note-off can follow.
	 */
	private void send_instrument_sound(int is, Instrument ins, int np) {
		if (!ins.isPitch) {
			// not tune-able
			main.audio.syn.send_note_on(instruments[is], rand.nextInt(ins.samples.length), np);
		} else {
			// tune-able
			main.audio.syn.send_tied_note_on(instruments[is], ins.ref, np);
			last_ins = ins;
			last_ins_id = instruments[is];
			last_vol = np;
		}
	}

	/**
	 * Returns false when the gesture ends or when a press that began on an instrument leaves
	 * upward; all other events return true.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		// get pointer index from the event object
		int pointerIndex = event.getActionIndex();

		// get pointer ID
		int pointerId = event.getPointerId(pointerIndex);

		// get masked (not specific to a pointer) action
		int maskedAction = event.getActionMasked();
		switch (maskedAction) {

			case MotionEvent.ACTION_DOWN: {
				PointF f = new PointF();
				f.x = event.getX(pointerIndex);
				f.y = event.getY(pointerIndex);
				float pressure = event.getPressure(pointerIndex);
				// Everything below reacts only to a gesture's first finger; a down event with more
				// pointers falls through without effect.
				if (event.getPointerCount() == 1) {
					mActivePointers.put(pointerId, f);
				}

				if (event.getPointerCount() == 1) {

					// A center press arms the tap timer and records the start point; whether it
					// becomes play/stop or only a tempo drag is settled on move and lift.
					int tempo_event = is_on_center(f.x, f.y);
					if (tempo_event != -1) {

						// tap or drag
						mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMEOUT_MSG), TAP_TIMEOUT_THRESHOLD);
						click_pending = Global.TapState.Wait;
						init_tempo_r = tempo_r;
						drag_x = f.x;
						drag_y = f.y;

					} else {

						// After toggling the menu or going back, the break skips the tool and
						// instrument tests for this press.
						if (is_on_menu(f.x, f.y)) {
							if (toolset == Toolset.Canvas || toolset == Toolset.Game) {
								if (main.canvasView.menu.visible) {
									main.canvasView.hide_menu();
								} else {
									main.canvasView.show_menu();
								}
							} else {
								main.canvasView.onBackPressed();
							}
							break;
						}

						int is = is_on_tool(f.x, f.y);
						if (is != -1) {
							if (toolset == Toolset.Canvas) {
								if (is == loop_id) {
									is_looping = !is_looping;
									if (is_looping)
										main.network_manager.sync_command("LOOP");
									else
										main.network_manager.sync_command("!LOOP");
								} else if (is == playall_id) {
									play_all = !play_all;
									if (play_all)
										main.network_manager.sync_command("PLAYALL");
									else
										main.network_manager.sync_command("!PLAYALL");
								} else {
									// The eraser also arms long-click id 11; holding it 600 ms
									// calls confirm_erase_all on the canvas view.
									if (is == 1) {
										listenToLongClick(11);
										active_tool_index = 1;
									} else
										active_tool_index = is;
								}

							} else if (toolset == Toolset.Game) {
								if (is == loop_id) {
									is_looping = !is_looping;
									if (is_looping)
										main.network_manager.sync_command("LOOP");
									else
										main.network_manager.sync_command("!LOOP");
								} else if (is == playall_id) {
									play_all = !play_all;
									if (play_all)
										main.network_manager.sync_command("PLAYALL");
									else
										main.network_manager.sync_command("!PLAYALL");
								} else if (is == 1) {
									listenToLongClick(11);
									active_tool_index = 1;
								} else if (is == 3) {
									active_tool_index = 3;
								} else if (is == 0) {
									active_tool_index = 0;
								}
							} else {
								// Keyboard-mode slots: 0 toggles recording, 1 the metronome, 2 and
								// 3 pick keypad or keyboard (Keyboard mode only), 4 looping and 5
								// play-all. These toggles send no sync command.
								if (is == 0) {
									is_recording = !is_recording;
									main.canvasView.update_keyboard();
								} else if (is == 1) {
									play_metro = !play_metro;
								} else if (is == 2 && toolset == Toolset.Keyboard) {
									is_keypad = true;
									main.canvasView.set_keyboard_type(is_keypad);
								} else if (is == 3 && toolset == Toolset.Keyboard) {
									is_keypad = false;
									main.canvasView.set_keyboard_type(is_keypad);
								} else if (is == loop_id_k) {
									is_looping = !is_looping;
								} else if (is == playall_id_k) {
									play_all = !play_all;
								}
							}
							// Any hit on a tool slot requests a redraw, even when the press
							// changed nothing.
							update_toolset = true;
							break;
						}

						is = is_on_instrument(f.x, f.y);
						if (is != -1) {
							// Re-pressing the active slot skips reselection but still resets the
							// tool to pen and still sounds the instrument.
							if (is != active_instrument) {
								active_instrument = is;
								update_instrument = true;

								if (main.canvasView.in_play_mode())
									to_play_instrument();
							}
						}
						if (is != -1) {
							if (active_tool_index != 0) {
								set_active_tool_to_pen();
							}
						}

						if (is != -1) {
							// The slot index maps through instruments to a wavetable id.
							Instrument ins = main.audio.syn.wavetable.ins[instruments[is]];

							int np = main.canvasView.scale_pressure(pressure, true);
							send_instrument_sound(is, ins, np);

							touch_down_on_instrument = true;
						}
					}
				}
			}
			break;
			case MotionEvent.ACTION_MOVE:
				// When a press that began on an instrument slides above the strip, the press is
				// dropped and the remaining move handling for this event is skipped.
				if (touch_down_on_instrument) {
					final int pointerCount = event.getPointerCount();
					for (int i = 0; i < pointerCount; i++) {
						int id = event.getPointerId(i);
						PointF point = mActivePointers.get(id);
						if (point != null) {
							point.x = event.getX(i);
							point.y = event.getY(i);
							if (is_out_of_bound(point.y)) {
								touch_down_on_instrument = false;
								return false;
							}
						}
					}
				}
				// Runs while a center press or a long click is pending, using the first pointer
				// tracked in mActivePointers.
				if (click_pending != Global.TapState.Off || longclick_pending != Global.TapState.Off) {
					final int pointerCount = event.getPointerCount();

					for (int i = 0; i < pointerCount; i++) {
						int id = event.getPointerId(i);
						PointF point = mActivePointers.get(id);

						if (point == null) {
							continue;
						}

						point.x = event.getX(i);
						point.y = event.getY(i);

						if (click_pending != Global.TapState.Off) {
							// Move only blocks play/stop at lift; the tempo keeps following the
							// finger in both Wait and Move.
							if (Math.abs(point.x - drag_x) > move_threshold)
								click_pending = Global.TapState.Move;
							// The tempo is sent to the canvas view and synced only when the dial
							// value differs from tempo_r.
							to_set_tempo_r = get_drag_value(point.x, point.y);
							if (tempo_r != to_set_tempo_r) {
								main.canvasView.set_tempo(to_set_tempo_r);
								main.network_manager.sync_command("SETTEMPO:" + to_set_tempo_r);
								update_center = true;
							}
						} else if (longclick_pending != Global.TapState.Off) {
							// Moving off the eraser slot, or off the pressed instrument slot,
							// cancels the pending long click.
							if (longclick_id == 11) {
								if (is_on_tool(event.getX(i), event.getY(i)) != 1) {
									mHandler.removeMessages(LONGCLICK_MSG);
									longclick_pending = Global.TapState.Off;
								}
							} else if (longclick_id >= 0 && longclick_id < n_ins) {
								if (is_on_instrument(event.getX(i), event.getY(i)) != longclick_id) {
									mHandler.removeMessages(LONGCLICK_MSG);
									longclick_pending = Global.TapState.Off;
								}
							}
						}
					}
				}
				break;
			// The release state is cleared only once no tracked pointer remains; with a single
			// tracked pointer that happens on its own lift.
			case MotionEvent.ACTION_UP: {

				PointF f = new PointF();
				f.x = event.getX(pointerIndex);
				f.y = event.getY(pointerIndex);

				mActivePointers.remove(pointerId);

				if (mActivePointers.size() == 0) {
					// Still Wait means the press was lifted inside the tap window without a
					// sideways drag, so it toggles playback.
					if (click_pending == Global.TapState.Wait) {
						mHandler.removeMessages(TIMEOUT_MSG);
						if (!is_playing)
							play();
						else
							stop();
					}
					click_pending = Global.TapState.Off;
					if (longclick_pending == Global.TapState.Wait)
						mHandler.removeMessages(LONGCLICK_MSG);
					longclick_pending = Global.TapState.Off;
					touch_down_on_instrument = false;

					// Releases the tied note that a pitched instrument press left sounding.
					if (last_ins != null) {
						main.audio.syn.send_tied_note_off(last_ins_id, last_ins.ref);
						last_ins = null;
					}

					// The live drag value becomes the committed tempo only here, at the end of the
					// gesture.
					if (to_set_tempo_r != tempo_r)
						tempo_r = to_set_tempo_r;
					return false;
				}
			}
			break;
		}

		return true;
	}

	/**
	 * is_playing is set before the sequencer call and rolled back if seq.play reports failure; the
	 * center is marked for redraw only on success.
	 */
	public void play() {

		is_playing = true;
		main.canvasView.set_tempo(tempo_r);

		if (!main.audio.seq.play(play_all))
			is_playing = false;
		else {
			update_center = true;
		}
	}

	/**
	 * Both branches stop the sequencer; the cursor is left in place only when cursor mode is on
	 * and a play cursor is set.
	 */
	public void stop() {

		is_playing = false;

		if (main.audio.seq.cursor_mode && main.audio.seq.playCursor != -1) {
			main.audio.seq.stop();
		} else {
			main.audio.seq.stop();
			main.canvasView.clear_cursor();
		}

		update_center = true;
	}

	/**
	 * The background must come first, since every later step paints over it.
	 */
	public void prepareBackground(Canvas canvas, Paint mPaint) {
		draw_background(canvas);
		draw_toolset(canvas, mPaint);
		draw_center(canvas, mPaint);
		draw_instruments(canvas, mPaint);
	}

	/**
	 * Its gray 0xFF292929 equals ARGB 41,41,41, which the draw methods use for inactive icons, so
	 * those icons show as dark cut-outs on the lighter panels.
	 */
	private void draw_background(Canvas canvas) {
		ShapeDrawable mDrawable = new ShapeDrawable(new RectShape());

		mDrawable.setBounds(0, y, width, y + height);
		mDrawable.getPaint().setColor(0xFF292929);

		mDrawable.draw(canvas);
	}

	/**
	 * All eight radii (x and y for each of four corners) get the same value cr.
	 */
	private void draw_curve_rectangle(Canvas canvas, int color, int x0, int y0, int x1, int y1, float cr) {

		float[] outerR = new float[8];
		for (int i = 0; i < 8; i++)
			outerR[i] = cr;

		ShapeDrawable mDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));

		mDrawable.setBounds(x0, y0, x1, y1);
		mDrawable.getPaint().setColor(color);

		mDrawable.draw(canvas);
	}

	/**
	 * Same rounded shape as draw_curve_rectangle, but stroked with line width lw instead of
	 * filled.
	 */
	private void draw_curve_rectangle_border(Canvas canvas, int color, int x0, int y0, int x1, int y1, float cr, float lw) {

		float[] outerR = new float[8];
		for (int i = 0; i < 8; i++)
			outerR[i] = cr;

		ShapeDrawable mDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));

		mDrawable.setBounds(x0, y0, x1, y1);
		mDrawable.getPaint().setColor(color);
		mDrawable.getPaint().setStyle(Paint.Style.STROKE);
		mDrawable.getPaint().setStrokeWidth(lw);

		mDrawable.draw(canvas);
		mDrawable.getPaint().setStyle(Paint.Style.FILL);
	}

	/**
	 * Clears the icon box to the strip gray, then paints the icon's alpha mask in white,
	 * vertically centered on the tool panel.
	 */
	private void draw_menu_button(Canvas canvas, Paint mPaint) {
		Bitmap m = menu_bm;
		float bw = m.getWidth();
		float bh = m.getHeight();

		float bx = menu_icon_x;
		float by = (y + toolset_y) + toolset_height / 2 - bh / 2;
		mPaint.setARGB(255, 41, 41, 41);
		canvas.drawRect(bx, by, bx + bw, by + bh, mPaint);
		mPaint.setARGB(255, 255, 255, 255);
		canvas.drawBitmap(m.extractAlpha(), bx, by, mPaint);
	}

	private void draw_back_button(Canvas canvas, Paint mPaint) {
		Bitmap m = back_bm;
		float bw = m.getWidth();
		float bh = m.getHeight();

		float bx = menu_icon_x;
		float by = y + toolset_y + toolset_height / 2 - bh / 2;
		mPaint.setARGB(255, 41, 41, 41);
		canvas.drawRect(bx, by, bx + bw, by + bh, mPaint);
		mPaint.setARGB(255, 255, 255, 255);
		canvas.drawBitmap(m.extractAlpha(), bx, by, mPaint);
	}

	/**
	 * Draws a panel over the left 30 percent of the toolset width for the pen and eraser icons,
	 * plus a half-height panel from 36 to 98 percent, starting 40 percent down the band.
	 */
	private void draw_game_toolset(Canvas canvas, Paint mPaint) {
		int game_y = (int) (toolset_y + toolset_height * 0.4f);
		int tools_width = (int) (toolset_width * 0.3f);
		int game_x = (int) (toolset_x + toolset_width * 0.36f);
		int game_width = (int) (toolset_width * 0.62f);

		draw_menu_button(canvas, mPaint);

		draw_curve_rectangle(canvas, 0xFF666666, toolset_x, y + toolset_y, toolset_x + tools_width, y + toolset_y + toolset_height, toolset_icon_cr);

		draw_curve_rectangle(canvas, 0xFF666666, game_x, y + game_y, game_x + game_width, (y + game_y) + toolset_height / 2, toolset_icon_cr);

		draw_curve_rectangle(canvas, 0xFF666666, game_x, y + game_y, game_x + game_width, (y + game_y) + toolset_height / 2, toolset_icon_cr);

		int[] icons = new int[]{0, 1};
		for (int i = 0; i < icons.length; i++) {
			if (icons[i] == -1)
				continue;
			// Inactive icons in this row are tinted white only when their index equals
			// active_tool_index.
			if (active_tool_index == i)
				mPaint.setARGB(255, 255, 255, 255);
			else
				mPaint.setARGB(255, 41, 41, 41);
			canvas.drawBitmap(toolset_bm[icons[i]].extractAlpha(), toolset_icon_x0 + toolset_div * i, y + toolset_icon_y, mPaint);
		}

		update_toolset = false;
	}

	/**
	 * Tool slots below loop_id light up when active, while loop and play-all light up according to
	 * their own flags.
	 */
	private void draw_canvas_toolset(Canvas canvas, Paint mPaint) {
		draw_menu_button(canvas, mPaint);
		draw_curve_rectangle(canvas, 0xFF666666, toolset_x, y + toolset_y, toolset_x + toolset_width, y + toolset_y + toolset_height, toolset_icon_cr);
		int[] icons = new int[]{0, 1, 2, 3, 4, 5, 6};
		for (int i = 0; i < icons.length; i++) {
			if ((i < loop_id && active_tool_index == i)
					|| (i == loop_id && is_looping)
					|| (i == playall_id && play_all))
				mPaint.setARGB(255, 255, 255, 255);
			else
				mPaint.setARGB(255, 41, 41, 41);
			canvas.drawBitmap(toolset_bm[icons[i]].extractAlpha(), toolset_icon_x0 + toolset_div * i, y + toolset_icon_y, mPaint);
		}

		update_toolset = false;
	}

	/**
	 * Paints over the part of the panel between toolset_x and toolset_x_k, so the panel looks
	 * shifted 35 pixels right to match the _k icon layout.
	 */
	private void draw_keyboard_toolset(Canvas canvas, Paint mPaint) {
		draw_back_button(canvas, mPaint);

		mPaint.setARGB(255, 41, 41, 41);
		canvas.drawRect(toolset_x, y + toolset_y, toolset_x_k + toolset_icon_cr, y + toolset_y + toolset_height, mPaint);
		draw_curve_rectangle(canvas, 0xFF666666, toolset_x_k, y + toolset_y, toolset_x + toolset_width, y + toolset_y + toolset_height, toolset_icon_cr);
		int[] icons = new int[]{0, 7, 8, 9, 5, 6};
		for (int i = 0; i < icons.length; i++) {
			if ((i == 0 && is_recording) ||
					(i == 1 && play_metro) ||
					(i == 2 && is_keypad) ||
					(i == 3 && !is_keypad) ||
					(i == loop_id_k && is_looping) ||
					(i == playall_id_k && play_all))
				mPaint.setARGB(255, 255, 255, 255);
			else
				mPaint.setARGB(255, 41, 41, 41);
			canvas.drawBitmap(toolset_bm[icons[i]].extractAlpha(), toolset_icon_x0_k + toolset_div_k * i, y + toolset_icon_y, mPaint);
		}

		update_toolset = false;
	}

	private void draw_drumpad_toolset(Canvas canvas, Paint mPaint) {
		draw_back_button(canvas, mPaint);

		mPaint.setARGB(255, 41, 41, 41);
		canvas.drawRect(toolset_x, y + toolset_y, toolset_x_k + toolset_icon_cr, y + toolset_y + toolset_height, mPaint);
		draw_curve_rectangle(canvas, 0xFF666666, toolset_x_k, y + toolset_y, toolset_x + toolset_width, y + toolset_y + toolset_height, toolset_icon_cr);
		int[] icons = new int[]{0, 7, 8, 9, 5, 6};
		for (int i = 0; i < icons.length; i++) {
			// Slots 2 and 3 (keypad and keyboard) are skipped in Drumpad mode, leaving gaps in the
			// row.
			if (i == 2 || i == 3) continue;
			if ((i == 0 && is_recording) ||
					(i == 1 && play_metro) ||
					(i == 2 && is_keypad) ||
					(i == 3 && !is_keypad) ||
					(i == loop_id_k && is_looping) ||
					(i == playall_id_k && play_all))
				mPaint.setARGB(255, 255, 255, 255);
			else
				mPaint.setARGB(255, 41, 41, 41);
			canvas.drawBitmap(toolset_bm[icons[i]].extractAlpha(), toolset_icon_x0_k + toolset_div_k * i, y + toolset_icon_y, mPaint);
		}

		update_toolset = false;
	}

	public void draw_toolset(Canvas canvas, Paint mPaint) {
		if (toolset == Toolset.Canvas)
			draw_canvas_toolset(canvas, mPaint);
		else if (toolset == Toolset.Keyboard)
			draw_keyboard_toolset(canvas, mPaint);
		else if (toolset == Toolset.Drumpad)
			draw_drumpad_toolset(canvas, mPaint);
		else if (toolset == Toolset.Game)
			draw_game_toolset(canvas, mPaint);
	}

	/**
	 * Example at sr 1: toolset_icon_bx0 is 80-1+15 = 94, so slot 2 spans x 226 to 272 and y+24 to
	 * y+68.
	 */
	private RectF get_tool_bound(int n) {
		return new RectF(toolset_icon_bx0 + toolset_div * n, y + toolset_icon_by0,
				toolset_icon_bx0 + toolset_div * n + toolset_icon_bw, y + toolset_icon_by0 + toolset_icon_bh);
	}

	/**
	 * Mirrors the 35-pixel shift of toolset_x_k, with the wider 72-pixel step per slot at sr 1.
	 */
	private RectF get_tool_bound_k(int n) {
		return new RectF(toolset_icon_bx0 + 35 + toolset_div_k * n, y + toolset_icon_by0,
				toolset_icon_bx0 + 35 + toolset_div_k * n + toolset_icon_bw, y + toolset_icon_by0 + toolset_icon_bh);
	}

	/**
	 * Turns the finger angle around the dial center into a 0 to 1 tempo; a touch inside the inner
	 * radius returns the current value unchanged.
	 */
	private float get_drag_value(float mx, float my) {

		float cx = (width / 2);
		float cy = y + circle_sh;
		float drag_r = 0;

		double dist2 = (cx - mx) * (cx - mx) + (cy - my) * (cy - my);
		// Inner radius at sr 1 is 55-12-10 = 33 pixels.
		int t_dist2 = (circle_r - circle_d1 - circle_d2) * (circle_r - circle_d1 - circle_d2);

		if (dist2 < t_dist2) {
			return to_set_tempo_r;
		} else {
			// The mapping yields an angle in the range 90 to 450, measured clockwise on screen:
			// down is 90, left 180, up 270 and right 360.
			double degree = -Math.atan2((mx - cx), (my - cy)) * 180 / Math.PI;

			if (degree < 0) {
				degree = degree + 270 + 180;
			} else {
				degree = degree + 180 - 90;
			}

			// The arc runs clockwise from 148 through up to 392, for 244 degrees. The lower-left
			// gap clamps to 0 and the lower-right gap to full, so straight up gives (270-148)/244
			// = 0.5.
			if (90 <= degree && degree < oval_beg)
				degree = 0;
			else if (oval_beg <= degree && degree < 360)
				degree -= oval_beg;
			else if (degree < oval_end)
				degree -= oval_beg;
			else {
				degree = oval_area;
			}

			drag_r = (float) degree / oval_area;
		}

		return drag_r;

	}

	public void draw_center(Canvas canvas, Paint mPaint) {

		// Extra dark fill one pixel wider than the dial, used only when the canvas view has an
		// hscroll.
		if (main.canvasView.hscroll != null) {

			// fill center circle with a different color
			mPaint.setARGB(0xFF, 40, 40, 40);
			// drawCircle(float cx, float cy, float radius, Paint paint)
			canvas.drawCircle(width / 2, y + circle_sh, circle_r + 1, mPaint);
		}

		// draw outer solid circle
		mPaint.setARGB(0xFF, 102, 102, 102);
		// drawCircle(float cx, float cy, float radius, Paint paint)
		canvas.drawCircle(width / 2, y + circle_sh, circle_r, mPaint);

		// draw inner solid circle, leaving a ring of width d1
		int r = circle_r - circle_d1 - circle_d2 / 2;
		mPaint.setARGB(0xFF, 40, 40, 40);
		// At sr 1 the inner disc radius is 55-12 = 43. The style is set to FILL explicitly because
		// the shared paint may have been left in another style.
		r = circle_r - circle_d1;
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(width / 2, y + circle_sh, r, mPaint);

		if (!is_playing)
			draw_play_button(canvas, mPaint);
		else
			draw_stop_button(canvas, mPaint);

		update_center = false;
	}

	/**
	 * Fills the slots at random on first draw if no list was loaded; that needs inst_img, set
	 * during setup.
	 */
	public void draw_instruments(Canvas canvas, Paint mPaint) {

		if (instruments == null) {
			init_instruments();
		}

		int[] colors = new int[]{
				R.color.red, R.color.orange, R.color.yellow, R.color.grass,
				R.color.green, R.color.teal, R.color.blue, R.color.purple
		};

		for (int i = 0; i < n_ins; i++) {

			int bx = ins_icon_x0 + ins_div * i;

			// Each slot's color comes from its position, not from the instrument it holds.
			draw_curve_rectangle(canvas, this.main.getResources().getColor(colors[i]), bx, y + toolset_y, bx + ins_w, y + toolset_y + ins_w, 4);

			if (active_instrument == i) {
				// The active slot gets a white border 2*sr wide and a white icon; all others get
				// dark icons.
				draw_curve_rectangle_border(canvas, 0xFFFFFFFF, bx + 1, y + toolset_y + 1, bx + ins_w - 2, y + toolset_y + ins_w - 2, 4, (int) (sr * 2));
				mPaint.setARGB(255, 255, 255, 255);
			} else {
				mPaint.setARGB(255, 41, 41, 41);
			}
			canvas.drawBitmap(inst_bm[i].extractAlpha(), bx + ins_icon_x_offset, y + toolset_y + ins_icon_y_offset, mPaint);
		}

		update_instrument = false;
	}

	/**
	 * Matches the square slot drawn in draw_instruments exactly, so taps and visuals agree.
	 */
	private RectF get_instrument_bound(int i) {
		int bx = ins_icon_x0 + ins_div * i;
		return new RectF(bx, y + toolset_y, bx + ins_w, y + toolset_y + ins_w);
	}

	private void draw_icon() {

	}

	// handles tap timeout and longclick triggering events
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case TIMEOUT_MSG:
					// Only a still-waiting tap becomes Timeout; a press already in Move keeps that
					// state.
					if (click_pending == Global.TapState.Wait) {
						click_pending = Global.TapState.Timeout;
					}
					break;
				case LONGCLICK_MSG:
					// The eraser case resets the pending state itself; the instrument case leaves
					// it Wait until the final lift clears it.
					if (longclick_pending == Global.TapState.Wait) {
						if (longclick_id == 11) {
							main.canvasView.confirm_erase_all();
							longclick_pending = Global.TapState.Off;
						} else if (longclick_id >= 0 && longclick_id < n_ins) {
							if (main.canvasView.game_mode)
								to_select_instrument();
							else
								to_play_instrument();
						}
					}
					break;
				default:
					super.handleMessage(msg);
			}
		}
	};

	private void draw_play_button(Canvas canvas, Paint mPaint) {

		Path path;
		// ssr is truncated to an integer: sr 1 gives 1 and sr 1.5 gives 2. The whole triangle is
		// shifted down by 5*ssr.
		int ssr = (int) (1.8f * sr);
		mPaint.setARGB(0xFF, 255, 255, 255);

		path = new Path();
		path.moveTo(width / 2 - (ssr * 12) + 1, y + circle_sh - (ssr * 19) + 1 + ssr * 5);
		path.lineTo(width / 2 - (ssr * 12) + 1, y + circle_sh + (ssr * 8) - 1 + ssr * 5);
		path.lineTo(width / 2 + (ssr * 17) - 1, y + circle_sh - (ssr * 3) - 1 + ssr * 5);
		path.close();
		canvas.drawPath(path, mPaint);
	}

	private void draw_stop_button(Canvas canvas, Paint mPaint) {

		// At sr 1, ssr is 2 and the square is 36 pixels on a side, centered on the dial.
		int ssr = (int) (2 * sr);
		int ss = 18 * ssr;

		mPaint.setARGB(0xFF, 255, 255, 255);

		canvas.drawRect(
				width / 2 - ss / 2,
				y + circle_sh - ss / 2,
				width / 2 + ss / 2,
				y + circle_sh + ss / 2, mPaint);
	}

	/**
	 * Uses the first n_ins entries of the list, and ArrayList.get throws if the list holds fewer.
	 */
	public void load_instruments(ArrayList<Integer> ins_list) {
		instruments = new int[n_ins];
		inst_bm = new Bitmap[n_ins];

		for (int i = 0; i < n_ins; i++) {
			int ins_id = ins_list.get(i);
			set_instrument(i, ins_id);
		}
	}

	// init instrument array for bitmap loading
	private void init_instruments() {
		instruments = new int[n_ins];
		inst_bm = new Bitmap[n_ins];

		for (int i = 0; i < n_ins; i++) {
			int ins_id = rand.nextInt(inst_img.length);
			boolean done = true;
			for (int j = 0; j < i; j++) {
				if (ins_id == instruments[j]) {
					done = false;
					i--;
					break;
				}
			}

			if (done)
				set_instrument(i, ins_id);
		}
	}

	/**
	 * At sr 1 the asset is used at its own size; otherwise it is scaled to a 44*sr square with
	 * filtering. Both arrays must already be allocated.
	 */
	public void set_instrument(int id, int ins_id) {
		instruments[id] = ins_id;
		if (sr == 1)
			inst_bm[id] = getBitmapFromAsset(main, inst_img[instruments[id]]);
		else
			inst_bm[id] = Bitmap.createScaledBitmap(
					getBitmapFromAsset(main, inst_img[instruments[id]]), (int) (sr * 44), (int) (sr * 44), true);
	}

	/**
	 * Returns null if the asset cannot be opened or read, after logging the exception at verbose
	 * level.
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

	/**
	 * Sends the note-off for any remembered tied note so that it does not keep sounding when the
	 * view switches.
	 */
	private void clear_playing_note() {

		// stop any playing note
		if (last_ins != null) {
			main.audio.syn.send_tied_note_off(last_ins_id, last_ins.ref);
			last_ins = null;
		}
	}

	/**
	 * Releases the held note before the canvas view enters instrument play.
	 */
	private void to_play_instrument() {
		clear_playing_note();
		main.canvasView.to_play_instrument();
	}

	private void to_select_instrument() {
		clear_playing_note();
		main.canvasView.to_select_instrument_mini();
	}

}
