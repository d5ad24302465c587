/*
 * Drives the launch path once with feeds read from stubs/feeds. It polls the main looper until the
 * splash starts the list screen, then builds ListCollection from that intent and prints its rows.
 * The server is stopped in finally, so the proxy properties are cleared even if setup throws.
 */
package app.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.FeedServer;

/**
 * Starts the app under Robolectric, its host here, with the feed stand-in serving stubs/feeds, and
 * prints the rows of the news list. Not a test: run it with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		FeedServer feeds = FeedServer.start(new File("stubs/feeds"));
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			Intent next = null;
			// Nothing here makes the fetch tasks run inline, so this polls every 50 ms for up to
			// 600 tries, about 30 seconds. If no activity starts, next stays null.
			for (int i = 0; i < 600 && next == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(splash).getNextStartedActivity();
			}
			ListCollection list = Robolectric.buildActivity(ListCollection.class, next).setup().get();
			ListView rows = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
			System.out.println("News list, " + rows.getCount() + " rows:");
			for (int i = 0; i < rows.getCount(); i++) {
				System.out.println("  " + rows.getItemAtPosition(i));
			}
		} finally {
			feeds.stop();
		}
	}
}
