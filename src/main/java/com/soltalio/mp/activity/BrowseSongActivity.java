/*
 * Hosts the song browser full-screen: it passes the portrait extra to the view, forwards lifecycle
 * calls to it, and keeps the status and navigation bars hidden. Results from child screens can
 * finish this screen or switch the view to its gallery tab. One Handler with one Runnable does all
 * re-hiding, and any pending hide is cancelled before a new one is queued.
 */
package com.soltalio.mp.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.soltalio.mp.ui.BrowseSongView;

public class BrowseSongActivity extends Activity {
    private static final String TAG = "MyMP.BrowseActivity";
    public BrowseSongView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Intent i = getIntent();
        view = new BrowseSongView(this);
        // Must be set before the view is sized, because the sizing code picks the orientation swap
        // and column count from this flag.
        view.is_portrait = i.getBooleanExtra("portrait", false);
        view.setup(this);
        setContentView(view);
        view.setFocusable(true);
        // for immersive mode
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);
        // When the navigation-hidden bit is cleared (the user revealed the bars), a hide is
        // scheduled AUTO_HIDE_DELAY_MS (3 s) later.
        view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    delayedHide(AUTO_HIDE_DELAY_MS);
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        hideSystemUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen rereads the play record and the saved works, so edits and
        // deletions made in other screens show up.
        view.reload_gallery();
    }

    @Override
    protected void onPause() {
        super.onPause();
        view.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        view.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A "quit" result closes the browser too and skips the tab check below.
        if (data != null && "true".equals(data.getStringExtra("quit"))) {
            finish();
            return;
        }
        if (data != null && "gallery".equals(data.getStringExtra("tab"))) {
            view.switch_tab(BrowseSongView.TAB_GALLERY);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Zero delay re-hides the bars as soon as focus comes back, for example after a dialog
            // closes.
            delayedHide(0);
        }
    }

    private static final int AUTO_HIDE_DELAY_MS = 3000;

    public void hideSystemUI() {
        // Drops any queued delayed hide so it does not run again after this direct call.
        mHideHandler.removeCallbacks(mHideRunnable);
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideSystemUI();
        }
    };

    /**
     * Keeps at most one hide pending: a new request replaces the queued one instead of stacking a
     * second.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }
}
