/*
 * Negative-button handler for the version-check dialog: a click only cancels the dialog, and
 * nothing else is changed.
 */
package com.pelratia.wallpaper.greBamboo.settings;

import android.content.DialogInterface;

final class CheckVersionCancelListener implements DialogInterface.OnClickListener {
    private CheckVersionListener owner;

    CheckVersionCancelListener(CheckVersionListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
