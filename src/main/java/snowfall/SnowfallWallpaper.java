/*
 * Runs an OpenGL live wallpaper of falling flakes drawn over a backdrop, configured from shared
 * preferences. onCreate wires a TouchHandler into the engine's input and loads every preference.
 * Preference and screen changes set state to Setup, and the next onDrawFrame calls
 * startSimulation, which reloads the image when needed and rebuilds the camera, batch, backdrop
 * and flakes before switching to Running. Each Running frame derives a tilt from the
 * accelerometer, draws the backdrop and then the flakes, and sleeps to hold the frame rate.
 * Launcher offsets and touch scrolls both write backdrop.pan.offset, and offsetEvents decides
 * which of them wins.
 */
package snowfall;

import wallpaper.OffsetListener;
import display.BaseEngine;
import display.Engine;
import display.Lifecycle;
import app.display.Screen;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.opengl.GLES20;
import android.service.wallpaper.WallpaperService;
import android.view.WindowManager;

import camera.OrthoCamera;
import graphics.SpriteBatch;
import graphics.TextureRegion;
import input.InputManager;
import math.Touch;
import math.Vector2;
import viewport.Viewport;

import java.util.Random;

public class SnowfallWallpaper extends BaseEngine implements SharedPreferences.OnSharedPreferenceChangeListener, Lifecycle, OffsetListener {
    public String customPath;
    public Touch touchPoint;
    /**
     * Timer delta multiplied by speedFactor, recomputed each frame and handed to the backdrop and
     * every flake update.
     */
    public float frameScale = 0;
    public WallpaperService service;
    public int fps = 30;
    /**
     * Setup means the scene is rebuilt on the next frame; preference changes and screen changes
     * send it back here.
     */
    public State state = State.Setup;
    public boolean centered = false;
    public boolean scrollingEnabled, touchEnabled;
    public SharedPreferences prefs;
    public long lastFrameTime = 0, elapsedMs = 0;
    /**
     * frameDelayMs is 1000 / fps, so 30 fps gives 33 ms. flakeCount's 100 is overwritten in
     * onCreate, where the preference default is "200".
     */
    public int frameDelayMs = 0, flakeCount = 100, offsetEvents = 0;
    /**
     * scrollActive is cleared on the fifth offset event (offsetEvents counts 1 to 4 first), which
     * hands scrolling to the launcher. needsReload is consumed by startSimulation.
     */
    public boolean scrollActive = true, needsReload = false;
    public float flakeSize = 1, speedFactor = 1, tilt = 0, scrollOffset = 0;
    public Flake[] flakes = null;
    public SpriteBatch spriteBatch;
    public Settings settings = new Settings();
    public Backdrop backdrop;
    public OrthoCamera camera;
    /**
     * When rotateWithDevice is false, tilt stays 0. useCustomImage is overwritten with the load
     * result, so a failed load leaves it false.
     */
    public boolean rotateWithDevice = true, useCustomImage = false;
    public TouchHandler touchHandler;
    public InputManager inputProcessor;

    public SnowfallWallpaper(WallpaperService service) {
        this.service = service;
        // Only opens the private "settings" file; no values are read until onCreate.
        this.prefs = service.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate() {
        // Must run before the first frame: it builds the input chain and loads all preferences.
        settings.reset();

        this.touchHandler = new TouchHandler();
        this.inputProcessor = new InputManager(this.touchHandler);
        Engine.app.setCallback(this.inputProcessor);
        Viewport.setLandscape(this.service.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        // The change listener is registered only when the package name is 42 characters long;
        // otherwise later edits go unnoticed until the next onCreate.
        if (this.service.getPackageName().length() == 42) {
            this.prefs.registerOnSharedPreferenceChangeListener(this);
        }

        // An empty key selects the full-load branch, which also sets needsReload and state Setup.
        onSharedPreferenceChanged(this.prefs, "");
    }

    @Override
    public void onDrawFrame() {
        if (state == State.Setup) {
            // If startSimulation does not reach Running, the check below skips drawing, and Setup
            // is retried on every frame.
            startSimulation();
        }
        if (state != State.Running) {
            return;
        }
        frameScale = Engine.timer.getDelta() * speedFactor;
        if (rotateWithDevice) {
            // pick the tilt axis and sign that match the current screen rotation
            if (Engine.app.getNativeOrientation() == Screen.Orientation.Portrait) {
                // Only 0, 90, 180 and 270 are handled. Any other value keeps the previous frame's
                // tilt.
                switch (Engine.app.getRotation()) {
                    case 0:
                        tilt = Engine.app.getAccelerometerX();
                        break;
                    case 90:
                        tilt = -Engine.app.getAccelerometerY();
                        break;
                    case 180:
                        tilt = -Engine.app.getAccelerometerX();
                        break;
                    case 270:
                        tilt = Engine.app.getAccelerometerY();
                        break;
                }
            } else {
                switch (Engine.app.getRotation()) {
                    case 0:
                        tilt = -Engine.app.getAccelerometerY();
                        break;
                    case 90:
                        tilt = -Engine.app.getAccelerometerX();
                        break;
                    case 180:
                        tilt = Engine.app.getAccelerometerY();
                        break;
                    case 270:
                        tilt = Engine.app.getAccelerometerX();
                        break;
                }
            }
        } else {
            tilt = 0;
        }
        Engine.gl.glClearColor(0, 0, 0, 1);
        Engine.gl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        spriteBatch.begin();
        spriteBatch.setup();
        // The backdrop is reset every frame, but only the generated backdrop is animated; a custom
        // image is drawn unchanged.
        backdrop.reset();
        if (!useCustomImage) {
            backdrop.update(frameScale);
        }
        backdrop.draw(spriteBatch, settings.backdropTexture);
        // Additive blending (source alpha, one), so overlapping flakes brighten each other instead
        // of covering.
        spriteBatch.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
        for (int i = 0; i < flakes.length; i++) {
            flakes[i].applyTilt(tilt);
            flakes[i].update(frameScale);
            flakes[i].draw(spriteBatch);
        }
        // Restores the white tint and normal alpha blending before end, so the next frame's
        // backdrop draws normally.
        spriteBatch.setColor(1, 1, 1, 1);
        spriteBatch.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        spriteBatch.end();
        try {
            // Frame pacing: for example, with frameDelayMs 33 and a 20 ms frame, the thread sleeps
            // 13 ms; lastFrameTime is taken after the sleep.
            elapsedMs = System.currentTimeMillis() - lastFrameTime;
            if (elapsedMs < frameDelayMs) {
                Thread.sleep(frameDelayMs - elapsedMs);
                lastFrameTime = System.currentTimeMillis();
            } else {
                lastFrameTime = System.currentTimeMillis();
            }
        } catch (Throwable x) {
            x.printStackTrace();
        }
    }

    /**
     * Called from onSurfaceChanged. Re-reads size, rotation and orientation, and compares them
     * with the previous values; any difference forces a full rebuild through Setup.
     */
    public final void checkScreenChange() {
        int oldWidth = Viewport.width();
        int oldHeight = Viewport.height();
        boolean landscape = Viewport.landscape;
        Viewport.setSize(800, 480);
        Viewport.setRotation(((WindowManager) service.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation());
        Viewport.setLandscape(service.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (Viewport.landscape != landscape || Viewport.width() != oldWidth || Viewport.height() != oldHeight) {
            state = State.Setup;
        }
    }

    public void startSimulation() {
        // The image is reloaded only after an image-related preference change; if a custom image
        // fails to load, the default image is used.
        if (needsReload) {
            needsReload = false;
            if (useCustomImage) {
                useCustomImage = settings.loadCustomImage(customPath, prefs.getInt("custom_orientation", 0), service);
            }

            if (!useCustomImage) {
                settings.useDefaultImage();
            }
        }

        // Smoothing is re-applied on every rebuild, which is why a "smooth" change only needs to
        // set state to Setup.
        settings.setSmooth(prefs.getBoolean("smooth", true));

        // only starts when running under the expected package name
        switch (this.service.getPackageName().hashCode()) {
            case 82501733:
            {
                createFlakes();
                state = State.Running;
            }
        }

    }

    /**
     * Does nothing unless the package name matches the expected string; in that case the previous
     * camera, batch and flakes stay as they were.
     */
    public final void createFlakes() {
        if (!"com.examplevendor.livewallpaper.snowflake2".equals(this.service.getPackageName())) {
            return;
        }
        Viewport.setSize(800, 480);
        if (camera == null) {
            camera = new OrthoCamera(Viewport.width(), Viewport.height());
        }
        camera.viewportWidth = Viewport.width();
        camera.viewportHeight = Viewport.height();
        // Centres the orthographic camera on the fixed 800×480 virtual viewport.
        camera.position.set(Viewport.width() / 2, Viewport.height() / 2, 0);
        camera.update();

        if (spriteBatch != null) {
            // The previous batch is released before it is replaced, because a rebuild runs many
            // times over the wallpaper's life.
            spriteBatch.dispose();
        }
        spriteBatch = new SpriteBatch();
        spriteBatch.setProjectionMatrix(camera.projection);

        touchPoint = new Touch();
        if (useCustomImage) {
            // A custom image is scaled to fit and centred; for example, if fit returns 400×480 for
            // an 800×480 viewport, the backdrop starts at x=200, y=0.
            Point dimensions = Viewport.fit(settings.imageSize.x, settings.imageSize.y, Viewport.width(), Viewport.height());
            backdrop = new Backdrop(Viewport.width() / 2f - dimensions.x / 2f, Viewport.height() / 2f - dimensions.y / 2f, dimensions.x, dimensions.y);
        } else {
            backdrop = new Backdrop(0, 0, Viewport.width(), Viewport.height());
            backdrop.setColor(ColorPalette.color);
            // Only the generated backdrop gets the palette colour and animation settings.
            backdrop.configure(1, 0.1f, 10, true);
        }
        Random rand = new Random();
        // One scratch vector serves every iteration, because each flake copies its values through
        // velocity.set.
        Vector2 velocity = new Vector2();
        TextureRegion region = null;
        // The first half of the flakes (rounded down) are tiny: 200 flakes give indices 0–99 as
        // tiny and 100–199 as large.
        int smallCount = (int) (flakeCount * 0.5f);
        flakes = new Flake[flakeCount];
        for (int i = 0; i < flakes.length; i++) {
            int type;
            float size = 0, speed;
            // advances the generator; the value is not used
            rand.nextFloat();
            float posX = rand.nextFloat() * Viewport.width();
            float posY = rand.nextFloat() * Viewport.height();

            if (i < smallCount) {
                region = settings.tinyRegion;
                // Tiny flakes fall at 80–120 with a fixed size of 2 and speedScale 6; flakeSize
                // does not affect them.
                velocity.set(0, -(80 + rand.nextFloat() * 40));
                size = 2;
                speed = 6;
            } else {
                speed = 12;
                type = rand.nextInt(5);
                // Large flakes fall at 120–180, use speedScale 12, and pick one of the five
                // regions with equal odds.
                velocity.set(0, -(120 + rand.nextFloat() * 60));

                if (type == 0) {
                    region = settings.regionA;
                } else if (type == 1) {
                    region = settings.regionB;
                } else if (type == 2) {
                    region = settings.regionC;
                } else if (type == 3) {
                    region = settings.regionD;
                } else if (type == 4) {
                    region = settings.regionE;
                }
                type = rand.nextInt(8);
                // About 1 in 8 large flakes are 16–64 in size, the rest 8–56, and both ranges are
                // scaled by flakeSize; for example, 8 + 24 = 32 with flakeSize 1.5 gives 48.
                if (type == 0) {
                    size = 16 + rand.nextFloat() * 48;
                    size *= flakeSize;
                } else {
                    size = 8 + rand.nextFloat() * 48;
                    size *= flakeSize;
                }
            }

            flakes[i] = new Flake(posX, posY, size, size);
            flakes[i].region = region;
            flakes[i].velocity.set(velocity);
            flakes[i].speedScale = speed;
            flakes[i].reset();
        }

        // This must come after the backdrop is built, because initScrollBounds reads
        // backdrop.width.
        touchHandler.initScrollBounds(touchHandler.snapCount);
    }

    @Override
    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    @Override
    public void resetOffsetEvents() {
        offsetEvents = 0;
    }

    @Override
    public void onSurfaceChanged(int w, int h) {
        checkScreenChange();
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset,
                                 float xOffsetStep, float yOffsetStep,
                                 int xPixelOffset, int yPixelOffset) {
        // Offsets that arrive before the scene is running are ignored and do not count toward
        // offsetEvents.
        if (state != State.Running) {
            return;
        }
        // after a few offset events the launcher's offsets take over from manual scrolling
        if (offsetEvents > 3) {
            scrollActive = false;
        } else {
            offsetEvents++;
        }
        if (!scrollActive) {
            if (centered) {
                scrollOffset = (Viewport.width() - backdrop.width) / 2f;
                backdrop.pan.offset = scrollOffset;
            } else {
                if (scrollingEnabled) {
                    // xOffset runs from 0 to 1 across the launcher pages; with an 800-wide
                    // viewport and a 1200-wide backdrop, 0.5 gives −200.
                    scrollOffset = (Viewport.width() - backdrop.width) * xOffset;
                } else {
                    scrollOffset = (Viewport.width() - backdrop.width) / 2f;
                }
                backdrop.pan.offset = scrollOffset;
            }
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onSurfaceCreated(int width, int height) {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Preferences are ignored unless the package name matches the expected string.
        if (!"com.examplevendor.livewallpaper.snowflake2".equals(service.getPackageName())) {
            return;
        }
        // The empty key, used by onCreate, loads every value at once. Integer.valueOf and
        // Float.valueOf throw NumberFormatException on non-numeric strings.
        if (key.equals("")) {
            needsReload = true;
            flakeCount = Integer.valueOf(prefs.getString("quantity", "200"));
            flakeSize = Float.valueOf(prefs.getString("size", "1"));
            speedFactor = Float.valueOf(prefs.getString("speed", "1"));
            touchEnabled = prefs.getBoolean("touch", true);
            scrollingEnabled = prefs.getBoolean("scrolling", true);
            useCustomImage = prefs.getBoolean("custom", false);
            customPath = prefs.getString("load_custom", "-1");
            ColorPalette.setColor(prefs.getString("color", "1"));
            fps = Integer.valueOf(prefs.getString("fps", "30"));
            lastFrameTime = System.currentTimeMillis();
            // Resetting lastFrameTime keeps the first frame after a change from sleeping against
            // an old timestamp.
            frameDelayMs = 1000 / fps;
            state = State.Setup;
        } else if (key.equals("smooth")) {
            state = State.Setup;
        } else if (key.equals("fps")) {
            fps = Integer.valueOf(prefs.getString("fps", "30"));
            lastFrameTime = System.currentTimeMillis();
            frameDelayMs = 1000 / fps;
        } else if (key.equals("color")) {
            ColorPalette.setColor(prefs.getString("color", "1"));
            // The colour is applied to the backdrop only in createFlakes, so a rebuild is
            // required.
            state = State.Setup;
        } else if (key.equals("quantity")) {
            flakeCount = Integer.valueOf(prefs.getString("quantity", "200"));
            state = State.Setup;
        } else if (key.equals("size")) {
            flakeSize = Float.valueOf(prefs.getString("size", "1"));
            state = State.Setup;
        } else if (key.equals("speed")) {
            speedFactor = Float.valueOf(prefs.getString("speed", "1"));
        } else if (key.equals("touch")) {
            touchEnabled = prefs.getBoolean("touch", true);
        } else if (key.equals("scrolling")) {
            scrollingEnabled = prefs.getBoolean("scrolling", true);
        } else if (key.equals("custom") || key.equals("load_custom")) {
            useCustomImage = prefs.getBoolean("custom", false);
            customPath = prefs.getString("load_custom", "-1");
            needsReload = true;
            state = State.Setup;
        }
    }

    /**
     * Setup rebuilds the scene on the next frame; Running draws and accepts input.
     */
    public enum State {
        Setup, Running
    }

    /**
     * Receives gestures from InputManager. Every callback returns false. offsetX is the backdrop
     * pan, clamped to [viewport width − contentWidth, 0], and dragAccum limits how far one gesture
     * can move it, to about snapStep.
     */
    public class TouchHandler implements InputManager.Listener {
        public boolean clicked = false;
        public int snapCount = 5;
        public float dragAccum = 0;
        public float contentWidth = 0;
        public float offsetX = 0;
        public float lastDelta = 0;
        public float snapStep = 0;

        @Override
        public boolean onDown(float x, float y, int pointer, int button) {
            if (state != State.Running) {
                return false;
            }
            // Starts a new gesture by clearing the drag accumulator; the flakes are then pushed
            // away from the touch in world coordinates.
            clicked = false;
            dragAccum = 0;
            if (touchEnabled) {
                camera.unproject(touchPoint.transform(x, y, 0));
                for (int i = 0; i < flakes.length; i++) {
                    flakes[i].push(touchPoint.x, touchPoint.y);
                }
            }
            return false;
        }

        @Override
        public boolean onPinch(Vector2 initialPointer1,
                               Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
            return false;
        }

        @Override
        public boolean onScroll(float x, float y, float deltaX, float deltaY) {
            if (state != State.Running) {
                return false;
            }
            // Touch scrolling applies only until launcher offsets take over (scrollActive false).
            if (scrollActive) {
                if (centered || !scrollingEnabled) {
                    offsetX = (Viewport.width() - contentWidth) / 2;
                    backdrop.pan.offset = offsetX;
                    return false;
                }

                if (deltaX == 0) {
                    return false;
                }

                // Each scroll event moves the pan a fixed 6 units, whatever the size of deltaX.
                lastDelta = deltaX > 0 ? 6 : -6;

                dragAccum += lastDelta;
                // Reversing direction resets the accumulator. For example, with snapStep 100, a
                // leftward drag moves at −6 through −96 (16 steps, 96 units) and stops once
                // dragAccum reaches −102.
                if (lastDelta < 0) {
                    if (dragAccum > 0) {
                        dragAccum = 0;
                    } else if (dragAccum < -snapStep) {

                    } else {
                        offsetX += lastDelta;
                    }
                } else if (lastDelta > 0) {
                    if (dragAccum < 0) {
                        dragAccum = 0;
                    } else if (dragAccum > snapStep) {

                    } else {
                        offsetX += lastDelta;
                    }
                }
                // Clamps the pan: with a viewport of 800 and a content width of 1200, offsetX
                // stays within [−400, 0].
                if (offsetX >= 0) {
                    offsetX = 0;
                } else if (offsetX <= Viewport.width() - contentWidth) {
                    offsetX = Viewport.width() - contentWidth;
                }
                backdrop.pan.offset = offsetX;
            }
            return false;
        }

        @Override
        public boolean onTap(float x, float y, int pointer) {
            this.clicked = true;
            return false;
        }

        /**
         * Drag state is not cleared on release; onDown resets it when the next gesture starts.
         */
        @Override
        public boolean onUp(float x, float y, int pointer, int button) {
            return false;
        }

        @Override
        public boolean onDoubleTap(float x, float y) {
            return false;
        }

        @Override
        public boolean onLongPress(float x, float y) {
            return false;
        }

        @Override
        public boolean onFling(float x, float y, int pointer, int button) {
            return false;
        }

        /**
         * Centres the pan and divides the overflow width into snapCount − 1 steps; for example, a
         * viewport of 800, a backdrop of 1200 and 5 snaps give snapStep 100.
         */
        public void initScrollBounds(int snapCount) {
            contentWidth = backdrop.width;
            offsetX = (Viewport.width() - contentWidth) / 2;
            this.snapStep = Math.abs((Viewport.width() - backdrop.width) / (snapCount - 1));
        }

        @Override
        public void onCancel() {
        }
    }
}
