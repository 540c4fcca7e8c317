/*
 * Maps wallpaper surface callbacks onto Lifecycle. On the first surface it creates the EGL
 * display, config and context. Every later surface only gets a new window surface bound to that
 * same context. Becoming visible calls onResume and starts a self-reposting frame callback. Each
 * frame advances Engine.timer, draws, and swaps, but only while a surface exists. surfaceChanged
 * publishes the size to Engine.width and Engine.height, which OrthoCamera.unproject reads.
 */
package display;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Choreographer;
import android.view.SurfaceHolder;

/**
 * Runs a Lifecycle on a wallpaper engine's surface: an OpenGL ES 2 context made with EGL14, and
 * one frame per Choreographer frame while visible.
 */
public abstract class BaseEngine implements Lifecycle, Choreographer.FrameCallback {
    /**
     * EGL_NO_DISPLAY means no context exists yet; stop puts it back, so the next surfaceCreated
     * builds a new context and calls onCreate again.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLConfig eglConfig;
    private EGLContext eglContext;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private boolean visible = false;

    public void surfaceCreated(SurfaceHolder holder) {
        // the context outlives its surfaces, so onCreate runs once
        boolean first = eglDisplay == EGL14.EGL_NO_DISPLAY;
        if (first) {
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            // The version out-parameters are discarded.
            EGL14.eglInitialize(eglDisplay, new int[1], 0, new int[1], 0);
            EGLConfig[] configs = new EGLConfig[1];
            // Requests at most one config able to render OpenGL ES 2, and the first match is used
            // for the context and for every window surface.
            EGL14.eglChooseConfig(eglDisplay, new int[]{EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE},
                    0, configs, 0, 1, new int[1], 0);
            eglConfig = configs[0];
            eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        }
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, holder, new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        if (first) {
            onCreate();
        }
        // These are the holder's frame size; Engine.width and Engine.height change only in
        // surfaceChanged.
        onSurfaceCreated(holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height());
    }

    public void surfaceChanged(int width, int height) {
        Engine.width = width;
        Engine.height = height;
        // Must run with the context current on this surface, which surfaceCreated has just done.
        GLES20.glViewport(0, 0, width, height);
        onSurfaceChanged(width, height);
    }

    public void surfaceDestroyed() {
        // The surface is unbound before it is destroyed, and the context stays current without a
        // surface for the next surfaceCreated.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, eglContext);
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
        // doFrame checks this value, so frames keep being scheduled while visible but draw nothing
        // until a new surface exists.
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    public void setVisible(boolean visible) {
        // Repeated calls with the same value do nothing, so onResume and onPause alternate and the
        // frame callback is never posted twice.
        if (visible == this.visible) {
            return;
        }
        this.visible = visible;
        if (visible) {
            onResume();
            Choreographer.getInstance().postFrameCallback(this);
        } else {
            Choreographer.getInstance().removeFrameCallback(this);
            // Resetting the timer makes the first frame after showing again report a delta of 0
            // instead of the whole hidden interval.
            Engine.timer.pause();
            onPause();
        }
    }

    /** Frames go on while visible; they draw while there is a surface. */
    @Override
    public void doFrame(long frameTimeNanos) {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            Engine.timer.update(frameTimeNanos);
            onDrawFrame();
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        }
        // Reposting on every frame keeps the loop running until setVisible(false) removes the
        // callback.
        Choreographer.getInstance().postFrameCallback(this);
    }

    /** After the host has hidden the engine and destroyed its surface. */
    public void stop() {
        // A second call finds EGL_NO_DISPLAY and does nothing.
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglTerminate(eglDisplay);
            eglDisplay = EGL14.EGL_NO_DISPLAY;
        }
    }
}
