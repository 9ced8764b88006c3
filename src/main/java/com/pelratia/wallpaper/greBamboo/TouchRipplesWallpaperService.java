/*
 * Wallpaper service that owns what all its engines share: one EGL display, the preferences, a
 * RippleBackground, and the count of visible engines, which engines read through package access.
 * onCreate prepares these before any engine exists. It also migrates preferences by clearing them
 * and deleting the saved picture when the stored version is below 19, then stores the current
 * version code. Picture and color depth preference changes reload the background image.
 */
package com.pelratia.wallpaper.greBamboo;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.service.wallpaper.WallpaperService;
import android.view.WindowManager;

import com.pelratia.wallpaper.greBamboo.ripple.RippleBackground;
import com.velvelio.android.graphics.EglDisplay;

public class TouchRipplesWallpaperService extends WallpaperService implements SharedPreferences.OnSharedPreferenceChangeListener {
    RippleBackground background;
    /**
     * Number of currently visible engines, raised and lowered by RippleEngine.onVisibilityChanged.
     */
    int engineCount;
    EglDisplay eglDisplay;
    SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        eglDisplay = new EglDisplay();
        eglDisplay.initialize(((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay());
        prefs = getSharedPreferences("com.pelratia.wallpaper.greBamboo", MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
        try {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            int prevVersion = prefs.getInt("application_version", 0); 
            // A missing version reads as 0, so a first run also clears. Editor.clear is applied
            // before the puts at commit, so the new version still gets stored.
            if (prevVersion < 19) {
                prefsEdit.clear();
                deleteFile("selected_wallpaper.png");
            }
            // If this lookup throws, the commit below is skipped and neither the clear nor the
            // version is saved.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (prevVersion != packageInfo.versionCode) {
                prefsEdit.putInt("application_version", packageInfo.versionCode);
            }
            prefsEdit.commit();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The background is created after preferences are migrated; engines require it to be
        // non-null in their onCreate.
        background = new RippleBackground(this);
        background.start();
        engineCount = 0;
    }

    @Override
    public Engine onCreateEngine() {
        return new RippleEngine(this);
    }

    @Override
    public void onDestroy() {
        // Stops listening before the background is stopped, so a late preference change cannot
        // reach a stopped background.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        background.stop();
        eglDisplay.terminate();
        super.onDestroy();
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs,
			String key) {

        // A revision_picture or default_picture change always reloads.
        if ("revision_picture".equals(key) || "default_picture".equals(key)) {
        	background.loadImage();
        } else if ("color_depth".equals(key)) {
        	// A color depth change also reloads the image, while each engine changes its surface
        	// format.
        	background.loadImage();
        }
	}
}
