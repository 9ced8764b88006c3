/*
 * Stand-in for the device's EGL, for Robolectric only: the real one runs native code. It has one
 * display and two window configs, RGB_565 and RGBA_8888 (handles 565 and 8888); it makes
 * contexts and surfaces and keeps the current context.
 * RECORD holds each GL call, context and surface creation (with the config's handle) and buffer
 * swap as {name, arguments...}, arrays and buffers copied as they were at the call, so that the
 * wallpaper host example and the tests can read what was drawn. Robolectric's sandbox has its own
 * copy of this package, so they reach RECORD by reflection on EGLContext.getEGL().
 */
package com.google.android.gles_jni;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private static final EGLConfig RGB_565 = new EGLConfigImpl(565);
    private static final EGLConfig RGBA_8888 = new EGLConfigImpl(8888);
    private static final int[][] ATTRIBUTES = {
        {EGL_RED_SIZE, 5, EGL_GREEN_SIZE, 6, EGL_BLUE_SIZE, 5, EGL_ALPHA_SIZE, 0, EGL_SURFACE_TYPE, EGL_WINDOW_BIT},
        {EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_ALPHA_SIZE, 8, EGL_SURFACE_TYPE, EGL_WINDOW_BIT},
    };
    public static final List<Object[]> RECORD = Collections.synchronizedList(new ArrayList<>());
    private long nextHandle = 1;
    private EGLContext current = EGL_NO_CONTEXT;

    static void record(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        for (int i = 0; i < args.length; ++i) {
            Object arg = args[i];
            if (arg instanceof float[]) {
                arg = ((float[]) arg).clone();
            } else if (arg instanceof int[]) {
                arg = ((int[]) arg).clone();
            } else if (arg instanceof FloatBuffer) {
                FloatBuffer buffer = ((FloatBuffer) arg).duplicate();
                buffer.get((float[]) (arg = new float[buffer.remaining()]));
            } else if (arg instanceof ShortBuffer) {
                ShortBuffer buffer = ((ShortBuffer) arg).duplicate();
                buffer.get((short[]) (arg = new short[buffer.remaining()]));
            } else if (arg instanceof ByteBuffer) {
                ByteBuffer buffer = ((ByteBuffer) arg).duplicate();
                buffer.get((byte[]) (arg = new byte[buffer.remaining()]));
            }
            call[i + 1] = arg;
        }
        RECORD.add(call);
    }

    private static int attribute(EGLConfig config, int name) {
        int[] attributes = ATTRIBUTES[config == RGB_565 ? 0 : 1];
        for (int i = 0; i < attributes.length; i += 2) {
            if (attributes[i] == name) {
                return attributes[i + 1];
            }
        }
        return 0;
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        int n = 0;
        for (EGLConfig config : new EGLConfig[] {RGB_565, RGBA_8888}) {
            // Every attribute asked for is a minimum, as EGL takes sizes.
            boolean match = true;
            // Each value is compared with >=, EGL_SURFACE_TYPE included. Real EGL matches that
            // attribute as a bit mask, so a request for another surface bit, such as
            // EGL_PBUFFER_BIT, matches here but not on a device.
            for (int i = 0; attribList[i] != EGL_NONE; i += 2) {
                match &= attribute(config, attribList[i]) >= attribList[i + 1];
            }
            if (match && (configs == null || n < configSize)) {
                if (configs != null) {
                    configs[n] = config;
                }
                ++n;
            }
        }
        numConfig[0] = n;
        return true;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        value[0] = attribute(config, attribute);
        return true;
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        record("eglCreateContext", ((EGLConfigImpl) config).get());
        return new EGLContextImpl(nextHandle++);
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        record("eglCreateWindowSurface", ((EGLConfigImpl) config).get());
        return new EGLSurfaceImpl(nextHandle++);
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        if (current.equals(context)) {
            current = EGL_NO_CONTEXT;
        }
        return true;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        // The draw and read surfaces and the display are ignored; only the context is kept, while
        // real EGL binds the surfaces to the context.
        current = context;
        return true;
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        return current;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        record("eglSwapBuffers");
        return true;
    }

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        // Each call makes a new display with a fresh handle, while real EGL returns the same
        // display for the default native display.
        return new EGLDisplayImpl(nextHandle++);
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        // Always reports version 1.0, whatever the device's EGL would report.
        majorMinor[0] = 1;
        majorMinor[1] = 0;
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Override
    public int eglGetError() {
        // Always success, so errors that real EGL would report are never seen here.
        return EGL_SUCCESS;
    }

    // Nothing in the app calls the members below.

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        throw new UnsupportedOperationException();
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readDraw) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglReleaseThread() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglWaitGL() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        throw new UnsupportedOperationException();
    }
}
