/*
 * Keeps the signed-in user's presence and search entries in the Firebase Realtime Database up to
 * date, and runs profile searches over the search entries. register watches ".info/connected". On
 * each connect, once an auth token is obtained and AppUtils reports the user online, changeOnline
 * goes online and calls update, which writes presence and search records at most every three
 * minutes unless something changed. On disconnect it schedules TimerDisconnect, which marks the
 * user offline and takes the database offline. The public search queries the user's language node
 * and, when the "prefSearchLanguage" preference is set, the "global" node, then merges the
 * results. Singleton fields carry throttle and timer state between Firebase callbacks and the
 * timer thread.
 */
package com.pelnono.chat.app.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelnono.chat.app.MyApplication;
import com.pelnono.chat.app.R;
import com.pelnono.chat.app.dao.BaseDao;
import com.pelnono.chat.app.entity.firebase.Presence;
import com.pelnono.chat.app.entity.firebase.Search;
import com.pelnono.chat.app.entity.firebase.User;
import com.pelnono.chat.app.entity.firebase.UserConfig;
import com.pelnono.chat.app.entity.firebase.UserDetail;
import com.pelnono.chat.app.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lazily created singleton, so the fields below live for the whole process and are shared by every
 * caller.
 */
public class PresenceController{
    private static final String TAG = "PresenceController";

    private static PresenceController instance = null;

    private FirebaseDatabase database;

    /**
     * Last presence this class wrote; its lastUpdate drives the three-minute throttle in
     * canUpdatePresence, and the timer clears it so the next update writes again.
     */
    private Presence actualPresence;

    /**
     * Profile fields last published under "search", compared with the current user detail in
     * canUpdateSearch; the disconnect timer clears it.
     */
    private Search actualSearch;

    /**
     * A fresh Timer is created for each schedule because cancelDisconnect cancels the old one, and
     * a cancelled Timer cannot be reused.
     */
    private Timer timerDisconnect;
    /**
     * True from scheduling until the task finishes or is cancelled; it stops a second schedule and
     * lets a task that is already queued see that it was cancelled.
     */
    private boolean timerDisconnectRunning = false;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    private String origin;

    /**
     * Set only once a user exists, so calls made before login attach nothing and can be repeated
     * later.
     */
    private boolean registered = false;
    /**
     * Last value passed to changeOnline; a change in this value bypasses the presence throttle.
     */
    private boolean lastStatus = false;
    /**
     * Mirrors ".info/connected"; the public search cancels at once while this is false.
     */
    private boolean firebaseOnline = false;

    private String lastSearch;
    /**
     * Language node the user's search entry was last written under, used to delete the stale entry
     * after the language changes.
     */
    private String lastConfig = null;
    private String lastSearchGlobal;

    private PresenceController(){
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Registers in-app defaults from the XML resource, so remote config reads return those
        // values until fetched ones are activated.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        database = BaseDao.getDatabase();
    }

    public static PresenceController getInstance(){
        if(instance == null){
            instance = new PresenceController();
        }

        return instance;
    }

    public boolean isFirebaseOnline() {
        return firebaseOnline;
    }

    /**
     * Attaches the server-version listener, then the connection listener, and only while a user is
     * logged in. Each later connect re-publishes presence through changeOnline, subject to its
     * throttle.
     */
    public void register(){
        if(!registered) {
            broadcastServerVersion();
            User me = UserController.getInstance().getUser();
            if (me != null) {
                // ".info/connected" is the Firebase client's own location reporting whether it is
                // connected; the listener fires on every change.
                DatabaseReference connectedRef = database.getReference(".info/connected");
                connectedRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        firebaseOnline = snapshot.getValue(Boolean.class);
                        Log.d("NetworkStatus", "Network connected = " + firebaseOnline);
                        if(firebaseOnline) {
                            // getToken(false) returns the cached token unless it has expired.
                            // Presence is written only from its success callback and only while
                            // AppUtils.userOnline() holds.
                            Task<GetTokenResult> token = BaseDao.getDatabase().getApp().getToken(false);
                            token.addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                                @Override
                                public void onSuccess(GetTokenResult getTokenResult) {
                                    if (AppUtils.userOnline()) {
                                        changeOnline(firebaseOnline);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        FirebaseCrash.log("Falha ao enviar presence: " + error.getMessage());
                    }
                });


                registered = true;
            }
        }
    }

    /**
     * Returns false only when a search entry was published, gender, age, image, nick and online
     * flag all still match, and it was published less than three minutes ago. Example: published
     * at 10:00 with unchanged fields gives false at 10:02 and true at 10:04, while a nick change
     * gives true at once. No published entry, no user or no detail also gives true.
     */
    private boolean canUpdateSearch() {
        boolean canUpdate;
        canUpdate = true;
        if(actualSearch != null){
            User me = UserController.getInstance().getUser();
            if (me != null && me.userDetail != null) {
                if (actualSearch.gender.equalsIgnoreCase(me.userDetail.gender) &&
                        actualSearch.age == me.userDetail.age &&
                        ((actualSearch.img == null && me.userDetail.imgProfile == null) ||
                         (actualSearch.img != null && me.userDetail.imgProfile != null) &&
                         actualSearch.img.equalsIgnoreCase(me.userDetail.imgProfile)) &&
                        actualSearch.nick.equalsIgnoreCase(me.userDetail.nick) &&
                        actualSearch.online == AppUtils.userOnline()){
                    Calendar c = GregorianCalendar.getInstance();
                    // Cutoff is now minus three minutes; entries stamped at or after it count as
                    // fresh.
                    c.add(Calendar.MINUTE, -3);
                    if (actualSearch.lastUpdate >=  c.getTimeInMillis()){
                        canUpdate = false;
                    }
                }
            }
        }

        return canUpdate;
    }

    /**
     * Returns true when nothing has been written yet, when the user has no id, or when the last
     * presence write is more than three minutes old.
     */
    private boolean canUpdatePresence() {
        boolean canUpdate = true;
        User me = UserController.getInstance().getUser();
        if(actualPresence != null && me != null && me.id != null && !me.id.isEmpty()){
            Calendar c = GregorianCalendar.getInstance();
            c.add(Calendar.MINUTE, -3);
            if (actualPresence.lastUpdate >=  c.getTimeInMillis()) {
                canUpdate = false;
            }
        }

        return canUpdate;
    }

    /**
     * Acts when the status flips or the throttle allows it. Connecting resumes the database, drops
     * any pending disconnect and publishes. Disconnecting schedules the offline task three seconds
     * out with presence updating on.
     */
    public void changeOnline(boolean connected){
        if(lastStatus != connected || canUpdatePresence()) {
            User me = UserController.getInstance().getUser();
            if (me != null) {
                // lastStatus changes only when a user exists, so a flip seen without a user is
                // retried on the next call.
                lastStatus = connected;
                if (connected) {
                    database.goOnline();
                    cancelDisconnect();
                    update(me);

                    // Taken after update, so update compares the new language against the node
                    // used on the previous publish.
                    lastConfig = getSearchOriginRemoteConfig();
                } else {
                    startDisconnect(3, true);
                }
            }
        }
    }

    /**
     * Presence and search are throttled separately, so one may be written without the other. The
     * search part reads me.userDetail, so the caller must pass a user that has detail.
     */
    public void update(User me){
        if(canUpdatePresence()) {
            actualPresence = new Presence(true);
            actualPresence.lastUpdate = System.currentTimeMillis();
            DatabaseReference presence = database.getReference("presence").child(me.id);
            // onDisconnect is stored on the server and applied when this client's connection
            // drops, so presence turns false even if the app is killed.
            presence.setValue(actualPresence.toMap());
            presence.onDisconnect().setValue(new Presence(false).toMap());
        }

        if(canUpdateSearch()) {
            String origin = getSearchOriginRemoteConfig();

            // This object is kept only for canUpdateSearch's comparison; the value written to the
            // database comes from Search.toSearch.
            actualSearch = new Search();
            actualSearch.age = me.userDetail.age;
            actualSearch.online = AppUtils.userOnline();
            actualSearch.img = me.userDetail.imgProfile;
            actualSearch.imgThumb = me.userDetail.imgProfileThumb;
            actualSearch.nick = me.userDetail.nick;
            actualSearch.gender = me.userDetail.gender;
            actualSearch.lastUpdate = System.currentTimeMillis();

            // When the language has changed, deletes the entry under the old node and cancels its
            // pending onDisconnect write, so that node is left with no entry for this user.
            if(lastConfig != null && !lastConfig.equals(origin)) {
                database.getReference("search").child(lastConfig).child(me.id).setValue(null);
                database.getReference("search").child(lastConfig).child(me.id).onDisconnect().setValue(null);
                lastConfig = origin;
            }

            Search search = new Search();
            DatabaseReference searchRef = database.getReference("search").child(origin).child(me.id);
            searchRef.setValue(search.toSearch(me, AppUtils.userOnline()));
            // The offline copy is what remains under the node after the connection drops.
            searchRef.onDisconnect().setValue(search.toSearch(me, false));
            lastSearch = me.userDetail.gender;

            Context context = MyApplication.getAppContext();
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
            boolean prefSearchOtherLang = SP.getBoolean("prefSearchLanguage", false);
            // With the preference off, update leaves any existing global entry alone;
            // removeGlobalSearch handles deletion.
            if(prefSearchOtherLang) {
                DatabaseReference searchGlobal = database.getReference("search").child("global").child(me.id);
                searchGlobal.setValue(search.toSearch(me, AppUtils.userOnline()));
                searchGlobal.onDisconnect().setValue(search.toSearch(me, false));
                lastSearchGlobal = me.userDetail.gender;
            }
        }
    }

    /**
     * Brings the "global" entry in line with the "prefSearchLanguage" preference: writes it when
     * enabled, deletes it and its pending onDisconnect write when disabled. The user is saved
     * through UserController only when userDetail.global differs from the preference.
     */
    public void removeGlobalSearch(){
        Context context = MyApplication.getAppContext();
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        boolean prefSearchOtherLang = SP.getBoolean("prefSearchLanguage", false);

        User me = UserController.getInstance().getUser();
        DatabaseReference searchGlobal = database.getReference("search").child("global").child(me.id);

        if(me.userDetail.global != prefSearchOtherLang){
            me.userDetail.global = prefSearchOtherLang;
            UserController.getInstance().update(me);
        }

        if(prefSearchOtherLang) {
            Search search = new Search();
            searchGlobal.setValue(search.toSearch(me, AppUtils.userOnline()));
            searchGlobal.onDisconnect().setValue(search.toSearch(me, false));
            lastSearchGlobal = me.userDetail.gender;
        } else {
            searchGlobal.setValue(null);
            searchGlobal.onDisconnect().setValue(null);
        }
    }

    /**
     * Search node key: the user's language taken from userDetail. Callers need a logged-in user
     * with detail.
     */
    private String getSearchOriginRemoteConfig(){
        UserDetail me = UserController.getInstance().getUser().userDetail;
        String result;
        result = me.language;
        return result;
    }

    /**
     * Attaches the caller's listener to presence/<idProfile> with offline sync off. The same
     * listener instance must later go to removeBroadcastUserDetail to detach it.
     */
    public void broadcastUserDetail(String idProfile, ValueEventListener listenerValue) {
        DatabaseReference presence = database.getReference("presence");
        presence.keepSynced(false);
        DatabaseReference data = presence.child(idProfile);
        data.keepSynced(false);
        data.addValueEventListener(listenerValue);
    }

    /**
     * Listens to "minimal_app_version", kept synced. On each value it stores the number in
     * ConfigController as "app_version" and sends a local "APP_UPDATE" broadcast for receivers to
     * compare.
     */
    public void broadcastServerVersion() {
        DatabaseReference version = database.getReference("minimal_app_version");
        version.keepSynced(true);
        version.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    if (dataSnapshot != null && dataSnapshot.exists()) {
                        // Unboxing into int throws on a missing or non-numeric value; the catch
                        // reports it and skips the broadcast.
                        int serverVersion = dataSnapshot.getValue(Integer.class);
                        ConfigController.getInstance().insert("app_version",String.valueOf(serverVersion));
                        Intent updateApp = new Intent("APP_UPDATE");
                        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(updateApp);
                    }
                } catch (Exception e) {
                    FirebaseCrash.report(e);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    public void removeBroadcastUserDetail(String idProfile, ValueEventListener listenerValue) {
        DatabaseReference presence = database.getReference("presence");
        presence.keepSynced(false);
        DatabaseReference data = presence.child(idProfile);
        data.keepSynced(false);
        data.removeEventListener(listenerValue);
    }

    /**
     * Entry point for profile search. It needs a connection plus a user with config and detail;
     * otherwise listener.cancelled() is called at once. It logs a "search" analytics event and
     * queries the language node. When the preference is set, it also queries "global" and merges,
     * or falls back to "global" alone if the language node found nothing.
     */
    public void search(final SearchReturn listener, final int multiplyFactor, final long lastUpdate){
        if(!firebaseOnline){
            listener.cancelled();
        } else {
            final User user = UserController.getInstance().getUser();
            if (user != null && user.userConfig != null && user.userDetail != null) {
                final UserConfig userConfig = user.userConfig;
                final UserDetail userDetail = user.userDetail;
                if (userConfig != null && userDetail != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("language", userDetail.language);
                    bundle.putString("country", userDetail.country);
                    bundle.putString("genderSearch", userConfig.genderSearch);

                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.getAppContext());
                    firebaseAnalytics.logEvent("search", bundle);

                    final PresenceController thisController = this;
                    // search1 is the ArrayList built by the private search, so global results can
                    // be appended to it.
                    search(user, getSearchOriginRemoteConfig(), multiplyFactor, lastUpdate, new SearchReturn() {
                        @Override
                        public void done(final List<Search> search1) {

                            Context context = MyApplication.getAppContext();
                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
                            boolean prefSearchOtherLang = SP.getBoolean("prefSearchLanguage", false);

                            if (prefSearchOtherLang) {
                                thisController.search(user, "global", multiplyFactor, lastUpdate, new SearchReturn() {
                                    @Override
                                    public void done(List<Search> search2) {

                                        // Appends global results whose id is not already in the
                                        // language list (case-insensitive match). Each list can
                                        // hold up to 150 × multiplyFactor entries.
                                        if (search2 != null) {
                                            for (Search search2J : search2) {
                                                boolean containInList = false;
                                                for (Search search1I : search1) {
                                                    if (search1I.id != null && search2J.id != null && search1I.id.equalsIgnoreCase(search2J.id)) {
                                                        containInList = true;
                                                        break;
                                                    }
                                                }
                                                if (!containInList) {
                                                    search1.add(search2J);
                                                }
                                            }
                                        }

                                        // Compares c2 with c1 so the newest lastUpdate comes
                                        // first: entries stamped 200 and 100 sort as 200, 100.
                                        Comparator<Search> comparator = new Comparator<Search>() {
                                            @Override
                                            public int compare(Search c1, Search c2) {
                                                int result = 0;
                                                try {
                                                    result = new Date(c2.lastUpdate).compareTo(new Date(c1.lastUpdate));
                                                } catch (Exception e) {

                                                }
                                                return result;
                                            }
                                        };

                                        // Sorting
                                        Collections.sort(search1, comparator);

                                        listener.done(search1);
                                    }

                                    @Override
                                    public void cancelled() {
                                        // A failed or empty global search still delivers the
                                        // language results, unsorted.
                                        listener.done(search1);
                                    }
                                });
                            } else {
                                listener.done(search1);
                            }
                        }

                        @Override
                        public void cancelled() {
                            // nobody in the user's language: the search in other languages may still find someone
                            if (PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getBoolean("prefSearchLanguage", false)) {
                                // Hands the caller's listener straight to the global search, so
                                // those results arrive without merging or extra sorting.
                                thisController.search(user, "global", multiplyFactor, lastUpdate, listener);
                            } else {
                                listener.cancelled();
                            }
                        }
                    });
                } else {
                    listener.cancelled();
                }
            } else {
                listener.cancelled();
            }
        }
    }

    /**
     * Orders the node by lastUpdate. A positive lastUpdate caps it with endAt for paging to older
     * entries, and limitToLast keeps the newest 150 × multiplyFactor. Example: factor 2 and
     * lastUpdate 5000 read at most 300 entries stamped at or before 5000. The result is filtered,
     * and an empty one ends in cancelled().
     */
    private void search(final User user, String origin, int multiplyFactor, long lastUpdate, final SearchReturn listener){
        final UserConfig userConfig = user.userConfig;

        DatabaseReference search = database.getReference("search").child(origin);
        search.keepSynced(false);

        Query query = search.orderByChild("lastUpdate");
        if(lastUpdate > 0){
            query = query.endAt(lastUpdate);
        }
        query = query.limitToLast((150 * multiplyFactor));

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot != null && dataSnapshot.exists()) {
                    List<Search> searchList = new ArrayList<>();

                    Context context = MyApplication.getAppContext();
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean prefHideTalked = SP.getBoolean("hide_talked_setting", false);
                    for(DataSnapshot data : dataSnapshot.getChildren()) {
                        Search objSearch = data.getValue(Search.class);
                        objSearch.id = data.getKey();
                        // Skips self, anyone already talked to when "hide_talked_setting" is on,
                        // and blocked profiles. Age must fall in the inclusive range: with 18–25,
                        // ages 18 and 25 pass and 26 does not.
                        if (!objSearch.id.equals(user.id) &&
                                (!prefHideTalked || (prefHideTalked && !TalkController.getInstance().talkingTo(objSearch.id))) &&
                                !BlockProfileController.getInstance().verifyBlocked(objSearch.id) &&
                                objSearch.age >= userConfig.ageFrom &&
                                objSearch.age <= userConfig.ageTo) {

                            // "O" accepts any gender; otherwise the gender must match
                            // genderSearch, ignoring case.
                            if (userConfig.genderSearch.equals("O")) {
                                // Children arrive in ascending lastUpdate, so inserting at index 0
                                // leaves the list newest first.
                                searchList.add(0, objSearch);
                            } else if (objSearch.gender.equalsIgnoreCase(userConfig.genderSearch)) {
                                searchList.add(0, objSearch);
                            }
                        }

                    }

                    // An empty list after filtering is reported the same way as no data:
                    // cancelled().
                    if(searchList.size() > 0) {
                        listener.done(searchList);
                        return;
                    }
                }
                listener.cancelled();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                FirebaseCrash.log("Falha ao buscar perfil: " + error.getMessage());
                listener.cancelled();
            }
        });
    }

    /**
     * Runs once on the Timer thread after the delay. It acts only if it is still flagged as
     * running and the user is not online. Then it writes offline search entries, clears
     * actualSearch so the next update republishes, and optionally writes presence false. Finally
     * it takes the database offline. The finally block always clears the running flag.
     */
    class TimerDisconnect extends TimerTask {
        boolean updateStatus;

        public TimerDisconnect(boolean updatePresenceStatus) {
            updateStatus = updatePresenceStatus;
        }

        public void run() {
            Log.d(TAG, "timer disconnect connection");
            try {
                if (timerDisconnectRunning) {
                    if (!AppUtils.userOnline()) {
                        User me = UserController.getInstance().getUser();
                        if (me != null){
                            String origin = getSearchOriginRemoteConfig();

                            if(lastConfig != null && !lastConfig.equals(origin)) {
                                database.getReference("search").child(lastConfig).child(me.id).setValue(null);
                                database.getReference("search").child(lastConfig).child(me.id).onDisconnect().setValue(null);
                            }

                            Search search = new Search();
                            DatabaseReference searchRef = database.getReference("search").child(origin).child(me.id);
                            searchRef.setValue(search.toSearch(me, false));

                            if (PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getBoolean("prefSearchLanguage", false)) {
                                DatabaseReference searchGlobal = database.getReference("search").child("global").child(me.id);
                                searchGlobal.setValue(search.toSearch(me, false));
                            }

                            // Clearing these makes canUpdateSearch and canUpdatePresence return
                            // true on the next connect.
                            actualSearch = null;
                            if (updateStatus) {
                                actualPresence = null;
                                DatabaseReference presence = database.getReference("presence").child(me.id);
                                presence.setValue(new Presence(false).toMap());
                            }
                            // Close Firebase connection
                            database.goOffline();
                        }
                    }
                }
            } catch (Exception e) {
                FirebaseCrash.report(e);
                Log.e(TAG, "Error close connection", e);
            } finally {
                timerDisconnectRunning = false;
            }
        }
    }

    /**
     * Does nothing when no disconnect is scheduled. Clearing the flag also stops a task that is
     * already queued from acting if it still runs.
     */
    public void cancelDisconnect(){
        try {
            if(timerDisconnectRunning) {
                Log.d(TAG, "stop disconnect");
                timerDisconnect.purge();
                timerDisconnect.cancel();
                timerDisconnectRunning = false;
            }
        }catch (Exception e){
            FirebaseCrash.report(e);
            Log.e(TAG, "cancelDisconnect", e);
        }
    }

    /**
     * Does nothing while a disconnect is already scheduled, so repeated calls keep the first
     * deadline. The delay is timeInSec × 1000 ms, so changeOnline's 3 gives 3000 ms.
     */
    public void startDisconnect(int timeInSec, boolean updatePresenceStatus) {
        try {
            if(!timerDisconnectRunning) {
                Log.d(TAG, "start disconnect");
                timerDisconnect = new Timer();
                timerDisconnect.schedule(new TimerDisconnect(updatePresenceStatus), (timeInSec * 1000));
                timerDisconnectRunning = true;
            }
        } catch (Exception e){
            FirebaseCrash.report(e);
            Log.e(TAG, "startDisconnect", e);
        }
    }

    /**
     * done receives a non-empty or merged list. cancelled means offline, missing user data, or a
     * query that failed or matched no one.
     */
    public interface SearchReturn {
        public void done(List<Search> object);
        public void cancelled();
    }
}
