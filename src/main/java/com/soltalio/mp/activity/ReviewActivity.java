/*
 * Shows the review screen full-screen, copying the work's file name, creator, title, tag,
 * template, cover id and orientation from intent extras into the view before setup; any missing
 * string extra becomes an empty string.
 */
package com.soltalio.mp.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.soltalio.mp.ui.ReviewView;

public class ReviewActivity extends Activity {
    private static final String TAG = "MyMP.ReviewActivity";
    private ReviewView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.hide();
        }

        view = new ReviewView(this);
        Intent i = getIntent();
        String filename = (i.hasExtra("filename") ? i.getStringExtra("filename") : "");
        // Strips a trailing ".mp", so "song1.mp" becomes "song1"; names without it are kept as
        // they are.
        view.filename = (filename.endsWith(".mp") ? filename.substring(0, filename.length() - 3) : filename);
        view.creator = (i.hasExtra("creator") ? i.getStringExtra("creator") : "");
        view.title = (i.hasExtra("title") ? i.getStringExtra("title") : "");
        view.tag = (i.hasExtra("tag") ? i.getStringExtra("tag") : "");
        view.template = (i.hasExtra("template") ? i.getStringExtra("template") : "");
        view.cover_id = (i.hasExtra("cover_id") ? i.getStringExtra("cover_id") : "");
        // Orientation is applied before setup so the layout is built for it.
        view.set_portrait(i.getBooleanExtra("portrait", false));
        view.setup(this);
        setContentView(view);
        view.setFocusable(true);
        hideSystemUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        view.onDestroy();
    }

    public void hideSystemUI() {
        view.setSystemUiVisibility( View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }
}
