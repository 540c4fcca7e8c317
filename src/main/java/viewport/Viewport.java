/*
 * Holds the virtual screen size in world units as static state. The size is stored for landscape
 * and swapped when landscape is false, so width() and height() always match the current
 * orientation. Flakes wrap against these bounds.
 */
package viewport;

import android.graphics.Point;

/**
 * The virtual screen: its size as set, turned for the current orientation.
 */
public class Viewport {
    public static boolean landscape = true;
    /**
     * Set from outside and stored here; no method in this class reads it.
     */
    public static int rotation = 0;
    // in landscape
    private static int width = 800, height = 480;

    public static void setSize(int width, int height) {
        Viewport.width = width;
        Viewport.height = height;
    }

    public static void setLandscape(boolean landscape) {
        Viewport.landscape = landscape;
    }

    public static void setRotation(int rotation) {
        Viewport.rotation = rotation;
    }

    public static int width() {
        // Example: with a size of 800x480 set, portrait gives width 480 and height 800.
        return landscape ? width : height;
    }

    public static int height() {
        return landscape ? height : width;
    }

    /** To the viewport's height, keeping the aspect ratio: a wider image can be panned across. */
    public static Point fit(int width, int height, int viewportWidth, int viewportHeight) {
        // viewportWidth is unused. Example: 1200x480 fitted to height 480 stays 1200 wide, and
        // 480x600 becomes 384 wide.
        return new Point(Math.round(width * (float) viewportHeight / height), viewportHeight);
    }
}
