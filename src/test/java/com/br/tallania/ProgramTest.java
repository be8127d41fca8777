package com.br.tallania;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.StatusType;

import com.br.tallania.util.AppConstants;
import com.pelnono.chat.app.TestHost;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import chatserver.ChatServer;

/**
 * Base of the program's tests: a fresh install each test, paho's MqttService bound as Android
 * would, the real broker (mosquitto on 127.0.0.1:1883) and the chat-server stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class ProgramTest {
    /** The broker's and the storage's ports on 127.0.0.1 (settings, so that runs can sit side by side). */
    public static final String MQTT_PORT = System.getProperty("test.mqttPort", "1883");
    public static final String HTTP_PORT = System.getProperty("test.httpPort", "8082");
    private static ChatServer server;

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            System.setProperty("chatserver.broker", "tcp://127.0.0.1:" + MQTT_PORT);
            System.setProperty("chatserver.httpPort", HTTP_PORT);
            server = new ChatServer().start();
        }
        TestHost.reset();
        AppConstants.URL_MQTT = "tcp://127.0.0.1:" + MQTT_PORT;
        AppConstants.URL_STORAGE = "http://127.0.0.1:" + HTTP_PORT + "/";
        TestHost.bindMqttService();
    }

    /** Starts the launcher activity and waits until the profile exists and the main screen shows. */
    protected ActivityController<MainActivity> startMain() {
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.waitFor("the main screen", 30000, () -> main.get().findViewById(R.id.fab).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Opens a new chat with the peer, as a search result does, and waits for its presence. */
    protected ChatActivity openChat(Peer peer) {
        TalkChat talk = new TalkChat();
        talk.setIdProfile(peer.id);
        talk.setNick(peer.user.userDetail.nick);
        talk.setAge(peer.user.userDetail.age);
        talk.setGender(peer.user.userDetail.gender);
        talk.setStatus(StatusType.SENT);
        talk.setLastUpdate(System.currentTimeMillis());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("conversa", talk);
        intent.putExtra("nova", true);
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        TestHost.waitFor("the peer online", 20000, () ->
                "online".equals(((TextView) chat.findViewById(R.id.topToolbarSubTitle)).getText().toString()));
        return chat;
    }
}
