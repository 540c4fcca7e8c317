/*
 * Keeps a 2D orthographic projection centred on position, with viewport-sized world bounds. It
 * also maps surface pixels back to world units. After position or the viewport size changes,
 * update must run before projection is used, for example by SpriteBatch.setProjectionMatrix.
 */
package camera;

import android.opengl.Matrix;
import display.Engine;
import math.Touch;

/**
 * Shows viewportWidth x viewportHeight world units around position, y up.
 */
public class OrthoCamera {
    public float viewportWidth, viewportHeight;
    public final Touch position = new Touch();
    /**
     * A column-major 4x4 matrix that only update writes; until the first update it is all zeros.
     */
    public final float[] projection = new float[16];

    public OrthoCamera(float viewportWidth, float viewportHeight) {
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
    }

    public void update() {
        Matrix.orthoM(projection, 0, position.x - viewportWidth / 2, position.x + viewportWidth / 2,
                position.y - viewportHeight / 2, position.y + viewportHeight / 2, -1, 1);
    }

    /** Surface pixels, from the top left of the surface's real size, to world units, in place. */
    public Touch unproject(Touch touch) {
        // Example: with the camera at (240, 400) over 480x800 units and a 960x1600 surface, pixel
        // (200, 400) gives x = 240 + (0.208 - 0.5) * 480 = 100 and y = 400 + (0.5 - 0.25) * 800 =
        // 600.
        touch.x = position.x + (touch.x / Engine.width - 0.5f) * viewportWidth;
        touch.y = position.y + (0.5f - touch.y / Engine.height) * viewportHeight;
        return touch;
    }
}
