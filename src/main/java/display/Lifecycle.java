/*
 * Hooks BaseEngine calls with its EGL context current.
 */
package display;

/**
 * What BaseEngine runs with the GL context current.
 */
public interface Lifecycle {
    /**
     * Runs once per created context, before its first onSurfaceCreated.
     */
    void onCreate();

    void onSurfaceCreated(int width, int height);

    void onSurfaceChanged(int width, int height);

    void onDrawFrame();

    void onPause();

    void onResume();
}
