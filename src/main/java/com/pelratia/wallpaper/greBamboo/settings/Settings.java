/*
 * Preference screen for the wallpaper. onCreate binds the private SharedPreferences file
 * com.pelratia.wallpaper.greBamboo, inflates the settings XML and attaches click listeners to
 * select_picture, default_picture and check_version; the preferences field is what those listeners
 * read and write. An image picked through request code 0 comes back in onActivityResult and is
 * forwarded to Trimming with request code 1.
 */
package com.pelratia.wallpaper.greBamboo.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.pelratia.wallpaper.greBamboo.R;

public class Settings extends PreferenceActivity {
    SharedPreferences preferences;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
        // Only the picker result is acted on; a result from Trimming under request code 1 falls
        // through the switch, since Trimming records its own result in preferences.
        case 0:
            if (resultCode == RESULT_OK) {
                Intent trimmingIntent = new Intent(this, Trimming.class);
                // The picked image URI becomes the data that Trimming.loadBitmap reads via
                // getIntent().getData().
                trimmingIntent.setData(intent.getData());
                startActivityForResult(trimmingIntent, 1);
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceManager manager = getPreferenceManager();
        // Name and mode are set before inflating the XML so the preferences read and write this
        // file, the same one Trimming opens by name.
        manager.setSharedPreferencesName("com.pelratia.wallpaper.greBamboo");
        manager.setSharedPreferencesMode(MODE_PRIVATE);

        preferences = manager.getSharedPreferences();

        addPreferencesFromResource(R.xml.settings);

        Preference pref;

        // findPreference returns null for a missing key, so each key used here must exist in the
        // settings XML.
        pref = findPreference("select_picture");
        pref.setOnPreferenceClickListener(new SelectPictureListener(this));

        pref = findPreference("default_picture");
        pref.setOnPreferenceClickListener(new DefaultPictureListener(this));

        pref = findPreference("check_version");
        pref.setOnPreferenceClickListener(new CheckVersionListener(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
