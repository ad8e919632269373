/*
 * Keeps falling particles in one list per texture. Each update spawns at most one particle, with
 * probability 1/spawnRate, then moves every particle by the shared velocity and drops those that
 * fall below the kill line. The renderer must call setEmission and the range, spread, view and
 * projection setters before update, and call load on the GL thread before draw. Spawn positions
 * follow the camera's x and the emission angle, so drifting particles still cover the visible
 * width.
 */
package com.bridaro;

import android.content.Context;
import android.opengl.GLES20;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class ParticleSystem implements Drawable {
	/**
	 * Scratch matrices; Particle.draw overwrites model and MVP for each particle.
	 */
	float[] projectionMatrix = new float[16];
	float[] viewMatrix = new float[16];
	float[] mvpMatrix = new float[16];
	float[] modelMatrix = new float[16];
	private final static int layerCount = 3;

	// Texture resource Ids.
	private final static int[][] resourceIds = {
			{ R.drawable.pepel1, R.drawable.pepel2, R.drawable.pepel3,
					R.drawable.pepel4, R.drawable.pepel5, R.drawable.pepel6,
					R.drawable.pepel8, R.drawable.pepel9, R.drawable.pepel10 },
			{ R.drawable.s1, R.drawable.s2, R.drawable.s3 } };

	private LinkedList<Particle>[] particleLists;
	private Random random = new Random();

	private int[] textureIds;
	private int[] activeResourceIds;
	private final Context context;

	private int spawnRate;
	private float minSpeed;
	private float maxSpeed;
	private float spread;
	private float centerX;
	private float emitAngle;

	float[] velocity;
	/**
	 * Particles spawn at y = killOffset + speed and are removed below -speed - killOffset.
	 */
	float killOffset = 0.6f;

	public ParticleSystem(Context context, int particleSet) {
		this.context = context;
		// The particle set picks a row of resourceIds. Only 0 and 1 exist, and each texture in the
		// row gets its own particle list.
		activeResourceIds = resourceIds[particleSet];
		particleLists = new LinkedList[activeResourceIds.length];

		for (int i = 0; i < particleLists.length; i++) {
			particleLists[i] = new LinkedList<>();
		}
	}

	@Override
	public void load() {
		textureIds = GlHelper.loadTextures(context, activeResourceIds,
				GL10.GL_CLAMP_TO_EDGE, GL10.GL_LINEAR);
	}

	/**
	 * nextInt needs spawnRate > 0. With 5, a particle spawns on about one update in five.
	 */
	@Override
	public void update() {
		if (random.nextInt(this.spawnRate) == 0)
			spawnParticle();

		for (LinkedList<Particle> list : particleLists) {
			Iterator<Particle> i = list.iterator();

			while (i.hasNext()) {
				Particle particle = i.next();
				particle.move();

				if (particle.isOffscreen()) {
					i.remove();
				}
			}
		}
	}

	@Override
	public void draw() {
		GLES20.glEnable(GL10.GL_DEPTH_TEST);
		GLES20.glUseProgram(WallpaperRenderer.program);

		for (int i=0; i<particleLists.length; i++) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			// List i is drawn with textureIds[i], the texture loaded from the same resource index.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);

			for (Particle particle : particleLists[i]) {
				particle.draw();
			}
		}

		GLES20.glDisable(GL10.GL_DEPTH_TEST);
	}

	/**
	 * Camera movement reaches this system through setViewMatrix and setCenterX instead.
	 */
	@Override
	public void setOffset(float offset) {
	}

	public void setSpeedRange(float minSpeed, float maxSpeed) {
		this.maxSpeed = maxSpeed;
		this.minSpeed = minSpeed;
	}

	public void setEmission(float speed, float angle, int spawnRate) {
		this.emitAngle = angle;
		this.spawnRate = spawnRate;
		// Velocity is fixed per emission: an angle of -π/2 falls straight down, and -3π/4 falls
		// down and to the left.
		velocity = new float[] { (float) (speed * Math.cos(angle)),
				(float) (speed * Math.sin(angle)), 0 };
	}

	public void setSpread(float spread) {
		this.spread = spread;
	}

	public void setViewMatrix(float[] matrix) {
		// Cloned because the renderer reuses one array for both its projection and its view
		// matrix.
		viewMatrix = matrix.clone();
	}

	public void setCenterX(float x) {
		this.centerX = x;
	}

	public void setProjectionMatrix(float[] matrix) {
		this.projectionMatrix = matrix.clone();
	}

	private void spawnParticle() {
		// Picks one of three depth levels. With a range of 2 to 10, speed is 2, 4.67 or 7.33,
		// never maxSpeed itself.
		float speed = minSpeed + random.nextInt(3)
				* ((maxSpeed - minSpeed) / 3f);

		// Spread is the aspect ratio, so ±1.5·spread·speed spans 1.5 times the half-width visible
		// at depth speed.
		float x = centerX + (spread * speed * -1.5f);
		float endX = centerX + (spread * speed * 1.5f);

		if (emitAngle < -Math.PI / 2) {
			// Sideways drift widens the opposite side by 2·speed·|tan(π/2 − angle)|. At -3π/4 the
			// tangent is 1, so the range extends 2·speed to the right; straight down widens
			// neither side.
			endX += speed * 2 * Math.abs(Math.tan(Math.PI / 2 - emitAngle));
		} else if (emitAngle > -Math.PI / 2) {
			x -= speed * 2 * Math.abs(Math.tan(Math.PI / 2 - emitAngle));
		}

		particleLists[random.nextInt(particleLists.length)].add(new Particle(this,
				new float[] { x + (endX - x) * random.nextFloat(),
						killOffset + speed, -speed }));
	}
}
