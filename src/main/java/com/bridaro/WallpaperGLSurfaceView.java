package com.bridaro;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

class WallpaperGLSurfaceView extends GLSurfaceView {
	final GLEngine engine;

	WallpaperGLSurfaceView(GLEngine eng, Context context) {
		super(context);
		engine = eng;
		android.util.Log.d("WallpaperGLSurfaceView","WallpaperGLSurfaceView(" + context + ")");
	}

	public void release() {
		android.util.Log.d("WallpaperGLSurfaceView","onDestroy()");
		// Calling onDetachedFromWindow directly makes GLSurfaceView end its render thread.
		super.onDetachedFromWindow();
	}

	@Override
	public SurfaceHolder getHolder() {
		// Handing out the engine's holder makes GLSurfaceView render into the wallpaper surface.
		android.util.Log.d("WallpaperGLSurfaceView","getHolder(): returning " + engine.getSurfaceHolder());
		return engine.getSurfaceHolder();
	}
}
