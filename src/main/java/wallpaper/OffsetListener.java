/*
 * Lets the wallpaper service pass launcher page offsets to the wallpaper, say whether to draw
 * centred, and restart offset event counting.
 */
package wallpaper;

/**
 * What the wallpaper service hands on: the launcher's offsets, preview (centred) and visibility.
 */
public interface OffsetListener {
    void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                          int xPixelOffset, int yPixelOffset);

    /**
     * True while the host shows a preview.
     */
    void setCentered(boolean centered);

    void resetOffsetEvents();
}
