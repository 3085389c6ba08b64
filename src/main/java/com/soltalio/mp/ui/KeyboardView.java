/*
 * Draws and drives an on-screen music keyboard that sits just above a toolbar at the bottom of the
 * screen. It turns multi-touch input into tied note-on and note-off calls on the synthesizer, and
 * into score grid notes while the sequencer plays with recording on. setup fixes the panel's place
 * from the screen size. set_instrument and set_keyboard_type then lay out the keys, either as a
 * row of equal pads, one per score row, or as a piano whose white and black keys span the
 * instrument's pitch range. Touch handling keeps the ids of held keys in active_keys and queues
 * their bounds in update_rect so the caller can redraw those areas with draw.
 */
package com.soltalio.mp.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.soltalio.mp.R;
import com.soltalio.mp.activity.MainActivity;
import com.soltalio.mp.synthesizer.Instrument;

import java.util.ArrayList;

public class KeyboardView {
	private static final String TAG = "MP.KeyboardView";
	private MainActivity main;
	
	private final boolean showDebug = false;
	/**
	 * Panel bounds in screen pixels, set by setup; is_inbound tests touches against them.
	 */
	public int x, y, width, height;
	private int left_margin;
	private int top_margin;
	private int key_width;
	private int key_height;
	private int key_div;
	private int bkey_width;
	private int bkey_height;	
	private int screen_width;
	private int screen_height;
	private int toolbar_height;
	public boolean visible=false;
	/**
	 * Bounds of keys whose pressed state changed, filled by redraw_key_id; nothing in this class
	 * empties it, so the caller does.
	 */
	public ArrayList<RectF> update_rect = new ArrayList<RectF>();
	public boolean update=false;
	public boolean switch_menu=false;
	/**
	 * Number of key slots across the width: n in keypad mode, the count of white keys in piano
	 * mode.
	 */
	private int keys_page;
	private int inst_id;
	private int color_id;
	private ArrayList<Key>keys;
	/**
	 * Held key ids, one entry per pointer, so an id can appear twice when two fingers press one
	 * key; note-off waits until no entry for that key remains.
	 */
	private ArrayList<Integer> active_keys = new ArrayList<Integer>();
	public int n;
	private boolean is_keypad = true;
	
	/**
	 * RoundRectShape radii: the first four values (top corners) are zero, so only the bottom
	 * corners are rounded.
	 */
	private float[] outerR_white = 	{0, 0, 0, 0, 10, 10, 10, 10};
	private float[] outerR_black = 	{0, 0, 0, 0, 6,6,6,6};

	private float[] outerR = {0,0,0,0,4,4,4,4};

	private Bitmap fillBMP = null;	
	private BitmapShader fillBMPshader = null;
	
	/**
	 * Layout ratios: the panel takes 45% of the screen height, key_div_r is the gap share of each
	 * key slot, black keys are 57% as tall and 60% as wide as white keys, and shift_r sets the
	 * sideways nudge of black keys.
	 */
	private float keyboard_r=0.45f;
	private float top_margin_r=0.5f;
	private float key_div_r=0.035f;
	private float black_height_r=0.57f;
	private float black_width_r=0.6f;
	private float shift_r=0.03f;
	public KeyboardView(){
	}
	
	/**
	 * Must run before set_instrument, since the layout reads height, y and main. Example: a
	 * 1080-pixel-high screen with a 120-pixel toolbar gives height 486 and y = 1080-120-486 = 474.
	 */
	public void setup(MainActivity main, int screen_w, int screen_h, int toolbar_h){
		this.main = main;
		screen_width = screen_w;
		screen_height = screen_h;
		toolbar_height = toolbar_h;
		
		x=0;			
		width = screen_width;
		height = (int)(screen_height*this.keyboard_r);
		y = screen_height-toolbar_height-height;
		
		// Tiled in both directions; drawKey paints it over keys that have no score row while
		// recording.
		fillBMP = BitmapFactory.decodeResource(main.getResources(), R.drawable.pattern);
		fillBMPshader = new BitmapShader(fillBMP, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);		
	}
	
	public void set_instrument(int inst_id, int color_id, int n){
		this.inst_id=inst_id;
		this.color_id=color_id;
		// keys_page starts at n even in piano mode; allocate_keys then replaces it with the
		// white-key count.
		this.keys_page=n;
		this.n=n;
		
		allocateScreen();
	}
	
	public void set_keyboard_type(boolean is_keypad){
		this.is_keypad=is_keypad;
		// Switching back to pads must restore keys_page, because the piano layout overwrote it
		// with the white-key count.
		if(is_keypad)
			this.keys_page=this.n;
		allocateScreen();
	}
	/**
	 * Splits the width into keys_page equal slots, each a 3.5% gap plus a key, and centres the row
	 * on the pixels lost to truncation. Example: width 1080 and 12 keys give div 90, key_div 3,
	 * key_width 86 and left_margin 0.5*(1080-12*89) = 6.
	 */
	private void allocateScreen(){
		top_margin=0;
		key_height=height-top_margin;
		bkey_height = (int)(key_height * black_height_r);
		float div = (float)screen_width/keys_page;
		key_div = (int)(key_div_r*div);
		key_width = (int)((1.f-key_div_r)*div); 
		bkey_width = (int)(key_width*black_width_r);
		left_margin = (int)(0.5f*(screen_width-(keys_page*(key_div+key_width))));
		
		if(is_keypad){
			initKeys_white(keys_page);
		}
		else{
			allocate_keys();
		}
	}
	
	private void allocate_keys(){
		Instrument ins = main.audio.syn.wavetable.ins[inst_id];
		
		// Row n-1 gives the lowest pitch and row 0 the highest, both shifted by ins.ref-60.
		int start_pitch = main.canvasView.score.get_map_pitch(n-1)+ins.ref-60;
		int end_pitch = main.canvasView.score.get_map_pitch(0)+ins.ref-60;

		// A black end pitch is widened by one semitone outward, so the piano starts and ends on
		// white keys.
		int first_white_note=-1;
		if(is_white_key(start_pitch))
			first_white_note = start_pitch;
		else
			first_white_note = start_pitch-1;
		
		int last_white_note=-1;	
		if(is_white_key(end_pitch))
			last_white_note = end_pitch;
		else
			last_white_note = end_pitch+1;		
				
		int cnt=0;
		
		// Example: the range 60..72 holds 8 white keys. The slot geometry is then recomputed for
		// this count.
		for(int i=first_white_note; i<=last_white_note;i++){
			if(is_white_key(i))
				cnt++;
		} 
		this.keys_page=cnt;
				
		float div = (float)screen_width/keys_page;
		key_div = (int)(key_div_r*div);
		key_width = (int)((1.f-key_div_r)*div); 
		bkey_width = (int)(key_width*black_width_r);
		left_margin = (int)(0.5f*(screen_width-(keys_page*(key_div+key_width))));
	
		initKeys(first_white_note, keys_page);
		
	}
	
	/**
	 * True for pitch classes 0, 2, 4, 5, 7, 9 and 11 of a C-based octave.
	 */
	private boolean is_white_key(int pitch){
		if(pitch%12==0  || 
		   pitch%12==2  || 
		   pitch%12==4  || 
		   pitch%12==5  || 
		   pitch%12==7  || 
		   pitch%12==9  || 
		   pitch%12==11)
			return true;
			
		return false;
	}
	/**
	 * White keys with a black key one semitone below: D, E, G, A, B.
	 */
	private boolean hasLeftBlackKey(int pitch){
		if(		   
				   pitch%12==2  || 
				   pitch%12==4  || 				  
				   pitch%12==7  || 
				   pitch%12==9  || 
				   pitch%12==11)
					return true;
		return false;
	}
	/**
	 * White keys with a black key one semitone above: C, D, F, G, A.
	 */
	private boolean hasRightBlackKey(int pitch){
		if(pitch%12==0  || 
				   pitch%12==2  || 
				   
				   pitch%12==5  || 
				   pitch%12==7  || 
				   pitch%12==9 )
					return true;
				return false;
	}
	private void initKeys_white(int keys_page){
		keys = new ArrayList<Key>();
		Instrument ins = main.audio.syn.wavetable.ins[inst_id];
		
		
		for(int i=0; i<keys_page; i++){
			// Pad i from the left plays row keys_page-i-1, so the leftmost pad is the bottom row.
			int pitch = main.canvasView.score.get_map_pitch(keys_page-i-1)+ins.ref-60;			
			
			keys.add(new Key(i, pitch, false));
			
			// Each touch area reaches half a gap past both sides of its pad, so each pad's area
			// ends where the next begins and there is no dead zone.
			float x0 = left_margin+(key_div+key_width)*i-key_div/2;
			float y0 = y+top_margin;
			keys.get(i).areaf = new RectF(x0, y0, x0+key_width+key_div, y0+key_height);
			
		}
	}

	/**
	 * Builds keys in rising semitone order, so a key's list index equals its pitch minus
	 * init_pitch. black holds 100 for a white key, or -1, 0 or 1 as the shift of a black key. xs
	 * holds the white slot the key belongs to. The extra pass adds only a trailing black key above
	 * the last white key.
	 */
	private void initKeys(int first_white_note, int keys_page){
		
		int pitch = first_white_note;		 		 
		
		// A black key just below the first white key is included and becomes index 0.
		int init_pitch = hasLeftBlackKey(pitch)?first_white_note-1:first_white_note; 
		
		keys = new ArrayList<Key>();
		
		ArrayList<Integer> black = new ArrayList<Integer>();
		ArrayList<Integer> xs = new ArrayList<Integer>();
		for(int i=0; i<keys_page+1; i++){
			if(hasLeftBlackKey(pitch)){				
				xs.add(i);
				// Shifts: C# and F# lean left, G# stays centred, D# and A# lean right.
				if(pitch%12==2 || pitch%12==7)
					black.add(-1);
				else if(pitch%12==9)
					black.add(0);
				else if(pitch%12==4 || pitch%12==11)				
					black.add(1);
			}
			if(i!=keys_page){
				xs.add(i);
				black.add(100);	
			}
			
			// Steps two semitones past a black key, so the loop visits only white pitches.
			pitch = pitch+(hasRightBlackKey(pitch)?2:1);
		}
		// Keys whose pitch has_pitch accepts are numbered 0, 1, 2, ... in rising pitch; the rest
		// are numbered from n upward, beyond every row. Touch code maps that number to score row
		// n-number-1.
		int cnt=0, cnt_invalid=n;
		for(int i=0; i<black.size(); i++){
			boolean has_pitch = main.canvasView.score.has_pitch(init_pitch+i, inst_id);
			keys.add(new Key(i, has_pitch?cnt++:cnt_invalid++, init_pitch+i, black.get(i)!=100, has_pitch));
		}
		for(int i=0; i<black.size(); i++){
			if(keys.get(i).black){
				// Centres the black key on the edge before white slot xs, then shifts it. Example:
				// left_margin 6, key_div 3, key_width 86, bkey_width 51, xs 1, shift -1: startX =
				// 10.5+86-1-25 = 70.5, minus 2.58 gives x 67.
				float offset = left_margin+(key_div*(xs.get(i)+0.5f));
				float startX = offset+xs.get(i)*key_width-key_div/2-bkey_width/2;
				float shiftStep = key_width*shift_r;
				int x = (int)(startX+black.get(i)*shiftStep);
				keys.get(i).area0 = new Rect(x, y+top_margin, x+bkey_width, y+top_margin+bkey_height);						
			}
		
		}
		// Runs after the black pass because it reads the black rectangles. Each white key gets a
		// top strip (area0) narrowed to stop at its black neighbours and a full-width lower part
		// (area1) below the black keys, so the areas do not overlap.
		for(int i=0; i<black.size(); i++){
			if(!keys.get(i).black){
				
				Key k_left = i==0?null:keys.get(i-1);
				Key k_right = i==black.size()-1?null:keys.get(i+1);
				int x0=-1, x1=-1;
				if(k_left!=null && k_left.black){
					x0 = k_left.area0.right;					
				}
				else{
					float offset = left_margin+(key_div*(xs.get(i)+0.5f));
					x0 = (int)(offset+xs.get(i)*key_width);
				}
				if(k_right!=null && k_right.black){
					x1 = k_right.area0.left;
				}
				else{
					float offset = left_margin+(key_div*(xs.get(i)+0.5f));
					x1 = (int)(offset+(xs.get(i)+1)*key_width);
				}
				
				keys.get(i).area0 = new Rect(x0, y+top_margin, x1, y+top_margin+bkey_height);	
								
				float offset = left_margin+(key_div*(xs.get(i)+0.5f));
				int x = (int)(offset+xs.get(i)*key_width);
				keys.get(i).area1 = new Rect(x, y+top_margin+bkey_height, x+key_width, y+top_margin+key_height);				
			}
		}
		
		
	}
	
	/**
	 * Dims everything from the screen top to the panel bottom with translucent black, then draws
	 * each key, pressed if its id is held.
	 */
	public void draw(Canvas canvas, Paint mPaint){			
		mPaint.setARGB(95, 0, 0, 0);
		canvas.drawRect(0,0, screen_width, y+height, mPaint);					
							
		for(Key k:keys){
			if(is_keypad)
				drawSimpleKey(canvas, k, active_keys.contains(k.id));
			else
				drawKey(canvas, k, active_keys.contains(k.id));
		}
				
		update=false;
	}
	
	/**
	 * For hangable instruments, copies each held valid key's value in note_map from column last_gx
	 * to column gx, and refreshes the canvas once if any note was added.
	 */
	public void record(int gx, int last_gx){
		Instrument ins = main.audio.syn.wavetable.ins[inst_id];
		if(ins.isHangable){
			boolean flag=false;
			for(int kid:active_keys){
				if(!keys.get(kid).valid)
					continue;
				// Row mirrors the key number: number 0, the lowest pitch, is row n-1.
				int gy = n-keys.get(kid).vid-1;	
				if(main.canvasView.score.note_map[color_id][last_gx][gy]!=0){
					main.canvasView.score.add_grid(color_id, main.audio.syn.wavetable.ins[inst_id], new Point(gx,gy), main.canvasView.score.note_map[color_id][last_gx][gy], false, true);
					flag=true;
				}
					
			}	
			if(flag)
				main.canvasView.update_canvas();
		}		
	}
	
	/**
	 * The pad is drawn inset by half a gap on each side and shaded by its row's gradient; a held
	 * pad gets a translucent grey layer.
	 */
	private void drawSimpleKey(Canvas canvas, Key k, boolean active){
		ShapeDrawable round_rect = new ShapeDrawable(new RoundRectShape(outerR_white, null, null));
		round_rect.setBounds(new Rect((int)k.areaf.left+key_div/2, (int)k.areaf.top, (int)k.areaf.right-key_div/2, (int)k.areaf.bottom));
		int gradient = main.canvasView.get_gradient(keys_page-k.id-1);
		round_rect.getPaint().setARGB(229, gradient, gradient, gradient);
		round_rect.draw(canvas);
		
		if(active){
			round_rect.getPaint().setARGB(127, 127, 127, 127);
			round_rect.draw(canvas);
		}
		
		
	}
	
	private void drawKey(Canvas canvas, Key k, boolean active){				
		boolean valid = true;
		// While recording, keys with no score row show as pressed grey, hatched with the pattern.
		if(main.canvasView.toolbar.is_recording && !k.valid){
			active=true;
			valid = false;
		}
			
		if(k.black){
			ShapeDrawable round_rect = new ShapeDrawable(new RoundRectShape(outerR_black, null, null));
			round_rect.setBounds(k.area0);
			round_rect.getPaint().setColor(active?0xffBFBFBF:0xff000000);
			if(!valid)
				round_rect.getPaint().setShader(fillBMPshader);
			round_rect.draw(canvas);
		}
		else{
			// A white key is drawn in two parts: a square top strip and a lower block with rounded
			// bottom corners.
			ShapeDrawable round_rect = new ShapeDrawable(new RectShape());
			round_rect.setBounds(k.area0);
			round_rect.getPaint().setColor(active?0xffBFBFBF:0xffffffff);
			if(!valid)
				round_rect.getPaint().setShader(fillBMPshader);
			round_rect.draw(canvas);			
						
			round_rect = new ShapeDrawable(new RoundRectShape(outerR_white, null, null));
			round_rect.setBounds(k.area1);
			round_rect.getPaint().setColor(active?0xffBFBFBF:0xffffffff);			
			if(!valid)
				round_rect.getPaint().setShader(fillBMPshader);
			round_rect.draw(canvas);
		}
	}
	
	/**
	 * Right edge inclusive, bottom edge exclusive.
	 */
	private boolean is_inbound(float mx, float my){
		return	x<=mx&&mx<=x+width &&
				y<=my&&my<y+height;
	}
	
	/**
	 * Hides the panel, silences every tied note of the instrument and forgets held keys.
	 */
	public void end_keyboard(){
		visible = false;
		main.audio.syn.send_all_tied_note_off(inst_id);	
		active_keys.clear();
	}
	
	/**
	 * Last position of each pointer id, so ACTION_MOVE can find the key a pointer has just left.
	 */
	private SparseArray<PointF> mActivePointers = new SparseArray<PointF>();
	public boolean onTouchEvent(MotionEvent event){	
		int pointerIndex = event.getActionIndex();
		int pointerId = event.getPointerId(pointerIndex);
		int maskedAction = event.getActionMasked();
		
		switch (maskedAction) {

    		case MotionEvent.ACTION_DOWN: 
    		case MotionEvent.ACTION_POINTER_DOWN: {
        		PointF f = new PointF();
        		f.x = event.getX(pointerIndex);
        		f.y = event.getY(pointerIndex);
        		
        		float pressure = event.getPressure(pointerIndex);
				int np = main.canvasView.scale_pressure(pressure, true);        		
        		
        		mActivePointers.put(pointerId, f);
        		// A touch outside the panel closes the keyboard instead of playing.
        		if(!is_inbound(f.x, f.y)){
        			end_keyboard();
        		}
        		else{
        			int kid = isOnKey(f.x, f.y);

            		if(kid!=-1){
            			// Only the first pointer on a key sends note-on; another pointer on it
            			// just adds one more entry below.
            			if(!active_keys.contains(kid)){
            				redraw_key_id(kid);
            				if(kid!=-1){
	            				main.audio.syn.send_tied_note_on(inst_id, keys.get(kid).pitch, np);
	            				/* --- record add by touch ----*/
	            				if(main.audio.seq.isPlaying && main.canvasView.toolbar.is_recording){
		            				if(keys.get(kid).valid){
		            					// The note lands in the play cursor's column, truncated to
		            					// an int.
		            					int gx = (int)main.audio.seq.playCursor;
		            					int gy = n-keys.get(kid).vid-1;
		            					main.canvasView.score.add_grid(color_id, main.audio.syn.wavetable.ins[inst_id], new Point(gx,gy), np, true, true);

		            					main.canvasView.update_canvas();			                						
		            				}
	            				}	
            				}
            			}
            			active_keys.add(kid);
            		}	
        		}        		
        		        		
            	break;
        	}

	        case MotionEvent.ACTION_MOVE: {        		
        		int size = event.getPointerCount();
        		for(int i=0; i<size;i++){
        			PointF point = mActivePointers.get(event.getPointerId(i));
        			if(point!=null){
        				// The key under the old position is found before the point is overwritten.
        				int old_kid = isOnKey(point.x, point.y);
        				point.x = event.getX(i);
                		point.y = event.getY(i);
                		
                		float pressure = event.getPressure(i);
        				int np = main.canvasView.scale_pressure(pressure, true);             		
        				
                		int kid = isOnKey(point.x, point.y);        				
                		
                		if(active_keys.contains(old_kid)){
	                		
	                		if(kid!=old_kid){
	                			boolean flag=false;
	                			// The new key is already held by another pointer, so it must not
	                			// get a second note-on.
	                			if(active_keys.contains(kid))
	                				flag=true;
	                			
	                			// Sliding off every key drops the entry; sliding onto a key
	                			// replaces the first matching entry in place.
	                			if(kid==-1)
	                				active_keys.remove(Integer.valueOf(old_kid));
	                			else
	                				active_keys.set(active_keys.indexOf(old_kid), kid);
	                			
	                			redraw_key_id(kid);
	                			redraw_key_id(old_kid);	                			
	                			if(old_kid!=-1 && !active_keys.contains(old_kid)){
	                				main.audio.syn.send_tied_note_off(inst_id, keys.get(old_kid).pitch);
	                			}
	                			if(kid!=-1 && !flag){
	                				int pitch = keys.get(kid).pitch;
	                				main.audio.syn.send_tied_note_on(inst_id, pitch, np);
	                				/* --- record add by touch ----*/
			            			if(main.audio.seq.isPlaying && main.canvasView.toolbar.is_recording){
			            				if(keys.get(kid).valid){
			            					int gx = (int)main.audio.seq.playCursor;
			            					int gy = n-keys.get(kid).vid-1;
			            					main.canvasView.score.add_grid(color_id, main.audio.syn.wavetable.ins[inst_id], new Point(gx,gy), np, true, true);
	
			            					main.canvasView.update_canvas();			                						
			            				}
			            			}
	                			}
	                		}		      
                		}		
        				else{
        					// A pointer that was not on a held key starts a note when it moves
        					// onto a free key.
        					if(kid!=-1){
            					if(!active_keys.contains(kid)){
            					
            					
            						redraw_key_id(kid);
            						int pitch = keys.get(kid).pitch;
    								main.audio.syn.send_tied_note_on(inst_id, pitch, np);
    								/* --- record add by touch ----*/
			            			if(main.audio.seq.isPlaying && main.canvasView.toolbar.is_recording){			            				
		            					int gx = (int)main.audio.seq.playCursor;
		            					int gy = n-keys.get(kid).vid-1;
		            					main.canvasView.score.add_grid(color_id, main.audio.syn.wavetable.ins[inst_id], new Point(gx,gy), np, true, true);
	
		            					main.canvasView.update_canvas();				            				
			            			}
            					}
            					active_keys.add(kid);
            				}		
        				}
        			}
        		}      		
        		
            	break;
	        }

    		// Silences everything, queues redraws of held keys and forgets all pointers.
    		case MotionEvent.ACTION_CANCEL: {
    			main.audio.syn.send_all_tied_note_off(inst_id);
    			for(int kid:active_keys) redraw_key_id(kid);
    			active_keys.clear();
    			mActivePointers.clear();
    			break;
    		}
    		case MotionEvent.ACTION_UP: 
    		case MotionEvent.ACTION_POINTER_UP: {
        		PointF f = new PointF();
        		f.x = event.getX(pointerIndex);
        		f.y = event.getY(pointerIndex);
        		mActivePointers.remove(pointerId);
        		// Releases the key under the lifted pointer, removing one entry; note-off is sent
        		// only when no other pointer still holds it.
        		int id = active_keys.indexOf(isOnKey(f.x, f.y));
        		if(id!=-1){
        			int kid = active_keys.remove(id);
        			redraw_key_id(kid);
        			if(kid!=-1){
	        			if(!active_keys.contains(kid)){	        				
	        				main.audio.syn.send_tied_note_off(inst_id, keys.get(kid).pitch);
	        			}
        			}
            	}        		
        		
        		break;
        	}   

        }     			
		
		return true;
	}
	
	private void redraw_key_id(int kid){
		if(kid!=-1)
			update_rect.add(new RectF(getBound(kid)));
	}
	/**
	 * A white piano key's bounds are the union of its two parts.
	 */
	private RectF getBound(int key_id){
		if(key_id==-1)
			return null;
		Key k = keys.get(key_id);
		
		if(is_keypad){
			return k.areaf;			
		}
		else{
			if(k.black)
				return new RectF(k.area0);
			else{		
				Rect rect = new Rect(k.area0);
				rect.union(k.area1);
				return new RectF(rect);
			}
		}
	}
	/**
	 * Returns the first key in list order that holds the point, or -1. In piano mode coordinates
	 * are truncated to ints. While recording, a key with no score row reports -1, so it neither
	 * sounds nor records.
	 */
	private int isOnKey(float mx, float my){		
		for(Key k:keys){
			if(is_keypad){
				if(k.areaf.contains(mx, my))
					return k.id;
			}
			else{
				if(k.area0.contains((int)mx, (int)my) || (!k.black && k.area1.contains((int)mx, (int)my))){
					return (k.valid || !main.canvasView.toolbar.is_recording)?k.id:-1;
				}
			}
		}		
		
		return -1;
	}

}
