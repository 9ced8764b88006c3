/*
 * Empty class with no members, used only as the type createRenderer returns.
 */
package com.velvelio.android.view;

public final class SurfaceMarker
{
}
