/*
 * Robolectric tests of launching the app. SplashActivity checks connectivity, fetches the feeds
 * that ServedFeeds serves, merges them and hands the result to ListCollection, or shows a dialog
 * when no network is connected. Further tests check that the notifyUpdates preference decides
 * whether the splash starts or stops CheckFeedUpdates. Each buildActivity(...).setup() drives the
 * full lifecycle, and the tests read the started intent or dialog straight after it.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.parser.RSSFeed;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Rule
	public ServedFeeds feeds = new ServedFeeds();
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void splashMergesFeedsInOrderSkipsAFailedOneAndListShowsThem() throws Exception {
		// Only two of the three hosts get a file, so the other fetch fails. The merge must still
		// keep the remaining items, with the first feed's items first.
		feeds.write("www.thedailystar.net", 1, "Star one", "Star two");
		feeds.write("www.dhakamirror.com", 1, "Mirror one");

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ListCollection.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		RSSFeed merged = (RSSFeed) next.getSerializableExtra("feed0");
		// Three items: the first feed's two in their own order, then the one from the other feed.
		// Indexes 1 and 2 check that order.
		assertEquals(3, merged.getItemCount());
		assertEquals("Star two", merged.getItem(1).getTitle());
		assertEquals("Mirror one", merged.getItem(2).getTitle());

		ListCollection list = Robolectric.buildActivity(ListCollection.class, next).setup().get();
		// ListCollection sets the ListView itself as content, so it is the first child of the
		// content frame.
		ListView rows = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(3, rows.getChildCount());
		assertEquals("Star one", ((TextView) rows.getChildAt(0)).getText().toString());
		assertEquals("Mirror one", ((TextView) rows.getChildAt(2)).getText().toString());

		// RoboMenu lets the test call the menu callbacks directly. The Settings title comes from
		// R.string.title_settings.
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		assertEquals("Settings", menu.getItem(0).getTitle().toString());
		list.onOptionsItemSelected(menu.getItem(0));
		assertEquals(Settings.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noNetworkShowsDialogWhoseExitClosesTheApp() {
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// With no info for either network type, the splash must treat the device as offline.
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unable to reach server, \nplease check your internet connectivity.",
				shadowOf(dialog).getMessage().toString());
		assertEquals("Bangladesh News", shadowOf(dialog).getTitle().toString());
		// The positive button is the exit. Idling runs its click handler, which must finish the
		// splash.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void deviceWithOneNetworkTypeLoadsWhenItIsConnectedElseShowsTheDialog() {
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Only the wifi info is removed, so loading must still go ahead: a missing type alone must
		// not count as offline.
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		SplashActivity phone = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(ListCollection.class.getName(), shadowOf(phone).getNextStartedActivity().getComponent().getClassName());

		// Now mobile is gone and wifi exists but is disconnected, so neither type is connected and
		// the dialog must show.
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void splashStartsUpdateCheckOnlyWhenNotifyUpdatesIsYes() {
		// commit writes at once, so the splash built next reads the new value.
		app.getSharedPreferences("Bangladesh News", Context.MODE_PRIVATE).edit().putString("notifyUpdates", "Yes").commit();
		SplashActivity yes = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(CheckFeedUpdates.class.getName(), shadowOf(yes).getNextStartedService().getComponent().getClassName());

		app.getSharedPreferences("Bangladesh News", Context.MODE_PRIVATE).edit().putString("notifyUpdates", "No").commit();
		SplashActivity no = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// With No, nothing is started, and the update check is stopped instead.
		assertEquals(null, shadowOf(no).getNextStartedService());
		assertEquals(CheckFeedUpdates.class.getName(), shadowOf(no).getNextStoppedService().getComponent().getClassName());
	}
}
