/*
 * Connects the wallpaper to device input and the default display. Touch events pass through
 * onTouchEvent to the single Callback. While the screen is resumed, accelerometer readings arrive
 * through onSensorChanged. Both paths overwrite the shared timestamp. Rotation and feature flags
 * are read fresh from the default display on every call rather than cached.
 */
package app.display;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * The default display's rotation, the accelerometer and touches.
 */
public class DeviceScreen implements Screen, SensorEventListener {
    private final Context context;
    private final SensorManager sensors;
    /**
     * Null until setCallback runs, and onTouchEvent calls it without a check, so setCallback must
     * come before the first touch is forwarded.
     */
    private Callback callback;
    private float accelerationX, accelerationY;
    /**
     * Holds the time of whichever touch or sensor event arrived last, since both handlers write
     * it.
     */
    private long timestamp;

    public DeviceScreen(Context context) {
        this.context = context;
        this.sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * With no accelerometer nothing is registered, and the accelerations keep their last values,
     * which start at 0.
     */
    public void resume() {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Pairs with resume; SnowfallService calls resume only when the wallpaper becomes visible and
     * pause when it is hidden.
     */
    public void pause() {
        sensors.unregisterListener(this);
    }

    public void onTouchEvent(MotionEvent event) {
        timestamp = event.getEventTime();
        callback.onTouch(event);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Indices 0 and 1 are the device's own x and y axes, whatever the display rotation;
        // getNativeOrientation and getRotation let callers map them.
        accelerationX = event.values[0];
        accelerationY = event.values[1];
        timestamp = event.timestamp;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private Display display() {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    @Override
    public float getAccelerometerY() {
        return accelerationY;
    }

    @Override
    public boolean isSupported(int screenFeatureFlag) {
        // True when any bit of the given mask is set in the display's flags, not only when all of
        // them are.
        return (display().getFlags() & screenFeatureFlag) != 0;
    }

    /** The natural orientation: the current one, unless the display is turned a quarter. */
    @Override
    public Orientation getNativeOrientation() {
        // Example: a phone whose natural shape is portrait, turned to rotation 1, reports
        // landscape, and quarterTurn is true; the two match, so the result is Portrait.
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean quarterTurn = display().getRotation() % 2 == 1;
        return landscape != quarterTurn ? Orientation.Landscape : Orientation.Portrait;
    }

    @Override
    public int getRotation() {
        // Display rotation constants run 0 to 3, so this gives 0, 90, 180 or 270 degrees.
        return display().getRotation() * 90;
    }

    @Override
    public float getAccelerometerX() {
        return accelerationX;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
