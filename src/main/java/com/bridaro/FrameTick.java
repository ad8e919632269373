/*
 * A Runnable that calls the renderer's tick, used as its repeating Handler callback.
 */
package com.bridaro;

class FrameTick implements Runnable {
	final WallpaperRenderer renderer;

	FrameTick(WallpaperRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public void run() {
		renderer.tick();
	}
}
