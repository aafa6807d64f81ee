/*
 * Keeps a periodic check of the Wi-Fi link going with one-shot alarms. The constructor registers
 * this receiver for its own action, reads the check interval from the config preferences and arms
 * the first alarm. Each alarm broadcast reaches onReceive. If there is connection info, onReceive
 * pings the supplicant and asks for reassociation when the ping fails. It then arms the next
 * alarm, so each handled broadcast schedules the one after it.
 */
package com.fenletor.gocallservice.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.fenletor.gocallservice.common.ConfigManager;

import java.util.Calendar;

public class WifiScanReceiver extends BroadcastReceiver {
    private static final String TAG = WifiScanReceiver.class.getSimpleName();

    public static final String WIFI_SCAN_ACTION = "com.fenletor.gomenu.SCAN";

    Context mContext;
    PendingIntent pi;
    WifiManager wifiManager;
    AlarmManager am;
    long interval;

    /**
     * Milliseconds built from the default ping interval in seconds; only the no-argument
     * scheduleNextScan uses it, so that overload ignores any interval stored in preferences.
     */
    private static long SCAN_INTERVAL = ConfigManager.DEF_SCHEDULE_PING_INTERVAL * 1000L;

    public WifiScanReceiver(Context context) {
        mContext = context;
        wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // Registration has to come before the first alarm is armed, because the alarm intents
        // carry this same action and are delivered to this receiver.
        context.registerReceiver(this,new IntentFilter(WIFI_SCAN_ACTION));

        SharedPreferences confPref = context.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);

        // The preference is in seconds and is converted to milliseconds, e.g. a stored 30 gives 30
        // * 1000L = 30000 ms between checks.
        interval = confPref.getLong(ConfigManager.PREF_SCHEDULE_PING_INTERVAL, ConfigManager.DEF_SCHEDULE_PING_INTERVAL)*1000L;
        Log.d(TAG,"interval "+interval);
        scheduleNextScan(interval);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
			
			/*
			 * First check is WIFI Connection available?
			 */
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // With no connection info the supplicant is not pinged, but the next check is still
            // armed so the loop does not stop.
            if(wifiInfo!=null){
			
				/*
				 * Ping the supplicant; on failure try to reassociate.
				 */
                boolean pingResult = wifiManager.pingSupplicant();

                if(pingResult){

                    scheduleNextScan(interval);

                } else {
                    Log.d(TAG, "ping fail");
                    // The next check is armed whether or not reassociation succeeds, so the loop
                    // goes on.
                    boolean reassociateResult = wifiManager.reassociate();
                    Log.d(TAG, "reassociate " + reassociateResult);
                    scheduleNextScan(interval);
                }
            }else{
                scheduleNextScan(interval);
            }
        }catch(Exception e){
			
        }

    }

    public void scheduleNextScan(){
        scheduleNextScan(SCAN_INTERVAL);
    }

    public void scheduleNextScan(long interval){
        Calendar c = Calendar.getInstance();
        // The request code is the current millisecond time truncated to int, so successive calls
        // get different PendingIntents and a new alarm does not replace one still pending; pi only
        // keeps the latest.
        pi = PendingIntent.getBroadcast(mContext, (int) c.getTimeInMillis(), new Intent(WIFI_SCAN_ACTION), 0);
        // The alarm is one-shot and wakes the device at wall-clock now plus interval; repeating
        // depends on onReceive calling this again.
        am.set(AlarmManager.RTC_WAKEUP,c.getTimeInMillis()+interval,pi);
    }

}
