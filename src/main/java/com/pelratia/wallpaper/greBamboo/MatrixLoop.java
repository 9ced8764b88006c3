/*
 * Second half of each frame, posted by DrawLoop. It builds a projection that maps pixel
 * coordinates to clip space, shifted by the scroll offset, then draws the overlay and swaps
 * buffers. It always re-posts DrawLoop after the frame timer's delay, and it does nothing while
 * the engine is hidden.
 */
package com.pelratia.wallpaper.greBamboo;

import android.opengl.GLES10;
import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

final class MatrixLoop implements Runnable {
    private RippleEngine engine;

    MatrixLoop(RippleEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        if (engine.visible) {
            GL10 gl = (GL10) engine.eglHelper.getGl();
            if (gl != null) {
                gl.glMatrixMode(GLES10.GL_PROJECTION);
                Matrix.setIdentityM(engine.projectionMatrix, 0);
                Matrix.translateM(engine.projectionMatrix, 0, -1.0F, 1.0F, 0.0F);
                // Maps pixel (0,0) to the top-left corner and (width,height) to the bottom-right,
                // so y grows downward.
                Matrix.scaleM(engine.projectionMatrix, 0, 2.0F / engine.width, -2.0F / engine.height, 1.0F);
                // Scrolls the texture across the screen. With width 1080, texture width 2160 and
                // offsetX 0.5, x shifts by -540 pixels, which shows the middle of the texture.
                Matrix.translateM(engine.projectionMatrix, 0, (engine.width - engine.controller.getTextureWidth()) * engine.offsetX, (engine.height - engine.controller.getTextureHeight()) * engine.offsetY, 0.0F);
                gl.glLoadMatrixf(engine.projectionMatrix, 0);
                engine.controller.drawOverlay(gl);
                gl.glFinish();
                engine.eglHelper.swapBuffers();
            }
            // Rescheduling happens even when no GL object exists, which keeps the loop alive until
            // the engine is hidden.
            long delay = engine.frameTimer.nextFrameDelay();
            engine.handler.postDelayed(engine.drawRunnable, delay);
        }
    }
}
