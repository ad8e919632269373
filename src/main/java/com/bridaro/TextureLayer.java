/*
 * Draws one still picture as a full-screen quad over the background, using the renderer's
 * bgProgram, buffers and uniforms. load uploads the texture and reads the picture's size on the GL
 * thread, setOffset stores the scroll value, and draw turns both into a window scale and offset
 * for the shader.
 */
package com.bridaro;

import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import javax.microedition.khronos.opengles.GL10;

/**
 * One scene picture drawn over the background with the renderer's bgProgram. The window onto the
 * picture is 1 − parallax wide, and a full scroll pans it by parallax, so a larger parallax looks
 * nearer.
 */
class TextureLayer implements Drawable {
	final WallpaperRenderer renderer;
	final int resId;
	final float parallax;
	final float brightness;
	/**
	 * copies is how many times the picture repeats across the window; any value above 1 loads the
	 * texture with GL_REPEAT.
	 */
	final int copies;

	private int texture;
	private int imageWidth;
	private int imageHeight;
	private float offset;

	TextureLayer(WallpaperRenderer renderer, int resId, float parallax, float brightness) {
		this(renderer, resId, parallax, brightness, 1);
	}

	TextureLayer(WallpaperRenderer renderer, int resId, float parallax, float brightness,
			int copies) {
		this.renderer = renderer;
		this.resId = resId;
		this.parallax = parallax;
		this.brightness = brightness;
		this.copies = copies;
	}

	@Override
	public void load() {
		// Repeated copies need GL_REPEAT, which is why the pictures have power-of-two sides.
		texture = GlHelper.loadTexture(renderer.context, resId,
				copies > 1 ? GL10.GL_REPEAT : GL10.GL_CLAMP_TO_EDGE, GL10.GL_LINEAR);

		// Only the bounds are decoded, without pixels, and draw uses only the ratio of width to
		// height.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(renderer.context.getResources(), resId, options);
		imageHeight = options.outHeight;
		imageWidth = options.outWidth;
	}

	@Override
	public void update() {
		// A still picture has nothing to advance.
	}

	@Override
	public void draw() {
		// The window's height follows from the screen and the picture as the background's does
		// in onSurfaceChanged, and is clamped to the whole picture the same way.
		float scaleX = 1 - parallax;
		// For example, with parallax 0.2, a 1024×1024 picture and heightOverWidth 16/9, scaleX is
		// 0.8 and scaleY is 1.42. The branch below then clamps scaleY to 1 and sets scaleX to
		// 1024/(16/9·1024) = 0.5625.
		float scaleY = scaleX * WallpaperRenderer.heightOverWidth * imageWidth / imageHeight;

		if (scaleY > 1) {
			scaleY = 1;
			scaleX = imageHeight / (WallpaperRenderer.heightOverWidth * imageWidth);
		}

		// The program, pointers and uniforms are all set again on every draw, because other layers
		// may change this GL state between draws.
		GLES20.glUseProgram(renderer.bgProgram);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glVertexAttribPointer(renderer.bgTexCoordLocation, 2, GL10.GL_FLOAT,
				false, 0, WallpaperRenderer.texCoordBuffer);
		GLES20.glEnableVertexAttribArray(renderer.bgTexCoordLocation);

		GLES20.glVertexAttribPointer(renderer.bgPositionLocation, 2, GL10.GL_FLOAT,
				false, 0, WallpaperRenderer.vertexBuffer);
		GLES20.glEnableVertexAttribArray(renderer.bgPositionLocation);

		GLES20.glUniform1i(renderer.bgTextureLocation, 0);
		GLES20.glUniform1f(renderer.brightnessLocation, brightness);
		GLES20.glUniform2f(renderer.scaleLocation, scaleX * copies, scaleY);
		// Multiplying by copies keeps the pan in units of one picture, and the y offset (1 −
		// scaleY)/2 centres the window vertically.
		GLES20.glUniform2f(renderer.offsetLocation, offset * parallax * copies,
				(1 - scaleY) / 2);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	@Override
	public void setOffset(float offset) {
		this.offset = offset;
	}
}
