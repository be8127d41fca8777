/*
 * Keeps the app's single MQTT link to the broker and routes its traffic. A lazily created
 * singleton builds one Paho Android client, using the user id as client id or the device id when
 * there is no user id. It connects with a persistent session, then dispatches each incoming
 * message by topic and by its "act" field to the matching controller. While disconnected,
 * subscribe, unsubscribe and publish requests are queued in memory and replayed once the connect
 * succeeds. Presence is published as a retained message and also set as the connection's will, and
 * push-message callbacks use connect(true) to wake the link when the user is not online.
 */
package com.br.tallania.service;

import android.util.Log;
import android.widget.Toast;

import com.br.tallania.ChatActivity;
import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.controller.BlockProfileController;
import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.MessageController;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.TypingController;
import com.br.tallania.controller.UserController;
import com.br.tallania.dao.SubscribeDao;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.MessageTypeAudio;
import com.br.tallania.entity.MessageTypeImage;
import com.br.tallania.entity.MqttPendingSend;
import com.br.tallania.entity.Presence;
import com.br.tallania.entity.ResultSearchList;
import com.br.tallania.entity.User;
import com.br.tallania.entity.UserDetail;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.events.TypingEvent;
import com.br.tallania.events.UpdateAppEvent;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MQConnectionService {
    private static final String TAG = "MQConnectionService";
    private static final String USER = "user";
    private static final String PASS = "MQTT_PASSWORD_PLACEHOLDER";
    /**
     * MQTT QoS 1 (at-least-once) is used for presence, the will, subscriptions and every send that
     * takes no explicit qos.
     */
    private static final int QoS = 1;

    /**
     * Stays null until the first connect with a non-empty id; close sets it back to null so the
     * next connect builds a new client.
     */
    private MqttAndroidClient mqtt = null;
    /**
     * Shared by every connect call; updateWill mutates the will on this object, so a will change
     * takes effect only at the next mqtt.connect.
     */
    private MqttConnectOptions options = new MqttConnectOptions();

    /**
     * File-backed store for in-flight QoS 1 messages, kept in "mqttDir" under the app's files
     * directory and opened per client id in connect.
     */
    private MqttClientPersistence persistence = null;
    private Gson gson = AppUtils.gson();
    private static MQConnectionService instance;
    /**
     * Mode of the last connect that actually started; in sync mode no will is set and no presence
     * is published on success.
     */
    private boolean sync;
    /**
     * True from the start of a connect until onSuccess, onFailure or an exception clears it;
     * isConnected reports false for that whole window.
     */
    private boolean connecting;

    // Topics and messages queued while disconnected, flushed once connected
    private List<String> subscribe = new ArrayList<>();
    private List<String> unsubscribe = new ArrayList<>();
    /**
     * Also receives messages whose publish failed or threw; on replay, entries for topics
     * containing "presence" are dropped instead of resent.
     */
    private List<MqttPendingSend> pendingSend = new ArrayList<>();


    private MQConnectionService() {
        File mqttDir = new File(MyApplication.getAppContext().getFilesDir().toString(), "mqttDir");
        if (!mqttDir.exists()) mqttDir.mkdirs();
        persistence = new MqttDefaultFilePersistence(mqttDir.toString());
    }

    /**
     * Creates the instance on first call; every caller then shares the same client, options and
     * pending queues.
     */
    public static MQConnectionService getInstance() {
        if (MQConnectionService.instance == null)
            MQConnectionService.instance = new MQConnectionService();
        return MQConnectionService.instance;
    }

    /**
     * Reports false while a connect is in progress even if the client already says connected, and
     * false on any error instead of throwing.
     */
    public boolean isConnected() {
        try {
            if (connecting) {
                return false;
            } else {
                if (mqtt != null && mqtt.isConnected()) return true;
                return false;
            }
        } catch (Throwable t) {
            Log.e(TAG, "isConnected", t);
            FirebaseCrash.report(t);
        }
        return false;
    }

    /**
     * Reconnects only when not connected; an already connected client is otherwise left alone
     * apart from the sync-to-normal switch handled first.
     */
    public synchronized void connect(final boolean sync) {
        Log.d(TAG, "connect");
        // Switching from a sync connection to a normal one without reconnecting: for example,
        // connect(true) from a push then connect(false) from the UI refreshes the will for later
        // connects and publishes presence now.
        if (this.sync && !sync && isConnected()) {
            try {
                updateWill();
                sendPresence();
            } catch (Throwable ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
        if (!isConnected()) {
            this.sync = sync;
            connecting = true;
            // Client id falls back to the device id when no user or user id exists, or when the
            // user id is empty.
            String tempId = AppUtils.getDeviceId();
            if (UserController.getInstance().getUser() != null && UserController.getInstance().getUser().id != null && !UserController.getInstance().getUser().id.isEmpty()) {
                tempId = UserController.getInstance().getUser().id;
            }
            final String id = tempId;
            try {
                // With no id at all the attempt is abandoned and connecting is cleared so a later
                // call can retry.
                if (id.isEmpty()) {
                    connecting = false;
                    Log.e(TAG, "profile not created");
                } else {
                    // The client, its options and its callback are built once; later reconnects
                    // reuse them until close clears the client.
                    if (mqtt == null) {
                        // A persistent session with a fixed client id lets the broker keep
                        // subscriptions and queued QoS 1 messages between connections.
                        options.setCleanSession(false);
                        options.setUserName(USER);
                        options.setPassword(PASS.toCharArray());
                        options.setAutomaticReconnect(true);
                        options.setMaxInflight(65000);
                        // The offline will is set only for normal connects, so a sync-mode
                        // connection that drops does not publish an offline presence.
                        if (!sync) updateWill();

                        String server = AppConstants.URL_MQTT;

                        // Must be opened for this client id and server before the client is
                        // created with it.
                        persistence.open(id, server);

                        mqtt = new MqttAndroidClient(MyApplication.getAppContext(), server, id, persistence);
                        mqtt.setTraceEnabled(true);

                        mqtt.setCallback(new MqttCallback() {
                            @Override
                            public void connectionLost(Throwable cause) {
                                Log.e(TAG, "connectionLost", cause);
                            }

                            @Override
                            public void messageArrived(String topic, final MqttMessage message) throws Exception {
                                String msg = message.toString();
                                try {
                                    Log.i(TAG, "messageArrived : " + msg);
                                    // Empty or whitespace-only payloads are ignored.
                                    if (msg == null || msg.toString().trim().isEmpty()) {
                                        return;
                                    } else if (topic.contains("message/")) {
                                        JSONObject mqtt = new JSONObject(msg);
                                        String action = mqtt.getString("act");
                                        String param = mqtt.getString("msg");

                                        if (action.equalsIgnoreCase("message")) {
                                            // Parsed first as a plain MessageChat only to read its
                                            // type, then re-parsed into the audio or image
                                            // subclass; a null type counts as text, and any other
                                            // type is ignored.
                                            MessageChat mchat = gson.fromJson(param, MessageChat.class);
                                            if (mchat.getType() == null || mchat.getType().equals(MessageType.TEXT)) {
                                                MessageController.getInstance().received(mchat);
                                            } else {
                                                if (mchat.getType().equals(MessageType.AUDIO)) {
                                                    MessageController.getInstance().received(gson.fromJson(param, MessageTypeAudio.class));
                                                } else if (mchat.getType().equals(MessageType.IMAGE)) {
                                                    MessageController.getInstance().received(gson.fromJson(param, MessageTypeImage.class));
                                                }
                                            }
                                        } else if (action.equalsIgnoreCase("typing")) {
                                            TypingController.getInstance().receive(gson.fromJson(param, TypingEvent.class));
                                        } else if (action.equalsIgnoreCase("search")) {
                                            PresenceController.getInstance().receiveSearch(gson.fromJson(param, ResultSearchList.class));
                                        } else if (action.equalsIgnoreCase("create")) {
                                            // The payload nests a second JSON string under
                                            // "detail", so it is parsed in two steps.
                                            JSONObject create = new JSONObject(param);
                                            String idProfile = create.getString("idProfile");
                                            UserDetail detail = gson.fromJson(create.getString("detail"), UserDetail.class);
                                            TalkController.getInstance().receive(idProfile, detail);
                                        } else if (action.equalsIgnoreCase("updateme")) {
                                            UserController.getInstance().onUpdate(gson.fromJson(param, User.class));
                                            // Presence is republished after the profile changes,
                                            // but only while the user is online.
                                            if (AppUtils.userOnline())
                                                sendPresence();
                                        } else if (action.equalsIgnoreCase("sync")) {
                                            TalkController.getInstance().sync(param);
                                        } else if (action.equalsIgnoreCase("blocked_list")) {
                                            BlockProfileController.getInstance().receive(param);
                                        } else if (action.equalsIgnoreCase("notification")) {
                                            JSONObject notification = new JSONObject(param);
                                            // optString with a default makes a missing type behave
                                            // like any other non-blacklist notification and be
                                            // ignored.
                                            if (notification.optString("type", "").equals("blacklist")) {
                                                Toast.makeText(MyApplication
                                                        .getAppContext(), R.string.nickname_not_allowed, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } else if (topic.contains("profile/detail")) {
                                        // Strips the 15-character prefix "profile/detail/", so
                                        // "profile/detail/abc" yields "abc"; this holds only when
                                        // the topic begins with that prefix.
                                        String idProfile = topic.substring(15);
                                        TalkController.getInstance().changeProfileListener(idProfile, gson.fromJson(msg, UserDetail.class));
                                    } else if (topic.contains("profile/presence/")) {
                                        Presence presence = gson.fromJson(msg, Presence.class);
                                        // Presence is forwarded only for the contact whose chat is
                                        // open; any other presence topic is unsubscribed, so
                                        // updates stop once that chat is no longer open.
                                        if (presence.id != null && presence.id.equalsIgnoreCase(ChatActivity.CHAT_OPENED_ID)) {
                                            EventBus.getDefault().post(presence);
                                        } else {
                                            unsubscribe(topic);
                                        }
                                    } else if (topic.contains("server/config")) {
                                        JSONObject config = new JSONObject(msg);
                                        String c = config.getString("name");
                                        String v = config.getString("value");

                                        // Only the minimal_app_version setting is handled; it is
                                        // stored under the key "app_version" before UpdateAppEvent
                                        // is posted.
                                        if (c.equalsIgnoreCase("minimal_app_version")) {
                                            ConfigController.getInstance().insert("app_version", v);
                                            EventBus.getDefault().post(new UpdateAppEvent());
                                        }
                                    }
                                } catch (Exception t) {
                                    Log.e(TAG, "mqtt.setCallback messageArrived", t);
                                    FirebaseCrash.report(t);
                                }
                            }


                            @Override
                            public void deliveryComplete(IMqttDeliveryToken token) {
                                try {
                                    // Any outgoing payload whose text contains "message" is
                                    // re-read as a chat envelope to mark delivery; other payloads
                                    // are skipped, and a parse failure is only logged.
                                    if (token.getMessage().toString().contains("message")) {
                                        JSONObject mqtt = new JSONObject(token.getMessage().toString());
                                        String msgChat = mqtt.getString("msg");
                                        MessageChat mchat = gson.fromJson(msgChat, MessageChat.class);
                                        if (mchat.getType() == null || mchat.getType().equals(MessageType.TEXT)) {
                                            MessageController.getInstance().updateDelivery(mchat);
                                        } else {
                                            if (mchat.getType().equals(MessageType.AUDIO)) {
                                                MessageController.getInstance().updateDelivery(gson.fromJson(msgChat, MessageTypeAudio.class));
                                            } else if (mchat.getType().equals(MessageType.IMAGE)) {
                                                MessageController.getInstance().updateDelivery(gson.fromJson(msgChat, MessageTypeImage.class));
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                            }
                        });
                    }

                    // Runs on every call that reaches this point, whether the client was just
                    // built or reused.
                    mqtt.connect(options, MyApplication.getAppContext(), new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            Log.d(TAG, "connect");
                            try {
                                // Must be cleared before replaying the queues, or isConnected
                                // would still be false and every subscribe and send below would
                                // just queue again.
                                connecting = false;
                                // Each queue is copied before iterating because the loop removes
                                // entries from the original list.
                                List<String> subscribeTemp = new ArrayList<>();
                                subscribeTemp.addAll(subscribe);
                                for (String topic : subscribeTemp) {
                                    subscribe(topic);
                                    subscribe.remove(topic);
                                }

                                List<String> unsubscribeTemp = new ArrayList<>();
                                unsubscribeTemp.addAll(unsubscribe);
                                for (String topic : unsubscribeTemp) {
                                    unsubscribe(topic);
                                    unsubscribe.remove(topic);
                                }

                                // Presence is published only on normal connects; sync-mode
                                // connects stay silent.
                                if (!sync) sendPresence();
                                // Both topics are requested on every connect; subscribe skips any
                                // non-presence topic already recorded in SubscribeDao, and the
                                // persistent session keeps it on the broker.
                                subscribe("server/config");
                                subscribe("message/" + id);

                                List<MqttPendingSend> resend = new ArrayList<>();
                                resend.addAll(pendingSend);
                                for (MqttPendingSend send : resend) {
                                    // Queued presence publishes are dropped rather than resent; on
                                    // normal connects sendPresence above has already published the
                                    // current state.
                                    if (!send.getTopic().contains("presence")) {
                                        send(send.getTopic(), send.getMessage());
                                    }
                                    pendingSend.remove(send);
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "subscribeToTopic", ex);
                                FirebaseCrash.report(ex);
                            }
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            connecting = false;
                            Log.e(TAG, "mqtt.connect onFailure", exception);
                        }
                    });
                }
            } catch (Exception t) {
                // Clearing connecting on a synchronous error keeps isConnected from staying false
                // and lets later calls try again.
                connecting = false;
                Log.e(TAG, "mqtt.connect", t);
                FirebaseCrash.report(t);
            }
        }
    }

    /**
     * Retained, so anyone subscribing later to this user's presence topic receives the last state
     * at once; goes through send, so it is queued when disconnected.
     */
    public void sendPresence() throws Exception {
        if (UserController.getInstance().getUser() != null && UserController.getInstance().getUser().id != null) {
            Presence presence = new Presence();
            presence.online = AppUtils.userOnline();
            presence.lastUpdate = new Date().getTime();
            presence.id = UserController.getInstance().getUser().id;
            MqttMessage online = new MqttMessage(gson.toJson(presence).getBytes());
            online.setRetained(true);
            online.setQos(QoS);
            send("profile/presence/" + UserController.getInstance().getUser().id, online);
        }
    }

    /**
     * Sets an offline, retained presence as the will, which the broker publishes if the connection
     * ends without a clean disconnect; it affects only the next connect.
     */
    public void updateWill() {
        if (UserController.getInstance().getUser() != null && UserController.getInstance().getUser().id != null) {
            Presence presence = new Presence();
            presence.online = false;
            presence.lastUpdate = new Date().getTime();

            if (UserController.getInstance().getUser() != null) {
                presence.id = UserController.getInstance().getUser().id;
            } else {
                presence.id = AppUtils.getDeviceId();
            }

            options.setWill("profile/presence/" + presence.id, gson.toJson(presence).getBytes(),
                    QoS, true);
        }
    }


    /**
     * Presence topics are always subscribed directly and never recorded. Other topics are
     * subscribed only when SubscribeDao does not already list them, then recorded. While
     * disconnected, each topic is queued at most once.
     */
    public void subscribe(String topic) {
        try {
            if (isConnected()) {
                if (topic.contains("presence")) {
                    mqtt.subscribe(topic, QoS);
                } else if (!SubscribeDao.getInstance().list().contains(topic)) {
                    mqtt.subscribe(topic, QoS);
                    SubscribeDao.getInstance().add(topic);
                }
            } else {
                if (!subscribe.contains(topic))
                    subscribe.add(topic);
            }
        } catch (Exception t) {
            Log.e(TAG, "Error close connection", t);
            FirebaseCrash.report(t);
        }
    }


    /**
     * Mirrors subscribe: every topic is unsubscribed directly, and only non-presence topics are
     * removed from SubscribeDao; while disconnected, each topic is queued at most once.
     */
    public void unsubscribe(String topic) {
        try {
            if (isConnected()) {
                if (topic.contains("presence")) {
                    mqtt.unsubscribe(topic);
                } else {
                    mqtt.unsubscribe(topic);
                    SubscribeDao.getInstance().remove(topic);
                }
            } else {
                if (!unsubscribe.contains(topic))
                    unsubscribe.add(topic);
            }

        } catch (Exception t) {
            Log.e(TAG, "Error close connection", t);
            FirebaseCrash.report(t);
        }
    }

    /**
     * Publishes presence and refreshes the will before disconnecting. The client reference is
     * cleared at once, so a connect made before the disconnect finishes builds a new client.
     */
    public synchronized void close() {
        try {
            if (mqtt != null) {
                updateWill();
                sendPresence();

                connecting = false;
                // Once disconnected, the old client gives back its receiver and service binding;
                // the next connect makes a new one.
                final MqttAndroidClient closing = mqtt;
                mqtt.disconnect(this, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.d(TAG, "mqtt disconnect onSuccess");
                        closing.unregisterResources();
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.e(TAG, "mqtt disconnect onFailure", exception);
                        closing.unregisterResources();
                    }
                });
                mqtt = null;
            }
        } catch (Exception t) {
            Log.e(TAG, "Error close connection", t);
            FirebaseCrash.report(t);
        }
    }

    /**
     * Sends a text payload at the default QoS, not retained.
     */
    public synchronized int send(final String queue, final String msg) {
        MqttMessage send = new MqttMessage(msg.getBytes());
        send.setQos(QoS);
        send.setRetained(false);
        return send(queue, send);
    }

    /**
     * Same as the two-argument form, but the caller chooses the QoS.
     */
    public synchronized int send(final String queue, final String msg, int qos) {
        MqttMessage send = new MqttMessage(msg.getBytes());
        send.setQos(qos);
        send.setRetained(false);
        return send(queue, send);
    }

    /**
     * Queues the message when not connected, when the publish reports failure, or when publish
     * throws; queued messages are resent after the next successful connect.
     */
    public synchronized int send(final String queue, final MqttMessage send) {
        Log.d(TAG, "send - " + queue + " : " + new String(send.getPayload()));
        try {
            if (!isConnected())
                pendingSend.add(new MqttPendingSend(send, queue));
            else {
                IMqttDeliveryToken token = mqtt.publish(queue, send, MyApplication.getAppContext(), new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        Log.d(TAG, "send mqtt.publish onSuccess");
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        Log.d(TAG, "send mqtt.publish onSuccess");
                        try {
                            pendingSend.add(new MqttPendingSend(send, queue));
                        } catch (Exception ex) {
                            Log.e(TAG, "send mqtt.publish onSuccess", ex);
                            FirebaseCrash.report(ex);
                        }
                    }
                });
                token.getMessageId();
            }
        } catch (Exception t) {
            pendingSend.add(new MqttPendingSend(send, queue));
            Log.e(TAG, "send mqtt.publish onSuccess", t);
            FirebaseCrash.report(t);
        }
        // Always returns 0, whether the message was published or only queued.
        return 0;
    }

    /**
     * Runs after UserController init completes. When the user is not online, it opens a sync-mode
     * connection, saves the refreshed push token on the user, and calls
     * PresenceController.startDisconnect with 30 and false.
     */
    public static void onTokenRefresh() {
        UserController.getInstance().init(new UserController.CreateUserListener() {
            @Override
            public void onComplete() {
                String refreshedToken = FirebaseInstanceId.getInstance().getToken();

                if (!AppUtils.userOnline()) MQConnectionService.getInstance().connect(true);

                if (UserController.getInstance().getUser() != null) {
                    User user = UserController.getInstance().getUser();
                    user.userConfig.token = refreshedToken;

                    UserController.getInstance().update(user);
                    if (!AppUtils.userOnline())
                        PresenceController.getInstance().startDisconnect(30, false);
                }

                Log.d(TAG, "Refreshed token: " + refreshedToken);
            }
        });
    }

    /**
     * Only the sender is logged; the push payload is not read. The push just wakes a sync-mode
     * connection so messages waiting on the broker are delivered, then calls
     * PresenceController.startDisconnect as in onTokenRefresh.
     */
    public static void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        UserController.getInstance().init(new UserController.CreateUserListener() {
            @Override
            public void onComplete() {
                try {
                    if (!AppUtils.userOnline()) MQConnectionService.getInstance().connect(true);
                    if (UserController.getInstance().getUser() != null && !AppUtils.userOnline())
                        PresenceController.getInstance().startDisconnect(30, false);
                } catch (Exception t) {
                    Log.e(TAG, "onMessageReceived", t);
                }
            }
        });
    }
}
