package com.fenletor.gocallservice.mqtt;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The topics the app subscribes to, and the one its requests are published on. One per app.
 */
public class MQTTTopicFactory {
    public static final String REQUEST_TOPIC = "wo/gm/request/";

    private static MQTTTopicFactory instance = null;
    private final List<String> topics = new ArrayList<String>();
    /** The running service, which subscribes to topics appended while it runs. */
    MQTTService service = null;

    public static synchronized MQTTTopicFactory getInstance(Context context) {
        if (instance == null) {
            instance = new MQTTTopicFactory();
        }
        return instance;
    }

    public synchronized void appendTopic(String[] newTopics) {
        for (String topic : newTopics) {
            if (!topics.contains(topic)) {
                topics.add(topic);
            }
        }
        if (service != null) {
            service.subscribe(newTopics);
        }
    }

    synchronized String[] getTopics() {
        return topics.toArray(new String[0]);
    }
}
