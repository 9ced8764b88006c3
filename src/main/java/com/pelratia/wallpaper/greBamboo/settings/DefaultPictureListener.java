/*
 * Handles clicks on the default-picture preference with a cancelable list dialog of built-in
 * pictures. Picking an entry hands its index to RestoreDefaultListener, which reaches the activity
 * and its preferences through the settings field here. Cancel closes the dialog through
 * DefaultPictureCancelListener.
 */
package com.pelratia.wallpaper.greBamboo.settings;

import android.app.AlertDialog;
import android.preference.Preference;

import com.pelratia.wallpaper.greBamboo.R;

final class DefaultPictureListener implements Preference.OnPreferenceClickListener {
    final Settings settings;

    DefaultPictureListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(settings);
        builder.setTitle(R.string.setting_default_picture);
        builder.setCancelable(true);
        // The index of the chosen entry arrives as pictureIndex and is stored as default_picture.
        builder.setItems(R.array.setting_default_picture_entries,
                         new RestoreDefaultListener(this));
        builder.setNegativeButton(R.string.cancel, new DefaultPictureCancelListener(this));
        builder.show();
        return true;
    }
}
