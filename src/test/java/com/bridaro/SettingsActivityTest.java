/*
 * Robolectric tests of the settings flow. The activity writes defaults for its three list
 * settings, a dialog choice is stored, and the done button finishes the activity. A running
 * renderer also picks up changed settings on its next frame without being rebuilt.
 */
package com.bridaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Test
	public void opensWithTheThreeSettingsStoresAChoiceAndDoneCloses() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// setup() brings the activity to resumed, and by then the three defaults are already in
		// the default shared preferences.
		assertEquals("0", prefs.getString("color_scheme", null));
		assertEquals("0", prefs.getString("particles", null));
		assertEquals("1", prefs.getString("speed_of_particles", null));

		ListView list = activity.findViewById(android.R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		// Clicking item 0 opens the colour scheme's choice dialog, and its item 2 stores "2".
		list.performItemClick(null, 0, 0);
		// A choice clicks the item, and the dialog then posts its own dismissal to a window that
		// has no frames here, so the test dismisses it.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(2);
		dialog.dismiss();
		// Idling the main looper runs the posted work, so the choice reaches the preferences
		// before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", prefs.getString("color_scheme", null));

		activity.findViewById(R.id.done_button).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aRunningWallpaperTakesAChangedSettingOnItsNextFrame() {
		MyWallpaperService service = Robolectric.setupService(MyWallpaperService.class);
		WallpaperRenderer renderer = (WallpaperRenderer) service.createRenderer();
		WallpaperServiceTest.drawFrames(renderer);

		// commit writes at once, so the very next frame sees all three new values.
		PreferenceManager.getDefaultSharedPreferences(service).edit().putString("color_scheme", "2")
				.putString("particles", "1").putString("speed_of_particles", "2").commit();
		renderer.onDrawFrame(null);

		WallpaperRendererTest.assertScene(renderer, R.drawable.bg3,
				new int[] { R.drawable.tank3, R.drawable.ogon3 }, R.drawable.s1);
		float[] velocity = ((ParticleSystem) getField(renderer, "particles")).velocity;
		// The velocity's length is the particle speed, which is 0.02 for the setting "2".
		assertEquals(0.02f, Math.hypot(velocity[0], velocity[1]), 1e-6f);
	}
}
