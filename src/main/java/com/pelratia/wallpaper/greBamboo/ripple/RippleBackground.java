package com.pelratia.wallpaper.greBamboo.ripple;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelratia.wallpaper.WallpaperComponent;
import com.pelratia.wallpaper.greBamboo.R;
import com.velvelio.android.graphics.BitmapUtils;

/**
 * The picture that every engine's RippleEffect draws: the saved selected_wallpaper.png while
 * revision_picture is not 0, otherwise the built-in picture at index default_picture.
 */
public final class RippleBackground extends WallpaperComponent {
    /** One drawable for each entry of R.array.setting_default_picture_entries, in its order. */
    private static final int[] DEFAULT_PICTURES = {
        R.drawable.picture_bamboo, R.drawable.picture_pond, R.drawable.picture_sunset
    };
    private Bitmap bitmap;
    /** Raised at every load, so that each RippleEffect knows when to take the picture up. */
    private int revision;

    public RippleBackground(Context context) {
        super(context);
    }

    @Override
    public void start() {
        loadImage();
    }

    @Override
    public void stop() {
        // Also run by loadImage to drop the old picture once a new one is decoded.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public void loadImage() {
        SharedPreferences prefs = context.getSharedPreferences("com.pelratia.wallpaper.greBamboo", Context.MODE_PRIVATE);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the file's pixel size whatever the screen density.
        options.inScaled = false;
        // 16-bit unless color_depth is "8,8,8,8"; RippleEffect.update reads this config to choose
        // the GL format.
        options.inPreferredConfig = "8,8,8,8".equals(prefs.getString("color_depth", "5,6,5,0"))
            ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap loaded = null;
        // 0 means no saved picture. A saved one that fails to decode falls back to the built-in
        // picture below.
        if (prefs.getLong("revision_picture", 0L) != 0L) {
            loaded = BitmapUtils.decodeFromFile(context, "selected_wallpaper.png", options);
        }
        if (loaded == null) {
            // default_picture must index DEFAULT_PICTURES, so 0 to 2.
            loaded = BitmapFactory.decodeResource(context.getResources(),
                DEFAULT_PICTURES[prefs.getInt("default_picture", 0)], options);
        }
        // The new picture is fully decoded before the old one is recycled.
        stop();
        bitmap = loaded;
        // RippleEffect.refresh compares this with the revision it fitted and refits on a change.
        ++revision;
    }

    Bitmap getBitmap() {
        return bitmap;
    }

    int getRevision() {
        return revision;
    }
}
