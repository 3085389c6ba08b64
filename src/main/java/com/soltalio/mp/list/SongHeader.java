/*
 * Plain record of one song's list entry: file, title, node count, icon, identifier and genre.
 */
package com.soltalio.mp.list;

import android.graphics.Bitmap;

public class SongHeader {
    public String filename;
    public String title;
    public int n_nodes;
    public Bitmap icon;
    public String song_id;
    public String genre;
}
