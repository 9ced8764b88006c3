/*
 * Background worker that reverts the wallpaper to a built-in picture: it deletes the saved custom
 * image, clears select_picture, stores the chosen index and resets revision_picture to 0. It then
 * closes the progress dialog opened by RestoreDefaultListener.
 */
package com.pelratia.wallpaper.greBamboo.settings;

import android.app.ProgressDialog;
import android.content.SharedPreferences;

final class RestoreDefaultThread extends Thread {
    private RestoreDefaultListener owner;
    private final ProgressDialog progressDialog;
    private final int pictureIndex;

    RestoreDefaultThread(RestoreDefaultListener owner, ProgressDialog progressDialog, int pictureIndex) {
        this.owner = owner;
        this.progressDialog = progressDialog;
        this.pictureIndex = pictureIndex;
    }

    @Override
    public final void run() {
        try {
            owner.owner.settings.deleteFile("selected_wallpaper.png");
            SharedPreferences.Editor editor = owner.owner.settings.preferences.edit();
            editor.putString("select_picture", "");
            editor.putInt("default_picture", pictureIndex);
            editor.putLong("revision_picture", 0L);
            // commit writes synchronously, so the new values are on disk before the dialog closes.
            editor.commit();
        } finally {
            // In finally so the non-cancelable dialog is closed even if deleting or committing
            // throws.
            progressDialog.cancel();
        }
    }
}
