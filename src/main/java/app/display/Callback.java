/*
 * Declares the one touch hook: DeviceScreen calls it with each touch event it gets, and
 * InputManager implements it.
 */
package app.display;

import android.view.MotionEvent;

/**
 * Receives the touch events a Screen delivers.
 */
public interface Callback {
    void onTouch(MotionEvent event);
}
