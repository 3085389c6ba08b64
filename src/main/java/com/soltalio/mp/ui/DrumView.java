/*
 * Lays out and draws a grid of rounded drum pads, one per sample of the chosen instrument, across
 * the lower part of the screen above the toolbar, and turns multi-touch presses into note-on
 * calls. setup fixes the panel's position and size, and set_instrument must follow it, since
 * allocateScreen reads the sample count to size the pads and rebuild the keys. Each pressed pad is
 * tracked in active_keys by its index, which also serves as the note number, and sliding onto
 * another pad triggers that pad. While the sequencer plays and the toolbar is recording, each new
 * hit is also written into the score at the play cursor.
 */
package com.soltalio.mp.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.soltalio.mp.activity.MainActivity;

import java.util.ArrayList;

public class DrumView {
    private static final  String TAG = "MP.DrumView" ;
    private MainActivity main;
    private int drum_pads;
    private int pad_columns;
    private int toolbar_height;
    private int screen_width ;
    private int screen_height ;
    public int x, y, width, height ;
    private int color_id, inst_id ;
    public boolean visible = false;
    /**
     * Rectangles of pads whose highlight changed, appended by redraw_key_id so those regions can
     * be redrawn.
     */
    public ArrayList<RectF> update_rect = new ArrayList<RectF>();
    public boolean update = false;
    public boolean switch_menu = false;
    private int pad_width, pad_height;
    private ArrayList<Key> keys ;
    private SparseArray<PointF> mActivePointers;
    /**
     * Indices of held pads, one entry per pointer press on them, so two fingers on one pad give
     * two entries and the pad stays lit until both entries go.
     */
    private ArrayList<Integer> active_keys = new ArrayList<Integer>();
    private int left_margin, top_margin, pad_div;
    /**
     * Corner radii of 16 pixels on all four corners for the pad shapes.
     */
    private float[] outerR = new float[]{16f, 16f, 16f, 16f, 16f, 16f, 16f, 16f};
    private boolean showDebug = false;

    /**
     * Share of the screen height given to the pad panel, the gap fraction of each column width,
     * and the fixed row count.
     */
    private float drum_r = 0.64f ;
    private float key_div_r = 0.035f ;
    private int pad_rows = 2 ;

    public DrumView() {
        mActivePointers = new SparseArray<PointF>();
    }

    /**
     * The panel spans the full width and 64% of the height, bottom-aligned just above the toolbar;
     * e.g. 1080x1920 with a 120-pixel toolbar gives height 1228 and y = 1920 - 120 - 1228 = 572.
     */
    public void setup(MainActivity m, int screen_width, int screen_height, int toolbar_height ) {
        main = m;
        this.screen_width = screen_width;
        this.screen_height = screen_height;
        this.toolbar_height = toolbar_height;
        x = 0;
        width = screen_width;
        height = (int) (screen_height * drum_r);
        y = screen_height - toolbar_height - height;
    }

    public void set_instrument( int inst_id, int color_id ) {
        this.inst_id = inst_id ;
        this.color_id = color_id ;
        allocateScreen();
    }

    /**
     * Splits the width into equal columns, each a pad plus a gap of 3.5% of the column, and
     * centres the leftover. Example: 9 samples give 5 columns; on a 1080-wide screen each column
     * is 216, gap 7, pad 208, left margin (1080 - 5*215)/2 = 2; a 1228-tall panel gives rows of
     * 614, pad height 607 and top margin 0.
     */
    private void allocateScreen() {
        drum_pads = main.audio.syn.wavetable.ins[inst_id].samples.length ;
        pad_columns = (int) Math.ceil( 1.0 * drum_pads / pad_rows ) ;

        float div = screen_width * 1.0f / pad_columns ;
        pad_div = (int) (key_div_r * div);
        pad_width = (int) ((1 - key_div_r) * div) ;

        left_margin = (int) ((screen_width - pad_columns * (pad_div + pad_width)) * 0.5f);
        div = height * 1.0f / pad_rows ;
        pad_height = (int) (div - pad_div) ;
        top_margin = (int) ((height - pad_rows * (pad_div + pad_height)) * 0.5f);

        initDrums( drum_pads, pad_columns, pad_rows );
    }

    /**
     * Places the first half (rounded up) of the pads in the top row and the rest below; with 9
     * pads that is 5 over 4, and an odd count shifts the bottom row right by half a pad. Each
     * key's id and pitch equal its list index, which is what isOnKey returns.
     */
    private void initDrums(int n, int w, int h) {
        int n1 = (int) (0.5 * (n + 1));
        int n2 = n - n1;

        keys = new ArrayList<Key>();
        int i;
        for (i = 0; i < n1; i++) {
            keys.add(new Key(i, i, false));
            // x0 adds half a gap before the first pad and a full pad plus gap per step: for i = 2
            // with the example values, 2 + 7*2.5 + 208*2 = 435.5, stored as 435.
            int x0 = (int) (left_margin + pad_div * (i + 0.5f) + pad_width * i);
            int y0 = (int) (y + top_margin + pad_div * 1.0f);
            keys.get(i).area0 = new Rect( x0, y0,
                    x0 + pad_width, y0 + pad_height );
        }
        for (i = 0; i < n2; i++) {
            keys.add(new Key(i + n1, i + n1, false));
            int x0 = (int) (left_margin + pad_div * (i + 0.5f) + pad_width * i);
            if (n1 != n2) x0 += pad_width / 2 ;
            // The second row sits one pad height and one more gap below the first.
            int y0 = (int) (y + top_margin + pad_div * 2f + pad_height );
            keys.get(i + n1).area0 = new Rect( x0, y0,
                    x0 + pad_width, y0 + pad_height );
        }
        Log.v(TAG, n1+n2+" drumpads initialized. " );
    }

    /**
     * Dims everything from the top of the screen down to the panel's bottom with translucent
     * black, then draws each pad light grey if held and white otherwise.
     */
    public void draw( Canvas canvas, Paint mPaint ) {
        mPaint.setARGB( 95, 0, 0, 0 ) ;
        canvas.drawRect( 0, 0, screen_width, y + height, mPaint);
        for (Key k : keys) {
            drawKey(canvas, k, active_keys.contains(k.pitch));
        }
        update = false;
    }

    private void drawKey( Canvas canvas, Key k, boolean active ) {
        ShapeDrawable r;
        r = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        r.setBounds(k.area0);
        r.getPaint().setColor( active ? 0xe6bfbfbf : 0xe6ffffff) ;
        r.draw(canvas);
    }

    /**
     * Inclusive left and right edges, exclusive bottom.
     */
    private boolean is_inbound(float mx, float my) {
        return (x <= mx && mx <= x + width) && (y <= my && my < y + height );
    }

    public void record( int gx, int last_gx ) {}

    /**
     * Hides the pads and forgets the held keys; called when a press lands outside the panel.
     */
    public void end_drumpad() {
        visible = false ;
        active_keys.clear();
    }

    /**
     * Consumes every event; presses and releases are handled for any pointer, not just the first,
     * so several pads can sound together.
     */
    public boolean onTouchEvent(MotionEvent event) {
        final int pointerIndex = event.getActionIndex();
        final int pointerId = event.getPointerId( pointerIndex );
        int maskedAction = event.getActionMasked();
        PointF point ;

        switch (maskedAction) {

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // We have a new pointer. Lets add it to the list of pointers
                PointF pt = new PointF();
                pt.x = event.getX( pointerIndex );
                pt.y = event.getY( pointerIndex );
                // The pressure, scaled by the canvas view, is the value sent with the note and
                // stored in any recorded grid entry.
                float p = event.getPressure( pointerIndex);
                int np = main.canvasView.scale_pressure( p, true );
                // The pointer is tracked even outside the panel, so later moves can still be
                // followed.
                mActivePointers.put( pointerId, pt );
                if ( is_inbound(pt.x, pt.y) ) {
                    int kid = isOnKey( pt.x, pt.y );
                    if ( kid != -1 ) {
                        // A pad already held by another finger is not retriggered, but the new
                        // finger still adds an entry.
                        if ( !active_keys.contains( kid ) ) {
                            redraw_key_id( kid );
                            if (kid != -1) {
                                main.audio.syn.send_note_on( inst_id, kid, np);
                                if ( main.audio.seq.isPlaying
                                        && main.canvasView.toolbar.is_recording ) {
                                    // Recorded hits land at the play cursor truncated to a whole
                                    // grid column, with the pad index as the row.
                                    int gx = (int)main.audio.seq.playCursor;
                                    main.canvasView.score.add_grid
                                            (color_id,
                                                    main.audio.syn.wavetable.ins[inst_id],
                                                    new Point(gx, kid), np, true, true);
                                    main.canvasView.update_canvas();
                                }
                                if (showDebug) Log.v(TAG, "add " + kid);
                            }
                        }
                        active_keys.add(kid);
                    }
                } else {
                    end_drumpad();
                }
                break;
            // On cancel every held pad is queued for redraw and all tracking is dropped.
            case MotionEvent.ACTION_CANCEL:
                for (int kid : active_keys) redraw_key_id( kid );
                active_keys.clear();
                mActivePointers.clear();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                pt = new PointF();
                pt.x = event.getX( pointerIndex );
                pt.y = event.getY( pointerIndex );
                mActivePointers.remove( pointerId );
                // Only the pad under the lifting pointer loses one entry; a release over no held
                // pad removes nothing.
                int id = active_keys.indexOf(isOnKey(pt.x, pt.y));
                if (id != -1) {
                    int kid = active_keys.remove(id);
                    redraw_key_id( kid );
                    if (showDebug) Log.v(TAG, "remove " + kid);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int size = event.getPointerCount();
                for ( int i = 0; i < size; i++) {
                    int pid = event.getPointerId( i );
                    point = mActivePointers.get( pid );
                    if (point != null) {
                        // old_kid must be read before the stored point is updated, so the code can
                        // tell whether this pointer has crossed onto a different pad.
                        int old_kid = isOnKey(point.x, point.y);
                        point.x = event.getX( i );
                        point.y = event.getY( i );
                        p = event.getPressure(i);
                        np = main.canvasView.scale_pressure(p, true);
                        int kid = isOnKey(point.x, point.y);
                        // A pointer that was on a held pad hands its entry to the new pad, or
                        // drops it when it leaves all pads; the new pad only sounds if no other
                        // finger already held it.
                        if (active_keys.contains(old_kid)) {
                            if (kid != old_kid) {
                                boolean flag = active_keys.contains(kid);
                                if (kid == -1) {
                                    active_keys.remove(Integer.valueOf(old_kid));
                                } else {
                                    active_keys.set(active_keys.indexOf(old_kid), kid);
                                }
                                redraw_key_id(kid);
                                redraw_key_id(old_kid);
                                if (kid != -1 && !flag) {
                                    main.audio.syn.send_note_on(inst_id, kid, np);
                                    if ( main.audio.seq.isPlaying
                                            && main.canvasView.toolbar.is_recording ) {
                                        int gx = (int)main.audio.seq.playCursor;
                                        main.canvasView.score.add_grid
                                                (color_id,
                                                        main.audio.syn.wavetable.ins[inst_id],
                                                        new Point(gx, kid), np, true, true);
                                        main.canvasView.update_canvas();
                                    }
                                }
                            }
                        } else if (kid != -1) {
                            if (!active_keys.contains(kid)) {
                                redraw_key_id(kid);
                                main.audio.syn.send_note_on(inst_id, kid, np);
                                if ( main.audio.seq.isPlaying
                                        && main.canvasView.toolbar.is_recording ) {
                                    int gx = (int)main.audio.seq.playCursor;
                                    main.canvasView.score.add_grid
                                            (color_id,
                                                    main.audio.syn.wavetable.ins[inst_id],
                                                    new Point(gx, kid), np, true, true);
                                    main.canvasView.update_canvas();
                                }
                            }
                            active_keys.add(kid);
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Queues a pad's rectangle for redraw; -1 means no pad and is ignored.
     */
    private void redraw_key_id( int kid ) {
        if ( kid != -1 ) update_rect.add( new RectF( getBound(kid) ));
    }

    private Rect getBound( int key_id ) {
        if ( key_id == -1 ) {
            return null ;
        } else {
            Key k = keys.get( key_id );
            return k.area0;
        }
    }

    /**
     * Returns the list index of the first pad whose rectangle contains the truncated point, or -1;
     * this index doubles as the pitch and note number.
     */
    private int isOnKey( float mx, float my ) {
        int cnt = 0 ;
        for ( Key k : keys ) {
            if ( k.area0.contains((int) mx,
                    (int)my))  return cnt ;
            cnt++;
        }
        return -1;
    }
}
