/*
 * Plain record of one sub-entry of a song: template identifier, style and instrument list.
 */
package com.soltalio.mp.score;

public class MPSubDB {
    public String template_id;
    public String style;
    public String instrument_list;
}
