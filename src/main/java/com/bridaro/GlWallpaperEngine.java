/*
 * Connects the wallpaper host's engine callbacks to one WallpaperRenderer made by the service.
 * Each callback runs the base engine first, then passes visibility, touches, offsets or
 * destruction on to the renderer.
 */
package com.bridaro;

import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The engine of MyWallpaperService. It draws with the service's renderer on OpenGL ES 2 and hands
 * visibility, touches, launcher offsets and destruction on to it.
 */
class GlWallpaperEngine extends GLEngine {
	final WallpaperRenderer renderer;

	GlWallpaperEngine(MyWallpaperService service) {
		super(service);
		// The cast fails at construction if the service's createRenderer returns anything other
		// than a WallpaperRenderer.
		renderer = (WallpaperRenderer) service.createRenderer();
	}

	@Override
	public void onCreate(SurfaceHolder surfaceHolder) {
		super.onCreate(surfaceHolder);
		// The client version is set before the renderer, the order GLSurfaceView needs.
		setClientVersion(2);
		setRenderer(renderer);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		renderer.stop();
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		super.onVisibilityChanged(visible);
		renderer.setActive(visible);
	}

	@Override
	public void onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		renderer.handleTouch(event);
	}

	@Override
	public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
			float yOffsetStep, int xPixelOffset, int yPixelOffset) {
		super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset,
				yPixelOffset);
		renderer.updateManualScroll(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset,
				yPixelOffset);
	}
}
