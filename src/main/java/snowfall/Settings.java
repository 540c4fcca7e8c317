/*
 * Loads bitmaps and uploads each as a GL texture, clamped at the edges, then frees the bitmap. The
 * flake sheet becomes six regions, one per cell. The backdrop comes from the bundled image or from
 * a file, optionally rotated. All methods that touch textures need a current GL context.
 */
package snowfall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import graphics.TextureRegion;

import java.io.File;

/**
 * The art as textures: the flake sheet cut into regions, and the backdrop. The default art ships
 * beside this class.
 */
public class Settings {
    public TextureRegion tinyRegion, regionA, regionB, regionC, regionD, regionE;
    public TextureRegion backdropTexture;
    /**
     * Set only by loadCustomImage, to the image's size after rotation; null until a custom image
     * has loaded.
     */
    public Point imageSize;
    private int flakeTexture;

    /** Loads the flake sheet: six 64 px cells in a row, the tiny flake first. */
    public void reset() {
        // Every call uploads a new texture and rebuilds all six regions on it.
        flakeTexture = upload(art("flakes.png"));
        tinyRegion = cell(0);
        regionA = cell(1);
        regionB = cell(2);
        regionC = cell(3);
        regionD = cell(4);
        regionE = cell(5);
    }

    private TextureRegion cell(int index) {
        // Example: index 2 covers u from 2/6 to 3/6 and the full height.
        return new TextureRegion(flakeTexture, index / 6f, 0, (index + 1) / 6f, 1);
    }

    public void useDefaultImage() {
        setBackdrop(art("backdrop.png"));
    }

    private static Bitmap art(String name) {
        // A name without a leading slash resolves in this class's package, so the files must sit
        // beside it on the classpath.
        return BitmapFactory.decodeStream(Settings.class.getResourceAsStream(name));
    }

    /**
     * Makes the image at path, turned by orientation degrees, the backdrop. Returns false when
     * path names no readable image.
     */
    public boolean loadCustomImage(String path, int orientation, Context context) {
        // a decoder may make an image of a missing file
        Bitmap image = new File(path).canRead() ? BitmapFactory.decodeFile(path) : null;
        // With no decodable image the backdrop is left as it was.
        if (image == null) {
            return false;
        }
        Matrix turn = new Matrix();
        // Example: 90 degrees turns a 600x480 image into 480x600.
        turn.postRotate(orientation);
        // true asks for filtering while rotating; the new bitmap has the rotated width and height.
        image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), turn, true);
        imageSize = new Point(image.getWidth(), image.getHeight());
        setBackdrop(image);
        return true;
    }

    private void setBackdrop(Bitmap image) {
        backdropTexture = new TextureRegion(upload(image), 0, 0, 1, 1);
    }

    /** Linear filtering when smooth, nearest otherwise. */
    public void setSmooth(boolean smooth) {
        int filter = smooth ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        // backdropTexture must already be set by useDefaultImage or loadCustomImage; afterwards
        // the backdrop texture stays bound.
        for (int texture : new int[]{flakeTexture, backdropTexture.texture}) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        }
    }

    private static int upload(Bitmap image) {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        // images of any size need clamped edges in GLES 2
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
        // Recycling releases the pixels right after upload, so a bitmap passed to upload must not
        // be used again.
        image.recycle();
        return texture[0];
    }
}
