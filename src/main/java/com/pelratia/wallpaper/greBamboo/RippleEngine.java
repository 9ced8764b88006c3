/*
 * Live wallpaper engine that renders touch ripples through a RippleEffect on an EGL window.
 * onCreate must run first, because it builds the controller, EGL window, handler and frame limiter
 * that the other callbacks use. Preference changes mostly set dirty flags, which are applied the
 * next time the engine becomes visible. Visibility starts a handler loop that alternates DrawLoop
 * and MatrixLoop. Both runnables read and write this engine's package-level fields (size, offsets,
 * flags, timing).
 */
package com.pelratia.wallpaper.greBamboo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.pelratia.wallpaper.greBamboo.ripple.RippleEffect;
import com.velvelio.android.graphics.EglWindow;
import com.velvelio.timing.FrameLimiter;

import java.util.Objects;

public final class RippleEngine extends WallpaperService.Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
    RippleEffect controller;
    EglWindow eglHelper;
    Handler handler;
    long lastFrameTime;
    /**
     * True when GL state must be set up again before drawing. It is set on creation, surface
     * change and visibility change, and by DrawLoop when the context is lost.
     */
    boolean needsRedraw;
    /**
     * Gates both runnables: while false they neither draw nor reschedule themselves.
     */
    boolean visible;
    int width;
    int height;
    /**
     * Scroll offsets after any inversion, read by MatrixLoop for the projection shift.
     */
    float offsetX;
    float offsetY;
    /**
     * Last offsets as delivered by the system, kept so that toggling inverted scroll can replay
     * them.
     */
    private float rawXOffset;
    private float rawYOffset;
    private float rawXStep;
    private float rawYStep;
    private int rawXPixels;
    private int rawYPixels;
    private boolean invertedScroll;
    Runnable drawRunnable = new DrawLoop(this);
    Runnable projectionRunnable = new MatrixLoop(this);
    final float[] projectionMatrix = new float[16];
    FrameLimiter frameTimer;
    final TouchRipplesWallpaperService service;
    /**
     * Dirty flags set by preference changes and consumed in onVisibilityChanged, so expensive
     * rebuilds happen only when the engine is shown.
     */
    private boolean needsShapeUpdate;
    private boolean needsPhysicsUpdate;
    private boolean needsDisplayableUpdate;
    private boolean needsCreationUpdate;
    private boolean needsRandomUpdate;
    private boolean needsLayerUpdate;

    public RippleEngine(TouchRipplesWallpaperService service) {
        // Engine is an inner class of WallpaperService, so it needs the enclosing service
        // instance.
        service.super();
        this.service = service;
    }

    /**
     * Any stored value other than the two known formats falls back to RGB_565.
     */
    private void applyColorFormat(SurfaceHolder holder) {
        String colorFormat = service.prefs.getString("color_depth", "5,6,5,0");
        if ("5,6,5,0".equals(colorFormat)) {
            holder.setFormat(PixelFormat.RGB_565);
        } else if ("8,8,8,8".equals(colorFormat)) {
            holder.setFormat(PixelFormat.RGBA_8888);
        } else {
            holder.setFormat(PixelFormat.RGB_565);
        }
    }

    /**
     * When a result is requested, a fresh Bundle is returned, holding a copy of the superclass
     * result, so the caller never gets null.
     */
    public final Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        Bundle result = super.onCommand(action, x, y, z, extras, resultRequested);
        if (resultRequested) {
            Bundle newResult = new Bundle();
            if (result != null) {
                newResult.putAll(result);
            }
            return newResult;
        } else {
            return result;
        }
    }

    @Override
    public final void onCreate(SurfaceHolder holder) {
        // The surface format is set before super.onCreate, so the first surface uses the chosen
        // color depth.
        applyColorFormat(holder);
        super.onCreate(holder);
        eglHelper = service.eglDisplay.createWindow();
        needsRedraw = true;
        service.prefs.registerOnSharedPreferenceChangeListener(this);
        needsPhysicsUpdate = true;
        needsShapeUpdate = true;
        needsDisplayableUpdate = true;
        needsCreationUpdate = true;
        needsRandomUpdate = true;
        needsLayerUpdate = true;
        invertedScroll = service.prefs.getBoolean("inverted_scroll", false);
        // Fails with NullPointerException if the service has no background, and with
        // NumberFormatException if displayable_num is not an integer.
        controller = new RippleEffect(Objects.requireNonNull(service.background), this, Integer.parseInt(service.prefs.getString("displayable_num", "10")));
        controller.init();
        // The frame limiter's three arguments scale from 20, 10 and 30 by drawing_fps/20. For
        // example, 30 gives 30, 15, 45, and 25 gives 25, 12, 37 after int truncation.
        double modifier = Integer.parseInt(service.prefs.getString("drawing_fps", "30")) / 20D;
        frameTimer = new FrameLimiter((int) (20D * modifier), (int) (10D * modifier), (int) (30D * modifier));
        handler = new Handler();
        visible = false;
        setTouchEventsEnabled(true);
    }

    @Override
    public final void onDestroy() {
        // Stops touch input and preference callbacks before the controller and EGL window they
        // could reach are released.
        setTouchEventsEnabled(false);
        service.prefs.unregisterOnSharedPreferenceChangeListener(this);
        controller.release();
        eglHelper.destroy();
        super.onDestroy();
    }

    @Override
    public final void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixelOffset, int yPixelOffset) {
        rawXOffset = xOffset;
        rawYOffset = yOffset;
        rawXStep = xStep;
        rawYStep = yStep;
        rawXPixels = xPixelOffset;
        rawYPixels = yPixelOffset;
        // Mirrors the offsets within the scroll range. With width 1080 and texture width 2160,
        // xMax is -1080, so a pixel offset of -270 becomes -810 and an xOffset of 0.25 becomes
        // 0.75.
        if (invertedScroll) {
            int xMax = width - controller.getTextureWidth();
            xPixelOffset = xMax - xPixelOffset;
            int yMax = height - controller.getTextureHeight();
            yPixelOffset = yMax - yPixelOffset;
            yOffset = 1.0F - yOffset;
            xOffset = 1.0F - xOffset;
        }
        // The superclass and the controller see the inverted values, while the raw fields keep the
        // originals.
        super.onOffsetsChanged(xOffset, yOffset, xStep, yStep, xPixelOffset, yPixelOffset);
        offsetX = xOffset;
        offsetY = yOffset;
        controller.onScroll(xOffset, yOffset);
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("revision_picture".equals(key) || "select_picture".equals(key) || "default_picture".equals(key)) {
            // Picture changes need no work in the engine.
        } else if ("color_depth".equals(key)) {
            // A color depth change re-applies the surface format at once instead of waiting for
            // visibility.
            applyColorFormat(getSurfaceHolder());
        } else if ("drawing_fps".equals(key)) {
            double modifier = Integer.parseInt(prefs.getString("drawing_fps", "30")) / 20D;
            // The new frame limiter takes effect on the next scheduled frame. It has not been
            // reset here, unlike in onVisibilityChanged.
            frameTimer = new FrameLimiter((int) (20D * modifier), (int) (10D * modifier), (int) (30D * modifier));
        } else if ("inverted_scroll".equals(key)) {
            boolean newDirection = prefs.getBoolean(key, false);
            // Offsets are replayed only on a real change, so the last delivered scroll position is
            // re-inverted without doubling.
            if (newDirection != invertedScroll) {
                invertedScroll = newDirection;
                onOffsetsChanged(rawXOffset, rawYOffset, rawXStep, rawYStep, rawXPixels, rawYPixels);
            }
        } else if ("maximum_cycle".equals(key)) {
            needsShapeUpdate = true;
        } else if ("shape_quality".equals(key)) {
            needsShapeUpdate = true;
        } else if ("refractive_quality".equals(key)) {
            needsShapeUpdate = true;
        } else if ("displayable_num".equals(key)) {
            needsDisplayableUpdate = true;
        } else if ("creation_trigger".equals(key)) {
            needsCreationUpdate = true;
        } else if ("random_creation".equals(key)) {
            needsRandomUpdate = true;
        } else if ("drawing_layer".equals(key)) {
            needsLayerUpdate = true;
        } else {
            // Any key not matched above, such as maximum_weight or spreading_speed, marks the wave
            // physics for rebuild.
            needsPhysicsUpdate = true;
        }
    }

    @Override
    public final void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Width and height are stored before the EGL window and controller are resized, because
        // MatrixLoop and the inversion math read them.
        this.width = width;
        this.height = height;
        super.onSurfaceChanged(holder, format, width, height);
        eglHelper.initialize(holder, format);
        controller.resize(this.width, this.height);
        // Forces DrawLoop to redo the viewport and GL state for the new size.
        needsRedraw = true;
    }

    @Override
    public final void onSurfaceCreated(SurfaceHolder holder) {
        applyColorFormat(holder);
        super.onSurfaceCreated(holder);
        // A new surface starts unscrolled until the system delivers offsets.
        offsetX = 0.0F;
        offsetY = 0.0F;
        rawXOffset = 0.0F;
        rawYOffset = 0.0F;
        rawXStep = 0.0F;
        rawYStep = 0.0F;
        rawXPixels = 0;
        rawYPixels = 0;
        controller.createSurface();
    }

    @Override
    public final void onSurfaceDestroyed(SurfaceHolder holder) {
        // Stops both loop steps so nothing draws to a destroyed surface.
        handler.removeCallbacks(drawRunnable);
        handler.removeCallbacks(projectionRunnable);
        super.onSurfaceDestroyed(holder);
    }

    @Override
    public final void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        controller.onTouch(event);
    }

    @Override
    public final void onVisibilityChanged(boolean becomeVisible) {
        super.onVisibilityChanged(becomeVisible);
        visible = becomeVisible;
        needsRedraw = true;
        if (visible) {
            // This count feeds DrawLoop's engineCount check, so GL setup proceeds only while this
            // is the single visible engine.
            ++service.engineCount;
            if (needsShapeUpdate) {
                int maxCycle = Integer.parseInt(service.prefs.getString("maximum_cycle", "2"));
                int shapeQuality = Integer.parseInt(service.prefs.getString("shape_quality", "24"));
                int refractionQuality = Integer.parseInt(service.prefs.getString("refractive_quality", "1"));
                controller.buildMesh(maxCycle, refractionQuality, shapeQuality);
                needsShapeUpdate = false;
            }
            if (needsPhysicsUpdate) {
                double maxWeight = Double.parseDouble(service.prefs.getString("maximum_weight", "80.0"));
                double refractiveIndex = Double.parseDouble(service.prefs.getString("refractive_index", "40.0"));
                double damping = Double.parseDouble(service.prefs.getString("damping_range", "240.0"));
                double spreadSpeed = Double.parseDouble(service.prefs.getString("spreading_speed", "5.0"));
                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                // Physics values are scaled from density-independent units. With scaledDensity
                // 2.0, a maximum weight of 80 becomes 160.
                controller.setWave(maxWeight * metrics.scaledDensity, refractiveIndex * metrics.scaledDensity, damping * metrics.scaledDensity, spreadSpeed * metrics.scaledDensity);
                needsPhysicsUpdate = false;
            }
            if (needsDisplayableUpdate) {
                controller.allocateRipples(Integer.parseInt(service.prefs.getString("displayable_num", "10")));
                needsDisplayableUpdate = false;
            }
            if (needsCreationUpdate) {
                // Maps the stored trigger setting to the controller's pointer mask.
                int pointerMask;
                switch (Integer.parseInt(service.prefs.getString("creation_trigger", "1"))) {
                    case 0:
                        pointerMask = 1;
                        break;
                    case 1:
                        pointerMask = 2;
                        break;
                    case 2:
                        pointerMask = 3;
                        break;
                    case 3:
                    // Any stored trigger outside 0 to 2 also gives a mask of 0.
                    default:
                        pointerMask = 0;
                        break;
                }
                controller.setPointerMask(pointerMask);
                needsCreationUpdate = false;
            }
            if (needsRandomUpdate) {
                controller.setSpawnRate(Double.parseDouble(service.prefs.getString("random_creation", "1.0")));
                needsRandomUpdate = false;
            }
            if (needsLayerUpdate) {
                controller.setMode(Integer.parseInt(service.prefs.getString("drawing_layer", "0")));
                needsLayerUpdate = false;
            }
            // Pending steps are cleared before restarting, so only one draw loop runs. Resetting
            // the timer and lastFrameTime keeps time spent hidden out of the first time step.
            handler.removeCallbacks(drawRunnable);
            handler.removeCallbacks(projectionRunnable);
            frameTimer.reset();
            lastFrameTime = System.currentTimeMillis();
            // The first frame runs directly on the calling thread; later frames come through the
            // handler.
            drawRunnable.run();
        } else {
            handler.removeCallbacks(drawRunnable);
            handler.removeCallbacks(projectionRunnable);
            --service.engineCount;
        }
        // The controller is refreshed on both showing and hiding.
        controller.refresh();
    }
}
