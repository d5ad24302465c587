/*
 * A launch screen that downloads and merges every configured RSS feed, then hands the combined
 * feed to ListCollection. onCreate first starts or stops CheckFeedUpdates according to the saved
 * notifyUpdates preference, then checks connectivity. Without a usable network it shows a dialog
 * whose Exit button finishes this activity. With a connection, AsyncLoadXMLFeed parses each URL in
 * turn in the background and adds every item to masterfeed; when it completes, masterfeed is
 * passed on in a Bundle and this activity finishes.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import app.parser.RSSFeed;
import app.parser.SAXStandard;

import freefallapps.bangladesh.news.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SplashActivity extends Activity {
	
    
    private String[] RSSFEEDURL = 
    	{
    	"http://www.thedailystar.net/frontpage/rss.xml",   
    	"http://newsfrombangladesh.net/new/index.php?format=feed&type=rss",
    	"http://www.dhakamirror.com/feed/"
        };	
	/**
	 * Three feeds: feed has one slot per URL, and masterfeed collects the items of all of them.
	 */
	private int count = RSSFEEDURL.length;		//Number of RSS Feeds
	private String RSSATOM = "SAX";		//Parse method
	private RSSFeed[] feed = new RSSFeed[count];					//RSS feeds
	private RSSFeed masterfeed = new RSSFeed();

	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.splash);
	        
	        
	        
	        SharedPreferences settings = 
	        getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
	    	// Each launch re-applies the setting; "Yes" runs a check now, and that check schedules
	    	// the next one.
	    	if (settings.getString("notifyUpdates", "No").equals("Yes"))
	    	{
	    		startService(new Intent(this, CheckFeedUpdates.class));
	    	}
	    	else
	    	{
	    		stopService(new Intent(this, CheckFeedUpdates.class));
	    	}
	    	
	    	
	        try{
			ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
			
			// Both lookups returning null means the device has neither network type. The dialog
			// can't be cancelled, so Exit, which finishes this activity, is the only way out.
			if (wifi == null && mobile == null) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
    			builder.setMessage("Unable to reach server, \nplease check your internet connectivity.")
    			       .setTitle(R.string.app_name)
    			       .setCancelable(false)
    			       .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
    			           public void onClick(DialogInterface dialog, int id) {
    			        	   finish();
    			           }
    			       }); 

    			AlertDialog alert = builder.create();
    			alert.show();
    		}
			
			
			else if ( (wifi != null && wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)  || (mobile != null && mobile.isAvailable() && mobile.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) ) 
			{
		        // Only a network that is available and CONNECTED starts loading; one that is
		        // present but not connected falls through to the same dialog below.
		        new AsyncLoadXMLFeed(this).execute();
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
    			builder.setMessage("Unable to reach server, \nplease check your internet connectivity.")
    			       .setTitle(R.string.app_name)
    			       .setCancelable(false)
    			       .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
    			           public void onClick(DialogInterface dialog, int id) {
    			        	   finish();
    			           }
    			       }); 

    			AlertDialog alert = builder.create();
    			alert.show();	 
			}
		} catch(Exception e1){	}
	 }
	 
	 
	 private class AsyncLoadXMLFeed extends AsyncTask<Void, Void, Void> {
			
			private Context context;
			
			public AsyncLoadXMLFeed(Context mContext)
			{
				this.context = mContext;
			}

			
			@Override
			protected Void doInBackground(Void... params) {
				URL rssUrl = null;
				// Feeds are fetched one after another, and each iteration's catches log and skip
				// only that feed, so the others still load.
				for (int j=0; j<count; j++) 
				{
			    	try {
						// == compares references, which holds here because RSSATOM is assigned the
						// same interned literal.
						if (RSSATOM == "SAX") 
						{
						rssUrl = new URL(RSSFEEDURL[j]);
		
				
						SAXParserFactory mySAXParserFactory = SAXParserFactory.newInstance();
						mySAXParserFactory.setNamespaceAware(true);
		

						SAXParser mySAXParser = mySAXParserFactory.newSAXParser();
	
	
						XMLReader myXMLReader = mySAXParser.getXMLReader();
						// External general and parameter entities are switched off, so the parser
						// does not load outside resources that the feed's document type declares.
						myXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						myXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
						SAXStandard myRSSHandler = new SAXStandard();
						
	      

						myXMLReader.setContentHandler(myRSSHandler);

						InputSource myInputSource = new InputSource(rssUrl.openStream());

						myXMLReader.parse(myInputSource);

						// Each feed's result is kept in feed[j] and tagged with its source URL
						// before its items are copied.
						feed[j] = myRSSHandler.getFeed();

						
						//Adding source link to each items  in the feed.
						feed[j].setFeedURL(RSSFEEDURL[j]);
						
						
						int itemcount = feed[j].getItemCount();
						// Items go to addItem in feed order: all of feed 0, then feed 1, then feed
						// 2.
						for (int l=0; l<itemcount; l++)
						{
						masterfeed.addItem(feed[j].getItem(l));
						}
				
						}	
							
					} 
			    	
			    	catch (MalformedURLException e) {
			    		e.printStackTrace();
			    	} catch (ParserConfigurationException e) {
			    		e.printStackTrace();
			    	} catch (SAXException e) {
			    		e.printStackTrace();
			    	} catch (IOException e) {
			    		e.printStackTrace();
			    	} 
				}
			    	
				return null;
			}
			

			@Override
			protected void onPostExecute(Void result) {				

				super.onPostExecute(result);

		        Bundle bundle = new Bundle();
		    	// The merged feed goes to ListCollection as a Serializable extra under the key
		    	// "feed0".
		    	bundle.putSerializable("feed0",masterfeed);

		    	Intent intent = new Intent(SplashActivity.this, ListCollection.class);

		    	intent.putExtras(bundle);

		    	SplashActivity.this.startActivity(intent);

		    	// Finishing removes the splash screen from the back stack, so Back from the list
		    	// does not return here.
		    	SplashActivity.this.finish();
				
			}
		}
}
