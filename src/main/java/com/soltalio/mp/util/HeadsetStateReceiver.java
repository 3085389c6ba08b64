/*
 * Each broadcast this receiver is registered for, except the sticky one replayed on registration,
 * makes the StyleSelectActivity given to setup reset its audio.
 */
package com.soltalio.mp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltalio.mp.activity.StyleSelectActivity;

public class HeadsetStateReceiver extends BroadcastReceiver {
    private static final String TAG = "MyMP.HeadsetReceiver";
    private StyleSelectActivity main;

    public void setup(StyleSelectActivity main) {
        this.main = main;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // setup must have run before any such broadcast arrives, because main is used without a
        // null check.
        if(isInitialStickyBroadcast()) {
            return;
        }
        main.reset_audio();
    }
}
