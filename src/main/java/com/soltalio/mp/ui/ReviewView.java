/*
 * Custom Android view that draws a full-screen review page for the item named by filename. The
 * page has a framed thumbnail with creator and title text, a play/stop button for its audio, a
 * tiled logo background, a top bar with back and gallery targets, and a row of four share actions.
 * onSizeChanged calls allocateScreen with the display size to compute the layout. The first onDraw
 * paints the static layers once into backBitmap and copies them to mBitmap; later draws only
 * repaint the top bar and the playback button. Sharing goes through an edit dialog, then a
 * PostCoverTask on a worker thread that mHandler polls every 100 ms, then a send intent chosen by
 * share_pending.
 */
package com.soltalio.mp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.soltalio.mp.R;
import com.soltalio.mp.activity.ReviewActivity;
import com.soltalio.mp.util.DBDataManager;
import com.soltalio.mp.util.FileManager;
import com.soltalio.mp.util.GameRecord;
import com.soltalio.mp.util.PostCoverTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;

public class ReviewView extends View {

	private ReviewActivity main;
	private static final String TAG = "MP.ReviewView";
	private String[] action_app;
	/**
	 * Positions of fingers currently down, keyed by pointer id. An entry is added only on a
	 * single-finger down and is updated on moves.
	 */
	private SparseArray<PointF> mActivePointers;
	/**
	 * mPaint is antialiased and shared by all shapes and text, so each draw method sets its own
	 * colour, size and typeface first. aPaint is opaque white without antialiasing and is used
	 * only to copy whole bitmaps.
	 */
	private Paint mPaint, aPaint;
	private int screen_width, screen_height;
	/**
	 * sr scales fonts and sr-based icons to the screen height: height/1280*1.5 in portrait,
	 * height/800 in landscape. whr is 1.12 only when width/height is exactly 1.6, otherwise 1, and
	 * it enlarges the play and stop icons.
	 */
	private float sr, whr;
	private boolean debug = false;
	public boolean is_portrait = false;
	/**
	 * mBitmap is the full-screen off-screen image that onDraw shows, and mCanvas draws into it.
	 * onSizeChanged replaces both whenever it finds a new size.
	 */
	private Bitmap mBitmap;
	private Canvas  mCanvas;
	/**
	 * backBitmap holds the static page layers and is created lazily by prepareBackground.
	 * thumb_bitmap stays null when no thumbnail exists for filename.
	 */
	private Bitmap backBitmap, back_btn_bitmap, frame_bitmap, thumb_bitmap;
	private Bitmap play_btn_bitmap, stop_btn_bitmap, mp_logo_bitmap,cloud_bitmap;
	/**
	 * Per-action icon, touch rectangle and centre x, each indexed 0..n_actions-1 in the order
	 * generic share, twitter-or-line, facebook, messenger.
	 */
	private Bitmap[] action_icon;
	private RectF[] action_bound;
	private float[] action_cx;
	private int n_actions;
	/**
	 * Public fields set from outside the view. creator and title go straight to drawText, so they
	 * must be non-null before drawing. An empty cover_id is what makes the first draw open the
	 * share dialog by itself.
	 */
	public String filename, tag, creator, title,cover_id,url,template;
	private Typeface medium_font, bold_font;
	private FileManager file_manager;
	private GameRecord game_record;
	private DBDataManager data_manager = new DBDataManager();
	/**
	 * Becomes true after the first draw that finds a nonzero screen size, so the static layers are
	 * rendered only once.
	 */
	private boolean init_drawing = false;

	private float top_bar_height;
	private float top_bar_back_cx,top_bar_back_cy,top_bar_title_x, top_bar_title_cx;
	private float top_bar_title_font_size,top_bar_y; 

	private float top_bar_back_touch_width, top_bar_back_touch_height;
	private float congrat_msg_line_1_cy,congrat_msg_line_1_font_size;
	private float congrat_msg_line_2_cy,congrat_msg_line_2_font_size;
	
	private float thumb_top_margin,thumb_bottom_margin;
	private float thumb_cloud_cx, thumb_cloud_cy;
	private float thumb_left_margin, thumb_width, thumb_height, thumb_right_margin;
	private float thumb_title_x, thumb_title_y, thumb_tag_x, thumb_tag_y;
	private float thumb_ratio;
	private float action_cy, action_label_cy, action_label_font_size;
	private float frame_cx, frame_cy;
	private float thumb_play_btn_cx, thumb_play_btn_cy, thumb_title_font_size,thumb_tag_font_size;
	/**
	 * show_bound outlines the touch rectangles when true. auto_share makes the automatic share
	 * dialog on the first draw open only once.
	 */
	private boolean show_bound = false;
	private boolean auto_share = false;
	private RectF thumb_play_btn_bound;
	private boolean use_line = false;
	/**
	 * is_posting_cover is true while a PostCoverTask runs, and it blocks new share taps.
	 * cover_posted lets later shares skip posting and is set only by a finished post in this view.
	 * cover_never_posted asks the handler to repaint the main area, adding the cloud badge, once
	 * the automatic post finishes.
	 */
	private boolean is_posting_cover = false;
	private boolean cover_posted = false;
	private boolean cover_never_posted = false;
	/**
	 * One player reused across plays. It is reset to Idle after every stop, completion or failed
	 * load, so setDataSource can be called again.
	 */
	private MediaPlayer m_player = new MediaPlayer();	
	private boolean is_playing;
	/**
	 * Share target chosen by the last tap: "general", "line", "twitter", "facebook" or
	 * "messenger". publish_done consumes it and clears it.
	 */
	private String share_pending ="";
	private PostCoverTask post_cover_task;
	private int maxProgress = 100;
	private ProgressDialog mProgressDialog = null;

	/**
	 * Message code for polling the post task; WAITING_DELAY is the poll interval in milliseconds.
	 */
	private static final int WAITING_MSG = 4;
	private static final int WAITING_DELAY = 100;

    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() 
    {
        public void handleMessage(Message msg) 
        {
			switch (msg.what) {			
			case WAITING_MSG:
				if (is_posting_cover) {
					if (post_cover_task.finish || post_cover_task.fail
							|| post_cover_task.abort) {
						if (post_cover_task.finish) {
							is_posting_cover = false;
							cover_posted = true;
							// A finished post may return a new cover id. Only then are cover_id
							// and url replaced, with the url looked up through data_manager.
							if(post_cover_task.cover_id!=null&&!post_cover_task.cover_id.equals("")){
								cover_id = post_cover_task.cover_id;
								url=data_manager.get_cover_url(cover_id);
							}
							// The pending share intent is launched before the dialog cleanup, so
							// it goes out even if the user already closed the progress dialog.
							publish_done();
							// The share is recorded and announced only if the progress dialog was
							// still showing when the post finished.
							if (mProgressDialog != null) {
								if (mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
									mProgressDialog = null;
									record_shared();
									inform_shared();
								}
							}
							// After the automatic first post, the main area is redrawn into
							// mBitmap so the cloud badge for the new cover_id appears.
							if(cover_never_posted){
								draw_main_area(mCanvas);
								invalidate();
							}
							cover_never_posted = false;
							if (debug)
								Log.v(TAG, "cover is posted. ");
						} else {	// failed, or aborted
							// Failure and abort both end polling. share_pending keeps its value
							// and no intent is launched.
							is_posting_cover = false;
							if (mProgressDialog != null) {
								if (mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
									mProgressDialog = null;
									inform_not_shared();
								}
							}
							if (debug)
								Log.v(TAG, "cover is not posted. ");
						}
					} else {
						if (mProgressDialog != null) {
							// The task's progress value is cast to int for the dialog.
							mProgressDialog.setProgress((int) post_cover_task.progress);
						}
						if (debug)
							Log.v(TAG, "still posting cover. ");						
						mHandler.sendMessageDelayed(
								mHandler.obtainMessage(WAITING_MSG), WAITING_DELAY);
					}
				}
				break;
			default:
				super.handleMessage(msg);
			}
        }
    };	
	
	/**
	 * initGraphics only creates the pointer map; sizes and bitmaps wait for setup and
	 * onSizeChanged.
	 */
	public ReviewView(Context context) {
		super(context);
		initGraphics(context);

		// Create a Paint to draw the lines for our drawing data
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		aPaint = new Paint();
		aPaint.setAntiAlias(false);
		aPaint.setARGB(255, 255, 255, 255);
		initGraphics(context);
	}

	public void set_portrait(boolean portrait) {
		this.is_portrait = portrait;
	}

	/**
	 * Must run before the view is laid out, because allocateScreen loads the thumbnail through
	 * file_manager and resources through main. The game record is loaded from file_manager's path
	 * so that finished shares can be added to it.
	 */
	public void setup(ReviewActivity main) {
		this.main = main;
		file_manager = new FileManager(main);
		data_manager.setup(file_manager);
		
		game_record = new GameRecord();
		game_record.load_record(file_manager.get_path(true));
	}

	private void initGraphics(Context context) {
		// This keeps track of all pointers currently on the screen.
		mActivePointers = new SparseArray<PointF>();
	}

	/**
	 * Call once when the activity ends. Afterwards the bitmaps are recycled and the player is
	 * released, so the view must not draw or play again.
	 */
	public void onDestroy() {
		recycle_bitmap();
		m_player.release();
	}

	/**
	 * Assumes onSizeChanged has run, since mBitmap and the icon bitmaps are created there.
	 * backBitmap and thumb_bitmap can be null here.
	 */
	private void recycle_bitmap() {
		mBitmap.recycle();
		if (backBitmap != null) {	// made by the first draw
			backBitmap.recycle();
		}
		frame_bitmap.recycle();
		back_btn_bitmap.recycle();
		if (thumb_bitmap != null) {
			thumb_bitmap.recycle();
		}
		play_btn_bitmap.recycle();
		stop_btn_bitmap.recycle();
		mp_logo_bitmap.recycle();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {		

		int pointerIndex = event.getActionIndex();
		int pointerId = event.getPointerId(pointerIndex);
		int maskedAction = event.getActionMasked();		
		int idx;		
		PointF f;
		
		switch (maskedAction) {		
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {			
			f = new PointF();
			f.x = event.getX(pointerIndex);
			f.y = event.getY(pointerIndex);
			// getPointerCount includes the new finger, so ACTION_POINTER_DOWN always ends here
			// untracked. Only a lone ACTION_DOWN can trigger a control.
			if (event.getPointerCount() > 1) {
				// more than one finger touched.
				break;
			}
			mActivePointers.put(pointerId, f);
			if (is_on_back(f.x,f.y)) {
				on_back();	
				break;
			}
			if (is_on_to_gallery(f.x,f.y)) {				
				on_gallery();	
				break;
			}
			if (is_on_play_button(f.x, f.y)) {
				to_play_audio();
				break;
			}
			// -1 means the point is outside every action rectangle; otherwise the index matches
			// the action arrays.
			idx = is_on_actions(f.x,f.y);
			if (idx != -1) {
				switch (idx) {
				case 0: // share button
					to_share("general");					
					break;
				case 1: // to twitter
					if (use_line) {
						to_share("line");						
					} else {
						to_share("twitter");						
					}
					break;
				case 2: // to facebook
					to_share("facebook");
					break;
				case 3: // to facebook messenger
					to_share("messenger");
					break;
				}
				break;
			}
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			// Only pointers registered on a down are updated; ids not in the map are skipped.
			final int pointerCount = event.getPointerCount();

			for (int i = 0; i < pointerCount; i++) {
				pointerId = event.getPointerId(i);
				PointF point = mActivePointers.get(pointerId);
				if (point != null) {
						point.x = event.getX(i);
						point.y = event.getY(i);
				}			
			}
			break;
		}
		
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE: {
			f = new PointF();
			f.x = event.getX(pointerIndex);
			f.y = event.getY(pointerIndex);
			// Removing the id keeps the map limited to fingers still on the screen.
			mActivePointers.remove(pointerId);
			break;
		}
		
		default:
			// Other actions, such as hover, are not consumed.
			return false;
		}
		return true;
	}

	/**
	 * Both exits finish the activity with RESULT_OK and a "tab" extra that tells the caller which
	 * tab to show: "nochange" here, "gallery" in on_gallery.
	 */
	private void on_back() {
		Intent returnIntent = new Intent();		
		returnIntent.putExtra("tab", "nochange");
		main.setResult(Activity.RESULT_OK, returnIntent);
		main.finish();
	}

	private void on_gallery() {
		Intent returnIntent = new Intent();		
		returnIntent.putExtra("tab","gallery");
		main.setResult(Activity.RESULT_OK, returnIntent);
		main.finish();
	}

	/**
	 * Toggles playback. The redraw is needed because onDraw picks the play or stop icon from
	 * is_playing. A start that fails leaves the icon unchanged.
	 */
	private void to_play_audio() {
		if (is_playing == true) {
			media_player_stop();			
			invalidate();
		} else {
			String audio_path = file_manager.get_song_audio_path(filename, true);
			if (media_player_play(audio_path) == true) {
				invalidate();
			}
		}
	}	
	
	/**
	 * Sends plain text straight to this package if the package manager can launch it; otherwise it
	 * falls back to the unrestricted send of to_share_general. The text is the share string, a
	 * space, then url, which stays empty until a post sets it.
	 */
	private void to_share_line() {	
		String application = "jp.naver.line.android";
		PackageManager pm = main.getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage(application);
		if (launchIntent != null) {
			Intent share=new Intent();   //Create intent
			share.setType("text/plain");
			share.setAction(Intent.ACTION_SEND); //Set action to perform
			share.setPackage(application);	
			String text = main.getString(R.string.review_share_text)+" ";
			String sub = main.getString(R.string.review_share_subject);
			share.putExtra(Intent.EXTRA_SUBJECT, sub); //pre filled information
			share.putExtra(Intent.EXTRA_TITLE, tag); //pre filled information
			share.putExtra(Intent.EXTRA_TEXT, text+url); //pre filled information
			
			main.startActivity(share);
		} else {
			to_share_general();
		}
	}
	
	/**
	 * Same flow as to_share_line with a different target package. The launch intent only checks
	 * that the app is installed.
	 */
	private void to_share_facebook() {	
		String application = "com.facebook.katana";
		PackageManager pm = main.getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage(application);
		if (launchIntent != null) {
			Intent share=new Intent();   //Create intent
			share.setType("text/plain");
			share.setAction(Intent.ACTION_SEND); //Set action to perform
			share.setPackage(application);	
			String text = main.getString(R.string.review_share_text)+" ";
			String sub = main.getString(R.string.review_share_subject);
			share.putExtra(Intent.EXTRA_SUBJECT, sub); //pre filled information
			share.putExtra(Intent.EXTRA_TITLE, tag); //pre filled information
			share.putExtra(Intent.EXTRA_TEXT, text+url); //pre filled information		

			main.startActivity(share);
		} else {
			to_share_general();
		}
	}
	
	/**
	 * Same flow as to_share_line, aimed at the messenger package.
	 */
	private void to_share_fb_messenger() {	
		String application = "com.facebook.orca";
		PackageManager pm = main.getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage(application);
		if (launchIntent != null) {
			Intent share=new Intent();   //Create intent
			share.setType("text/plain");
			share.setAction(Intent.ACTION_SEND); //Set action to perform
			share.setPackage(application);	
			String text = main.getString(R.string.review_share_text)+" ";
			String sub = main.getString(R.string.review_share_subject);
			share.putExtra(Intent.EXTRA_SUBJECT, sub); //pre filled information
			share.putExtra(Intent.EXTRA_TITLE, tag); //pre filled information
			share.putExtra(Intent.EXTRA_TEXT, text+url); //pre filled information		

			main.startActivity(share);
		} else {
			to_share_general();
		}
	}
	
	/**
	 * Same flow as to_share_line, aimed at the twitter package.
	 */
	private void to_share_twitter() {	
		String application = "com.twitter.android";
		PackageManager pm = main.getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage(application);
		if (launchIntent != null) {
			Intent share=new Intent();   //Create intent
			share.setType("text/plain");
			share.setAction(Intent.ACTION_SEND); //Set action to perform
			share.setPackage(application);	
			String text = main.getString(R.string.review_share_text)+" ";
			String sub = main.getString(R.string.review_share_subject);
			share.putExtra(Intent.EXTRA_SUBJECT, sub); //pre filled information
			share.putExtra(Intent.EXTRA_TITLE, tag); //pre filled information
			share.putExtra(Intent.EXTRA_TEXT, text+url); //pre filled information
			
			main.startActivity(share);
		} else {
			to_share_general();
		}
	}
	
	/**
	 * With no package set, Android resolves ACTION_SEND to any app that accepts text/plain.
	 */
	private void to_share_general() {
		Intent share=new Intent();   //Create intent
		share.setType("text/plain");
		share.setAction(Intent.ACTION_SEND); //Set action to perform
		
		String sub = main.getString(R.string.review_share_subject);
		String text = main.getString(R.string.review_share_text)+" ";		
		share.putExtra(Intent.EXTRA_TITLE, tag);  //pre filled information
		share.putExtra(Intent.EXTRA_SUBJECT, sub);  //pre filled information
		share.putExtra(Intent.EXTRA_TEXT, text+url); 
		main.startActivity(share);
	}
	/**
	 * Ignored while a post is running. If this view already posted a cover and cover_id is
	 * non-empty, the pending target is shared at once through publish. Otherwise the edit dialog
	 * opens first, and posting starts from its share button.
	 */
	private void to_share(String type) {
		if (is_posting_cover)
			return;
		if (cover_posted && cover_id != null && !cover_id.equals("")) {
			share_pending = type;
			publish();
		} else {
			share_pending = type;
			to_share();
		}
	}
		
	/**
	 * The title box shows title and the text box the stored cover description. The share button
	 * gets its listener in onShow because AlertDialog.getButton returns the button only after the
	 * dialog is shown.
	 */
	private void to_share(){	
		LayoutInflater layoutInflater 
        = main.getLayoutInflater();  
		View messageView = layoutInflater.inflate(R.layout.share_dialog, null, false);	
		EditText title_view = (EditText) messageView.findViewById(R.id.share_dialog_title);	
		final EditText text_view = (EditText) messageView.findViewById(R.id.share_dialog_text);
		
		title_view.setText(title);
		text_view.setText(file_manager.get_json_field(filename+".mp", "cover_desc"));
		text_view.setSingleLine(false);  
		text_view.setLines(4); 
		text_view.setMaxLines(5);  
		text_view.setGravity(Gravity.LEFT | Gravity.TOP);
		text_view.setHorizontalScrollBarEnabled(false); // make sure it does not scroll but wraps instead    
		
		AlertDialog.Builder builder =new AlertDialog.Builder(main);
		builder.setTitle(main.getString(R.string.share_dialog_title));
		builder.setView(messageView);			
		
		builder.setPositiveButton(R.string.dialog_share, null);
		// Back and cancel both call main.hideSystemUI, so the same happens however the dialog is
		// closed without sharing.
		builder.setNegativeButton(R.string.dialog_back, new DialogInterface.OnClickListener() { 				  
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				main.hideSystemUI();
			}   
        });
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				main.hideSystemUI();
			}
		});		
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialogInterface) {		    	
		        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		        button.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {	    	
		            	dialog.dismiss();
		            	
		            	// Edited title and description are saved as JSON fields of filename before
		            	// publish starts the post.
		            	file_manager.put_json_field(filename, "share_title", title_view.getText().toString());
		            	file_manager.put_json_field(filename, "cover_desc", text_view.getText().toString());
		            	publish();
		            }
		        });
		    }
		});
		dialog.show();			
	}
	
	/**
	 * If a cover is already posted, only the pending share is launched. Otherwise a fresh
	 * PostCoverTask runs on a minimum-priority thread and the first poll is queued.
	 * is_posting_cover is set on this thread before that message can be handled, so the first tick
	 * sees it.
	 */
	private void publish() {
		if (cover_posted) {
			publish_done();
		} else {			
			openProgressDialog(100);
			
			post_cover_task = null;
			post_cover_task = new PostCoverTask();		
			post_cover_task.setup(filename, data_manager, file_manager);				
			Thread cThread = new Thread(post_cover_task);
			cThread.setPriority(Thread.MIN_PRIORITY);
			cThread.start();
			is_posting_cover = true;
			mHandler.sendMessageDelayed(
					mHandler.obtainMessage(WAITING_MSG), WAITING_DELAY);
		}
	}	

	/**
	 * Returns false until allocateScreen has set a size, so onDraw tries again on its next call.
	 * The canvas is left targeting mBitmap for later partial redraws.
	 */
	private boolean prepareBackground(Canvas c) {
		if (screen_width != 0 && screen_height != 0) {
			if (backBitmap == null) {
				backBitmap = Bitmap.createBitmap((int) Math.ceil(screen_width),
						(int) Math.ceil(screen_height), Bitmap.Config.RGB_565);
			}
			prepare_canvas_pixmap(c);
			c.setBitmap(mBitmap);
			return true;
		}
		return false;
	}
	
	
	/**
	 * Layers go into backBitmap in the order background, top bar, main area. The whole image is
	 * then copied onto mBitmap.
	 */
	private void prepare_canvas_pixmap(Canvas c) {
		c.setBitmap(backBitmap);
		draw_background(c);
		draw_top_bar(c);
		draw_main_area(c);
		c.setBitmap(mBitmap);
		c.drawBitmap(backBitmap, 0, 0, aPaint);
	}
	
	/**
	 * Fills the area below the top bar with light grey, tiles the watermark over the whole screen,
	 * then centres the two message lines horizontally. Each baseline sits 0.4 font sizes below its
	 * centre y, so the text sits roughly centred on it.
	 */
	private void draw_background(Canvas c){		
		mPaint.setARGB(255, 229, 229, 229); //229
		c.drawRect(0, top_bar_height, screen_width, screen_height, mPaint);
		
		draw_watermark(c, screen_width, screen_height, 0, 0);
		String line_1 = main.getString(R.string.review_dialog_line_1);
		String line_2 = main.getString(R.string.review_dialog_line_2);
		float lw;
		mPaint.setARGB(255, 26, 26, 26);		
		mPaint.setTextSize(congrat_msg_line_1_font_size);
		mPaint.setTypeface(Typeface.create(bold_font, Typeface.NORMAL));	
		lw = mPaint.measureText(line_1);
		c.drawText(line_1,
				(screen_width / 2) - lw / 2,
				congrat_msg_line_1_cy+congrat_msg_line_1_font_size*0.4f, mPaint);
		
		mPaint.setTextSize(congrat_msg_line_2_font_size);
		mPaint.setTypeface(Typeface.create(medium_font, Typeface.NORMAL));	
		lw = mPaint.measureText(line_2);
		c.drawText(line_2,
				(screen_width / 2) - lw / 2,
				congrat_msg_line_2_cy+congrat_msg_line_2_font_size*0.4f, mPaint);
	}
	
	/**
	 * Draws the frame, then the icons and labels centred at action_cx. The label array always has
	 * four entries, so n_actions cannot exceed 4.
	 */
	private void draw_main_area(Canvas c){		
		draw_thumb_in_frame(c);
		float lw;
		int i;
		mPaint.setARGB(255, 255, 255, 255);		
		for (i = 0; i < n_actions; i++) {
			c.drawBitmap(action_icon[i], 
					action_cx[i]-action_icon[i].getWidth()/2,
					action_cy-action_icon[i].getHeight()/2, mPaint);
		}
		mPaint.setARGB(255, 65, 65, 65);
		mPaint.setTextSize(action_label_font_size);
		mPaint.setTypeface(Typeface.create(medium_font, Typeface.NORMAL));
		String[] strings = new String[4];
		strings[0] = main.getString(R.string.review_to_share);
		if (use_line) {
			strings[1] = main.getString(R.string.review_to_line);
		} else {
			strings[1] = main.getString(R.string.review_to_twitter);
		}				
		strings[2] = main.getString(R.string.review_to_facebook);
		strings[3] = main.getString(R.string.review_to_messenger);
		for (i = 0; i < n_actions; i++) {
			lw = mPaint.measureText(strings[i]);
			c.drawText(strings[i], 
					action_cx[i]-lw/2,
					action_label_cy+action_label_font_size*0.4f, mPaint);
			if (show_bound) {
				mPaint.setStyle(Paint.Style.STROKE);
				c.drawRect(action_bound[i], mPaint);
				mPaint.setStyle(Paint.Style.FILL);
			}
		}
	}
	
	/**
	 * The frame's top-left corner comes from its centre and bitmap size. The thumbnail, both text
	 * lines and the cloud badge are placed by offsets from that corner. The badge appears only
	 * when cover_id is non-empty.
	 */
	private void draw_thumb_in_frame(Canvas c) {
		float fx = frame_cx-frame_bitmap.getWidth()/2;
		float fy = frame_cy-frame_bitmap.getHeight()/2;
		mPaint.setARGB(255, 255, 255, 255);
        c.drawBitmap(frame_bitmap, fx, fy, mPaint);		
		if (thumb_bitmap != null) {
	        c.drawBitmap(thumb_bitmap, thumb_left_margin+fx, thumb_top_margin+fy, mPaint);	        
		}
		draw_playback_button(c);
		
		mPaint.setARGB(255, 71, 71, 71);
		mPaint.setTextSize(thumb_title_font_size);
		mPaint.setTypeface(Typeface.create(bold_font, Typeface.NORMAL));	
		// The creator goes on the bold upper line and the title on the medium line below it.
		c.drawText(creator,
				thumb_title_x+fx,
				thumb_title_y+fy+thumb_title_font_size*0.4f,
				mPaint);
		mPaint.setTextSize(thumb_tag_font_size);
		mPaint.setTypeface(Typeface.create(medium_font, Typeface.NORMAL));
		c.drawText(title,
				thumb_tag_x+fx,
				thumb_tag_y+fy+thumb_tag_font_size*0.4f,
				mPaint);
		
		// touch bound of the play button
		if (show_bound) {
			mPaint.setStyle(Paint.Style.STROKE);
			c.drawRect(thumb_play_btn_bound, mPaint);
			mPaint.setStyle(Paint.Style.FILL);
		}
		if (cover_id!=null&&!cover_id.equals("")) {
			c.drawBitmap(cloud_bitmap, thumb_cloud_cx+fx-cloud_bitmap.getWidth()/2, 
					thumb_cloud_cy+fy-cloud_bitmap.getHeight()/2, mPaint);
		}
	}
	
	/**
	 * A white square the size of the stop icon is painted first, which wipes the previous icon
	 * when onDraw repaints over the cached mBitmap. Then the stop or play icon is drawn according
	 * to is_playing.
	 */
	private void draw_playback_button(Canvas c) {
		float fx = frame_cx-frame_bitmap.getWidth()/2;
		float fy = frame_cy-frame_bitmap.getHeight()/2;
		mPaint.setARGB(255, 255, 255, 255);
		c.drawRect(thumb_play_btn_cx+fx-stop_btn_bitmap.getWidth()/2, thumb_play_btn_cy+fy-stop_btn_bitmap.getHeight()/2,
				thumb_play_btn_cx+fx+stop_btn_bitmap.getWidth()/2, thumb_play_btn_cy+fy+stop_btn_bitmap.getHeight()/2, mPaint);
		if (is_playing == true) {    				
			c.drawBitmap(stop_btn_bitmap, 
					thumb_play_btn_cx+fx-stop_btn_bitmap.getWidth()/2,
					thumb_play_btn_cy+fy-stop_btn_bitmap.getHeight()/2, mPaint);
		} else {
			c.drawBitmap(play_btn_bitmap, 
					thumb_play_btn_cx+fx-play_btn_bitmap.getWidth()/2,
					thumb_play_btn_cy+fy-play_btn_bitmap.getHeight()/2, mPaint);
		}
	}
	
	/**
	 * The gallery label is centred on top_bar_title_cx and vertically at half the bar height. The
	 * local title hides the field of the same name.
	 */
	private void draw_top_bar(Canvas c) {
		float lw;
		mPaint.setARGB(255, 249, 249, 249);		
		c.drawRect(0, top_bar_y, screen_width, top_bar_y+top_bar_height, mPaint);
	    
		 mPaint.setARGB(255, 255, 255, 255);		
		c.drawBitmap(back_btn_bitmap, 
				top_bar_back_cx-back_btn_bitmap.getWidth()/2, top_bar_back_cy-back_btn_bitmap.getHeight()/2, mPaint);
		
		mPaint.setARGB(255, 71, 71, 71);
		mPaint.setTextSize(top_bar_title_font_size);
		mPaint.setTypeface(Typeface.create(medium_font, Typeface.NORMAL));
		String title = main.getString(R.string.review_to_gallery);
		lw = mPaint.measureText(title);
		c.drawText(title, 
				top_bar_title_cx-lw/2,
				top_bar_height/2+top_bar_title_font_size*0.4f,
				mPaint);
	}

	/**
	 * Tiles the logo in a grid that steps logo_h in both axes, which relies on the logo being
	 * loaded square. Rows above the top are skipped first when dy is negative. Example: portrait
	 * width 720 gives a 244 px logo, so a 1280 px height gets rows at 0, 244, 488, 732, 976 and
	 * 1220, and three columns at 0, 244 and 488.
	 */
	private void draw_watermark(Canvas c, int w, int h, int dx, int dy) {
        int logo_h;
        int x, y;
        
        logo_h = mp_logo_bitmap.getHeight();
        
        mPaint.setARGB(255, 255, 255, 255);
        y = dy;
        while (y < h) {
        	while(y+logo_h < 0){
        		y += logo_h;
        	}
        	x = dx;
        	while(x < w) {
        		c.drawBitmap(mp_logo_bitmap, x, y, mPaint);
        		x += logo_h;
        	}
        	y += logo_h;
        }        
	}
	
	/*
	 * Called whenever the view needs to be drawn. We don't need to draw every
	 * frame, so there is no control loop in this method.
	 */

	@Override
	protected void onDraw(Canvas canvas) {
		// The first draw that finds a size builds the cached layers. Every draw then copies
		// mBitmap and repaints the top bar and play button, whose look can change between draws.
		if (!init_drawing) {
			if (!prepareBackground(mCanvas))
				return;
			init_drawing = true;
		}

		if (mBitmap != null) {			
			canvas.drawBitmap(mBitmap, 0, 0, aPaint);
		}

		draw_top_bar(canvas);
	    draw_playback_button(canvas);		
		
		// With no cover id yet, the share dialog opens by itself on the first draw. auto_share
		// prevents repeats, and cover_never_posted asks the handler to redraw the badge
		// afterwards.
		if ((cover_id == null || cover_id.equals("")) && !auto_share) {
			cover_never_posted = true;
			auto_share = true;
			to_share();
		}
	}
	
	/**
	 * The back hit area is the top-left rectangle twice the back icon's centre in each axis; for
	 * example, a portrait width of 720 gives about 115 px wide.
	 */
	private boolean is_on_back(float mx, float my) {
		if (mx<top_bar_back_touch_width &&my <top_bar_back_touch_height) return true;
		else return false;
	}
	
	/**
	 * The gallery hit area runs from top_bar_title_x to the right edge, at the same height as
	 * back. top_bar_title_x mirrors the label centre's distance from the right edge: width 720
	 * with centre 630 gives 540.
	 */
	private boolean is_on_to_gallery(float mx, float my) {
		if (mx >= top_bar_title_x && my<top_bar_back_touch_height) return true;
		else return false;
	}

	/**
	 * Uses the enlarged rectangle built in allocateScreen rather than the icon's drawn size.
	 */
	private boolean is_on_play_button(float mx, float my) {
		if (thumb_play_btn_bound.contains(mx, my)) {
			return true;			
		} else {
			return false;
		}	
	}
	
	/**
	 * The first matching rectangle wins. The rectangles reach down under the labels, so tapping a
	 * label also counts.
	 */
	private int is_on_actions(float mx, float my) {
		for (int i = 0; i < n_actions; i++)
			if (action_bound[i].contains(mx,my))
				return i;
		return -1;
	}
	
	/**
	 * Turns the fixed ratios into pixel positions for the given size and loads every scaled
	 * bitmap, so is_portrait and setup must already be in place. Vertical positions scale with
	 * height and horizontal ones with width. Thumbnail offsets scale with the thumbnail box and
	 * are relative to the frame corner.
	 */
	private void allocateScreen(int w, int h) {
		float wid_to_hei, top_bar_height_ratio, top_bar_back_cy_ratio;
		float top_bar_back_cx_ratio_portrait=0.08008f, top_bar_back_cx_ratio_landscape=0.04004f;
		float top_bar_title_cx_ratio_portrait,top_bar_title_cx_ratio_landscape;
		top_bar_height_ratio = 0.065104f;
		top_bar_back_cy_ratio = 0.031250f;
		top_bar_title_cx_ratio_portrait = 0.875f;
		top_bar_title_cx_ratio_landscape= 0.9453125f;
		float congrat_msg_line_1_cy_ratio = 0.153125f;
		float congrat_msg_line_2_cy_ratio = 0.209375f;
		float thumb_top_margin_ratio = 0.02734375f;
		float thumb_bottom_margin_ratio = 0.026041666f;
		float thumb_left_margin_ratio = 0.04367816f;
		float thumb_right_margin_ratio  = 0.03448276f;
		float thumb_width_ratio_portrait = 0.8984375f;	
		float thumb_width_ratio_landscape = 0.4248047f;
		float thumb_height_ratio = 0.4453125f;
		float thumb_title_x_ratio = 0.08735632f;
		float thumb_title_y_ratio = 0.7485380f;
		float thumb_tag_y_ratio = 0.8304093f;
		float thumb_play_btn_cx_ratio = 0.8436782f;
		float thumb_play_btn_cy_ratio = 0.8128655f;
		float thumb_cloud_cx_ratio = 0.11034483f;
		float thumb_cloud_cy_ratio = 0.11176471f;
		float thumb_cloud_width_ratio = 0.101149425f;
		float frame_cy_ratio = 0.495625f;
		float action_cx_div_ratio_landscape = 0.1328125f;
		float action_cy_ratio = 0.853125f;
		float action_label_cy_ratio = 0.918125f;
		float action_icon_height_ratio = 0.075f;
		thumb_ratio = 0.68976897f;

		
		if (debug) 
			Log.v(TAG, "reviewview (" + w+"x"+h+"), " + (is_portrait ? "1" : "0"));
		
		screen_width = w;
		screen_height = h;
		wid_to_hei = screen_width/(float)screen_height;		

		// Example: portrait 720x1280 gives sr 1.5, so the top bar title is 27 px; landscape
		// 1280x800 gives sr 1.0.
		if (is_portrait) {
			sr = screen_height / (float) 1280 * 1.5f;
		} else {
			sr = screen_height / (float) 800 * 1.0f;
		}
		// Exact float comparison: 1280x800 gives 1.6 and whr 1.12, while 1280x720 gives 1.
		if (wid_to_hei == 1.6f)
			whr = 1.12f;
		else
			whr = 1;

		top_bar_y = 0;
		top_bar_height = screen_height * top_bar_height_ratio;
		top_bar_back_cy = screen_height*top_bar_back_cy_ratio;
		top_bar_title_font_size =  is_portrait ? 18*sr : 20*sr;
		float top_bar_back_cx_ratio = is_portrait ? top_bar_back_cx_ratio_portrait: top_bar_back_cx_ratio_landscape;
		top_bar_back_cx = screen_width*top_bar_back_cx_ratio;
		float top_bar_title_cx_ratio = is_portrait?top_bar_title_cx_ratio_portrait:top_bar_title_cx_ratio_landscape;
		top_bar_title_cx = screen_width*top_bar_title_cx_ratio;
		top_bar_title_x = screen_width -2*(screen_width-top_bar_title_cx);
		
		// The back touch area is double the icon centre in each axis, so it starts at the screen
		// corner.
		top_bar_back_touch_width = 2*top_bar_back_cx;
		top_bar_back_touch_height = 2*top_bar_back_cy;
		congrat_msg_line_1_cy = screen_height*congrat_msg_line_1_cy_ratio;
		congrat_msg_line_1_font_size =  28*sr;
		congrat_msg_line_2_cy = screen_height*congrat_msg_line_2_cy_ratio;
		congrat_msg_line_2_font_size = 22*sr;
		float thumb_width_ratio = is_portrait?thumb_width_ratio_portrait:thumb_width_ratio_landscape;
		thumb_width = screen_width*thumb_width_ratio;
		thumb_left_margin = thumb_width*thumb_left_margin_ratio;
		thumb_right_margin = thumb_width*thumb_right_margin_ratio;
		thumb_height = screen_height*thumb_height_ratio;
		thumb_top_margin = screen_height*thumb_top_margin_ratio;
		thumb_bottom_margin = screen_height*thumb_bottom_margin_ratio;
		thumb_title_x = thumb_width*thumb_title_x_ratio;
		thumb_title_y = thumb_height*thumb_title_y_ratio;
		thumb_tag_x = thumb_title_x;
		thumb_tag_y = thumb_height*thumb_tag_y_ratio;
		thumb_play_btn_cx = thumb_width*thumb_play_btn_cx_ratio;
		thumb_play_btn_cy = thumb_height*thumb_play_btn_cy_ratio;
		thumb_cloud_cx = thumb_width*thumb_cloud_cx_ratio;
		thumb_cloud_cy = thumb_height*thumb_cloud_cy_ratio;
		
		thumb_title_font_size = 20*sr;
		thumb_tag_font_size = 18*sr;
		
		// Loaded here rather than in setup because their sizes depend on sr and on the thumbnail
		// box.
		back_btn_bitmap = load_icon(R.drawable.nux_goback, 0.80f);
		frame_bitmap = load_icon_absolute_size(R.drawable.nux_browse_song_nframe, thumb_width, thumb_height);		
		// The cloud's height keeps a 55:37 width-to-height proportion.
		cloud_bitmap = load_icon_absolute_size(R.drawable.nux_browse_cloud, thumb_width*thumb_cloud_width_ratio, thumb_width*thumb_cloud_width_ratio/55*37);
		play_btn_bitmap = load_icon(R.drawable.nux_browse_play_ic, whr*0.80f);
		stop_btn_bitmap = load_icon(R.drawable.nux_browse_stop_ic, whr*0.80f);
		if (is_portrait) {
			mp_logo_bitmap = load_icon_absolute_size(R.drawable.mp_logo_watermark, screen_width*0.34f, screen_width*0.34f);
		} else {
			mp_logo_bitmap = load_icon_absolute_size(R.drawable.mp_logo_watermark, screen_width*0.21f, screen_width*0.21f);
		}
		
		
		frame_cx = screen_width/2;
		frame_cy = screen_height*frame_cy_ratio;
				
		float touch_ext_r, fx, fy;
		touch_ext_r = 1.3f;
		// Same frame corner that draw_thumb_in_frame computes, so the touch box matches the drawn
		// button.
		fx = frame_cx-frame_bitmap.getWidth()/2;
		fy = frame_cy-frame_bitmap.getHeight()/2;
		// The touch box is the play icon enlarged 1.3 times about its centre.
		thumb_play_btn_bound = new RectF(thumb_play_btn_cx+fx-play_btn_bitmap.getWidth()*0.5f*touch_ext_r, thumb_play_btn_cy+fy-play_btn_bitmap.getHeight()*0.5f*touch_ext_r, 
				thumb_play_btn_cx+fx+play_btn_bitmap.getWidth()*0.5f*touch_ext_r, thumb_play_btn_cy+fy+play_btn_bitmap.getHeight()*0.5f*touch_ext_r);				
		
		Bitmap original = file_manager.get_song_thumb(filename, true);
		// The thumbnail fills the frame inside its margins horizontally; its height is the inner
		// box height times thumb_ratio. A missing thumbnail leaves thumb_bitmap null, and nothing
		// is drawn for it.
		int twidth = (int)(thumb_width-thumb_left_margin-thumb_right_margin);
		int theight = (int)((thumb_height-thumb_top_margin-thumb_bottom_margin)*thumb_ratio);
	    thumb_bitmap = original==null?null:Bitmap.createScaledBitmap(original, twidth, theight, true);	    
	    
		// Must run before the arrays below, since it sets n_actions and allocates action_bound.
		init_actions();
		String lang = Locale.getDefault().getLanguage();
		// For language "zh", the second action uses the line icon, label and share target instead
		// of twitter.
		use_line = lang.equals("zh");
		
	    action_icon = new Bitmap[n_actions];
	    action_cx = new float[n_actions];
	    action_cy = screen_height*action_cy_ratio;
	    action_label_cy = screen_height*action_label_cy_ratio;
	    action_label_font_size = (is_portrait ? 15*sr : 14*sr);
	    float action_cx_div;
	    if (is_portrait) {
	    	// Integer division: a width of 720 with 4 actions gives 144, so the centres land at
	    	// 144, 288, 432 and 576.
	    	action_cx_div = screen_width/(n_actions+1);
	    } else {
	    	action_cx_div = action_cx_div_ratio_landscape*screen_width;
	    }
	    
	    float action_icon_h =  action_icon_height_ratio*screen_height;
	    if (is_portrait) {
	    	action_icon_h *= 0.75f;
	    }
	    action_icon[0] = load_icon_absolute_size(R.drawable.nux_review_share, action_icon_h, action_icon_h);
	    if (use_line) {
	    	action_icon[1] = load_icon_absolute_size(R.drawable.nux_review_line, action_icon_h, action_icon_h);
	    } else {
	    	action_icon[1] = load_icon_absolute_size(R.drawable.nux_review_twitter, action_icon_h, action_icon_h);
	    }
	    action_icon[2] = load_icon_absolute_size(R.drawable.nux_review_facebook, action_icon_h, action_icon_h);
	    action_icon[3] = load_icon_absolute_size(R.drawable.nux_review_messenger, action_icon_h, action_icon_h);
	    
	    for (int i= 0; i < n_actions; i++) {
	    	// Spreads the centres symmetrically about the screen middle, with step action_cx_div.
	    	action_cx[i] = screen_width/2-(n_actions-1)*action_cx_div/2f+i*action_cx_div;
		    // The touch box spans the icon enlarged 1.3 times horizontally. Vertically it runs
		    // from above the icon down to two label font sizes below the label centre.
		    action_bound[i] = new RectF(action_cx[i]-action_icon[i].getWidth()*0.5f*touch_ext_r, action_cy- action_icon[i].getHeight()*0.5f*touch_ext_r, 
		    		action_cx[i]+action_icon[i].getWidth()*0.5f*touch_ext_r, action_label_cy+2*action_label_font_size);
	    } 		
	    
	    
	    // url is cleared on each layout; within this class, only a finished post sets it again.
	    url="";
		// Drawing waits for a nonzero size, which only this method sets, so the fonts exist before
		// first use.
		medium_font = Typeface.createFromAsset(main.getAssets(), "fonts/Futura Medium.ttf");
		bold_font = Typeface.createFromAsset(main.getAssets(), "fonts/Futura Heavy.ttf");
	}
	
	private void init_actions() {
		n_actions = 4;
		action_bound = new RectF[n_actions];
	}
	
	
	private void media_player_stop() {
		// stop is called only while playing; reset then returns the player to Idle from any state.
		if (m_player.isPlaying()) {
			m_player.stop();
		}
		m_player.reset(); // return to Idle state
		is_playing = false;
	}
	
	// return true: if successfully play audio.
	private boolean media_player_play(String audio_path) {
		File file = new File(audio_path);
		if (file.exists()) {
	        try {
	        	m_player.setDataSource(audio_path);            			
	        	m_player.prepare();
	        	m_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {						
					public void onCompletion(MediaPlayer mp) {
						m_player.reset();
						is_playing = false;
						invalidate();
					}						
				});
	        	m_player.start();
	        	is_playing = true;
	        	return true;
	        } catch (IOException e) {
	            e.printStackTrace();
	            m_player.reset(); // return to Idle state for the next try
	        }
		}
        return false;
	}
	
	/**
	 * Adds filename to the game record's shared list; only the handler calls it, after a post
	 * finished while its progress dialog was showing.
	 */
	private void record_shared(){
		game_record.add_shared(filename);
		if (debug)
			Log.v(TAG, "add shared ("+filename+")");
	}
	
	private void inform_shared(){
		Toast.makeText(main, R.string.review_shared_message, Toast.LENGTH_SHORT).show();
	}
	
	private void inform_not_shared(){
		Toast.makeText(main, R.string.review_not_shared_message, Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Clears share_pending before launching, so one completion launches one intent. An empty or
	 * unknown value does nothing.
	 */
	private void publish_done() {
		if (share_pending.equals("facebook")) {
			share_pending = "";
			to_share_facebook();
		} else if (share_pending.equals("twitter")) {
			share_pending = "";
			to_share_twitter();
		} else if (share_pending.equals("line")) {
			share_pending = "";
			to_share_line();
		} else if (share_pending.equals("general")) {
			share_pending = "";
			to_share_general();
		} else if (share_pending.equals("messenger")) {
			share_pending = "";
			to_share_fb_messenger();
		}
	}	

	/**
	 * Scales the decoded size by sr times r; for example, the back icon with r 0.80 in an sr 1.5
	 * layout becomes 1.2 times its resource size.
	 */
	private Bitmap load_icon(int id,float r){
		Bitmap original = BitmapFactory.decodeResource(main.getResources(), id);
		int width = original.getWidth();
		int height = original.getHeight();		
		return Bitmap.createScaledBitmap(original, (int)(sr*r*width),(int)(sr*r*height),true);
	}
	
	/**
	 * Scales width and height independently by rw and rh, without sr.
	 */
	private Bitmap load_icon(int id,float rw, float rh){
		Bitmap original = BitmapFactory.decodeResource(main.getResources(), id);
		int width = original.getWidth();
		int height = original.getHeight();		

		return Bitmap.createScaledBitmap(original, (int)(width*rw),(int)(height*rh),true);
	}
	
	/**
	 * Scales to exact pixel sizes, dropping fractions.
	 */
	private Bitmap load_icon_absolute_size(int id,float w, float h){
		Bitmap original = BitmapFactory.decodeResource(main.getResources(), id);
		return Bitmap.createScaledBitmap(original, (int)w,(int)h,true);
	}
	
	/**
	 * Created and shown before publish starts the worker thread, so the first poll can update it.
	 */
	public void openProgressDialog(int maxValue) {		
		maxProgress = maxValue;
		mProgressDialog = new ProgressDialog(main);
		mProgressDialog.setTitle(main.getString(R.string.share_progress_title));
		mProgressDialog.setProgress(0);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(maxValue);		
		mProgressDialog.show();
	}

	@SuppressLint("NewApi")
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
        int curW = (mBitmap != null) ? mBitmap.getWidth() : 0;
        int curH = (mBitmap != null) ? mBitmap.getHeight() : 0;
        
		Point real_size = getRealMetrics();
        
        Display display = main.getWindowManager().getDefaultDisplay();       
        Point size = new Point();
        display.getSize(size);  
        
        int screen_w = 0;
		int screen_h = 0;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {		
			screen_w = real_size.x;
			screen_h = real_size.y;			
		} else {
			screen_w = size.x;
			screen_h = size.y;
		}			
		if ((is_portrait == false && screen_h > screen_w)
				|| (is_portrait == true && screen_w > screen_h)) {
			// XOR swap: with w 800 and h 1280, w becomes 800^1280, then h becomes 800, then w
			// becomes 1280.
			screen_w = screen_w ^ screen_h; 
			screen_h = screen_w ^ screen_h;
			screen_w = screen_w ^ screen_h;
		}
		if (curW != screen_w || curH != screen_h) {
        	allocateScreen(screen_w, screen_h);	
            Bitmap newBitmap = Bitmap.createBitmap(screen_w, screen_h, Bitmap.Config.RGB_565);
            Canvas newCanvas = new Canvas();
            newCanvas.setBitmap(newBitmap);
            if (mBitmap != null) {
                newCanvas.drawBitmap(mBitmap, 0, 0, null);
            }
            mBitmap = newBitmap;
            mCanvas = newCanvas;
            invalidate();
        }
        
    }
	@SuppressLint("NewApi")
	private Point getRealMetrics() {
		int realWidth, realHeight;
		
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics realMetrics = new DisplayMetrics();
			display.getRealMetrics(realMetrics);
			realWidth = realMetrics.widthPixels;
			realHeight = realMetrics.heightPixels;
		}
		else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				realWidth = (Integer) mGetRawW.invoke(display);
				realHeight = (Integer) mGetRawH.invoke(display);
			}
			catch (Exception e) {
				realWidth = display.getWidth();
				realHeight = display.getHeight();
				Log.e("Display Info", "Couldn't use reflection to get the real display metrics.");
			}
		}
		else {
			realWidth = display.getWidth();
			realHeight = display.getHeight();
		}
		return new Point(realWidth,realHeight);
	}
}
