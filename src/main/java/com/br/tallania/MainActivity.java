/*
 * Hosts the main chat-list screen: a navigation drawer with search filters and the user's profile
 * header, two tabs of talk lists in a pager, a toolbar search box with suggestions, and a floating
 * button that opens a search dialog. onCreate builds the views, registers with EventBus and starts
 * user initialisation; when that completes, initComponents fills the menus, listens for
 * profile-image uploads, checks ban status and builds the tabs. EventBus events can show or hide a
 * profile-creation progress dialog, trigger a version check or close the screen on a ban. onResume
 * and onPause mark the user online and offline and maintain the static running flag.
 */
package com.br.tallania;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ResourceCursorAdapter;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.controller.UserController;
import com.br.tallania.dao.ConfigDao;
import com.br.tallania.dao.TalkDao;
import com.pelnono.chat.app.dialog.BaseDialog;
import com.pelnono.chat.app.dialog.CallbackDialog;
import com.br.tallania.dialog.ChangeAgeSearchDialog;
import com.br.tallania.dialog.ChangeGenderSearchDialog;
import com.br.tallania.dialog.SearchDialog;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.User;
import com.br.tallania.entity.UserConfig;
import com.br.tallania.entity.UserDetail;
import com.br.tallania.entity.WaitAsynEvent;
import com.br.tallania.events.BannedEvent;
import com.br.tallania.events.UpdateAppEvent;
import com.br.tallania.events.UpdateMeEvent;
import com.br.tallania.service.MQConnectionService;
import com.br.tallania.task.UploadImageProfileTask;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.NotificationChat;
import com.br.tallania.util.PicassoBigCache;
import com.br.tallania.util.RoundImageTransformation;
import com.br.tallania.util.SerialUtils;
import com.br.tallania.widget.adapter.ViewPagerAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.squareup.picasso.Callback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "MainActivity";

    /**
     * Set true in onResume and false in onPause, so while true this activity is in the foreground;
     * it is public static so other classes can read it.
     */
    public static boolean running = false;

    private Toolbar toolbar;
    private FloatingActionButton fab;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Both tab fragments are created once in setupViewPager and kept across later calls so the
     * same instances are reused.
     */
    private TalksFragment tabFavorites;
    private TalksFragment tabTalks;

    private SearchView searchView;
    private MenuItem searchMenuItem;
    ResourceCursorAdapter searchAdapter;

    /**
     * Tab index saved in onStop and reselected in onResume; showHideTabs resets it to 0 when the
     * tabs are hidden.
     */
    private int currentTab = 0;
    /**
     * Checked by load before it starts user initialisation.
     */
    private boolean loading = false;

    NavigationView navigationView;

    /**
     * Built at most once, by waitSync; onUpdateMeEvent only hides it, so the field stays non-null
     * afterwards and later waitSync calls show no new dialog.
     */
    private ProgressDialog progress = null;
    /**
     * Kept so the previous listener can be unregistered before a new one is registered, and again
     * in onDestroy.
     */
    private UploadImageProfileTask.NotifyProgress progressReceiver;

    /**
     * While true, switching tabs closes the action mode in both fragments.
     */
    public static boolean ON_ACTION_MODE = false;

    private FirebaseAnalytics firebaseAnalytics;


    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs before any view is built, so the talk data store is cleaned before the tabs or the
        // search adapter read from it.
        TalkDao.getInstance().clean();

        viewPager = (ViewPager) findViewById(R.id.viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // Linked before the pager has an adapter; the tabs only appear once setupViewPager sets
        // one after user initialisation.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Both fragments are closed, not just the one being left, so no action mode
                // survives a tab switch.
                if (ON_ACTION_MODE)  {
                    tabFavorites.closeActionMode();
                    tabTalks.closeActionMode();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fab);

        fab.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                SearchDialog alert = new SearchDialog(MainActivity.this, new CallbackDialog() {
                    @Override
                    public void done(Object[] result) {
                        // The result is only read when the show_result_in_list resource is true;
                        // result[0] is cast to int and passed as the long extra "total_buscas"
                        // together with "nova" = true.
                        if (getApplicationContext().getResources().getBoolean(R.bool.show_result_in_list)) {
                            int count = (int) result[0];

                            Intent chat = new Intent(MainActivity.this, ResultSearchActivity.class);
                            Bundle extras = new Bundle();
                            extras.putBoolean("nova", true);
                            extras.putLong("total_buscas", count);
                            chat.putExtras(extras);
                            startActivity(chat);
                        }
                    }
                });
                alert.onCreateDialog();
            }
        });

        // Hidden until initComponents shows it, so no search can start before the user is
        // initialised.
        fab.setVisibility(View.GONE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Both drawer callbacks invalidate the options menu so onPrepareOptionsMenu runs again and
        // hides or shows the settings item for the new drawer state.
        mDrawerToggle = new ActionBarDrawerToggle ( this, mDrawerLayout, R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Must come before the options menu is created, because onCreateOptionsMenu passes
        // searchAdapter to the SearchView.
        createSearchAdapter ();

        showHideTabs (false);

        // Registered before load so that events posted during user initialisation (WaitAsynEvent,
        // UpdateMeEvent) reach this activity; onDestroy unregisters it.
        EventBus.getDefault().register(this);

        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }

        load ();
    }

    // Mostra ou esconde as abas
    public void showHideTabs (boolean show) {
        if (show) {
            if (tabLayout.getVisibility() != View.VISIBLE)
                tabLayout.setVisibility (View.VISIBLE);
        } else {

            if (tabLayout.getVisibility() != View.GONE) {

                if (currentTab > 0) {
                    tabLayout.post (new Runnable() {
                        @Override
                        public void run () {
                            tabLayout.getTabAt(0).select();
                            currentTab = 0;
                        }
                    });
                }

                tabLayout.setVisibility (View.GONE);
                viewPager.setCurrentItem(0);
            }
        }
    }

    /**
     * Adds talks first (page 0) and favorites second (page 1); the "type" argument tells each
     * TalksFragment which list to show. Each call builds a new adapter and adds another tab
     * listener.
     */
    private void setupViewPager(ViewPager viewPager) {

        if (tabFavorites == null) {
            tabFavorites = new TalksFragment();

            Bundle bundle = new Bundle();
            bundle.putString ("type", "favorites");
            tabFavorites.setArguments(bundle);
        }

        if (tabTalks == null) {
            tabTalks = new TalksFragment();

            Bundle bundle = new Bundle();
            bundle.putString ("type", "talks");
            tabTalks.setArguments(bundle);
        }

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        adapter.addFrag(tabTalks,       getResources().getString(R.string.tab_talks));
        adapter.addFrag(tabFavorites,   getResources().getString(R.string.tab_favorites));

        viewPager.setAdapter(adapter);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Closes any open context menu when the user moves to another tab.
                MainActivity.this.closeContextMenu();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void load () {
        if (loading == false) {
            loading = false;

            // initComponents is only reached through this callback, so menus and tabs are built
            // only after the user controller has finished its setup.
            UserController.getInstance().init(new UserController.CreateUserListener() {
                @Override
                public void onComplete () {
                    initComponents ();
                }
            });
        }
    }

    /**
     * Wraps all UI work in runOnUiThread so it runs on the main thread whichever thread calls it,
     * from load's callback or from onUpdateMeEvent. Order: menus, upload listener, ban and
     * presence check, first-run drawer, floating button, then the tab pager.
     */
    private void initComponents () {

        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                updateMenus();
                registerReceiveProgress ();
                verifyStats ();

                // The "firstRun" key is missing only before the first completed start; the drawer
                // opens once and the key is written so later starts skip this.
                if (!ConfigDao.getInstance().exist ("firstRun")) {
                    mDrawerLayout.openDrawer (GravityCompat.START);
                    ConfigDao.getInstance().insert ("firstRun", "false");
                }

                fab.setVisibility (View.VISIBLE);

                setupViewPager (viewPager);
            }
        });
    }

    // Verifica se a versao atual do app e menor que a versao configurada em "app_version"
    private void verifyAppVersion () {
        try {
            String v = ConfigController.getInstance().getConfig("app_version");

            if (v.isEmpty()) {
                return;
            }

            int versionCode = AppConstants.VERSION;

            if (versionCode < Integer.parseInt(v)) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage (getResources().getText(R.string.please_update))
                        .setPositiveButton ("OK", new DialogInterface.OnClickListener() {
                            public void onClick (DialogInterface dialog, int which) {
                                try {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.br.tallania"));
                                    startActivity(i);

                                } catch (Exception e) {
                                    // Shown when no activity can handle the view intent or
                                    // starting it fails.
                                    Toast.makeText(getApplicationContext(), "Unable to Connect Try Again...", Toast.LENGTH_LONG).show();
                                }
                            }
                        }).setCancelable(false).show();
            }
        } catch (Exception e) {
            FirebaseCrash.report (e);
        }
    }

    /**
     * Delivered on the main thread, so the dialog can be built here. It connects the messaging
     * service and blocks the screen with an uncancellable progress dialog while the profile is
     * being created.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void waitSync (WaitAsynEvent event) {
        MQConnectionService.getInstance().connect (false);

        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setMessage(getResources().getString (R.string.creating_profile));
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateAppEvent(UpdateAppEvent event) {
        verifyAppVersion();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMeEvent(UpdateMeEvent event) {

        if (progress != null && progress.isShowing()) {
            initComponents ();
            progress.hide ();
        }

        updateMenus ();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannedEvent(BannedEvent event) {
        Intent banned = new Intent(getApplicationContext(), AppBannedActivity.class);
        startActivity(banned);
        finish ();
    }

    /**
     * Called from initComponents, which can run more than once, so the old receiver is removed
     * first.
     */
    private void registerReceiveProgress () {
        // threadCancelled always returns false, so this listener never asks the upload to stop.
        // onProgress is ignored, and only start changes the header image. A second call replaces
        // the receiver of the first.
        UploadImageProfileTask.unregisterReceiveProgress(progressReceiver);
        progressReceiver = UploadImageProfileTask.registerReceiveProgress(new UploadImageProfileTask.NotifyProgress() {
            @Override
            public boolean threadCancelled () {
                return false;
            }

            @Override
            public void start () {
                // Moves the header update to the main thread because start is called by the upload
                // task, not necessarily on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run () {
                        // Shows the temporary image stored under "image_temp" while the upload
                        // runs; an empty value leaves the header unchanged.
                        String imp = ConfigController.getInstance().getConfig ("image_temp");

                        if (!"".equals(imp)) {
                            View header = navigationView.getHeaderView(0);
                            ImageView valueImg = (ImageView) header.findViewById(R.id.imageProfile);

                            PicassoBigCache.getInstance().getPicassoBigCache().load(imp).fit()
                                .placeholder(R.drawable.default_avatar_round)
                                .error(R.drawable.default_avatar_round)
                                .transform(RoundImageTransformation.getInstance())
                                .into(valueImg, new Callback() {
                                    @Override
                                    public void onSuccess () {
                                    }

                                    @Override
                                    public void onError () {
                                        // Drops the failed entry from the cache so the next load
                                        // of the same path fetches it again.
                                        PicassoBigCache.getInstance().getPicassoBigCache().invalidate(imp);
                                    }
                            });
                        }
                    }
                });
            }

            @Override
            public void onProgress (int progress) {
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Hides the settings action while the drawer covers the screen; rerun through
        // invalidateOptionsMenu from the drawer toggle.
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(GravityCompat.START);
        menu.findItem (R.id.action_settings).setVisible (!drawerOpen);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Does nothing unless both userConfig and userDetail are present. It writes the age range,
     * e.g. ageFrom 18 and ageTo 30 give "18 - 30", the gender-search icons, the two checkbox
     * states read from config and the header nick, gender and age, then reloads the header image.
     */
    public void updateMenus () {
        Menu m = navigationView.getMenu();
        User user = UserController.getInstance().getUser();
        UserConfig me = user.userConfig;
        UserDetail detail = user.userDetail;

        if (me != null && detail != null) {
            String ageRange  = me.ageFrom + " - " + me.ageTo;

            MenuItem menuAge = m.findItem (R.id.nav_age);
            TextView txtAge = (TextView)  menuAge.getActionView().findViewById(R.id.txt_age);

            txtAge.setText (ageRange);

            MenuItem menuGender = m.findItem (R.id.nav_gender);

            ImageView valueGenderSearch1 = (ImageView) menuGender.getActionView().findViewById(R.id.valueGenderSearch1);
            ImageView valueGenderSearch2 = (ImageView) menuGender.getActionView().findViewById(R.id.valueGenderSearch2);

            // "H" shows only the male icon and "M" only the female icon, compared ignoring case;
            // any other value, such as the "O" written by the gender dialog, shows both.
            if (me.genderSearch.equalsIgnoreCase("H")) {
                valueGenderSearch1.setVisibility (View.GONE);
                valueGenderSearch2.setVisibility (View.VISIBLE);
                valueGenderSearch2.setImageResource (R.drawable.male);

            } else if (me.genderSearch.equalsIgnoreCase("M")) {
                valueGenderSearch1.setVisibility (View.GONE);
                valueGenderSearch2.setVisibility (View.VISIBLE);
                valueGenderSearch2.setImageResource (R.drawable.female);

            } else {
                valueGenderSearch1.setVisibility (View.VISIBLE);
                valueGenderSearch2.setVisibility (View.VISIBLE);

                valueGenderSearch1.setImageResource(R.drawable.female);
                valueGenderSearch2.setImageResource(R.drawable.male);
            }

            MenuItem menuOnline = m.findItem (R.id.nav_online);

            ImageView valueOnline = (ImageView) menuOnline.getActionView().findViewById(R.id.valueCheck);

            // Only the string "true" (any case) counts as checked; a missing or empty value shows
            // an empty box.
            if (ConfigController.getInstance().getConfig ("search_online").equalsIgnoreCase("true")) {
                valueOnline.setImageResource(R.drawable.ic_check_box_white_24dp);

            } else {
                valueOnline.setImageResource(R.drawable.ic_check_box_outline_blank_white_24dp);

            }

            // The item is hidden by a constant, but its checkbox is still updated above.
            if (!AppConstants.SHOW_MENU_SEARCH_ONLINE) {
                menuOnline.setVisible(false);
            }

            MenuItem menuWithImage = m.findItem (R.id.nav_with_img);

            ImageView valueWithImage = (ImageView) menuWithImage.getActionView().findViewById(R.id.valueCheck);

            if (ConfigController.getInstance().getConfig ("search_with_image").equalsIgnoreCase("true")) {
                valueWithImage.setImageResource (R.drawable.ic_check_box_white_24dp);

            } else {
                valueWithImage.setImageResource (R.drawable.ic_check_box_outline_blank_white_24dp);
            }

            //Nome, sexo e idade
            View header = navigationView.getHeaderView (0);

            TextView valueNick = (TextView)header.findViewById(R.id.textNick);
            valueNick.setText(detail.nick);

            TextView valueAgeSex = (TextView)header.findViewById(R.id.textAgeSex);

            // Any gender value other than "H" shows the woman text.
            if (detail.gender.equalsIgnoreCase("H")) {
                valueAgeSex.setText(getResources().getText(R.string.man));
            } else {
                valueAgeSex.setText(getResources().getText(R.string.woman));
            }

            // Reads back the text just set, so the line becomes the gender text followed by " - "
            // and the age.
            String age = (valueAgeSex.getText() + " - " + detail.age);

            valueAgeSex.setText(age);

            loadImageProfile();
        }
    }

    /**
     * Uses the stored profile image, falling back to the temporary "image_temp" upload when it is
     * empty, and to the default round avatar when both are empty.
     */
    private void loadImageProfile () {
        View header = navigationView.getHeaderView(0);
        UserDetail detail = UserController.getInstance().getUser().userDetail;
        ImageView valueImg = (ImageView) header.findViewById(R.id.imageProfile);
        String imp = detail.imgProfile;

        if ("".equals(imp)) {
            imp = ConfigController.getInstance().getConfig("image_temp");
        }

        if (!"".equals(imp)) {
            PicassoBigCache.getInstance().getPicassoBigCache().load (imp).fit()
                .placeholder(R.drawable.default_avatar_round)
                .error (R.drawable.default_avatar_round)
                .transform(RoundImageTransformation.getInstance())
                .into(valueImg, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                    }
            });

        } else {
            PicassoBigCache.getInstance().getPicassoBigCache().load(R.drawable.default_avatar_round).into(valueImg);
        }
    }

    /**
     * Holds the last drawer dialog opened from onNavigationItemSelected.
     */
    BaseDialog alert;

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        UserConfig me = UserController.getInstance().getUser().userConfig;

        if (item.getItemId() == R.id.nav_gender) {
            // The dialog receives the current gender search; its result is two booleans: the first
            // true stores "H", else the second true stores "M", else "O".
            alert = new ChangeGenderSearchDialog (this, new Object[]{me.genderSearch}, new CallbackDialog() {
                @Override
                public void done(Object[] result) {
                    User user  = UserController.getInstance().getUser();

                    if ((Boolean)result[0]) {
                        user.userConfig.genderSearch = "H";
                    } else if ((Boolean)result[1]) {
                        user.userConfig.genderSearch = "M";
                    } else {
                        user.userConfig.genderSearch = "O";
                    }

                    // The drawer is redrawn from the in-memory user before the update is sent, so
                    // the new value shows without waiting for the controller.
                    updateMenus ();
                    UserController.getInstance().update (user);
                }
            });
            alert.onCreateDialog();

        } else if (item.getItemId() == R.id.nav_age) {


            alert = new ChangeAgeSearchDialog (this, new Object[]{me.ageFrom, me.ageTo}, new CallbackDialog() {
                @Override
                public void done(Object[] result) {
                    int ageFrom = (int) result[0];
                    int ageTo   = (int) result[1];

                    User user  = UserController.getInstance().getUser();

                    // Accepts the bounds in either order: picking 40 then 20 stores ageFrom 20 and
                    // ageTo 40, and equal values give a one-age range.
                    if (ageFrom <= ageTo) {
                        user.userConfig.ageFrom = ageFrom;
                        user.userConfig.ageTo = ageTo;
                    } else {
                        user.userConfig.ageFrom = ageTo;
                        user.userConfig.ageTo = ageFrom;
                    }

                    updateMenus();
                    UserController.getInstance().update (user);
                }
            });

            alert.onCreateDialog();

        } else if (item.getItemId() == R.id.nav_settings) {
            mDrawerLayout.closeDrawers();
            Intent intent = new Intent(getApplicationContext(), UserSettingActivity.class);
            startActivity(intent);

        } else if (item.getItemId() == R.id.nav_blocked_list) {
            mDrawerLayout.closeDrawers();
            Intent blocked = new Intent(getApplicationContext(), BlockedListActivity.class);
            startActivity(blocked);

        } else if (item.getItemId() == R.id.nav_online) {
            // Flips the stored flag; any value other than "true", including empty, becomes "true".
            if (ConfigController.getInstance().getConfig ("search_online").equalsIgnoreCase("true")) {
                ConfigController.getInstance().insert ("search_online", "false");
            } else {
                ConfigController.getInstance().insert ("search_online", "true");
            }

            updateMenus ();

        } else if (item.getItemId() == R.id.nav_with_img) {
            if (ConfigController.getInstance().getConfig ("search_with_image").equalsIgnoreCase("true")) {
                ConfigController.getInstance().insert ("search_with_image", "false");
            } else {
                ConfigController.getInstance().insert ("search_with_image", "true");
            }

            updateMenus ();
        }

        return true;
    }

    /**
     * Takes a View so it can serve as a click handler; the drawer is closed before the profile
     * editor opens so it is shut on return.
     */
    public void editProfile (View v) {
        mDrawerLayout.closeDrawers();

        Intent profile = new Intent(getApplicationContext(), EditProfileActivity.class);
        startActivity(profile);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // The drawer toggle handles the home button first; settings and profile still fall through
        // to the superclass, whose result is returned.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        int id = item.getItemId();

        if (id == R.id.action_settings) {

            Intent intent = new Intent(getApplicationContext(), UserSettingActivity.class);
            startActivity(intent);

        } else if (id == R.id.action_profile) {

            Intent profile = new Intent(getApplicationContext(), EditProfileActivity.class);
            startActivity(profile);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        SearchManager searchManager = (SearchManager) getSystemService (Context.SEARCH_SERVICE);

        searchMenuItem = menu.findItem(R.id.search);
        searchView     = (SearchView) searchMenuItem.getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled (false);

        searchView.setSuggestionsAdapter (searchAdapter);

        return true;
    }

    /**
     * Builds the suggestion list for the toolbar search. The adapter starts with no cursor; each
     * typed query goes through the filter provider to TalkDao.search, and each returned row is
     * bound to a view by bindView.
     */
    private void createSearchAdapter () {
        searchAdapter = new ResourceCursorAdapter(MainActivity.this, R.layout.activity_main_search_item, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            @Override
            public void bindView (View view, Context context, Cursor cursor) {

                try {
                    // Each row is turned into a TalkChat; any exception while binding is logged
                    // and reported, so one bad row leaves its view unfilled instead of stopping
                    // the list.
                    TalkChat data = TalkDao.getInstance().populateFromCursor (cursor);

                    TextView name = (TextView) view.findViewById(R.id.search_item_name);
                    LinearLayout talkFavorite = (LinearLayout) view.findViewById(R.id.talkFavorite);

                    ImageView roundedImageView = (ImageView) view.findViewById(R.id.roundedImageView);

                    name.setText(data.getNick());

                    // The favorite marker is shown only for talks marked favorite.
                    if (data.isFavorite()) {
                        talkFavorite.setVisibility (View.VISIBLE);
                    } else {
                        talkFavorite.setVisibility (View.GONE);
                    }

                    // Talks without a thumbnail get the default avatar.
                    if (!AppUtils.isEmpty(data.getImageProfileThumb())) {
                        PicassoBigCache.getInstance().getPicassoBigCache().load(data.getImageProfileThumb()).fit()
                            .transform(RoundImageTransformation.getInstance())
                            .placeholder(R.drawable.default_avatar_round)
                            .error (R.drawable.default_avatar_round)
                            .into(roundedImageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                }
                        });

                    } else {
                        PicassoBigCache.getInstance().getPicassoBigCache().load (R.drawable.default_avatar_round)
                                .fit().into(roundedImageView);
                    }

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick (View view) {
                            // Collapses an expanded search box before leaving, so it is closed
                            // when the user returns.
                            if (!searchView.isIconified()) {
                                searchView.onActionViewCollapsed();
                                toolbar.collapseActionView();
                            }

                            // Acessa a conversa
                            Intent chat = new Intent(getApplicationContext(), ChatActivity.class);

                            Bundle extras = new Bundle();
                            // The chat screen reads the talk from the "conversa" extra, which
                            // holds the result of SerialUtils.cloneObject for this row.
                            extras.putSerializable("conversa", SerialUtils.cloneObject(data));

                            chat.putExtras(extras);
                            startActivity(chat);
                        }
                    });

                } catch (Exception e) {
                    Log.e (TAG, e.getLocalizedMessage(), e);
                    FirebaseCrash.report(e);
                }
            }

            @Override
            public View newView (Context context, Cursor cursor, ViewGroup parent) {
                View view = null;

                try {
                    // If inflation throws, the error is reported and null is returned.
                    view = LayoutInflater.from(context).inflate(R.layout.activity_main_search_item, parent, false);

                } catch (Exception e) {
                    Log.e (TAG, e.getLocalizedMessage(), e);
                    FirebaseCrash.report(e);
                }

                return view;
            }
        };

        FilterQueryProvider filter = new FilterQueryProvider() {
            @Override
            public Cursor runQuery (CharSequence charSequence) {

                // Guards the toString call; an empty filter passes null to search.
                if (charSequence != null) {
                    return TalkDao.getInstance().search (charSequence.toString());
                } else {
                    return TalkDao.getInstance().search (null);
                }
            }
        };

        searchAdapter.setFilterQueryProvider(filter);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the activity when it is already closed.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPostCreate (Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (mDrawerToggle != null) {
            // Syncs the drawer indicator with the drawer state once the activity state is
            // restored.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mDrawerToggle != null) {
            // Forwards configuration changes so the drawer toggle keeps its indicator correct.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onResume () {
        super.onResume();

        // Clears the open-chat id whenever this screen comes to the front.
        ChatActivity.CHAT_OPENED_ID = "";
        running = true;

        // Restores the tab saved in onStop; posting waits until the tab layout is ready. Position
        // 0 is already the default and -1, when no tab was selected, is skipped too.
        if (currentTab > 0) {
            tabLayout.post (new Runnable() {
                @Override
                public void run () {
                    tabLayout.getTabAt(currentTab).select();
                }
            });
        }

        // The version and ban checks repeat on every resume, not only on first creation.
        verifyAppVersion ();
        verifyStats ();
    }

    // Verifica o status de banido do usuario e o marca como online
    private void verifyStats () {
        User user = UserController.getInstance().getUser();

        if (user != null && user.id != null && !user.id.isEmpty()) {
            UserController.getInstance().verifyAppBannedOrBloqued ();
            UserController.getInstance().verifyAppBanned (true);
            NotificationChat.removeMessageNotification ();

            PresenceController.getInstance().changeOnline (true);
        }
    }

    @Override
    protected void onPause () {
        // Cleared before the superclass call, so running is false as soon as the screen starts to
        // leave the foreground.
        running = false;

        PresenceController.getInstance().changeOnline (false);

        super.onPause();
    }

    @Override
    protected void onStop () {
        super.onStop();

        // Saved here and read in onResume to reselect the same tab.
        currentTab = tabLayout.getSelectedTabPosition ();
    }

    @Override
    protected void onDestroy () {
        Log.d (TAG, "onDestroy");

        // Undoes the registrations made in onCreate and registerReceiveProgress, so events and
        // upload progress stop reaching this activity once it is gone.
        EventBus.getDefault().unregister(this);
        UploadImageProfileTask.unregisterReceiveProgress(progressReceiver);

        super.onDestroy();
    }
}
