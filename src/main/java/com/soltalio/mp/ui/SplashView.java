/*
 * Shows the splash screen while song and cover listings and a version check run in the background,
 * then opens the song browser. After setup, prefetch_query starts the network tasks, and a Handler
 * message polls check_tasks every 60 ms. The parsed listings queue a few thumbnail downloads,
 * which are polled the same way. A tap during loading sets is_waiting and spins an arc around the
 * logo; the poll loop then opens the next activity once every task is done, while a tap after
 * loading opens it at once. The version result can instead raise an update dialog, and a forced
 * update cancels the pending launch.
 */
package com.soltalio.mp.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.soltalio.mp.R;
import com.soltalio.mp.activity.BrowseSongActivity;
import com.soltalio.mp.activity.SplashActivity;
import com.soltalio.mp.util.DBDataManager;
import com.soltalio.mp.util.FileManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashView extends View {
    private static final String TAG = "MyMP.SplashView";

    /**
     * Host activity, null until setup runs. prefetch_query, the dialogs and the first onDraw all
     * dereference it.
     */
    private SplashActivity main;

    // debug tools
    private boolean debug = false;

    // screen orientation
    public boolean is_portrait = true;
    /**
     * When set, dismissing the no-internet dialog leaves the activity open instead of finishing
     * it.
     */
    public boolean offline_mode = false;

    // handle data
    private FileManager file_manager;
    private DBDataManager data_manager = new DBDataManager();
    /**
     * Task ids from data_manager, where -1 means no listing is pending. check_tasks resets an id
     * to -1 once its task ends in finish or fail.
     */
    private int list_song_task_id = -1;
    private int list_cover_task_id = -1;
    private boolean version_checked = false;
    /**
     * Number of list items examined for thumbnails. The cover limit grows by one for each item
     * that has no thumbnail, so a later item takes its place.
     */
    private int get_n_cover_thumb = 6;
    private int get_n_song_thumb = 6;
    /**
     * Ids of thumbnail downloads still reported as wait. check_tasks rebuilds the list on each
     * poll.
     */
    private ArrayList<Integer> download_tasks = new ArrayList<>();

    // draw background
    private static final int UPDATE_MSG = 1;
    /**
     * Poll interval for UPDATE_MSG; the loop keeps reposting until check_tasks reports nothing
     * pending.
     */
    private static final int UPDATE_DELAY = 60; // delay between each update in millis
    private Bitmap back_bitmap, logo_bitmap, title_bitmap;
    private boolean use_back_image = true;
    /**
     * Square around the logo, built on the first draw. The logo is drawn at its top-left corner
     * and the spinner arc follows its edge.
     */
    private RectF spinner_rect = null;

    // loading spinner states
    private boolean is_waiting = false;
    /**
     * is_loading is true from prefetch_query until the poll loop finds every task done; is_waiting
     * records a tap made during that time.
     */
    private boolean is_loading = false;

    // touch indicator
    private SparseArray<PointF> mActivePointers;
    private Paint mPaint;

    // for spinner
    private float mIndeterminateSweep;
    /**
     * Arc start angle in degrees, driven by arch_animator. mIndeterminateSweep is the arc length
     * and starts at 10.
     */
    private float mstartAngle;
    private ValueAnimator arch_animator = null;

    public SplashView(Context context) {
        super(context);
        initGraphics(context);
    }

    /**
     * Must run before prefetch_query and before the first draw. The FileManager built here is
     * shared with data_manager, which writes the task files that check_tasks reads back.
     */
    public void setup(SplashActivity main) {
        this.main = main;
        file_manager = new FileManager(main);
        data_manager.setup(file_manager);
    }

    private void initGraphics(Context context) {
        mActivePointers = new SparseArray<>();

        mPaint = new Paint();
        mIndeterminateSweep = 10;
    }

    /**
     * Only the first finger or an extra finger going down is handled; every other action returns
     * false so the view does not consume it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // get pointer index from the event object
        int pointerIndex = ev.getActionIndex();

        // get masked (not specific to a pointer) action
        int maskedAction = ev.getActionMasked();

        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // While tasks run, the tap is deferred: the spinner shows and the poll loop
                // launches once loading ends.
                if (is_loading) {
                    is_waiting = true;
                    animateArch();
                } else {
                    launch_next_activity();
                }
            }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Passes the orientation flag on and finishes the splash activity so that it leaves the back
     * stack.
     */
    private void launch_next_activity() {
        Intent i = new Intent();
        i.setClass(main.getApplicationContext(), BrowseSongActivity.class);
        i.putExtra("portrait", is_portrait);
        main.startActivity(i);
        main.finish();
    }

    /**
     * Without network only the warning dialog shows and no polling starts, so is_loading stays
     * false and a tap launches straight away.
     */
    public void prefetch_query() {
        if (!data_manager.is_network_available(main)) {
            no_internet();
        } else {
            data_manager.version_check();

            list_song_task_id = data_manager.list_song();
            list_cover_task_id = data_manager.list_cover();

            // Setting is_loading before the first poll makes every later tap wait for the tasks.
            is_loading = true;
            mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_MSG),
                    UPDATE_DELAY);
        }
    }

    /**
     * Returns -1 when the package lookup fails.
     */
    private int get_version_code() {
        int code;
        try {
            PackageInfo pInfo = main.getPackageManager().getPackageInfo(main.getPackageName(), 0);
            code = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            code = -1;
        }
        return code;
    }

    private void check_version() {
        // check version
        int verCode = get_version_code();
        // For example, version code 7 becomes 8 and 8 stays 8 before the comparison with the
        // server values.
        if (verCode % 2 == 1) verCode += 1;  // odd version codes count as the next even one
        if (debug) {
            Log.v(TAG, verCode + " " + data_manager.check_version_task.latest_version + " " + data_manager.check_version_task.need_update);
        }
        // With need_update 8 and latest_version 10: a code of 7 or 8 counts as 8 and forces the
        // update, 5 or 6 counts as 6 and prompts, and 9 or 10 does neither.
        if (verCode <= data_manager.check_version_task.need_update) {
            // Force update: a tap while loading no longer goes on
            is_waiting = false;
            force_update();
        } else if (verCode < data_manager.check_version_task.latest_version) {
            // prompt update
            prompt_update();
        }

        // The task is dropped after one use, so later polls skip this check; version_checked
        // guards it as well.
        version_checked = true;
        data_manager.check_version_task = null;
    }

    /**
     * Optional update: accepting opens the store and finishes the activity, while Later or
     * cancelling leaves the splash running.
     */
    private void prompt_update() {
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setMessage(main.getString(R.string.prompt_update_question));
        builder.setTitle(main.getString(R.string.prompt_update_title));
        builder.setPositiveButton(main.getString(R.string.prompt_update_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                to_update();
                main.finish();
            }
        });
        builder.setNegativeButton(main.getString(R.string.dialog_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        builder.show();
    }

    /**
     * Tries the store app's market URI first and falls back to the web page when no activity
     * handles that URI.
     */
    private void to_update() {
        final String appPackageName = main.getPackageName();
        try {
            main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * There is no negative button. Accepting opens the store and finishes the activity, and
     * backing out also finishes it, so the app cannot go on.
     */
    private void force_update() {
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setMessage(main.getString(R.string.force_update_question));
        builder.setTitle(main.getString(R.string.force_update_title));
        builder.setPositiveButton(main.getString(R.string.force_update_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                to_update();
                // finish application
                main.finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                main.finish();
            }
        });
        builder.show();
    }

    /**
     * Runs on each poll. It returns true only when both listings have ended and no thumbnail
     * download is left in wait.
     */
    private boolean check_tasks() {
        // version check
        if (!version_checked) {
            if (data_manager.check_version_task != null) {
                if (data_manager.check_version_task.finish) {
                    check_version();
                }
            }
        }

        // list song
        if (list_song_task_id != -1) {
            // Status strings come from data_manager: finish parses the downloaded JSON file, fail
            // drops the listing, and any other status keeps it pending.
            if (data_manager.check_task(list_song_task_id).equals("finish")) {
                // parse song list
                String json = file_manager.getJsonString(data_manager.get_task_filename(list_song_task_id), false);
                parse_song_list(json);
                list_song_task_id = -1;
            } else if (data_manager.check_task(list_song_task_id).equals("fail")) {
                list_song_task_id = -1;
            }
        }

        // list cover
        if (list_cover_task_id != -1) {
            if (data_manager.check_task(list_cover_task_id).equals("finish")) {
                // parse cover list
                String json = file_manager.getJsonString(data_manager.get_task_filename(list_cover_task_id), false);
                parse_cover_list(json);
                list_cover_task_id = -1;
            } else if (data_manager.check_task(list_cover_task_id).equals("fail")) {
                list_cover_task_id = -1;
            }
        }

        // check other tasks
        ArrayList<Integer> new_tasks = new ArrayList<>();
        // Only wait keeps a download; finish, fail and any other status remove it from the list.
        for (int id : download_tasks) {
            if (data_manager.check_task(id).equals("fail")) {
                // don't add to new list
            } else if (data_manager.check_task(id).equals("wait")) {
                new_tasks.add(id);
            }
        }
        download_tasks = new_tasks;

        // Thumbnails queued by the parses above were already checked in this loop, so a freshly
        // queued task still in wait keeps polling going.
        return (list_song_task_id == -1 && list_cover_task_id == -1 && new_tasks.size() == 0);
    }

    /**
     * Expects an object whose list array holds items with cover_id and thumb. A parse error is
     * logged, and the downloads already queued for earlier items stay queued.
     */
    private void parse_cover_list(String jString) {
        try {
            // fetching data
            JSONObject data = new JSONObject(jString);

            JSONArray array = data.getJSONArray("list");
            int n_item = array.length();
            for (int i = 0; i < n_item; i++) {
                if (i >= get_n_cover_thumb) break; // only get some cover thumbs

                // metadata
                JSONObject item = array.getJSONObject(i);
                String cover_id = item.getString("cover_id");
                String thumb_id = item.getString("thumb");

                // get cover thumb, or look one item further when there is none
                if (thumb_id == null || thumb_id.equals("None") || thumb_id.equals("")) {
                    get_n_cover_thumb += 1;
                } else {
                    // get_thumb returns -1 when no download task is made, so only real ids are
                    // tracked.
                    int id = data_manager.get_thumb(cover_id, thumb_id);
                    if (id != -1) download_tasks.add(id);
                }
            }
        } catch (JSONException e) {
            Log.v(TAG, e.toString());
        } catch (Exception e) {
            Log.v(TAG, e.toString());
        }
    }

    /**
     * Same shape as the cover list but keyed by id. The limit stays fixed here, so items without a
     * thumbnail reduce the number of thumbnails fetched.
     */
    private void parse_song_list(String jString) {
        try {
            // fetching data
            JSONObject data = new JSONObject(jString);

            JSONArray array = data.getJSONArray("list");
            int n_item = array.length();
            for (int i = 0; i < n_item; i++) {
                if (i >= get_n_song_thumb) break; // only get some song thumb

                // metadata
                JSONObject item = array.getJSONObject(i);
                String song_id = item.getString("id");
                String thumb_id = item.getString("thumb");

                // get song thumb
                if (thumb_id != null && !thumb_id.equals("None")) {
                    int id = data_manager.get_thumb(song_id, thumb_id);
                    if (id != -1) download_tasks.add(id);
                }
            }
        } catch (JSONException e) {
            Log.v(TAG, e.toString());
        } catch (Exception e) {
            Log.v(TAG, e.toString());
        }
    }

    /**
     * Both OK and cancel finish the activity unless offline_mode is set.
     */
    private void no_internet() {
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setMessage(main.getString(R.string.no_internet_warning_message));
        builder.setTitle(main.getString(R.string.no_internet_warning_title));
        builder.setPositiveButton(main.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // go to offline mode
                if (!offline_mode) main.finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // go to offline mode
                if (!offline_mode) main.finish();
            }
        });
        builder.show();
    }
    public void onStop() {

    }

    /**
     * is_waiting is cleared before the animator is cancelled, because cancel also fires
     * onAnimationEnd, which would otherwise start a new spin. Removing UPDATE_MSG stops the poll
     * loop from launching after teardown.
     */
    public void onDestroy() {
        // free bitmaps
        if (logo_bitmap != null) logo_bitmap.recycle();
        if (back_bitmap != null) back_bitmap.recycle();

        data_manager.kill_tasks();
        mHandler.removeMessages(UPDATE_MSG);
        is_waiting = false;
        if (arch_animator != null) arch_animator.cancel();
    }

    /**
     * Bound to the looper of the thread that creates the view. Each UPDATE_MSG either reposts
     * itself or ends loading and, if a tap is waiting, launches the next activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_MSG: {
                    if (!check_tasks()) {
                        // refresh every 60 miliseconds
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_MSG), UPDATE_DELAY);
                    } else {
                        // loading finished
                        is_loading = false;
                        if (is_waiting) {
                            is_waiting = false;

                            // launch next, current activity
                            launch_next_activity();
                        }
                    }
                }
                break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * These ratios place and size the logo relative to the canvas; the width ratio uses the
     * shorter side of the screen for the current orientation.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        final float logo_cy_ratio_landscape = 0.41015625f;
        final float logo_cy_ratio_portrait = 0.44791666f;
        final float logo_ratio = 0.24453124f;

        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // For example, a portrait 1080x1920 canvas gives a logo width of about 264 and a centre y
        // of about 860, so spinner_rect spans left 408, top 728, right 672, bottom 992.
        int logo_width = (int) ((is_portrait ? width : height) * logo_ratio);
        float logo_cy = (is_portrait ? logo_cy_ratio_portrait * height : logo_cy_ratio_landscape * height);

        mPaint.setAntiAlias(true);

        if (use_back_image) {  // use built-in image
            // Decoded and scaled only on the first draw, at the size current then; later size or
            // orientation changes reuse these bitmaps. Each unscaled source is recycled once it
            // has been copied.
            if (back_bitmap == null) {
                Bitmap b = BitmapFactory.decodeResource(main.getResources(),
                        is_portrait ? R.drawable.xmas_bg_portrait : R.drawable.xmas_bg_landscape);
                back_bitmap = Bitmap.createScaledBitmap(b, width, height, true);
                b.recycle();

                b = BitmapFactory.decodeResource(main.getResources(), R.drawable.xmas_logo);
                logo_bitmap = Bitmap.createScaledBitmap(b, logo_width, logo_width, true);
                b.recycle();

                spinner_rect = new RectF(0.5f*(width - logo_width),
                        logo_cy - (logo_width * 0.5f),
                        0.5f*(width + logo_width),
                        logo_cy + (logo_width * 0.5f));
            }
        }

        // draw background
        mPaint.setARGB(255, 229, 229, 229);
        // The grey fill is drawn first and is covered when the background image is drawn.
        canvas.drawRect(0, 0, width, height, mPaint);

        // draw logo with spinner
        mPaint.setARGB(255, 255, 255, 255);
        if (use_back_image) {
            canvas.drawBitmap(back_bitmap, 0, 0, mPaint);
            canvas.drawBitmap(logo_bitmap, spinner_rect.left, spinner_rect.top, mPaint);
        }

        // show waiting arc
        if (is_waiting) draw_spinner(canvas, spinner_rect);
    }

    /**
     * Restarts itself on end while is_waiting holds, so the arc keeps turning until loading ends
     * or onDestroy clears the flag.
     */
    private void animateArch() {
        if (arch_animator != null && arch_animator.isStarted()) return;  // one spinner, however many taps
        // rotate the start angle from 0 to 360 degrees over 5 seconds, linearly
        arch_animator = ValueAnimator.ofFloat(0, 360f);
        arch_animator.setDuration(5000);
        arch_animator.setInterpolator(new LinearInterpolator());

        // Update the start angle and the stroke length.
        arch_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mstartAngle = (float) animation.getAnimatedValue();
                // The sweep grows 2 degrees per animation frame and wraps to 15 once past 360, so
                // the arc repeatedly lengthens toward a full circle.
                mIndeterminateSweep += 2;
                if (mIndeterminateSweep > 360) {
                    mIndeterminateSweep = 15;
                }
                // invalidate schedules onDraw, which reads mstartAngle and the sweep.
                invalidate();
            }
        });

        arch_animator.start();
        arch_animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (is_waiting) animateArch();  // spins while the tap waits
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Draws an unfilled, 8-pixel-wide grey arc along mRect's edge. The style is set back to FILL
     * afterwards because onDraw shares mPaint for its fills.
     */
    private void draw_spinner(Canvas canvas, RectF mRect) {
        mPaint.setARGB(255, 168, 168, 168);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(8);
        mPaint.setStrokeCap(Paint.Cap.BUTT);
        canvas.drawArc(mRect, mstartAngle, mIndeterminateSweep, false, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
    }
}
