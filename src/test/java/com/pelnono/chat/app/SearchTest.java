/*
 * Checks the search flow against the Firebase database. Other users are written straight to
 * user/<id>/userDetail and search/<language>/<id> the way their own apps would write them. search
 * then presses the main screen's search button and takes the intent that opens
 * ResultSearchActivity, whose "conversa" extra carries the found Search list. Tests cover the
 * results grid, refreshing it, opening a chat with a new or an existing contact, the drawer's age
 * and gender filters, and the fallback to search/global. clearSearch runs before each test so
 * profiles left by earlier tests cannot show up in the results.
 */
package com.pelnono.chat.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.pelnono.chat.app.controller.ConfigController;
import com.pelnono.chat.app.dao.TalkDao;
import com.pelnono.chat.app.entity.TalkChat;
import com.pelnono.chat.app.entity.firebase.Message;
import com.pelnono.chat.app.entity.firebase.Search;
import com.pelnono.chat.app.entity.firebase.User;
import com.pelnono.chat.app.entity.firebase.UserDetail;
import com.pelnono.chat.app.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends FirebaseTest {

    /** The server forgets the profiles that earlier tests put into search. */
    @Before
    public void clearSearch() {
        FirebaseDatabase.getInstance().getReference("search").removeValue();
    }

    @Test
    public void searchShowsTheGridRefreshesAndOpensChats() throws Exception {
        MainActivity main = startMain().get();
        final String me = AppUtils.getDeviceId();
        final String ana = peer("Ana", 25, "M");
        String bia = peer("Bia", 30, "H");
        // A message from Ana must give a talk with her nick and exactly one unread message before
        // the search starts.
        send(ana, me, "hi");
        TestHost.waitFor("Ana's unread talk", 20000, () -> TalkDao.getInstance().get(ana) != null
                && "Ana".equals(TalkDao.getInstance().get(ana).getNick()) && TalkDao.getInstance().get(ana).getNews() == 1);

        final ResultSearchActivity results = Robolectric.buildActivity(ResultSearchActivity.class, search(main)).setup().get();
        final GridView grid = (GridView) results.findViewById(R.id.gridview);
        TestHost.waitFor("the results grid", 20000, () -> TestHost.screenTexts(results).containsAll(Arrays.asList("Ana", "Bia")));

        peer("Carla", 40, "M");
        // Carla is written after the first results, so she can only appear through the menu
        // refresh, and the swipe indicator must be off once it is done.
        shadowOf(results).clickMenuItem(R.id.search_action);
        TestHost.waitFor("the refreshed grid", 20000, () -> TestHost.screenTexts(results).contains("Carla"));
        assertFalse(((SwipeRefreshLayout) results.findViewById(R.id.swipe_refresh_layout)).isRefreshing());

        // a profile with no talk opens a new chat
        Intent chat = click(results, grid, bia);
        // A contact with no talk opens ChatActivity with a TalkChat under "conversa" and "nova"
        // set; the default of false would make a missing extra fail.
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Bia", ((TalkChat) chat.getSerializableExtra("conversa")).getNick());
        assertTrue(chat.getBooleanExtra("nova", false));

        // a profile already talked to opens its talk as not new, so the chat marks it read
        chat = click(results, grid, ana);
        // The default of true makes the check fail unless "nova" is present and false.
        assertEquals(TalkDao.getInstance().get(ana).getId(), ((TalkChat) chat.getSerializableExtra("conversa")).getId());
        assertFalse(chat.getBooleanExtra("nova", true));
        Robolectric.buildActivity(ChatActivity.class, chat).setup();
        // Statuses come back as Long from the database, so the receipt is matched as 5L.
        TestHost.waitFor("a read receipt to Ana", 20000, () -> receipts(ana).contains(5L));
        // Opening the chat also sets Ana's unread count back to 0.
        assertEquals(0, TalkDao.getInstance().get(ana).getNews());
    }

    @Test
    public void drawerAgeRangeAndGenderAreStoredAndTheSearchKeepsOnlyThem() throws Exception {
        MainActivity main = startMain().get();
        String me = AppUtils.getDeviceId();
        peer("Ana", 24, "M");
        peer("Bia", 25, "M");
        peer("Carla", 40, "M");
        peer("Dora", 41, "M");
        peer("Edu", 30, "H");
        loaded(main);

        // The first picker gets 40 and the second 25; the stored range is 25 to 40, so the app
        // puts the bounds in order.
        AlertDialog age = drawerDialog(main, R.id.nav_age);
        ((NumberPicker) age.findViewById(R.id.numberPickerDe)).setValue(40);
        ((NumberPicker) age.findViewById(R.id.numberPickerAte)).setValue(25);
        age.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Numbers come back from the database as Long, so 25 is compared as a Long.
        TestHost.waitFor("the age range stored", 5000, () -> Long.valueOf(25).equals(read("user/" + me + "/userConfig/ageFrom")));
        assertEquals(40L, read("user/" + me + "/userConfig/ageTo"));
        // The upper bound is also kept in config under idade_ate, as the string "40".
        assertEquals("40", ConfigController.getInstance().getConfig("idade_ate"));
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        assertEquals("25 - 40", ((TextView) nav.getMenu().findItem(R.id.nav_age).getActionView().findViewById(R.id.txt_age)).getText().toString());

        chooseGender(main, R.id.radioSexoMulher);
        TestHost.waitFor("the gender searched stored", 5000, () -> "M".equals(read("user/" + me + "/userConfig/genderSearch")));
        assertEquals("M", ConfigController.getInstance().getConfig("sexo_search"));
        // Range 25 to 40 with gender M: Ana at 24 and Dora at 41 fall outside the ages and Edu is
        // H, which leaves Bia at 25 and Carla at 40, so both bounds count as inside.
        List<String> found = nicks(search(main));
        assertTrue(found.containsAll(Arrays.asList("Bia", "Carla")));
        assertFalse(found.contains("Ana") || found.contains("Dora") || found.contains("Edu"));

        chooseGender(main, R.id.radioSexoQualquer);
        // With radioSexoQualquer, Edu comes back while the age range still keeps out Ana and Dora.
        found = nicks(search(main));
        assertTrue(found.containsAll(Arrays.asList("Bia", "Carla", "Edu")));
        assertFalse(found.contains("Ana") || found.contains("Dora"));
    }

    @Test
    public void withOtherLanguagesOnTheSearchFindsThemWhenNobodyIsInTheUsersLanguage() {
        // The preference is committed at once, before startMain, so the screen reads it when it
        // starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("prefSearchLanguage", true).commit();
        MainActivity main = startMain().get();
        String ana = peer("Ana", 25, "M");
        // Ana's entry is moved from the user's language to search/global, which leaves the user's
        // own language with nobody in it.
        String mine = "search/" + Locale.getDefault().getDisplayLanguage() + "/" + ana;
        FirebaseDatabase.getInstance().getReference("search/global/" + ana).setValue(read(mine));
        FirebaseDatabase.getInstance().getReference(mine).removeValue();

        assertEquals(Arrays.asList("Ana"), nicks(search(main)));
    }

    /** Waits until the main screen has loaded the user: the search button shows. */
    private static void loaded(final MainActivity main) {
        TestHost.waitFor("the main screen loaded", 20000, () -> main.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
    }

    /** Taps the search button and returns the intent that opens the results. */
    private static Intent search(final MainActivity main) {
        loaded(main);
        main.findViewById(R.id.fab).performClick();
        // peek leaves the intent in place while waiting, and get then takes it off the list so the
        // next search reads a fresh one.
        TestHost.waitFor("the search results", 20000, () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent results = shadowOf(main).getNextStartedActivity();
        assertEquals(ResultSearchActivity.class.getName(), results.getComponent().getClassName());
        return results;
    }

    @SuppressWarnings("unchecked")
    private static List<String> nicks(Intent results) {
        List<String> nicks = new ArrayList<>();
        // The results intent carries the found profiles as a Search list under "conversa".
        for (Search s : (List<Search>) results.getSerializableExtra("conversa")) {
            nicks.add(s.nick);
        }
        return nicks;
    }

    /** Taps the grid cell of the profile and returns the intent it starts. */
    private static Intent click(ResultSearchActivity results, GridView grid, String id) {
        // Every adapter position whose Search id matches is clicked; if none matches, nothing is
        // clicked and the shadow returns whatever it started next, or null.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (id.equals(((Search) grid.getAdapter().getItem(i)).id)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        return shadowOf(results).getNextStartedActivity();
    }

    private static AlertDialog drawerDialog(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void chooseGender(MainActivity main, int radio) {
        AlertDialog gender = drawerDialog(main, R.id.nav_gender);
        // The radio is picked first, then the positive button saves the choice.
        gender.findViewById(radio).performClick();
        gender.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The statuses of the receipts queued for a user under messages/<id>. */
    private static List<Object> receipts(String id) {
        List<Object> statuses = new ArrayList<>();
        Map<?, ?> queue = (Map<?, ?>) read("messages/" + id);
        // The queue is null when nothing has been pushed to the user, which gives an empty list.
        if (queue != null) {
            for (Object m : queue.values()) {
                statuses.add(((Map<?, ?>) m).get("status"));
            }
        }
        return statuses;
    }

    /** Another user, as its app writes itself: user/<id>/userDetail and search/<language>/<id>. */
    private static String peer(String nick, int age, String gender) {
        User user = new User();
        user.id = UUID.randomUUID().toString();
        user.userDetail = new UserDetail();
        user.userDetail.nick = nick;
        user.userDetail.age = age;
        user.userDetail.gender = gender;
        // Empty picture URLs give a profile without a picture.
        user.userDetail.imgProfile = "";
        user.userDetail.imgProfileThumb = "";
        // The language comes from the default locale, so the entry lands under the same
        // search/<language> node the user's search reads.
        user.userDetail.language = Locale.getDefault().getDisplayLanguage();
        FirebaseDatabase.getInstance().getReference("user").child(user.id).child("userDetail").setValue(user.userDetail.toMap());
        FirebaseDatabase.getInstance().getReference("search").child(user.userDetail.language).child(user.id)
                .setValue(new Search().toSearch(user, true));
        return user.id;
    }

    /** A text message, as the sender's app pushes it to messages/<to>. */
    private static void send(String from, String to, String text) {
        Message m = new Message(text, false);
        m.idProfile = from;
        m.idDeviceFrom = UUID.randomUUID().toString();
        // push gives each message its own key under messages/<to>.
        FirebaseDatabase.getInstance().getReference("messages").child(to).push().setValue(m.toMap());
    }
}
