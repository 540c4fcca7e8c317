/*
 * Holds process-wide statics that SnowfallService's engine fills in and other classes read without
 * references passed around. Timer turns the Choreographer's frame times into seconds per frame.
 */
package display;

import android.opengl.GLES20;
import app.display.Screen;

/**
 * Set by the service's engine; BaseEngine keeps width and height at the surface's size.
 */
public class Engine {
    public static Screen app;
    public static Timer timer;
    public static GLES20 gl;
    /**
     * Surface pixels; OrthoCamera.unproject divides touch coordinates by them, so they must be set
     * before touches are unprojected.
     */
    public static int width, height;

    public static class Timer {
        private long lastFrameNanos = 0;
        private float delta = 0;

        /** Seconds since the last frame; 0 on the first frame after a start or pause. */
        public float getDelta() {
            return delta;
        }

        public void update(long frameNanos) {
            // Zero marks no previous frame. Example: frames at 1,000,000,000 and 1,016,000,000 ns
            // give 0.016 s.
            delta = lastFrameNanos == 0 ? 0 : (frameNanos - lastFrameNanos) / 1e9f;
            lastFrameNanos = frameNanos;
        }

        public void pause() {
            lastFrameNanos = 0;
        }
    }
}
