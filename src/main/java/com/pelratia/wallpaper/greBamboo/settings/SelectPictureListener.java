/*
 * Starts image selection when the select-picture preference is clicked: it works out one square
 * size large enough for the wallpaper and the screen, sends an ACTION_PICK request for any image
 * type with that size as width_req and height_req, and launches it from Settings with request code
 * 0.
 */
package com.pelratia.wallpaper.greBamboo.settings;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.DisplayMetrics;
import android.view.WindowManager;

final class SelectPictureListener implements Preference.OnPreferenceClickListener {
    private Settings settings;

    SelectPictureListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceClick(Preference pref) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(settings);
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) settings.getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        // Largest of desired minimum width, screen width, desired minimum height and screen
        // height, so one square covers both orientations; e.g. desired 960x800 on a 480x800 screen
        // gives max(960, 800) = 960.
        int size = Math.max(Math.max(wallpaperManager.getDesiredMinimumWidth(),
                                     metrics.widthPixels),
                            Math.max(wallpaperManager.getDesiredMinimumHeight(),
                                     metrics.heightPixels));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra("width_req", size);
        intent.putExtra("height_req", size);
        // Request code 0 is the one Settings.onActivityResult checks before passing the picked
        // image on to Trimming.
        settings.startActivityForResult(intent, 0);
        return true;
    }
}
