/*
 * Abstract base that keeps an Android Context for subclasses and has empty start and stop hooks.
 */
package com.pelratia.wallpaper;

import android.content.Context;

public abstract class WallpaperComponent {

	protected Context context;
	
	public WallpaperComponent(Context context){
		this.context = context;
	}
	public void start(){}
	
	public void stop(){}

}
