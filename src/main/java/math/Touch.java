/*
 * A mutable point. set and transform both overwrite x, y and z and return the same object, so
 * calls can chain without allocating.
 */
package math;

/** A touch on its way to world units, or a camera's position. */
public class Touch {
    public float x, y, z;

    public Touch set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Touch transform(float x, float y, float z) {
        return set(x, y, z);
    }
}
