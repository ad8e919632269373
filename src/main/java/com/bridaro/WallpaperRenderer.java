/*
 * Renders a scrolling wallpaper: first a background quad with its own shader program, then a list
 * of Drawable layers ending with a particle system, which share a second program through static
 * fields. On the GL thread, surface callbacks load preferences into the layers and compile the
 * shaders, and onDrawFrame draws them. A Handler-driven tick, rescheduled every 1000/fps ms while
 * running, eases the scroll toward a target slice and advances the layers once frames are being
 * drawn. Touches, launcher offsets and preference changes feed scrollPosition, targetScroll and a
 * settingsChanged flag.
 */
package com.bridaro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WallpaperRenderer implements
		SharedPreferences.OnSharedPreferenceChangeListener, GLSurfaceView.Renderer {

	/**
	 * True once easing has come within 0.01 of the target, or while a finger is down; tick then
	 * stops moving scrollPosition.
	 */
	private boolean scrollSettled;
	/**
	 * True while launcher offsets drive the camera through updateManualScroll; tick and drags then
	 * change scrollPosition without applying it.
	 */
	private boolean manualScroll;
	private Display display;
	public int screenWidth = 0;
	public int screenHeight = 0;
	private boolean settingsChanged = false;
	private boolean initialized = false;
	float lastTouchX = -1.0f;
	private boolean running = true;

	float[] cameraMatrix = new float[16];
	/**
	 * Scroll in 0..1, where 0.5 centres the camera; setScroll maps it to camera x.
	 */
	float scrollPosition = 0.5f;

	private List<Drawable> layers;

	private int backgroundTexture;
	private int imageWidth;
	private int imageHeight;
	private float offsetScale;
	/**
	 * Camera x runs from -cameraRange to +cameraRange across the scroll range.
	 */
	private float cameraRange = 2.0f;
	private float offsetY;
	private float viewOffset;
	private float scaleX;
	private float scaleY;
	/**
	 * Set by each drawn frame and cleared when hidden, so tick advances the layers only while
	 * frames are being rendered.
	 */
	private boolean frameRequested;

	private int fps = 50;
	/**
	 * One hour; setActive advances the scene when the wallpaper becomes visible after this long.
	 */
	private long sceneIntervalMs = 60 * 60 * 1000;

	/**
	 * Static so Particle and ParticleSystem can read the shared program and locations; initGl
	 * reassigns them.
	 */
	public static int program;
	public static int mvpLocation;
	public static int textureLocation;
	public static int colorLocation;
	public static int positionLocation;
	public static int texCoordLocation;
	public static float heightOverWidth;

	int bgProgram;
	int bgTextureLocation;
	int brightnessLocation;
	int scaleLocation;
	int offsetLocation;
	int bgPositionLocation;
	int bgTexCoordLocation;

	/**
	 * A quad shared by the background and the particles, filled in loadSettings.
	 */
	public static FloatBuffer vertexBuffer;
	public static FloatBuffer texCoordBuffer;

	Context context;

	/**
	 * targetScroll / sliceCount gives the eased target, so targets 0 to 4 map to 0, 0.25, 0.5,
	 * 0.75 and 1.
	 */
	final int sliceCount = 4;

	private int sceneCount = 3;
	private int sceneIndex = 1;
	private long lastChangeTime;
	/**
	 * The background's scaleX; the remaining 1 - fillFactor becomes the horizontal range the
	 * background slides over.
	 */
	private float fillFactor = 0.9090909f;
	float touchDownX;
	private float particleSpeed;
	private float speedScale = 1f;
	private int backgroundResId = R.drawable.bg1;

	private ParticleSystem particles;

	private final Runnable frameCallback = new FrameTick(this);
	/**
	 * Built without a Looper argument, so tick runs on the thread that constructed the renderer.
	 */
	private final Handler handler = new Handler();
	// base for the particle spawn interval in ticks
	private final int refreshRate = 5;
	/**
	 * Counted in slices; 2 of 4 starts at scroll 0.5, matching scrollPosition.
	 */
	public float targetScroll = 2;

	public WallpaperRenderer(Context context) {
		this.context = context;
	}

	/**
	 * Every speed factor is 1, so scenes differ only in emission angle, and the spawn rate is
	 * (int)(5 / 1 / 1) = 5. sceneIndex must be 0 to 2 to index these arrays, and sceneCount keeps
	 * it there.
	 */
	private void applyParams(int sceneIndex) {
		android.util.Log.d("Exception", "applyParams(" + sceneIndex + ")");
		float[] speeds = { 1, 1, 1 };
		float[] angles = { (float) (-Math.PI / 2), (float) (-3 * Math.PI / 4),
				(float) (-Math.PI / 4) };
		particles.setEmission(.01f * particleSpeed * speeds[sceneIndex],
				angles[sceneIndex], (int) (refreshRate / speedScale
						/ speeds[sceneIndex]));
	}

	/**
	 * Rebuilds the particle system and every layer from preferences. It is synchronized with
	 * drawFrame and tick, which both iterate over the layers.
	 */
	private synchronized void loadSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.registerOnSharedPreferenceChangeListener(this);

		ColorScheme colorScheme;
		try {
			// The stored string must parse to 0, 1 or 2; a non-number falls back to FIRST.
			colorScheme = ColorScheme.values()[Integer
					.parseInt(prefs.getString("color_scheme", "0")) ];
		} catch (NumberFormatException e) {
			colorScheme = ColorScheme.FIRST;
		}

		int particleSet;
		try {
			// This value becomes ParticleSystem's particle set, which selects its textures.
			particleSet = Integer.parseInt(prefs.getString("particles", "0"));
		} catch (NumberFormatException e) {
			particleSet = 0;
		}

		try {
			this.particleSpeed = Float.parseFloat(prefs.getString(
					"speed_of_particles", "1"));
		} catch (NumberFormatException e) {
			this.particleSpeed = 1.0f;
		}

		// A fresh system drops every existing particle. updateProjection must follow, because it
		// sets the new system's projection, spread and speed range.
		particles = new ParticleSystem(context, particleSet);
		updateProjection();

		// Before any surface size is known, the display size is used instead.
		if (screenWidth == 0 || screenHeight == 0) {
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			display = windowManager.getDefaultDisplay();

			if (screenWidth == 0) {
				screenWidth = display.getWidth();
			}
			if (screenHeight == 0) {
				screenHeight = display.getHeight();
			}
		}
		this.speedScale = 1.0f;
		lastChangeTime = Calendar.getInstance().getTimeInMillis();
		applyParams(sceneIndex);

		// GL reads these buffers outside the Java heap, so they are direct and in native byte
		// order.
		ByteBuffer vertexBytes = ByteBuffer.allocateDirect(4 * 6 * 2);
		vertexBytes.order(ByteOrder.nativeOrder());
		vertexBuffer = vertexBytes.asFloatBuffer();

		ByteBuffer texCoordBytes = ByteBuffer.allocateDirect(4 * 4 * 2);
		texCoordBytes.order(ByteOrder.nativeOrder());
		texCoordBuffer = texCoordBytes.asFloatBuffer();

		float[] coords = new float[] { 0.5f, -0.5f, 0.5f, 0.5f, -0.5f, -0.5f,
				-0.5f, 0.5f };

		// Doubling gives corners (1,-1), (1,1), (-1,-1) and (-1,1), which fill clip space as a
		// triangle strip. Adding 0.5 instead gives texture corners in 0..1, e.g. (0.5,-0.5)
		// becomes (1,0).
		for (int n = 0; n < 4; n++) {
			for (int i = 0; i < 2; i++) {
				vertexBuffer.put(coords[n * 2 + i] * 2);
				texCoordBuffer.put(coords[n * 2 + i] + 0.5f);
			}
		}

		// Rewound so GL reads from the first float.
		vertexBuffer.position(0);
		texCoordBuffer.position(0);

		Matrix.setLookAtM(cameraMatrix, 0, 0, 0, 0, 0, 0, -1, 0, 1, 0);
		particles.setViewMatrix(cameraMatrix);

		layers = new LinkedList<>();

		switch (colorScheme) {
		case FIRST:
			backgroundResId = R.drawable.bg1;

			layers.add(new TextureLayer(this, R.drawable.tank1, 0.3f, 0.8f));

			break;
		case SECOND:
			backgroundResId = R.drawable.bg2;

			layers.add(new TextureLayer(this, R.drawable.building2, .15f, 1, 1));
			layers.add(new TextureLayer(this, R.drawable.tank2, 0.3f, 0.7f, 2));
			layers.add(new TextureLayer(this, R.drawable.zabor2, 0.5f, 0.9f));

			break;
		case THIRD:
			backgroundResId = R.drawable.bg3;

			layers.add(new TextureLayer(this, R.drawable.tank3, .3f, 0.7f, 2));
			layers.add(new TextureLayer(this, R.drawable.ogon3, .5f, 0.8f));

			break;
		}

		// Particles go last, so they are drawn over the textured layers and also receive update
		// and setOffset through this list.
		layers.add(particles);

		// Set before setScroll so the camera is forwarded to the new layers.
		initialized = true;

		setScroll(scrollPosition);

	}

	/**
	 * Must run on the GL thread with a current context. It compiles both programs, looks up their
	 * locations and loads every texture.
	 */
	private void initGl() {
		GLES20.glViewport(0, 0, screenWidth, screenHeight);
		GLES20.glDisable(GL10.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GL10.GL_LEQUAL);
		GLES20.glDisable(GL10.GL_DITHER);
		GLES20.glClearColor(0f, 0f, 0f, 1);
		GLES20.glEnable(GL10.GL_TEXTURE_2D);
		GLES20.glEnable(GL10.GL_BLEND);
		GLES20.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glFrontFace(GL10.GL_CCW);

		int vertexShader = GlHelper.compileShader(GLES20.GL_VERTEX_SHADER,
				GlHelper.readRawResource(context, R.raw.vertex_shader_light));
		int fragmentShader = GlHelper.compileShader(
				GLES20.GL_FRAGMENT_SHADER, GlHelper.readRawResource(context,
						R.raw.fragment_shader_light));

		program = GlHelper.createProgram(vertexShader, fragmentShader,
				new String[] { "a_Position", "a_Color", "a_TexCoord" });
		mvpLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		textureLocation = GLES20.glGetUniformLocation(program, "u_Texture");
		colorLocation = GLES20.glGetUniformLocation(program, "u_Color");
		positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
		texCoordLocation = GLES20.glGetAttribLocation(program, "a_TexCoord");

		int bgVertexShader = GlHelper.compileShader(GLES20.GL_VERTEX_SHADER,
				GlHelper.readRawResource(context, R.raw.vertex_shader_tex));
		int bgFragmentShader = GlHelper.compileShader(
				GLES20.GL_FRAGMENT_SHADER,
				GlHelper.readRawResource(context, R.raw.fragment_shader_tex));
		bgProgram = GlHelper.createProgram(bgVertexShader, bgFragmentShader,
				new String[] { "a_Position", "a_TexCoord" });
		bgTextureLocation = GLES20.glGetUniformLocation(bgProgram, "u_Texture");
		brightnessLocation = GLES20.glGetUniformLocation(bgProgram,
				"u_Brightness");
		scaleLocation = GLES20.glGetUniformLocation(bgProgram, "u_Scale");
		offsetLocation = GLES20.glGetUniformLocation(bgProgram, "u_Offset");
		bgPositionLocation = GLES20.glGetAttribLocation(bgProgram, "a_Position");
		bgTexCoordLocation = GLES20.glGetAttribLocation(bgProgram, "a_TexCoord");

		backgroundTexture = GlHelper.loadTexture(context, backgroundResId,
				GL10.GL_CLAMP_TO_EDGE, GL10.GL_LINEAR);

		// inJustDecodeBounds reads only the bitmap size; these bounds feed the scale worked out in
		// onSurfaceChanged.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), backgroundResId,
				options);
		imageHeight = options.outHeight;
		imageWidth = options.outWidth;

		particles.load();

		for (Drawable drawable : layers) {
			drawable.load();
		}
	}

	private synchronized void drawFrame() {
		GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		GLES20.glUseProgram(bgProgram);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backgroundTexture);
		GLES20.glVertexAttribPointer(bgTexCoordLocation, 2, GL10.GL_FLOAT,
				false, 0, texCoordBuffer);
		GLES20.glEnableVertexAttribArray(bgTexCoordLocation);

		GLES20.glVertexAttribPointer(bgPositionLocation, 2, GL10.GL_FLOAT,
				false, 0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(bgPositionLocation);

		GLES20.glUniform1i(bgTextureLocation, 0);
		GLES20.glUniform1f(brightnessLocation, 1.0f);
		GLES20.glUniform2f(scaleLocation, scaleX, scaleY);
		// The horizontal offset is viewOffset × (1 - fillFactor); for example, scroll 0.5 gives
		// about 0.045.
		GLES20.glUniform2f(offsetLocation, viewOffset * offsetScale, offsetY);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		for (Drawable drawable : layers) {
			drawable.draw();
		}

		// A preference change only sets the flag; reloading and recompiling happen here, where the
		// GL context is current.
		if (settingsChanged) {
			settingsChanged = false;
			loadSettings();

			try {
				initGl();
			} catch (Exception e) {
				android.util.Log.d("Exception", e.getMessage(), e);
			}
		}
	}

	final synchronized void tick() {
		// Ease scrollPosition toward the selected slice
		if (!scrollSettled) {
			// Each tick closes a tenth of the gap. Easing from 0.5 to target 3 (0.75) takes 31
			// ticks, since 0.25 × 0.9^31 < 0.01, which is about 0.62 s at 20 ms per tick.
			scrollPosition += (targetScroll / sliceCount - scrollPosition) / 10;

			if (!manualScroll) {
				setScroll(scrollPosition);
			}

			if (Math.abs(targetScroll / sliceCount - scrollPosition) < 0.01)
				scrollSettled = true;
		}
		if (frameRequested) {
			for (Drawable drawable : layers) {
				drawable.update();
			}
		}

		// Clearing first keeps at most one pending callback when tick is also called directly.
		handler.removeCallbacks(frameCallback);

		if (running) {
			// 1000 / 50 fps gives a 20 ms delay.
			handler.postDelayed(frameCallback, (long) (1000f / fps));
		}
	}

	private synchronized void updateProjection() {
		// The frustum spans ±aspect in x and ±1 in y, with near plane 1 and far plane 10. It is
		// written into cameraMatrix and copied out before setScroll reuses that array for the
		// view.
		float aspectRatio = screenWidth / (float) screenHeight;
		Matrix.frustumM(cameraMatrix, 0, -aspectRatio, aspectRatio, -1f, 1f,
				1f, 10f);

		particles.setProjectionMatrix(cameraMatrix);
		particles.setSpread(aspectRatio);
		// This range becomes the depth band of spawned particles.
		particles.setSpeedRange(2.0f, 10.0f);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(frameCallback);
	}

	public synchronized void setScroll(float value) {
		// Example: value 0.25 gives cameraX = 2 × (0.5 - 1) = -1, and the camera looks down -z
		// from there.
		float cameraX = cameraRange * (2 * value - 1);
		Matrix.setLookAtM(cameraMatrix, 0, cameraX, 0, 0, cameraX, 0, -1, 0,
				1, 0);

		this.viewOffset = value;

		// The layers and particles exist only after loadSettings.
		if (initialized) {
			particles.setViewMatrix(cameraMatrix);
			particles.setCenterX(cameraX);

			for (Drawable drawable : layers) {
				drawable.setOffset(value);
			}
		}
	}

	public void updateManualScroll(float x, float y, float stepX, float stepY,
			int pixelX, int pixelY) {
		// Any nonzero argument counts as launcher scrolling; all zeros leave touch easing in
		// charge.
		manualScroll = !(x == 0 && y == 0 && stepX == 0 && stepY == 0
				&& pixelX == 0 && pixelY == 0);

		// These two exact value combinations also count as no launcher scrolling.
		if (x == .5f && y == .5f && stepX == -1 && stepY == -1 && pixelY == 0) {
			manualScroll = false;
		}

		if (x == .5f && y == .5f && stepX == 0.125f && stepY == 0.0
				&& pixelX == 0 && pixelY == 0) {
			manualScroll = false;
		}

		if (manualScroll) {
			setScroll(x);
		}
	}

	public void handleTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scrollSettled = true;
			touchDownX = event.getX();
			lastTouchX = event.getX();
			break;

		case MotionEvent.ACTION_MOVE:
			// Dragging a full screen width moves the scroll by 0.2, and dragging left moves it
			// right.
			scrollPosition += (lastTouchX - event.getX()) / screenWidth / 5;
			if (scrollPosition > 1)
				scrollPosition = 1;
			if (scrollPosition < 0)
				scrollPosition = 0;
			if (!manualScroll)
				setScroll(scrollPosition);
			lastTouchX = event.getX();
			break;

		case MotionEvent.ACTION_UP:
			scrollSettled = false;
			// A swipe longer than a ninth of the width, e.g. 120 px on a 1080 px screen, steps the
			// target one slice. A shorter one lets easing pull back to the current target.
			if (Math.abs(touchDownX - event.getX()) > screenWidth / 9.0f)
				moveScrollTarget(touchDownX > event.getX());
			break;
		}
	}

	public void setActive(boolean active) {
		running = active;

		if (active) {
			if (initialized) {
				long now = Calendar.getInstance().getTimeInMillis();
				// Scenes advance 1 → 2 → 0 → 1, at most once per visibility change and only after
				// an hour.
				if (now > lastChangeTime + sceneIntervalMs) {
					lastChangeTime = now;
					sceneIndex = (sceneIndex + 1) % sceneCount;
					applyParams(sceneIndex);
				}

				// Restarts the tick loop that was cancelled while hidden.
				tick();
			}
		} else {
			// Layers stop updating until the next frame is drawn.
			frameRequested = false;
			handler.removeCallbacks(frameCallback);
		}
	}

	public void moveScrollTarget(boolean forward) {
		targetScroll += (forward ? 1 : -1);
		// The upper bound sliceCount keeps the target at scroll position 1 at most.
		if (targetScroll > sliceCount)
			targetScroll = sliceCount;
		else if (targetScroll < 0)
			targetScroll = 0;
	}

	@Override
	public void onDrawFrame(GL10 gl10) {
		// Lets tick start updating the layers once rendering has begun.
		frameRequested = true;

		try {
			drawFrame();
		} catch (Exception exception) {
			// A failed frame rebuilds the programs and textures.
			initGl();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// GL work is deferred to the next drawFrame.
		settingsChanged = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glViewport(0, 0, width, height);

		heightOverWidth = height / (float) width;

		screenWidth = width;
		screenHeight = height;

		scaleX = fillFactor;
		// Example: a 1080x1920 surface and a 2000x1000 image give scaleY ≈ 0.909 × 1.778 × 2 ≈
		// 3.23. scaleY then clamps to 1, scaleX becomes 1080/1920 × 1000/2000 ≈ 0.28, and offsetY
		// is 0.
		scaleY = fillFactor * height / width * imageWidth / imageHeight;

		if (scaleY > 1) {
			scaleY = 1;
			scaleX = (float) width / height * imageHeight / imageWidth;
		}

		offsetScale = (1 - fillFactor);
		offsetY = ((1 - scaleY) / 2);

		// Order matters: projection and size come first, then loadSettings rebuilds the particles
		// and layers, then initGl loads their textures.
		updateProjection();
		loadSettings();
		initGl();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// The first creation loads settings and starts the tick loop. initGl runs on every
		// creation, because a new context holds none of the earlier programs or textures.
		if (!initialized) {
			loadSettings();
			tick();
		}

		initGl();
	}
}
