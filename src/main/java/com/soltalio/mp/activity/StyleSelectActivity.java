/*
 * Sets up a StyleSelectView from the launching Intent's extras, builds an AudioRunnable
 * synthesizer with wave and pitch tables read from assets, and runs its audio on a new
 * max-priority thread whenever the activity resumes, stopping it on pause. A headset-plug receiver
 * is registered while resumed and unregistered on pause and destroy, with a flag preventing double
 * registration. Results from activities it launches are passed back to its own caller, forwarding
 * a "quit" or "tab" extra, and then it finishes. System bars are kept hidden in immersive mode
 * through a Handler-posted runnable.
 */
package com.soltalio.mp.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.soltalio.mp.synthesizer.AudioRunnable;
import com.soltalio.mp.synthesizer.WaveTable;
import com.soltalio.mp.ui.StyleSelectView;
import com.soltalio.mp.util.FileManager;
import com.soltalio.mp.util.HeadsetStateReceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StyleSelectActivity extends Activity {
    private static final String TAG = "MyMP.StyleSelActivity";
    private boolean debug = false;
    private StyleSelectView style_view;
    public String android_id;
    public String device_name;
    public String device_manufacturer;

    public FileManager file_manager;
    public AudioRunnable audio;
    /**
     * Chooses the wave table asset: 44100 loads wavetable_44.json, any other value
     * wavetable_16.json; it is also passed to AudioRunnable.
     */
    public int sample_rate = 44100;
    /**
     * Set true by startAudio and false by stopAudio.
     */
    private boolean playFlag = false;
    private HeadsetStateReceiver headset_receiver;
    /**
     * True while headset_receiver is registered; guards against registering twice or unregistering
     * when not registered.
     */
    private boolean headset_receiver_on = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        device_name = Build.MODEL;
        device_manufacturer = Build.MANUFACTURER;

        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.hide();
        }

        file_manager = new FileManager(this);
        // FileManager is set up before init_audio, which reads the wave table asset through it.
        file_manager.setup(this);

        style_view  = new StyleSelectView(this);
        // The view must be set up before init_audio, because loadWaveTable hands it instrument
        // image names.
        style_view.setup(this);
        setContentView(style_view);
        style_view.setFocusable(true);
        // for immersive mode
        style_view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);
        style_view.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                     @Override
                     public void onSystemUiVisibilityChange(int visibility) {
                         boolean visible = ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
                         if (visible) {
                             StyleSelectActivity.this.delayedHide(AUTO_HIDE_DELAY_MS);
                         }
                     }
                 }
                );

        Intent i = getIntent();
        // Each missing string extra becomes "" so later equals checks never see null; portrait
        // defaults to false.
        style_view.song_id = (i.hasExtra("song_id") ?    i.getStringExtra("song_id")  : "" );
        style_view.filename = (i.hasExtra("filename") ?  i.getStringExtra("filename")  : "" );
        style_view.template = (i.hasExtra("template") ? i.getStringExtra("template") : "" );
        style_view.title = (i.hasExtra("title") ?        i.getStringExtra("title") : "" );
        style_view.tag = (i.hasExtra("tag") ?            i.getStringExtra("tag") : "" );
        style_view.is_portrait = (i.hasExtra("portrait") ?  i.getBooleanExtra("portrait", false) : false);
        // load_subs runs only when a song id was supplied.
        if(style_view.song_id.equals("") == false) {
            style_view.load_subs();
        }

        // The receiver is registered here and again in onResume; the headset_receiver_on flag
        // turns the second call into a no-op. Audio is not started here; onResume, which follows
        // onCreate, starts it.
        init_audio();
        register_headset_receiver();
    }


    public void onPause() {
        super.onPause();
        unregister_headset_receiver();
        // The receiver is dropped and audio stopped on every pause, and onResume restores both.
        stopAudio();
    }

    @Override
    protected void onResume() {
        super.onResume();
        register_headset_receiver();
        // Each resume launches a new thread running the same AudioRunnable.
        startAudio();
    }



    @Override
    protected void onStop() {
        super.onStop();
        style_view.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        style_view.onDestroy();
        // A no-op when onPause has already unregistered the receiver.
        unregister_headset_receiver();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Precedence: a "quit" extra equal to "true" is forwarded first; otherwise a "tab" extra
        // is passed on; otherwise only the result code. E.g. quit "false" with tab "2" forwards
        // tab "2". In every case this activity then finishes, handing the child's result code to
        // its own caller.
        if(data != null && data.hasExtra("quit") == true && data.getStringExtra("quit").equals("true") == true) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("quit","true");
            setResult(resultCode, returnIntent);
        }
        else if (data != null && data.hasExtra("tab") == true) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("tab",data.getStringExtra("tab"));
            setResult(resultCode,returnIntent);
        }
        else {
            setResult(resultCode);
        }
        finish();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Hide the system UI once the activity has been created.
        hideSystemUI();
    }

    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            delayedHide(0);
        }
    }

    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MS = 3000;
    private static final boolean TOGGLE_ON_CLICK = true;
    View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (AUTO_HIDE) {
                delayedHide(AUTO_HIDE_DELAY_MS);
            }
            return false;
        }
    };


    public void hideSystemUI() {
        // Cancels any pending delayed hide, since the bars are hidden here directly.
        mHideHandler.removeCallbacks(mHideRunnable);
        style_view.setSystemUiVisibility( View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // Set the content to appear under the system bars so that the content
                        // doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide navigation bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // This is for "sticky" navigation bar.
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    private static final int INITIAL_DELAY_MS = 100;
    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideSystemUI();
        }
    };

    private void delayedHide(int delayMillis) {
        // Removing first keeps at most one hide pending; each call restarts the timer.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /*
        Audio
     */

    private void init_audio() {
        audio = new AudioRunnable(this, sample_rate );
        // The wave table loads before the pitch table, and reverb gain is set on both syn and seq
        // only after both tables are loaded.
        loadWaveTable();
        loadPitchTable();
        audio.syn.set_reverb_gain(true);
        audio.seq.set_reverb_gain(true);
    }

    public void reset_audio() {
        stopAudio();
        startAudio();
    }

    public void startAudio() {
        Thread cThread = new Thread(audio);
        // Max priority gives the audio loop precedence over the app's other threads.
        cThread.setPriority(Thread.MAX_PRIORITY);
        cThread.start();
        playFlag = true;
    }

    public void stopAudio() {
        // Stops the shared runnable; a later startAudio runs it again on a fresh thread.
        audio.stop();
        playFlag = false;
    }

    /*
        Headset detector
     */

    private void register_headset_receiver() {
        // Created once and reused; it becomes null only after a failed unregister, so the next
        // call builds a new one.
        if(headset_receiver == null) { // initialize headset receiver
            headset_receiver = new HeadsetStateReceiver();
            headset_receiver.setup(this);
        }
        if(headset_receiver_on == false) {
            registerReceiver(headset_receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            headset_receiver_on = true;
        }
    }

    private void unregister_headset_receiver() {
        if(headset_receiver != null) {
            if(headset_receiver_on == true) {
                try {
                    unregisterReceiver(headset_receiver);
                    headset_receiver_on = false;
                } catch (IllegalArgumentException e) {
                    if (debug == true) {
                        Log.v(TAG, "headset receiver is already unregistered.");
                    }
                    headset_receiver_on = false;
                    headset_receiver = null;
                }
            }
        }
    }

    /*
        Load wave and pitch tables.
    */

    private void loadPitchTable() {
        try {
            InputStream fin = this.getAssets().open("pitch.table");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));

            // Reads exactly 128 lines, one float per line, into pitchTable indices 0 to 127.
            for (int i = 0; i < 128; i++) {
                String line = reader.readLine();
                audio.syn.pitchTable[i] = Float.parseFloat(line);
            }
            reader.close();
        } catch (IOException e) {
            // On an I/O error, pitchTable entries not yet read keep whatever values they already
            // had.
            e.printStackTrace();
            Log.v(TAG,"Error in loading pitch.table");
        }
    }

    private void loadWaveTable() {
        String json_str = file_manager.getJsonString_asset((sample_rate == 44100 ? "wavetable_44.json" : "wavetable_16.json"));
        // When the asset string is null, no wave table is created and the sequencer and view are
        // left untouched.
        if(json_str != null) {
            audio.syn.wavetable = new WaveTable();
            audio.syn.wavetable.loadWaveTable(json_str, sample_rate);
            audio.seq.set_table(audio.syn.wavetable,audio.syn.pitchTable);
            style_view.set_inst_img(audio.syn.wavetable.get_instrument_image_names(100), 100);
        }
    }
}
