/*
 * Draws a touch-driven menu bar on a Canvas: a row of top-level items along the bar, with an
 * optional dropdown submenu under the active item. Item labels are string resource ids, and which
 * list is used depends on main.canvasView.game_mode. draw_menu measures the labels and caches
 * their hit rectangles in menu_item_bounds, and get_submenu_bound rebuilds submenu_rect on each
 * draw; the touch code hit-tests against both, so a touch can only select what an earlier draw
 * laid out. A single-finger down either runs a submenu command, opens or toggles a submenu, runs a
 * top-level command, or hides the bar when the touch lands outside it. It then sets update, and
 * sometimes update_rect, so the caller knows to repaint.
 */
package com.soltalio.mp.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.soltalio.mp.R;
import com.soltalio.mp.activity.MainActivity;

public class MPMenubar {
    private static final String TAG = "MP.MPMenubar";
    /**
     * Owning activity; touch handlers reach canvasView, file_manager, network_manager and audio
     * through it, and labels are resolved with its getString.
     */
    private MainActivity main;

    /**
     * Bar rectangle in canvas coordinates; arrange_screen derives every font and spacing size from
     * width.
     */
    public float x;
    public float y;
    public float width;
    public float height;
    /**
     * Height of one submenu row, used both to draw rows and to turn a touch y into a row index, so
     * the two always agree.
     */
    private float grid_height;

    /**
     * Raised by touch handling to ask for a redraw; draw clears it only while the bar is visible.
     */
    public boolean update;
    /**
     * Set to the old submenu rectangle whenever a submenu closes or is replaced, so the area under
     * the bar can be repainted; this class never resets it.
     */
    public RectF update_rect = null;
    /**
     * Rebuilt on every draw_submenu and left holding the last rectangle after the submenu hides,
     * which is why the hit tests also check submenu_visible.
     */
    public RectF submenu_rect = null;

    public boolean submenu_visible;
    public boolean visible;

    /**
     * Order matters: the index of an id here is the active_item value the touch switches act on.
     */
    private int[] menu_items;
    private int[] submenu_items;

    /**
     * Parallel to menu_items; null until draw_menu builds it, and while null, is_on_menu_item
     * finds no item.
     */
    private RectF[] menu_item_bounds = null;

    /**
     * Index into menu_items, or -1 for none; it picks the highlighted item and the submenu to
     * show.
     */
    private int active_item;
    /**
     * Row of the last tapped submenu entry, highlighted on draw; -1 for none, and
     * load_submenu_items resets it.
     */
    private int active_subitem;

    private int font_size;
    private int menu_div;
    private int menu_x0;
    private int menu_y;
    private int submenu_right_margin;
    private int submenu_left_margin;

    /**
     * Tracks only a pointer that went down as the single finger on screen.
     */
    private SparseArray<PointF> mActivePointers;

    /**
     * Calls update_menu, which reads main.canvasView.game_mode, so g must already have its
     * canvasView set.
     */
    public MPMenubar(float x, float y, float w, float h, float grid, MainActivity g) {
        main = g;
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.grid_height = grid;

        update = false;
        submenu_visible = false;
        visible = false;
        active_item = -1;
        active_subitem = -1;

        mActivePointers = new SparseArray<PointF>();

        update_menu();
    }

    /**
     * Call after game mode changes so the item list matches the mode; until the next draw rebuilds
     * the bounds, touches on the bar hit no item and hide it.
     */
    public void update_menu() {
        arrange_screen();
        load_menu_items();
        menu_item_bounds = null;    // draw_menu makes them again for the new items
        active_item = -1;
        submenu_visible = false;
    }

    private void arrange_screen() {
        // Example with width 1280 and height 48: menu_y 33 (baseline offset), font_size 24,
        // menu_x0 36, menu_div 48, left margin 48, right margin 72.
        menu_y = (int) ((2.0f * height / 3.0f) + 1.0f);
        font_size = (int) (0.01875f * width);
        menu_x0 = (int) (0.028125f * width);
        menu_div = (int) (width * 0.0375f);
        submenu_left_margin = (int) (width * 0.0375f);
        submenu_right_margin = (int) (0.05625f * width);
    }

    public void setup(MainActivity g) {
        main = g;
    }

    /**
     * Always returns true, so the caller treats the event as consumed. Only a single-finger
     * ACTION_DOWN changes menu state; up and move events just maintain the pointer map.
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
                if((event.getPointerCount() == 1)) {
                    if (is_inbound(pointer.x, pointer.y)) {
                        // An open submenu takes priority over the bar row. Its row is found from
                        // the submenu_rect of the last draw.
                        if (submenu_visible && is_on_submenu_item(pointer.x, pointer.y) != -1) {
                            int sub_index = is_on_submenu_item(pointer.x, pointer.y);
                            // File submenu commands leave the submenu open and set no update_rect,
                            // unlike the Tool and Instrument commands below. Case indices follow
                            // load_submenu_items case 0.
                            if (active_item == 0) {
                                switch (sub_index) {
                                    case 0:
                                        main.canvasView.confirm_erase_all();
                                        break;
                                    case 1:
                                        main.file_manager.to_load();
                                        break;
                                    case 2:
                                        main.file_manager.to_save();
                                        break;
                                    case 3:
                                        main.file_manager.to_setup();
                                        break;
                                    case 4:
                                        main.file_manager.to_set_next();
                                        break;
                                    case 5:
                                        main.canvasView.shrink_score();
                                        break;
                                }
                            } else if (active_item == 1) {
                                switch (sub_index) {
                                    case 0:
                                        submenu_visible = false;
                                        update_rect = submenu_rect;
                                        main.network_manager.to_host();
                                        break;
                                    case 1:
                                        submenu_visible = false;
                                        update_rect = submenu_rect;
                                        main.network_manager.to_join();
                                        break;
                                    case 2:
                                        submenu_visible = false;
                                        update_rect = submenu_rect;
                                        // Recording toggles on or off and also hides the whole
                                        // bar.
                                        visible = false;
                                        if(main.audio.is_recording) {
                                            main.audio.end_recording();
                                        } else {
                                            main.audio.start_recording();
                                        }
                                        break;
                                    case 3:
                                        submenu_visible = false;
                                        update_rect = submenu_rect;
                                        main.to_set_sample_rate();
                                        break;
                                    case 4:
                                        submenu_visible = false;
                                        update_rect = submenu_rect;
                                        // Switching game mode hides the bar as well.
                                        visible = false;
                                        main.canvasView.switch_game_mode();
                                        break;
                                }
                            } else if(active_item == 2) {
                                switch(sub_index) {
                                    case 0:
                                        submenu_visible = false;
                                        update_rect = submenu_rect;
                                        main.canvasView.to_select_instrument();
                                        break;
                                    case 1:
                                        submenu_visible = false;
                                        update_rect = submenu_rect;
                                        main.canvasView.to_play_instrument();
                                        break;
                                }
                            }
                            // Stored after the command so the next draw highlights the tapped row
                            // if the submenu is still shown.
                            active_subitem = sub_index;
                        } else {
                            // Kept so that tapping the item that is already active can act as a
                            // toggle.
                            int pre_active_item = active_item;
                            active_item = is_on_menu_item(pointer.x, pointer.y);
                            if (active_item != -1) {
                                // In game mode every item is a direct command with no submenu,
                                // following the four-entry game-mode list in load_menu_items (new,
                                // save, instrument, help); active_item stays set, so the tapped
                                // item is highlighted.
                                if (main.canvasView.game_mode) {
                                    switch (active_item) {
                                        case 0:
                                            main.canvasView.confirm_erase_all();
                                            break;
                                        case 1:
                                            main.file_manager.to_save();
                                            break;
                                        case 2:
                                            main.canvasView.to_select_instrument();
                                            break;
                                        case 3:
                                            if(submenu_visible) { update_rect = submenu_rect; };
                                            submenu_visible = false;
                                            main.canvasView.show_about();
                                            break;
                                    }
                                } else {
                                    // Tapping the open item again deselects it and closes its
                                    // submenu. Example: tap item 0 and its submenu opens; tap item
                                    // 0 again and active_item returns to -1.
                                    if (active_item == pre_active_item) {
                                        active_item = -1;
                                        if(submenu_visible) { update_rect = submenu_rect; };
                                        submenu_visible = false;
                                    } else {
                                        switch (active_item) {
                                            case 0:
                                                // The old submenu area is queued for repaint before
                                                // the new list is loaded, so a smaller new submenu
                                                // does not leave remnants of the old one.
                                                if (submenu_visible) { update_rect = submenu_rect; };
                                                if (!submenu_visible || pre_active_item != active_item) {
                                                    load_submenu_items(active_item);
                                                    submenu_visible = true;
                                                }
                                                break;
                                            case 1:
                                                if (submenu_visible) { update_rect = submenu_rect; };
                                                if (!submenu_visible || pre_active_item != active_item) {
                                                    load_submenu_items(active_item);
                                                    submenu_visible = true;
                                                }
                                                break;
                                            case 2:
                                                if (submenu_visible) { update_rect = submenu_rect; };
                                                if (!submenu_visible || pre_active_item != active_item) {
                                                    load_submenu_items(active_item);
                                                    submenu_visible = true;
                                                }
                                                break;
                                            // The scale and help items open no submenu, so any
                                            // open one is closed before the command runs.
                                            case 3:
                                                if (submenu_visible) { update_rect = submenu_rect; };
                                                submenu_visible = false;
                                                main.canvasView.to_select_scale();
                                                break;
                                            case 4:
                                                if (submenu_visible) { update_rect = submenu_rect; };
                                                submenu_visible = false;
                                                main.canvasView.show_about();
                                                break;
                                        }
                                    }
                                }
                            } else {
                                // The touch is inside the bar but on no item, for example to the
                                // right of the last label, so the bar hides.
                                visible = false;
                                submenu_visible = false;
                                active_item = -1;
                            }
                        }
                        update = true;
                    } else {
                        // A touch outside both the bar and the open submenu dismisses the menu.
                        update = true;
                        visible = false;
                        submenu_visible = false;
                        active_item = -1;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                mActivePointers.remove(pointerId);
                break;
            // Move events only refresh tracked positions; dragging never changes the selection.
            case MotionEvent.ACTION_MOVE: {
                // finger moves
                final int pointerCount = event.getPointerCount();
                for (int i = 0; i < pointerCount; i++) {
                    PointF p = mActivePointers.get(event.getPointerId(i));
                    if (p != null) {
                        p.x = event.getX(i);
                        p.y = event.getY(i);
                    }
                }
                break;
            }
        }
        return true;
    }

    /**
     * Does nothing, and leaves update set, while hidden. Paint order is background, active-item
     * highlight, labels, then submenu, so labels sit on the highlight and the submenu on top of
     * the bar.
     */
    public void draw(Canvas canvas, Paint mPaint) {
        if(visible) {
            mPaint.setARGB(255, 191, 191, 191);
            canvas.drawRect(x, y, x + width, y + height, mPaint);

            if(active_item != -1) {
                mPaint.setARGB(255, 56, 117, 214);
                // Relies on menu_item_bounds built by an earlier draw_menu, because active_item
                // only becomes non-negative after a hit on those bounds.
                canvas.drawRect(menu_item_bounds[active_item], mPaint);
            }

            draw_menu(canvas, mPaint);

            if(submenu_visible) {
                draw_submenu(canvas, mPaint);
            }

            update = false;
        }
    }


    /**
     * Lays the labels out left to right from x + menu_x0 on baseline y + menu_y. Bounds are built
     * only on the first draw after they were reset, so they reflect the text metrics at that time.
     */
    private void draw_menu(Canvas canvas, Paint mPaint) {
        boolean generate_bound = menu_item_bounds == null;
        if(generate_bound) {
            menu_item_bounds = new RectF[menu_items.length];
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        mPaint.setTextSize(font_size);
        int cnt = 0;
        float cx = x + menu_x0;
        for (int item: menu_items) {
            if(cnt == active_item) {
                mPaint.setARGB(255, 255, 255, 255);
            } else {
                mPaint.setARGB(255, 31, 31, 31);
            }
            canvas.drawText(main.getString(item), cx, y + menu_y, mPaint);
            float w = mPaint.measureText(main.getString(item));
            if(generate_bound) {
                // Each bound extends half the gap to either side, and the first one reaches canvas
                // x 0. Example with x 0, menu_div 48 and a 60-pixel first label at cx 36: its
                // bound is [0,120), and the next label starts at 144 with its bound starting at
                // 120, so neighbouring bounds meet with no gap.
                menu_item_bounds[cnt] = new RectF((cnt == 0) ? 0 : cx - (menu_div) / 2, y,
                        cx + w + (menu_div) / 2, y + height);
            }
            cx += w + menu_div;
            cnt++;
        }
    }

    /**
     * Calls get_submenu_bound first, which also refreshes submenu_rect for the touch hit tests.
     */
    private void draw_submenu(Canvas canvas, Paint mPaint) {
        RectF bound = get_submenu_bound(mPaint);
        mPaint.setARGB(255, 191, 191, 191);
        canvas.drawRect(bound, mPaint);

        String txt;
        for (int i = 0; i < submenu_items.length;  i++) {
            txt = main.getString(submenu_items[i]);
            if(i == active_subitem){
                mPaint.setARGB(255, 56, 117, 214);
                // Row i spans [top + i*grid_height, top + (i+1)*grid_height), the same mapping
                // that is_on_submenu_item inverts.
                canvas.drawRect(bound.left, bound.top + i * grid_height, bound.right,
                        bound.top + (i+1) * grid_height, mPaint);
            }
            if(i == active_subitem) {
                mPaint.setARGB(255, 255, 255, 255);
            } else {
                mPaint.setARGB(255, 31, 31, 31);
            }
            // Status dots in the left margin of the Tool submenu, indices as in load_submenu_items
            // case 1: hosting, joining, recording (in a different colour) and game mode. Only the
            // first matching condition applies to a row.
            if(active_item == 1 && i == 0 && main.network_manager.is_hosting()) {
                mPaint.setARGB(255, 15, 159, 15);
                canvas.drawText("\u2022", bound.left + submenu_left_margin / 2,
                        bound.top + i * grid_height + 2 * grid_height / 3.0f, mPaint);
                if(main.network_manager.get_n_client() >= 1) {
                    // With two clients the host row reads as its label followed by " - 2"; with no
                    // clients the count is left off.
                    txt = txt + " - " + main.network_manager.get_n_client();
                }
            } else if(active_item == 1 && i == 1 && main.network_manager.is_joining()) {
                mPaint.setARGB(255, 15, 159, 15);
                canvas.drawText("\u2022", bound.left + submenu_left_margin / 2,
                        bound.top + i * grid_height + 2 * grid_height / 3.0f, mPaint);
            } else if(active_item == 1 && i == 2 && main.audio.is_recording) {
                mPaint.setARGB(255, 159, 15, 15);
                canvas.drawText("\u2022", bound.left + submenu_left_margin / 2,
                        bound.top + i * grid_height + 2 * grid_height / 3.0f, mPaint);
            } else if(active_item == 1 && i == 4 && main.canvasView.game_mode) {
                mPaint.setARGB(255, 15, 159, 15);
                canvas.drawText("\u2022", bound.left + submenu_left_margin / 2,
                        bound.top + i * grid_height + 2 * grid_height / 3.0f, mPaint);
            }
            // The label baseline sits two thirds of the way down its row.
            canvas.drawText(txt, bound.left + submenu_left_margin,
                    bound.top + i * grid_height + 2 * grid_height / 3.0f, mPaint);
        }
    }

    /**
     * Covers the bar itself, with the right edge inclusive and the bottom exclusive, plus the
     * submenu while it is visible.
     */
    public boolean is_inbound(float mx, float my) {
        return ((x <= mx && mx <= x + width) && (y <= my && my < y + height)) ||
                (submenu_visible && submenu_rect != null && submenu_rect.contains(mx, my));
    }

    /**
     * Returns the first item whose half-open bound contains the point. Returns -1 if the bounds
     * have not been built yet.
     */
    private int is_on_menu_item(float mx, float my) {
        if(menu_item_bounds != null) {
            for (int i = 0; i < menu_item_bounds.length; i++) {
                if (menu_item_bounds[i].left <= mx && mx < menu_item_bounds[i].right) {
                    if (menu_item_bounds[i].top <= my && my < menu_item_bounds[i].bottom) {
                        return i;
                    }
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Row index is the truncated (my - top) / grid_height. Example with top 49 and grid_height 40:
     * my 130 gives 81 / 40 = 2.025, which is row 2.
     */
    private int is_on_submenu_item(float mx, float my) {
        if(submenu_rect == null || submenu_rect.left > mx || mx >= submenu_rect.right ||
                submenu_rect.top > my || my >= submenu_rect.bottom){
            return -1;
        }
        return (int) ((my - submenu_rect.top) / grid_height);
    }

    /**
     * Sets the same paint font and size as draw_menu so the widths it measures match the drawn
     * text. The width is the widest label plus both margins. The rectangle is left-aligned with
     * the active item's bound, starts one pixel below the bar and stacks one grid_height per row.
     * Requires active_item to be a valid index into menu_item_bounds.
     */
    private RectF get_submenu_bound(Paint mPaint) {
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        mPaint.setTextSize(font_size);
        float w = 0;
        float item_w = 0;
        for (int item: submenu_items) {
            item_w = mPaint.measureText(main.getString(item));
            if(item_w > w) {
                w = item_w;
            }
        }
        submenu_rect = new RectF(menu_item_bounds[active_item].left, y + height + 1,
                menu_item_bounds[active_item].left + submenu_left_margin + w + submenu_right_margin,
                y + height + submenu_items.length * grid_height);
        return submenu_rect;
    }

    /**
     * The game-mode list has four entries and the normal list five; the switches in onTouchEvent
     * depend on this order.
     */
    private void load_menu_items() {
        if(main.canvasView.game_mode) {
            menu_items = new int[] {
                    R.string.sub_menu_file_new,
                    R.string.sub_menu_file_save,
                    R.string.menu_instrument,
                    R.string.menu_help,
            };
        } else {
            menu_items = new int[] {
                    R.string.menu_file,
                    R.string.menu_tool,
                    R.string.menu_instrument,
                    R.string.menu_scale,
                    R.string.menu_help,
            };
        }
    }

    /**
     * Also clears the highlighted row, so a freshly opened submenu shows no selection.
     */
    private void load_submenu_items(int a_item) {
        active_subitem = -1;
        switch(a_item) {
            case 0:
                submenu_items = new int[] {
                        R.string.sub_menu_file_new,
                        R.string.sub_menu_file_load,
                        R.string.sub_menu_file_save,
                        R.string.sub_menu_file_setup,
                        R.string.sub_menu_file_next,
                        R.string.sub_menu_file_shrink,
                };
                break;
            case 1:
                submenu_items = new int[] {
                        R.string.sub_menu_tool_host,
                        R.string.sub_menu_tool_join,
                        R.string.sub_menu_tool_record,
                        R.string.sub_menu_tool_setting,
                        R.string.sub_menu_tool_game,
                };
                break;
            case 2:
                submenu_items = new int[] {
                        R.string.sub_menu_instrument_select,
                        R.string.sub_menu_instrument_play,
                };
                break;
        }
    }

    /**
     * Clears the highlight without hiding anything or setting update, so the change shows only
     * after the next redraw.
     */
    public void clear_active_item() {
        active_item = -1;
    }

    public void clear_active_sub_item() {
        active_subitem = -1;
    }
}
