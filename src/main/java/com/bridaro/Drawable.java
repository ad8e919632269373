/*
 * The common shape of every scene layer, so the renderer can load, step, draw and scroll all of
 * them alike.
 */
package com.bridaro;

/**
 * One part of the scene in the renderer's layers list. load runs on the GL thread, update is one
 * step of the frame loop, and setOffset takes the scroll value 0..1.
 */
interface Drawable {
	void load();

	void update();

	void draw();

	void setOffset(float offset);
}
