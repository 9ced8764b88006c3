/*
 * Forwards SurfaceHolder events into the owning SurfaceActivity's package-visible state fields.
 */
package com.velvelio.android.view;

import android.view.SurfaceHolder;

/**
 * SurfaceActivityにサーフェスの状態を伝える
 */
final class SurfaceCallback implements SurfaceHolder.Callback
{
	private SurfaceActivity	activity;

	SurfaceCallback(SurfaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// A size change marks the surface ready, and active only while the activity is resumed.
		this.activity.holder = holder;
		this.activity.surfaceReady = true;
		this.activity.surfaceActive = this.activity.resumed;
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		this.activity.holder = holder;
		// A new surface is stored but not marked ready or active; that waits for surfaceChanged,
		// which reports its size.
		this.activity.surfaceActive = false;
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the holder and both flags leaves nothing pointing at the released surface.
		this.activity.holder = null;
		this.activity.surfaceReady	= false;
		this.activity.surfaceActive	= false;
	}
}
