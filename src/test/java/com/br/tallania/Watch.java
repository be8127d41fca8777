/*
 * Provides an MQTT client for tests. It subscribes to the topics named at construction and queues
 * each payload that arrives, one queue per topic. next() drains a topic's queue until a payload
 * passes a test, dropping the ones it skips, and waits through TestHost until one arrives.
 * publishConfig writes a retained server/config message as the server would, and close()
 * disconnects the client.
 */
package com.br.tallania;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnono.chat.app.TestHost;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

/**
 * An MQTT client that reads what the app and the chat-server stand-in publish on some topics.
 */
public class Watch implements MqttCallback {
    private final MqttClient mqtt;
    /**
     * All keys are put in the constructor before connecting. The callback only reads the map and
     * adds to a queue that is safe across threads.
     */
    private final Map<String, LinkedBlockingQueue<String>> topics = new HashMap<>();

    public Watch(String... names) throws Exception {
        for (String name : names) topics.put(name, new LinkedBlockingQueue<>());
        // The client id is "watch" followed by a UUID with its dashes removed, so each instance
        // connects under its own id.
        mqtt = new MqttClient("tcp://127.0.0.1:" + ProgramTest.MQTT_PORT, "watch" + UUID.randomUUID().toString().replace("-", ""), new MemoryPersistence());
        mqtt.setCallback(this);
        mqtt.connect();
        // With no names the client does not subscribe and is used only to publish.
        if (names.length > 0) mqtt.subscribe(names);
    }

    /** The next payload on the topic that passes the test; the ones before it are dropped. */
    public JsonObject next(String topic, Predicate<JsonObject> test) {
        LinkedBlockingQueue<String> queue = topics.get(topic);
        JsonObject[] found = new JsonObject[1];
        TestHost.waitFor(topic, 20000, () -> {
            String payload;
            // Stops at the first payload that matches. Every payload polled before it is
            // discarded. If none match, the queue is left empty and the wait polls again until
            // TestHost.waitFor's 20000 limit runs out.
            while (found[0] == null && (payload = queue.poll()) != null) {
                JsonObject json = new JsonParser().parse(payload).getAsJsonObject();
                if (test.test(json)) found[0] = json;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The next payload on the topic. */
    public JsonObject next(String topic) {
        return next(topic, json -> true);
    }

    /** The retained minimal_app_version, as the server publishes it. */
    public void publishConfig(String version) throws Exception {
        JsonObject config = new JsonObject();
        config.addProperty("name", "minimal_app_version");
        config.addProperty("value", version);
        // QoS 1 and retained set to true, so the broker keeps the value and hands it to clients
        // that subscribe later.
        mqtt.publish("server/config", config.toString().getBytes(StandardCharsets.UTF_8), 1, true);
    }

    public void close() throws Exception {
        mqtt.disconnect();
        mqtt.close();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // The arriving topic is looked up exactly as received, so the names given to the
        // constructor must be exact topics, not wildcard filters.
        topics.get(topic).add(new String(message.getPayload(), StandardCharsets.UTF_8));
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
