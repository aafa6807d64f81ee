package com.fenletor.gocallservice;

import android.graphics.drawable.ColorDrawable;

import com.fenletor.gocallservice.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README), not a test: runs the app from its launcher activity under Robolectric, its
 * download server given by -Dserver, and prints the app's log until the main screen is up and
 * connected to the broker.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Host host = new Host(System.getProperty("server", "http://127.0.0.1:8000"));
        host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        host.await("the main screen, connected", 60000, () -> {
            MainActivity main = host.top(MainActivity.class);
            return main != null && ((ColorDrawable) main.findViewById(R.id.mqtt_status).getBackground()).getColor() == 0xFFFFFF00;
        });
        System.out.println("goCallService: main screen up, connected to the broker");
        host.close();
    }
}
