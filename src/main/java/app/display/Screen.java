package app.display;

public interface Screen
{
    /**
     * Only two orientations exist; there are no square or reversed variants.
     */
    public enum Orientation {Landscape, Portrait}

    float getRefreshRate();

    boolean isSupported(int screenFeatureFlag);

    Orientation getOrientation();

    int getWidth();

    float getDensity();

    long getTimestamp();

    void setCallback(Callback callback);
}
