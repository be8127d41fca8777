// Stand-in for the chat server (not available here): answers every topic the app publishes through the
// MQTT broker (users, search, presence, talks, blocks, reports, server config) and serves the storage
// over HTTP (Storage). State is kept in memory, derived only from what the apps publish.
package chatserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Settings are system properties read when the server is built: chatserver.broker, chatserver.httpPort,
 * chatserver.dir, chatserver.blacklist, chatserver.minimalAppVersion, chatserver.reportsToBan and
 * chatserver.reportWindowHours.
 */
public class ChatServer implements MqttCallback {

    private static final int QoS = 1;
    private static final long HOUR = 60L * 60 * 1000;
    private static final String[] TOPICS = {"profile/create", "profile/update", "profile/check", "profile/presence/+",
            "profile/search", "profile/search/presence", "profile/list/blocked", "profile/block", "profile/report",
            "talk/create", "talk/delete", "talk/favorite", "delete/file"};

    private final String broker = System.getProperty("chatserver.broker", "tcp://127.0.0.1:1883");
    private final int httpPort = Integer.getInteger("chatserver.httpPort", 8082);
    private final File dir = new File(System.getProperty("chatserver.dir",
            new File(System.getProperty("java.io.tmpdir"), "chatserver").getPath()));
    private final File blacklist = new File(System.getProperty("chatserver.blacklist", "src/main/assets/blacklist.txt"));
    private final String minimalAppVersion = System.getProperty("chatserver.minimalAppVersion", "1");
    private final int reportsToBan = Integer.getInteger("chatserver.reportsToBan", 3);
    private final long reportWindow = Long.getLong("chatserver.reportWindowHours", 24) * HOUR;

    // Users as sent (User JSON), in creation order so search pages stay stable
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> presences = new HashMap<>();
    // idFrom -> the ids they blocked
    private final Map<String, Set<String>> blocks = new HashMap<>();
    // idReported -> times the reports arrived
    private final Map<String, List<Long>> reports = new HashMap<>();
    // idFrom -> idTo -> favorite
    private final Map<String, Map<String, Boolean>> talks = new HashMap<>();

    private MqttAsyncClient mqtt;
    private Storage storage;

    public static void main(String[] args) throws Exception {
        new ChatServer().start();
    }

    public ChatServer start() throws Exception {
        dir.mkdirs();
        storage = new Storage(dir, httpPort);

        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setMaxInflight(1000);
        mqtt = new MqttAsyncClient(broker, "chatserver", new MemoryPersistence());
        mqtt.setCallback(this);
        mqtt.connect(options).waitForCompletion();

        JsonObject config = new JsonObject();
        config.addProperty("name", "minimal_app_version");
        config.addProperty("value", minimalAppVersion);
        publish("server/config", config.toString(), true);

        int[] qos = new int[TOPICS.length];
        Arrays.fill(qos, QoS);
        mqtt.subscribe(TOPICS, qos).waitForCompletion();
        System.out.println("chatserver: broker " + broker + ", storage http://127.0.0.1:" + httpPort + "/ in " + dir);
        return this;
    }

    public void stop() throws Exception {
        mqtt.disconnect().waitForCompletion();
        mqtt.close();
        storage.stop();
    }

    @Override
    public synchronized void messageArrived(String topic, MqttMessage message) {
        String payload = new String(message.getPayload(), StandardCharsets.UTF_8).trim();
        try {
            if (payload.isEmpty()) return;
            switch (topic) {
                case "profile/create": create(json(payload)); break;
                case "profile/update": update(json(payload)); break;
                case "profile/check": check(payload); break;
                case "profile/search": search(json(payload)); break;
                case "profile/search/presence": searchPresence(json(payload)); break;
                case "profile/list/blocked": send(payload, "blocked_list", blockedList(payload)); break;
                case "profile/block": block(json(payload)); break;
                case "profile/report": report(json(payload)); break;
                case "talk/create": createTalk(json(payload)); break;
                case "talk/delete": deleteTalk(json(payload)); break;
                case "talk/favorite": favorite(json(payload)); break;
                case "delete/file": storage.delete(payload); break;
                default: presences.put(topic.substring("profile/presence/".length()), json(payload));
            }
        } catch (Exception e) {
            // A payload the server cannot read is dropped, as the app drops them
            System.err.println("chatserver: " + topic + " " + payload + ": " + e);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        System.err.println("chatserver: connection lost: " + cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /**
     * A known id (reinstall) gets the stored user and its talks instead.
     */
    private void create(JsonObject user) throws Exception {
        String id = str(user, "id");
        JsonObject stored = users.get(id);
        if (stored == null) users.put(id, user);
        send(id, "updateme", users.get(id).toString());
        if (stored != null) send(id, "sync", talkList(id));
        publishDetail(id);
    }

    /**
     * Bans and image blocks are the server's, so the stored ones are kept. A blacklisted nick is put
     * back to the stored one and the user is told.
     */
    private void update(JsonObject user) throws Exception {
        String id = str(user, "id");
        JsonObject previous = users.get(id);
        JsonObject detail = user.getAsJsonObject("userDetail");
        boolean blacklisted = blacklisted(str(detail, "nick"));
        if (previous != null) {
            JsonObject config = user.getAsJsonObject("userConfig");
            JsonObject old = previous.getAsJsonObject("userConfig");
            for (String key : new String[]{"banned", "bannedTime", "editImageBlocked", "editImageBlockedTime"}) {
                if (old.has(key)) config.add(key, old.get(key));
            }
        }
        if (blacklisted) {
            detail.remove("nick");
            if (previous != null) detail.add("nick", previous.getAsJsonObject("userDetail").get("nick"));
        }
        users.put(id, user);
        publishDetail(id);
        if (blacklisted) {
            send(id, "notification", "{\"type\":\"blacklist\"}");
            send(id, "updateme", user.toString());
        }
    }

    private void check(String id) throws Exception {
        JsonObject user = users.get(id);
        if (user == null) return;
        JsonObject config = user.getAsJsonObject("userConfig");
        long now = System.currentTimeMillis();
        if (bool(config, "banned") && num(config, "bannedTime") <= now) {
            config.addProperty("banned", false);
            config.addProperty("bannedTime", 0);
        }
        if (bool(config, "editImageBlocked") && num(config, "editImageBlockedTime") <= now) {
            config.addProperty("editImageBlocked", false);
            config.addProperty("editImageBlockedTime", 0);
        }
        send(id, "updateme", user.toString());
    }

    private void search(JsonObject request) throws Exception {
        String me = str(request, "idProfile");
        String gender = str(request, "genderSearch");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject user : users.values()) {
            String id = str(user, "id");
            JsonObject detail = user.getAsJsonObject("userDetail");
            JsonObject presence = presences.get(id);
            boolean online = presence != null && bool(presence, "online");
            long age = num(detail, "age");
            if (id.equals(me) || blocked(me, id) || blocked(id, me)
                    || ("H".equals(gender) || "M".equals(gender)) && !gender.equals(str(detail, "gender"))
                    || age < num(request, "ageFrom") || age > num(request, "ageTo")
                    || num(request, "global") != 1 && !Objects.equals(str(request, "language"), str(detail, "language"))
                    || bool(request, "onlines") && !online
                    || bool(request, "withImage") && empty(str(detail, "imgProfile")))
                continue;

            JsonObject result = new JsonObject();
            result.addProperty("id", id);
            result.addProperty("nick", str(detail, "nick"));
            result.addProperty("age", age);
            result.addProperty("gender", str(detail, "gender"));
            result.addProperty("img", str(detail, "imgProfile"));
            result.addProperty("imgThumb", str(detail, "imgProfileThumb"));
            result.addProperty("online", online);
            result.addProperty("lastPresence", presence == null ? 0 : num(presence, "lastUpdate"));
            found.add(result);
        }
        // Most recently seen first
        found.sort(Comparator.comparingLong((JsonObject result) -> -num(result, "lastPresence")));

        int skip = Math.min((int) num(request, "skip"), found.size());
        JsonArray page = new JsonArray();
        for (JsonObject result : found.subList(skip, Math.min(skip + (int) num(request, "limit"), found.size()))) {
            page.add(result);
        }
        JsonObject list = new JsonObject();
        list.addProperty("token", str(request, "token"));
        list.add("result", page);
        send(me, "search", list.toString());
    }

    private void searchPresence(JsonObject request) throws Exception {
        String peer = str(request, "idProfile");
        if (presences.containsKey(peer)) publish("profile/presence/" + peer, presences.get(peer).toString(), true);
    }

    private void block(JsonObject block) {
        Set<String> blockedIds = blocks.computeIfAbsent(str(block, "idFrom"), k -> new HashSet<>());
        if (bool(block, "blocked")) blockedIds.add(str(block, "idTo"));
        else blockedIds.remove(str(block, "idTo"));
    }

    /**
     * Enough reports within the window ban the reported user for a day.
     */
    private void report(JsonObject report) throws Exception {
        String id = str(report, "idReported");
        long now = System.currentTimeMillis();
        List<Long> times = reports.computeIfAbsent(id, k -> new ArrayList<>());
        times.removeIf(time -> time < now - reportWindow);
        times.add(now);
        JsonObject user = users.get(id);
        if (times.size() >= reportsToBan && user != null) {
            times.clear();
            JsonObject config = user.getAsJsonObject("userConfig");
            config.addProperty("banned", true);
            config.addProperty("bannedTime", now + 24 * HOUR);
            send(id, "updateme", user.toString());
        }
    }

    private void createTalk(JsonObject talk) throws Exception {
        String from = str(talk, "from");
        String to = str(talk, "to");
        talksOf(from).putIfAbsent(to, false);
        talksOf(to).putIfAbsent(from, false);
        if (users.containsKey(from)) {
            JsonObject create = new JsonObject();
            create.addProperty("idProfile", from);
            create.addProperty("detail", users.get(from).getAsJsonObject("userDetail").toString());
            send(to, "create", create.toString());
        }
    }

    private void deleteTalk(JsonObject talk) {
        talksOf(str(talk, "idFrom")).remove(str(talk, "idTo"));
    }

    private void favorite(JsonObject favorite) {
        talksOf(str(favorite, "idFrom")).put(str(favorite, "idTo"), bool(favorite, "favorite"));
    }

    private Map<String, Boolean> talksOf(String id) {
        return talks.computeIfAbsent(id, k -> new LinkedHashMap<>());
    }

    private String talkList(String id) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Boolean> talk : talksOf(id).entrySet()) {
            JsonObject talkChat = talkChat(talk.getKey());
            talkChat.addProperty("favorite", talk.getValue());
            list.add(talkChat);
        }
        return list.toString();
    }

    private String blockedList(String id) {
        JsonArray list = new JsonArray();
        for (String blockedId : blocks.getOrDefault(id, new HashSet<>())) {
            list.add(talkChat(blockedId));
        }
        return list.toString();
    }

    /**
     * The profile as the app's TalkChat reads it.
     */
    private JsonObject talkChat(String id) {
        JsonObject talkChat = new JsonObject();
        talkChat.addProperty("idProfile", id);
        if (users.containsKey(id)) {
            JsonObject detail = users.get(id).getAsJsonObject("userDetail");
            talkChat.addProperty("nick", str(detail, "nick"));
            talkChat.addProperty("age", num(detail, "age"));
            talkChat.addProperty("gender", str(detail, "gender"));
            talkChat.addProperty("imageProfile", str(detail, "imgProfile"));
            talkChat.addProperty("imageProfileThumb", str(detail, "imgProfileThumb"));
        }
        return talkChat;
    }

    private boolean blocked(String from, String to) {
        return blocks.containsKey(from) && blocks.get(from).contains(to);
    }

    /**
     * Whole nick, ignoring case; "_" in the list stands for a space.
     */
    private boolean blacklisted(String nick) throws Exception {
        if (nick == null || !blacklist.isFile()) return false;
        for (String word : Files.readAllLines(blacklist.toPath(), StandardCharsets.UTF_8)) {
            if (!word.isEmpty() && word.toLowerCase().replace('_', ' ').equals(nick.toLowerCase())) return true;
        }
        return false;
    }

    private void publishDetail(String id) throws Exception {
        publish("profile/detail/" + id, users.get(id).getAsJsonObject("userDetail").toString(), true);
    }

    /**
     * The app's envelope on message/<id>: msg is a JSON-encoded string.
     */
    private void send(String id, String act, String msg) throws Exception {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("act", act);
        envelope.addProperty("msg", msg);
        publish("message/" + id, envelope.toString(), false);
    }

    private void publish(String topic, String payload, boolean retained) throws Exception {
        mqtt.publish(topic, payload.getBytes(StandardCharsets.UTF_8), QoS, retained);
    }

    private static JsonObject json(String payload) {
        return JsonParser.parseString(payload).getAsJsonObject();
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static long num(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsLong();
    }

    private static boolean bool(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
