/*
 * Describes one key or pad: an id and a separate vid, its pitch, whether it is black, whether it
 * is valid, and screen rectangles. The first constructor marks it valid, and the first two set vid
 * equal to id.
 */
package com.soltalio.mp.ui;

import android.graphics.Rect;
import android.graphics.RectF;

public class Key {
    public int id, vid ;
    public Rect area0, area1;
    public RectF areaf ;
    public int pitch;
    public boolean black, valid;

    Key(int id, int pitch, boolean black) {
        this.id = id ;
        this.vid = id ;
        this.pitch = pitch ;
        this.black = black ;
        this.valid = true;
    }

    Key(int id, int pitch, boolean black, boolean valid) {
        this.id = id ;
        this.vid = id ;
        this.pitch = pitch ;
        this.black = black ;
        this.valid = valid;
    }

    Key(int id, int vid, int pitch, boolean black, boolean valid) {
        this.id = id ;
        this.vid = vid ;
        this.pitch = pitch ;
        this.black = black ;
        this.valid = valid;
    }
}
