/*
 * Robolectric tests of the Settings screen. They cover its action bar and the chkNotify box that
 * mirrors the notifyUpdates preference in the app's preferences file. They also cover what ticking
 * and unticking the box do to that preference, the toast and the update-check alarm. The
 * preference is stored as the text Yes or No, not as a boolean.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v7.app.ActionBar;
import android.widget.CheckBox;

import freefallapps.bangladesh.news.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("Bangladesh News", Context.MODE_PRIVATE);

	@Test
	public void opensWithActionBarAndStoredSettingAndUpFinishes() {
		// Yes is stored before the screen opens, so the box must start ticked.
		prefs.edit().putString("notifyUpdates", "Yes").commit();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();

		ActionBar bar = settings.getSupportActionBar();
		assertEquals("Settings", bar.getTitle().toString());
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertTrue(((CheckBox) settings.findViewById(R.id.chkNotify)).isChecked());

		// The home id is the Up arrow, and selecting it must finish the activity.
		settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void tickingStoresYesAndUntickingStoresNoAndCancelsTheCheckAlarm() {
		// With no network info, the service is started only so that it schedules its daily alarm,
		// which unticking must later cancel.
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		Robolectric.buildService(CheckFeedUpdates.class).create().startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertNotNull(alarms.peekNextScheduledAlarm());

		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		CheckBox box = (CheckBox) settings.findViewById(R.id.chkNotify);
		// This test stores no notifyUpdates value, so the box starts unticked.
		assertFalse(box.isChecked());

		// Each click toggles the box, and its listener must write the preference and show the
		// toast at once.
		box.performClick();
		assertEquals("Yes", prefs.getString("notifyUpdates", null));
		assertEquals("Notifications enabled!", ShadowToast.getTextOfLatestToast());
		assertNotNull(alarms.peekNextScheduledAlarm());

		// The second click unticks the box, which must also remove the pending check alarm that
		// ticking left in place.
		box.performClick();
		assertEquals("No", prefs.getString("notifyUpdates", null));
		assertEquals("Notifications disabled!", ShadowToast.getTextOfLatestToast());
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
