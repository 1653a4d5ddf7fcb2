// Plain stand-in for the game engine's SDL surface; the engine itself is not part of this project.
package org.libsdl.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.SurfaceView;

/**
 * Surface the engine draws on. Its only work here is listening to sensors on the engine's request.
 */
public class SDLSurface extends SurfaceView implements SensorEventListener {
    public SDLSurface(Context context) {
        super(context);
    }

    /** Registers or unregisters this surface as a listener for the default sensor of that type. */
    public void enableSensor(int sensorType, boolean enabled) {
        SensorManager manager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager.getDefaultSensor(sensorType);
        if (enabled && sensor != null) {
            manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        } else if (!enabled) {
            manager.unregisterListener(this, sensor);
        }
    }

    /**
     * Readings are dropped here, unlike SDL's surface, which passes accelerometer values to the
     * native side.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
