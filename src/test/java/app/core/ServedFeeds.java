/*
 * A JUnit rule that gives each test a temporary folder and serves the feed files written into it
 * over HTTP through FeedServer. It also makes AsyncTask work run on the calling thread. before
 * starts the server only after the folder exists. after stops the server, which also clears the
 * proxy properties, before the folder is deleted.
 */
package app.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.FeedServer;

/**
 * A folder of feed files that the stand-in serves during each test; the app's feed tasks run
 * inline, their results posted to the main looper.
 */
class ServedFeeds extends TemporaryFolder {

	/**
	 * One hour in milliseconds. The long literal keeps (hoursAgo + i) * HOUR in long arithmetic.
	 */
	static final long HOUR = 60 * 60 * 1000L;
	private FeedServer server;

	@Override
	protected void before() throws Throwable {
		super.before();
		// Runs every AsyncTask inline; results still go to the main looper, so tests idle it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = FeedServer.start(getRoot());
	}

	@Override
	protected void after() {
		server.stop();
		super.after();
	}

	/** One item per title, the first dated hoursAgo before now and each next one an hour older. */
	void write(String host, int hoursAgo, String... titles) throws IOException {
		// The US locale keeps day and month names in English whatever the default locale is.
		SimpleDateFormat pubDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		StringBuilder xml = new StringBuilder("<rss version=\"2.0\"><channel><title>" + host + "</title>");
		for (int i = 0; i < titles.length; i++) {
			// Example: hoursAgo 1 with two titles gives items 1 and 2 hours old.
			Date date = new Date(System.currentTimeMillis() - (hoursAgo + i) * HOUR);
			xml.append("<item><title>").append(titles[i]).append("</title><link>http://").append(host)
					.append('/').append(i).append("</link><pubDate>").append(pubDate.format(date))
					.append(" +0000</pubDate></item>");
		}
		xml.append("</channel></rss>");
		// The file is named after the host, the name FeedServer looks up from the Host header.
		// Writing the same host again replaces its feed.
		Files.write(new File(getRoot(), host + ".xml").toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
	}
}
