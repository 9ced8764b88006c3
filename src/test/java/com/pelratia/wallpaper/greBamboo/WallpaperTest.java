package com.pelratia.wallpaper.greBamboo;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.MotionEvent;

import com.android.internal.view.BaseSurfaceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

import static com.pelratia.wallpaper.greBamboo.WallpaperHost.calls;
import static com.pelratia.wallpaper.greBamboo.WallpaperHost.circle;
import static com.pelratia.wallpaper.greBamboo.WallpaperHost.frames;
import static com.pelratia.wallpaper.greBamboo.WallpaperHost.record;
import static com.pelratia.wallpaper.greBamboo.WallpaperHost.ripples;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** What the wallpaper does, through the service and an engine attached as the system does. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    private final WallpaperHost host = new WallpaperHost();
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host.attach();
        prefs = host.serviceController.get().prefs;
        // With random ripples off, only taps and drags make ripples, so the counts are exact.
        prefs.edit().putString("random_creation", "0").commit();
    }

    /** Hides and shows the engine, so that changed settings apply, and starts a fresh record. */
    private void reshow() throws Exception {
        host.show(false);
        // Cleared between hide and show, so the record begins with the newly shown engine's frames
        // and texture upload.
        record().clear();
        host.show(true);
    }

    private void tap(float x, float y) throws Exception {
        host.touch(MotionEvent.ACTION_DOWN, x, y);
        host.touch(MotionEvent.ACTION_UP, x, y);
    }

    /** The ripples of the last frame drawn in the next tenth of a second. */
    private List<float[][]> ripplesNow() throws Exception {
        record().clear();
        // Takes the last frame, which shows every touch made before the call.
        List<List<Object[]>> frames = frames(100);
        return ripples(frames.get(frames.size() - 1));
    }

    @Test
    public void tapMakesARippleThatGrowsRefractsAndEnds() throws Exception {
        reshow();
        tap(160, 235);
        record().clear();
        // 20 seconds is enough for one ripple to grow out to its end.
        List<List<Object[]>> frames = frames(20000);
        float last = -1;
        boolean refracted = false;
        int end = 0;
        // end stops at the first frame with no ripple; each frame before it must show the ripple
        // still growing.
        while (!ripples(frames.get(end)).isEmpty()) {
            float[][] ripple = ripples(frames.get(end++)).get(0);
            float[] circle = circle(ripple[0]);
            // The scroll offset is 0 after showing, so the tap point and the centre in picture
            // space agree.
            assertEquals(160, circle[0], 0.01);
            assertEquals(235, circle[1], 0.01);
            assertTrue(circle[2] > last);
            last = circle[2];
            for (int i = 0; i < ripple[0].length; ++i) {
                // Texture coordinates times 470, the picture's side, give pixels again. A gap of
                // more than a pixel from the vertex means that point shows picture from somewhere
                // else.
                refracted |= Math.abs(ripple[1][i] * 470 - ripple[0][i]) > 1;
            }
        }
        assertTrue(refracted);
        // damping_range 240 at a density of 1; a step here grows the radius by a few pixels.
        assertTrue(last > 225 && last < 240);
        // Frames remain after end, so the ripple ended within the run rather than lasting through
        // it.
        assertTrue(end < frames.size() - 1);
        assertTrue(ripples(frames.get(frames.size() - 1)).isEmpty());
    }

    @Test
    public void dragMakesRipplesOnlyWhereTheTriggerAllows() throws Exception {
        // creation_trigger: 0 where a finger drags, 1 where it touches down, 2 both, 3 never.
        int[][] expected = {{0, 2}, {1, 0}, {1, 2}, {0, 0}};
        for (int trigger = 0; trigger < 4; ++trigger) {
            prefs.edit().putString("creation_trigger", String.valueOf(trigger)).commit();
            reshow();
            host.touch(MotionEvent.ACTION_DOWN, 50, 100);
            int down = ripplesNow().size();
            host.touch(MotionEvent.ACTION_MOVE, 80, 100);
            host.touch(MotionEvent.ACTION_MOVE, 110, 100);
            host.touch(MotionEvent.ACTION_UP, 110, 100);
            assertEquals("down, trigger " + trigger, expected[trigger][0], down);
            // The down's ripple is still alive, so subtracting it leaves only the drag's ripples.
            assertEquals("drag, trigger " + trigger, expected[trigger][1], ripplesNow().size() - down);
            // Lets every ripple end before the next trigger is tried.
            frames(20000);
        }
    }

    @Test
    public void randomRipplesComeAtTheRate() throws Exception {
        prefs.edit().putString("random_creation", "2.0").commit();
        reshow();
        List<List<Object[]>> frames = frames(20000);
        List<float[][]> ripples = ripples(frames.get(frames.size() - 1));
        assertTrue(ripples.size() >= 4);
        // Two a second, while a ripple grows 5 pixels a twentieth: 50 pixels apart in radius.
        for (int i = 1; i < ripples.size(); ++i) {
            float[] older = circle(ripples.get(i - 1)[0]);
            // Ripples come oldest first, so each one is about 50 pixels wider in radius than the
            // next; the 3 pixel slack allows for frame timing.
            assertEquals(50, older[2] - circle(ripples.get(i)[0])[2], 3);
            // Random centres fall anywhere on the 470x470 picture.
            assertTrue(older[0] >= 0 && older[0] <= 470 && older[1] >= 0 && older[1] <= 470);
        }

        prefs.edit().putString("random_creation", "0").commit();
        reshow();
        frames(20000);
        // After 20 seconds at rate 0, the earlier ripples have all ended and no new ones have
        // come.
        assertTrue(ripplesNow().isEmpty());
    }

    @Test
    public void displayableNumCapsTheLiveRipples() throws Exception {
        prefs.edit().putString("displayable_num", "3").putString("creation_trigger", "0").commit();
        reshow();
        for (int x = 10; x <= 100; x += 10) {
            // Ten drags at x = 10 through 100. With three slots, each new ripple replaces the
            // oldest, leaving 80, 90 and 100.
            host.touch(MotionEvent.ACTION_MOVE, x, 50);
        }
        List<float[][]> ripples = ripplesNow();
        assertEquals(3, ripples.size());
        assertEquals(80, circle(ripples.get(0)[0])[0], 0.01);
        assertEquals(100, circle(ripples.get(2)[0])[0], 0.01);
    }

    /** The horizontal pan of the projection that the last frame loaded, in pixels. */
    private float pan() throws Exception {
        record().clear();
        List<List<Object[]>> frames = frames(100);
        float[] matrix = (float[]) calls(frames.get(frames.size() - 1), "glLoadMatrixf").get(0)[1];
        // matrix[12] is the x translation in device coordinates, -1 to 1. (m + 1) x 320 / 2 turns
        // it into surface pixels, so -1 reads as a pan of 0.
        return (matrix[12] + 1) * 320 / 2;
    }

    @Test
    public void scrollingPansThePictureAndInvertedScrollMirrorsIt() throws Exception {
        reshow();
        assertEquals(0, pan(), 0.01);
        // The 470 pixel wide picture has 150 pixels beyond the screen.
        host.scroll(0.25F);
        // 150 x 0.25 = 37.5 pixels to the left.
        assertEquals(-37.5, pan(), 0.01);
        prefs.edit().putBoolean("inverted_scroll", true).commit();
        // Inverted, the same offset pans 150 x 0.75 = 112.5 pixels. This is expected without a
        // reshow.
        assertEquals(-112.5, pan(), 0.01);
    }

    @Test
    public void drawingLayerOneKeepsRipplesOnTheScreen() throws Exception {
        for (int layer = 0; layer < 2; ++layer) {
            prefs.edit().putString("drawing_layer", String.valueOf(layer)).commit();
            reshow();
            // At offset 0 the tap at screen x 100 lands on picture x 100.
            host.scroll(0);
            tap(100, 200);
            host.scroll(0.5F);
            // Layer 0 keeps the ripple on its spot of the picture; layer 1 on its spot of the screen,
            // so that it moves 75 pixels into the picture as the picture pans 75 pixels left.
            assertEquals(layer == 0 ? 100 : 175, circle(ripplesNow().get(0)[0])[0], 0.01);
            // Lets the ripple end so the next layer starts with none.
            frames(20000);
        }
    }

    /**
     * Changes the preferences while the engine is hidden, as Settings does while it covers the
     * wallpaper, shows the engine again and gives the first pixel of the texture made, as a colour.
     */
    private int pictureAfter(SharedPreferences.Editor change) throws Exception {
        host.show(false);
        change.commit();
        record().clear();
        host.show(true);
        List<List<Object[]>> frames = frames(100);
        Object[] call = calls(frames.get(0), "glTexImage2D").get(0);
        // call[8] is the pixel type argument of glTexImage2D and call[9] the pixel data.
        ByteBuffer pixels = ByteBuffer.wrap((byte[]) call[9]).order(ByteOrder.nativeOrder());
        if ((Integer) call[8] == GL10.GL_UNSIGNED_SHORT_5_6_5) {
            int p = pixels.getShort(0);
            // Shifting left widens each channel to 8 bits with zero low bits; a red of 31 becomes
            // 248.
            return Color.rgb((p >> 11 & 0x1F) << 3, (p >> 5 & 0x3F) << 2, (p & 0x1F) << 3);
        }
        assertEquals(GL10.GL_UNSIGNED_BYTE, call[8]);
        // The bytes are in RGBA order, with alpha at index 3.
        return Color.argb(pixels.get(3) & 0xFF, pixels.get(0) & 0xFF, pixels.get(1) & 0xFF, pixels.get(2) & 0xFF);
    }

    @Test
    public void pictureChangesReloadThePictureDrawn() throws Exception {
        host.show(true);
        BufferedImage custom = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // Red 248 fits exactly in 5 bits, so it survives a trip through 5-6-5.
        custom.setRGB(0, 0, 0xF80000);
        File file = new File(host.serviceController.get().getFilesDir(), "selected_wallpaper.png");
        ImageIO.write(custom, "png", file);
        // A nonzero revision_picture makes the background read the saved file.
        assertEquals(Color.rgb(248, 0, 0), pictureAfter(prefs.edit().putLong("revision_picture", 1)));
        // Restoring the built-in picture that default_picture already names changes revision_picture alone.
        file.delete();
        // The built-in pictures' grounds, as 16-bit colour keeps them.
        assertEquals(Color.rgb(16, 88, 24), pictureAfter(prefs.edit().putLong("revision_picture", 0)));
        // Picks the third built-in picture.
        assertEquals(Color.rgb(120, 40, 8), pictureAfter(prefs.edit().putInt("default_picture", 2)));
        // At 8 bits, blue keeps 10; in 5-6-5 it was cut to 8, since 10 >> 3 << 3 = 8.
        assertEquals(Color.rgb(120, 40, 10), pictureAfter(prefs.edit().putString("color_depth", "8,8,8,8")));
    }

    @Test
    public void aChangedSettingAppliesWhenNextShown() throws Exception {
        reshow();
        prefs.edit().putString("creation_trigger", "3").commit();
        tap(100, 100);
        // The trigger changed while the engine was shown, so this tap still goes by the trigger
        // the engine was shown with.
        assertEquals(1, ripplesNow().size());
        reshow();
        tap(200, 100);
        assertEquals(1, ripplesNow().size());
    }

    @Test
    public void colorDepthChoosesTheSurfaceAndConfig() throws Exception {
        String[][] cases = {{"8,8,8,8", "8888"}, {"5,6,5,0", "565"}};
        for (String[] c : cases) {
            record().clear();
            prefs.edit().putString("color_depth", c[0]).commit();
            // Runs pending main-looper work, so the engine has reacted to the change before the
            // surface is checked.
            ShadowLooper.idleMainLooper();
            assertEquals(c[0].equals("8,8,8,8") ? PixelFormat.RGBA_8888 : PixelFormat.RGB_565,
                ((BaseSurfaceHolder) host.engine.getSurfaceHolder()).getRequestedFormat());
            List<Object[]> surfaces = calls(record(), "eglCreateWindowSurface");
            // The newest window surface's recorded config, compared as a number.
            assertEquals(Long.valueOf(c[1]), surfaces.get(surfaces.size() - 1)[1]);
        }
    }

    @Test
    public void startClearsTheSettingsOfAFirstStartOrAnOldVersion() throws Exception {
        File picture = new File(host.serviceController.get().getFilesDir(), "selected_wallpaper.png");
        prefs.edit().putString("drawing_fps", "60").commit();
        picture.createNewFile();
        // application_version is still stored, so a new start keeps both the setting and the file.
        Robolectric.buildService(TouchRipplesWallpaperService.class).create();
        assertEquals("60", prefs.getString("drawing_fps", null));
        assertTrue(picture.exists());

        // Without application_version, the next start clears the settings, deletes the picture and
        // stores version 19.
        prefs.edit().remove("application_version").commit();
        Robolectric.buildService(TouchRipplesWallpaperService.class).create();
        assertNull(prefs.getString("drawing_fps", null));
        assertFalse(picture.exists());
        assertEquals(19, prefs.getInt("application_version", 0));
    }

    @Test
    public void commandAskingForAResultGetsABundle() {
        // With resultRequested true the engine returns a Bundle; with false it returns null.
        Bundle result = host.engine.onCommand("android.wallpaper.tap", 10, 20, 0, null, true);
        assertNotNull(result);
        assertNull(host.engine.onCommand("android.wallpaper.tap", 10, 20, 0, null, false));
    }
}
