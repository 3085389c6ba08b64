/*
 * Plain record of one song's catalogue entry, with text metadata, a decoded icon bitmap and
 * sub-entries; subs starts as an empty list rather than null.
 */
package com.soltalio.mp.score;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class MPSongDB {
    public String song_id;
    public String title;
    public String creator;
    public String desc;
    public String genre;
    public String preview_audio;
    public String thumb;
    public ArrayList<MPSubDB> subs   = new ArrayList<MPSubDB>();
    public Bitmap icon;
    public int thumb_loaded = 0;
	public String filename;
	public boolean is_new;
}
