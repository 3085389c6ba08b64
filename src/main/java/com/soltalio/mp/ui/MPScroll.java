/*
 * Implements a horizontal scroll bar whose thumb covers value to value + largechange out of
 * maximum, drawn over a bitmap background. A single finger landing on the thumb's enlarged touch
 * area starts a drag. Each move converts the horizontal distance from the drag anchor into a value
 * change proportional to maximum / width, clamped to 0 through maximum - largechange, and raises
 * scroll_changed and update for the caller. onTouchEvent returns false when the gesture ends or
 * strays too far, so the caller can pass the touch on. setup must run before draw_scroll because
 * it loads the scaled background bitmap.
 */
package com.soltalio.mp.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.soltalio.mp.R;
import com.soltalio.mp.activity.MainActivity;
import com.soltalio.mp.util.Global;

public class MPScroll {
    private static final String TAG = "MP.Scroll";
    public enum ScrollType {
        Horizontal,
        Vertical,
    }

    private Global.TapState longclick_pending = Global.TapState.Off;
    private static final int LONGCLICK_MSG = 1;
    /**
     * Delay in milliseconds before the long-click message is delivered.
     */
    private static final int LONGCLICK_TIMEOUT_THRESHOLD = 600;

    private MainActivity main;

    public float x;
    public float y;
    public float width;
    public float height;

    /**
     * The value is the thumb start, largechange the thumb length and maximum the full range, so
     * valid values run from 0 to maximum - largechange.
     */
    public int value;
    public int largechange;
    public int maximum;

    public ScrollType type;

    /**
     * True while a drag is active; the thumb is drawn darker.
     */
    public boolean is_on_click;
    /**
     * Raised whenever a drag changes value; nothing in this class clears it.
     */
    public boolean scroll_changed;
    public boolean update;
    public RectF update_rect = null;

    public boolean show_menu;

    private Bitmap scroll_back_bitmap;

    private SparseArray<PointF> mActivePointers;

    /**
     * Drag anchor: the finger x and value when the drag began, reset whenever the value hits an
     * end.
     */
    private float init_touch_x;
    private int init_touch_val;

    private float scroll_corner_r;

    private float margin_h;
    private float margin_v;

    private float bar_y0;
    private float bar_y1;

    /**
     * The thumb's touch area reaches 5% of the height above the bar and 66% below it, which is
     * larger than the drawn thumb.
     */
    private final float touch_up_ratio = 0.05f;
    private final float touch_bottom_ratio = 0.66f;

    public MPScroll(float x, float y, float w, float h, int val, int ch, int max, ScrollType t) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;

        this.value = val;
        this.largechange = ch;
        this.maximum = max;
        this.type = t;

        // Sizes scale against a 1280-pixel-wide bar; a 640-pixel bar gets 1-pixel margins and a
        // 2-pixel corner radius.
        float scale= this.width / 1280.0f;
        margin_h = 2.0f * scale;
        margin_v = 2.0f * scale;
        scroll_corner_r = 4.0f * scale;

        // The drawn thumb spans 6/23 to 21/23 of the bar height; for a 23-pixel bar that is 6 to
        // 21, plus small offsets.
        bar_y0 = 6.0f / 23.0f * this.height;
        bar_y1 = 21.0f / 23.0f * this.height;

        is_on_click = false;
        scroll_changed = false;
        update = true;

        mActivePointers = new SparseArray<PointF>();
    }

    /**
     * Clamps into 0 through maximum - largechange and returns true only if the value changed; it
     * does not set update. Example with maximum 100 and largechange 20: set_value(95) stores 80.
     */
    public boolean set_value(int v) {
        if (v < 0) {
            v = 0;
        } else if (v > maximum - largechange) {
            v = maximum - largechange;
        }

        if (value != v) {
            value = v;
            return true;
        }
        return false;
    }

    public boolean is_max() {
        return (value == maximum - largechange);
    }

    public boolean is_min() {
        return (value == 0);
    }

    public void setup(MainActivity g) {
        main = g;
        // Scaled to exactly width by height so drawing it at (x, y) fills the bar.
        scroll_back_bitmap = BitmapFactory.decodeResource(main.getResources(), R.drawable.nux_scrollbar_back);
        scroll_back_bitmap = Bitmap.createScaledBitmap(scroll_back_bitmap, (int) width, (int) height, true);
    }

    /**
     * Hands the tracked pointers to the caller and empties this scroll's own map.
     */
    public SparseArray<PointF> get_active_pointer_clone() {
        SparseArray<PointF> ret = mActivePointers.clone();
        mActivePointers.clear();
        return ret;
    }

    /**
     * Takes over a pointer map from another component.
     */
    public void clone_active_pointer(SparseArray<PointF> p) {
        mActivePointers = p.clone();
    }

    public boolean is_inbound(float mx, float my) {
        return ((x <= mx && mx <= x + width) && (y <= my && my < y + height));
    }

    public boolean is_on_menu(float mx, float my) {
        return false;
    }

    public boolean is_on_scroll_button(float mx, float my) {
        return get_scroll_button_bound(true).contains(mx, my);
    }

    private RectF get_scroll_button_bound(boolean is_touch) {
        // Example with x 0, width 1280 (so margin_h 2), maximum 100, value 20 and largechange 10:
        // left is 0.2*1276+2 = 257.2 and right is 0.3*1276-2 = 380.8.
        float left = x + (value * 1.0f / maximum) * (width - 2.0f * margin_h) + margin_h;
        float right = x + ((value + largechange) * 1.0f / maximum) * (width - 2.0f * margin_h) - 2.0f;
        if(is_touch) {
            return new RectF(left, y - touch_up_ratio * height, right, y + (1 + touch_bottom_ratio) * height);
        }
        return new RectF(left, y + bar_y0 + 2.0f, right, y + bar_y1 + 1.0f);
    }

    /**
     * Paints white, then the background bitmap, then the rounded thumb, and clears update.
     */
    public void draw_scroll(Canvas canvas, Paint mPaint) {
        mPaint.setARGB(255, 255, 255, 255);
        canvas.drawRect(x, y, x + width, y +height, mPaint);
        canvas.drawBitmap(scroll_back_bitmap, x, y, mPaint);

        if(is_on_click) {
            mPaint.setARGB(255, 108, 108, 108);
        } else {
            mPaint.setARGB(255, 216, 216, 216);
        }
        RectF s = get_scroll_button_bound(false);
        canvas.drawRoundRect(s.left, s.top, s.right, s.bottom, scroll_corner_r, scroll_corner_r, mPaint);

        update = false;
    }

    /**
     * Returns true while the gesture belongs to the scroll, and false once it ends or leaves the
     * scroll's area.
     */
    public boolean onTouchEvent(final MotionEvent event) {
        final int pointerIndex = event.getActionIndex();
        final int pointerId = event.getPointerId(pointerIndex);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                final PointF pointer;
                pointer = new PointF();
                pointer.x = event.getX(pointerIndex);
                pointer.y = event.getY(pointerIndex);
                if(event.getPointerCount() == 1) {
                    mActivePointers.put(pointerId, pointer);
                }
                // A drag starts only when one finger lands on the thumb's touch area; the anchor
                // is taken from that touch.
                if((event.getPointerCount() == 1) && is_on_scroll_button(pointer.x, pointer.y)) {
                    init_touch_x = pointer.x;
                    init_touch_val = value;
                    is_on_click = true;
                    update = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mActivePointers.remove(pointerId);
                // Once no tracked pointer remains, the gesture is over; returning false lets the
                // caller release the touch.
                if(mActivePointers.size() == 0) {
                    if(is_on_click) {
                        is_on_click = false;
                        update = true;
                    }
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                // finger moves
                final int pointerCount = event.getPointerCount();
                for (int i = 0; i < pointerCount; i++) {
                    PointF p = mActivePointers.get(event.getPointerId(i));
                    if (p != null) {
                        p.x = event.getX(i);
                        p.y = event.getY(i);
                        if (is_on_click) {
                            // Vertical tolerance: the drag continues while the finger is between
                            // 1.5 heights above the bar's top and 2.5 heights below it. Leaving
                            // that band ends the drag and returns false.
                            if(y - 1.5f * height < p.y && p.y < y + 2.5f * height) {
                                // The pixel distance maps linearly onto the range; with width 1280
                                // and maximum 100, a 64-pixel move adds 5. The cast truncates
                                // toward zero, so -12.8 becomes -12.
                                int new_val = init_touch_val + (int) ((p.x - init_touch_x) / width * maximum);
                                // Re-anchoring at the end means reversing direction moves the
                                // thumb at once instead of first retracing the overshoot. Example:
                                // at 0, drag 100 pixels left, then 12.8 pixels right, and the
                                // value is already 1.
                                if(new_val < 0) {
                                    new_val = 0;
                                    init_touch_val = new_val;
                                    init_touch_x = p.x;
                                } else if(new_val > maximum - largechange) {
                                    new_val = maximum - largechange;
                                    init_touch_val = new_val;
                                    init_touch_x = p.x;
                                }
                                if(new_val != value) {
                                    value = new_val;
                                    scroll_changed = true;
                                    update = true;
                                }
                            } else {
                                is_on_click = false;
                                update = true;
                                return false;
                            }
                        } else if (!is_inbound(p.x, p.y) && !is_on_scroll_button(p.x, p.y)) {
                            if(is_on_click) {
                                is_on_click = false;
                                update = true;
                            }
                            return false;
                        }
                    }
                }
                break;
            }
        }
        return true;
    }

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the scroll; LONGCLICK_MSG is received with no action.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LONGCLICK_MSG:
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Marks a long click as pending and posts LONGCLICK_MSG after LONGCLICK_TIMEOUT_THRESHOLD
     * milliseconds.
     */
    private void listenToLongClick() {
        longclick_pending = Global.TapState.Wait;
        mHandler.sendMessageDelayed(mHandler.obtainMessage(LONGCLICK_MSG), LONGCLICK_TIMEOUT_THRESHOLD);
    }
}
