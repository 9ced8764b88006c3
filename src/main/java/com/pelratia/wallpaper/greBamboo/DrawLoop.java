/*
 * Handler-driven step that draws one ripple frame for a RippleEngine, reading and writing the
 * engine's package-level fields. When GL state is stale it makes the EGL context current and sets
 * flat, unblended 2D state. If that fails, it retries after the frame timer's delay. Otherwise it
 * advances the controller by the elapsed time, draws, and posts the projection step, which swaps
 * buffers and schedules the next draw.
 */
package com.pelratia.wallpaper.greBamboo;

import android.opengl.GLES10;

import javax.microedition.khronos.opengles.GL10;

final class DrawLoop implements Runnable {
    private RippleEngine engine;

    DrawLoop(RippleEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        if (engine.visible) {
            if (engine.eglHelper.isContextLost()) {
                engine.needsRedraw = true;
            }
            // GL setup runs only while engineCount, the number of visible engines, is at most one.
            // When more engines are visible, needsRedraw stays true and this step keeps retrying.
            if (engine.needsRedraw && engine.service.engineCount <= 1) {
                boolean ready = false;
                if (engine.eglHelper.makeCurrent()) {
                    GL10 gl = (GL10) engine.eglHelper.getGl();
                    if (gl != null) {
                        gl.glViewport(0, 0, engine.width, engine.height);
                        gl.glClearColor(0.0F, 0.0F, 1.0F, 1.0F);
                        gl.glDisable(GLES10.GL_DEPTH_TEST);
                        gl.glDisable(GLES10.GL_CULL_FACE);
                        gl.glDisable(GLES10.GL_LIGHTING);
                        gl.glDisable(GLES10.GL_BLEND);
                        gl.glDisable(GLES10.GL_LINE_SMOOTH);
                        gl.glDisable(GLES10.GL_POINT_SMOOTH);
                        gl.glShadeModel(GLES10.GL_FLAT);
                        gl.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ZERO);
                        ready = true;
                    }
                }
                // If makeCurrent fails or no GL object is returned, needsRedraw stays true, so the
                // frame below is skipped and the whole step is re-posted with a delay.
                engine.needsRedraw = !ready;
                engine.controller.update();
            }
            if (!engine.needsRedraw) {
                long time = System.currentTimeMillis();
                // Elapsed milliseconds are floored at one frame period at the maximum fps, then
                // scaled so 50 ms equals a step of 1.0. With max fps 30, 10 ms elapsed becomes
                // 33.3 ms, giving 0.667; 75 ms elapsed gives 1.5.
                double timeStep = Math.max(1000.0 / engine.frameTimer.getMaxFps(), time - engine.lastFrameTime) * 20.0 / 1000.0;
                GL10 gl = (GL10) engine.eglHelper.getGl();
                engine.controller.setTimeStep(timeStep);
                engine.controller.drawFrame(gl);
                engine.lastFrameTime = time;
                engine.handler.post(engine.projectionRunnable);
            } else {
                long delay = engine.frameTimer.nextFrameDelay();
                engine.handler.postDelayed(engine.drawRunnable, delay);
            }
        }
    }
}
