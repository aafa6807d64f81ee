/*
 * Drives the call-service buttons and free-text messages end to end through a real MQTT broker. A
 * Paho client subscribed to the request topic pushes every payload into a queue, and the tests
 * parse what arrives as JSON. startAtTable12 has to run first in the broker tests, since it
 * connects the listener, waits for the yellow status and enters table 12. The last test starts its
 * own mosquitto, so that killing it shows the black disconnected status without touching the
 * shared broker.
 */
package com.fenletor.gocallservice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;

import com.fenletor.gocallservice.Host;
import com.fenletor.gocallservice.R;
import com.fenletor.gocallservice.mqtt.MQTTTopicFactory;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The call-service requests against the broker on 127.0.0.1:1883, with a Paho client listening. */
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
    /**
     * Nothing listens on port 1, so any download the screen tries fails and only broker traffic
     * matters.
     */
    private static final String NO_SERVER = "http://127.0.0.1:1";

    /**
     * Filled on Paho's callback thread and drained with a timed poll on the test thread.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private MqttClient listener;
    private Host host;
    private MainActivity main;

    /** The main screen, connected, with table 12 entered in the table dialog. */
    private void startAtTable12() throws Exception {
        listener = new MqttClient(Host.BROKER, MqttClient.generateClientId(), new MemoryPersistence());
        listener.connect();
        // Subscribing before the screen starts means no request published during start-up can be
        // missed.
        listener.subscribe(MQTTTopicFactory.REQUEST_TOPIC, (topic, message) -> requests.add(message.toString()));
        host = new Host(NO_SERVER);
        main = host.startMain(NO_SERVER, Host.BROKER);
        host.await("connected", 10000, () -> status() == 0xFFFFFF00);
        // Each shown dialog is searched, but only the one holding the table_num field gets 12 and
        // its OK press; the others return null for that id and are skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            EditText table = d.findViewById(R.id.table_num);
            if (table != null) {
                table.setText("12");
                ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        }
        host.pump();
    }

    private int status() {
        return ((ColorDrawable) main.findViewById(R.id.mqtt_status).getBackground()).getColor();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("MQTTService").stream().anyMatch(l -> l.msg.contains(text));
    }

    @After
    public void tearDown() throws Exception {
        // The null checks cover the broker-loss test, which sets no listener, and a start that
        // failed before assigning either field.
        if (host != null) {
            host.close();
        }
        if (listener != null) {
            listener.disconnect();
            listener.close();
        }
    }

    @Test
    public void confirmedRequestIsPublishedWithTheTableAndLocksTheScreen() throws Exception {
        startAtTable12();
        View lock = main.findViewById(R.id.lock_screen);
        host.swipe(main.findViewById(R.id.unlock_slider));
        assertEquals(View.GONE, lock.getVisibility());

        main.findViewById(R.id.button_tea).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();

        // A poll that times out returns null, which makes this parse fail instead of hanging the
        // test.
        JSONObject sent = new JSONObject(requests.poll(10, TimeUnit.SECONDS));
        assertEquals("tea", sent.getString("action"));
        assertEquals("12", sent.getString("tableno"));
        assertTrue(sent.getString("id").matches("[a-z][0-9]+"));
        assertTrue(sent.getString("time").matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(main.getString(R.string.call_service_message),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void cancelledRequestSendsNothingAndFreeTextIsSentAsAddMessage() throws Exception {
        startAtTable12();
        main.findViewById(R.id.button_checkout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        main.sendDiceMessage("more napkins");

        // The checkout confirm was cancelled before the free text was sent, so the first queued
        // request must be the addMessage; a checkout sent by the cancel would be polled first and
        // fail the action check.
        JSONObject sent = new JSONObject(requests.poll(10, TimeUnit.SECONDS));
        assertEquals("addMessage", sent.getString("action"));
        assertEquals("more napkins", sent.getString("msg"));
        assertEquals("12", sent.getString("tableno"));
    }

    @Test
    public void tableDialogSubscribesToTheTableTopic() throws Exception {
        startAtTable12();
        // The table number goes into the topic, so table 12 subscribes to wo/gm/table/12/, and the
        // listener's publish there must then show up in the app's log.
        host.await("subscribed", 10000, () -> logged("subscribed to [wo/gm/table/12/]"));
        listener.publish("wo/gm/table/12/", new MqttMessage("refill".getBytes("UTF-8")));
        host.await("message received", 10000, () -> logged("message on wo/gm/table/12/: refill"));
    }

    @Test
    public void statusIsYellowWhileConnectedAndBlackWhenTheBrokerIsGone() throws Exception {
        int port;
        // Binding port 0 and closing the socket picks a port that was free a moment ago for
        // mosquitto, which must be on the PATH.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).inheritIO().start();
        try {
            host = new Host(NO_SERVER);
            main = host.startMain(NO_SERVER, "tcp://127.0.0.1:" + port);
            host.await("connected", 10000, () -> status() == 0xFFFFFF00);
        } finally {
            // Destroying the broker in finally keeps it from outliving a failed wait, and the
            // black status is then awaited once it is gone.
            broker.destroy();
        }
        host.await("disconnected", 10000, () -> status() == 0xFF000000);
    }
}
