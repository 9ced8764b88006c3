/*
 * Base activity that shows a single SurfaceView and keeps flags telling whether its surface can be
 * drawn. SurfaceCallback writes holder, surfaceReady and surfaceActive from surface events, while
 * the lifecycle methods here clear or set them, so surfaceActive ends up true only once the
 * surface has been sized and the activity is resumed. Subclasses supply the renderer object
 * through createRenderer.
 */
package com.velvelio.android.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public abstract class SurfaceActivity extends Activity {
	SurfaceHolder			holder;
	boolean					surfaceReady;
	boolean					surfaceActive;
	boolean					resumed;
	private SurfaceHolder.Callback	callback;
	private SurfaceMarker	renderer;
	private SurfaceView		surfaceView;

	public SurfaceActivity() {
		this.callback		= new SurfaceCallback(this);
		this.renderer		= null;
		this.surfaceView	= null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.surfaceView = new SurfaceView(this);
		this.surfaceView.getHolder().addCallback(this.callback);
		setContentView(this.surfaceView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.resumed = false;
		this.surfaceActive = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		this.surfaceReady	= false;
		this.surfaceActive	= false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.resumed = true;
		// A surface sized while paused becomes active here instead of in the callback.
		if (this.surfaceReady) this.surfaceActive = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The renderer is created on the first start only and kept across later stop and restart
		// cycles.
		if (this.renderer == null) {
			this.renderer = createRenderer();
		}
		this.surfaceReady	= false;
		this.surfaceActive	= false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.surfaceReady	= false;
		this.surfaceActive	= false;
	}

	/**
	 * レンダラーを作成
	 * @return SurfaceMarker
	 */
	protected abstract SurfaceMarker createRenderer();
}
