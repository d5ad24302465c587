/*
 * Checks a fixed list of RSS feeds for a post newer than the stored time of the last check and,
 * when one is found, posts a notification that opens SplashActivity. onStartCommand loads or seeds
 * that time from a one-row SQLite table, starts AsyncLoadXMLFeed when Wi-Fi or mobile data is
 * connected, and schedules this service again a day ahead. The task calls getLastPostDateSAX for
 * feed j, and its onPostExecute either calls postNotification or moves on to the next feed. The
 * service and its task share the feed index, the last-check date, the newest post's date and
 * title, the database and the cursor as fields.
 */
package app.core;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.support.v4.app.NotificationCompat;

import app.parser.SAXStandard;

import freefallapps.bangladesh.news.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class CheckFeedUpdates extends Service {

	/**
	 * Cursor over mainTable, opened in onStartCommand and closed in postNotification.
	 */
	Cursor allRows;
	SQLiteDatabase myDatabase;

	private static final String DATABASE_NAME = "myDatabase2.db";
	private static final String DATABASE_TABLE = "mainTable";
	/**
	 * Holds one row: an integer _ID and the time of the last check as text in dateFormat's
	 * pattern.
	 */
	private static final String DATABASE_CREATE =
			"create table if not exists " + DATABASE_TABLE + " ( "+BaseColumns._ID
			+" integer primary key,"+"lastchecked"+" text not null"
			+");";

	private String[] RSSFEEDURL = 
		{"http://www.thedailystar.net/frontpage/rss.xml",   
			"http://newsfrombangladesh.net/new/index.php?format=feed&type=rss",
			"http://www.dhakamirror.com/feed/"
		};	
	/**
	 * With three URLs, the task chain makes at most three checks per run.
	 */
	int count = RSSFEEDURL.length;      //Number of RSS Feeds

	Date lastpostdate;
	Date dtlastchecked;
	String lastposttitle;

	String strlastchecked="";
	long lastcheckedid = 0;
	/**
	 * Index into RSSFEEDURL of the feed being checked; it starts at 0 for each service instance
	 * and is advanced only in AsyncLoadXMLFeed.onPostExecute.
	 */
	int j=0;
	
	
	
	/**
	 * The same pattern both writes and parses lastchecked, so text stored by insert or update
	 * parses back on the next run.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		
		myDatabase = openOrCreateDatabase("myDatabase2.db", Context.MODE_PRIVATE,
				null);
		myDatabase.execSQL(DATABASE_CREATE);


		allRows = myDatabase.query(DATABASE_TABLE, null, null, null, null, null, null);
		if (allRows.moveToFirst())
		{
			lastcheckedid = allRows.getInt(0);
			strlastchecked = allRows.getString(1);
			try {
				// Text of another shape throws ParseException here and leaves dtlastchecked null.
				dtlastchecked = dateFormat.parse(strlastchecked);
			} 
			catch (ParseException e) {
				e.printStackTrace();
			}
		}
		else 
		{
			// On the first run the check time becomes now and row 1 is inserted, so only posts
			// newer than this moment can trigger a notification.
			Date date = new Date();
			Calendar cal = Calendar.getInstance();
			dtlastchecked = cal.getTime();

			ContentValues initialValue = new ContentValues();
			initialValue.put("lastchecked",dateFormat.format(date));
			initialValue.put(BaseColumns._ID, 1);

			myDatabase.insert(DATABASE_TABLE, null, initialValue);

		}



		try{
			ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			// A network counts only when it is available and fully CONNECTED; without one no feed
			// is read, but the next alarm below is still set.
			if ( (wifi != null && wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)  || (mobile != null && mobile.isAvailable() && mobile.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) )
			{
				new AsyncLoadXMLFeed().execute();
			}
		} catch(Exception e){	}

		AlarmManager alarm = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
		// Set the alarm here.
		Intent i = new Intent(this, CheckFeedUpdates.class);
		// Request code 0 with this explicit intent gives the same PendingIntent that Settings
		// rebuilds to cancel the check, so the two must stay alike.
		PendingIntent pending = PendingIntent.getService(this, 0,i, Intent.FLAG_ACTIVITY_NEW_TASK);
		Calendar cal = Calendar.getInstance();
		// next check in 24 hours
		cal.add(Calendar.SECOND, 24*60*60);
		
		
		// The delay is 24*60*60 = 86,400 seconds. RTC_WAKEUP fires at wall-clock time even while
		// the device sleeps, and set replaces any earlier alarm for a matching PendingIntent.
		alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);

		
		
		// The service stops right after starting the task, which keeps running in the process and
		// uses the fields above; START_NOT_STICKY leaves the next run to the alarm.
		stopSelf();
		return Service.START_NOT_STICKY;
	}




	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public IBinder onBind(Intent intent) {		
		return null;
	}


	/**
	 * Checks feed j in the background. Without a post newer than the last check, it starts a task
	 * for the next feed, so the feeds are gone through in order until one has one.
	 */
	private class AsyncLoadXMLFeed extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			getLastPostDateSAX();

			return null;
		}


		@Override
		protected void onPostExecute(Void result) {				

			super.onPostExecute(result);

			try {

				// Example: a last check at 08:00 and a newest post at 09:30 give true and a
				// notification. If either date is null, the call throws and the empty catch ends
				// the chain without trying another feed.
				if (dtlastchecked.before(lastpostdate))
				{
					postNotification();
				}
				else
				{
					j++;
					// The next feed is read in a task of its own, off the main thread; the chain
					// ends at the first notification, so at most one is posted per run.
					if (j<count)
					{
						new AsyncLoadXMLFeed().execute();
					}
				}
			}
			catch (Exception e) {

			}
		}
	}




	public Void getLastPostDateSAX()
	{
		URL url = null;
		try {
			// If the URL is malformed, url stays null and openStream below throws, which lands in
			// the catch.
			url = new URL(RSSFEEDURL[j]);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}



		SAXStandard myRSSHandler = new SAXStandard();
		try {

			SAXParserFactory mySAXParserFactory = SAXParserFactory.newInstance();
			mySAXParserFactory.setNamespaceAware(true);
			SAXParser mySAXParser = mySAXParserFactory.newSAXParser();
			XMLReader myXMLReader = mySAXParser.getXMLReader();
			myXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			myXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			myRSSHandler.setOnce(1);

			myXMLReader.setContentHandler(myRSSHandler);

			InputSource myInputSource = new InputSource(url.openStream());

			myXMLReader.parse(myInputSource);

		} catch (Exception e) {
			// Post date and title are assigned only on this path, so a parse that returns normally
			// leaves both fields as an earlier feed set them, or null.
			e.printStackTrace();

			// the handler stops the parse early; read what it collected
			lastpostdate = myRSSHandler.getLastPostDate();
			lastposttitle = myRSSHandler.getLastTitle();
		}		

		return null;
	}				



	public void postNotification()
	{
		Date date = new Date();

		ContentValues updatedValues = new ContentValues();
		// Saving now as the last check means the next run only notifies for posts after this
		// moment.
		updatedValues.put("lastchecked",dateFormat.format(date));
		String where = BaseColumns._ID+"="+lastcheckedid;
		myDatabase.update(DATABASE_TABLE, updatedValues, where, null);



		Bitmap largeicon = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
		// Scaled to 96 by 96 pixels for the large icon, without filtering.
		largeicon = Bitmap.createScaledBitmap(largeicon, 96, 96, false);

		
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.logo)
		.setLargeIcon(largeicon)
		.setAutoCancel(true)
		.setContentTitle("New content available.")
		.setContentText(lastposttitle);

		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(this, SplashActivity.class);
		
		// Tapping the notification relaunches SplashActivity, which loads all the feeds.
		PendingIntent resultPendingIntent =
				PendingIntent.getActivity(
						this,
						0,
						resultIntent,
						0
						);
		
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 1 is fixed, so a later notification replaces this one.
		mNotificationManager.notify(1, mBuilder.build());

		// The cursor and the database are closed after their last use in this run.
		allRows.close();
		myDatabase.close();
	}


}
