/*
 * Shows presence-search results as a grid of photos, opens a chat when one is tapped, and offers
 * an end-side drawer of filters (gender, age range, online only, with image). Changing a filter
 * rewrites the user's config and runs the search again. Each search goes through
 * PresenceController.searchList, which returns a token. Results arrive later as a
 * ResultSearchListEvent on the EventBus and are applied only when their token matches the latest
 * one. The append field decides whether an arriving page extends the grid (scroll paging) or
 * replaces it (swipe refresh, fab or filter change), and VerifyAds runs on creation and on every
 * result event to decide whether to show an interstitial.
 */
package com.br.tallania;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;
import com.pelnono.chat.app.dialog.BaseDialog;
import com.pelnono.chat.app.dialog.CallbackDialog;
import com.br.tallania.dialog.ChangeAgeSearchDialog;
import com.br.tallania.dialog.ChangeGenderSearchDialog;
import com.br.tallania.entity.Search;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.User;
import com.br.tallania.entity.UserConfig;
import com.br.tallania.entity.UserDetail;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.events.ResultSearchListEvent;
import com.br.tallania.events.UpdateMeEvent;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;
import com.br.tallania.widget.EndlessGridViewScrollListener;
import com.br.tallania.widget.adapter.ResultSearchAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ResultSearchActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, NavigationView.OnNavigationItemSelectedListener {

    private AdView mAdView;
    private FloatingActionButton fab;
    private BaseDialog alert;
    /**
     * Token returned by the most recent searchList call; onResultSearch ignores events carrying
     * any other token, so a late reply to a superseded request cannot change the grid.
     */
    private String token;

    private SwipeRefreshLayout swipeRefreshLayout;
    private GridView gridview; // The grid which displays a collection of photos
    private ResultSearchAdapter adapter = null; // The adapter which populates the grid
    private EndlessGridViewScrollListener scrollListener;
    private int mPhotoSize, mPhotoSpacing; // Used for calculations: The photo size and spacing in the grid
    private DrawerLayout mDrawerLayout;
    private NavigationView navigationView;
    /**
     * True between onResume and onPause; being static, it is shared by every instance of this
     * activity.
     */
    public static boolean running = false;
    /**
     * Cache
     */
    Cache<String, List<Search>> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.SECONDS)
            .build();

    /**
     * True when the next matching result should be added to the current list, false when it should
     * replace it; append() sets it true and doSearch() sets it false right before each request.
     */
    private boolean append = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_search);

        // The grid starts from a new list filled from PresenceController's last search result, so
        // the adapter can change its list without touching the controller's; the same list is
        // stored under "lastSearch" in the 10-second cache.
        List<Search> searchList = new ArrayList<>();
        searchList.addAll(PresenceController.getInstance().getLastSearchResult());
        cache.put("lastSearch", searchList);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        /* get the view in the layout for later reference */
        gridview = (GridView) findViewById(R.id.gridview);

        adapter = new ResultSearchAdapter(searchList);

        gridview.setAdapter(adapter);

        mPhotoSize = getResources().getDimensionPixelSize(R.dimen.photo_size);
        mPhotoSpacing = getResources().getDimensionPixelSize(R.dimen.photo_spacing);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Column count is worked out once the grid has a width, and only while the adapter still
        // has 0 columns. For example, width 1080, photo size 300 and spacing 10 give 1080 / 310 =
        // 3 columns and an item height of 1080 / 3 - 10 = 350. A width too narrow for one photo
        // yields 0, so nothing is set and the check repeats on the next layout pass.
        gridview.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (adapter.getNumColumns() == 0) {
                            final int numColumns = (int) Math.floor(gridview.getWidth() / (mPhotoSize + mPhotoSpacing));
                            if (numColumns > 0) {
                                final int columnWidth = (gridview.getWidth() / numColumns) - mPhotoSpacing;
                                adapter.setNumColumns(numColumns);
                                adapter.setItemHeight(columnWidth);
                            }
                        }
                    }
                });


        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Builds a fresh conversation entry from the tapped result, with no last message,
                // zero news and SENT status. If TalkController already has a conversation with
                // that profile id, that object is passed instead.
                Search detail = (Search) adapter.getItem(position);

                TalkChat talkChat = new TalkChat();
                talkChat.setAge(detail.age);
                talkChat.setIdProfile(detail.id);
                talkChat.setBlocked(false);
                talkChat.setGender(detail.gender);
                talkChat.setImageProfile(detail.img);
                talkChat.setImageProfileThumb(detail.imgThumb);
                talkChat.setLastMessage(null);
                talkChat.setLastMessageId(0L);
                talkChat.setNews(0L);
                talkChat.setNick(detail.nick);
                talkChat.setLastUpdate(detail.lastPresence);
                talkChat.setStatus(StatusType.SENT);
                talkChat.setTyping(false);
                if (TalkController.getInstance().talkingTo(detail.id)) {
                    talkChat = TalkController.getInstance().getTalk(detail.id);
                }

                // ChatActivity receives the conversation under "conversa" and the boolean "nova"
                // set true.
                Intent chat = new Intent(ResultSearchActivity.this, ChatActivity.class);
                Bundle extras = new Bundle();
                extras.putSerializable("conversa", talkChat);
                extras.putBoolean("nova", true);
                chat.putExtras(extras);
                startActivity(chat);
            }
        });

        mAdView = (AdView) findViewById(R.id.adView);
        mAdView.loadAd(AppUtils.getAdRequest());

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSearch();
            }
        });

        // Reaching the end of the grid calls append() for the next page. The listener is held in
        // its refreshing state for the first second after creation, and a delayed post on the grid
        // clears it.
        scrollListener = new EndlessGridViewScrollListener(gridview, new EndlessGridViewScrollListener.OnScroll() {
            @Override
            public void load() {
                append();
            }
        });
        scrollListener.setRefreshing(true);

        gridview.setOnScrollListener(scrollListener);
        gridview.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollListener.setRefreshing(false);
            }
        }, 1000);
        // Registered here and unregistered in onDestroy, so result and update events reach this
        // instance for its whole lifetime, including while it is paused.
        EventBus.getDefault().register(this);

        // Counts this opening of the screen toward the interstitial rule in VerifyAds.
        new ResultSearchActivity.VerifyAds().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        updateMenus();
    }

    /**
     * Refreshes the values shown beside the drawer items from the current user's config and from
     * ConfigController. It does nothing when the user has no config or no detail yet. Called on
     * creation, after each online or with-image toggle, and on every UpdateMeEvent.
     */
    public void updateMenus() {
        Menu menu = navigationView.getMenu();
        User user = UserController.getInstance().getUser();
        UserConfig me = user.userConfig;
        UserDetail detail = user.userDetail;
        if (me != null && detail != null) {

            String ageRange = me.ageFrom + " - " + me.ageTo;
            MenuItem menuAge = menu.findItem(R.id.nav_age);
            TextView txtAge = (TextView) menuAge.getActionView().findViewById(R.id.txt_age);
            txtAge.setText(ageRange);

            MenuItem menuGender = menu.findItem(R.id.nav_gender);
            ImageView valueGenderSearch1 = (ImageView) menuGender.getActionView().findViewById(R.id.valueGenderSearch1);
            ImageView valueGenderSearch2 = (ImageView) menuGender.getActionView().findViewById(R.id.valueGenderSearch2);

            // genderSearch "H" shows a single male icon, "M" a single female icon, and any other
            // value (such as the "O" the gender dialog writes) shows both icons.
            if (me.genderSearch.equalsIgnoreCase("H")) {
                valueGenderSearch1.setVisibility(View.GONE);
                valueGenderSearch2.setVisibility(View.VISIBLE);
                valueGenderSearch2.setImageResource(R.drawable.male);
            } else if (me.genderSearch.equalsIgnoreCase("M")) {
                valueGenderSearch1.setVisibility(View.GONE);
                valueGenderSearch2.setVisibility(View.VISIBLE);
                valueGenderSearch2.setImageResource(R.drawable.female);
            } else {
                valueGenderSearch1.setVisibility(View.VISIBLE);
                valueGenderSearch2.setVisibility(View.VISIBLE);
                valueGenderSearch1.setImageResource(R.drawable.female);
                valueGenderSearch2.setImageResource(R.drawable.male);
            }

            MenuItem menuOnline = menu.findItem(R.id.nav_online);
            ImageView valueOnline = (ImageView) menuOnline.getActionView().findViewById(R.id.valueCheck);
            // Each check box compares the stored string for its key with "true", ignoring case;
            // any other stored value shows the box unchecked.
            if (ConfigController.getInstance().getConfig("search_online").equalsIgnoreCase("true")) {
                valueOnline.setImageResource(R.drawable.ic_check_box_white_24dp);
            } else {
                valueOnline.setImageResource(R.drawable.ic_check_box_outline_blank_white_24dp);
            }
            if (!AppConstants.SHOW_MENU_SEARCH_ONLINE) {
                menuOnline.setVisible(false);
            }

            MenuItem menuWithImage = menu.findItem(R.id.nav_with_img);
            ImageView valueWithImage = (ImageView) menuWithImage.getActionView().findViewById(R.id.valueCheck);
            if (ConfigController.getInstance().getConfig("search_with_image").equalsIgnoreCase("true")) {
                valueWithImage.setImageResource(R.drawable.ic_check_box_white_24dp);
            } else {
                valueWithImage.setImageResource(R.drawable.ic_check_box_outline_blank_white_24dp);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        User user = UserController.getInstance().getUser();
        UserConfig me = user.userConfig;

        if (item.getItemId() == R.id.nav_gender) {
            alert = new ChangeGenderSearchDialog(this, new Object[]{me.genderSearch}, new CallbackDialog() {
                @Override
                public void done(Object[] object) {
                    User user = UserController.getInstance().getUser();
                    // The dialog returns two booleans: a true first value stores "H"; otherwise a
                    // true second value stores "M"; if both are false, "O" is stored.
                    if ((boolean) object[0]) {
                        user.userConfig.genderSearch = "H";
                    } else {
                        if ((boolean) object[1]) {
                            user.userConfig.genderSearch = "M";
                        } else {
                            user.userConfig.genderSearch = "O";
                        }
                    }

                    UserController.getInstance().update(user);
                    doSearch();
                }
            });
            alert.onCreateDialog();
        } else if (item.getItemId() == R.id.nav_age) {
            alert = new ChangeAgeSearchDialog(this, new Object[]{me.ageFrom, me.ageTo}, new CallbackDialog() {
                @Override
                public void done(Object[] object) {
                    int ageFrom = (int) object[0];
                    int ageTo = (int) object[1];

                    User user = UserController.getInstance().getUser();
                    // Out-of-order bounds are swapped rather than rejected; picking 40 then 25
                    // stores ageFrom 25 and ageTo 40.
                    if (ageFrom <= ageTo) {
                        user.userConfig.ageFrom = ageFrom;
                        user.userConfig.ageTo = ageTo;
                    } else {
                        user.userConfig.ageFrom = ageTo;
                        user.userConfig.ageTo = ageFrom;
                    }
                    UserController.getInstance().update(user);
                    doSearch();
                }
            });

            alert.onCreateDialog();
        } else if (item.getItemId() == R.id.nav_online) {
            // Toggles the setting by writing the opposite string. UpdateMeEvent then lets every
            // subscriber, this activity included, refresh from the new value.
            if (ConfigController.getInstance().getConfig("search_online").equalsIgnoreCase("true")) {

                ConfigController.getInstance().insert("search_online", "false");
            } else {
                ConfigController.getInstance().insert("search_online", "true");

            }
            updateMenus();
            doSearch();
            EventBus.getDefault().post(new UpdateMeEvent());
        } else if (item.getItemId() == R.id.nav_with_img) {
            if (ConfigController.getInstance().getConfig("search_with_image").equalsIgnoreCase("true")) {
                ConfigController.getInstance().insert("search_with_image", "false");

            } else {
                ConfigController.getInstance().insert("search_with_image", "true");

            }
            updateMenus();
            doSearch();
            EventBus.getDefault().post(new UpdateMeEvent());
        } else if (item.getItemId() == R.id.nav_settings) {
            mDrawerLayout.closeDrawers();
            Intent intent = new Intent(getApplicationContext(), UserSettingActivity.class);
            startActivity(intent);
        }

        return false;
    }

    /**
     * Delivered on the main thread because updateMenus touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMeEvent(UpdateMeEvent updateMeEvent) {
        updateMenus();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (android.R.id.home == id) {
            onBackPressed();
        } else if (R.id.action_filter_search == id) {
            if (!mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                mDrawerLayout.openDrawer(GravityCompat.END);
            } else {
                mDrawerLayout.closeDrawer(GravityCompat.END);
            }
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.result_search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The running flag and the online presence are switched together here and in onPause, so
        // the user is reported online while this screen is in the foreground.
        running = true;
        PresenceController.getInstance().changeOnline(true);
    }

    @Override
    protected void onPause() {
        running = false;
        PresenceController.getInstance().changeOnline(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Requests the next page starting at the current list size; for example, with 40 results shown
     * it calls searchList(40). When the last reply held fewer results than the page limit, no
     * request is made, and the scroll listener is put back into its refreshing state instead. Any
     * exception is reported to crash reporting and then swallowed.
     */
    private void append() {
        Log.d("ResultSearch", "append search");
        try {
            if (PresenceController.getInstance().getLastResultCount() < PresenceController.getInstance().getLimit()) {
                scrollListener.setRefreshing(true);
            } else {
                append = true;
                swipeRefreshLayout.setRefreshing(true);
                token = PresenceController.getInstance().searchList(adapter.getSearchList().size());
            }
        }catch (Exception e){
            FirebaseCrash.report(e);
        }
    }

    @Override
    public void onRefresh() {
        doSearch();
    }

    /**
     * Starts a fresh search at offset 0 whose reply will replace the grid. It calls
     * notifyMorePages on the scroll listener, shows the swipe spinner, and stores the new token so
     * that only this request's reply is applied.
     */
    private void doSearch() {
        try {
            append = false;
            scrollListener.notifyMorePages();
            swipeRefreshLayout.setRefreshing(true);
            token = PresenceController.getInstance().searchList(0);
        }catch (Exception e){
            FirebaseCrash.report(e);
        }
    }

    /**
     * VerifyAds runs for every result event, before the token check, so replies to superseded
     * requests also count toward the ad rule.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResultSearch(ResultSearchListEvent resultSearchListEvent) {
        new ResultSearchActivity.VerifyAds().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if (token != null && token.equals(resultSearchListEvent.getToken())) {
            if (append) {
                swipeRefreshLayout.setRefreshing(false);
                // An appended page goes into the adapter's existing list in place, then
                // notifyMorePages is called on the scroll listener.
                adapter.getSearchList().addAll(resultSearchListEvent.getResultSearchList());
                adapter.notifyDataSetChanged();
                scrollListener.notifyMorePages();
            } else {

                // A replacement gets a new list, which is stored in the cache and handed to the
                // adapter. The scroll to the top is posted so that it runs after the grid has
                // taken the new data.
                List<Search> searchList = new ArrayList<>();
                searchList.addAll(resultSearchListEvent.getResultSearchList());
                cache.put("lastSearch", searchList);
                swipeRefreshLayout.setRefreshing(false);
                adapter.setSearchList(searchList);
                adapter.notifyDataSetChanged();
                gridview.post(new Runnable() {
                    @Override
                    public void run() {
                        gridview.smoothScrollToPosition(0);
                    }
                });
            }
        }
    }

    /**
     * Runs the ad-counter check off the UI thread and, when it passes, loads and shows a
     * full-screen ad back on the UI thread.
     */
    protected class VerifyAds extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The counter is incremented first, then checked. Every 4th count shows an ad, but
            // when the user's detail gender is "M", the rule becomes every 7th count instead. For
            // example, a count of 8 shows an ad for others but not for "M" (8 % 7 = 1), while a
            // count of 14 shows one only for "M".
            boolean showAds = false;
            ConfigController.getInstance().incrementCountAds();
            long total = ConfigController.getInstance().getCountAds();
            if (total % 4 == 0) {
                showAds = true;
            }

            User me = UserController.getInstance().getUser();
            if (me != null && me.userDetail != null && me.userDetail.gender != null
                    && me.userDetail.gender.equals("M")) {
                if (total % 7 == 0)
                    showAds = true;
                else
                    showAds = false;
            }

            return showAds;
        }

        @Override
        protected void onPostExecute(Boolean showAds) {
            // The counter is reset and the ad shown only once it has loaded, so a load that never
            // completes leaves the count running.
            if (showAds) {
                final InterstitialAd interstitial = new InterstitialAd(ResultSearchActivity.this);
                interstitial.setAdUnitId(getResources().getString(R.string.ad_unit_id_full_screen));
                interstitial.loadAd(AppUtils.getAdRequest());
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (interstitial.isLoaded()) {
                            ResultSearchActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ConfigController.getInstance().resetCountAds();
                                    interstitial.show();
                                }
                            });
                        }
                    }
                });
            }
            super.onPostExecute(showAds);
        }
    }
}
