package org.jallerix;

import android.content.Context;

import org.libsdl.app.SDLSurface;

/**
 * SDL surface whose sensor enable and disable requests are ignored; JallerixActivity creates its
 * surface from this class.
 */
public final class NoSensorSurface extends SDLSurface {
    public NoSensorSurface(Context context) {
        super(context);
    }

    // Sensors are never enabled for this surface.
    @Override
    public void enableSensor(int sensorType, boolean enabled) {
    }
}
