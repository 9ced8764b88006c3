/*
 * Reacts to a choice in the default-picture list: it closes the list and, if the choice would
 * change anything, shows a blocking progress dialog and starts RestoreDefaultThread to apply the
 * chosen index in the background.
 */
package com.pelratia.wallpaper.greBamboo.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.pelratia.wallpaper.greBamboo.R;

final class RestoreDefaultListener implements DialogInterface.OnClickListener {
    final DefaultPictureListener owner;

    RestoreDefaultListener(DefaultPictureListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, final int pictureIndex) {
        dialog.cancel();

        // Work is skipped only when no custom picture revision is stored and the chosen index is
        // already saved; e.g. revision 0 and stored index 2, choosing 2 does nothing, while
        // choosing 1, or any choice with revision 3, restores.
        if (owner.settings.preferences.getLong("revision_picture", 0) != 0
            || owner.settings.preferences.getInt("default_picture", 0) != pictureIndex) {
            ProgressDialog progressDialog = ProgressDialog.show(
                owner.settings,
                owner.settings.getString(R.string.restore_default_picture),
                owner.settings.getString(R.string.please_waiting));
            // Not cancelable, so the user cannot dismiss it while the thread is still deleting the
            // file and writing preferences; the thread closes it itself.
            progressDialog.setCancelable(false);
            new RestoreDefaultThread(this, progressDialog, pictureIndex).start();
        }
    }
}
