/*
 * Keeps one instance for the app, re-pointed at whichever MainActivity last called
 * getInstance(Context). It binds that activity to MQTTService and, once the binder arrives, passes
 * JSON messages to the service's publish. The service calls back through setConnected, which
 * switches the activity's MQTT icon on the main thread. The no-argument getInstance lets the
 * service reach it without a context, and gives null before any activity has created it.
 */
package com.fenletor.gocallservice.mqtt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.fenletor.gocallservice.ui.MainActivity;

import org.json.JSONObject;

/**
 * Go-between of MainActivity and MQTTService: hands the service the messages to publish and shows
 * the link's state on the activity. One per app.
 */
public class MQTTUIMessenger {
    private static final String TAG = MQTTUIMessenger.class.getSimpleName();

    private static MQTTUIMessenger instance = null;
    private MainActivity activity;
    private MQTTService service = null;
    private boolean bound = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this process's LocalBinder, so the cast gives the running service
            // itself.
            service = ((MQTTService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public static synchronized MQTTUIMessenger getInstance(Context context) {
        if (instance == null) {
            instance = new MQTTUIMessenger();
        }
        // The cast fails unless the context is a MainActivity; each call replaces the stored
        // activity.
        instance.activity = (MainActivity) context;
        return instance;
    }

    public static synchronized MQTTUIMessenger getInstance() {
        return instance;
    }

    public void doBindService() {
        // Records only whether binding started; the service field is set later, in
        // onServiceConnected, so a message sent before then is not published.
        bound = activity.bindService(new Intent(activity, MQTTService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void doUnbindService() {
        if (bound) {
            activity.unbindService(connection);
            bound = false;
            // Cleared here because unbindService does not call onServiceDisconnected.
            service = null;
        }
    }

    public void addDiceMessage(JSONObject message) {
        if (service != null) {
            service.publish(message.toString());
        } else {
            Log.e(TAG, "not bound to the MQTT service, not sent: " + message);
        }
    }

    void setConnected(final boolean connected) {
        // Copied so the icon update goes to the activity stored now, even if another getInstance
        // replaces it before the runnable runs.
        final MainActivity a = activity;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    a.mqttIconOn();
                } else {
                    a.mqttIconOff();
                }
            }
        });
    }
}
