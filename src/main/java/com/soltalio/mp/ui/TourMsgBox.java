/*
 * Runs a step-by-step guided tour drawn over a canvas. Steps are queued with add_tour, start shows
 * the first one, on_ok moves state forward until every step has been seen, and on_cancel ends the
 * tour at once. On each frame, draw dims the screen except the current step's highlight area and
 * then draws a white message box with its title, text and button labels. Drawing stores the box,
 * highlight and button rectangles in public fields, so filter_touch_event and the caller always
 * see the step drawn last. setup must run before drawing because it supplies the fonts, text size
 * and screen width.
 */
package com.soltalio.mp.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.graphics.Typeface;

import com.soltalio.mp.ui.TourMsgBoxInfo.Align;

import java.util.ArrayList;

/*
 * TourMsgBox is responsible for showing messages to user.
 * */
public class TourMsgBox {
	private Typeface medium_font;
	private Typeface bold_font;
	private float font_size;
	/**
	 * Fraction of the box width kept as inner margin on each side; setup fixes it at 0.08, so a
	 * 500-pixel box indents its text by 40 pixels.
	 */
	private float side_margin_r;
	/**
	 * Button hit areas are set only by the box drawing methods and are null after setup until a
	 * step has been drawn.
	 */
	public RectF cancel_button_rect;
	public RectF ok_button_rect;
	public RectF msg_box_rect;
	public RectF highlight_rect;
	
	private int screen_width;
	private int screen_height;
	
	/**
	 * Index into tour_steps of the step being shown; on_ok returns it to 0 once it passes the last
	 * step.
	 */
	public int state = 0;
	public boolean visible = false;
	public boolean skip = false;
	/**
	 * Set when the tour closes, so that draw keeps painting a fading dark layer after visible
	 * turns false, until alpha reaches 127.
	 */
	public boolean fade_out = false;
	/**
	 * Reset to zero by start; nothing else here changes it.
	 */
	public int cancel_touches;

	ArrayList<TourMsgBoxInfo> tour_steps = new ArrayList<TourMsgBoxInfo>();
	
	public TourMsgBox(){
	}
	
	public void start(){
		visible = true;
		fade_out = false;
		state = 0;
		cancel_touches = 0;
	}
	
	/**
	 * With three steps, a call at state 2 gives 3, which is not below the size, so state wraps to
	 * 0 and the tour closes with a fade; like on_cancel it always returns true.
	 */
	public boolean on_ok(){
		state++;
		if(state >= tour_steps.size()){
			state = 0;
			fade_out = true;
			visible = false;
		}
		return true;
	}
	
	public boolean on_cancel(){
		fade_out = true;
		visible = false;
		return true;
	}
	
	public void setup(Typeface medium_font, Typeface bold_font, float font_size, int sw, int sh){
		this.medium_font = medium_font;
		this.bold_font = bold_font;
		this.font_size = font_size;
		this.screen_width = sw;
		this.screen_height = sh;
		this.side_margin_r = 0.08f;
		cancel_button_rect = null;
		ok_button_rect = null;
		highlight_rect = null;
		msg_box_rect = null;
	}
	
	/**
	 * Appends the step to the end of the tour; title and btn_cancel must not be null because
	 * equals is called on them, and an empty title or cancel label marks the step as having none.
	 */
	public void add_tour(RectF msg_box_rect, RectF highlight_rect, String title, String content, String btn_ok, String btn_cancel, Align alignment, boolean no_highlight, boolean is_circle){
		TourMsgBoxInfo new_step = new TourMsgBoxInfo();
		new_step.msg_box_rect = msg_box_rect;
		new_step.highlight_rect = highlight_rect;
		new_step.title = title;
		new_step.content = content;
		new_step.btn_ok = btn_ok;
		new_step.btn_cancel = btn_cancel;
		new_step.has_title = !(title.equals(""));
		new_step.has_btn_cancel = !(btn_cancel.equals(""));
		new_step.alignment = alignment;
		new_step.no_highlight = no_highlight;
		new_step.is_circle = is_circle;
		tour_steps.add(new_step);
	}
	
	public void add_tour(RectF msg_box_rect, RectF highlight_rect, String title, String content, String btn_ok, String btn_cancel, Align alignment, boolean no_highlight){
		add_tour(msg_box_rect, highlight_rect, title, content, btn_ok, btn_cancel, alignment, no_highlight, false);
	}
	
	/**
	 * Returns true when the tour should take the touch: any point inside the drawn box, or any
	 * point outside the highlight area. A point in the highlight but outside the box returns false
	 * so it reaches what lies under the hole; while hidden or before a box is drawn, no touch is
	 * taken.
	 */
	public boolean filter_touch_event(float mx, float my){
		boolean res = false;
		if(visible){
			if(msg_box_rect != null){
				if(msg_box_rect.contains(mx, my)){
					res = true;
				}else{
					if(highlight_rect != null){
						if(highlight_rect.contains(mx, my)){
							res = false;
						}else{
							res = true;
						}
					}else{
						res = true;
					}
				}
			}
		}
		return res;
	}
	
	public void draw(Canvas canvas, Paint mPaint, int alpha){
		if(visible){
			// A state outside the list, including every state when no steps were added, draws
			// nothing.
			if(state < tour_steps.size()){
				TourMsgBoxInfo curr_info = tour_steps.get(state);
				if(!curr_info.no_highlight){
					highlight_rect = curr_info.highlight_rect;
				}else{
					// An empty rectangle as the hole means the clip removes nothing, so the whole
					// screen is dimmed.
					highlight_rect = new RectF(0, 0, 0, 0);
				}
				Path clip_path = new Path();
				canvas.save();
				if(curr_info.is_circle){
				    // The radius is half the highlight height, so a wide rectangle gets a circle
				    // narrower than itself.
				    clip_path.addCircle(highlight_rect.centerX(), highlight_rect.centerY(), highlight_rect.height() / 2f, Direction.CW);
					canvas.clipPath(clip_path, Op.DIFFERENCE);
				}else{
					canvas.clipRect(highlight_rect, Op.DIFFERENCE);
				}
				// The first step fades the overlay in with the caller's alpha; later steps use a
				// fixed half-opaque black around the hole.
				mPaint.setARGB(state == 0 ? alpha : 127, 0, 0, 0);
				canvas.drawColor(mPaint.getColor());
				
				// On later steps the hole itself gets black at 127 minus alpha, so it clears as
				// alpha climbs to 127; alpha 100 leaves a layer of 27.
				if(state != 0 && alpha != 127){
					canvas.restore();	// the highlight alone: what is left out above
					canvas.save();
					if(curr_info.is_circle){
						canvas.clipPath(clip_path);
					}else{
						canvas.clipRect(highlight_rect);
					}
					mPaint.setARGB(127 - alpha, 0, 0, 0);
					canvas.drawColor(mPaint.getColor());
				}
				
				canvas.restore();
				
				// The step's real rectangle is put back after clipping, so filter_touch_event
				// tests it rather than the empty hole.
				if(curr_info.no_highlight){
					highlight_rect = curr_info.highlight_rect;
				}
				
				if(curr_info.has_title){
					draw_titled_message_box(canvas, mPaint, curr_info);
				}else{
					draw_untitled_message_box(canvas, mPaint, curr_info);
				}
				
				mPaint.setARGB(255, 255, 255, 255);
			}
		}else{
			// The closing layer is drawn at 127 minus alpha, so it thins as the caller raises
			// alpha; at 127 the fade is done and fade_out is cleared.
			if(fade_out){
				mPaint.setARGB(127 - alpha, 0, 0, 0);
				canvas.drawColor(mPaint.getColor());
			}
			if(alpha >= 127){
				fade_out = false;
			}
		}
	}
	
	/**
	 * Redraws only the current box, without the overlay; state must index an existing step, since
	 * this get has no range check like the one in draw.
	 */
	public void draw_box_again(Canvas canvas, Paint mPaint){
		TourMsgBoxInfo curr_info = tour_steps.get(state);
		
		if(curr_info.has_title){
			draw_titled_message_box(canvas, mPaint, curr_info);
		}else{
			draw_untitled_message_box(canvas, mPaint, curr_info);
		}
		mPaint.setARGB(255, 255, 255, 255);
	}
	
	/**
	 * Keeps the step's top, bottom and width but centres the box on the screen; the title sits at
	 * a quarter of the height, the content at the middle and the buttons at three quarters. For a
	 * box from y 100 to 500 with font size 20, the title baseline is 100 + 100 + 8 = 208.
	 */
	public void draw_titled_message_box(Canvas canvas, Paint mPaint, TourMsgBoxInfo curr_info){
		float m_w = curr_info.msg_box_rect.width();
		// screen_width / 2 is integer division, so a 1081-pixel width centres the box on 540.
		float m_x0 = screen_width / 2 - m_w / 2.0f;
		float m_y0 = curr_info.msg_box_rect.top;
		float m_x1 = screen_width/ 2 + m_w / 2.0f;
		float m_y1 = curr_info.msg_box_rect.bottom;
		
        mPaint.setARGB(255, 255, 255, 255);
        msg_box_rect = new RectF(m_x0, m_y0, m_x1, m_y1);
        canvas.drawRect(msg_box_rect, mPaint);
        
        mPaint.setARGB(255, 0, 0, 0);
        mPaint.setTextSize(font_size * 1.2f);
        mPaint.setTypeface(bold_font);
		canvas.drawText(curr_info.title, m_x0 + (m_x1 - m_x0) * side_margin_r, (m_y1 - m_y0) * 0.25f + m_y0 + font_size * 0.4f, mPaint);

        mPaint.setTypeface(medium_font);
        mPaint.setTextSize(font_size);
		canvas.drawText(curr_info.content, m_x0 + (m_x1 - m_x0) * side_margin_r, curr_info.msg_box_rect.centerY() + font_size * 0.4f, mPaint);
		
        mPaint.setARGB(255, 0, 150, 136);
		// Button labels are measured and drawn with the content font and size still set on the
		// paint.
		float ok_text_w = mPaint.measureText(curr_info.btn_ok);
		float text_x = m_x1 - (m_x1 - m_x0) * side_margin_r - ok_text_w;
		float text_y = (m_y1 - m_y0) * 0.75f + m_y0 + font_size * 0.4f;
		canvas.drawText(curr_info.btn_ok, text_x, text_y, mPaint);
		// The OK hit area reaches half the label width past each side, and from 1.8 font sizes
		// above to one font size below the baseline, so it is larger than the text.
		ok_button_rect = new RectF(text_x - ok_text_w / 2f, text_y - font_size * 1.8f, text_x + ok_text_w + ok_text_w / 2f, font_size + text_y);
		
		float cancel_text_w = mPaint.measureText(curr_info.btn_cancel);
		// The cancel label goes left of the OK label with a second margin between them; this
		// method sets both rectangles, even when the cancel label is empty.
		text_x = m_x1 - 2 * (m_x1 - m_x0) * side_margin_r - ok_text_w - cancel_text_w;
		text_y = (m_y1 - m_y0) * 0.75f + m_y0 + font_size * 0.4f;
		canvas.drawText(curr_info.btn_cancel, text_x, text_y, mPaint);
		cancel_button_rect = new RectF(text_x - cancel_text_w * 0.75f, text_y - font_size * 1.8f, text_x + cancel_text_w * 1.75f, font_size + text_y);
	}
	
	/**
	 * Wraps the content to the box width minus both margins and sizes the height from the line
	 * count: two font sizes per line, plus one extra line, plus 2.2 font sizes. With font 20 and 3
	 * lines, the height is (2 × 4 + 2.2) × 20 = 204. Alignment pins that height to the middle, top
	 * or bottom of the step's rectangle, while width and centre x stay as given.
	 */
	public void draw_untitled_message_box(Canvas canvas, Paint mPaint, TourMsgBoxInfo curr_info){
		mPaint.setTypeface(medium_font);
        mPaint.setTextSize(font_size);
        mPaint.setARGB(255, 255, 255, 255);
        float m_xc = (curr_info.msg_box_rect.left + curr_info.msg_box_rect.right) * 0.5f;
        float m_yc = (curr_info.msg_box_rect.top + curr_info.msg_box_rect.bottom) * 0.5f;
        float m_w = curr_info.msg_box_rect.width();
        
        float text_max_w = m_w * (1.0f - 2 * side_margin_r);
        ArrayList<String> break_lines = break_text_to_lines(mPaint, curr_info.content, text_max_w);
        float m_h = (2.0f * (break_lines.size() + 1) + 2.2f) * font_size;
        if(curr_info.alignment == Align.Center){
        	m_yc = (curr_info.msg_box_rect.top + curr_info.msg_box_rect.bottom) * 0.5f;
        }else if(curr_info.alignment == Align.Top){
        	m_yc = curr_info.msg_box_rect.top + m_h / 2.0f;
        }else if(curr_info.alignment == Align.Bottom){
        	m_yc = curr_info.msg_box_rect.bottom - m_h / 2.0f;
        }
        
		float m_x0 = m_xc - m_w / 2.0f;
		float m_y0 = m_yc - m_h / 2.0f;
		float m_x1 = m_xc + m_w / 2.0f;
		float m_y1 = m_yc + m_h / 2.0f;

        mPaint.setARGB(255, 255, 255, 255);
        msg_box_rect = new RectF(m_x0, m_y0, m_x1, m_y1);
        canvas.drawRect(msg_box_rect, mPaint);
        
        mPaint.setARGB(255, 0, 0, 0);
        
        for(int i = 0; i < break_lines.size(); i++){
            // Line i's baseline is 2(i + 1) + 0.4 font sizes below the box top, so the first line
            // sits 2.4 font sizes down.
            canvas.drawText(break_lines.get(i), m_x0 + (m_x1 - m_x0) * side_margin_r, m_y0 + font_size * (2.0f * (i + 1) + 0.4f), mPaint);
        }
        
        mPaint.setARGB(255, 0, 150, 136);
		float ok_text_w = mPaint.measureText(curr_info.btn_ok);
		float text_x = m_x1 - (m_x1 - m_x0) * side_margin_r - ok_text_w;
		// Buttons here sit at 70% of the box height rather than the 75% used in the titled box.
		float text_y = (m_y1 - m_y0) * 0.7f + m_y0 + font_size * 0.4f;
		canvas.drawText(curr_info.btn_ok, text_x, text_y, mPaint);
		ok_button_rect = new RectF(text_x - ok_text_w *  0.72f, text_y - font_size * 2.0f, text_x + ok_text_w + ok_text_w * 0.72f, font_size * 1.25f + text_y);
		
		if(curr_info.has_btn_cancel){
			float cancel_text_w = mPaint.measureText(curr_info.btn_cancel);
			text_x = m_x1 - 2 * (m_x1 - m_x0) * side_margin_r - ok_text_w - cancel_text_w;
			text_y = (m_y1 - m_y0) * 0.7f + m_y0 + font_size * 0.4f;
			canvas.drawText(curr_info.btn_cancel, text_x, text_y, mPaint);
			cancel_button_rect = new RectF(text_x - cancel_text_w * 0.75f, text_y - font_size * 1.8f, text_x + cancel_text_w * 1.75f, font_size + text_y);
		}else{
			// Cleared so that the cancel area of an earlier step does not stay in the field.
			cancel_button_rect = null;
		}
		
		// Leaves the default normal face on the shared paint for whatever is drawn next.
		mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
	}
	
	/**
	 * Greedy wrapping: space-separated words join the current line until the measured width with
	 * the next word exceeds max_w, and then the line is emitted. The test counts the joining space
	 * even on an empty line, and a word wider than max_w stays whole on its own line. Text with no
	 * spaces wraps character by character instead. The last line is always added, so empty text
	 * yields one empty line.
	 */
	private ArrayList<String> break_text_to_lines(Paint mPaint, String text, float max_w){
		ArrayList<String> res = new ArrayList<String>();
		String temp_text = "";
		String[] sub_texts = text.split(" ");
		if(sub_texts.length > 1){
			for(String curr_text: sub_texts){
				if(mPaint.measureText(temp_text + " " + curr_text) > max_w){
					res.add(temp_text);
					temp_text = curr_text;
				}else{
					if(temp_text.equals("")){
						temp_text = curr_text;
					}else{
						temp_text += " " + curr_text;
					}
				}
			}
			res.add(temp_text);
		}else{
			for(int i = 0; i < text.length(); i++){
				if(mPaint.measureText(temp_text + text.substring(i, i + 1)) > max_w){
					res.add(temp_text);
					temp_text = text.substring(i, i + 1);
				}else{
					if(temp_text.equals("")){
						temp_text = text.substring(i, i + 1);
					}else{
						temp_text += text.substring(i, i + 1);
					}
				}
			}
			res.add(temp_text);
		}
		return res;
	}

}
