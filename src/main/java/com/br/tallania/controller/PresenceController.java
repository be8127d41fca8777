/*
 * Keeps the app's presence on the message connection and runs profile searches over it.
 * changeOnline connects and sends presence when the app comes online, and arms a short timer that
 * closes the connection when it goes offline. searchList and search publish a SearchRequest on
 * "profile/search" and return its token; the reply comes back through receiveSearch. receiveSearch
 * either builds a filtered list or hands the page to evalSearch, which posts one matching profile
 * at a time. lastSearchIds, skip and the one-minute cache carry paging state from one call to the
 * next, so already seen profiles are not offered again.
 */
package com.br.tallania.controller;

import android.preference.PreferenceManager;
import android.util.Log;

import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.entity.ResultSearchList;
import com.br.tallania.entity.Search;
import com.br.tallania.entity.SearchRequest;
import com.br.tallania.entity.User;
import com.br.tallania.entity.UserConfig;
import com.br.tallania.entity.UserDetail;
import com.br.tallania.events.ResultSearchEvent;
import com.br.tallania.events.ResultSearchListEvent;
import com.br.tallania.service.MQConnectionService;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class PresenceController {

    private static final String TAG = "PresenceController";

    /**
     * Created on the first getInstance call and reused for the life of the process.
     */
    private static PresenceController instance = null;

    /**
     * Profiles gathered in list mode; receiveSearch appends to it and searchList empties it before
     * each new request.
     */
    private List<Search> lastSearchResult;

    /**
     * Ids already handled in this paging run, whether they were shown or filtered out, so later
     * pages never repeat them.
     */
    private List<String> lastSearchIds;

    private Timer timerDisconnect;

    private boolean timerDisconnectRunning = false;

    private long lastPresenceSend;

    /**
     * Offset used by search(); receiveSearch advances it by limit after each page and evalSearch
     * resets it to 0 once the results run out.
     */
    private static int skip = 0;
    
    public static int limit = 20;

    /**
     * Raw size of the last page from the server, counted before any filtering; evalSearch compares
     * it with limit to tell whether more pages exist.
     */
    private static long lastResultCount;

    /**
     * Holds the last page under the key "lastSearch" for one minute after it is written, so
     * search() can serve it again without asking the server.
     */
    private static Cache<String, List<Search>> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build();

    private PresenceController() {
        super();
        lastSearchResult = new ArrayList<>();
        lastSearchIds = new ArrayList<>();
    }

    public static PresenceController getInstance() {
        if (instance == null) {
            instance = new PresenceController();
        }

        return instance;
    }

    public long getLastResultCount() {
        return lastResultCount;
    }

    public List<Search> getLastSearchResult() {
        return lastSearchResult;
    }
    
    public int getLimit() {
    	return limit;
    }

    /**
     * Coming online reconnects and cancels any pending disconnect, and presence is sent at most
     * once per 30 seconds. For example, if presence went out 20 seconds ago, lastPresenceSend is
     * later than now minus 30 seconds and nothing is sent. Going offline does not close at once;
     * it schedules a close in 3 seconds, which a quick return to online cancels.
     */
    public void changeOnline(boolean on) {
        try {
            if (on) {
                MQConnectionService.getInstance().updateWill();
                MQConnectionService.getInstance().connect(false);
                cancelDisconnect();

                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.SECOND, -30);

                if (lastPresenceSend < cal.getTimeInMillis()) {
                    MQConnectionService.getInstance().sendPresence();
                    lastPresenceSend = System.currentTimeMillis();
                }
            } else {
                startDisconnect(3, true);
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Runs only after UserController.init has finished, so getUser() is loaded. The resource flag
     * show_result_in_list picks the mode: list mode filters the whole page into lastSearchResult
     * and posts it, while the other mode caches the page and lets evalSearch post a single
     * profile.
     */
    public void receiveSearch(final ResultSearchList resultSearch) {
        UserController.getInstance().init(new UserController.CreateUserListener() {
            @Override
            public void onComplete() {
                User user = UserController.getInstance().getUser();
                if (MyApplication.getAppContext().getResources().getBoolean(R.bool.show_result_in_list)) {
                    boolean prefHideTalked = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext())
                            .getBoolean("hide_talked_setting", false);

                    List<Search> searchResults = resultSearch.result;
                    lastResultCount = resultSearch.result.size();

                    for (Search objSearch : searchResults) {
                        if (objSearch.id.equals(user.id) ||
                                lastSearchIds.contains(objSearch.id)) {
                            continue;
                        }

                        // The id is recorded before the filter below, so a profile rejected now is
                        // also skipped on later pages.
                        lastSearchIds.add(objSearch.id);

                        // Because && binds tighter than ||, a profile is dropped if the
                        // hide-talked setting is on and a talk with it exists, or if it is
                        // blocked, or if its age lies outside ageFrom..ageTo.
                        if (prefHideTalked &&
                                (prefHideTalked && TalkController.getInstance().talkingTo(objSearch.id)) ||
                                BlockProfileController.getInstance().verifyBlocked(objSearch.id) ||
                                user.userConfig.ageFrom > objSearch.age || objSearch.age > user.userConfig.ageTo) {
                            continue;
                        }

                        lastSearchResult.add(objSearch);
                    }

                    ResultSearchListEvent event = new ResultSearchListEvent();

                    event.setResultSearchList(lastSearchResult);
                    event.setToken(resultSearch.token);
                    EventBus.getDefault().post(event);
                } else {
                    try {
                        List<Search> searchResults = resultSearch.result;

                        cache.put("lastSearch", searchResults);
                        lastResultCount = searchResults.size();
                        // Moves the offset to the next page for the next request from search();
                        // with limit 20 the offsets go 0, 20, 40, and so on.
                        skip = skip + limit;

                        evalSearch(searchResults, resultSearch.token, false);
                    } catch (Exception e) {
                        FirebaseCrash.report(e);
                    }
                }
            }
        });
    }

    /**
     * Builds a list-mode request from the user's config and the given offset, and returns null
     * when the user or its config or detail is not loaded yet. An offset of 0 starts a fresh run
     * by forgetting seen ids. Any other offset keeps them, so profiles from earlier pages stay
     * out. The returned token matches the one that comes back in the reply event.
     */
    public String searchList(int skip) throws Exception {
        User user = UserController.getInstance().getUser();
        if (user == null || user.userConfig == null || user.userDetail == null) {
            return null;
        }

        UserConfig userConfig = user.userConfig;
        UserDetail userDetail = user.userDetail;

        if (user == null || userConfig == null || userDetail == null) {
            return null;
        }

        lastResultCount = 0;

        lastSearchResult.clear();

        if (skip == 0) {
            lastSearchIds.clear();
        }

        boolean global = PreferenceManager.getDefaultSharedPreferences(
                MyApplication.getAppContext()).getBoolean("prefSearchLanguage", false);

        SearchRequest searchRequest = new SearchRequest();
        searchRequest.setToken(UUID.randomUUID().toString());
        searchRequest.setSkip(skip);
        searchRequest.setLimit(limit);
        searchRequest.setAgeFrom(userConfig.ageFrom);
        searchRequest.setAgeTo(userConfig.ageTo);
        searchRequest.setGenderSearch(userConfig.genderSearch);
        searchRequest.setGlobal(global ? 1 : 0);
        searchRequest.setLanguage(userDetail.language);
        searchRequest.setIdProfile(user.id);

        if ("true".equalsIgnoreCase(ConfigController.getInstance().getConfig("search_online"))) {
            searchRequest.setOnlines(true);
        }
        
        if ("true".equalsIgnoreCase(ConfigController.getInstance().getConfig("search_with_image"))) {
            searchRequest.setWithImage(true);
        }

        MQConnectionService.getInstance().send("profile/search",
                AppUtils.gson().toJson(searchRequest));
        
        return searchRequest.getToken();
    }

    /**
     * Requests the page at the stored offset and returns its token, unless a page is still cached.
     * In that case the cached page is evaluated locally, the result is posted at once, and the
     * method returns null.
     */
    public String search() {
        User user = UserController.getInstance().getUser();
        if (user == null || user.userConfig == null || user.userDetail == null) {
            return null;
        }

        UserConfig userConfig = user.userConfig;
        UserDetail userDetail = user.userDetail;

        if (user == null || userConfig == null || userDetail == null) {
            return null;
        }

        boolean global = PreferenceManager.getDefaultSharedPreferences(
                MyApplication.getAppContext()).getBoolean("prefSearchLanguage", false);

        if (!cache.asMap().containsKey("lastSearch")) {
            SearchRequest searchRequest = new SearchRequest();
            searchRequest.setToken(UUID.randomUUID().toString());
            searchRequest.setSkip(skip);
            searchRequest.setLimit(limit);
            searchRequest.setAgeFrom(userConfig.ageFrom);
            searchRequest.setAgeTo(userConfig.ageTo);
            searchRequest.setGenderSearch(userConfig.genderSearch);
            searchRequest.setGlobal(global ? 1 : 0);
            searchRequest.setLanguage(userDetail.language);
            searchRequest.setIdProfile(user.id);

            // When the online search menu is enabled the "search_online" config decides; otherwise
            // the request always asks for online profiles only.
            if (AppConstants.SHOW_MENU_SEARCH_ONLINE) {
                if ("true".equalsIgnoreCase(ConfigController.getInstance().getConfig("search_online"))) {
                    searchRequest.setOnlines(true);
                }
            } else {
                searchRequest.setOnlines(true);
            }

            if ("true".equalsIgnoreCase(ConfigController.getInstance().getConfig("search_with_image"))) {
                searchRequest.setWithImage(true);
            }
            
            MQConnectionService.getInstance().send("profile/search",
                    AppUtils.gson().toJson(searchRequest));
            
            return searchRequest.getToken();
        } else {
            List<Search> searchResults = cache.getIfPresent("lastSearch");
            evalSearch(searchResults, null, true);
        }

        return null;
    }

    /**
     * Posts the first profile that is not the user, has not been seen in this run, has no existing
     * talk, is not blocked and falls within the user's age range. If none qualifies, an event with
     * no profile and the given token is posted.
     */
    private void evalSearch(List<Search> searchResults, String token, boolean useCache) {
        User user = UserController.getInstance().getUser();
        Search search = null;

        for (Search objSearch : searchResults) {
            if (objSearch.id.equals(user.id) || lastSearchIds.contains(objSearch.id)) {
                continue;
            }

            lastSearchIds.add(objSearch.id);

            if (!TalkController.getInstance().talkingTo(objSearch.id) &&
                    !BlockProfileController.getInstance().verifyBlocked(objSearch.id) &&
                        user.userConfig.ageFrom <= objSearch.age && objSearch.age <= user.userConfig.ageTo) {
                search = objSearch;
                break;
            }
        }

        if (search != null) {
            ResultSearchEvent resultSearch = new ResultSearchEvent();
            resultSearch.setIdProfile(search.id);
            resultSearch.setSearch(search);
            
            EventBus.getDefault().post(resultSearch);
        } else {
            // A short page means the server has no more results. For example, 12 results with
            // limit 20 clears seen ids and the offset so the next search starts again from the
            // top.
            if (lastResultCount < limit) {
                lastSearchIds.clear();
                lastResultCount = 0;
                skip = 0;
            }
            
            // A cached page that produced nothing is dropped so the next search() goes back to the
            // server.
            if (useCache) {
                cache.invalidateAll();
            }
            
            ResultSearchEvent resultSearch = new ResultSearchEvent();
            resultSearch.setToken(token);

            EventBus.getDefault().post(resultSearch);
        }
    }

    /**
     * Only acts when a close is pending; cancelling the Timer stops the scheduled task, and the
     * flag lets startDisconnect arm a new one.
     */
    public void cancelDisconnect() {
        try {
            if (timerDisconnectRunning) {
                Log.d(TAG, "stop disconnect");
                timerDisconnect.purge();
                timerDisconnect.cancel();
                timerDisconnectRunning = false;
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
            Log.e(TAG, "cancelDisconnect", e);
        }
    }

    /**
     * The timeout is in seconds; for example, 3 becomes a 3000 ms delay. While a close is already
     * pending, further calls do nothing, so repeated offline signals do not push the close further
     * back.
     */
    public void startDisconnect(int timeout, boolean sendOfflineStatus) {
        try {
            if (!timerDisconnectRunning) {
                Log.d(TAG, "start disconnect");
                timerDisconnect = new Timer();
                timerDisconnect.schedule(new TimerDisconnect(sendOfflineStatus), timeout * 1000);
                timerDisconnectRunning = true;
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
            Log.e(TAG, "startDisconnect", e);
        }
    }

    /**
     * Task that the disconnect Timer runs once on its own thread when the delay ends.
     */
    class TimerDisconnect extends TimerTask {
        boolean updateStatus;

        public TimerDisconnect(boolean updateStatus) {
            this.updateStatus = updateStatus;
        }

        @Override
        public void run() {
            Log.d(TAG, "timer disconnect connection");

            try{
                // Clearing the last send time makes the next changeOnline(true) send presence
                // immediately.
                lastPresenceSend = 0;
                // The connection is closed only if this close is still pending and
                // AppUtils.userOnline() reports the user as not online; the finally block clears
                // the flag in every case.
                if (timerDisconnectRunning && !AppUtils.userOnline()) {
                    MQConnectionService.getInstance().close();
                }
            } catch (Exception e) {
                FirebaseCrash.report(e);
                Log.e(TAG, "Error close connection", e);
            } finally {
                timerDisconnectRunning = false;
            }
        }
    }
}
