/*
 * Stand-in, for Robolectric only: Robolectric 4.18.1's WallpaperManager shadow names this SDK 36
 * class, which SDK 35 lacks. Empty, as nothing here uses it.
 */
package android.app.wallpaper;

/**
 * No members, unlike the SDK 36 class.
 */
public final class WallpaperDescription {
}
