/*
 * Starts CheckFeedUpdates whenever a broadcast reaches this receiver, whatever the intent carries.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyStartServiceReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      Intent service = new Intent(context, CheckFeedUpdates.class);
      context.startService(service);
   }
}
