/*
 * Declares what a screen reports: its native orientation, rotation, accelerometer X and Y
 * readings, a timestamp, feature-flag support, and a settable callback.
 */
package app.display;

public interface Screen
{
    public enum Orientation {Landscape, Portrait}

    float getAccelerometerY();

    boolean isSupported(int screenFeatureFlag);

    Orientation getNativeOrientation();

    int getRotation();

    float getAccelerometerX();

    long getTimestamp();

    void setCallback(Callback callback);
}
