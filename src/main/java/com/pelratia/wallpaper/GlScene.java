/*
 * Abstract base for a GL wallpaper scene. It keeps the wallpaper component and engine it was built
 * with. Every hook (scroll, resize, touch, frame and overlay drawing, init, surface creation,
 * refresh, update, release) is empty, so a subclass overrides only what it needs.
 */
package com.pelratia.wallpaper;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

public abstract class GlScene {
	private WallpaperComponent component;
	
	private WallpaperService.Engine engine;

	public GlScene(WallpaperComponent component, WallpaperService.Engine engine) {
		this.component = component;
		this.engine = engine;
	}
	
	public void onScroll(float xOffset, float yOffset){
		
	}
	
	public void resize(int width, int height){
		
	}
	
	public void onTouch(MotionEvent event){
		
	}
	
	public void drawFrame(GL10 gl){
		
	}
	
	public void drawOverlay(GL10 gl){
		
	}
	
	public void init(){
		
	}
	
	public void createSurface(){
		
	}
	
	public void refresh(){
		
	}
	
	public void update(){
		
	}
	
	public void release(){
		
	}
}
