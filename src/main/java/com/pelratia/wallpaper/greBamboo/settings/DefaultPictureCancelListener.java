/*
 * Negative-button handler for the default-picture dialog: a click cancels the dialog, and no
 * preference is touched.
 */
package com.pelratia.wallpaper.greBamboo.settings;

import android.content.DialogInterface;

final class DefaultPictureCancelListener implements DialogInterface.OnClickListener {
    private DefaultPictureListener owner;

    DefaultPictureCancelListener(DefaultPictureListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
