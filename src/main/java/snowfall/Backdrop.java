/*
 * Draws one image at a fixed size and vertical position, tinted. Pan.offset gives the horizontal
 * position. update eases the scale between restScale and restScale + zoom along a cosine, and draw
 * grows the image around its centre, so zooming never shifts it sideways.
 */
package snowfall;

import android.graphics.Color;

import graphics.SpriteBatch;
import graphics.TextureRegion;

/**
 * The backdrop image, drawn from its pan offset, tinted, and as configured zooming slowly.
 */
public class Backdrop {
    public final float y, width, height;
    public final Pan pan = new Pan();
    /**
     * These are tint channels from 0 to 1, written by setColor and readable within the package.
     */
    float red = 1, green = 1, blue = 1;
    /**
     * time is seconds since the start of the zoom cycle, and scale is the size factor draw
     * applies.
     */
    private float restScale = 1, zoom = 0, period = 1, time = 0, scale = 1;
    private boolean loop = false;

    public static class Pan {
        /** The left edge. */
        public float offset;
    }

    public Backdrop(float x, float y, float width, float height) {
        this.pan.offset = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setColor(int argb) {
        // Each channel from 0 to 255 is divided down to the 0 to 1 range; the alpha byte is
        // ignored.
        red = Color.red(argb) / 255f;
        green = Color.green(argb) / 255f;
        blue = Color.blue(argb) / 255f;
    }

    /** Zooms from restScale up by zoom and back every period seconds; once unless loop. */
    public void configure(float restScale, float zoom, float period, boolean loop) {
        this.restScale = restScale;
        this.zoom = zoom;
        this.period = period;
        this.loop = loop;
    }

    public void reset() {
        // Only scale goes back to rest; time is kept, so the next update picks the cycle up where
        // it left off.
        scale = restScale;
    }

    public void update(float delta) {
        // Without loop, time stops at period, where cos is 1, so scale settles back at restScale.
        time = loop ? time + delta : Math.min(period, time + delta);
        // Example: restScale 1, zoom 0.2 and period 10 give scale 1.2 at time 5 (cos pi = -1) and
        // 1 at times 0 and 10.
        scale = restScale + zoom * (1 - (float) Math.cos(2 * Math.PI * time / period)) / 2;
    }

    public void draw(SpriteBatch batch, TextureRegion image) {
        float scaledWidth = width * scale, scaledHeight = height * scale;
        batch.setColor(red, green, blue, 1);
        // Example: width 800 at scale 1.1 draws 880 wide, shifted left by 40, so the centre stays
        // put.
        batch.draw(image, pan.offset - (scaledWidth - width) / 2, y - (scaledHeight - height) / 2, scaledWidth, scaledHeight);
        // The tint is put back to white so later draws on the batch are not tinted.
        batch.setColor(1, 1, 1, 1);
    }
}
