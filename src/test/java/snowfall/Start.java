/*
 * Runs the live wallpaper engine under Robolectric with no real wallpaper host. attach builds the
 * service and engine, gives the engine a bare host object that carries the preview flag, then
 * replays the host's surface and visibility callbacks. frames advances the paused main looper one
 * frame delay at a time, and the test counts the frames where the wallpaper reports Running.
 */
package snowfall;

import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the wallpaper, with Robolectric as the host, for about a second of frames:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** What the host does before the first frame; the tests begin here too. */
    static SnowfallService.SnowfallEngine attach(boolean preview, int width, int height) throws Exception {
        // a vsync each frame delay of the looper's clock
        ShadowChoreographer.setPaused(true);
        SnowfallService service = Robolectric.setupService(SnowfallService.class);
        SnowfallService.SnowfallEngine engine = (SnowfallService.SnowfallEngine) service.onCreateEngine();
        Unsafe unsafe = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
        // allocateInstance skips every constructor, so each field of the wrapper keeps its default
        // value except the one set next.
        Object host = unsafe.allocateInstance(Class.forName(WallpaperService.class.getName() + "$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(host, "mIsPreview", preview);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", host);
        SurfaceHolder holder = engine.getSurfaceHolder();
        // The callbacks run in host order: create, surface created, size, then visible.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        return engine;
    }

    @Test
    public void run() throws Exception {
        SnowfallWallpaper wallpaper = attach(false, 800, 480).wallpaper;
        int drawn = 0;
        for (int frame = 1; frame <= 60; frame++) {
            frames(1);
            // A frame counts only if the state is Running after that frame's delay has run.
            drawn += wallpaper.state == SnowfallWallpaper.State.Running ? 1 : 0;
            System.out.println("frame " + frame + ": state " + wallpaper.state + ", frames drawn " + drawn);
        }
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // With the choreographer paused, each call moves the looper clock forward by exactly
            // one frame delay, which gives one vsync.
            shadowOf(getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        }
    }
}
