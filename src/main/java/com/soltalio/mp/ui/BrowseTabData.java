/*
 * Holds one browsing tab's state: a tag, a vertical scroll offset, a flag for when loading is
 * finished, and lists of cell bitmaps and song entries, both starting empty.
 */
package com.soltalio.mp.ui;

import android.graphics.Bitmap;

import com.soltalio.mp.score.MPSongDB;

import java.util.ArrayList;

public class BrowseTabData {
    public String tag ;
    public float y_offset = 0 ;
    public boolean no_more_to_load = false ;
    public ArrayList<Bitmap> cells ;
    public ArrayList<MPSongDB> items ;

    public BrowseTabData( String s ) {
        tag = s;
        y_offset = 0;
        no_more_to_load = false;
        cells = new ArrayList<Bitmap>();
        items = new ArrayList<MPSongDB>();
    }
}
