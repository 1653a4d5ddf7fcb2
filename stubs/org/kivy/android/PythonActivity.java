// Plain stand-in for the game engine's activity; no interpreter or native library is loaded.
package org.kivy.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import org.libsdl.app.SDLSurface;

/**
 * Shows the engine's surface under a plain loading screen and resumes it with the activity.
 */
public class PythonActivity extends Activity {
    public static PythonActivity mActivity;
    protected static SDLSurface mSurface;
    private View loadingScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mSurface = createSDLSurface(this);
        loadingScreen = new View(this);
        loadingScreen.setBackgroundColor(Color.DKGRAY);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(mSurface);
        layout.addView(loadingScreen);
        setContentView(layout);
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeNativeThread();
    }

    /** Resumes the surface, which asks for the accelerometer as the engine does. */
    protected void resumeNativeThread() {
        // This stub only enables the accelerometer; SDL's resumeNativeThread also updates the
        // native thread's state.
        mSurface.enableSensor(Sensor.TYPE_ACCELEROMETER, true);
    }

    public void removeLoadingScreen() {
        runOnUiThread(() -> {
            if (loadingScreen != null) {
                ((FrameLayout) loadingScreen.getParent()).removeView(loadingScreen);
                loadingScreen = null;
            }
        });
    }
}
