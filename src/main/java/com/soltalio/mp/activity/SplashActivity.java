/*
 * Shows a full-screen SplashView with the action bar hidden and the system bars kept in immersive
 * mode, then starts the view's prefetch_query once it is set up. onStop and onDestroy are
 * forwarded to the view after the base class handles them. A Handler-posted runnable rehides the
 * bars 3000 ms after they reappear, or at once when the window regains focus.
 */
package com.soltalio.mp.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.soltalio.mp.ui.SplashView;

public class SplashActivity extends Activity {

    private SplashView view;
    private static final String TAG = "mp.splash_activity";
    /**
     * When true, each system-bar visibility change is logged.
     */
    private boolean debug = false;
    private int failed_count = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.hide();
        }

        view  = new SplashView(this);
        // setup runs before the view becomes the content view and before prefetch_query is called.
        view.setup(this);
        setContentView(view);
        view.setFocusable(true);
        // for immersive mode
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);
        view.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                     @Override
                     public void onSystemUiVisibilityChange(int visibility) {
                         // Bars count as visible when the hide-navigation bit is clear; instead of
                         // hiding at once, a hide is scheduled AUTO_HIDE_DELAY_MS later.
                         boolean visible = ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
                         if(debug) {
                             Log.v(TAG, "system ui becomes "+(visible?"visible":"invisible"));
                         }
                         if(visible) {
                             SplashActivity.this.delayedHide(AUTO_HIDE_DELAY_MS);
                         }
                     }
                 }
                );

        // Called last in onCreate, after the view is set up, attached as content and given its
        // visibility listener.
        view.prefetch_query();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Hide the system UI once the activity has been created.
        hideSystemUI();
    }


    @Override
    public void onStop() {
        super.onStop();
        view.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        view.onDestroy();
    }


    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /*
       Used to catch immersive mode switch.
   */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Zero delay, so regaining focus hides the bars immediately.
            delayedHide(0);
        }
    }

    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MS = 3000;
    private static final boolean TOGGLE_ON_CLICK = true;
    /**
     * Returning false leaves the touch to the view's own handling; each touch restarts the 3000 ms
     * countdown.
     */
    View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (AUTO_HIDE) {
                delayedHide(AUTO_HIDE_DELAY_MS);
            }
            return false;
        }
    };


    public void hideSystemUI() {
        // Cancels any pending delayed hide, because the bars are hidden here directly.
        mHideHandler.removeCallbacks(mHideRunnable);
        view.setSystemUiVisibility( View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // Set the content to appear under the system bars so that the content
                        // doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide navigation bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // This is for "sticky" navigation bar.
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    private static final int INITIAL_DELAY_MS = 100;
    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideSystemUI();
        }
    };

    private void delayedHide(int delayMillis) {
        // Removing before posting keeps at most one hide pending, so a new call replaces the old
        // timer.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

}
