/*
 * Crops the image picked in Settings and stores it as the custom wallpaper. loadBitmap decodes the
 * image at the intent's URI in two passes, first reading only its bounds and then decoding with a
 * sample size chosen for the requested width and height. saveBitmap cuts the bitmap to the given
 * rectangle, writes it as selected_wallpaper.png in private storage and increments
 * revision_picture in the same preferences file Settings uses.
 */
package com.pelratia.wallpaper.greBamboo.settings;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.pelratia.trimming.TrimmingActivity;
import com.velvelio.android.graphics.BitmapUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class Trimming extends TrimmingActivity {
    @Override
    protected final Bitmap loadBitmap(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Zero densities with inScaled false keep decoding in raw pixels, so the bounds and the
        // crop rectangle are not altered by density scaling.
        options.inDensity = 0;
        options.inTargetDensity = 0;
        options.inScaled = false;
        options.inSampleSize = 1;
        // First pass fills only outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        Uri uri = getIntent().getData();
        BitmapUtils.decodeFromUri(getContentResolver(),
                                  uri, options);
        Bitmap bitmap = null;
        // When neither dimension was read, for instance the URI could not be decoded, no second
        // pass runs and null is returned.
        if (options.outWidth > 0 || options.outHeight > 0) {
            options.inSampleSize = BitmapUtils.calculateInSampleSize(width,
                                                                     height,
                                                                     options.outWidth,
                                                                     options.outHeight);
            options.inJustDecodeBounds = false;
            bitmap = BitmapUtils.decodeFromUri(getContentResolver(), uri, options);
        }
        return bitmap;
    }

    @Override
    protected final void saveBitmap(Bitmap bitmap, int left, int top, int width, int height) {
        SharedPreferences preferences = getSharedPreferences("com.pelratia.wallpaper.greBamboo",
                                                             MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // A crop is made only when the rectangle's size differs from the bitmap; createBitmap
        // copies the region, so the source is recycled to free its pixels.
        if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
            Bitmap trimmed = Bitmap.createBitmap(bitmap, left, top, width, height);
            bitmap.recycle();
            bitmap = trimmed;
        }
        OutputStream outputStream = null;
        try {
            outputStream = openFileOutput("selected_wallpaper.png", MODE_PRIVATE);
            // PNG is lossless, so the quality argument 0 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
        } catch (FileNotFoundException e) {
            // A failure to open the file is only printed; the method goes on and still increments
            // revision_picture.
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Recycles the caller's bitmap too when no crop was made, so it must not be used after
        // this call.
        bitmap.recycle();
        // revision_picture is bumped on every save, and only after the file is closed, so a new
        // revision always refers to the finished file; RestoreDefaultThread resets it to 0 when a
        // default picture is chosen.
        editor.putLong("revision_picture", preferences.getLong("revision_picture", 0) + 1);
        editor.commit();
    }
}
