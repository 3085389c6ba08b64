/*
 * Holds a touch result: the id it concerns and which thumbnail area was hit.
 */
package com.soltalio.mp.ui;

public class ThumbTouch {
    public enum Area {
        Play,
        Share,
        Delete,
        Other,
    }

    public int id;
    public Area area;

    public ThumbTouch(int id, Area area) {
        this.id = id;
        this.area = area;
    }
}
