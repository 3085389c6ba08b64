/*
 * Holds three mutable integer grid values, ga, gb and gy, together.
 */
package com.soltalio.mp.ui;

public class GridJob {
    public int ga, gb, gy ;

    public GridJob(int ga, int gb, int gy) {
        this.ga = ga;
        this.gb = gb;
        this.gy = gy;
    }
}
