/*
 * Wraps an EGL10 display connection that EglWindow instances reach through the package-visible egl
 * and eglDisplay fields. Call initialize before createWindow, and terminate to release it;
 * EGL_NO_DISPLAY marks the unset state.
 */
package com.velvelio.android.graphics;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public final class EglDisplay{
	protected EGL10 egl;
	protected EGLDisplay eglDisplay;

	public EglDisplay() {
		egl = (EGL10)EGLContext.getEGL();
		eglDisplay = EGL10.EGL_NO_DISPLAY;
	}

	public final void terminate() {
		if (eglDisplay != EGL10.EGL_NO_DISPLAY) {
			egl.eglTerminate(eglDisplay);
			eglDisplay = EGL10.EGL_NO_DISPLAY;
		}
	}

	public final boolean initialize(Object nativeDisplay) {
		// If eglInitialize fails below, eglDisplay stays set, so terminate still releases it.
		if ((eglDisplay = egl.eglGetDisplay(nativeDisplay)) == EGL10.EGL_NO_DISPLAY) {
			return false;
		}
		int version[] = new int[2];
		if (egl.eglInitialize(eglDisplay, version) == false) {
			return false;
		}
		return true;
	}

	public final EglWindow createWindow() {
		return new EglWindow(this);
	}
}
