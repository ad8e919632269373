/*
 * A single particle in 3D space that moves by its system's shared velocity and is drawn as a
 * textured quad. Drawing reads the renderer's static program locations and quad buffers and
 * overwrites the system's shared model and MVP matrices. Particles must therefore be drawn one at
 * a time, after ParticleSystem has bound their texture to unit 1.
 */
package com.bridaro;

import android.opengl.GLES20;
import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

class Particle {
	final ParticleSystem system;
	private float[] position;

	public Particle(ParticleSystem system, float[] position) {
		this.system = system;
		// Copied, so later moves never change the caller's array.
		this.position = position.clone();
	}

	public void move() {
		position[0] += system.velocity[0];
		position[1] += system.velocity[1];
		position[2] += system.velocity[2];
	}

	public boolean isOffscreen() {
		// Example: a particle spawned with speed 2 and killOffset 0.6 starts at y = 2.6 and z =
		// -2, and is removed once y drops below -2.6.
		return (position[1] < position[2] - system.killOffset);
	}

	public void draw() {
		GLES20.glVertexAttribPointer(WallpaperRenderer.positionLocation, 2,
				GL10.GL_FLOAT, false, 0, WallpaperRenderer.vertexBuffer);
		GLES20.glEnableVertexAttribArray(WallpaperRenderer.positionLocation);

		GLES20.glVertexAttribPointer(WallpaperRenderer.texCoordLocation, 2,
				GL10.GL_FLOAT, false, 0, WallpaperRenderer.texCoordBuffer);
		GLES20.glEnableVertexAttribArray(WallpaperRenderer.texCoordLocation);

		Matrix.setIdentityM(system.modelMatrix, 0);
		Matrix.translateM(system.modelMatrix, 0, position[0], position[1],
				position[2]);
		// The shared quad spans ±1 in x and y, so a scale of 0.1 makes each particle 0.2 units
		// wide.
		Matrix.scaleM(system.modelMatrix, 0, 0.1f, 0.1f, 1f);

		Matrix.multiplyMM(system.mvpMatrix, 0, system.viewMatrix, 0,
				system.modelMatrix, 0);
		// The two products give projection × view × model.
		Matrix.multiplyMM(system.mvpMatrix, 0, system.projectionMatrix, 0,
				system.mvpMatrix, 0);

		GLES20.glUniform4f(WallpaperRenderer.colorLocation, 1f, 1f, 1f, 1f);
		// Texture unit 1 matches the unit ParticleSystem.draw binds.
		GLES20.glUniform1i(WallpaperRenderer.textureLocation, 1);
		GLES20.glUniformMatrix4fv(WallpaperRenderer.mvpLocation, 1, false,
				system.mvpMatrix, 0);

		GLES20.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
