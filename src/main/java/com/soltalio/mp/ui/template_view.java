/*
 * A full-screen panel drawn as a white rectangle over the caller's canvas and closed by a touch
 * outside its bounds. setup places it at the origin with the given screen size, draw paints it and
 * clears update, and onTouchEvent hides it on a single-finger press outside it. That press also
 * sets switch_menu when is_inbound of main.canvasView.menu accepts the point.
 */
package com.soltalio.mp.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.soltalio.mp.activity.MainActivity;

public class template_view {
	
	private MainActivity main;
	
	public boolean visible = false;
	
	private int x;
	private int y;
	private int width;
	private int height;
	
	public RectF update_rect = null;
	public boolean update = false;
	public boolean switch_menu = false;

	private int screen_width;
	private int screen_height;
	
	private SparseArray<PointF> mActivePointers = new SparseArray<PointF>();
	
	public void setup(MainActivity main, int screen_width, int screen_height){
		this.main = main;
		this.x = 0;
		this.y = 0;
		this.width = screen_width;
		this.height = screen_height;
	}

	public void draw(Canvas mCanvas, Paint mPaint){
        mPaint.setARGB(255, 255, 255, 255);
        mCanvas.drawRect(x, y, x + width, y + height, mPaint);
        update = false;
	}
	
	/**
	 * The left and right edges count as inside, but the bottom edge at y + height does not.
	 */
	private boolean is_inbound(float mx, float my){
		if(x <= mx && mx <= (x + width))
			if(y <= my && my < (y + height))
				return true;
		
		return false;
	}
	
	/**
	 * Always returns true; only down and up are handled, and up just forgets the pointer.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean res = true;
		int pointerIndex = event.getActionIndex();
		int pointerId = event.getPointerId(pointerIndex);
		int maskedAction = event.getActionMasked();

		switch (maskedAction) {
		case MotionEvent.ACTION_DOWN: {
			PointF f = new PointF();
			f.x = event.getX(pointerIndex);
			f.y = event.getY(pointerIndex);

			if(event.getPointerCount() == 1)
				mActivePointers.put(pointerId, f);
			
			// a touch outside of this view closes it
			if(event.getPointerCount() == 1)
				if(!is_inbound(f.x, f.y)){
					visible = false;
					if(main.canvasView.menu.is_inbound(f.x, f.y))
						switch_menu = true;
				}
			
			break;
		}
		case MotionEvent.ACTION_UP: {
			PointF f = new PointF();
			f.x = event.getX(pointerIndex);
			f.y = event.getY(pointerIndex);
			
			mActivePointers.remove(pointerId);
			break;
		}
		}
		return res;
	}

}
