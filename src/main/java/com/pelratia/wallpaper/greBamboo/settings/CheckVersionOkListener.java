package com.pelratia.wallpaper.greBamboo.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Closes the version dialog and opens this app's market listing.
 */
final class CheckVersionOkListener implements DialogInterface.OnClickListener {
    private CheckVersionListener owner;

    CheckVersionOkListener(CheckVersionListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        // The id is the package name read at run time.
        owner.settings.startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("market://details?id=" + owner.settings.getPackageName())));
    }
}
