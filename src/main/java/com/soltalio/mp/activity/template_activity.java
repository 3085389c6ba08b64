/*
 * Empty activity that only runs the base Activity creation, with no layout set.
 */
package com.soltalio.mp.activity;

import android.app.Activity;
import android.os.Bundle;

public class template_activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

}
