/*
 * Robolectric tests of the main activity, driven through its real views against a local broker and
 * storage server. Each test seeds talks or peers, calls the inherited startMain(), acts on the
 * drawer, toolbar, tabs or rows, and then polls with TestHost.waitFor, because profile, search and
 * message traffic finish asynchronously. Peers and extra MQTT clients are recorded in a shared
 * list and shut after each test. Static helpers build TalkChat and MessageChat values, find tab
 * fragments and their first row, and upload an image over HTTP.
 */
package com.br.tallania;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;
import com.br.tallania.dao.TalkDao;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.UserConfig;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;
import com.br.tallania.widget.adapter.ViewPagerAdapter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnono.chat.app.TestHost;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: drawer filters, toolbar search of own talks, the talk tabs and their rows.
 */
public class MainScreenTest extends ProgramTest {

    /**
     * Holds each Peer made by peer() and each MqttClient made by listen(); close() casts anything
     * that is not a Peer to MqttClient, so only these two types may be added.
     */
    private final List<Object> closing = new ArrayList<>();

    @After
    public void close() throws Exception {
        // Runs after every test, so that peers and spy clients from one test do not stay connected
        // to the broker during the next.
        for (Object client : closing) {
            if (client instanceof Peer) ((Peer) client).close();
            else ((MqttClient) client).disconnect();
        }
    }

    @Test
    public void drawerFiltersAreStoredAndGoIntoTheNextSearch() throws Exception {
        // Both peers share age and gender, so the gender and age filters alone cannot separate
        // them; only match gets an image.
        Peer match = peer("Ana", 35, "M");
        peer("Bia", 35, "M");
        // The image URL points at the local HTTP port, and republishing the profile makes the
        // server hold it before the search runs.
        match.user.userDetail.imgProfile = "http://127.0.0.1:" + HTTP_PORT + "/file/ana.png";
        match.publish("profile/update", AppUtils.gson().toJson(match.user));
        // Subscribed before the activity starts, so the search request published later is already
        // being collected.
        LinkedBlockingQueue<JsonObject> requests = listen("profile/search");

        MainActivity main = startMain().get();
        final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);

        // the drawer opens on the first start; back closes it and keeps the screen
        settleDrawer(drawer, true);
        main.onBackPressed();
        settleDrawer(drawer, false);
        assertFalse(main.isFinishing());

        // Confirming the dialog saves asynchronously, hence the wait on the stored genderSearch
        // value.
        nav.getMenu().performIdentifierAction(R.id.nav_gender, 0);
        AlertDialog gender = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) gender.findViewById(R.id.radioSexoMulher)).setChecked(true);
        gender.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the gender set", 5000, () -> UserController.getInstance().getUser().userConfig.genderSearch.equals("M"));

        nav.getMenu().performIdentifierAction(R.id.nav_age, 0);
        AlertDialog age = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) age.findViewById(R.id.numberPickerDe)).setValue(40);
        ((NumberPicker) age.findViewById(R.id.numberPickerAte)).setValue(30);
        age.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the age range set", 5000, () -> UserController.getInstance().getUser().userConfig.ageFrom == 30);

        // Each switch item is performed once, and the checks below expect both to be stored as the
        // string "true".
        nav.getMenu().performIdentifierAction(R.id.nav_online, 0);
        nav.getMenu().performIdentifierAction(R.id.nav_with_img, 0);

        // stored: the profile's search config (reversed range swapped) and the two switches
        UserConfig stored = UserController.getInstance().getLocalUserConfig();
        assertEquals("M", stored.genderSearch);
        assertEquals(30, stored.ageFrom);
        assertEquals(40, stored.ageTo);
        assertEquals("true", ConfigController.getInstance().getConfig("search_online"));
        assertEquals("true", ConfigController.getInstance().getConfig("search_with_image"));
        // The age item's action view shows the stored range as "from - to".
        TextView ageText = (TextView) nav.getMenu().findItem(R.id.nav_age).getActionView().findViewById(R.id.txt_age);
        assertEquals("30 - 40", ageText.getText().toString());

        // the next search carries them, and only the profile that passes them comes back
        main.findViewById(R.id.fab).performClick();
        // The spy queue fills when the broker delivers the app's search request; the timeout is
        // long because it crosses the network.
        TestHost.waitFor("the search request", 20000, () -> !requests.isEmpty());
        JsonObject request = requests.poll();
        assertEquals("M", request.get("genderSearch").getAsString());
        assertEquals(30, request.get("ageFrom").getAsInt());
        assertEquals(40, request.get("ageTo").getAsInt());
        assertTrue(request.get("onlines").getAsBoolean());
        assertTrue(request.get("withImage").getAsBoolean());
        // A one-element array lets the lambda keep the intent, since a lambda can only capture
        // effectively final locals. getNextStartedActivity also removes the intent it returns, so
        // it must be kept in the same call that tests it.
        Intent[] started = new Intent[1];
        TestHost.waitFor("the results", 20000, () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(ResultSearchActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(1, PresenceController.getInstance().getLastSearchResult().size());
        assertEquals(match.id, PresenceController.getInstance().getLastSearchResult().get(0).id);
    }

    @Test
    public void toolbarSearchSuggestsOwnTalksAndOpensTheChat() throws Exception {
        // The query "bob" matches only the first talk, which is why the wait below expects exactly
        // one suggestion.
        TalkDao.getInstance().insert(talk("peerbobby", "Bobby", 2, ""));
        TalkDao.getInstance().insert(talk("peeralice", "Alice", 1, ""));
        MainActivity main = startMain().get();

        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        search.setQuery("bob", false);
        // The adapter is fetched once and polled, because its cursor is filled after the query is
        // set.
        final CursorAdapter suggestions = search.getSuggestionsAdapter();
        TestHost.waitFor("the suggestions", 5000, () -> suggestions.getCount() == 1);

        // A throwaway FrameLayout parent lets the row be built and clicked without a list on
        // screen.
        View row = suggestions.getView(0, null, new FrameLayout(main));
        assertEquals("Bobby", ((TextView) row.findViewById(R.id.search_item_name)).getText().toString());
        row.performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat activity receives the whole talk as a serializable extra under "conversa".
        assertEquals("peerbobby", ((TalkChat) chat.getSerializableExtra("conversa")).getIdProfile());
    }

    @Test
    public void peerMessagesCreateAndUpdateTheTalkRowAndFavouritesFollow() throws Exception {
        MainActivity main = startMain().get();
        // Tab 0 lists all talks; tab 1 lists only favourites, as the checks below show.
        final TalksFragment talks = tab(main, 0);
        final TalksFragment favorites = tab(main, 1);
        Peer bob = peer("Bob", 30, "H");

        // The talk does not exist yet, so this first message must create the row, with the peer's
        // nick as title and the text as subtitle.
        bob.sendTo(me(), "message", message(bob, 1, "hi"));
        TestHost.waitFor("the new talk row", 20000, () -> rowText(talks, R.id.textViewTitulo).equals("Bob")
                && rowText(talks, R.id.textViewSubTitulo).equals("hi"));

        bob.sendTo(me(), "message", message(bob, 2, "there"));
        TestHost.waitFor("the row updated", 20000, () -> rowText(talks, R.id.textViewSubTitulo).equals("there"));
        // The second message updates the same row instead of adding one, and its unread counter
        // reads "2".
        assertEquals(1, talks.getAdapter().getItemCount());
        assertEquals("2", rowText(talks, R.id.textViewNewMsg));

        // a favourite shows in the favourites tab, which shows the tabs; removing it takes it out
        View tabs = main.findViewById(R.id.tabLayout);
        // With no favourite talk, the tab strip is hidden.
        assertEquals(View.GONE, tabs.getVisibility());
        TalkController.getInstance().updateFavorite(bob.id, true);
        TestHost.waitFor("the favourite", 5000, () -> favorites.getAdapter().getItemCount() == 1
                && tabs.getVisibility() == View.VISIBLE);
        assertEquals(bob.id, favorites.getAdapter().getTalks().get(0).getIdProfile());
        TalkController.getInstance().updateFavorite(bob.id, false);
        TestHost.waitFor("the favourite removed", 5000, () -> favorites.getAdapter().getItemCount() == 0
                && tabs.getVisibility() == View.GONE);
        // Removing the favourite flag leaves the talk in the first tab.
        assertEquals(1, talks.getAdapter().getItemCount());
    }

    @Test
    public void avatarOpensTheProfileAndItsImageInTheViewer() throws Exception {
        // Uploaded first, so that the talk's image URL already exists on the storage server when
        // the row and the viewer load it.
        String image = upload("peercarol");
        TalkDao.getInstance().insert(talk("peercarol", "Carol", 1, image));
        MainActivity main = startMain().get();
        final TalksFragment talks = tab(main, 0);
        TestHost.waitFor("the talk row", 5000, () -> rowText(talks, R.id.textViewTitulo).equals("Carol"));

        row(talks).findViewById(R.id.roundedImageView).performClick();
        AlertDialog profile = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(profile.isShowing());
        // The dialog joins nick and age; talk() always sets age 27.
        assertEquals("Carol, 27", ((TextView) profile.findViewById(R.id.valueApelido)).getText().toString());

        profile.findViewById(R.id.valueImgChange).performClick();
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleTouchImageViewActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(image, full.getStringExtra("file"));
        // Robolectric does not launch the started activity, so the viewer is built from the
        // captured intent.
        final SingleTouchImageViewActivity viewer = Robolectric.buildActivity(SingleTouchImageViewActivity.class, full).setup().get();
        // The loading view is hidden only once the image has been fetched from storage.
        TestHost.waitFor("the image loaded", 20000, () -> viewer.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.img).getVisibility());
    }

    @Test
    public void actionModeDeletesTheSelectedTalk() throws Exception {
        // The higher lastUpdate puts Dave in the first row, which deleteFirstRow selects; the test
        // then expects Dave gone and Erin kept.
        TalkDao.getInstance().insert(talk("peerdave", "Dave", 2, ""));
        TalkDao.getInstance().insert(talk("peererin", "Erin", 1, ""));
        LinkedBlockingQueue<JsonObject> deletes = listen("talk/delete");
        MainActivity main = startMain().get();
        final TalksFragment talks = tab(main, 0);
        // The wait covers laid-out children as well as the adapter count, because deleteFirstRow
        // touches child 0 by its on-screen position.
        TestHost.waitFor("the talk rows", 5000, () -> talks.getAdapter().getItemCount() == 2
                && ((RecyclerView) talks.getView().findViewById(R.id.listViewChat)).getChildCount() == 2);

        deleteFirstRow(main, talks).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the row deleted", 5000, () -> talks.getAdapter().getItemCount() == 1);
        assertEquals("peererin", talks.getAdapter().getTalks().get(0).getIdProfile());
        assertNull(TalkDao.getInstance().get("peerdave"));
        assertNotNull(TalkDao.getInstance().get("peererin"));
        // The toast reports how many talks were removed.
        assertEquals("1 " + main.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        // The app also publishes talk/delete with the removed profile as idTo.
        TestHost.waitFor("talk/delete", 20000, () -> !deletes.isEmpty());
        assertEquals("peerdave", deletes.poll().get("idTo").getAsString());
    }

    @Test
    public void deleteWithTheBoxTickedKeepsTheSelectedFavourite() throws Exception {
        TalkChat fay = talk("peerfay", "Fay", 1, "");
        fay.setFavorite(true);
        TalkDao.getInstance().insert(fay);
        MainActivity main = startMain().get();
        final TalksFragment talks = tab(main, 0);
        TestHost.waitFor("the talk row", 5000, () -> rowText(talks, R.id.textViewTitulo).equals("Fay"));

        AlertDialog confirm = deleteFirstRow(main, talks);
        ListView box = confirm.getListView();
        // The confirm dialog lists one tickable option as its first item.
        assertEquals("Keep the selected favourites", box.getAdapter().getItem(0).toString());
        box.performItemClick(null, 0, 0);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the toast", 5000, () -> ShadowToast.getTextOfLatestToast() != null);
        // Nothing is removed, because the only selected talk is a favourite and the ticked option
        // keeps it, so the toast reads "0" and the talk stays stored.
        assertEquals("0 " + main.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertNotNull(TalkDao.getInstance().get("peerfay"));
    }

    /** A long press on the first row starts the action mode with the row selected; delete asks to confirm. */
    private static AlertDialog deleteFirstRow(MainActivity main, TalksFragment talks) {
        RecyclerView list = (RecyclerView) talks.getView().findViewById(R.id.listViewChat);
        View first = list.getChildAt(0);
        long down = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent first; while the wait below polls, the long-press delay passes
        // and the row is selected. The offset of 10 pixels keeps the touch inside the row.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, first.getLeft() + 10, first.getTop() + 10, 0));
        TestHost.waitFor("the action mode", 5000, () -> talks.getAdapter().getSelectedItemCount() == 1);
        // The UP event reuses the same down time, so it finishes the same gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, first.getLeft() + 10, first.getTop() + 10, 0));

        ArrayList<View> delete = new ArrayList<>();
        // The delete action is found by its content description in the action mode bar, and the
        // first match is clicked.
        main.getWindow().getDecorView().findViewsWithText(delete, main.getString(R.string.delete), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        delete.get(0).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Runs the drawer's slide as drawing frames would (Robolectric draws none) until it is open or closed. */
    private static void settleDrawer(DrawerLayout drawer, boolean open) {
        TestHost.waitFor("the drawer " + (open ? "open" : "closed"), 5000, () -> {
            // Each poll advances the drawer's scroller by one step, in place of the frames
            // Robolectric does not draw.
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START) == open;
        });
    }

    private Peer peer(String nick, int age, String gender) throws Exception {
        Peer peer = new Peer(nick, age, gender);
        closing.add(peer);
        return peer;
    }

    /**
     * Reads the current user, so it needs startMain() to have run and created the profile.
     */
    private static String me() {
        return UserController.getInstance().getUser().id;
    }

    private static TalksFragment tab(MainActivity main, int position) {
        return (TalksFragment) ((ViewPagerAdapter) ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter()).getItem(position);
    }

    private static View row(TalksFragment tab) {
        return ((RecyclerView) tab.getView().findViewById(R.id.listViewChat)).getChildAt(0);
    }

    private static String rowText(TalksFragment tab, int id) {
        // Returns "" while the fragment has no view or the list has no row yet, so waitFor
        // conditions can poll without throwing.
        View row = tab.getView() == null ? null : row(tab);
        return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Age 27 and gender "M" are fixed for every talk, and the same image serves as full image and
     * thumbnail.
     */
    private static TalkChat talk(String idProfile, String nick, long lastUpdate, String image) {
        TalkChat talk = new TalkChat();
        talk.setIdProfile(idProfile);
        talk.setNick(nick);
        talk.setAge(27);
        talk.setGender("M");
        talk.setImageProfile(image);
        talk.setImageProfileThumb(image);
        talk.setLastUpdate(lastUpdate);
        return talk;
    }

    private static MessageChat message(Peer from, long id, String text) {
        MessageChat msg = new MessageChat(text, false);
        msg.setId(id);
        // The device id is set to the same value as the message id.
        msg.setIdDeviceFrom(id);
        msg.setIdProfile(me());
        msg.setIdProfileFrom(from.id);
        msg.setType(MessageType.TEXT);
        msg.setDateSent(new Date());
        return msg;
    }

    /** Stores a PNG on the storage stand-in as a peer's app would, and answers its URL. */
    private static String upload(String owner) throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/default_avatar.png"));
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "avatar.png", RequestBody.create(MediaType.parse("image/png"), png)).build();
        Request request = new Request.Builder().url(AppConstants.URL_STORAGE + "upload/app/profile/" + owner).post(body).build();
        // The storage server answers the upload with the stored file name, which is joined after
        // "file/" to form the URL.
        return AppConstants.URL_STORAGE + "file/" + new OkHttpClient().newCall(request).execute().body().string();
    }

    /** What the app publishes on a topic, read by one more client of the broker. */
    private LinkedBlockingQueue<JsonObject> listen(String topic) throws Exception {
        LinkedBlockingQueue<JsonObject> published = new LinkedBlockingQueue<>();
        // A random client id keeps this client from taking over another connection on the broker,
        // and memory persistence writes no files.
        MqttClient spy = new MqttClient("tcp://127.0.0.1:" + MQTT_PORT, MqttClient.generateClientId(), new MemoryPersistence());
        spy.connect();
        // Each payload is read as UTF-8 JSON and must be an object, otherwise the parse throws
        // inside the callback and nothing is queued.
        spy.subscribe(topic, 1, (t, m) -> published.add(JsonParser.parseString(new String(m.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject()));
        closing.add(spy);
        return published;
    }
}
