/*
 * Hosts the live wallpaper. The service's engine forwards each WallpaperService callback to a
 * SnowfallWallpaper and routes touches and the accelerometer through a DeviceScreen. onCreate
 * fills the display.Engine statics before the wallpaper is built. Visibility changes start or stop
 * the sensor, refresh preview centring and offset tracking, and then reach the wallpaper.
 * onDestroy unhooks preferences before stopping it.
 */
package snowfall;

import android.opengl.GLES20;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import app.display.DeviceScreen;

/**
 * The service the host binds. Its engine runs a SnowfallWallpaper and hands it every callback.
 */
public class SnowfallService extends WallpaperService {
    @Override
    public Engine onCreateEngine() {
        return new SnowfallEngine();
    }

    public class SnowfallEngine extends Engine {
        /**
         * This is display.Engine.app, the screen every class that reads that static sees.
         */
        final DeviceScreen screen = new DeviceScreen(SnowfallService.this);
        SnowfallWallpaper wallpaper;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            // These are static, so each engine's onCreate replaces what an earlier engine set.
            display.Engine.app = screen;
            display.Engine.timer = new display.Engine.Timer();
            display.Engine.gl = new GLES20();
            wallpaper = new SnowfallWallpaper(SnowfallService.this);
            // Without this the host sends no touches to onTouchEvent.
            setTouchEventsEnabled(true);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            wallpaper.surfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            wallpaper.surfaceChanged(width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            wallpaper.surfaceDestroyed();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                // A preview is drawn centred, and offset event counting restarts whenever the
                // wallpaper is shown.
                wallpaper.setCentered(isPreview());
                wallpaper.resetOffsetEvents();
                // The accelerometer is registered only while visible; in both branches the
                // wallpaper hears the new visibility last.
                screen.resume();
            } else {
                screen.pause();
            }
            wallpaper.setVisible(visible);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            wallpaper.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // DeviceScreen records the event time and passes the event to its Callback.
            screen.onTouchEvent(event);
        }

        @Override
        public void onDestroy() {
            // The wallpaper is itself the preference listener, so it stops getting changes before
            // it is stopped.
            wallpaper.prefs.unregisterOnSharedPreferenceChangeListener(wallpaper);
            wallpaper.stop();
        }
    }
}
