/*
 * Shows an instrument picker panel below the menu bar: a grid of instrument icons grouped by
 * category at the top, and a row of colored toolbar slots at the bottom. setup must run first, and
 * set_inst_img must supply icon asset paths before anything is drawn. The panel is painted once
 * into an offscreen bitmap. Later changes are queued in update_item as either "category,item" or a
 * slot index, and draw repaints only those entries, while update_rect collects the screen regions
 * that changed. Touch drags either assign a list instrument to a slot or swap two slots. On
 * release the toolbar is updated, the command is sent through the network manager, and a fading
 * label animation starts on the affected slot.
 */
package com.soltalio.mp.ui;

import android.content.Context;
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
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.soltalio.mp.R;
import com.soltalio.mp.activity.MainActivity;
import com.soltalio.mp.synthesizer.Instrument;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

public class InstrumentBox {
	private static final String TAG = "MP.InstrumentBox";
	private MainActivity main;
	private Canvas mCanvas;
	private Paint bPaint;
	/**
	 * Panel origin. After allocate_screen, y equals the menu height, and every vertical position
	 * below is offset by it.
	 */
	private int x,y;
	private int width,height;
	public boolean visible=false;
	private int screen_width, screen_height;
	/**
	 * Geometry of the bottom slot row, scaled by sr from a 1280-pixel-wide reference layout.
	 */
	private int ins_block_x0, ins_block_y0, ins_block_x_offset, ins_block_y_offset, ins_w, ins_r,ins_div; 
	
	private int ins_list_cdiv; //category div
	private int ins_list_div; // div
	private int ins_list_vdiv; // vertical div
	private int ins_list_x0,ins_list_y0;
	private int ins_list_item_offset,ins_list_label_y;
    private int ins_n_per_column,ins_list_margin,ins_list_x_offset;
    private int ins_item_x_offset;
    private int ins_item_y_offset;
    private int ins_item_width,ins_item_height;
    private int ins_label_font_size;
    private int ins_category_font_size;
    private Random rand = new Random();
	/**
	 * Screen regions this class marks as changed. Nothing here removes entries, so whoever reads
	 * them must clear the list.
	 */
	public ArrayList<RectF> update_rect=new ArrayList<RectF>();
	/**
	 * Redraw queue drained by draw. A string containing a comma is "category,item" in the list;
	 * any other string is a toolbar slot index.
	 */
	public ArrayList<String> update_item=new ArrayList<String>();
	private int[] category_x;
	/**
	 * draw resets this to false after each frame.
	 */
	public boolean update=false;
	/**
	 * Set when a tap outside the panel lands on the menu.
	 */
	public boolean switch_menu=false;
	private int inst_n;
	/**
	 * Set whenever a drop changes which instrument a toolbar slot holds.
	 */
	public boolean update_instrument=false;
	/**
	 * Icon caches indexed by instrument id and filled lazily by get_inst_bitmap; allocate_screen
	 * sizes them to inst_n.
	 */
	private Bitmap[] inst_bm_44, inst_bm_75, inst_bm_100;
	public String[] inst_img_44, inst_img_75, inst_img_100;
	/**
	 * True once backBitmap holds a full drawing. ACTION_CANCEL clears it to force a complete
	 * repaint.
	 */
	private boolean init_drawing=false;
	private Bitmap backBitmap;
	/**
	 * None means no drag. Sel_Inst means a toolbar slot is being dragged. Ins_List means an
	 * instrument from the category list is being dragged.
	 */
	public enum DragState {
		None,Sel_Inst,Ins_List
	}
	private DragState drag_state=DragState.None;
	/**
	 * In Ins_List this is the category index; in Sel_Inst it is the dragged toolbar slot.
	 */
	private int drag_item=-1;	
	/**
	 * Index of the dragged item within its category; used only in Ins_List.
	 */
	private int drag_item_a=-1;
	/**
	 * The ghost icon's offset is now_drag minus start_drag. last_drag keeps the previous position
	 * so the old ghost area can be invalidated.
	 */
	private PointF start_drag,now_drag,last_drag;
	/**
	 * In Ins_List this is the slot under the pointer, or -1. In Sel_Inst it is a flag: 1 means the
	 * pointer is off every slot, so the ghost icon is drawn.
	 */
	private int preview_sel_ins=-1;
	/**
	 * Slot that would swap with drag_item if the drag were released now, or -1.
	 */
	private int preview_switch_ins=-1;
	/**
	 * Frame count of the slot label fade. Alpha is 255*sqrt(count/48), so a count of 48 gives 255
	 * and a count of 12 gives 127.
	 */
	private int animation_step=48;
	/**
	 * Width scale against 1280 pixels; for example, a 1920-wide screen gives 1.5.
	 */
	private float sr=1.0f;
	/**
	 * Widest list label seen so far plus ins_list_x_offset. It only grows, and it widens every hit
	 * box in get_item_bound.
	 */
	private float max_instrument_label_width=0;
	private boolean create_touch_sound=false;
	/**
	 * Pitched instrument whose tied note is currently sounding. It is kept so that release, cancel
	 * or moving off the item can send the matching note off.
	 */
	private Instrument last_ins;
	private int last_ins_id,last_vol;
	/**
	 * Holds only the pointer recorded on a single-finger ACTION_DOWN. ACTION_MOVE updates those
	 * PointF objects in place.
	 */
	private SparseArray<PointF> mActivePointers = new SparseArray<PointF>();	
	/**
	 * One color per toolbar slot, indexed by slot number. Its length also sizes the animation
	 * counters.
	 */
	private int[] colors=new int[]{R.color.red,R.color.orange,R.color.yellow,R.color.grass,R.color.green,R.color.teal,R.color.blue,R.color.purple};
	/**
	 * Remaining animation frames per slot; zero means idle.
	 */
	private int[] ins_animation_count=new int[colors.length];
	public InstrumentBox() {
		for (int i=0;i<colors.length;i++)
			ins_animation_count[i]=0;
		// Short instrument names in each category. They must match the wavetable's names, because
		// lookups go through get_instrument_id and get_instrument_name.
		categories=new String[]{"Wind","String","Rock","Percussion","Keyboard"};
		instrument_list=new String[][]{{"flute","clarinette","flugel","trumpet","tuba","saxo","didjeridu"},
			            {"violin","cello","mando","banjo","acguit2"},
			            {"basse","guit2","guitshort","guit","guitmute"},
			            {"african","arabic","electronic","jazzrock","southamerican","kalimba","marimba"},
			            {"piano","harpsichord","harmonium"}};

	}
	private String[] categories;
	private String[][] instrument_list;
	/**
	 * Must be called before draw or onTouchEvent. inst_n sets the size of the icon caches, which
	 * are indexed by instrument id.
	 */
	public void setup(MainActivity main,int screen_width,int screen_height,int menu_height,int inst_n){
		this.main=main;
		this.screen_width=screen_width;
		this.screen_height=screen_height;
		sr=1.0f*screen_width/1280;
		this.inst_n=inst_n;
		allocate_screen(menu_height);
	}
	/**
	 * Fills the space below the menu and derives every layout constant. All pixel values are
	 * reference sizes multiplied by sr.
	 */
	private void allocate_screen(int menu_height){
		x=0;
		y=menu_height;
		width=screen_width;
		height=screen_height-menu_height;
		
		//calculate
		ins_category_font_size=(int) (width*0.021875);
		ins_label_font_size=(int) (width*0.0140625);
		ins_block_x0=(int) (sr*58);
		ins_block_y0=(int) (sr*600);
		ins_block_x_offset=(int) (sr*12);
		ins_block_y_offset=(int) (sr*12);
		// Slots are 123 pixels wide, spaced 149 apart, which leaves a 26-pixel gap at sr 1.
		ins_div=(int) (sr*149);
		ins_w=(int) (sr*123);
		ins_r=(int) (sr*12);
		this.inst_bm_44=new Bitmap[inst_n];
		this.inst_bm_75=new Bitmap[inst_n];
		this.inst_bm_100=new Bitmap[inst_n];
		// Items fill columns of four, so a category with more than four items gets a second
		// column.
		ins_n_per_column=4;
		ins_list_margin=ins_block_x0;
		ins_list_x0=ins_list_margin;
		ins_list_div=(int) (sr*124);
		ins_list_cdiv=(int) (sr*146);
		ins_list_vdiv=(int) (sr*114);
		ins_list_x_offset=(int) (10.0f*sr);
		ins_list_y0=(int) (90.0f*sr);
		ins_list_label_y=(int) (36.0f*sr);
		ins_list_item_offset=(int) (96.0f*sr);
		ins_item_x_offset=(int) (-8.0f*sr);
		ins_item_y_offset=(int) (0.0f*sr);
		ins_item_width=(int)(100.0f*sr);
		ins_item_height=(int)(100.0f*sr);
	    int n=categories.length;
	    category_x = new int[n];
	    // Each category starts ins_list_cdiv after the previous one, plus one more column width if
	    // the previous category had a second column. The first two gaps are pulled in by 16. At sr
	    // 1 this gives 58, 312, 566, 836 and 1106.
	    category_x[0]=ins_list_margin;
		for (int i=1;i<n;i++){
			category_x[i]=category_x[i-1]+ins_list_cdiv+(instrument_list[i-1].length>ins_n_per_column?ins_list_div:0);
			if (i<=2) category_x[i]-=(int) (sr*16);
		}
	}
	
    /**
     * Returns false until setup has supplied a screen size. The bitmap is created only once, but
     * the canvas and paint are rebuilt and kept for the incremental redraws in draw. The panel is
     * painted white before the list and the slots.
     */
    private boolean prepare_background() {
        if (screen_width==0 || screen_height==0) return false;
        if (backBitmap==null) backBitmap = Bitmap.createBitmap(screen_width, screen_height, Bitmap.Config.RGB_565);
         // create a canvas drawing into the background bitmap
        mCanvas = new Canvas(backBitmap);
		// set up the background paint
		bPaint = new Paint();
		bPaint.setAntiAlias(true);
		bPaint.setARGB(255,255,255,255);
		
		// set background
		mCanvas.drawRect(x, y, x+width, y+height, bPaint);
        draw_instrument_list(mCanvas, bPaint);
        draw_bottom(mCanvas, bPaint);
        return true;
    }
    /**
     * Queued items are painted into backBitmap, so they persist. The ghost icon is drawn directly
     * on the target canvas, so it lasts only one frame.
     */
    public void draw(Canvas canvas,Paint mPaint) {
    	if (!init_drawing) {
    		if (prepare_background())
    			init_drawing=true;
    		else
    			return;
    	}
    	// Entries are drained in order, so later entries paint over earlier ones within one frame.
    	while (!update_item.isEmpty()){
    		String item=update_item.remove(0);
    		if (item.contains(",")){ //instrument list
    			String[] token=item.split(",");
    			draw_instrument_list_item(mCanvas,bPaint,Integer.parseInt(token[0]),Integer.parseInt(token[1]));
    		}else{ //bottom icon
        		draw_bottom_ins_block(mCanvas, bPaint, Integer.parseInt(item));
    		}
    	}
    	canvas.drawBitmap(backBitmap, 0.0f,0.0f,mPaint);
    	// A list drag shows its ghost only while it is not over a slot, because the hovered slot
    	// already previews the instrument. A slot drag shows its ghost, centered 50 pixels from
    	// the pointer, only while it is off every slot.
    	if (drag_state==DragState.Ins_List && preview_sel_ins==-1){
    		draw_dragged_ins(canvas,mPaint,now_drag.x-start_drag.x,now_drag.y-start_drag.y);
    	}else if (drag_state==DragState.Sel_Inst && preview_sel_ins==1){
    		draw_dragged_sel_ins(canvas,mPaint,now_drag.x-50,now_drag.y-50);
    	}
    	update=false;
	}
	/**
	 * The icon is reduced to its alpha mask, so it is painted in the paint's translucent grey.
	 */
	private void draw_dragged_sel_ins(Canvas canvas, Paint mPaint, float x, float y) {
		int inst_id=main.canvasView.toolbar.instruments[drag_item];
	    mPaint.setARGB(178,183,183,183);
		Bitmap bitmap=get_inst_bitmap(inst_id,100);
	    canvas.drawBitmap(bitmap.extractAlpha(), x,y, mPaint);
	}
	private void draw_dragged_ins(Canvas canvas, Paint mPaint, float x, float y) {
		// Shifts the item's own bound by the drag offset, so the ghost starts exactly over the
		// item.
		Rect bound=get_item_bound(drag_item,drag_item_a);
		int inst_id=main.audio.syn.wavetable.get_instrument_id(instrument_list[drag_item][drag_item_a]);
	    mPaint.setARGB(178,183,183,183);
		Bitmap bitmap=get_inst_bitmap(inst_id,100);
	    canvas.drawBitmap(bitmap.extractAlpha(), bound.left+x,bound.top+y, mPaint);
	}
	private void draw_left(Canvas canvas,Paint mPaint) {
		
	}
	private void draw_instrument_category_labels(Canvas canvas,Paint mPaint){
		mPaint.setTextAlign(Paint.Align.LEFT);
		mPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD));
		mPaint.setTextSize(ins_category_font_size);
		mPaint.setARGB(255, 63, 63, 63);
		for (int i=0;i<categories.length;i++)
			canvas.drawText(categories[i], category_x[i], y+ins_list_label_y+26, mPaint);
	}
	/**
	 * Clears the item's bound to white first, so redrawing it does not stack on the old pixels. An
	 * instrument on a toolbar slot takes that slot's color, darkened to 0.9 for the icon and 0.6
	 * for the label. The item being dragged is shown lighter.
	 */
	private void draw_instrument_list_item(Canvas canvas,Paint mPaint,int i,int j){
		Rect bound=get_item_bound(i,j);
	    mPaint.setARGB(255,255,255,255);
		canvas.drawRect(bound, mPaint);

		int inst_id=main.audio.syn.wavetable.get_instrument_id(instrument_list[i][j]);
		int on_toolbar = main.canvasView.toolbar.on_toolbar(inst_id);
		// Row and column inside the category. The second column of the first two categories is
		// nudged 8 pixels left; get_item_bound applies the same nudge.
		int r=j % ins_n_per_column, c=j/ins_n_per_column;
		int o=(i<2 && c==1)?-8:0;
		
		Bitmap bitmap=get_inst_bitmap(inst_id, 75);
		if (bitmap!=null){
		    if (on_toolbar!=-1) set_color(mPaint,main.getResources().getColor(colors[on_toolbar]),0.9f);
		    else if (drag_state==DragState.Ins_List && i==drag_item && j==drag_item_a) mPaint.setARGB(178,183,183,183);
		    else mPaint.setARGB(178,102,102,102);
			canvas.drawBitmap(bitmap.extractAlpha(), category_x[i]+ins_list_div*c+ins_list_x_offset+o, y+ins_list_y0+ins_list_vdiv*r, mPaint);
		}
	    if (on_toolbar!=-1) set_color(mPaint,main.getResources().getColor(colors[on_toolbar]),0.6f);
	    else if (drag_state==DragState.Ins_List && i==drag_item && j==drag_item_a) mPaint.setARGB(255,183,183,183);
	    else mPaint.setARGB(255,163,163,163);
		mPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.NORMAL));
		mPaint.setTextSize(ins_label_font_size);
		String label=main.audio.syn.wavetable.get_instrument_display_name(instrument_list[i][j]);
		canvas.drawText(label,category_x[i]+ins_list_div*c+ins_list_x_offset+o, y+ins_list_y0+ins_list_vdiv*r+ins_list_item_offset, mPaint);
		// Because get_item_bound uses this width, hit boxes become wider after the first full list
		// draw.
		if (mPaint.measureText(label)+ins_list_x_offset>max_instrument_label_width){
			max_instrument_label_width=mPaint.measureText(label)+ins_list_x_offset;
		}
	}
	private void draw_instrument_list(Canvas canvas,Paint mPaint){
		draw_instrument_category_labels(canvas,mPaint);
		for (int i=0;i<categories.length;i++){
			for (int j=0;j<instrument_list[i].length;j++)
				draw_instrument_list_item(canvas,mPaint,i,j);
		}
	}
	/**
	 * Scales red, green and blue while keeping alpha; for example, 200 at ratio 0.6 becomes 120.
	 */
	private void set_color(Paint mPaint,int color,float ratio){
		int  r=Color.red(color);
		int  g=Color.green(color);
		int  b=Color.blue(color);
		int  a=Color.alpha(color);
		mPaint.setARGB(a,(int) (r*ratio),(int) (g*ratio),(int) (b*ratio));
		
	}

	private void draw_bottom(Canvas canvas,Paint mPaint){
		for (int i=0; i<main.canvasView.toolbar.n_ins;i++){
			draw_bottom_ins_block(canvas,mPaint,i);
		}
	}
	/**
	 * At sr 1 the asset is used as is. Otherwise it is rescaled, so a 100-pixel icon at sr 1.5
	 * becomes 150 pixels.
	 */
	private Bitmap load_icon(String filename){
		Bitmap icon;
		if (sr==1.0f){
			icon = getBitmapFromAsset(main,filename);
		} else {
			Bitmap ic = getBitmapFromAsset(main,filename);
			int width=ic.getWidth();
			int height=ic.getHeight();
			icon = Bitmap.createScaledBitmap(ic, (int) (sr*width) , (int) (sr*height), true);
	    }
		return icon;
	}
	/**
	 * Loads each size on first use and caches it by instrument id. Only sizes 44, 75 and 100 are
	 * handled; any other size returns null.
	 */
	private Bitmap get_inst_bitmap(int inst_id,int size){
		Bitmap bitmap=null;
		if (size==100){
			if (inst_bm_100[inst_id]==null){
				inst_bm_100[inst_id]=load_icon(inst_img_100[inst_id]);
			}
			bitmap=inst_bm_100[inst_id];
		}else if (size==75){
			if (inst_bm_75[inst_id]==null){
				inst_bm_75[inst_id]=load_icon(inst_img_75[inst_id]);
			}
			bitmap=inst_bm_75[inst_id];
		}else if (size==44){
			if (inst_bm_44[inst_id]==null)
				inst_bm_44[inst_id]=load_icon(inst_img_44[inst_id]);
			bitmap=inst_bm_44[inst_id];
		}
		return bitmap;
	}
	/**
	 * Chooses which instrument slot n shows. During a list drag over the slot, it previews the
	 * dragged instrument. As a pending swap target, it shows the dragged slot's instrument. As the
	 * dragged slot with a swap pending, it shows the target's instrument. Otherwise it shows its
	 * own instrument.
	 */
	private void draw_bottom_ins_block(Canvas canvas,Paint mPaint,int n){
		int x=ins_block_x0+ins_div*n;
		draw_curve_rectangle(canvas,main.getResources().getColor(colors[n]),x,y+ins_block_y0,x+ins_w,y+ins_block_y0+ins_w,ins_r);
		
		int inst_id;
		boolean icon_fade;
		boolean highlight;
		if (drag_state==DragState.Ins_List && this.preview_sel_ins==n){
			highlight=true;
			icon_fade=false;
			inst_id=main.audio.syn.wavetable.get_instrument_id(instrument_list[drag_item][drag_item_a]);
		}else if (drag_state==DragState.Sel_Inst && this.preview_switch_ins==n){
			highlight=true;
			icon_fade=false;
			inst_id=main.canvasView.toolbar.instruments[drag_item];
		}else if (drag_state==DragState.Sel_Inst && this.drag_item==n && preview_switch_ins!=-1){ // selected instrument being switched
			highlight=true;
			icon_fade=false;
			inst_id=main.canvasView.toolbar.instruments[preview_switch_ins];
		}else{ // normal
			// The dragged slot itself is highlighted. While the sequencer plays, a slot whose
			// notes are absent from the score is faded.
			highlight=(drag_state==DragState.Sel_Inst && this.drag_item==n);
			inst_id=main.canvasView.toolbar.instruments[n];
			icon_fade=(!main.audio.seq.isPlaying || main.canvasView.score.notes.has_instrument(n))?false:true;
		}

		// draw icons
		Bitmap bitmap=get_inst_bitmap(inst_id,100);
		if (bitmap!=null){
		    mPaint.setARGB(255,41,41,41);
			canvas.drawBitmap(bitmap.extractAlpha(), x+ins_block_x_offset, y+ins_block_y0+ins_block_y_offset, mPaint);
		}
		// add rectangle
		if (highlight)
			draw_curve_rectangle(canvas,Color.argb(178,255,255,255),x,y+ins_block_y0,x+ins_w,y+ins_block_y0+ins_w,ins_r);
		else if (icon_fade){
			draw_curve_rectangle(canvas,Color.argb(178,215,215,215),x,y+ins_block_y0,x+ins_w,y+ins_block_y0+ins_w,ins_r);
		}
		// draw text animation
		boolean has_animation=(ins_animation_count[n]!=0);
		if (has_animation){
			mPaint.setTextSize(ins_label_font_size);
		    mPaint.setARGB((int) (255.0*Math.sqrt(1.0*ins_animation_count[n]/animation_step)),255,255,255);
			String label=main.audio.syn.wavetable.get_instrument_display_name(inst_id);
			float label_width=mPaint.measureText(label);
			canvas.drawText(label, (ins_w/2)+x-label_width/2, y+ins_block_y0+(ins_w/2)+9, mPaint);
		}
	}
    
    /**
     * Logs any IOException and returns null in that case.
     */
    public Bitmap getBitmapFromAsset(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();
        Bitmap bitmap = null;
        try {
            InputStream istr = assetManager.open(filePath);            
	        bitmap = BitmapFactory.decodeStream(istr);
	        istr.close();
        } catch (IOException e) {
            Log.v(TAG,e.toString());
        }
        return bitmap;
    }
    
	/**
	 * Eight equal radii round all four corners on both axes. The null inset gives a filled shape.
	 */
	private void draw_curve_rectangle(Canvas canvas,int color,float left,float top,float right,float bottom,float r){
		float[] outerR = new float[8] ;
		for (int i=0; i<8;i++) outerR[i]=r;
        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        ShapeDrawable d = new ShapeDrawable(rr);
        d.setBounds((int) left, (int) top, (int) right, (int) bottom);
        d.getPaint().setColor(color);
        d.draw(canvas);
	}
	
	private boolean is_inbound(float mx, float my){
		// The bottom edge is excluded while the right edge is included.
		return x<=mx && mx<=x+width && y<=my && my<y+height;
	}
	/**
	 * Decrements each running counter and queues its slot for a redraw at the new alpha. The
	 * caller is expected to repeat this per frame while has_active_animation is true.
	 */
	public void do_animation(){
		for (int i=0;i<colors.length;i++){
			if (ins_animation_count[i]!=0){
				ins_animation_count[i]--;
				update_item.add(Integer.toString(i));
				update_rect.add(new RectF(get_sel_item_bound(i)));
			}
		}
	}
	public boolean has_active_animation(){
		for (int i=0;i<colors.length;i++)
			if (ins_animation_count[i]!=0) return true;
		return false;
	}
	/**
	 * Zeroes every running counter and marks those slot regions as changed.
	 */
	public void clear_animation(){
		for (int i=0;i<colors.length;i++)
			if (ins_animation_count[i]!=0) {
				ins_animation_count[i]=0;
				update_rect.add(new RectF(get_sel_item_bound(i)));
			}
	}
	/**
	 * Unpitched instruments play a random sample. Pitched ones start a tied note at their
	 * reference pitch and are remembered so it can be stopped later.
	 */
	private void send_instrument_sound(int inst_id,Instrument ins,int np){
		if (!ins.isPitch)
			main.audio.syn.send_note_on(inst_id,rand.nextInt(ins.samples.length),np);
		else{
			main.audio.syn.send_tied_note_on(inst_id,ins.ref,np);
			last_ins=ins;
			last_ins_id=inst_id;
			last_vol=np;
		}
	}

	/**
	 * Always returns true, so every event is consumed.
	 */
	public boolean onTouchEvent(MotionEvent event){
		// Touch previews sound only while the sequencer is stopped.
		create_touch_sound=!main.audio.seq.isPlaying;
		PointF f;
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        int maskedAction = event.getActionMasked();
        switch (maskedAction) {
        case MotionEvent.ACTION_DOWN: { //0
            f = new PointF();
            f.x = event.getX(pointerIndex);
            f.y = event.getY(pointerIndex);
            float pressure = event.getPressure(pointerIndex);
            if (event.getPointerCount()==1) mActivePointers.put(pointerId, f);
            if (event.getPointerCount()==1){
            	if (is_inbound(f.x,f.y)){
            		// A press must land on the slot square itself (tight bound). A drop accepts
            		// the gap around it and everything down to the screen bottom.
            		int si=down_on_selected_instrument(f.x,f.y);
                	if (si!=-1){
            			// drag selected instrument
                		int inst_id=main.canvasView.toolbar.instruments[si];
            			Instrument ins=main.audio.syn.wavetable.ins[inst_id];
            			// Pressure of 0.3 or more gives full volume 255; pressure of 0.15 gives
            			// 127.
            			int np=(pressure>=0.3f)?255:(int) (pressure/0.3f*255.0f);
            			if (create_touch_sound) send_instrument_sound(inst_id,ins,np);
                		drag_state=DragState.Sel_Inst;
                		drag_item=si;
                    	update_item.add(Integer.toString(si));
                    	update_rect.add(new RectF(get_sel_item_bound(drag_item)));
                		// All three refer to the PointF stored in mActivePointers, which
                		// ACTION_MOVE mutates. Slot-drag drawing reads only now_drag, which each
                		// move replaces with a new object.
                		now_drag=f;last_drag=f;start_drag=f;
                	}else{
                		// instrument list
            			Point item=on_instrument_list(f.x,f.y);
            			if (item!=null){ 
            				// instrument selected
            				int inst_id=main.audio.syn.wavetable.get_instrument_id(instrument_list[item.x][item.y]);
                			Instrument ins=main.audio.syn.wavetable.ins[inst_id];
                			int np=(pressure>=0.3f)?255:(int) (pressure/0.3f*255.0f);
                			if (create_touch_sound) send_instrument_sound(inst_id,ins,np);
            				drag_state=DragState.Ins_List;
            				drag_item=item.x;
            				drag_item_a=item.y;
            				// Copies are used so that the start point stays fixed while the stored
            				// pointer is mutated; the ghost's offset depends on it.
            				start_drag=new PointF(f.x,f.y);
                			last_drag=new PointF(f.x,f.y);
                			now_drag=new PointF(f.x,f.y);
            			}
            		}
            	}else{
            		// A tap outside the panel hides it and stops animations. A tap on the menu
            		// also asks for a menu switch.
            		visible=false;
            		clear_animation();
            		if (main.canvasView.menu.is_inbound(f.x,f.y))
            			switch_menu=true;
            	}
            }
            break;
        }
        case MotionEvent.ACTION_UP: { //1
            f = new PointF();
            f.x = event.getX(pointerIndex);
            f.y = event.getY(pointerIndex);
            mActivePointers.remove(pointerId);
            if (last_ins!=null){
				main.audio.syn.send_tied_note_off(last_ins_id, last_ins.ref);
				last_ins=null;
			}
            //check releasing state
            if (drag_state==DragState.Ins_List){
            	preview_sel_ins=-1;
            	int sel_ins=on_selected_instrument((int) f.x,(int) f.y);
            	int inst_id=main.audio.syn.wavetable.get_instrument_id(instrument_list[drag_item][drag_item_a]);
            	if (sel_ins!=-1){ // old instrument
        			Rect r=get_sel_item_bound(sel_ins);
        			int old_inst_id=main.canvasView.toolbar.instruments[sel_ins];
            		// store item from item list
        			Point oitem=find_on_instrument_list(old_inst_id);
        			if (oitem!=null){
        				update_item.add(oitem.x+","+oitem.y);
        				update_rect.add(new RectF(get_item_bound(oitem.x,oitem.y)));
        			}
        			main.network_manager.sync_command("SETINST:"+ sel_ins+":"+ inst_id+":"+old_inst_id);
                	main.canvasView.toolbar.set_instrument(sel_ins,inst_id);
                	update_instrument=true;
                	if (main.audio.seq.isPlaying) main.canvasView.score.update_notes_change_instrument(old_inst_id, inst_id, sel_ins);
                	// display: selected instrument
        			update_item.add(Integer.toString(sel_ins));
        			update_rect.add(new RectF(r));
        			ins_animation_count[sel_ins]=animation_step;
            	}
        		// The dragged instrument's list entry is redrawn in both cases: colored if it was
        		// assigned, or restored from its dragged grey.
        		Point nitem=find_on_instrument_list(inst_id);
        		if (nitem!=null){
        			update_item.add(nitem.x+","+nitem.y);
        			update_rect.add(new RectF(get_item_bound(nitem.x,nitem.y)));
        		}
        		last_drag=new PointF(now_drag.x,now_drag.y);
				Rect bound=get_item_bound(drag_item,drag_item_a);
		        update_item.add(drag_item+","+drag_item_a);
		    	// Invalidates the last ghost square, a fixed 100 pixels that is not scaled by sr.
		    	update_rect.add(new RectF(bound.left+last_drag.x-start_drag.x,bound.top+last_drag.y-start_drag.y,bound.left+last_drag.x-start_drag.x+100,bound.top+last_drag.y-start_drag.y+100));
        		drag_state=DragState.None;
            }else if (drag_state==DragState.Sel_Inst){
            	int sel_ins=on_selected_instrument((int) f.x,(int) f.y);
        		if (sel_ins!=-1){ // replaced instrument
        			int inst_id=main.canvasView.toolbar.instruments[drag_item];
        			if (sel_ins!=drag_item){
	        			int old_inst_id=main.canvasView.toolbar.instruments[sel_ins];
	            		// store item from item list
	        			Point oitem=find_on_instrument_list(old_inst_id);
	        			if (oitem!=null){
	        				update_item.add(oitem.x+","+oitem.y);
	        				update_rect.add(new RectF(get_item_bound(oitem.x,oitem.y)));
	        			}
	        			// display: selected instruments
	        			update_item.add(Integer.toString(sel_ins));
	        			update_rect.add(new RectF(get_sel_item_bound(sel_ins)));
	        			ins_animation_count[sel_ins]=animation_step;
	        			// switch instruments
	        			main.network_manager.sync_command("SWITCHINST:" + old_inst_id+":"+ sel_ins +":"+ inst_id+":"+drag_item);
	                	main.canvasView.toolbar.set_instrument(sel_ins,inst_id);
	                	main.canvasView.toolbar.set_instrument(drag_item,old_inst_id);
	                	update_instrument=true;
	                	if (main.audio.seq.isPlaying)
	                		main.canvasView.score.update_notes_switch_instrument(old_inst_id, sel_ins, inst_id, drag_item);
        			}
            		// empty item from item list
        			Point nitem=find_on_instrument_list(inst_id);
        			if (nitem!=null){
        				update_item.add(nitem.x+","+nitem.y);
        				update_rect.add(new RectF(get_item_bound(nitem.x,nitem.y)));
        			}
        		}
            	// display: old instrument in the toolbar
    			update_item.add(Integer.toString((drag_item)));
    			update_rect.add(new RectF(get_sel_item_bound(drag_item)));
    			ins_animation_count[drag_item]=animation_step;
            	// display: dragged instrument
        		last_drag=new PointF(now_drag.x,now_drag.y);
            	update_rect.add(new RectF(last_drag.x-50,last_drag.y-50,last_drag.x+50,last_drag.y+50));
            	preview_sel_ins = -1;
            	preview_switch_ins=-1;
        		drag_state=DragState.None;

            }
            break;
        }
        case MotionEvent.ACTION_POINTER_DOWN: { //5
        	break;
        }
        case MotionEvent.ACTION_POINTER_UP: { //6
        	break;
        }
        // Stops any tied note, ends the drag, and forces a full repaint of the background and the
        // whole screen on the next draw.
        case MotionEvent.ACTION_CANCEL: { 
        	if (last_ins!=null){
				main.audio.syn.send_tied_note_off(last_ins_id, last_ins.ref);
				last_ins=null;
			}
        	drag_state=DragState.None;
        	preview_sel_ins=-1;
        	preview_switch_ins=-1;
        	init_drawing=false;
        	update_rect.add(new RectF(0,0,screen_width,screen_height));
        	break;
        }
        case MotionEvent.ACTION_MOVE: { //2
        	// Moves matter only during a drag.
        	if (drag_state==DragState.None) break;
        	int pointerCount=event.getPointerCount();            	            	
        	for (int i=0;i<pointerCount;i++){
        		int id = event.getPointerId(i);
	          	// Only pointers recorded at ACTION_DOWN are followed.
	          	PointF point = mActivePointers.get(id);
	          	if (point!=null){
		          	point.x = event.getX(i); point.y = event.getY(i);
		          	
		          	if (drag_state==DragState.Ins_List){
		    	    	if (last_ins!=null) {
		    	            Point item=on_instrument_list(point.x,point.y);
		    	            // Sliding off the pressed list item stops its tied note.
		    	            if (item==null || item.x!=drag_item || item.y!=drag_item_a){
				            	main.audio.syn.send_tied_note_off(last_ins_id, last_ins.ref);
				            	last_ins=null;
		    	            }
		    	    	}
		            	int sel_ins=on_selected_instrument(point.x,point.y);
		            	// When the hovered slot changes, both the old slot (back to normal) and
		            	// the new one (showing the preview) are queued for redraw.
		            	if (sel_ins!=preview_sel_ins){
		            		if (preview_sel_ins!=-1){
			            		// store current selected instruments for redrawing
		            			update_item.add(Integer.toString(preview_sel_ins));
		            			update_rect.add(new RectF(get_sel_item_bound(preview_sel_ins)));		            		
		            		}
		            		preview_sel_ins=sel_ins;
		            		if (preview_sel_ins!=-1){
		            			update_item.add(Integer.toString(preview_sel_ins));
		            			update_rect.add(new RectF(get_sel_item_bound(preview_sel_ins)));
		            		}
		            	}
		            	// store current moving instruments for replacement
		            	last_drag=new PointF(now_drag.x,now_drag.y);
		            	now_drag=new PointF(point.x,point.y);
		            	Rect bound=get_item_bound(drag_item,drag_item_a);
				    	// Invalidates both the previous and the new ghost squares.
				    	update_rect.add(new RectF(bound.left+last_drag.x-start_drag.x,bound.top+last_drag.y-start_drag.y,bound.left+last_drag.x-start_drag.x+100,bound.top+last_drag.y-start_drag.y+100));
		        		update_rect.add(new RectF(bound.left+now_drag.x-start_drag.x,bound.top+now_drag.y-start_drag.y,bound.left+now_drag.x-start_drag.x+100,bound.top+now_drag.y-start_drag.y+100));
		            	                	
		            }else if (drag_state==DragState.Sel_Inst){
		    	    	int sel_ins=on_selected_instrument(point.x,point.y);
		    	    	// Moving off the dragged slot stops its tied note.
		    	    	if (last_ins!=null && sel_ins!=drag_item) {
		            		main.audio.syn.send_tied_note_off(last_ins_id, last_ins.ref);
		            		last_ins=null;
		    	    	}
		            	// The swap target changed, so both slots are restored from the preview.
		            	if (preview_switch_ins!=-1 && sel_ins!=preview_switch_ins){
		            		update_item.add(Integer.toString(preview_switch_ins));
		            		update_rect.add(new RectF(get_sel_item_bound(preview_switch_ins)));
		            		update_item.add(Integer.toString(drag_item));
		            		update_rect.add(new RectF(get_sel_item_bound(drag_item)));
		            		preview_switch_ins=-1;
		            	}
		            	// A new swap target makes both slots show each other's instrument.
		            	if (sel_ins!=-1 && sel_ins!=drag_item){ // switch two instruments
		            		update_item.add(Integer.toString(sel_ins));
		            		update_rect.add(new RectF(get_sel_item_bound(sel_ins)));
		            		update_item.add(Integer.toString(drag_item));
		            		update_rect.add(new RectF(get_sel_item_bound(drag_item)));

		            		preview_switch_ins=sel_ins;
		            	}
		            	// store the dragged items for redrawing
		            	last_drag=new PointF(now_drag.x,now_drag.y);
		            	now_drag=new PointF(point.x,point.y);
		            	update_rect.add(new RectF(last_drag.x-50,last_drag.y-50,last_drag.x+50,last_drag.y+50));
		            	// Here preview_sel_ins works only as the ghost-visibility flag read by
		            	// draw.
		            	if (sel_ins==-1){
		            		preview_sel_ins = 1;
		            		update_rect.add(new RectF(now_drag.x-50,now_drag.y-50,now_drag.x+50,now_drag.y+50));	
		            	}else preview_sel_ins=-1;
		            }
	          	}
        	}
        	break;
        }
    	default:
    	break;
        }
        return true;
	}

	/**
	 * Matches by short name and returns null for instruments that are not in any category.
	 */
	private Point find_on_instrument_list(int inst_id){
		String short_name=main.audio.syn.wavetable.get_instrument_name(inst_id);
		for (int i=0;i<categories.length;i++){
			for (int j=0;j<instrument_list[i].length;j++)
				if (instrument_list[i][j].equals(short_name)) return new Point(i,j);
		}
		return null;
	}
	private int on_selected_instrument(float mx, float my){
		for (int i=0;i<main.canvasView.toolbar.n_ins;i++){
			if (get_sel_item_bound(i).contains((int) mx,(int) my)) return i;
		}
		return -1;
	}
	private int down_on_selected_instrument(float mx, float my){
		for (int i=0;i<main.canvasView.toolbar.n_ins;i++){
			if (get_sel_item_tight_bound(i).contains((int) mx,(int) my)) return i;
		}
		return -1;
	}

	private Point on_instrument_list(float mx, float my){
		for (int i=0;i<categories.length;i++){
			for (int  j=0;j<instrument_list[i].length;j++){
				if (get_item_bound(i,j).contains((int) mx,(int) my)) return new Point(i,j);
			}
		}
		return null;
	}
	/**
	 * Widens the slot by half the gap on each side and extends it to the screen bottom. At sr 1,
	 * slot 0 spans x from 45 to 194.
	 */
	private Rect get_sel_item_bound(int i){
		int x=ins_block_x0+ins_div*i,div=ins_div-ins_w;
		return new Rect(x-div/2,y+ins_block_y0,x+ins_w+div/2,screen_height);
	}
	private Rect get_sel_item_tight_bound(int i){
		int x=ins_block_x0+ins_div*i;
		return new Rect(x,y+ins_block_y0,x+ins_w,y+ins_block_y0+ins_w);
	}
	private Rect get_item_bound(int i,int j){
		int r=j % ins_n_per_column, c=j/ins_n_per_column , o=(i<2 && c==1)?-8:0;
		int bx=category_x[i]+ins_list_div*c+ins_list_x_offset+ins_item_x_offset+o;
		int by=y+ins_list_y0+ins_list_vdiv*r+ins_item_y_offset;
		// The width is the larger of the item size and the widest label, plus one pixel to cover
		// the truncated float.
		return new Rect(
				bx,by,
				bx+(max_instrument_label_width>ins_item_width?((int) max_instrument_label_width)+1:ins_item_width),
				ins_item_height+by);
	}
	/**
	 * Replaces the path array for the given size. Sizes other than 44, 75 and 100 are ignored.
	 */
	public void set_inst_img(String[] filenames,int size) {
		if (size==44){
			this.inst_img_44=new String[filenames.length];
		}else if (size==75){
			this.inst_img_75=new String[filenames.length];
		}else if (size==100){
			this.inst_img_100=new String[filenames.length];
		}
		for (int i=0;i<filenames.length;i++){
			if (size==44) inst_img_44[i]=filenames[i];
			else if (size==75) inst_img_75[i]=filenames[i];
			else if (size==100) inst_img_100[i]=filenames[i];
		}
	}
	
}
