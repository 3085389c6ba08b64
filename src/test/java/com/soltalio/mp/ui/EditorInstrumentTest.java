/*
 * Tests of the instrument slots, the play views and the scale box on a blank score, driven through
 * the Editor helper on a landscape screen. start() composes the editor, stops its audio thread so
 * that e.render produces the output on demand, and sets w, h and sr. sr scales a 1280-wide layout
 * to the view's width. The private helpers recompute the layouts of the view methods named in the
 * comments to find touch points, so they must change whenever those layouts change. sound and
 * held_still judge audio by the peak that render returns.
 */
package com.soltalio.mp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.soltalio.mp.R;
import com.soltalio.mp.score.Note;
import com.soltalio.mp.score.PaintScore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

// J10: Instrument > Select (InstrumentBox), Instrument > Play (KeyboardView, DrumView), Scale (ScaleBox), on a blank score.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class EditorInstrumentTest {
    /**
     * The menu layout that Editor's menu_item and submenu_item index into.
     */
    static final int[] MENU = Editor.MENU;
    private Editor e;
    private int w, h;
    /**
     * View width over 1280. A 1280 px view gives 1 and a 640 px view gives 0.5, and every layout
     * length such as 100 * sr is then truncated to an int, as the layout code does.
     */
    private float sr;

    @After
    public void tearDown() throws InterruptedException {
        if (e != null) e.finish();
    }

    private void start() throws Exception {
        e = Editor.compose();
        // With the output thread stopped, sound is produced only when the test calls e.render, so
        // peaks can be measured without any race.
        e.stop_audio_thread();
        w = e.view.getWidth();
        h = e.view.getHeight();
        sr = w / 1280f;
    }

    @Test
    public void j10_select_drags_an_instrument_onto_a_slot_which_then_plays_it() throws Exception {
        start();
        // The id is looked up by name, so the assert does not depend on the wavetable's order.
        int clarinette = e.main.audio.syn.wavetable.get_instrument_id("clarinette");
        e.menu_key();
        e.tap(e.menu_item(MENU, 2));
        e.tap(e.submenu_item(MENU, 2, 0));
        assertTrue(e.view.instrument_box.visible);

        e.drag(list_item(1), box_slot(3));         // Wind: flute, clarinette, ...
        // toolbar.instruments holds one instrument id per slot.
        assertEquals(clarinette, e.view.toolbar.instruments[3]);
        e.drag(list_item(4), box_slot(4));         // the second column: tuba
        assertEquals(e.main.audio.syn.wavetable.get_instrument_id("tuba"), e.view.toolbar.instruments[4]);
        e.tap(new PointF(w - 2, 2));               // above the box, off the menu items: both close
        assertFalse(e.view.instrument_box.visible);
        assertFalse(e.view.menu.visible);

        e.tap(e.slot(3));
        e.tap(e.cell(6, 9));
        // The pen's own preview sound must have died away first, so that the peak below comes from
        // playback alone.
        assertTrue(e.quiet());
        e.tap(e.tool(2));
        // The note painted from slot 3 carries that slot's instrument.
        Note note = e.view.score.notes.list.get(0);
        assertEquals(clarinette, note.inst_id);
        assertTrue("silent", e.render(100) > 100);
    }

    @Test
    public void j10_play_keyboard_for_pitched_drum_pad_for_kit() throws Exception {
        start();
        e.menu_key();                              // slot 0: piano
        e.tap(e.menu_item(MENU, 2));
        e.tap(e.submenu_item(MENU, 2, 1));
        assertEquals(MPToolbarN.Toolset.Keyboard, e.view.toolbar.toolset);
        // The keyboard takes 45% of the height and sits directly above the toolbar; y is its top
        // edge.
        int height = (int) (h * 0.45f), y = h - e.toolbar_h() - height;
        float div = w / 19f;                       // KeyboardView.allocateScreen, a key per row
        // Each key is kw wide with a kd gap, and left centres the 19 keys. With w = 800: div =
        // 42.1, kd = 1, kw = 40, left = (800 - 779) / 2 = 10.
        int kd = (int) (0.035f * div), kw = (int) ((1 - 0.035f) * div), left = (int) (0.5f * (w - 19 * (kd + kw)));
        // 10 + 41 * 9.5 - 0.5 gives about 399 for w = 800, which is the middle of the tenth key,
        // at half the keyboard's height.
        PointF key = new PointF(left + (kd + kw) * 9.5f - kd / 2f, y + height / 2f);
        assertTrue("silent", sound(key) > 100);
        held_still(new PointF(1, key.y), key);     // with a finger beside the keys
        e.tap(new PointF(w / 2f, y - 10));         // a tap off the keyboard closes it
        assertEquals(MPToolbarN.Toolset.Canvas, e.view.toolbar.toolset);

        e.tap(e.slot(7));                          // slot 7: jazzrock, a kit
        e.menu_key();
        e.tap(e.menu_item(MENU, 2));
        e.tap(e.submenu_item(MENU, 2, 1));
        assertEquals(MPToolbarN.Toolset.Drumpad, e.view.toolbar.toolset);
        height = (int) (h * 0.64f);                // DrumView.allocateScreen: 12 pads, two rows of 6
        y = h - e.toolbar_h() - height;
        div = w / 6f;
        // pw is a pad's width, pd the gap between pads, and pl centres the row of six. With w =
        // 800: pd = 4, pw = 128, pl = 4.
        int pd = (int) (0.035f * div), pw = (int) ((1 - 0.035f) * div), pl = (int) ((w - 6 * (pd + pw)) * 0.5f);
        // ph is half the height less one gap, and top centres the two rows vertically.
        int ph = (int) (height / 2f - pd), top = (int) ((height - 2 * (pd + ph)) * 0.5f);
        // This is the centre of the first pad in the top row; for w = 800 its x is 4 + 2 + 64 =
        // 70.
        PointF pad = new PointF(pl + pd * 0.5f + pw / 2f, y + top + pd + ph / 2f);
        assertTrue("silent", sound(pad) > 100);
        held_still(new PointF(2, pad.y), pad);
    }

    /** A finger down off the keys, a second one on a key; once that key's sound is over, the fingers move a little: no sound. */
    private void held_still(PointF off, PointF key) {
        fingers(MotionEvent.ACTION_DOWN, 0, off);
        fingers(MotionEvent.ACTION_POINTER_DOWN, 1, off, key);
        // The key pressed by the second finger sounds while both fingers are down.
        assertTrue("silent", e.render(40) > 100);
        assertTrue(e.quiet());
        // The first finger's move reports the held key shifted by 3 px, which must not count as a
        // new press.
        fingers(MotionEvent.ACTION_MOVE, 0, off, new PointF(key.x + 3, key.y));
        // A peak under 100 shows that the small move retriggered nothing.
        assertTrue("sounded again", e.render(40) < 100);
        fingers(MotionEvent.ACTION_POINTER_UP, 1, off, new PointF(key.x + 3, key.y));
        fingers(MotionEvent.ACTION_UP, 0, off);
    }

    /** Fingers 0.. at p (pressure 1); action on finger k. */
    private void fingers(int action, int k, PointF... p) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[p.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[p.length];
        for (int i = 0; i < p.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indexes, so finger k is pointer index k.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = p[i].x;
            coords[i].y = p[i].y;
            coords[i].pressure = 1;
        }
        long t = SystemClock.uptimeMillis();
        // The pointer index k is packed into the action bits, so POINTER_DOWN for finger 1 becomes
        // 5 | 1 << 8 = 0x105. The trailing arguments set meta and button state, precisions of 1,
        // device, edge flags, source and flags.
        MotionEvent ev = MotionEvent.obtain(t, t, action | (k << MotionEvent.ACTION_POINTER_INDEX_SHIFT), p.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        e.view.dispatchTouchEvent(ev);
        // The event goes back to MotionEvent's pool once it has been dispatched.
        ev.recycle();
    }

    @Test
    public void j10_scale_mode_note_shift_key_shift_change_the_notes_played() throws Exception {
        start();
        PaintScore s = e.view.score;
        // A note is painted under the default mode, and the test waits for its preview to finish
        // before changing the scale.
        e.tap(e.cell(4, 10));
        assertTrue(e.quiet());
        e.menu_key();
        e.tap(e.menu_item(MENU, 3));
        e.tap(scale_box(1));                       // Minor: the box plays its scale
        assertEquals(PaintScore.ScaleMode.Minor, s.mode);
        assertTrue("silent", e.render(40) > 100);
        e.tap(new PointF(20, h / 2f));             // a tap off the box closes it
        e.menu_key();
        assertFalse(e.view.menu.visible);

        e.tap(e.tool(2));
        // The note's pitch under Minor is the base for the following asserts.
        int minor = s.notes.list.get(0).pitch;
        e.menu_key();
        e.tap(e.menu_item(MENU, 3));
        e.tap(scale_box(0));                       // while playing, the notes change with the scale
        assertEquals(PaintScore.ScaleMode.Major, s.mode);
        // Switching to Major raises this row's pitch by a semitone over Minor.
        assertEquals(minor + 1, s.notes.list.get(0).pitch);
        e.tap(scale_button(-1, 0));                // open the shift controls
        e.tap(scale_button(0, 1));                 // note shift +1: one step up the scale
        assertEquals(1, s.note_shift);
        // One step up the Major scale from minor + 1 adds two semitones, giving minor + 3.
        assertEquals(minor + 3, s.notes.list.get(0).pitch);
        e.tap(scale_button(1, 1));                 // key shift +1: a semitone up
        assertEquals(1, s.key_shift);
        // The key shift adds one semitone to the scale-shifted pitch: minor + 4.
        assertEquals(minor + 4, s.notes.list.get(0).pitch);
    }

    @Test
    public void j10_note_shift_stays_off_on_a_custom_scale() throws Exception {
        start();
        PaintScore s = e.view.score;
        // An .mmp file is written into the app folder; File>Next lists it, and clicking its entry
        // loads it.
        Files.write(new File(e.main.file_manager.app_path, "tune.mmp").toPath(), "32\n0,60,100,0,2\n".getBytes());
        e.sub_menu(0, 4);                          // File > Next: an .mmp sets a custom scale
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        assertEquals(PaintScore.ScaleMode.Custom, s.mode);
        // Row 11's pitch before the shift attempt, compared after it.
        int pitch = s.get_map_pitch(11);
        e.menu_key();
        e.tap(e.menu_item(MENU, 3));
        e.tap(scale_button(-1, 0));
        e.tap(scale_button(0, 1));                 // note shift +1: the custom scale has none
        assertEquals(0, s.note_shift);
        assertEquals(pitch, s.get_map_pitch(11));
    }

    /** Touches p, renders the output while the finger is down, lets go; returns the peak. */
    private int sound(PointF p) {
        // The editor must be quiet before the touch, so the returned peak belongs to this touch
        // only.
        assertTrue(e.quiet());
        e.touch(MotionEvent.ACTION_DOWN, p);
        int peak = e.render(40);
        e.touch(MotionEvent.ACTION_UP, p);
        // A frame is drawn after the lift, so the view has handled the release before the next
        // action.
        e.frame();
        return peak;
    }

    /* InstrumentBox.allocate_screen / get_item_bound / get_sel_item_tight_bound */

    /** Item j of Wind: four to a column, the second column drawn 8 px to the left. */
    private PointF list_item(int j) {
        // Items start below the menu bar; c is the column, 0 for items 0 to 3 and 1 for items 4 to
        // 7. With sr = 1, item 4 has bx = 58 + 124 + 10 - 8 - 8 = 176.
        int y = (int) Math.ceil(e.view.menu.height), size = (int) (100 * sr), c = j / 4;
        int bx = (int) (sr * 58) + (int) (sr * 124) * c + (int) (10 * sr) + (int) (-8 * sr) + (c == 1 ? -8 : 0);
        int by = y + (int) (90 * sr) + (int) (sr * 114) * (j % 4);
        return new PointF(bx + size / 2f, by + size / 2f);
    }

    private PointF box_slot(int k) {
        int y = (int) Math.ceil(e.view.menu.height), ins_w = (int) (sr * 123);
        // Slots sit 149 * sr apart from 58 * sr, 600 * sr below the menu, each a 123 * sr square.
        // With sr = 1, slot 3 is centred at x = 58 + 447 + 61.5 = 566.5.
        return new PointF((int) (sr * 58) + (int) (sr * 149) * k + ins_w / 2f, y + (int) (sr * 600) + ins_w / 2f);
    }

    /* ScaleBox.setup / draw_title / draw_ui / is_on_box */

    private int bw() { return (int) (sr * 128); }
    private int bd() { return (int) (sr * 12); }
    private int th() { return (int) (sr * 100); }
    /**
     * Six buttons and nine gaps; with sr = 1 the box is 6 * 128 + 9 * 12 = 876 wide.
     */
    private int box_w() { return 6 * bw() + 9 * bd(); }
    /**
     * A title strip, a row of mode buttons, four gaps and a bottom strip of 88 * sr; with sr = 1
     * that is 152 + 48 + 100 + 88 = 388.
     */
    private int box_h() { return (int) (sr * 152) + 4 * bd() + th() + (int) (sr * 88); }
    private int box_x() { return (w - box_w()) / 2; }
    private int box_y() { return (h - box_h()) / 2; }

    private PointF scale_box(int mode) {
        // Mode buttons run left to right starting two gaps in, in the row below the title; index 0
        // is Major and index 1 is Minor.
        return new PointF(box_x() + 2 * bd() + mode * (bw() + bd()) + bw() / 2f, box_y() + th() + 2 * bd() + (int) (sr * 152) / 2f);
    }

    private float icon_w(int id) {
        // The drawable's bitmap width is scaled by sr and truncated, as the box's own drawing code
        // does.
        return (int) (sr * BitmapFactory.decodeResource(e.main.getResources(), id).getWidth());
    }

    /** which: -1 the expand button, 0 note shift, 1 key shift; dir -1 down, 1 up. */
    private PointF scale_button(int which, int dir) {
        int r = (int) (sr * 22);
        if (which == -1)
            return new PointF(box_x() + box_w() - 2 * bd() - 2 * r + icon_w(R.drawable.ic_add_black_24dp) / 2, box_y() + th() / 2f);
        Paint p = new Paint();
        p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        // The label's text size follows the width: w = 1280 gives (int) 26.0 = 26.
        p.setTextSize((int) (0.0203125 * w));
        // Each arrow pair follows its label, so the label's width is measured with the same
        // typeface and size to find where the arrows begin.
        float cx = which == 0 ? box_x() + 2 * bd() + 1 + p.measureText(e.main.getString(R.string.note_shift))
                : box_x() + 5 * bd() + 3 * bw() + 1 + p.measureText(e.main.getString(R.string.key_shift));
        cx += 2 * bd();
        // The up arrow sits 8 gaps plus 2r to the right of the down arrow.
        if (dir > 0) cx += 8 * bd() + 2 * r;
        // Vertically centred in the bottom strip, which is 88 * sr high.
        float cy = box_y() + box_h() - (int) (sr * 88) / 2f;
        return new PointF(cx + icon_w(dir > 0 ? R.drawable.ic_keyboard_arrow_up_black_24dp : R.drawable.ic_keyboard_arrow_down_black_24dp) / 2, cy);
    }
}
