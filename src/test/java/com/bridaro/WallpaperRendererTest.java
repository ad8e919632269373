/*
 * Robolectric tests of WallpaperRenderer's scene choice and particle motion. The helpers take a
 * renderer through its surface callbacks and two frames, then read its private fields by
 * reflection. assertScene checks the background, the texture layers in order and the particle set
 * that ends the layers list. particlesOf gathers the live particles from every texture list. Time
 * passes through ShadowLooper, which runs the renderer's frame ticks on the main looper.
 */
package com.bridaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WallpaperRendererTest {
	/**
	 * JUnit builds a new instance for each test, so every test gets its own service.
	 */
	private final MyWallpaperService service = Robolectric.setupService(MyWallpaperService.class);
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);

	/** The renderer that the service makes, after its surface callbacks and two frames. */
	private WallpaperRenderer drawnRenderer() {
		WallpaperRenderer renderer = (WallpaperRenderer) service.createRenderer();
		WallpaperServiceTest.drawFrames(renderer);
		return renderer;
	}

	/** Checks the background, the layers in order, and the particle set, which comes last. */
	static void assertScene(WallpaperRenderer renderer, int background, int[] layerIds, int particle) {
		assertEquals(background, (int) getField(renderer, "backgroundResId"));
		List<Drawable> layers = getField(renderer, "layers");
		// The one extra entry is the particle system, and the check below requires it to be last.
		assertEquals(layerIds.length + 1, layers.size());
		for (int i = 0; i < layerIds.length; i++) {
			assertEquals(layerIds[i], ((TextureLayer) layers.get(i)).resId);
		}
		ParticleSystem particles = (ParticleSystem) layers.get(layerIds.length);
		assertSame(getField(renderer, "particles"), particles);
		assertEquals(particle, ((int[]) getField(particles, "activeResourceIds"))[0]);
	}

	/** Every live particle of the system, from all of its texture lists. */
	private static List<Particle> particlesOf(ParticleSystem system) {
		List<Particle> all = new LinkedList<>();
		// The field holds an array of lists, one per particle texture, and each list is merged
		// into the result.
		for (LinkedList<Particle> list : (LinkedList<Particle>[]) getField(system, "particleLists")) {
			all.addAll(list);
		}
		return all;
	}

	@Test
	public void drawsEachColourSchemeWithItsLayersAndEachParticleSet() {
		int[] backgrounds = { R.drawable.bg1, R.drawable.bg2, R.drawable.bg3 };
		int[][] layers = { { R.drawable.tank1 },
				{ R.drawable.building2, R.drawable.tank2, R.drawable.zabor2 },
				{ R.drawable.tank3, R.drawable.ogon3 } };
		int[] particles = { R.drawable.pepel1, R.drawable.s1 };

		for (int scheme = 0; scheme < 3; scheme++) {
			for (int set = 0; set < 2; set++) {
				// Each of the six pairs is committed first and then a new renderer draws, so the
				// scene comes from the stored values.
				prefs.edit().putString("color_scheme", "" + scheme).putString("particles", "" + set).commit();
				assertScene(drawnRenderer(), backgrounds[scheme], layers[scheme], particles[set]);
			}
		}
	}

	@Test
	public void aSurfaceChangeLoadsTheLayersAndParticlesItRebuilds() {
		WallpaperRenderer renderer = (WallpaperRenderer) service.createRenderer();
		// No frames are drawn here. A positive imageWidth and non-null textureIds show that
		// onSurfaceChanged alone ran load on the layers and the particles.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1080, 1920);

		List<Drawable> layers = getField(renderer, "layers");
		assertTrue((int) getField(layers.get(0), "imageWidth") > 0);
		assertNotNull(getField(getField(renderer, "particles"), "textureIds"));
	}

	@Test
	public void unreadableSettingsFallBackToTheFirstSchemeSetAndSpeed() {
		prefs.edit().putString("color_scheme", "dark").putString("particles", "many")
				.putString("speed_of_particles", "fast").commit();

		WallpaperRenderer renderer = drawnRenderer();

		assertScene(renderer, R.drawable.bg1, new int[] { R.drawable.tank1 }, R.drawable.pepel1);
		float[] velocity = ((ParticleSystem) getField(renderer, "particles")).velocity;
		// Unreadable values fall back to the first choice of each setting, so the speed is 0.01.
		assertEquals(0.01f, Math.hypot(velocity[0], velocity[1]), 1e-6f);
	}

	@Test
	public void ticksSpawnParticlesThatFallAsTheSceneDriftsAndAreDroppedBelowTheScreen() {
		WallpaperRenderer renderer = drawnRenderer();
		ParticleSystem system = getField(renderer, "particles");

		// Two seconds of ticks are enough for at least one particle to spawn.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		List<Particle> all = particlesOf(system);
		assertFalse(all.isEmpty());
		Particle particle = all.get(0);
		float[] before = ((float[]) getField(particle, "position")).clone();

		// 20 ms advances exactly one tick, as the single step checked below shows.
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);

		// The first scene lets particles fall at −3π/4, down and to the left, 0.01 a tick.
		float[] after = getField(particle, "position");
		// The step along each axis is 0.01·cos(π/4) ≈ 0.00707, and it is subtracted from both x
		// and y.
		float step = (float) (0.01 * Math.sqrt(0.5));
		assertEquals(before[0] - step, after[0], 1e-6f);
		assertEquals(before[1] - step, after[1], 1e-6f);

		// A minute of ticks carries the particle below the screen, where it is removed from its
		// list.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertFalse(particlesOf(system).contains(particle));
	}

	@Test
	public void theSpawnBandWidensAgainstTheDrift() {
		// speed 2 and spread 1 give the band −3..3; a slant of π/4 widens it by 4 on one side.
		float[][] angleAndBand = { { (float) (-Math.PI / 2), -3, 3 },
				{ (float) (-3 * Math.PI / 4), -3, 7 }, { (float) (-Math.PI / 4), -7, 3 } };

		for (float[] expected : angleAndBand) {
			ParticleSystem system = new ParticleSystem(RuntimeEnvironment.getApplication(), 0);
			system.setSpeedRange(2, 2);
			system.setSpread(1);
			system.setEmission(0, expected[0], 1);
			float min = Float.MAX_VALUE;
			float max = -Float.MAX_VALUE;
			// 500 updates spawn enough particles to land close to both ends of the band.
			for (int i = 0; i < 500; i++) {
				system.update();
			}
			for (Particle particle : particlesOf(system)) {
				float x = ((float[]) getField(particle, "position"))[0];
				min = Math.min(min, x);
				max = Math.max(max, x);
			}
			// Each end may lie up to 1e-4 outside its bound and must fall within 0.5 inside it, so
			// random spawns need not hit the bound exactly.
			assertTrue(min >= expected[1] - 1e-4f && min < expected[1] + 0.5f);
			assertTrue(max <= expected[2] + 1e-4f && max > expected[2] - 0.5f);
		}
	}
}
