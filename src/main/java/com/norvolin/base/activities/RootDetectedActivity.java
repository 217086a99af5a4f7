/*
 * Shows a fixed layout and logs each lifecycle step under the tag "root". It holds no state and
 * handles no input.
 */
package com.norvolin.base.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.norvolin.base.R;

public class RootDetectedActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root_detected);
    }
    @Override
    public void onDestroy() {
        // Each handler logs before calling the superclass method.
        Log.d("root", "destroy");
        super.onDestroy();
    }
    @Override
    public void onPause() {
        Log.d("root","resume");
        super.onPause();
    }
    @Override
    public void onResume() {
        Log.d("root", "resume");
        super.onResume();
    }
    @Override
    public void onStop() {
        Log.d("root","stop");
        super.onStop();
    }
}
