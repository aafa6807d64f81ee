/*
 * Responds to a broadcast by starting SplashScreen five seconds later from a Timer thread.
 */
package com.fenletor.gocallservice.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class StartupIntentReceiver extends BroadcastReceiver {
    
    private static final String TAG = StartupIntentReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, "onReceive on boot!");
        
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask()
        {
			@Override
			public void run() {
				Intent myStarterIntent = new Intent(context, SplashScreen.class);
	            // NEW_TASK is required because the activity is started from a receiver's context
	            // rather than an Activity.
	            myStarterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            context.startActivity(myStarterIntent);
			}        	
        };
        timer.schedule(timerTask, 5000);
    }
}
