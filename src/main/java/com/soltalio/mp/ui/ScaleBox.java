/*
 * Draws a centred pop-up window for picking one of PaintScore's scale modes, shown as a row of
 * boxes with dot patterns and names, with an expandable bottom strip holding note-shift and
 * key-shift steppers. setup must run first, because it derives every size and the window position
 * from the screen size. draw paints the dimmed background, window, title and expand button,
 * dividers, boxes and, when expanded, the stepper row. While drawing it stores the buttons' touch
 * rectangles, which onTouchEvent tests. onTouchEvent changes the score's mode or shifts and
 * reports what needs repainting through public flags and update_rect.
 */
package com.soltalio.mp.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.soltalio.mp.R;
import com.soltalio.mp.activity.MainActivity;
import com.soltalio.mp.score.PaintScore;

import java.util.ArrayList;

/**
 * A ui element, which shows different scales known by PaintScore.
 */

public class ScaleBox {
    private final static String TAG = "MP.ScaleBox";

    /**
     * Public state for code outside this class. This class only ever sets visible to false, and
     * only sets switch_menu and to_redraw_canvas to true; it never resets them.
     */
    public boolean visible = false;
    /**
     * Id of the button pressed by the current touch, used to draw its shaded circle: 0 and 1 are
     * note shift minus and plus, 2 and 3 are key shift minus and plus, 4 is expand, and -1 means
     * none.
     */
    private int click_button_id = -1;

    private MainActivity main;
    private int screen_width, screen_height;

    private int width, height;
    private int block_height, block_width, block_div, block_y;
    private int bottom_y, bottom_height, title_height;
    private int font_size_0, font_size_1, font_size_2, font_size_3;
    private int x, y;
    private int shadow_top_m, shadow_side_m, shadow_bottom_m;
    private float sr;
    /**
     * When true, the window is bottom_height taller and shows the shift steppers below a thin
     * divider.
     */
    private boolean is_expand = false;
    private int button_r, touch_r;
    public RectF update_rect = null;
    public boolean update = false;
    public boolean switch_menu = false;
    public boolean to_redraw_canvas = false;

    /**
     * Touch rectangles are only assigned while drawing, so onTouchEvent depends on draw having run
     * in the current layout.
     */
    private RectF expand_bound, minus_bound_ns, minus_bound_ks, add_bound_ks, add_bound_ns;

    // the last two scale modes are not shown as boxes
    private int n_modes = PaintScore.ScaleMode.values().length - 2;

    private SparseArray<PointF> mActivePointers = new SparseArray<>();  // a set of touch pointers

    /**
        public methods
     */

    public void setup(MainActivity main, int screen_width, int screen_height) {
        this.main = main;
        this.screen_width = screen_width;
        this.screen_height = screen_height;

        // Every size is scaled from a 1280-pixel-wide reference. For example, a 1920-wide screen
        // gives sr = 1.5, so block_width = 192, block_height = 228 and block_div = 18.
        sr = 1.0f * screen_width / 1280f;

        block_width = (int) (sr * 128f);
        block_height = (int) (sr * 152f);
        block_div = (int) (sr * 12);
        title_height = (int) (sr * 100);
        bottom_height = (int) (sr * 88);

        font_size_0 = (int) (0.028125 * screen_width);
        font_size_1 = (int) (0.025 * screen_width);
        font_size_2 = (int) (0.0203125 * screen_width);
        font_size_3 = (int) (0.0125 * screen_width);

        button_r = (int) (sr * 22);
        touch_r = (int) (sr * 32);

        shadow_top_m = 1;   // shadow margins around the window
        shadow_side_m = 2;
        shadow_bottom_m = 3;

        // Boxes are separated by one block_div, with two block_div margins on each side. That is
        // n_modes + 3 gaps: for example, 5 boxes at sr = 1 give 5*128 + 8*12 = 736.
        width = n_modes * block_width + (n_modes + 3) * block_div;
        // At sr = 1 this is 152 + 48 + 100 + 88 = 388. block_y is then 124, which is the title
        // plus a two-gap margin, and bottom_y is 300, where the stepper strip starts.
        height = block_height + block_div * 4 + title_height + bottom_height;
        block_y = title_height + block_div * 2;
        bottom_y = height - bottom_height;

        // Centres the window. Integer division rounds odd leftovers down.
        x = (screen_width - width) / 2; // left boundary
        y = (screen_height - height) / 2; // top boundary
    }

    /**
     * The order is also the painting order, so the background dimming and window body sit beneath
     * everything else. Title and divider come before the boxes.
     */
    public void draw(Canvas canvas, Paint mPaint) {
        draw_window(canvas, mPaint);
        draw_title(canvas, mPaint, x, y);
        draw_divider(canvas, mPaint);
        draw_scale_boxes(canvas, mPaint, x, y + block_y);

        if (is_expand)
            draw_ui(canvas, mPaint);

        // Cleared after every draw, so a true value from a note-shift change lasts until the next
        // draw.
        update = false;
    }

    private void draw_ui(Canvas canvas, Paint mPaint) {
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        mPaint.setTextSize(font_size_2);
        mPaint.setARGB(255, 63, 63, 63);
        int h = get_text_height(main.getString(R.string.note_shift), mPaint);
        // get_text_height returns a negative value, so cy - h / 2 moves the baseline down by half
        // the text height. This vertically centres the label on the strip's midline.
        float cx = x + block_div * 2 + 1, cy = y + bottom_y + bottom_height / 2;

        // note_shift
        canvas.drawText(main.getString(R.string.note_shift), cx, cy - h / 2, mPaint);
        // Each stepper runs as label, minus button, value, plus button. The minus button starts at
        // cx; the value is centred 4*block_div + 2*button_r further on, and the plus button starts
        // 4*block_div after that.
        cx += mPaint.measureText(main.getString(R.string.note_shift)) + block_div * 2;

        minus_bound_ns = draw_arrow(canvas, mPaint, cx, cy, false, click_button_id == 0);
        cx += block_div * 4 + button_r * 2;

        mPaint.setARGB(255, 63, 63, 63);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(font_size_1);
        canvas.drawText(Integer.toString(main.canvasView.score.note_shift), cx - 3, cy - h / 2, mPaint);
        cx += block_div * 4;
        add_bound_ns = draw_arrow(canvas, mPaint, cx, cy, true, click_button_id == 1);

        // key_shift
        mPaint.setARGB(255, 63, 63, 63);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTextSize(font_size_2);
        h = get_text_height(main.getString(R.string.key_shift), mPaint);
        // x + 5*block_div + 3*block_width is the left edge of the fourth scale box, so the
        // key-shift group lines up with that column.
        cx = x + block_div * 5 + block_width * 3 + 1;

        canvas.drawText(main.getString(R.string.key_shift), cx, cy - h / 2, mPaint);
        cx += mPaint.measureText(main.getString(R.string.key_shift)) + block_div * 2;

        minus_bound_ks = draw_arrow(canvas, mPaint, cx, cy, false, click_button_id == 2);
        cx += block_div * 4 + button_r * 2;

        mPaint.setARGB(255, 63, 63, 63);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(font_size_1);
        canvas.drawText(Integer.toString(main.canvasView.score.key_shift), cx - 3, cy - h / 2, mPaint);
        cx += block_div * 4;
        add_bound_ks = draw_arrow(canvas, mPaint, cx, cy, true, click_button_id == 3);
    }

    /**
     * Up arrows are nudged 1 pixel higher and down arrows 1 pixel lower inside their circles.
     */
    private RectF draw_arrow(Canvas canvas, Paint mPaint, float x, float y, boolean up, boolean onclick) {
        return draw_button(canvas, mPaint, x, y,
                up ? R.drawable.ic_keyboard_arrow_up_black_24dp : R.drawable.ic_keyboard_arrow_down_black_24dp,
                up ? -1f : 1f, onclick);
    }

    private RectF draw_expand_btn(Canvas canvas, Paint mPaint, float x, float y, boolean onclick) {
        return draw_button(canvas, mPaint, x, y,
                is_expand ? R.drawable.ic_remove_black_24dp : R.drawable.ic_add_black_24dp, 0f, onclick);
    }

    /**
     * Draws an icon tinted with the current paint colour, with a stroked circle of radius button_r
     * centred half the icon width right of x, at height y. Returns a square touch area of
     * half-side touch_r around that centre, larger than the drawn circle.
     */
    private RectF draw_button(Canvas canvas, Paint mPaint, float x, float y, int resid, float icon_y_offset, boolean onclick) {
        // draw icon
        mPaint.setARGB(255, 31, 31, 31);

        // The resource is decoded and scaled on every call, then drawn through extractAlpha, so
        // only its shape is used and the paint colour gives it its tint.
        Bitmap original = BitmapFactory.decodeResource(main.getResources(), resid);
        int width = original.getWidth(), height = original.getHeight();
        Bitmap bitmap = Bitmap.createScaledBitmap(original, (int) (sr * width), (int) (sr * height), true);
        canvas.drawBitmap(bitmap.extractAlpha(), x, y - bitmap.getHeight() / 2 + icon_y_offset, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1.5f * sr);
        canvas.drawCircle(bitmap.getWidth() / 2 + x, y, button_r, mPaint);
        mPaint.setStyle(Paint.Style.FILL);

        // While this button is held, a half-transparent grey fill is painted over the circle.
        if (onclick) {      // responsive color effect
            mPaint.setARGB(127, 63, 63, 63);
            canvas.drawCircle(bitmap.getWidth() / 2 + x, y, button_r, mPaint);
        }
        return new RectF(bitmap.getWidth() / 2 + x - touch_r, y - touch_r, bitmap.getWidth() / 2 + x + touch_r, y + touch_r);
    }

    private void draw_divider(Canvas canvas, Paint mPaint) {
        float title_divider_width = 3f * sr, divider_width = .5f * sr;
        mPaint.setStyle(Paint.Style.STROKE);

        // title divider
        mPaint.setStrokeWidth(title_divider_width);
        mPaint.setARGB(255, 51, 181, 229);
        canvas.drawLine(x, y + title_height, x + width, y + title_height, mPaint);

        if (is_expand) {
            mPaint.setStrokeWidth(divider_width);
            mPaint.setARGB(255, 159, 159, 159);
            canvas.drawLine(x, y + bottom_y, x + width, y + bottom_y, mPaint);
        }

        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Also places the expand button near the title's right end and records its touch area as
     * expand_bound.
     */
    private void draw_title(Canvas canvas, Paint mPaint, int x, int y) {
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        mPaint.setTextSize(font_size_0);
        mPaint.setARGB(255, 51, 181, 229);
        int h = get_text_height(main.getString(R.string.select_scale), mPaint);
        canvas.drawText(main.getString(R.string.select_scale), x + block_div * 2 + 1, y + title_height / 2 - h / 2, mPaint);

        expand_bound = draw_expand_btn(canvas, mPaint, x + width - block_div * 2 - button_r * 2, y + title_height / 2, click_button_id == 4);
    }

    /**
     * Box i spans from x + 2*block_div + i*(block_width + block_div) to exactly block_width
     * further. is_on_box uses the same formula for hit testing.
     */
    private void draw_scale_boxes(Canvas canvas, Paint mPaint, int x, int y) {
        for (int i = 0; i < n_modes; i++)
            draw_scale_box(canvas, mPaint, x + block_div * 2 + i * (block_width + block_div), y, block_width, block_height, i);

        // highlight active scale
        mPaint.setARGB(127, 255, 255, 255);
        // The highlight is drawn after all the boxes and before the names, so the half-transparent
        // white covers the active box's dots but not its label.
        int i = get_active_mode();
        draw_curve_rectangle(canvas,
                mPaint.getColor(),
                x + block_div * 2 + i * (block_width + block_div),
                y,
                x + block_div + (i + 1) * (block_width + block_div),
                y + block_height,
                12f, true, true);

        // draw scale names
        for (i = 0; i < n_modes; i++)
            draw_scale_name(canvas, mPaint, x + block_div * 2 + i * (block_width + block_div), y, block_width, block_height, i);
    }

    private void draw_window(Canvas canvas, Paint mPaint) {
        // dim the background and draw the window shadow
        mPaint.setARGB(127, 0, 0, 0);
        canvas.drawRect(0, 0, screen_width, screen_height, mPaint);
        mPaint.setARGB(95, 0, 0, 0);
        // When collapsed, both the shadow and the body drop the bottom strip. The shadow margins
        // are fixed pixel counts and are not scaled by sr.
        canvas.drawRect(x - shadow_side_m,
                y - shadow_top_m,
                x + width + shadow_side_m,
                y + height + shadow_bottom_m + (is_expand ? 0 : -bottom_height),
                mPaint);

        // window body
        mPaint.setARGB(255, 255, 255, 255);
        canvas.drawRect(x, y, x + width, y + height + (is_expand ? 0 : -bottom_height), mPaint);
    }

    /**
     * Draws the grey rounded box, then one square dot per entry of the mode's y list. The dots are
     * white for the active mode and dark otherwise.
     */
    private void draw_scale_box (Canvas canvas, Paint mPaint, int x, int y, int w, int h, int mode) {
        float dot_w = 7f * sr;
        mPaint.setARGB(255, 153, 153, 153);
        draw_curve_rectangle(canvas, mPaint.getColor(), x, y, x + w, y + h, 12f, true, true);

        ArrayList<Integer> ys = main.canvasView.score.get_scale_ys(mode);
        int len = ys.size();
        // Dots are spread so the first starts 2 px in and the last ends 2 px before the right
        // edge. Vertical positions count in units of h/18. For example, with w = 128, dot_w = 7
        // and 8 entries, uw = 117/7 ≈ 16.7.
        float uw = 1f * (w - dot_w - 4) / (len - 1), uh = 1f * h / 18;

        if (mode == get_active_mode())
            mPaint.setARGB(255, 255, 255, 255);
        else
            mPaint.setARGB(255, 41, 41, 41);

        for (int i = 0; i < len; i++)
            canvas.drawRect(
                    x + i * uw + 2,
                    y + ys.get(i) * uh,
                    x + i * uw + 2 + dot_w,
                    y + ys.get(i) * uh + dot_w,
                    mPaint);
    }

    private void draw_scale_name (Canvas canvas, Paint mPaint, int x, int y, int w, int h, int mode) {
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
        mPaint.setTextSize(font_size_3);

        // The name is black on the active box's light highlight and white on the grey boxes.
        if (get_active_mode() == mode)
            mPaint.setARGB(255, 0, 0, 0);
        else
            mPaint.setARGB(255, 255, 255, 255);

        String name = main.canvasView.score.get_scale_name(mode);
        int hei = get_text_height(name, mPaint);
        // hei is negative, so the baseline sits |hei| + 8 pixels above the box bottom, keeping the
        // name inside the box.
        canvas.drawText(name, x + w / 2, y + h + hei - 8, mPaint);
    }

    /**
     * The radii array holds x/y pairs for the top-left, top-right, bottom-right and bottom-left
     * corners, in that order. Indices 0, 1, 6 and 7 are therefore the left corners, and 2 to 5 the
     * right ones. The radius is in pixels and is not scaled by sr.
     */
    private void draw_curve_rectangle (Canvas canvas, int color, float left, float top, float right, float bottom, float r, boolean curvy_on_left, boolean curvy_on_right) {
        float[] outerR = new float[8];
        for (int i = 0; i < 8; i++) outerR[i] = r;

        if (!curvy_on_left) {
            outerR[0] = outerR[1] = 0f;
            outerR[6] = outerR[7] = 0f;
        }
        if (!curvy_on_right) {
            outerR[2] = outerR[3] = 0f;
            outerR[4] = outerR[5] = 0f;
        }

        ShapeDrawable d = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        d.setBounds((int) left, (int) top, (int) right, (int) bottom);
        d.getPaint().setColor(color);
        d.draw(canvas);
    }

    private int get_text_height (String str, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(str, 0, str.length(), rect);
        // Android gives the top of the text bounds relative to the baseline, which is negative for
        // glyphs above it. Callers rely on that sign when they subtract h / 2.
        return rect.top;
    }

    /**
        private helper methods for touch events
     */

    private boolean is_inbound (float mx, float my) {
        // The vertical limit shrinks by the bottom strip when collapsed, so taps where the strip
        // would be count as outside.
        return x <= mx && mx <= x + width && y <= my && my < y + (is_expand ? height : height - bottom_height);
    }

    /**
     * Returns the index of the first box containing the point, or -1 for the gaps, margins and
     * title.
     */
    private int is_on_box (float mx, float my) {
        for (int i = 0; i < n_modes; i++)
            if (x + block_div * 2 + i * (block_width + block_div) <= mx &&
                    y + block_y <= my &&
                    mx < x + block_div + (i + 1) * (block_width + block_div) &&
                    my < y + block_y + block_height)
                return i;

        return -1;
    }

    private int get_active_mode() {
        return main.canvasView.score.mode.ordinal();
    }

    /**
     * Sends the SETSCALE command with the mode ordinal before updating the local score. It then
     * marks the visible window area, in its current expand state, for repainting.
     */
    private void set_mode (int id) {
        main.network_manager.sync_command("SETSCALE:" + id);
        main.canvasView.score.set_mode(PaintScore.ScaleMode.values()[id]);

        to_redraw_canvas = true;
        update_rect = new RectF(x, y, x + width, y + height + (is_expand ? 0 : -bottom_height));
    }

    /**
     * Only the first finger down and the matching up are handled. Every event is reported as
     * consumed.
     */
    public boolean onTouchEvent (MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        int maskedAction = event.getActionMasked();

        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN: {
                PointF f = new PointF();
                f.x = event.getX(pointerIndex) ;
                f.y = event.getY(pointerIndex);

                if (event.getPointerCount()==1) {
                    mActivePointers.put(pointerId,f);
                }

                // only count the first finger.
                if (event.getPointerCount() == 1) {

                    // A tap outside the window hides it and removes sounding scale notes. If the
                    // tap lands on the menu's area, it also requests a menu switch.
                    if (!is_inbound(f.x, f.y)) {
                        // inbound check failed
                        visible = false;
                        main.audio.syn.remove_existing_scale_notes();

                        // if in menu button, switch menu
                        if (main.canvasView.menu.is_inbound(f.x, f.y))
                            switch_menu = true;

                        break;
                    }

                    // Checked in order: scale boxes, then the expand button, then, only when
                    // expanded, the four steppers. A tap is handled by the first area that
                    // contains it.
                    int box_id = is_on_box(f.x, f.y);
                    if (box_id != -1) {
                        // only set mode when new mode selected
                        if (box_id != get_active_mode())
                            set_mode(box_id);
                        // play scale only when the sequencer isn't playing
                        if (!main.audio.seq.isPlaying)
                            main.canvasView.score.play_scale();
                        break;
                    }

                    if (expand_bound.contains(f.x, f.y)) {
                        is_expand = !is_expand;
                        // Covers the full expanded window plus shadow, so both growing and
                        // shrinking are repainted.
                        update_rect = new RectF(x - shadow_side_m, y - shadow_top_m, x + width + shadow_side_m, y + height + shadow_bottom_m);
                        click_button_id = 4;
                        break;
                    }

                    if (is_expand) {
                        if (minus_bound_ns.contains(f.x, f.y)) {
                            // Note-shift changes store the score's return value in update and
                            // request a canvas redraw. Key-shift changes only set update_rect and
                            // click_button_id.
                            update = main.canvasView.score.change_note_shift(-1, true);
                            update_rect = new RectF(x - shadow_side_m, y + height - bottom_height, x + width + shadow_side_m, y + height + shadow_bottom_m);
                            to_redraw_canvas = true;
                            click_button_id = 0;
                            break;
                        }
                        if (add_bound_ns.contains(f.x, f.y)) {
                            update = main.canvasView.score.change_note_shift(1, true);
                            update_rect = new RectF(x - shadow_side_m, y + height - bottom_height, x + width + shadow_side_m, y + height + shadow_bottom_m);
                            to_redraw_canvas = true;
                            click_button_id = 1;
                            break;
                        }

                        if (minus_bound_ks.contains(f.x, f.y)) {
                            main.canvasView.score.change_key_shift(-1, true);
                            update_rect = new RectF(x - shadow_side_m, y + height - bottom_height, x + width + shadow_side_m, y + height + shadow_bottom_m);
                            click_button_id = 2;
                            break;
                        }
                        if (add_bound_ks.contains(f.x, f.y)) {
                            main.canvasView.score.change_key_shift(1, true);
                            update_rect = new RectF(x - shadow_side_m, y + height - bottom_height, x + width + shadow_side_m, y + height + shadow_bottom_m);
                            click_button_id = 3;
                            break;
                        }
                    }

                }
            break;
            }
            // On release, the pressed button's touch rectangle becomes update_rect so its shading
            // is repainted away. The press id then goes back to -1.
            case MotionEvent.ACTION_UP: {
                PointF f = new PointF();
                f.x = event.getX(pointerIndex);
                f.y = event.getY(pointerIndex);

                mActivePointers.remove(pointerId);

                if (click_button_id != -1) {
                    switch (click_button_id) {
                        case 0:  update_rect = minus_bound_ns; break;
                        case 1:  update_rect = add_bound_ns; break;
                        case 2:  update_rect = minus_bound_ks; break;
                        case 3:  update_rect = add_bound_ks; break;
                        case 4:  update_rect = expand_bound; break;
                    }
                    click_button_id = -1;
                }
            break;
            }
        }

        return true;
    }
}
