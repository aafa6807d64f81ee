/*
 * Follows start-up from boot to the main screen. The boot broadcast starts SplashScreen after a
 * delay, and the splash screen fetches a config from a served folder, then restarts to read it.
 * When neither server nor network is reachable, it takes over a Wi-Fi config left in Downloads,
 * and it waits on a network that is still connecting. Each start-up case launches SplashScreen
 * through Host and waits up to 20 seconds for a MainActivity.
 */
package com.fenletor.gocallservice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.fenletor.gocallservice.Host;
import com.fenletor.gocallservice.common.ConfigManager;
import com.fenletor.gocallservice.network.WifiScanReceiver;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void bootStartsSplashScreenFiveSecondsLater() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // The sleeps use wall-clock time: nothing started at 4 seconds and SplashScreen started by
        // 6 bounds the delay between the two.
        Thread.sleep(4000);
        assertNull(shadowApp.peekNextStartedActivity());
        Thread.sleep(2000);
        assertEquals(SplashScreen.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void configIsFetchedThenTheAppRestartsAndReadsIt() throws Exception {
        // The path is relative, so the test must run from the project root where stubs/server
        // lies.
        HttpServer server = Host.serve(new File("stubs/server"));
        try {
            Host host = new Host(Host.url(server));
            SharedPreferences config = host.app.getSharedPreferences(ConfigManager.PREF_NAME, Context.MODE_PRIVATE);
            // Clearing the config first means the broker URL and ping interval checked below can
            // only have come from the downloaded file.
            config.edit().clear().commit();

            host.launch(new Intent(host.app, SplashScreen.class));
            host.await("MainActivity", 20000, () -> host.top(MainActivity.class) != null);

            assertTrue(new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.CONFIG_FILE_NAME).exists());
            // Two SplashScreen entries among the host's activities mean the restart after the
            // download happened exactly once.
            assertEquals("the app restarted once", 2, host.activities.stream()
                    .filter(c -> c.get() instanceof SplashScreen).count());
            assertEquals("tcp://127.0.0.1:1883", config.getString(ConfigManager.PREF_MQTT_BROKER_URL, null));
            assertEquals(60, config.getLong(ConfigManager.PREF_SCHEDULE_PING_INTERVAL, 0));
            // This WifiScanReceiver, registered by start-up, is the watchdog whose alarms
            // WifiScanReceiverTest checks.
            assertTrue("the Wi-Fi watchdog runs", shadowOf(host.app).getRegisteredReceivers().stream()
                    .anyMatch(w -> w.getBroadcastReceiver() instanceof WifiScanReceiver));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withoutServerOrNetworkTheWifiConfigIsTakenOverAndStartUpGoesOn() throws Exception {
        Host host = new Host("http://127.0.0.1:1");
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        download.mkdirs();
        // The file is named .xml but holds a JSON array of networks, each with an SSID, a password
        // and a securityMode.
        Files.write(new File(download, "wificonfig-2.xml").toPath(),
                "[{\"SSID\":\"table\",\"password\":\"secret12\",\"securityMode\":\"WPA2\"}]".getBytes("UTF-8"));
        // A null active network stands for no network at all.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        host.launch(new Intent(host.app, SplashScreen.class));
        host.await("MainActivity", 20000, () -> host.top(MainActivity.class) != null);

        // The config file is moved, not copied: it is gone from Downloads and present in the
        // project folder.
        assertFalse(new File(download, "wificonfig-2.xml").exists());
        assertTrue(new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.WIFI_CONFIG_FILE_NAME).exists());
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        // WifiConfiguration keeps a string SSID and pre-shared key wrapped in double quotes, so
        // the name table is stored with its quotes.
        assertEquals("\"table\"", added.SSID);
        assertEquals("\"secret12\"", added.preSharedKey);
    }

    @Test
    public void startUpGoesOnWhenWifiIsRefusedAndTheNetworkConnectsLater() throws Exception {
        Host host = new Host("http://127.0.0.1:1");
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        // Wi-Fi is off and cannot be switched on, while the mobile network reports CONNECTING, so
        // start-up has to wait on the network rather than on Wi-Fi.
        shadowOf(wifi).setWifiModifiable(false);
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));

        host.launch(new Intent(host.app, SplashScreen.class));
        host.await("the wait for the network", 5000, () -> ShadowLog.getLogsForTag("SplashScreen").stream()
                .anyMatch(l -> l.msg.equals("connecting to wifi")));
        // The network is set to CONNECTED only once the log shows the wait, and this must let
        // start-up reach the main screen.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        host.await("MainActivity", 20000, () -> host.top(MainActivity.class) != null);
    }
}
