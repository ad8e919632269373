/*
 * Hosts a GLSurfaceView inside a wallpaper engine, creating it in onCreate and releasing it in
 * onDestroy. setClientVersion and setRenderer forward to that view, so they must follow onCreate.
 * Once a renderer is set, visibility changes switch between continuous and on-demand rendering and
 * resume or pause the view.
 */
package com.bridaro;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class GLEngine extends WallpaperService.Engine {
	final GLWallpaperService service;
	private WallpaperGLSurfaceView glView;
	private boolean rendererSet;

	public GLEngine(GLWallpaperService service) {
		// Engine is an inner class of WallpaperService, so its constructor needs the enclosing
		// service instance.
		service.super();
		this.service = service;
	}

	protected void setClientVersion(int version) {
		android.util.Log.d("GLEngine", "setEGLContextClientVersion(" + version + ")");
		glView.setEGLContextClientVersion(version);
	}

	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		android.util.Log.d("GLEngine", "setRenderer(" + renderer + ")");
		glView.setRenderer(renderer);
		rendererSet = true;
	}

	@Override
	public void onCreate(SurfaceHolder surfaceHolder) {
		android.util.Log.d("GLEngine", "onCreate(" + surfaceHolder + ")");
		super.onCreate(surfaceHolder);
		glView = new WallpaperGLSurfaceView(this, service);
	}

	@Override
	public void onDestroy() {
		android.util.Log.d("GLEngine", "onDestroy()");
		super.onDestroy();
		glView.release();
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		android.util.Log.d("GLEngine", "onVisibilityChanged(" + visible + ")");
		super.onVisibilityChanged(visible);
		if (rendererSet) {
			if (visible) {
				glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
				glView.onResume();
			} else {
				glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
				// A hidden preview only drops to on-demand rendering; only the live wallpaper
				// pauses its GL view.
				if (!isPreview()) {
					glView.onPause();
				}
			}
		}
	}
}
