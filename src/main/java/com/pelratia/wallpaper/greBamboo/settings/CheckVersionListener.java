/*
 * Handles clicks on the version-check preference by showing a cancelable dialog whose title and
 * message come from the owning Settings activity's string resources. OK is routed to
 * CheckVersionOkListener and Cancel to CheckVersionCancelListener, each given this object.
 */
package com.pelratia.wallpaper.greBamboo.settings;

import android.app.AlertDialog;
import android.preference.Preference;

import com.pelratia.wallpaper.greBamboo.R;

final class CheckVersionListener implements Preference.OnPreferenceClickListener {
    final Settings settings;

    CheckVersionListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(settings);
        builder.setTitle(settings.getString(R.string.setting_check_version));
        builder.setMessage(settings.getString(R.string.view_android_market));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new CheckVersionOkListener(this));
        builder.setNegativeButton(R.string.cancel, new CheckVersionCancelListener(this));
        builder.show();
        // Returning true tells the preference framework the click has been handled.
        return true;
    }
}
