/*
 * Owns one Paho MqttClient and funnels every use of it (connecting, subscribing, publishing,
 * closing) through a single-thread executor, so calls never overlap and run in the order they were
 * queued. onCreate reads the broker URL from preferences and queues the connect. Each successful
 * connect or automatic reconnect then calls connectComplete, which reports the state to
 * MQTTUIMessenger and subscribes again to every topic the factory holds. While running, the
 * service registers itself on MQTTTopicFactory so topics appended later are subscribed at once;
 * incoming messages are only logged.
 */
package com.fenletor.gocallservice.mqtt;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.fenletor.gocallservice.common.ConfigManager;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Link to the MQTT broker named in config.xml. It subscribes to the topics of MQTTTopicFactory,
 * publishes what MQTTUIMessenger hands it and reports to the messenger whether it is connected.
 * All broker work runs, in order, on one worker thread.
 */
public class MQTTService extends Service implements MqttCallbackExtended {
    private static final String TAG = MQTTService.class.getSimpleName();

    private final IBinder binder = new LocalBinder();
    /**
     * The client field is written and read only on this thread; callbacks on Paho's threads reach
     * it only through tasks queued here.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private MqttClient client = null;

    public class LocalBinder extends Binder {
        MQTTService getService() {
            return MQTTService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Falls back to the default broker URL when none is stored.
        final String url = getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE)
                .getString(ConfigManager.PREF_MQTT_BROKER_URL, ConfigManager.DEF_MQTT_BROKER_URL);
        // Registered before the connect is queued; topics appended before the link is up are
        // skipped by subscribe's connected check, but connectComplete later subscribes to the
        // whole list.
        MQTTTopicFactory.getInstance(this).service = this;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The client id is random on each start and persistence is in memory, so no
                    // session state survives a restart.
                    client = new MqttClient(url, MqttClient.generateClientId(), new MemoryPersistence());
                    client.setCallback(MQTTService.this);
                    MqttConnectOptions options = new MqttConnectOptions();
                    // With automatic reconnect, Paho reconnects after a lost link and calls
                    // connectComplete again with reconnect true.
                    options.setAutomaticReconnect(true);
                    // connect blocks this worker until the broker answers or fails, so queued
                    // subscribes and publishes wait behind it.
                    client.connect(options);
                } catch (Exception e) {
                    Log.e(TAG, "connect to " + url, e);
                    // Only this first connect reports failure here; later losses arrive through
                    // connectionLost.
                    report(false);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unregistered first so appendTopic queues no new subscribe after shutdown, which the
        // executor would reject.
        MQTTTopicFactory.getInstance(this).service = null;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (client != null) {
                        if (client.isConnected()) {
                            // A quiesce timeout of 0 disconnects at once without waiting for work
                            // in flight.
                            client.disconnect(0);
                        }
                        client.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "disconnect", e);
                }
                report(false);
            }
        });
        // shutdown lets the queued close run to the end but refuses any later task.
        worker.shutdown();
        super.onDestroy();
    }

    void subscribe(final String[] topics) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Skipped when the array is empty or the client is not connected;
                    // connectComplete subscribes to all topics once the link is up.
                    if (topics.length > 0 && client != null && client.isConnected()) {
                        client.subscribe(topics);
                        Log.d(TAG, "subscribed to " + Arrays.toString(topics));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "subscribe", e);
                }
            }
        });
    }

    void publish(final String message) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sent with MqttMessage defaults (QoS 1) on the fixed request topic; a failure
                    // is logged and the message dropped, with no retry.
                    client.publish(MQTTTopicFactory.REQUEST_TOPIC, new MqttMessage(message.getBytes("UTF-8")));
                    Log.d(TAG, "published " + message);
                } catch (Exception e) {
                    Log.e(TAG, "publish " + message, e);
                }
            }
        });
    }

    private void report(boolean connected) {
        MQTTUIMessenger messenger = MQTTUIMessenger.getInstance();
        if (messenger != null) {
            // The messenger is absent until an activity first creates it; a report made before
            // then is dropped.
            messenger.setConnected(connected);
        }
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        Log.d(TAG, "connected to " + serverURI);
        report(true);
        // Goes through subscribe rather than the client because this callback runs on a Paho
        // thread and the client is used only from the worker.
        subscribe(MQTTTopicFactory.getInstance(this).getTopics());
    }

    @Override
    public void connectionLost(Throwable cause) {
        Log.d(TAG, "connection lost: " + cause);
        report(false);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        Log.d(TAG, "message on " + topic + ": " + message);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
