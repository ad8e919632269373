/*
 * Static OpenGL ES 2 setup steps: reading raw text such as shader sources, compiling shaders,
 * linking programs with fixed attribute slots, and uploading textures from drawable resources.
 * Both shaders are compiled first and their handles are passed to createProgram. The GL calls need
 * a current context, so callers run them on the GL thread.
 */
package com.bridaro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.Scanner;

class GlHelper {
	static String readRawResource(Context context, int resId) {
		Scanner scanner = new Scanner(context.getResources().openRawResource(resId), "UTF-8");
		// \A matches only at the start, so the whole stream is one token.
		String text = scanner.useDelimiter("\\A").next();
		scanner.close();
		return text;
	}

	static int compileShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	/**
	 * Each attribute is bound to its index in the array, so { "a", "b" } puts a at 0 and b at 1.
	 * The binding must come before glLinkProgram, because locations are fixed at link time.
	 */
	static int createProgram(int vertexShader, int fragmentShader, String[] attributes) {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);

		for (int i = 0; i < attributes.length; i++) {
			GLES20.glBindAttribLocation(program, i, attributes[i]);
		}

		GLES20.glLinkProgram(program);
		return program;
	}

	/**
	 * Returns one texture name per resource, in the same order, each with the same wrap and filter
	 * on both axes.
	 */
	static int[] loadTextures(Context context, int[] resIds, int wrap, int filter) {
		int[] textureIds = new int[resIds.length];
		GLES20.glGenTextures(resIds.length, textureIds, 0);

		// Unscaled, so the power-of-two sides of the pictures stay as they are on any density.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;

		for (int i = 0; i < resIds.length; i++) {
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resIds[i], options);

			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
			// Only level 0 is uploaded and no mipmaps are made, so filter has to be a non-mipmap
			// filter such as GL_LINEAR, or the texture is incomplete.
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			// The bitmap can be recycled once texImage2D returns, since GL holds its own copy of
			// the pixels.
			bitmap.recycle();
		}

		return textureIds;
	}

	static int loadTexture(Context context, int resId, int wrap, int filter) {
		return loadTextures(context, new int[] { resId }, wrap, filter)[0];
	}
}
