package com.bridaro;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

class WallpaperGLSurfaceView extends GLSurfaceView {
	final GLEngine engine;

	WallpaperGLSurfaceView(GLEngine engine, Context context) {
		super(context);
		this.engine = engine;
		// GLSurfaceView's constructor registered the view on its own holder, because engine was
		// not set yet. The view receives the wallpaper's surface through the engine's holder.
		getHolder().addCallback(this);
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
		if (engine == null) {
			return super.getHolder();
		}
		android.util.Log.d("WallpaperGLSurfaceView","getHolder(): returning " + engine.getSurfaceHolder());
		return engine.getSurfaceHolder();
	}
}
