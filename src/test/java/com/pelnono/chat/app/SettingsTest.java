package com.pelnono.chat.app;

import android.content.Intent;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelnono.chat.app.controller.ConfigController;
import com.pelnono.chat.app.controller.PresenceController;
import com.pelnono.chat.app.controller.TalkController;
import com.pelnono.chat.app.entity.TalkChat;
import com.pelnono.chat.app.entity.firebase.Search;
import com.pelnono.chat.app.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The settings screen, and the ad counter of chat openings. */
@Config(shadows = SettingsTest.ShadowInterstitialAd.class, instrumentedPackages = "com.google.android.gms.ads")
public class SettingsTest extends FirebaseTest {

    @Test
    public void settingsSwitchSearchOtherLanguagesNotificationsAndHideTalked() {
        ActivityController<MainActivity> main = startMain();
        String me = AppUtils.getDeviceId();
        String talked = seeker("Talked");
        String stranger = seeker("Stranger");
        TalkChat t = new TalkChat();
        t.setIdProfile(talked);
        t.setNick("Talked");
        // Storing a talk with the Talked id is what the hide-talked setting is expected to filter
        // out of later searches; the Stranger has no talk.
        TalkController.getInstance().insert(t);
        ActivityController<UserSettingActivity> settings = Robolectric.buildActivity(UserSettingActivity.class).setup();
        ListView prefs = (ListView) settings.get().findViewById(android.R.id.list);
        // Lets the startup work that the settings screen posts to the main looper run before the
        // first tap.
        TestHost.pump(100);

        click(prefs, "prefSearchLanguage");
        // The first tap must both publish this user under search/global and set userDetail/global
        // to true; the second tap must undo both.
        TestHost.waitFor("search/global/<me>", 5000, () -> read("search/global/" + me) != null
                && Boolean.TRUE.equals(read("user/" + me + "/userDetail/global")));
        click(prefs, "prefSearchLanguage");
        TestHost.waitFor("no search/global/<me>", 5000, () -> read("search/global/" + me) == null
                && Boolean.FALSE.equals(read("user/" + me + "/userDetail/global")));

        click(prefs, "prefNotificacao");
        // Turning notifications off is expected to blank the stored token rather than delete it,
        // hence the comparison with an empty string.
        TestHost.waitFor("the token removed", 5000, () -> "".equals(read("user/" + me + "/userConfig/token")));
        click(prefs, "prefNotificacao");
        TestHost.waitFor("the token back", 5000, () -> FirebaseInstanceId.getInstance().getToken().equals(read("user/" + me + "/userConfig/token")));

        // Both seeded users must be found before hide_talked_setting is tapped, so a later absence
        // of Talked comes from the setting alone.
        List<String> found = search();
        assertTrue(found.contains(talked) && found.contains(stranger));
        click(prefs, "hide_talked_setting");
        found = search();
        assertTrue(found.contains(stranger));
        assertFalse(found.contains(talked));

        // the app goes to the background: the user stays out of the global search
        settings.pause();
        main.pause();
        // The longer 20 s timeout allows for the database going offline, and the global entry is
        // checked only after .info/connected has turned false.
        TestHost.waitFor("the disconnect", 20000, () -> Boolean.FALSE.equals(read(".info/connected")));
        assertNull(read("search/global/" + me));
    }

    @Test
    public void chatOpeningsAskForAnInterstitialAtEachMultipleOfTheSearchCount() {
        startMain();
        // requests is static and outlives earlier tests in the same process, so it is zeroed
        // before any chat opens.
        ShadowInterstitialAd.requests = 0;
        long every = FirebaseRemoteConfig.getInstance().getLong("search_count_man");
        // Seeds the counter two short of the interval: with a search_count_man of 5 the seed is 3,
        // the first opening brings it to 4 with no ad, and the second brings it to 5, a multiple
        // of 5, which asks for an interstitial.
        ConfigController.getInstance().insert("total_buscas", String.valueOf(every - 2));
        TalkChat t = new TalkChat();
        t.setIdProfile(UUID.randomUUID().toString());
        t.setNick("Ad");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("conversa", t);

        Robolectric.buildActivity(ChatActivity.class, intent).setup();
        TestHost.waitFor("the count", 5000, () -> ConfigController.getInstance().getCountAds() == every - 1);
        // Gives an ad request that might follow the count update time to arrive before the test
        // asserts that there was none.
        TestHost.pump(300);
        assertEquals(0, ShadowInterstitialAd.requests);

        Robolectric.buildActivity(ChatActivity.class, intent).setup();
        TestHost.waitFor("an interstitial asked for", 5000, () -> ShadowInterstitialAd.requests == 1);
        assertEquals(FirebaseRemoteConfig.getInstance().getString("ad_unit_id_full_screen"), ShadowInterstitialAd.unit);
        assertEquals(every, ConfigController.getInstance().getCountAds());
    }

    /** Records what the app asks of the ads stand-in. */
    @Implements(InterstitialAd.class)
    public static class ShadowInterstitialAd {
        /**
         * These fields are static because Robolectric makes one shadow per InterstitialAd
         * instance, and the test reads the totals without holding any instance.
         */
        static int requests;
        static String unit;

        @Implementation
        protected void setAdUnitId(String adUnitId) {
            unit = adUnitId;
        }

        @Implementation
        protected void loadAd(AdRequest adRequest) {
            // Only counts the request, because this body replaces the real loadAd and nothing is
            // loaded.
            requests++;
        }
    }

    /** Another user in this language's search, as that user's app writes it. */
    private static String seeker(String nick) {
        String id = UUID.randomUUID().toString();
        Map<String, Object> s = new HashMap<>();
        s.put("nick", nick);
        s.put("age", 25);
        s.put("gender", "M");
        s.put("online", true);
        s.put("lastUpdate", System.currentTimeMillis());
        // The path uses the default locale's display language, the language bucket the app's own
        // search is expected to read.
        FirebaseDatabase.getInstance().getReference("search/" + Locale.getDefault().getDisplayLanguage() + "/" + id).setValue(s);
        return id;
    }

    /** Taps the preference with the key, as the user does on the settings list. */
    private static void click(ListView prefs, String key) {
        ListAdapter adapter = prefs.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every adapter item is cast to Preference, so a list holding anything else fails here
            // with a ClassCastException.
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                // A null view is passed, and the pump afterwards runs the work that the
                // preference's listener posts to the main looper.
                prefs.performItemClick(null, i, adapter.getItemId(i));
                TestHost.pump(100);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** The ids a random search finds. */
    private static List<String> search() {
        final List<String> ids = new ArrayList<>();
        // A one-element array gives the anonymous callback a flag it can set while the captured
        // variable stays final.
        final boolean[] done = {false};
        PresenceController.getInstance().search(new PresenceController.SearchReturn() {
            @Override
            public void done(List<Search> found) {
                for (Search s : found) ids.add(s.id);
                done[0] = true;
            }

            @Override
            public void cancelled() {
                // A cancelled search also ends the wait and returns the ids collected so far, so
                // the caller gets a list rather than a timeout.
                done[0] = true;
            }
        }, 1, 0L);
        // waitFor runs the main looper in 20 ms steps until the flag is set, and fails with an
        // AssertionError after 5 s.
        TestHost.waitFor("the search", 5000, () -> done[0]);
        return ids;
    }
}
