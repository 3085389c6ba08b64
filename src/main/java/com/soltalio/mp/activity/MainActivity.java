package com.soltalio.mp.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.soltalio.mp.R;
import com.soltalio.mp.synthesizer.AudioRunnable;
import com.soltalio.mp.synthesizer.WaveTable;
import com.soltalio.mp.ui.CanvasView;
import com.soltalio.mp.util.FileManager;
import com.soltalio.mp.util.NetworkManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MainActivity extends Activity {
    private static final String TAG = "MyMP.MainActivity";
    public String device_name;
    public String device_manufacturer;

    public AudioRunnable audio;
    public CanvasView canvasView;
    public FileManager file_manager;
    public NetworkManager network_manager;
    public int sample_rate = 44100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device_name = Build.MODEL.toLowerCase();
        device_manufacturer = Build.MANUFACTURER.toLowerCase();

        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.hide();
        }

        file_manager = new FileManager(this);
        file_manager.setup(this);
        network_manager = new NetworkManager();
        network_manager.setup(this);

        Intent i = getIntent();
        canvasView = new CanvasView(this);
        canvasView.is_portrait = i.getBooleanExtra("portrait", false);
        init_audio();
        canvasView.to_load(i.hasExtra("filename") ? i.getStringExtra("filename") + ".mp" : "score/blank.mp");
        canvasView.setup(this);
        setContentView(canvasView);
        canvasView.setFocusable(true);

        // the jam writes its sockets on the UI thread
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        startAudio();
    }

    @Override
    protected void onPause() {
        super.onPause();
        audio.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(network_manager != null) { // canvasView.onDestroy (FileManager.inform_saved) has cleared it
            network_manager.stop();
        }
        canvasView.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if(!canvasView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            if(canvasView.menu.visible) {
                canvasView.hide_menu();
            } else {
                canvasView.show_menu();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode != 2) {
            return;
        }
        Intent returnIntent = new Intent();
        if(data != null && "true".equals(data.getStringExtra("quit"))) {
            returnIntent.putExtra("quit", "true");
        } else if(data != null && data.hasExtra("tab")) {
            returnIntent.putExtra("tab", data.getStringExtra("tab"));
        }
        setResult(resultCode, returnIntent);
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    public void hideSystemUI() {
        canvasView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    public void on_playing_adjust_system_flag() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void on_stopping_adjust_system_flag() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void to_set_sample_rate() {
        final int[] rates = {44100, 16000};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sub_menu_tool_setting);
        builder.setSingleChoiceItems(new String[]{"44100 Hz", "16000 Hz"}, (sample_rate == 44100 ? 0 : 1),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        hideSystemUI();
                        if(rates[which] != sample_rate) {
                            audio.stop();
                            sample_rate = rates[which];
                            init_audio();
                            canvasView.set_tempo(canvasView.toolbar.tempo_r);
                            startAudio();
                        }
                    }
                });
        builder.show();
    }

    /*
        Audio
     */

    private void init_audio() {
        audio = new AudioRunnable(this, sample_rate);
        loadPitchTable();
        loadWaveTable();
        audio.syn.set_reverb_gain(true);
        audio.seq.set_reverb_gain(true);
    }

    public void startAudio() {
        Thread cThread = new Thread(audio);
        cThread.setPriority(Thread.MAX_PRIORITY);
        cThread.start();
    }

    private void loadPitchTable() {
        try {
            InputStream fin = this.getAssets().open("pitch.table");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));

            for (int i = 0; i < 128; i++) {
                String line = reader.readLine();
                audio.syn.pitchTable[i] = Float.parseFloat(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.v(TAG,"Error in loading pitch.table");
        }
    }

    private void loadWaveTable() {
        String json_str = file_manager.getJsonString_asset((sample_rate == 44100 ? "wavetable_44.json" : "wavetable_16.json"));
        if(json_str != null) {
            WaveTable wavetable = new WaveTable();
            wavetable.loadWaveTable(json_str, sample_rate);
            audio.syn.wavetable = wavetable;
            audio.seq.set_table(wavetable, audio.syn.pitchTable);
            int[] all = new int[wavetable.nIns];
            for (int i = 0; i < all.length; i++) {
                all[i] = i;
            }
            wavetable.load_instrument_samples(all, getAssets(), sample_rate);
            for (int size : new int[]{44, 75, 100}) {
                canvasView.set_inst_img(wavetable.get_instrument_image_names(size), size);
            }
        }
    }
}
