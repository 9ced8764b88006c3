/*
 * Tests the Trimming crop screen with native graphics, so Bitmap, Canvas and PNG coding do real
 * pixel work. open writes a two-colour picture to the cache and starts Trimming on its file URI.
 * Tests then drag the frame or press a button and read back selected_wallpaper.png, the result
 * code and whether the screen is finishing. content and button find views by child position, so
 * they depend on the layout order: the frame is child 0 and the button row is child 1, with OK at
 * index 0 and Cancel at index 1.
 */
package com.pelratia.wallpaper.greBamboo.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrimmingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Points at the file Trimming saves into, in the same files directory the activity uses.
     */
    private final File saved = new File(context.getFilesDir(), "selected_wallpaper.png");

    /** Opens Trimming on a picture whose left half is red and right half blue, served as a file URI. */
    private Trimming open(int width, int height) throws Exception {
        File file = new File(context.getCacheDir(), "picked.png");
        // A width of 0 writes no picture, leaving Trimming a URI it cannot decode.
        if (width > 0) {
            Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(picture);
            canvas.drawColor(Color.RED);
            // The clip limits the second fill to x from width/2 up. For a width of 400, columns 0
            // to 199 stay red and 200 to 399 turn blue.
            canvas.clipRect(width / 2, 0, width, height);
            canvas.drawColor(Color.BLUE);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless and ignores the quality argument, so colours stay exact for the
                // getPixel checks.
                picture.compress(Bitmap.CompressFormat.PNG, 0, out);
            }
        }
        Intent intent = new Intent(context, Trimming.class).setData(Uri.fromFile(file));
        ActivityController<Trimming> controller = Robolectric.buildActivity(Trimming.class, intent).setup();
        return controller.get();
    }

    private static ViewGroup content(Trimming trimming) {
        // The first child of android.R.id.content is the root view the activity set.
        return (ViewGroup) ((ViewGroup) trimming.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static View button(Trimming trimming, int index) {
        return ((ViewGroup) content(trimming).getChildAt(1)).getChildAt(index);
    }

    private static void drag(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        // One down, one move and one up with equal times and a fixed y, so the frame sees a single
        // drag of toX minus fromX.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void largePictureIsDecodedSubsampled() throws Exception {
        // The wallpaper wants 470 x 470 here; 2000 x 1000 is read at a quarter, 500 x 250.
        Trimming trimming = open(2000, 1000);
        button(trimming, 0).performClick();
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
        // The 500 by 250 decode is cropped to a square of the shorter side, 250.
        assertEquals(250, bitmap.getWidth());
        assertEquals(250, bitmap.getHeight());
    }

    @Test
    public void dragThenOkSavesTheFramedSquare() throws Exception {
        Trimming trimming = open(400, 200);
        View frame = content(trimming).getChildAt(0);
        // The picture is fitted at 0.8, so 100 pixels of drag move the frame 125 picture pixels.
        assertEquals(320, frame.getWidth());
        drag(frame, 50, 150);
        button(trimming, 0).performClick();
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
        // The square's side is the picture's shorter side, 200.
        assertEquals(200, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        // The drag moves the square 125 pixels right, so the red-blue edge at picture x 200 falls
        // at 200 - 125 = 75: pixel 74 is red and 75 is blue.
        assertEquals(Color.RED, bitmap.getPixel(74, 100));
        assertEquals(Color.BLUE, bitmap.getPixel(75, 100));
        // One save raises revision_picture from its absent default of 0 to 1.
        assertEquals(1, context.getSharedPreferences("com.pelratia.wallpaper.greBamboo", Context.MODE_PRIVATE).getLong("revision_picture", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(trimming).getResultCode());
        assertTrue(trimming.isFinishing());
    }

    @Test
    public void cancelSavesNothing() throws Exception {
        Trimming trimming = open(400, 200);
        button(trimming, 1).performClick();
        assertFalse(saved.exists());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(trimming).getResultCode());
        assertTrue(trimming.isFinishing());
    }

    @Test
    public void unreadablePictureEndsTheScreen() throws Exception {
        // With nothing to decode, the screen must cancel and finish on its own, before any button
        // is pressed.
        Trimming trimming = open(0, 0);
        assertFalse(saved.exists());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(trimming).getResultCode());
        assertTrue(trimming.isFinishing());
    }
}
