/*
 * Robolectric tests of the CheckFeedUpdates service, using feeds served from a temporary folder by
 * the ServedFeeds rule. Each test starts the service through run() and idles the main looper so
 * that posted task results take effect. It then reads the outcome from the app's SQLite row, the
 * shadow notification manager and the shadow alarm manager. The last check time lives in row 1 of
 * mainTable in myDatabase2.db as text, and the second test rewinds it so that feed items count as
 * new.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import freefallapps.bangladesh.news.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CheckFeedUpdatesTest {

	@Rule
	public ServedFeeds feeds = new ServedFeeds();
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Matches the text form the service stores, so storedTime can parse it back. With no locale or
	 * zone given, both sides use the defaults.
	 */
	private final SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private CheckFeedUpdates run() {
		CheckFeedUpdates service = Robolectric.buildService(CheckFeedUpdates.class).create().startCommand(0, 1).get();
		// Idling runs what the inline fetch tasks posted to the main looper; until then nothing is
		// stored or notified.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	private long storedTime() throws Exception {
		SQLiteDatabase db = app.openOrCreateDatabase("myDatabase2.db", Context.MODE_PRIVATE, null);
		// The test fails if row 1 is absent. The stored text keeps only whole seconds, which the
		// 2000 ms margins below allow for.
		try (Cursor row = db.query("mainTable", new String[] {"lastchecked"}, "_id = ?", new String[] {"1"}, null, null, null)) {
			assertTrue(row.moveToFirst());
			return stored.parse(row.getString(0)).getTime();
		} finally {
			db.close();
		}
	}

	private Notification notification() {
		// The service is expected to post under id 1; null means no notification was posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void firstRunStoresRowPostsNothingForOlderPostsAndSetsDailyAlarm() throws Exception {
		// Every item is 2 to 4 hours old, older than the time a first run stores, so no
		// notification is expected.
		feeds.write("www.thedailystar.net", 2, "Old news");
		feeds.write("newsfrombangladesh.net", 3, "Older news");
		feeds.write("www.dhakamirror.com", 4, "Oldest news");
		long start = System.currentTimeMillis();

		CheckFeedUpdates service = run();

		assertTrue(Math.abs(storedTime() - start) < 2000);
		assertNull(notification());
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The next check must fall one day after start: 24 * HOUR is 86,400,000 ms, within a two
		// second margin.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - start - 24 * ServedFeeds.HOUR) < 2000);
		assertEquals(CheckFeedUpdates.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void newerPostInLaterFeedIsNotifiedAndMovesStoredTime() throws Exception {
		// The first run creates the table and row that the update below rewinds.
		run();
		SQLiteDatabase db = app.openOrCreateDatabase("myDatabase2.db", Context.MODE_PRIVATE, null);
		ContentValues older = new ContentValues();
		// Moves the last check back 48 hours, so only items newer than that count as new.
		older.put("lastchecked", stored.format(new Date(System.currentTimeMillis() - 48 * ServedFeeds.HOUR)));
		db.update("mainTable", older, "_id = ?", new String[] {"1"});
		db.close();
		// Traced: the first feed's item is 72 hours old, before the check, so it is not new. The
		// second feed's first item is 24 hours old and newer, so its title must be notified. The
		// third feed must not be fetched.
		feeds.write("www.thedailystar.net", 72, "Before the check");
		feeds.write("newsfrombangladesh.net", 24, "Election results in", "Older");
		feeds.write("www.dhakamirror.com", 1, "Not reached");
		long start = System.currentTimeMillis();
		AtomicInteger backgroundFetches = new AtomicInteger();
		// Replaces the inline executor set by ServedFeeds with one that still runs each task
		// inline but also counts it.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			backgroundFetches.incrementAndGet();
			task.run();
		});

		run();

		Notification posted = notification();
		assertEquals("New content available.", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Election results in", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.logo, posted.getSmallIcon().getResId());
		assertEquals(SplashActivity.class.getName(),
				shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(Math.abs(storedTime() - start) < 2000);
		// Two fetches, not three: the service must stop after the first feed that has a newer
		// post.
		assertEquals(2, backgroundFetches.get());
	}

	@Test
	public void bootBroadcastStartsTheCheck() {
		// The boot broadcast must reach the app's receiver, which is expected to start the
		// service; idling delivers it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CheckFeedUpdates.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}
