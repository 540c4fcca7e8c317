/*
 * Pairs a GL texture name with a sub-rectangle of it. SpriteBatch.draw puts v at a quad's top and
 * v2 at its bottom, and it flushes whenever texture changes.
 */
package graphics;

/**
 * A rectangle of a GL texture, from (u, v) at its top left to (u2, v2), in texture coordinates.
 */
public class TextureRegion {
    public final int texture;
    public final float u, v, u2, v2;

    public TextureRegion(int texture, float u, float v, float u2, float v2) {
        this.texture = texture;
        this.u = u;
        this.v = v;
        this.u2 = u2;
        this.v2 = v2;
    }
}
