/*
 * Supplies the wallpaper's engine and renderer: each engine it creates receives touch events, and
 * each renderer is built on the application context.
 */
package com.bridaro;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;

public class MyWallpaperService extends GLWallpaperService {
	GLSurfaceView.Renderer createRenderer() {
		return new WallpaperRenderer(getApplicationContext());
	}

	@Override
	public WallpaperService.Engine onCreateEngine() {
		WallpaperService.Engine engine = new GlWallpaperEngine(this);
		engine.setTouchEventsEnabled(true);
		return engine;
	}
}
