package com.pelratia.wallpaper.greBamboo;

import android.app.WallpaperColors;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the part of Android's wallpaper system, which Robolectric lacks. It binds
 * TouchRipplesWallpaperService, attaches an engine on a 320x470 surface, shows it, taps, drags and
 * scrolls, and prints what the frames drew as the GL stand-in recorded it.
 * Run it with: mvn -B -q test -Dtest=WallpaperHost
 * The tests use its steps too.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {
    ServiceController<TouchRipplesWallpaperService> serviceController;
    IWallpaperEngine wallpaperEngine;
    RippleEngine engine;

    /** Starts and binds the service and attaches an engine, as the system does. */
    void attach() throws Exception {
        // create runs onCreate alone; binding follows below.
        serviceController = Robolectric.buildService(TouchRipplesWallpaperService.class).create();
        List<IWallpaperEngine> attached = new ArrayList<>();
        // Collects the engines the service attaches; the other callbacks are not needed here.
        IWallpaperConnection connection = new IWallpaperConnection.Stub() {
            @Override
            public void attachEngine(IWallpaperEngine engine, int displayId) {
                attached.add(engine);
            }

            @Override
            public void engineShown(IWallpaperEngine engine) {
            }

            @Override
            public ParcelFileDescriptor setWallpaper(String name) {
                return null;
            }

            @Override
            public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
            }

            @Override
            public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {
            }
        };
        // The system's binder call, with a 320x470 wallpaper size; the engine is made on the main
        // looper, so the looper is idled before attached is read.
        IWallpaperService.Stub.asInterface(serviceController.get().onBind(new Intent(WallpaperService.SERVICE_INTERFACE)))
            .attach(connection, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, false, 320, 470, new Rect(), 0, 1, null);
        ShadowLooper.idleMainLooper();
        wallpaperEngine = attached.get(0);
        // The wrapper keeps the real engine in mEngine; reading it lets the tests drive the engine
        // and read its fields.
        Field field = Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper").getDeclaredField("mEngine");
        field.setAccessible(true);
        engine = (RippleEngine) field.get(wallpaperEngine);
    }

    /** Shows or hides the engine, as the system does once the screen is on; Robolectric's display never reports it. */
    void show(boolean visible) {
        engine.onVisibilityChanged(visible);
        ShadowLooper.idleMainLooper();
    }

    void touch(int action, float x, float y) throws Exception {
        long now = SystemClock.uptimeMillis();
        // One pointer at x, y, both times now.
        wallpaperEngine.dispatchPointer(MotionEvent.obtain(now, now, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Scrolls the home screen to a page: offset 0 is the left edge of the picture, 1 the right. */
    void scroll(float offset) {
        // A step of 0.25 gives five pages; the pixel pan is (320 - 470) x 0.5 = -75 at the middle
        // page.
        engine.onOffsetsChanged(offset, 0, 0.25F, 0, Math.round((engine.width - engine.controller.getTextureWidth()) * offset), 0);
    }

    /** The GL stand-in's record, which lies outside Robolectric's sandbox. */
    @SuppressWarnings("unchecked")
    static List<Object[]> record() throws Exception {
        // Reached through reflection, since the class lives outside the sandbox's class loader.
        return (List<Object[]>) EGLContext.getEGL().getClass().getField("RECORD").get(null);
    }

    /** Runs the frames that fall due in this time, and splits the record into frames, a list of GL calls each. */
    static List<List<Object[]>> frames(long millis) throws Exception {
        // Runs the frames posted on the main looper that fall due in this time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        List<List<Object[]>> frames = new ArrayList<>();
        List<Object[]> frame = new ArrayList<>();
        for (Object[] call : record()) {
            frame.add(call);
            // A frame ends at its buffer swap; calls after the last swap are left out.
            if (call[0].equals("eglSwapBuffers")) {
                frames.add(frame);
                frame = new ArrayList<>();
            }
        }
        return frames;
    }

    /** The ripples that a frame drew, each as {vertices, texture coordinates}. */
    static List<float[][]> ripples(List<Object[]> frame) {
        List<float[][]> ripples = new ArrayList<>();
        for (int i = 0; i < frame.size(); ++i) {
            if (frame.get(i)[0].equals("glDrawElements")) {
                // The vertex and texture pointers are set in the two calls just before each draw;
                // index 4 holds the array recorded.
                ripples.add(new float[][] {(float[]) frame.get(i - 2)[4], (float[]) frame.get(i - 1)[4]});
            }
        }
        return ripples;
    }

    /** The centre and radius of a ripple's outer edge, for the default 24 segments. */
    static float[] circle(float[] vertices) {
        // The last row is the outer edge, 24 segments x 2 floats = 48 floats; segment 0 lies at
        // angle 0 and segment 12, 24 floats on, at angle pi.
        int outer = vertices.length - 48;
        return new float[] {(vertices[outer] + vertices[outer + 24]) / 2, vertices[outer + 1], (vertices[outer] - vertices[outer + 24]) / 2};
    }

    static List<Object[]> calls(List<Object[]> frame, String name) {
        List<Object[]> calls = new ArrayList<>();
        for (Object[] call : frame) {
            if (call[0].equals(name)) {
                calls.add(call);
            }
        }
        return calls;
    }

    @Test
    public void run() throws Exception {
        // The record is static and outlives earlier tests, so it is cleared first.
        record().clear();
        attach();
        // Ripples where a finger drags as well as where it touches down.
        serviceController.get().prefs.edit().putString("creation_trigger", "2").commit();
        show(true);
        touch(MotionEvent.ACTION_DOWN, 100, 150);
        touch(MotionEvent.ACTION_UP, 100, 150);
        touch(MotionEvent.ACTION_DOWN, 220, 300);
        touch(MotionEvent.ACTION_UP, 220, 300);
        touch(MotionEvent.ACTION_DOWN, 60, 400);
        for (int i = 1; i <= 4; ++i) {
            touch(MotionEvent.ACTION_MOVE, 60 + 40 * i, 400);
        }
        touch(MotionEvent.ACTION_UP, 220, 400);
        scroll(0.5F);
        List<List<Object[]>> frames = frames(3000);
        System.out.println("surface " + engine.width + "x" + engine.height + ", picture drawn "
            + engine.controller.getTextureWidth() + "x" + engine.controller.getTextureHeight() + ", scrolled to offset " + engine.offsetX);
        for (List<Object[]> frame : frames) {
            for (Object[] call : calls(frame, "glTexImage2D")) {
                System.out.println("texture made: " + call[4] + "x" + call[5]);
            }
        }
        // Every fifth frame, to keep the output short.
        for (int i = 0; i < frames.size(); i += 5) {
            List<Object[]> frame = frames.get(i);
            StringBuilder line = new StringBuilder("frame " + i + ": picture quads " + calls(frame, "glDrawArrays").size()
                + ", ripple meshes " + calls(frame, "glDrawElements").size() + ":");
            for (float[][] ripple : ripples(frame)) {
                float[] circle = circle(ripple[0]);
                line.append(String.format(" (%.0f,%.0f r%.0f)", circle[0], circle[1], circle[2]));
            }
            System.out.println(line);
        }
        System.out.println("frames swapped in 3 s: " + frames.size());
        // Torn down in the system's order: hide, destroy the engine, then the service.
        show(false);
        wallpaperEngine.destroy();
        ShadowLooper.idleMainLooper();
        serviceController.destroy();
        System.out.println("hidden, destroyed and stopped");
    }
}
