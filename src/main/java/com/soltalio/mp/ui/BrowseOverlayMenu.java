/*
 * Draws a light panel over the browse screen with three items and tinted icons. It highlights the
 * item under a single finger and runs that item's action when the finger lifts: opening the app's
 * store page, an email chooser, or an about dialog. setup must run first, because it computes the
 * layout from the screen size, loads the scaled icons and then builds the item hit bands, in that
 * order. show and hide toggle visibility, and a press outside the panel hides it. The public
 * update flag is raised by changes and cleared by draw.
 */
package com.soltalio.mp.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.soltalio.mp.R;
import com.soltalio.mp.activity.BrowseSongActivity;

public class BrowseOverlayMenu {
    /**
     * Host activity used for resources, strings, package info and starting the item actions; set
     * in setup.
     */
    private BrowseSongActivity main;

    // x, y : touchable area
    private float x, y, height, width, top_bar_height;
    /**
     * Layout in pixels: menu_x0 is the text's x offset from the panel's left edge, menu_y0 the
     * first item's centre below y, menu_div the spacing between item centres, and icon_cx the x at
     * which each icon is centred.
     */
    private float menu_x0, menu_y0, menu_div, icon_cx;
    private boolean init = false;
    private boolean is_portrait = false;
    private int[] menu_items;
    private Bitmap[] menu_icons;
    private Bitmap rating_bitmap, help_bitmap, about_bitmap;
    private RectF[] menu_item_bounds;
    /**
     * Index of the menu item under the tracked finger, or -1 when none; it drives both the
     * highlight and the action run on release.
     */
    private int on_touch_menu_item = -1;
    /**
     * Pointers keyed by pointer id; only a lone first finger is stored, so lifting it empties this
     * map and triggers the action.
     */
    private SparseArray<PointF> mActivePointers;
    private float menu_item_font_size;
    private Typeface medium_font;

    public boolean visible = false;
    /**
     * Raised whenever the menu's look changes so the owner knows to redraw; draw clears it.
     */
    public boolean update = false ;
    private float whr ;
    /**
     * Scale factor relative to a 768-pixel-tall screen, applied to icon sizes and font size.
     */
    private float sr ;

    /**
     * Panel rectangle with its float coordinates truncated to whole pixels.
     */
    public Rect get_bound() {
        return new Rect( (int) x, (int) y, (int) (x+width),(int) (y+height));
    }

    public BrowseOverlayMenu() {
        mActivePointers = new SparseArray<PointF>();
    }

    public void setup(boolean p, float x, float y, float screen_width, float screen_height,
                      Typeface f, BrowseSongActivity m) {
        this.x = x ;
        this.y = y ;
        is_portrait = p ;
        main = m ;
        medium_font = f ;

        float menu_icon_cx = 2.25f ;
        // Example: a portrait 720x1280 screen gives a 450-pixel-wide panel, icon centre
        // 0.08008*720 ≈ 57.7, text x offset 57.7*2.25 ≈ 129.7, item spacing 0.08*1280 = 102.4,
        // first centre 66.6, sr ≈ 1.667 and a font of about 33.3 pixels.
        float menu_w = is_portrait ? screen_width * 0.625f : screen_width * 0.3125f;
        float menu_top_bar = 0 ;
        float menu_icon_dx = is_portrait ? 0.08008f : 0.04004f;
        float menu_div = 0.08f ;
        whr = screen_width / screen_height ;
        sr = 1.0f * screen_height / 768 ;

        width = menu_w ;
        height = screen_height ;
        top_bar_height = menu_top_bar;
        icon_cx = menu_icon_dx * screen_width ;
        menu_x0 = icon_cx * menu_icon_cx ;
        // The local menu_div is a fraction of the height; the field holds the pixel spacing
        // derived from it, which menu_y0 and the hit bands depend on.
        this.menu_div = menu_div * screen_height ;
        menu_y0 = this.menu_div * 0.65f;
        // Icons must be loaded before load_menu_items, which copies these references into
        // menu_icons.
        rating_bitmap = load_icon( R.drawable.ic_star_rate_black_18dp, 0.62f);
        help_bitmap = load_icon( R.drawable.ic_help_black_18dp, 0.55f );
        about_bitmap = load_icon( R.drawable.ic_info_black_18dp, 0.55f);

        menu_item_font_size = 20 * sr ;

        load_menu_items();

        init = true ;
    }

    /**
     * Decodes a drawable and rescales it by sr times r; e.g. a 48-pixel icon with sr 1.667 and r
     * 0.55 becomes about 44 pixels.
     */
    private Bitmap load_icon( int id, float r) {
        Bitmap b0 = BitmapFactory.decodeResource( main.getResources(), id );
        int w = b0.getWidth() ;
        int h = b0.getHeight();
        return Bitmap.createScaledBitmap( b0, (int)(sr*r*w), (int)(sr*r*h), true );
    }

    public void show() {
        visible = true ;
        update = true ;
    }

    public void hide() {
        visible = false ;
    }

    /**
     * Always consumes the event; secondary pointer downs and ups are ignored, so only a first
     * finger is followed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        final int pointerIndex = event.getActionIndex();
        final int pointerId = event.getPointerId( pointerIndex );
        int maskedAction = event.getActionMasked();
        PointF point ;

        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
                // We have a new pointer. Lets add it to the list of pointers
                PointF pt = new PointF();
                pt.x = event.getX( pointerIndex );
                pt.y = event.getY( pointerIndex );
                // The count check keeps the map to that lone finger.
                if ( event.getPointerCount() == 1 ) {
                    mActivePointers.put( pointerId, pt );
                }
                if (event.getPointerCount() == 1) {
                    if ( is_inbound( pt.x, pt.y )) {
                        update = true ;
                        on_touch_menu_item = is_on_menu_item( pt.x, pt.y );
                    } else {
                        update = true ;
                        visible = false ;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                pt = new PointF();
                pt.x = event.getX( pointerIndex );
                pt.y = event.getY( pointerIndex );
                // When the last tracked finger lifts, whichever item is highlighted at that moment
                // runs, so sliding off all items before releasing runs nothing.
                mActivePointers.remove( pointerId );
                if (mActivePointers.size() == 0) {
                    on_menu_item();
                    update = true ;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                int size = event.getPointerCount();
                for (int cnt = 0; cnt < size; cnt++) {
                    int pid = event.getPointerId(cnt);
                    point = mActivePointers.get( pid );
                    if (point != null) {
                        point.x = event.getX(cnt);
                        point.y = event.getY(cnt);
                        // Re-hit-tests as the finger slides, requesting a redraw only when the
                        // highlighted item changes.
                        int menu_item = is_on_menu_item( point.x, point.y );
                        if ( on_touch_menu_item != menu_item) {
                            on_touch_menu_item = menu_item;
                            update = true ;
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Clears the highlight before dispatching so a later release cannot rerun the same action;
     * indices follow the order in load_menu_items, and any other value does nothing.
     */
    private void on_menu_item() {
        if ( this.on_touch_menu_item != -1 ) {
            int n = this.on_touch_menu_item ;
            this.on_touch_menu_item = -1 ;
            switch( n ) {
                case 0: {
                    to_rate_app();
                    break ;
                }
                case 1: {
                    to_feedback() ;
                    break ;
                }
                case 2: {
                    to_about();
                    break ;
                }
            }
        }
    }

    /**
     * Opens this package's page through the market: scheme; the flags keep the store out of this
     * activity's history and in its own task. If no app handles that scheme, it falls back to the
     * store's web page.
     */
    private void to_rate_app() {
        Uri uri = Uri.parse("market://details?id=" + main.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            main.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            main.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + main.getPackageName())));
        }
    }

    private void to_feedback() {
        String email_addr = main.getString( R.string.app_email_address );
        String email_subject = main.getString( R.string.feedback_email_title );
        String email_body = main.getString( R.string.feedback_email_body );
        String title = main.getString( R.string.feedback_choose_email_app );

        // SENDTO with a mailto URI limits the chooser to email apps, prefilled with the address,
        // subject and body from resources.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email_addr) );
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, email_subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, email_body);
        main.startActivity( Intent.createChooser(emailIntent, title));
    }

    /**
     * Reads versionName from the package manager; if the lookup throws, the trace is printed and
     * the initial value is returned.
     */
    private String get_version_name() {
        PackageInfo pInfo;
        String version = "";
        try {
            pInfo = main.getPackageManager().getPackageInfo( main.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    private void to_about() {
        AlertDialog.Builder builder;
        LayoutInflater inflater = main.getLayoutInflater();
        final View messageView = inflater.inflate(R.layout.about, null, false);

        TextView tv = (TextView) messageView.findViewById(R.id.about_version_name);
        // The version line is the app title, a version label and the installed versionName,
        // separated by spaces.
        tv.setText(main.getString(R.string.app_title) + " " + main.getString(R.string.app_version) + " " + get_version_name());
        tv.setTypeface( medium_font );
        // Pins the text colour to the default colour of its current colour list.
        tv.setTextColor( tv.getTextColors().getDefaultColor() );

        TextView credit = (TextView) messageView.findViewById( R.id.about_credit );
        credit.setTypeface( medium_font );

        TextView copyright = (TextView) messageView.findViewById( R.id.about_copyright );
        copyright.setTypeface( medium_font );

        builder = new AlertDialog.Builder(main);
        builder.setView( messageView );
        // Cancelling only closes the dialog; the listener does nothing more.
        builder.setOnCancelListener( new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface dialog) {

            }
         });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Paints nothing while hidden; otherwise fills the panel below the top bar, draws the items
     * and clears the redraw request.
     */
    public void draw( Canvas canvas, Paint mPaint ) {
        if ( visible ) {
            mPaint.setARGB( 0xff, 0xee, 0xee, 0xee );
            canvas.drawRect(new RectF(x, y + top_bar_height,
                    x + width, y + height), mPaint);
            draw_menu( canvas, mPaint );
            update = false ;
        }
    }


    /**
     * Draws each item's icon and label, stepping menu_div pixels down per item.
     */
    private void draw_menu( Canvas canvas, Paint mPaint ) {
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTypeface( Typeface.create(medium_font, Typeface.NORMAL) );
        int cnt = 0;
        float icon_x = x + menu_x0;
        mPaint.setTextSize( menu_item_font_size );
        for (int item : menu_items) {
            float item_cy = y + menu_y0 + menu_div * cnt;
            // The highlighted first item gets an amber icon, another highlighted item a light grey
            // one, and the rest dark grey; the label is light grey when highlighted and near black
            // otherwise.
            if ( cnt == on_touch_menu_item && cnt == 0) {
                mPaint.setARGB( 0xff, 0xff, 0xbb, 0x33);
            } else if ( cnt == on_touch_menu_item) {
                mPaint.setARGB(0xff, 0xc0, 0xc0, 0xc0);
            } else {
                mPaint.setARGB(0xff, 0x73, 0x73, 0x73);
            }
            // extractAlpha turns the icon into a mask so the paint colour set above tints it; the
            // icon is centred on (icon_cx, item_cy).
            canvas.drawBitmap(menu_icons[cnt].extractAlpha(),
                    icon_cx - menu_icons[cnt].getWidth() /2,
                    item_cy - menu_icons[cnt].getHeight() /2,
                    mPaint);
            if ( cnt == on_touch_menu_item) {
                mPaint.setARGB(0xff, 0xc0, 0xc0, 0xc0);
            } else {
                mPaint.setARGB(0xff, 0x1f, 0x1f, 0x1f);
            }
            // The baseline sits 0.4 of the font size below the item centre so the text lies near
            // the centre line; with the example values item 1's centre is y + 169 and its baseline
            // about y + 182.
            canvas.drawText(
                    main.getString(item), icon_x,
                    y + menu_y0 + menu_div * cnt + 0.4f * menu_item_font_size, mPaint);
            cnt++;
        }
    }

    /**
     * Left and right edges are inclusive, the bottom edge exclusive.
     */
    public boolean is_inbound(float mx, float my) {
        return (x <= mx && mx <= x + width) && (y <= my && my < y + height );
    }

    /**
     * Returns the first band containing the point, or -1 when none does or before setup has built
     * the bands.
     */
    private int is_on_menu_item( float mx, float my ) {
        if ( menu_item_bounds != null ) {
            for ( int i = 0; i < menu_item_bounds.length; i++ ) {
                if ( menu_item_bounds[i].left <= mx && mx < menu_item_bounds[i].right
                        && menu_item_bounds[i].top <= my && my < menu_item_bounds[i].bottom ) {
                    return i ;
                }
            }
            return -1;
        } else {
            return -1 ;
        }
    }

    /**
     * The order here fixes the index each action in on_menu_item responds to and must match the
     * icon order.
     */
    private void load_menu_items() {
        menu_items = new int[]{
                R.string.browse_menu_rating,
                R.string.browse_menu_help,
                R.string.browse_menu_about};

        menu_icons = new Bitmap[]{rating_bitmap, help_bitmap, about_bitmap };

        // Each band spans the panel width and is menu_div tall, centred on its item: with the
        // example values item 0 covers y + 15.4 to y + 117.8, and item 1 starts where item 0 ends.
        menu_item_bounds = new RectF[menu_icons.length];
        for ( int i = 0; i < menu_icons.length; i++ ) {
            menu_item_bounds[i] = new RectF( 0,
                    y + menu_div * i + (menu_y0 - menu_div * 0.5f),
                    width,
                    y + menu_div * (i + 1)+ (menu_y0 - menu_div * 0.5f));
        }
    }
}
