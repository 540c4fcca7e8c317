/*
 * Robolectric tests that start the engine with given surface sizes and preferences, then drive it.
 * They send touches, offsets and sensor events, run frames, and check flake motion, backdrop
 * placement and scene rebuilds. Preferences are committed synchronously, so changes reach the
 * wallpaper's listener before the next line.
 */
package snowfall;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import display.Engine;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static snowfall.Start.frames;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the service's engine as the host does. The package check keeps the wallpaper in Setup,
 * so begin() does what startSimulation does behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class SnowfallWallpaperTest {
    SnowfallService.SnowfallEngine engine;
    SnowfallWallpaper wallpaper;
    /**
     * Shared by drag and move, so each drag continues from where the last one ended.
     */
    float dragX = 400;

    void start(boolean preview, int width, int height) throws Exception {
        engine = Start.attach(preview, width, height);
        wallpaper = engine.wallpaper;
        begin();
    }

    void begin() {
        frames(1);
        wallpaper.createFlakes();
        // Forced to Running so the scene runs without waiting on the package check.
        wallpaper.state = SnowfallWallpaper.State.Running;
    }

    static SharedPreferences.Editor prefs() {
        // This is the "settings" file in private mode; commit writes it at once and notifies
        // listeners.
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit();
    }

    /** A custom image, in landscape. */
    static void custom(String path) {
        prefs().putBoolean("custom", true).putString("load_custom", path).commit();
        // The landscape qualifier makes the configuration, and so the viewport, landscape.
        RuntimeEnvironment.setQualifiers("+land");
    }

    static String image(int width, int height) throws Exception {
        File file = File.createTempFile("image", ".png");
        // A black image of the given size; only its dimensions matter to the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    void touch(int action, float x, float y) {
        // The event has down time 0, event time 0 and meta state 0, with one pointer at (x, y).
        engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * At 10 fps the frame delay is 100 ms.
     */
    @Test
    public void framesDrawAndFlakesFallWithinTheFpsBudget() throws Exception {
        prefs().putString("fps", "10").commit();
        start(false, 800, 480);
        // The flake starts mid-height, so it cannot wrap back to the top within four frames and
        // end up above 300.
        wallpaper.flakes[0].position.y = 300;
        long time = System.currentTimeMillis();
        frames(4);
        // 100 ms a frame; the first frame's budget began at start-up
        assertTrue(System.currentTimeMillis() - time >= 300);
        // World y points up, so falling lowers y.
        assertTrue(wallpaper.flakes[0].position.y < 300);
    }

    @Test
    public void preferencesApplyOnChange() throws Exception {
        start(false, 800, 480);
        // A preference change sends the scene back to Setup, which the next line checks.
        prefs().putString("quantity", "50").putString("size", "3").putString("color", "3").commit();
        assertEquals(SnowfallWallpaper.State.Setup, wallpaper.state);
        begin();
        assertEquals(50, wallpaper.flakes.length);
        // Only the second half of the flakes is checked against the 24 to 192 range.
        for (int i = 25; i < 50; i++) {
            assertTrue(wallpaper.flakes[i].width >= 24 && wallpaper.flakes[i].width <= 192);
        }
        // Colour "3" maps to -15425303, as the palette test shows.
        assertEquals(Color.blue(-15425303) / 255f, wallpaper.backdrop.blue, 0.001f);
        prefs().putString("fps", "20").putString("speed", "2").commit();
        // 20 fps gives 1000 / 20 = 50 ms.
        assertEquals(50, wallpaper.frameDelayMs);
        frames(2);
        // With speed 2, frameScale is twice the timer's delta.
        assertEquals(2 * Engine.timer.getDelta(), wallpaper.frameScale, 0.0001f);
    }

    @Test
    public void colorPaletteMapsFiveColoursAndWhite() {
        // Index i maps to colours[i]: "0" is white and the other five follow.
        int[] colors = {Color.WHITE, -2677210, -14493150, -15425303, -1710823, -8036184};
        for (int i = 0; i < 6; i++) {
            ColorPalette.setColor("" + i);
            assertEquals(colors[i], ColorPalette.color);
        }
    }

    @Test
    public void customImageIsTurnedFittedAndCentredOrFallsBack() throws Exception {
        // A 600x480 image fits the 800x480 viewport at width 600 and is centred at (800 - 600) / 2
        // = 100.
        custom(image(600, 480));
        start(false, 800, 480);
        assertEquals(100, wallpaper.backdrop.pan.offset, 0);
        assertEquals(600, wallpaper.backdrop.width, 0);
        // turned a quarter it is 480x600, fitted to 384x480
        prefs().putInt("custom_orientation", 90).putString("load_custom", image(600, 480)).commit();
        begin();
        // Centred: (800 - 384) / 2 = 208.
        assertEquals(208, wallpaper.backdrop.pan.offset, 0);
        assertEquals(384, wallpaper.backdrop.width, 0);
        // A path that does not exist turns the custom image off, and the backdrop returns to a
        // width of 800.
        prefs().putString("load_custom", "/no/such.png").commit();
        begin();
        assertFalse(wallpaper.useCustomImage);
        assertEquals(800, wallpaper.backdrop.width, 0);
    }

    @Test
    public void touchPushesFlakesFromTheTouchedPoint() throws Exception {
        // surfaces twice the viewport's size
        start(false, 960, 1600);
        // In portrait, with the camera over 480x800 and a 960x1600 surface, pixel (200, 400) is
        // world (100, 600).
        assertPushedFrom(200, 400, 100, 600);
        RuntimeEnvironment.setQualifiers("+land");
        start(false, 1600, 960);
        // In landscape, pixel (400, 240) on a 1600x960 surface is world (200, 360).
        assertPushedFrom(400, 240, 200, 360);
        prefs().putBoolean("touch", false).commit();
        // Clearing any earlier push means the assertion sees only this touch.
        wallpaper.flakes[0].reset();
        touch(ACTION_DOWN, 400, 240);
        assertEquals(0, wallpaper.flakes[0].push.x, 0);
    }

    void assertPushedFrom(float x, float y, float worldX, float worldY) {
        // a flake to the lower right of the point goes that way
        Flake flake = wallpaper.flakes[0];
        // The flake's centre sits 20 units right of and 20 units below the touched world point, so
        // dx = 20 and dy = -20.
        flake.position.set(worldX + 20 - flake.width / 2, worldY - 20 - flake.height / 2);
        touch(ACTION_DOWN, x, y);
        assertTrue(flake.push.x > 0);
        // Since dx = -dy, the push is equal in size on both axes with opposite signs.
        assertEquals(-flake.push.x, flake.push.y, 0.01f);
    }

    @Test
    public void dragPansInStepsWithinBounds() throws Exception {
        // A 1200-wide image over an 800 viewport starts centred at -(1200 - 800) / 2 = -200.
        custom(image(1200, 480));
        start(false, 800, 480);
        // a snap step of (1200 - 800) / 4 = 100: sixteen 6 px steps, then no more
        drag(10, 20);
        assertEquals(-200 + 96, wallpaper.backdrop.pan.offset, 0);
        // reversing starts over: the first step back only resets
        move(-10, 2);
        // From -104, one 6 px step back gives -110.
        assertEquals(-110, wallpaper.backdrop.pan.offset, 0);
        drag(10, 20);
        drag(10, 20);
        // Two more drags stop at 0, where the image's left edge meets the viewport's.
        assertEquals(0, wallpaper.backdrop.pan.offset, 0);
        prefs().putBoolean("scrolling", false).commit();
        move(10, 1);
        // With scrolling off, the move leaves the backdrop at -200, centred, and no longer at 0.
        assertEquals(-200, wallpaper.backdrop.pan.offset, 0);
    }

    void drag(float step, int moves) {
        touch(ACTION_DOWN, dragX, 240);
        move(step, moves);
    }

    void move(float step, int moves) {
        for (int i = 0; i < moves; i++) {
            touch(ACTION_MOVE, dragX += step, 240);
        }
    }

    @Test
    public void offsetsPanTheBackdropAndPreviewCentresIt() throws Exception {
        custom(image(1200, 480));
        for (boolean preview : new boolean[]{false, true}) {
            start(preview, 800, 480);
            // the launcher takes over from the fifth offset event
            for (int i = 0; i < 5; i++) {
                // xOffset 0.25 with step 0.25; outside a preview, the fifth event pans 0.25 of the
                // 400 px slack, giving -100.
                engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, 0, 0);
            }
            // A preview stays centred at -200 whatever the offsets.
            assertEquals(preview ? -200 : -100, wallpaper.backdrop.pan.offset, 0);
            // xOffset 1 pans the full slack, giving -400.
            engine.onOffsetsChanged(1, 0, 0.25f, 0, 0, 0);
            assertEquals(preview ? -200 : -400, wallpaper.backdrop.pan.offset, 0);
        }
    }

    @Test
    public void tiltDriftsFlakesPerDisplayRotation() throws Exception {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // The fake accelerometer must exist before start, so that resume finds it and registers.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start(false, 480, 800);
        // The accelerations are x = 3 and y = 5.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{3, 5, 0}).build());
        frames(1);
        // In portrait at rotation 0 the tilt is the x reading, 3, so drift is -3 * speedScale.
        assertEquals(-3 * wallpaper.flakes[0].speedScale, wallpaper.flakes[0].drift, 0);
        // a phone turned a quarter: Portrait's case 90 reads the other axis
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        frames(1);
        // The y reading of 5, negated, becomes the tilt.
        assertEquals(-5, wallpaper.tilt, 0);
    }

    @Test
    public void orientationChangeRebuildsTheScene() throws Exception {
        start(false, 480, 800);
        RuntimeEnvironment.setQualifiers("+land");
        // Resizing the surface to landscape sends the scene back to Setup, and after the rebuild
        // the camera is 800 units wide.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 800, 480);
        assertEquals(SnowfallWallpaper.State.Setup, wallpaper.state);
        begin();
        assertEquals(800, wallpaper.camera.viewportWidth, 0);
    }
}
