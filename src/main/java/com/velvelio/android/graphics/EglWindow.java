/*
 * Owns one EGL rendering context and window surface on a shared EglDisplay. initialize releases
 * any earlier pair, turns an Android PixelFormat into wanted channel depths, scores every
 * window-capable config the display reports, and creates an OpenGL ES 1 context and a window
 * surface from the best one. After a successful initialize, makeCurrent binds them to the calling
 * thread, getGl exposes the GL interface and swapBuffers presents frames; destroy frees both and
 * also runs at the start of each initialize.
 */
package com.velvelio.android.graphics;

import android.graphics.PixelFormat;
import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public final class EglWindow {
	private EglDisplay display;
	private EGLSurface surface;
	private EGLContext context;

	protected EglWindow(EglDisplay display) {
		this.display = display;
		this.surface = EGL10.EGL_NO_SURFACE;
		this.context = EGL10.EGL_NO_CONTEXT;
	}
	
	/**
	 * eglGetError returns and clears the calling thread's last EGL error, so this reports only a
	 * loss raised by the latest EGL call on that thread.
	 */
	public final boolean isContextLost() {
		return display.egl.eglGetError() == EGL11.EGL_CONTEXT_LOST;
	}

	public final boolean initialize(Object nativeWindow, int pixelFormat) {
		// Releases the context and surface of an earlier call so the fields can be reassigned.
		destroy();
		int a, r, g, b;
		// Unlisted formats fall back to 4 bits per color channel and no alpha.
		switch (pixelFormat) {
		case PixelFormat.A_8:          a = 8; r = 0; g = 0; b = 0; break;
		case PixelFormat.RGB_565:      a = 0; r = 5; g = 6; b = 5; break;
		case PixelFormat.RGB_888:      a = 0; r = 8; g = 8; b = 8; break;
		case PixelFormat.RGBA_4444:    a = 4; r = 4; g = 4; b = 4; break;
		case PixelFormat.RGBA_5551:    a = 1; r = 5; g = 5; b = 5; break;
		case PixelFormat.RGBA_8888:    a = 8; r = 8; g = 8; b = 8; break;
		case PixelFormat.RGB_332:      a = 0; r = 3; g = 3; b = 2; break;
		default:                       a = 0; r = 4; g = 4; b = 4; break;
		}
		int[] configAttrs = {
				EGL10.EGL_RED_SIZE, 4,
				EGL10.EGL_GREEN_SIZE, 4,
				EGL10.EGL_BLUE_SIZE, 4,
				EGL10.EGL_NONE
		};
		int[] numConfigs = new int[1];
		// The first query passes no array and only fills numConfigs; the second fills an array of
		// that size.
		display.egl.eglChooseConfig(display.eglDisplay, configAttrs, null, 0, numConfigs);
		EGLConfig[] configs = new EGLConfig[numConfigs[0]];
		display.egl.eglChooseConfig(display.eglDisplay, configAttrs, configs, configs.length, numConfigs);
		EGLConfig useConfig = null;
		float useScore = 0;
		int[] resultConfig = new int[1];
		for (int i = 0, n = numConfigs[0]; i < n; ++i) {
			EGLConfig config = configs[i];
			if (config == null) {
				continue;
			}
			float s = 0;
			// ウィンドウ描画に対応していない構成は除外
			display.egl.eglGetConfigAttrib(display.eglDisplay, config, EGL10.EGL_SURFACE_TYPE, resultConfig);
			if ((resultConfig[0] & EGL10.EGL_WINDOW_BIT) == 0) {
				continue;
			}
			// 要求ビット数に近いほど高いスコア
			if (r != 0) {
				display.egl.eglGetConfigAttrib(display.eglDisplay, config, EGL10.EGL_RED_SIZE, resultConfig);
				// A config lacking a channel the format asks for is skipped entirely.
				if (resultConfig[0] <= 0) {
					continue;
				}
				// Each channel adds its weight times the ratio of the smaller to the larger depth,
				// so an exact match earns the full weight; green weighs 16, red and blue 8, alpha
				// 4. For RGB_565 a 5/6/5 config scores 32, an 8/8/8 one 5 + 12 + 5 = 22.
				s += 8 * ((resultConfig[0] < r)? (float)resultConfig[0] / (float)r: (float)r / (float)resultConfig[0]);
			}
			if (g != 0) {
				display.egl.eglGetConfigAttrib(display.eglDisplay, config, EGL10.EGL_GREEN_SIZE, resultConfig);
				if (resultConfig[0] <= 0) {
					continue;
				}
				s += 16 * ((resultConfig[0] < g)? (float)resultConfig[0] / (float)g: (float)g / (float)resultConfig[0]);
			}
			if (b != 0) {
				display.egl.eglGetConfigAttrib(display.eglDisplay, config, EGL10.EGL_BLUE_SIZE, resultConfig);
				if (resultConfig[0] <= 0) {
					continue;
				}
				s += 8 * ((resultConfig[0] < b)? (float)resultConfig[0] / (float)b: (float)b / (float)resultConfig[0]);
			}
			if (a != 0) {
				display.egl.eglGetConfigAttrib(display.eglDisplay, config, EGL10.EGL_ALPHA_SIZE, resultConfig);
				if (resultConfig[0] <= 0) {
					continue;
				}
				s += 4 * ((resultConfig[0] < a)? (float)resultConfig[0] / (float)a: (float)a / (float)resultConfig[0]);
			}
			// Strict comparison keeps the earliest config on a tie.
			if (useScore < s) {
				useConfig = config;
				useScore = s;
			}
		}
		if (useConfig == null) {
			return false;
		}
		// Unbinds any current context and surface from this thread before the new context is
		// created.
		display.egl.eglMakeCurrent(display.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		int[] contextAttrs = {
				EGL14.EGL_CONTEXT_CLIENT_VERSION, 1,
				EGL10.EGL_NONE
		};
		context = display.egl.eglCreateContext(display.eglDisplay, useConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);
		// On failure here or below, whatever was already created stays in the fields until destroy
		// or the next initialize releases it.
		if (context == EGL10.EGL_NO_CONTEXT || context == null) {
			return false;
		}
		surface = display.egl.eglCreateWindowSurface(display.eglDisplay, useConfig, nativeWindow, null);
		if (surface == EGL10.EGL_NO_SURFACE || surface == null) {
			return false;
		}
		return true;
	}

	public final boolean makeCurrent() {
		display.egl.eglMakeCurrent(display.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		// Binds this window's surface for both drawing and reading, together with its context.
		return display.egl.eglMakeCurrent(display.eglDisplay, surface, surface, context);
	}

	public final GL getGl() {
		// Returns null until initialize has created a context.
		if (context != EGL10.EGL_NO_CONTEXT) {
			return context.getGL();
		}
		return null;
	}

	public final boolean swapBuffers() {
		return display.egl.eglSwapBuffers(display.eglDisplay, surface);
	}

	public final void destroy() {
		if (context != EGL10.EGL_NO_CONTEXT) {
			display.egl.eglDestroyContext(display.eglDisplay, context);
			context = EGL10.EGL_NO_CONTEXT;
		}
		if (surface != EGL10.EGL_NO_SURFACE) {
			display.egl.eglDestroySurface(display.eglDisplay, surface);
			surface = EGL10.EGL_NO_SURFACE;
		}
	}
}
