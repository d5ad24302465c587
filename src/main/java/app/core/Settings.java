/*
 * A screen with one checkbox that turns feed-update notifications on or off. The choice is saved
 * as "Yes" or "No" under notifyUpdates in the preferences file named by app_name. SplashActivity
 * reads that value on launch to start or stop CheckFeedUpdates, and turning it off here also
 * cancels the pending daily alarm.
 */
package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.Toast;

import freefallapps.bangladesh.news.R;

public class Settings extends AppCompatActivity {
	
	CheckBox chkNotify;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        getSupportActionBar().setTitle(getResources().getString(R.string.title_settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().show();
		
        setContentView(R.layout.settings);
        
        // Plays the slide-in-from-right animation as this screen enters.
        overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);

        chkNotify = (CheckBox) findViewById(R.id.chkNotify);
        
        SharedPreferences settings = 
        		getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        	// A missing key counts as "No", so notifications stay off until the box is ticked.
        	if (settings.getString("notifyUpdates", "No").equals("Yes"))
        	{
        		chkNotify.setChecked(true);
        	}
        	else
        	{
        		chkNotify.setChecked(false);
        	}
        	
        	
        	chkNotify.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v) {
    				
    				// isChecked already holds the new state when onClick runs. Ticking only saves
    				// "Yes"; the service first starts on SplashActivity's next launch.
    				if (chkNotify.isChecked())
    				{
    					SharedPreferences settings = 
    							getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
    					
    					SharedPreferences.Editor editor = settings.edit();
    		        	editor.putString("notifyUpdates", "Yes");
    		        	// commit writes synchronously, so the value is stored before the toast
    		        	// shows.
    		        	editor.commit();
    		        	
    		        	Toast.makeText(getApplicationContext(), "Notifications enabled!",
								Toast.LENGTH_SHORT).show();
    		    	}
    		        else
    		        {
    		        	SharedPreferences settings = 
    							getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
    					
    					SharedPreferences.Editor editor = settings.edit();
    		        	editor.putString("notifyUpdates", "No");
    		        	editor.commit();
    		        	Toast.makeText(getApplicationContext(), "Notifications disabled!",
								Toast.LENGTH_SHORT).show();
    		        	
    		        	AlarmManager alarm = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
    		        	// Cancel the pending update check.
    		        	Intent i = new Intent(getApplicationContext(), CheckFeedUpdates.class);
    		        	// Built with the same component and request code 0 as in CheckFeedUpdates,
    		        	// so it matches the scheduled alarm and cancel removes it.
    		        	PendingIntent pending = PendingIntent.getService(getApplicationContext(), 0,i, Intent.FLAG_ACTIVITY_NEW_TASK);

    		        	alarm.cancel(pending);
    		        }
    				
    				
    			}});
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) 
		{
		case android.R.id.home:
			// The Up arrow just closes this screen and returns to whatever started it.
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
    
}
