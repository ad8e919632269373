/*
 * Robolectric tests of the wallpaper engine and renderer working together. Each test starts an
 * engine on its own surface holder and feeds the renderer its surface callbacks and two frames. It
 * then drives the renderer through engine callbacks: launcher offsets, touch swipes, visibility
 * and destruction. tickPending shows whether the renderer's frame callback is queued on its
 * handler, which is how the tests see the frame loop running. The @After step destroys the engine
 * so each GL thread ends.
 */
package com.bridaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the wallpaper in its host as Android does: the service bound, its engine created and
 * created on the engine's surface holder. There is no EGL here, so the test gives the renderer
 * the GL thread's callbacks itself.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest {
	private final MyWallpaperService service = Robolectric.setupService(MyWallpaperService.class);
	private GlWallpaperEngine engine;

	/** The surface callbacks and two frames, as the GL thread gives them on a 1080×1920 screen. */
	static void drawFrames(WallpaperRenderer renderer) {
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1080, 1920);
		renderer.onDrawFrame(null);
		renderer.onDrawFrame(null);
	}

	private void start(GlWallpaperEngine created) {
		engine = created;
		engine.onCreate(engine.getSurfaceHolder());
		drawFrames(engine.renderer);
	}

	/** Hidden, a wallpaper that is no preview is paused. The host tells that; here the test does. */
	private void startNotPreview() {
		start(new GlWallpaperEngine(service) {
			@Override
			public boolean isPreview() {
				return false;
			}
		});
	}

	private boolean tickPending() {
		Handler handler = getField(engine.renderer, "handler");
		return handler.hasCallbacks(getField(engine.renderer, "frameCallback"));
	}

	@After
	public void endGlThread() {
		engine.onDestroy();
	}

	@Test
	public void startsOnOpenGlEs2WithTheServicesRendererAndDraws() {
		start((GlWallpaperEngine) service.onCreateEngine());

		int windowFlags = getField(engine, "mWindowFlags");
		// A clear FLAG_NOT_TOUCHABLE means the engine receives touch events, which the swipe tests
		// rely on.
		assertEquals(0, windowFlags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		GLSurfaceView view = getField(engine, "glView");
		assertSame(engine.getSurfaceHolder(), view.getHolder());
		// The view is among the holder's callbacks, so changes to the engine's surface reach
		// GLSurfaceView and its GL thread.
		assertTrue(((List<?>) getField(engine.getSurfaceHolder(), "mCallbacks")).contains(view));
		assertEquals(2, (int) getField(view, "mEGLContextClientVersion"));
		assertSame(engine.renderer, getField(view, "mRenderer"));
		assertTrue(tickPending());
	}

	@Test
	public void launcherOffsetsPanTheCamera() {
		start((GlWallpaperEngine) service.onCreateEngine());

		// An xOffsetStep of 0.25 means five launcher pages, and an xOffset of 0.25 is the second
		// of them.
		engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, -270, 0);

		// The camera looks from x = 2·(2·0.25 − 1) = −1, which the view matrix moves to 0.
		assertEquals(1f, engine.renderer.cameraMatrix[12], 1e-6f);
		// Later ticks leave the camera to the launcher.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(1f, engine.renderer.cameraMatrix[12], 1e-6f);
	}

	@Test
	public void launcherPatternsThatMeanNoPagesLeaveTouchScrollingInCharge() {
		start((GlWallpaperEngine) service.onCreateEngine());
		// Each row holds xOffset, yOffset, xOffsetStep, yOffsetStep and xPixelOffset: all zero,
		// negative steps, and a half offset with a pixel offset of 0.
		float[][] ignored = { { 0, 0, 0, 0, 0 }, { .5f, .5f, -1, -1, 77 }, { .5f, .5f, .125f, 0, 0 } };

		for (float[] offsets : ignored) {
			// Each round first puts a real launcher page in charge, to check that the pattern
			// after it hands scrolling back to touches.
			engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, -270, 0);
			engine.onOffsetsChanged(offsets[0], offsets[1], offsets[2], offsets[3], (int) offsets[4], 0);
			swipe(600, 500);
			// The camera still follows scrollPosition, looking from x = 2·(2p − 1) moved to 0, and
			// the swipe has moved it off the middle.
			assertEquals(-2f * (2 * engine.renderer.scrollPosition - 1), engine.renderer.cameraMatrix[12], 1e-6f);
			assertNotEquals(0.5f, engine.renderer.scrollPosition, 0.01f);
		}
	}

	@Test
	public void swipeMovesTheTargetOneSliceAndTicksEaseTowardIt() {
		start((GlWallpaperEngine) service.onCreateEngine());
		WallpaperRenderer renderer = engine.renderer;

		// The target moves one slice to 3 of the slices 0..4, which is scroll 3/4 = 0.75.
		swipe(800, 640); // 160 px is more than a ninth of 1080
		assertEquals(3f, renderer.targetScroll, 0);
		float afterDrag = renderer.scrollPosition;

		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		// One 20 ms tick closes a tenth of the gap: if the drag left scroll at 0.6, the tick gives
		// 0.6 + 0.15/10 = 0.615.
		assertEquals(afterDrag + (0.75f - afterDrag) / 10, renderer.scrollPosition, 1e-6f);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(0.75f, renderer.scrollPosition, 0.01f);

		swipe(500, 450); // 50 px is less than a ninth
		assertEquals(3f, renderer.targetScroll, 0);
		for (int i = 0; i < 4; i++) {
			// Rightward drags lower the target; three of them reach 0 from 3, and the fourth shows
			// the clamp.
			swipe(200, 800);
		}
		assertEquals("the target stops at the first slice", 0f, renderer.targetScroll, 0);
		for (int i = 0; i < 5; i++) {
			// Four leftward drags reach 4 from 0, and the fifth shows the clamp.
			swipe(800, 200);
		}
		assertEquals("the target stops at the last slice", 4f, renderer.targetScroll, 0);
	}

	private void swipe(float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		// Down, move and up share one time stamp and y = 900, so only the x distance decides the
		// step.
		engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 900, 0));
		engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, 900, 0));
		engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 900, 0));
	}

	@Test
	public void hidingStopsTheFrameLoopAndShowingStartsItAgain() {
		startNotPreview();
		engine.onVisibilityChanged(false);
		assertFalse(tickPending());

		engine.onVisibilityChanged(true);
		assertTrue(tickPending());
		assertEquals("the scene changed less than an hour ago", 1, (int) getField(engine.renderer, "sceneIndex"));

		// Backdating the last change by 61 minutes makes the next showing move on to the following
		// scene.
		setField(engine.renderer, "lastChangeTime", System.currentTimeMillis() - 61 * 60 * 1000);
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		assertEquals(2, (int) getField(engine.renderer, "sceneIndex"));
		assertTrue("the third scene drifts right", ((ParticleSystem) getField(engine.renderer, "particles")).velocity[0] > 0);
	}

	@Test
	public void destroyingStopsTheLoopAndEndsTheGlThread() {
		start((GlWallpaperEngine) service.onCreateEngine());
		// The GL thread is read from the view so the test can show that destroying the engine
		// really ends it.
		Thread glThread = getField(getField(engine, "glView"), "mGLThread");
		assertTrue(glThread.isAlive());

		engine.onDestroy();

		assertFalse(tickPending());
		assertFalse(glThread.isAlive());
	}
}
