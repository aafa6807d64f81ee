package com.fenletor.gocallservice.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.fenletor.gocallservice.common.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WifiScanReceiverTest {

    @SuppressWarnings("deprecation")
    @Test
    public void everyCheckArmsTheNextAfterTheIntervalInSecondsAFailedPingToo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(ConfigManager.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putLong(ConfigManager.PREF_SCHEDULE_PING_INTERVAL, 60).commit();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        wifi.setWifiEnabled(true);

        WifiScanReceiver receiver = new WifiScanReceiver(app);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Each alarm's request code is its arming time, so checks must be armed a millisecond or
        // more apart (on a tablet they are the interval apart).
        Thread.sleep(5);
        long now = System.currentTimeMillis();
        app.sendBroadcast(new Intent(WifiScanReceiver.WIFI_SCAN_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(now + 60000, alarms.getScheduledAlarms().get(1).getTriggerAtMs(), 1000);

        // The supplicant does not answer while Wi-Fi is off, and reassociation fails here too.
        wifi.setWifiEnabled(false);
        Thread.sleep(5);
        receiver.onReceive(app, new Intent(WifiScanReceiver.WIFI_SCAN_ACTION));
        assertEquals(3, alarms.getScheduledAlarms().size());
    }
}
