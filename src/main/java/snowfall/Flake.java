/*
 * Moves one flake each frame by its own velocity plus a sideways drift set from the tilt. A push
 * velocity from touches is added and decays every frame. Positions are in world units from the
 * bottom left. When a flake leaves the Viewport it wraps: from below it returns to the top, and
 * across one side it returns on the other.
 */
package snowfall;

import graphics.SpriteBatch;
import graphics.TextureRegion;
import math.Vector2;
import viewport.Viewport;

/**
 * Falls by its velocity, drifts with the tilt, is pushed away from touches, and re-enters at the
 * top and across the sides.
 */
public class Flake {
    // a touch reaches this far, in world units; the push fades over about a second
    static final float PUSH_RADIUS = 150, PUSH_SPEED = 400;
    /**
     * Must be set before draw, which passes it straight to SpriteBatch.draw.
     */
    public TextureRegion region;
    public final Vector2 velocity = new Vector2();
    public float speedScale = 1;
    /**
     * position is the flake's bottom-left corner; push is an extra velocity that update fades and
     * push adds to.
     */
    final Vector2 position = new Vector2(), push = new Vector2();
    final float width, height;
    float drift = 0;

    public Flake(float x, float y, float width, float height) {
        position.set(x, y);
        this.width = width;
        this.height = height;
    }

    /** Starts without drift or push. */
    public void reset() {
        drift = 0;
        push.set(0, 0);
    }

    /** The flake drifts to the side the device tilts down to. */
    public void applyTilt(float tilt) {
        // Example: tilt 3 with speedScale 1 gives drift -3, so the flake moves toward negative x.
        drift = -tilt * speedScale;
    }

    public void update(float delta) {
        position.x += (velocity.x + drift + push.x) * delta;
        position.y += (velocity.y + push.y) * delta;
        // Example: delta 0.016 keeps 98.4% of the push per frame; a delta of 1 second or more
        // clears it.
        float fade = Math.max(0, 1 - delta);
        push.set(push.x * fade, push.y * fade);
        // Only once the whole flake is below 0 does it restart at the top edge of the current
        // orientation's height.
        if (position.y + height < 0) {
            position.y = Viewport.height();
        }
        // Horizontal wrapping also waits until the flake is fully off one side, then places it
        // just outside the other.
        if (position.x + width < 0) {
            position.x = Viewport.width();
        } else if (position.x > Viewport.width()) {
            position.x = -width;
        }
    }

    /** Pushes the flake away from (x, y), the harder the nearer. */
    public void push(float x, float y) {
        // Distances are measured from the flake's centre.
        float dx = position.x + width / 2 - x, dy = position.y + height / 2 - y;
        float distance = (float) Math.hypot(dx, dy);
        // A flake exactly at the touch has no direction to go, and one at PUSH_RADIUS or beyond is
        // left alone.
        if (distance > 0 && distance < PUSH_RADIUS) {
            // Dividing by distance normalises (dx, dy), so the added speed is PUSH_SPEED * (1 - d
            // / R). Example: d = 75 adds 200 units/s straight away from the touch.
            float speed = PUSH_SPEED * (1 - distance / PUSH_RADIUS) / distance;
            push.set(push.x + dx * speed, push.y + dy * speed);
        }
    }

    public void draw(SpriteBatch batch) {
        batch.draw(region, position.x, position.y, width, height);
    }
}
