/*
 * Queues quads into one direct float buffer and draws them as triangles. Each quad has six
 * vertices of position, texture coordinates and the current colour. A flush binds the batch's
 * texture, points the three attributes into the interleaved buffer, and issues one glDrawArrays.
 * Calls run in this order: begin uploads the projection, draws queue quads, and end flushes what
 * remains. Anything that changes GL state mid-batch, such as a new texture, a blend change or a
 * full buffer, flushes first.
 */
package graphics;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Buffers textured, coloured quads; draws them when the texture or blending changes, when full,
 * and on end().
 */
public class SpriteBatch {
    /**
     * Positions are multiplied by u_projection; the fragment colour is the vertex colour times the
     * texture sample, so a white colour leaves the texture unchanged.
     */
    private static final String VERTEX_SHADER = "uniform mat4 u_projection; attribute vec4 a_position;"
            + " attribute vec2 a_texCoord; attribute vec4 a_color; varying vec2 v_texCoord; varying vec4 v_color;"
            + " void main() { v_texCoord = a_texCoord; v_color = a_color; gl_Position = u_projection * a_position; }";
    private static final String FRAGMENT_SHADER = "precision mediump float; uniform sampler2D u_texture;"
            + " varying vec2 v_texCoord; varying vec4 v_color;"
            + " void main() { gl_FragColor = v_color * texture2D(u_texture, v_texCoord); }";
    // x, y, u, v, r, g, b, a; six vertices a quad
    private static final int VERTEX_FLOATS = 8, MAX_QUADS = 1000;

    /**
     * 1000 quads * 6 vertices * 8 floats * 4 bytes = 192,000 bytes. A native-order direct buffer
     * is what glVertexAttribPointer reads from.
     */
    private final FloatBuffer vertices = ByteBuffer.allocateDirect(MAX_QUADS * 6 * VERTEX_FLOATS * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final int program;
    /**
     * Holds the caller's array rather than a copy, but the values reach GL only in begin.
     */
    private float[] projection = new float[16];
    private float red = 1, green = 1, blue = 1, alpha = 1;
    /**
     * texture is the GL texture of the queued quads; quads counts them, up to MAX_QUADS.
     */
    private int texture = 0, quads = 0;

    public SpriteBatch() {
        program = GLES20.glCreateProgram();
        attach(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        attach(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        // Locations are bound before linking so that indices 0, 1 and 2 match the attribute loop
        // in flush.
        GLES20.glBindAttribLocation(program, 0, "a_position");
        GLES20.glBindAttribLocation(program, 1, "a_texCoord");
        GLES20.glBindAttribLocation(program, 2, "a_color");
        GLES20.glLinkProgram(program);
    }

    private void attach(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        GLES20.glAttachShader(program, shader);
        // deleted with the program
        GLES20.glDeleteShader(shader);
    }

    public void setProjectionMatrix(float[] projection) {
        this.projection = projection;
    }

    public void begin() {
        GLES20.glUseProgram(program);
        // Uploaded once per begin, so a projection set after begin takes effect only at the next
        // begin.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_projection"), 1, false, projection, 0);
    }

    /** Blending on, with standard alpha. */
    public void setup() {
        // Queued quads are drawn first, so they keep the blend state they were queued under.
        flush();
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    public void setBlendFunction(int source, int destination) {
        flush();
        GLES20.glBlendFunc(source, destination);
    }

    public void setColor(float red, float green, float blue, float alpha) {
        // The colour is copied into each vertex at draw time, so it affects only quads drawn after
        // this call.
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public void draw(TextureRegion region, float x, float y, float width, float height) {
        // Example: with 1000 quads queued, the next draw flushes them before queueing its own,
        // even on the same texture.
        if (region.texture != texture || quads == MAX_QUADS) {
            flush();
            texture = region.texture;
        }
        // two triangles; v runs down the image while y runs up the world
        vertex(x, y, region.u, region.v2);
        // The first triangle is bottom left, bottom right, top right; the second is bottom left,
        // top right, top left.
        vertex(x + width, y, region.u2, region.v2);
        vertex(x + width, y + height, region.u2, region.v);
        vertex(x, y, region.u, region.v2);
        vertex(x + width, y + height, region.u2, region.v);
        vertex(x, y + height, region.u, region.v);
        quads++;
    }

    private void vertex(float x, float y, float u, float v) {
        vertices.put(x).put(y).put(u).put(v).put(red).put(green).put(blue).put(alpha);
    }

    private void flush() {
        if (quads == 0) {
            return;
        }
        // The batch always uses texture unit 0, which the shader's u_texture sampler reads by
        // default.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // The floats per attribute are position 2, texture coordinates 2 and colour 4, so the loop
        // sets offsets 0, 2 and 4 with a 32-byte stride.
        int[] sizes = {2, 2, 4};
        for (int attribute = 0, offset = 0; attribute < 3; offset += sizes[attribute++]) {
            // glVertexAttribPointer starts reading at the buffer's current position, which is how
            // each attribute gets its offset.
            vertices.position(offset);
            GLES20.glVertexAttribPointer(attribute, sizes[attribute], GLES20.GL_FLOAT, false, VERTEX_FLOATS * 4, vertices);
            GLES20.glEnableVertexAttribArray(attribute);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, quads * 6);
        // The position returns to 0 so the next vertex overwrites from the start.
        vertices.clear();
        quads = 0;
    }

    /**
     * Without this, the last quads of a frame stay queued and are never drawn.
     */
    public void end() {
        flush();
    }

    public void dispose() {
        GLES20.glDeleteProgram(program);
    }
}
