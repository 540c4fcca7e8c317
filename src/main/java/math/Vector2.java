/*
 * A mutable float pair; both set overloads overwrite it in place and return it for chaining.
 */
package math;

public class Vector2 {
    public float x, y;

    public Vector2 set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public Vector2 set(Vector2 other) {
        return set(other.x, other.y);
    }
}
