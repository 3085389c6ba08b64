/*
 * A full-screen custom view that draws into an off-screen bitmap kept in landscape size and tracks
 * touch pointers. onSizeChanged reads the display size, swaps it to landscape and allocates
 * mBitmap with its canvas. The first onDraw after that builds backBitmap through prepareBackground
 * and copies it into mBitmap; every later frame copies mBitmap to the screen and draws the top bar
 * over it. setup must receive the activity before the first size change or draw, because both
 * reach resources and the window manager through it.
 */
package com.soltalio.mp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.soltalio.mp.R;
import com.soltalio.mp.activity.template_activity;

import java.lang.reflect.Method;

public class _template_view extends View {
	private final static String TAG = "MP.ReviewView";
	
	private int screen_width;
	private int screen_height;
	
	private template_activity main;
	private float sr;
	private Bitmap mBitmap;
    private Bitmap backBitmap;
	private Canvas  mCanvas;
	private float whr;

	private Paint mPaint;
	private Paint aPaint;
	
	/**
	 * Stays false until prepareBackground succeeds; until then each onDraw retries it and returns
	 * without drawing while the screen size is still zero.
	 */
	private boolean init_drawing = false;
	
	private MediaPlayer m_player = new MediaPlayer();

	/**
	 * Last known position of each tracked pointer id, kept by onTouchEvent.
	 */
	private SparseArray<PointF> mActivePointers;
	
	private Bitmap frame_bitmap;
	
	public _template_view(Context context) {
		super(context);
		initGraphics(context);

        mPaint =  new Paint();
        mPaint.setAntiAlias(true);
        
        aPaint =  new Paint();
        aPaint.setAntiAlias(false);
        aPaint.setARGB(0xff, 0xff, 0xff, 0xff);

		initGraphics(context);
	}

	public void setup(template_activity main){
		this.main = main;
	}
	
	private void initGraphics(Context context){
		mActivePointers = new SparseArray<PointF>();
	}
	
	/**
	 * mBitmap is recycled without a null check, so this relies on onSizeChanged having run at
	 * least once.
	 */
	public void onDestroy(){
		recycle_bitmap();
		m_player.release();
	}
	
	private void recycle_bitmap(){
		mBitmap.recycle();
		if(backBitmap != null)	// made by the first draw
			backBitmap.recycle();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res = true;
		// A down records the pointer only when it is the sole pointer, so a second finger is never
		// tracked. Up, outside and cancel forget the pointer, and move updates the positions of
		// tracked ones. Only other actions return false, which reports them as unhandled.
		int pointerIndex = event.getActionIndex();
		int pointerId = event.getPointerId(pointerIndex);
		int maskedAction = event.getActionMasked();

		float mx, my;
		switch (maskedAction) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			PointF f = new PointF();
			f.x = event.getX(pointerIndex);
			f.y = event.getY(pointerIndex);
			if(event.getPointerCount() <= 1)
				mActivePointers.put(pointerId, f);
			break;
		}
		case MotionEvent.ACTION_UP: 
		case MotionEvent.ACTION_POINTER_UP: 
        case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_CANCEL: {
			PointF f = new PointF();
			f.x = event.getX(pointerIndex);
			f.y = event.getY(pointerIndex);

			mActivePointers.remove(pointerId);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			final int pointerCount = event.getPointerCount();
			for (int i = 0; i < pointerCount; i++) {
				PointF f = mActivePointers.get(event.getPointerId(i));
				// Pointers that were not recorded on down are skipped.
				if (f != null) {
					mx = f.x;
					my = f.y;
					f.x = event.getX(i);
					f.y = event.getY(i);
				}
			}
			break;
		}
		default:
			res = false;
			break;
		}
		return res;
	}

    /**
     * Returns false, drawing nothing, while either dimension is zero, as it is before
     * onSizeChanged; backBitmap is created once at the screen size and then reused.
     */
    private boolean prepareBackground(Canvas bitmapCanvas) {
    	boolean prepare_result = true;
    	if(screen_width != 0 && screen_height != 0){
	        if (backBitmap == null)
	        	backBitmap = Bitmap.createBitmap( 
	                    (int)Math.ceil(screen_width), 
	                    (int)Math.ceil(screen_height), 
	                    Bitmap.Config.RGB_565); 
	
	        prepare_canvas_pixmap(bitmapCanvas);

	        // Leaves the shared canvas aimed at mBitmap, so later drawing through it lands in the
	        // bitmap that onDraw shows.
	        bitmapCanvas.setBitmap(mBitmap);
    	}else{
    		prepare_result = false;
    	}
        
        return prepare_result;
    }
    
    /**
     * Draws the top bar and the main area into backBitmap, then copies the whole of it onto
     * mBitmap at the origin with the non-antialiased paint.
     */
    private void prepare_canvas_pixmap(Canvas bitmapCanvas){
        bitmapCanvas.setBitmap(backBitmap);
        draw_top_bar(bitmapCanvas);

        mPaint.setARGB(255, 0xe5, 0xe5, 0xe5);
    	draw_main_area(bitmapCanvas);

        bitmapCanvas.setBitmap(mBitmap);
        bitmapCanvas.drawBitmap(backBitmap, 0f, 0f, aPaint);
    }
    
    private void draw_main_area(Canvas bitmapCanvas){
    }
	
	private void draw_top_bar(Canvas mCanvas){
        mPaint.setARGB(255, 0xf9, 0xf9, 0xf9);
        mPaint.setARGB(255, 255, 255, 255);
        mPaint.setARGB(255, 71, 71, 71);

        mPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        
		// Reads the string through the activity, so setup must already have run.
		String text = main.getString(R.string.browse_title);
		float text_w = mPaint.measureText(text);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if(!init_drawing){
			if(prepareBackground(mCanvas)){
				init_drawing = true;
			}else{
				return;
			}
		}

		if (mBitmap != null){
	        canvas.drawBitmap(mBitmap, 0, 0, aPaint);
		}

        // Drawn straight onto the screen canvas every frame, on top of the copied bitmap.
        draw_top_bar(canvas);
	}
	
	private void allocateScreen(int screen_w, int screen_h){
		screen_width = screen_w;
		screen_height = screen_h;
	}
	
	/**
	 * Scales both axes by the same product of sr and sz, truncated to whole pixels.
	 */
	private Bitmap load_icon(int id, float sz){
        Bitmap ori_icon = BitmapFactory.decodeResource(main.getResources(), id);
        int icon_w = ori_icon.getWidth();
        int icon_h = ori_icon.getHeight();
        return Bitmap.createScaledBitmap(ori_icon, (int)(sr * sz * icon_w), (int)(sr * sz * icon_h), true);
	}
	
	/**
	 * Scales each axis by its own fraction of the decoded size; perc_x 0.5 on a 200-pixel-wide
	 * image gives 100.
	 */
	private Bitmap load_icon(int id, float perc_x, float perc_y){
        Bitmap ori_icon = BitmapFactory.decodeResource(main.getResources(), id);
        int icon_w = ori_icon.getWidth();
        int icon_h = ori_icon.getHeight();
        return Bitmap.createScaledBitmap(ori_icon, (int)(perc_x * icon_w), (int)(perc_y * icon_h), true);
	}

    @SuppressLint("NewApi")
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Zero when there is no bitmap yet, so the first call always allocates.
        int curW = mBitmap != null ? mBitmap.getWidth() : 0;
        int curH = mBitmap != null ? mBitmap.getHeight() : 0;
        Point real_size = getRealMetrics();
		Display display = main.getWindowManager().getDefaultDisplay(); 
		Point size = new Point();

		display.getSize(size);
		
		int screen_w, screen_h;
		// From API 19 the full display size from getRealMetrics is used; earlier versions use the
		// size reported by getSize.
		if (Build.VERSION.SDK_INT >= 19){
			screen_w = real_size.x;
			screen_h = real_size.y;
		}else{
			screen_w = size.x;
			screen_h = size.y;
		}
		
		// always keep the landscape orientation
		if(screen_h > screen_w){
			int t = screen_w;
			screen_w = screen_h;
			screen_h = t;
		}
		
        // Reallocates only when the landscape size changes. The old contents are copied to the
        // top-left corner, and the canvas is replaced before a redraw is requested. A portrait
        // report of 1080 × 1920 becomes 1920 × 1080.
        if ((curW != screen_w) || (curH != screen_h)) {
            allocateScreen(screen_w, screen_h);

            Bitmap mBitmap1 = Bitmap.createBitmap(screen_w, screen_h, Bitmap.Config.RGB_565);
            Canvas mCanvas1 = new Canvas();
            
            mCanvas1.setBitmap(mBitmap1);
            
            if (mBitmap != null)
            	mCanvas1.drawBitmap(mBitmap, 0, 0, null);
            
            mBitmap = mBitmap1;
            mCanvas = mCanvas1;
            invalidate();
        }
    }

	@SuppressLint("NewApi")
	private Point getRealMetrics() {
		int widthPixels, heightPixels;
		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= 17) { // need JELLY_BEAN_MR1 to have this method, SDK 17
			DisplayMetrics realMetrics = new DisplayMetrics();
			display.getRealMetrics(realMetrics);
			widthPixels = realMetrics.widthPixels;
			heightPixels = realMetrics.heightPixels;
		} else if (Build.VERSION.SDK_INT >= 14){ // need ICE_CREAM_SANDWICH to have this method, SDK 14
			try {
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				widthPixels = (Integer) mGetRawW.invoke(display);
				heightPixels = (Integer) mGetRawH.invoke(display);
			} catch (Exception e) {
				widthPixels = display.getWidth();
				heightPixels = display.getHeight();
				Log.e("Display Info", "Couldn't use reflection to get the real display metrics.");
			}
		}else{
			widthPixels = display.getWidth();
			heightPixels = display.getHeight();
		}

		return new Point(widthPixels, heightPixels);
	}

}
