/*
 * A second MQTT client plays another user of the app. The constructor connects with a clean
 * in-memory session, subscribes to message/<id>, publishes its profile to profile/create, waits
 * for an "updateme" answer and then posts its presence. Afterwards, sendTo and publish put traffic
 * on the broker. messageArrived parses each payload that comes in on message/<id> into the inbox
 * queue, and await drains that queue while pumping TestHost, keeping envelopes of other acts in
 * seen. close comes last, since it disconnects the client every other method uses.
 */
package com.br.tallania;

import com.br.tallania.entity.User;
import com.br.tallania.entity.UserConfig;
import com.br.tallania.entity.UserDetail;
import com.br.tallania.util.AppUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Another user of the program, played by a second MQTT client: it creates its profile on the
 * chat-server stand-in as the app does and reads what arrives on message/<its id>.
 */
public class Peer implements MqttCallback {
    /**
     * The id is both the MQTT client id and the profile id, so each Peer gets its own session and
     * its own message/<id> topic; with the UUID's dashes stripped it reads "peer" followed by 32
     * hex digits.
     */
    public final String id = "peer" + UUID.randomUUID().toString().replace("-", "");
    public final User user = new User();
    private final MqttClient mqtt;
    /**
     * Filled on the Paho callback thread and drained by await on the test thread; the blocking
     * queue hands envelopes safely from one thread to the other.
     */
    private final LinkedBlockingQueue<JsonObject> inbox = new LinkedBlockingQueue<>();
    /**
     * Holds envelopes that await passed over. They are never put back in the inbox, so a later
     * await for their act will not find them.
     */
    private final List<JsonObject> seen = new ArrayList<>();

    public Peer(String nick, int age, String gender) throws Exception {
        mqtt = new MqttClient("tcp://127.0.0.1:" + ProgramTest.MQTT_PORT, id, new MemoryPersistence());
        // The callback is set before connecting, and the subscription is made before
        // profile/create is sent, so the server's updateme reply cannot arrive unobserved.
        mqtt.setCallback(this);
        MqttConnectOptions options = new MqttConnectOptions();
        // Clean session with memory persistence: nothing from an earlier session under this id
        // carries over.
        options.setCleanSession(true);
        mqtt.connect(options);
        mqtt.subscribe("message/" + id, 1);

        user.id = id;
        user.userDetail = new UserDetail();
        user.userDetail.nick = nick;
        user.userDetail.age = age;
        user.userDetail.gender = gender;
        user.userDetail.language = Locale.getDefault().getDisplayLanguage();
        user.userDetail.country = Locale.getDefault().getDisplayCountry();
        user.userConfig = new UserConfig();
        user.userConfig.genderSearch = "O";
        user.userConfig.ageFrom = 18;
        user.userConfig.ageTo = 99;
        user.userConfig.prefNotification = true;
        publish("profile/create", AppUtils.gson().toJson(user));
        // The profile must be accepted before presence is sent; await blocks for up to 20 seconds
        // and throws AssertionError if no updateme comes.
        await("updateme");
        online(true);
    }

    public void online(boolean online) throws Exception {
        JsonObject presence = new JsonObject();
        presence.addProperty("id", id);
        presence.addProperty("online", online);
        presence.addProperty("lastUpdate", System.currentTimeMillis());
        MqttMessage msg = new MqttMessage(presence.toString().getBytes(StandardCharsets.UTF_8));
        msg.setQos(1);
        // Retained, so a client that subscribes to profile/presence/<id> later still gets the
        // latest online state at once.
        msg.setRetained(true);
        mqtt.publish("profile/presence/" + id, msg);
    }

    public void publish(String topic, String payload) throws Exception {
        MqttMessage msg = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
        msg.setQos(1);
        mqtt.publish(topic, msg);
    }

    /** Sends an envelope {"act":act,"msg":msg} to another user's message topic, as the app does. */
    public void sendTo(String to, String act, Object msg) throws Exception {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("act", act);
        // A String msg goes in as is, and any other object is serialized with the app's Gson, so
        // msg always holds JSON text nested inside the JSON envelope.
        envelope.addProperty("msg", msg instanceof String ? (String) msg : AppUtils.gson().toJson(msg));
        publish("message/" + to, envelope.toString());
    }

    /** Waits for the next envelope with this act (others are kept in seen()); its msg is returned. */
    public String await(String act) throws Exception {
        // Polls against a 20-second deadline. Each round pumps TestHost for 20 and then waits at
        // most 10 ms on the inbox, so app work driven by the host keeps running while the peer
        // waits.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            com.pelnono.chat.app.TestHost.pump(20);
            JsonObject envelope = inbox.poll(10, TimeUnit.MILLISECONDS);
            if (envelope == null) continue;
            if (act.equals(envelope.get("act").getAsString())) return envelope.get("msg").getAsString();
            seen.add(envelope);
        }
        throw new AssertionError("no " + act + " for " + id);
    }

    public List<JsonObject> seen() {
        // Returns the live list rather than a copy, so callers also see envelopes that later
        // awaits add.
        return seen;
    }

    public void close() throws Exception {
        mqtt.disconnect();
        mqtt.close();
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // Runs on the Paho thread; every payload is parsed as a JSON object envelope and queued
        // for await.
        inbox.add(new JsonParser().parse(new String(message.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
