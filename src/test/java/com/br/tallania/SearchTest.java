/*
 * Tests the partner search end to end against the broker. Peers of a chosen age are brought
 * online, a search is started from the main screen's button or a SearchDialog, and the test waits
 * for the activity the screen starts. A second MQTT client subscribed to profile/search captures
 * the app's requests so their fields can be checked. Hand-built result lists fed to receiveSearch
 * check the filtering done on the device. Every peer and spy client made through peer() or
 * listen() is added to closing, and the @After method shuts them down so none outlives its test.
 * Each test searches the single age of the peers it creates.
 */
package com.br.tallania;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.widget.GridView;

import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.dao.BlockedDao;
import com.br.tallania.dao.TalkDao;
import com.br.tallania.dialog.SearchDialog;
import com.br.tallania.entity.Presence;
import com.br.tallania.entity.ResultSearchList;
import com.br.tallania.entity.Search;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.User;
import com.br.tallania.controller.UserController;
import com.br.tallania.widget.adapter.ResultSearchAdapter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnono.chat.app.TestHost;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Searching a partner: the loader, the results grid, the straight-to-chat mode and the filters.
 */
public class SearchTest extends ProgramTest {

    /**
     * Holds both Peers and spy MqttClients; close() tells them apart by type. Only peer() and
     * listen() add to it, so anything that is not a Peer is an MqttClient.
     */
    private final List<Object> closing = new ArrayList<>();

    @After
    public void close() throws Exception {
        // Runs after every test, pass or fail, so the broker holds no clients from this test when
        // the next one begins.
        for (Object client : closing) {
            if (client instanceof Peer) ((Peer) client).close();
            else ((MqttClient) client).disconnect();
        }
    }

    /**
     * The three peers are created in the order first, second, third, all aged 51. With limit set
     * to 2, the first page can hold only two of them, so the grid has to fetch a second page
     * before the third can appear.
     */
    @Test
    public void fabSearchShowsTheResultsGridWithPagingAndRefresh() throws Exception {
        Peer first = peer(51);
        Peer second = peer(51);
        Peer third = peer(51);
        final MainActivity main = startMain().get();
        searchAges(51, 51);
        PresenceController.limit = 2;

        main.findViewById(R.id.fab).performClick();
        // The click opens the loader as the latest dialog. It is expected to be closed by the time
        // the search result has started the next screen.
        final Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue(loader.isShowing());
        // started() blocks until the main screen starts an activity, and that happens only once
        // the search result has arrived.
        Intent intent = started(main);
        assertFalse(loader.isShowing());
        assertEquals(ResultSearchActivity.class.getName(), intent.getComponent().getClassName());

        // the first page (most recently seen first), then the next page as the grid's end shows
        final ResultSearchActivity results = Robolectric.buildActivity(ResultSearchActivity.class, intent).setup().get();
        // The adapter is read from the grid itself, so the paging checks below see exactly the
        // list the grid draws.
        final GridView grid = (GridView) results.findViewById(R.id.gridview);
        final ResultSearchAdapter adapter = (ResultSearchAdapter) grid.getAdapter();
        // Most recently seen first: third before second. With a page size of 2, first is not yet
        // in the list.
        assertEquals(Arrays.asList(third.id, second.id), ids(adapter));
        // The grid is laid out again on each poll so its end comes into view, which per the
        // comment above is what asks for the next page. The wait ends when all three peers are
        // held.
        TestHost.waitFor("the next page", 20000, () -> {
            grid.requestLayout();
            return adapter.getCount() == 3;
        });
        assertEquals(Arrays.asList(third.id, second.id, first.id), ids(adapter));

        // refresh starts again from the first page, which now holds the newcomer
        Peer fourth = peer(51);
        results.onRefresh();
        // The refresh restarts from the first page, so index 0 changes from third to fourth and
        // third moves to index 1.
        TestHost.waitFor("the refreshed grid", 20000, () -> ids(adapter).get(0).equals(fourth.id));
        assertEquals(third.id, ids(adapter).get(1));

        // Tapping the first cell must open a new chat with fourth. The talk travels under
        // "conversa" and the flag "nova" is true, the same extras ProgramTest.openChat builds.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent chat = shadowOf(results).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(fourth.id, ((TalkChat) chat.getSerializableExtra("conversa")).getIdProfile());
        assertTrue(chat.getBooleanExtra("nova", false));
    }

    /**
     * Single-result mode skips the results grid: once a partner is found, the chat opens directly
     * with the talk, the partner's presence and the new-chat flag.
     */
    @Test
    public void singleResultModeOpensTheChatStraightAway() throws Exception {
        // The spy subscribes before anything else starts, so no search request published by the
        // app can be missed.
        LinkedBlockingQueue<JsonObject> requests = listen("profile/search");
        final MainActivity main = startMain().get();
        searchAges(56, 56);
        // The application's context is wrapped as well as the dialog's, so code that reads
        // show_result_in_list through either context sees false.
        com.br.tallania.MyApplication.setContext(singleResultMode(RuntimeEnvironment.getApplication()));

        // an empty result is retried, and the retry's token is kept
        new SearchDialog(singleResultMode(main), null).onCreateDialog();
        TestHost.waitFor("the retried search", 20000, () -> requests.size() >= 2);
        // The peer is created only after the retry, so the chat can open only if a later retry's
        // result is accepted.
        Peer peer = peer(56);
        Intent chat = started(main);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        TalkChat talk = (TalkChat) chat.getSerializableExtra("conversa");
        assertEquals(peer.id, talk.getIdProfile());
        // peer() names each peer "Peer" followed by its age, so the age 56 gives this nick.
        assertEquals("Peer56", talk.getNick());
        assertTrue(((Presence) chat.getSerializableExtra("presence")).online);
        assertTrue(chat.getBooleanExtra("nova", false));
    }

    /**
     * Same retry path as the single-result test, but in list mode through the main screen's
     * button. A found partner must start the results screen and be the first entry of the last
     * search result.
     */
    @Test
    public void emptyFirstResultIsRetriedUntilThePartnerIsFound() throws Exception {
        // the retry's token is kept, so its result closes the loader
        LinkedBlockingQueue<JsonObject> requests = listen("profile/search");
        final MainActivity main = startMain().get();
        searchAges(58, 58);

        main.findViewById(R.id.fab).performClick();
        // At least two requests means the first search was empty and was retried. The peer is only
        // created after that.
        TestHost.waitFor("the retried search", 20000, () -> requests.size() >= 2);
        Peer peer = peer(58);
        Intent intent = started(main);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ResultSearchActivity.class.getName(), intent.getComponent().getClassName());
        // The last search result is kept by PresenceController, so it can be checked without
        // building the results screen.
        assertEquals(peer.id, PresenceController.getInstance().getLastSearchResult().get(0).id);
    }

    /**
     * Covers both directions: the request fields built from the user's config, the stored config
     * and the preferences, and the entries of a result that are dropped on the device.
     */
    @Test
    public void searchRequestTakesTheStoredFiltersAndResultsAreFilteredLocally() throws Exception {
        LinkedBlockingQueue<JsonObject> requests = listen("profile/search");
        startMain();
        User me = UserController.getInstance().getUser();
        searchAges(20, 30);
        // The search's age and gender settings are changed on the in-memory user that
        // UserController returns. The request below reads them from there.
        me.userConfig.genderSearch = "M";
        PresenceController presence = PresenceController.getInstance();

        // Config values are stored as strings. The second block stores "TRUE" and expects
        // withImage true, so the value is read without regard to case.
        ConfigController.getInstance().insert("search_online", "true");
        ConfigController.getInstance().insert("search_with_image", "false");
        // With prefSearchLanguage true, the request is expected to carry global 1. After the
        // switch to false below, it is expected to carry 0.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("prefSearchLanguage", true).commit();
        // searchList returns the token it puts in the request, so the request can be matched to
        // its search. The argument becomes the request's skip, and limit is taken from
        // PresenceController.limit.
        String token = presence.searchList(40);
        // next() blocks until the spy has a request and takes it from the queue, so each
        // searchList call is matched with its own publish.
        JsonObject request = next(requests);
        assertEquals(token, request.get("token").getAsString());
        assertEquals(me.id, request.get("idProfile").getAsString());
        assertEquals(40, request.get("skip").getAsInt());
        assertEquals(PresenceController.limit, request.get("limit").getAsInt());
        assertEquals(20, request.get("ageFrom").getAsInt());
        assertEquals(30, request.get("ageTo").getAsInt());
        assertEquals("M", request.get("genderSearch").getAsString());
        assertEquals(Locale.getDefault().getDisplayLanguage(), request.get("language").getAsString());
        assertEquals(1, request.get("global").getAsInt());
        assertTrue(request.get("onlines").getAsBoolean());
        assertFalse(request.get("withImage").getAsBoolean());

        ConfigController.getInstance().insert("search_online", "false");
        ConfigController.getInstance().insert("search_with_image", "TRUE");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("prefSearchLanguage", false).commit();
        presence.searchList(0);
        request = next(requests);
        assertEquals(0, request.get("global").getAsInt());
        assertFalse(request.get("onlines").getAsBoolean());
        assertTrue(request.get("withImage").getAsBoolean());

        // what comes back: oneself, ages out of range, blocked and (when hidden) talked-to profiles are dropped
        BlockedDao.getInstance().add("blocked");
        TalkChat talk = new TalkChat();
        talk.setIdProfile("talked");
        TalkDao.getInstance().insert(talk);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("hide_talked_setting", true).commit();
        // With ages 20 to 30, hide_talked_setting true, and "blocked" and "talked" stored, only a
        // (20) and b (30) are kept. Oneself (25), young (19), old (31), blocked and talked are
        // dropped, so both age bounds are inclusive.
        presence.receiveSearch(result(search(me.id, 25), search("young", 19), search("old", 31), search("blocked", 25),
                search("talked", 25), search("a", 20), search("b", 30)));
        assertEquals(Arrays.asList("a", "b"), ids(presence.getLastSearchResult()));
        // The count is 7, the size of the result as received, not the 2 entries left after
        // filtering.
        assertEquals(7, presence.getLastResultCount());

        // a next page drops the profiles already seen; a first page starts over
        presence.searchList(2);
        // A skip of 2 makes this a next page, so "a", already returned on the page before, is
        // dropped and only "c" is kept.
        presence.receiveSearch(result(search("a", 25), search("c", 25)));
        assertEquals(Arrays.asList("c"), ids(presence.getLastSearchResult()));
        // With hide_talked_setting off and skip 0, the search starts over. "a" may appear again,
        // and "talked" is no longer hidden.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("hide_talked_setting", false).commit();
        presence.searchList(0);
        presence.receiveSearch(result(search("a", 25), search("talked", 25)));
        assertEquals(Arrays.asList("a", "talked"), ids(presence.getLastSearchResult()));
    }

    /**
     * One SearchDialog started twice while its loader shows. The callback must still fire, and
     * once the result has been handled the dialog must no longer be registered on the EventBus.
     */
    @Test
    public void aSecondStartWhileTheLoaderShowsReusesItAndTheResultReleasesTheDialog() throws Exception {
        peer(62);
        final MainActivity main = startMain().get();
        searchAges(62, 62);
        boolean[] done = {false};
        SearchDialog dialog = new SearchDialog(main, result -> done[0] = true);
        dialog.onCreateDialog();
        dialog.onCreateDialog();
        TestHost.waitFor("the result", 20000, () -> done[0]);
        assertFalse(EventBus.getDefault().isRegistered(dialog));
    }

    /**
     * The results screen is built without an intent and then sent a result from a search it did
     * not start. Any exception a subscriber throws while handling it must not occur.
     */
    @Test
    public void theResultsGridIgnoresAnotherSearchsResultBeforeItsOwnSearch() throws Exception {
        startMain();
        Robolectric.buildActivity(ResultSearchActivity.class).setup();
        Failures failed = new Failures();
        EventBus.getDefault().register(failed);
        // result() uses the token "token", which is not from a search this screen started.
        PresenceController.getInstance().receiveSearch(result(search("a", 25)));
        // Gives the bus time to deliver the result to every subscriber before the failures are
        // collected.
        TestHost.pump(1000);
        EventBus.getDefault().unregister(failed);
        assertEquals(new ArrayList<Throwable>(), failed.thrown);
    }

    /** What the bus's subscribers threw. */
    public static class Failures {
        final List<Throwable> thrown = new ArrayList<>();

        /**
         * EventBus posts a SubscriberExceptionEvent when a subscriber method throws. Collecting
         * these turns into a test failure what the bus would otherwise only log.
         */
        @Subscribe
        public void on(SubscriberExceptionEvent event) {
            thrown.add(event.throwable);
        }
    }

    private Peer peer(int age) throws Exception {
        Peer peer = new Peer("Peer" + age, age, "H");
        closing.add(peer);
        return peer;
    }

    private static void searchAges(int from, int to) {
        User me = UserController.getInstance().getUser();
        me.userConfig.ageFrom = from;
        me.userConfig.ageTo = to;
    }

    /** The next activity the screen starts, waiting for it. */
    private static Intent started(MainActivity main) {
        // The array lets the lambda hand its result out. Each poll takes at most one intent off
        // Robolectric's queue of started activities, and the first non-null one ends the wait.
        Intent[] started = new Intent[1];
        TestHost.waitFor("a started activity", 20000, () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Only the adapter's list is read, not the grid's children, so entries not yet laid out are
     * counted too.
     */
    private static List<String> ids(ResultSearchAdapter adapter) {
        return ids(adapter.getSearchList());
    }

    private static List<String> ids(List<Search> searchList) {
        List<String> ids = new ArrayList<>();
        for (Search search : searchList) ids.add(search.id);
        return ids;
    }

    private static Search search(String id, int age) {
        Search search = new Search();
        search.id = id;
        search.age = age;
        return search;
    }

    /**
     * Every result carries the token "token". The found entries are copied into an ArrayList,
     * which can change size, unlike the fixed-size list from Arrays.asList.
     */
    private static ResultSearchList result(Search... found) {
        ResultSearchList result = new ResultSearchList();
        result.token = "token";
        result.result = new ArrayList<>(Arrays.asList(found));
        return result;
    }

    /** The app's resources with show_result_in_list false: the search's single-result mode. */
    private static Context singleResultMode(Context base) {
        // The copy is built from the real assets, display metrics and configuration, so every
        // lookup except the overridden boolean answers as the app's own resources would.
        Resources real = base.getResources();
        final Resources single = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                // Returns false for show_result_in_list and the real value for every other boolean
                // resource.
                return id != R.bool.show_result_in_list && super.getBoolean(id);
            }
        };
        // Only getResources is overridden; everything else goes to the wrapped context.
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return single;
            }
        };
    }

    /**
     * Waits for the spy's queue to be non-empty and then takes its head. Only this test's thread
     * takes from the queue, so the poll does not return null.
     */
    private static JsonObject next(LinkedBlockingQueue<JsonObject> published) {
        TestHost.waitFor("a publish", 20000, () -> !published.isEmpty());
        return published.poll();
    }

    /** What the app publishes on a topic, read by one more client of the broker. */
    private LinkedBlockingQueue<JsonObject> listen(String topic) throws Exception {
        LinkedBlockingQueue<JsonObject> published = new LinkedBlockingQueue<>();
        // A generated client id keeps the spy from sharing an id with another client, since the
        // broker drops the older connection when two clients use the same id. Memory persistence
        // writes no files.
        MqttClient spy = new MqttClient("tcp://127.0.0.1:" + MQTT_PORT, MqttClient.generateClientId(), new MemoryPersistence());
        spy.connect();
        // Subscribes with QoS 1. Each payload is decoded as UTF-8 and parsed as a JSON object
        // before it is queued.
        spy.subscribe(topic, 1, (t, m) -> published.add(JsonParser.parseString(new String(m.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject()));
        closing.add(spy);
        return published;
    }
}
