package com.soltalio.mp.ui;

import android.graphics.RectF;

/*
 * TourMsgBoxInfo is responsible for storing the info of a tour message box
 * */
public class TourMsgBoxInfo {
	
	/**
	 * Only the untitled box uses this, to anchor itself vertically inside msg_box_rect.
	 */
	public enum Align {
	    Top, Center, Bottom
	}
	
	public String title;
	public String content;
	public String btn_ok;
	public String btn_cancel;
	public RectF ok_button_rect;
	public RectF cancel_button_rect;
	public RectF msg_box_rect;
	public RectF highlight_rect;
	public boolean has_title;
	public boolean has_btn_cancel;
	public Align alignment;
	public boolean no_highlight;
	public boolean is_circle;
}
