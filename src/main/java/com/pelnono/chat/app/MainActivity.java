/*
 * Runs the main chat-list screen: it signs the device into Firebase, loads the current user, fills
 * a list of talks and keeps that list in step with TalkController events. Sign-in starts from the
 * auth-state listener added in onStart. That listener either calls load directly or goes through
 * signIn, where remote config supplies the credentials before load runs. load waits for
 * UserController.init, then fills the list through loadMore, registers the typing, message and
 * presence controllers and fills the navigation drawer through updateMenus. List changes run on
 * background AsyncTasks that lock the adapter's list, and each then calls updateTalks on the UI
 * thread.
 */
package com.pelnono.chat.app;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelnono.chat.app.broadcast.AppBannedReceiver;
import com.pelnono.chat.app.broadcast.main.UpdateMeReceiver;
import com.pelnono.chat.app.controller.BlockProfileController;
import com.pelnono.chat.app.controller.ConfigController;
import com.pelnono.chat.app.controller.MessageController;
import com.pelnono.chat.app.controller.PresenceController;
import com.pelnono.chat.app.controller.TalkController;
import com.pelnono.chat.app.controller.TypingController;
import com.pelnono.chat.app.controller.UserController;
import com.pelnono.chat.app.dao.ConfigDao;
import com.pelnono.chat.app.dao.TalkDao;
import com.pelnono.chat.app.dialog.BaseDialog;
import com.pelnono.chat.app.dialog.CallbackDialog;
import com.pelnono.chat.app.dialog.ChangeAgeSearchDialog;
import com.pelnono.chat.app.dialog.ChangeGenderSearchDialog;
import com.pelnono.chat.app.dialog.DialogProfile;
import com.pelnono.chat.app.dialog.SearchDialog;
import com.pelnono.chat.app.entity.TalkChat;
import com.pelnono.chat.app.entity.firebase.Search;
import com.pelnono.chat.app.entity.firebase.User;
import com.pelnono.chat.app.entity.firebase.UserConfig;
import com.pelnono.chat.app.entity.firebase.UserDetail;
import com.pelnono.chat.app.task.UploadImageProfileTask;
import com.pelnono.chat.app.util.AppUtils;
import com.pelnono.chat.app.util.NotificationChat;
import com.pelnono.chat.app.util.PicassoBigCache;
import com.pelnono.chat.app.util.RoundImageTransformation;
import com.pelnono.chat.app.widget.adapter.TalksAdapter;
import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the drawer's item listener, so every tap on a drawer menu item arrives in
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "MainActivity";

    /**
     * Static flag that is true only between onResume and onPause, so other code can tell whether
     * this screen is in the foreground.
     */
    public static boolean running;

    /**
     * Receiver for the "updateME" local broadcast, built with this activity; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    private UpdateMeReceiver updateMeReceiver = new UpdateMeReceiver(MainActivity.this);

    /**
     * Remote config instance that signIn fetches and then reads the "user" and "pass" values from.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

    /**
     * On an "APP_BANNED" local broadcast, this switches to AppBannedActivity and finishes this
     * screen, so it no longer stays behind the banned screen.
     */
    private AppBannedReceiver banned = new AppBannedReceiver(new AppBannedReceiver.BannedCallback() {
        @Override
        public void onBanned() {
            Log.d(TAG, "AppBannedReceiver");
            // Posted to the UI thread so the screen change happens there, whatever thread onBanned
            // is called on.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent banned = new Intent(getApplicationContext(), AppBannedActivity.class);
                    startActivity(banned);
                    finish();
                }
            });
        }
    });

    /**
     * Blocking dialog shown while signing in. signIn creates it, and the auth listener, the
     * sign-in failure listener and updateTalks each dismiss it if it is showing.
     */
    private ProgressDialog progress;

    private TalksAdapter adapter;
    private ListView list;
    private LinearLayout noChats;
    private FloatingActionButton fab;

    /**
     * Size of the most recent TalkController.list() result, kept static so it outlives this
     * activity. It starts at -1, so the first scroll check passes; once a load returns zero talks,
     * onScroll stops calling loadMore.
     */
    private static long lastLoadSize = -1;
    /**
     * True while a loadMore task runs, so scroll events in that time start no second task; it is
     * cleared on the UI thread after updateTalks.
     */
    private boolean loadingMore = false;
    /**
     * Current upload progress callback, kept so registerReceiveProgress can replace it and
     * onDestroy can remove it.
     */
    private UploadImageProfileTask.NotifyProgress receiveProgress;

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    /* FIREBASE ANALYTICS */
    private FirebaseAnalytics firebaseAnalytics;


    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Last dialog opened from the drawer or from a profile image tap.
     */
    BaseDialog alert;
    NavigationView navigationView;

    private AdView mAdView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // delete old talks
        TalkDao.getInstance().clean();

        // Analytics collection is switched on every time the screen is created.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);

        mAuth = FirebaseAuth.getInstance();

        // Firebase calls this when the listener is added in onStart and again on each later
        // sign-in change. A signed-in user closes any sign-in dialog and goes straight to load;
        // with no user, signIn fetches credentials and signs in.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();

                if (user != null) {
                    // User is signed in
                    Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }

                    load();
                } else {
                    // User is signed out
                    Log.d(TAG, "onAuthStateChanged:signed_out");
                    signIn();
                }
            }
        };


        // The banner ad is requested once per creation, using the shared request from AppUtils.
        mAdView = (AdView) findViewById(R.id.adView);
        mAdView.loadAd(AppUtils.getAdRequest());

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createSearch();
            }
        });
        // Hidden here and shown only at the end of load's completion callback, so searching is
        // offered only after the user is initialised.
        fab.setVisibility(View.GONE);

        // The empty-list view has its own search button that does the same as the floating button.
        Button noChatsButton = (Button) findViewById(R.id.noChatsSearch);
        noChatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createSearch();
            }
        });


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // Opening or closing the drawer invalidates the options menu, so onPrepareOptionsMenu runs
        // again and can hide or show the settings action.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };

        noChats = (LinearLayout) findViewById(R.id.noChats);
        list = (ListView) findViewById(R.id.listViewChat);

        // The adapter starts with an empty list. Later code reaches the talks only through
        // adapter.getTalks().
        List<TalkChat> listTalks = new ArrayList<>();
        adapter = new TalksAdapter(MainActivity.this, listTalks);

        list.setAdapter(adapter);
        // Multiple-choice modal mode makes a long press start an action mode handled by
        // ChoiceListener, which is used here to delete several chats at once.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        list.setMultiChoiceModeListener(new ChoiceListener());

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opening a chat passes the whole TalkChat as a serializable extra under
                // "conversa".
                Intent chat = new Intent(getApplicationContext(), ChatActivity.class);
                Bundle extras = new Bundle();
                extras.putSerializable("conversa", (TalkChat) adapter.getItem(position));
                chat.putExtras(extras);
                startActivity(chat);
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The sum equals the total only when the last row is on screen. With an empty list
                // all three values are 0, so this also matches (0 + 0 == 0) and an empty list can
                // still request a load.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                    // Loading needs a loaded user. A lastLoadSize of 0 means the previous load
                    // returned nothing, so no more loads are requested.
                    if (lastLoadSize != 0 && UserController.getInstance().getUser() != null) {
                        loadMore();
                    }
                }
            }
        });


        // navigation menu
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        this.navigationView = (NavigationView) findViewById(R.id.nav_view);
        this.navigationView.setNavigationItemSelectedListener(this);


        // LocalBroadcastManager keeps one instance per process, so onDestroy can unregister these
        // three receivers through getInstance(this) even though they are registered here with the
        // application context.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(updateMeReceiver, new IntentFilter("updateME"));

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(banned, new IntentFilter("APP_BANNED"));

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(UPDATE_APP, new IntentFilter("APP_UPDATE"));

        // From here on, TalkController inserts, deletes and updates reach talkListener until
        // onDestroy removes it.
        TalkController.getInstance().addListener(talkListener);
    }

    /**
     * Opens the search dialog. Its callback receives the search results in result[0] and a count
     * in result[1], and both are passed on to ResultSearchActivity with "nova" set to true.
     */
    private void createSearch() {
        SearchDialog alert = new SearchDialog(this, new CallbackDialog() {
            @Override
            public void done(final Object[] result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int count = (Integer) result[1];

                        List<Search> searchList = (List<Search>) result[0];

                        Intent chat = new Intent(MainActivity.this, ResultSearchActivity.class);
                        Bundle extras = new Bundle();
                        extras.putSerializable("conversa", (ArrayList<Search>) searchList);
                        extras.putBoolean("nova", true);
                        extras.putLong("total_buscas", count);
                        chat.putExtras(extras);
                        MainActivity.this.startActivity(chat);
                    }
                });

            }
        });
        alert.onCreateDialog();
    }


    /**
     * Initialises the current user through UserController, then does all the work that needs that
     * user in the completion callback. It runs after every sign-in and whenever the auth listener
     * reports a signed-in user, so the steps inside can run again on later onStart calls.
     */
    private void load() {
        UserController.getInstance().init(new UserController.CreateUserListener() {
            @Override
            public void onComplete() {
                loadMore();

                BlockProfileController.getInstance().load();

                // Filling the drawer and registering the upload callback touch views, so they are
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateMenus();
                        registerReceiveProgress();
                    }
                });

                // listener for chat messages received
                TypingController.getInstance().register();
                TypingController.getInstance().addListener(typingListener);
                MessageController.getInstance().register();
                PresenceController.getInstance().register();


                // Marks the user online and checks the ban state now that a user exists; onResume
                // repeats this on later returns.
                verifyStats();

                // first run
                if (!ConfigDao.getInstance().exist("firstRun")) {

                    // open navigation
                    mDrawerLayout.openDrawer(Gravity.START);

                    // Storing the "firstRun" key means the drawer opens by itself only on the
                    // first completed load, for as long as that key stays stored.
                    ConfigDao.getInstance().insert("firstRun", "false");
                }

                fab.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Signs in with an email and password taken from remote config when no Firebase user exists;
     * otherwise it goes straight to load. The dialog is created only if none is showing, so
     * retries reuse it.
     */
    private void signIn() {
        if (mAuth.getCurrentUser() == null) {
            if (progress == null || !progress.isShowing()) {
                progress = ProgressDialog.show(MainActivity.this,
                        getResources().getString(R.string.please_wait),
                        getResources().getString(R.string.creating_profile), true);
                progress.setCancelable(false);
            }

            // Defaults are set before each fetch; the fetch result decides whether sign-in is
            // attempted at all.
            mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

            final Task<Void> fetch = mFirebaseRemoteConfig.fetch();
            fetch.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // The credentials are read from remote config by key and passed unchanged to
                    // email/password sign-in.
                    String user = mFirebaseRemoteConfig.getString("user");
                    String pass = mFirebaseRemoteConfig.getString("pass");

                    final Task<AuthResult> login = mAuth.signInWithEmailAndPassword(user, pass);
                    login.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                        @Override
                        public void onSuccess(AuthResult authResult) {
                            Log.d(TAG, "signIn:onComplete");
                            // A successful sign-in continues into load.
                            load();
                        }
                    });
                    // A failed sign-in closes the dialog, so the screen can be left; onStart signs
                    // in again.
                    login.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(MainActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                        }
                    });

                }
            });
            fetch.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Toast.makeText(MainActivity.this, "Authentication failed.",
                            Toast.LENGTH_SHORT).show();
                    // A failed fetch retries signIn at once and keeps retrying while fetches fail.
                    // The dialog is still showing, so no new one is created.
                    signIn();
                }
            });
        } else {
            load();
        }

    }


    /**
     * Appends the result of TalkController.list() to the adapter's list on a pool thread while
     * holding that list's lock, then refreshes the view on the UI thread. Because of loadingMore
     * only one load runs at a time; calls made during a load are dropped, not queued.
     */
    public void loadMore() {

        Log.d(TAG, "loadMore");

        if (!loadingMore) {
            loadingMore = true;
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {

                    synchronized (adapter.getTalks()) {
                        List<TalkChat> listTalkChat = TalkController.getInstance().list();

                        // Recorded for onScroll: a result of 0 stops further scroll-triggered
                        // loads.
                        lastLoadSize = listTalkChat.size();

                        adapter.getTalks().addAll(listTalkChat);

                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // onPostExecute already runs on the UI thread, so this runnable runs there
                    // immediately. loadingMore is cleared only after the view has been refreshed.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateTalks();

                            loadingMore = false;
                        }
                    });
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * Keeps the adapter's list in step with TalkController. Each callback edits the list under its
     * lock on AsyncTask's serial executor, so events from here apply one at a time in arrival
     * order; each then re-sorts with TalkDao.sortTalks and refreshes the view.
     */
    private TalkController.TalkListener talkListener = new TalkController.TalkListener() {
        @Override
        public void onInsert(final TalkChat talkChat) {
            Log.d(TAG, "TalkListener.onInsert");

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {

                    //adicionar talk
                    List<TalkChat> talks = adapter.getTalks();
                    synchronized (talks) {
                        // Talks are matched by id, so an insert for an id already present changes
                        // nothing but the order.
                        boolean contains = false;
                        synchronized (talks) {
                            for (TalkChat t : talks) {
                                if (t.getId() == talkChat.getId()) {
                                    contains = true;
                                    break;
                                }
                            }
                        }

                        if (!contains) {
                            talks.add(talkChat);
                        }

                        // Sorting runs even when nothing was added, so after any insert event the
                        // order follows TalkDao's rule.
                        TalkDao.sortTalks(adapter.getTalks());
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateTalks();
                        }
                    });
                }
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        @Override
        public void onDelete(final TalkChat talkChat) {
            Log.d(TAG, "TalkListener.onDelete");

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {

                    List<TalkChat> talks = adapter.getTalks();
                    synchronized (talks) {
                        TalkChat remove = null;
                        synchronized (talks) {
                            for (TalkChat t : talks) {
                                // A null talk on either side never matches, so a null deleted talk
                                // removes nothing.
                                if (t != null && talkChat != null && t.getId() == talkChat.getId()) {
                                    remove = t;
                                    break;
                                }
                            }
                        }

                        if (remove != null) {
                            talks.remove(remove);
                        }

                        TalkDao.sortTalks(adapter.getTalks());
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // The view is refreshed only while an application context is still available.
                    if(getApplicationContext() != null) {
                        updateTalks();
                    }
                }
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        }

        @Override
        public void onUpdate(final TalkChat talkChat) {
            Log.d(TAG, "TalkListener.onUpdate");

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    List<TalkChat> talks = adapter.getTalks();
                    synchronized (talks) {

                        // Replaces the first talk with the same id by the new object. If no talk
                        // has that id, the event changes nothing but the order.
                        for (int i = 0; i < talks.size(); i++) {
                            TalkChat t = talks.get(i);
                            if (t.getId() == talkChat.getId()) {
                                talks.set(i, talkChat);
                                break;
                            }
                        }

                        TalkDao.sortTalks(adapter.getTalks());
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    if(getApplicationContext() != null) {
                        updateTalks();
                    }
                }
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    };


    /**
     * Any typing change for any profile just redraws the list; the profile id and the flag passed
     * in are not used here.
     */
    private TypingController.TypingListener typingListener = new TypingController.TypingListener() {
        @Override
        public void typing(String idProfile, final boolean typing) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Receiver for the local "APP_UPDATE" broadcast; it runs the version check again.
     */
    private BroadcastReceiver UPDATE_APP = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            verifyAppVersion();
        }
    };

    /**
     * Compares the "app_version" config value with the version number built in here. If the config
     * value is higher, it shows a dialog that cannot be cancelled, whose OK button opens the app's
     * page with a VIEW intent. For example, "7" parses to 7 and 6 < 7, so the dialog shows; "6" or
     * "" shows nothing. Any exception, such as a value that is not a number, is reported to
     * FirebaseCrash instead of stopping the screen.
     */
    private void verifyAppVersion() {
        try {
            String v = ConfigController.getInstance().getConfig("app_version");
            if (!v.isEmpty()) {
                int currentVersion = 6;

                int versionApp = Integer.parseInt(v);

                if (currentVersion < versionApp) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getResources().getText(R.string.please_update))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.pelnono.chat.app"));
                                                startActivity(viewIntent);
                                            } catch (Exception e) {
                                                // If no app can handle the VIEW intent,
                                                // startActivity throws and a toast is shown instead.
                                                Toast.makeText(getApplicationContext(), "Unable to Connect Try Again...", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    });

                }
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }


    /**
     * Shows the empty-state layout or the list depending on whether the adapter's list has any
     * talks, redraws the rows and closes the sign-in dialog if it is still showing. It touches
     * views, so it must run on the UI thread, as every caller here arranges.
     */
    public void updateTalks() {
        if (adapter.getTalks().size() > 0) {
            noChats.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        } else {
            noChats.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();

        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * start() shows the temporary "image_temp" picture in the drawer header while a profile image
     * upload runs. threadCancelled() always returns false. Each load replaces the receiver of the
     * one before, and onDestroy removes it.
     */
    private void registerReceiveProgress() {
        UploadImageProfileTask.unregisterReceiveProgress(receiveProgress);
        UploadImageProfileTask.registerReceiveProgress(receiveProgress = new UploadImageProfileTask.NotifyProgress() {
            @Override
            public boolean threadCancelled() {
                return false;
            }

            @Override
            public void onProgress(int percent) {

            }

            @Override
            public void start() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The temporary image is read from config when the upload starts; an empty
                        // value leaves the header image as it is.
                        final String imp = ConfigController.getInstance().getConfig("image_temp");
                        if (!"".equals(imp)) {
                            ImageView valueImg = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.imageProfile);
                            PicassoBigCache.getInstance().getPicassoBigCache()
                                    .load(imp).fit()
                                    .placeholder(R.drawable.default_avatar_round)
                                    .error(R.drawable.default_avatar_round)
                                    .transform(RoundImageTransformation.getInstance())
                                    .into(valueImg, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                        }

                                        @Override
                                        public void onError() {
                                            // On a failed load, the cached entry for that path is
                                            // invalidated, so a later load fetches it again
                                            // instead of reusing the cache.
                                            PicassoBigCache.getInstance().getPicassoBigCache().invalidate(imp);
                                        }
                                    });
                        }
                    }
                });
            }
        });
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the settings action while the drawer is open. The drawer toggle's open and close
        // callbacks trigger this through invalidateOptionsMenu.
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(GravityCompat.START);

        menu.findItem(R.id.action_settings).setVisible(!drawerOpen);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills the drawer's age item, its gender item and its header from the loaded user. It reads
     * UserController's user without a null check, and every caller here calls it only after
     * UserController.init has completed. Nothing is changed if either the config or the detail is
     * missing.
     */
    public void updateMenus() {

        Menu menu = navigationView.getMenu();

        User user = UserController.getInstance().getUser();

        UserConfig me = user.userConfig;
        UserDetail detail = user.userDetail;

        if (me != null && detail != null) {
            // menu - age search
            String ageRange = me.ageFrom + " - " + me.ageTo;

            // set item selected text value
            MenuItem menuAge = menu.findItem(R.id.nav_age);
            TextView txtAge = (TextView) menuAge.getActionView().findViewById(R.id.txt_age);
            // For ageFrom 18 and ageTo 30, the item reads "18 - 30".
            txtAge.setText(ageRange);


            // menu - gender search
            MenuItem menuGender = menu.findItem(R.id.nav_gender);

            final ImageView valueGenderSearch1 = (ImageView) menuGender.getActionView().findViewById(R.id.valueGenderSearch1);
            final ImageView valueGenderSearch2 = (ImageView) menuGender.getActionView().findViewById(R.id.valueGenderSearch2);

            // Codes "H" and "M", in any letter case, show one icon each, male and female. Any
            // other value, such as the "O" stored by the gender dialog, shows both icons.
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


            // header
            View header = navigationView.getHeaderView(0);

            // label nick
            TextView valueNick = (TextView) header.findViewById(R.id.textNick);
            valueNick.setText(detail.nick);

            // label gender and age
            TextView valueAgeSex = (TextView) header.findViewById(R.id.textAgeSex);

            // Only "H", in any letter case, picks the man label; every other value gets the woman
            // label.
            if (detail.gender.equalsIgnoreCase("H")) {
                valueAgeSex.setText(getResources().getText(R.string.man));
            } else {
                valueAgeSex.setText(getResources().getText(R.string.woman));
            }

            // The age is appended to the label just set, so age 25 gives that label followed by "
            // - 25".
            CharSequence age = valueAgeSex.getText() + " - " + detail.age;

            valueAgeSex.setText(age);

            loadImageProfile();
        }

    }

    /**
     * Picks the header image in this order: the user's thumbnail, then the "image_temp" config
     * value if the thumbnail is empty, then the default round avatar if both are empty. Like
     * updateMenus, it reads the user without a null check.
     */
    private void loadImageProfile() {
        View header = navigationView.getHeaderView(0);

        UserDetail detail = UserController.getInstance().getUser().userDetail;

        ImageView valueImg = (ImageView) header.findViewById(R.id.imageProfile);

        String imp = detail.imgProfileThumb;

        if ("".equals(imp)) {
            imp = ConfigController.getInstance().getConfig("image_temp");
        }
        if (!"".equals(imp)) {
            PicassoBigCache.getInstance().getPicassoBigCache()
                    .load(imp).fit()
                    .placeholder(R.drawable.default_avatar_round)
                    .error(R.drawable.default_avatar_round)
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
            PicassoBigCache.getInstance().getPicassoBigCache()
                    .load(R.drawable.default_avatar_round)
                    .into(valueImg);
        }
    }


    /**
     * Meant for a view whose tag holds an adapter position; it opens a profile dialog for the talk
     * at that position.
     */
    public void openDialogImageProfile(View view) {
        Integer position = (Integer) view.getTag();
        TalkChat c = (TalkChat) adapter.getItem(position);

        alert = new DialogProfile(this, null, c);
        alert.onCreateDialog();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {

        // The drawer action waits for UserController.init, so the dialogs see a loaded user. The
        // method itself returns true at once, before the chosen action runs.
        UserController.getInstance().init(new UserController.CreateUserListener() {
            @Override
            public void onComplete() {
                UserConfig me = UserController.getInstance().getUser().userConfig;

                switch (item.getItemId()) {
                    case R.id.nav_age:
                        alert = new ChangeAgeSearchDialog(MainActivity.this, new Object[]{me.ageFrom, me.ageTo}, new CallbackDialog() {
                            @Override
                            public void done(Object[] result) {
                                int ageFrom = (int) result[0];
                                int ageTo = (int) result[1];

                                User user = UserController.getInstance().getUser();
                                // The range is stored in ascending order whichever way it was
                                // picked: choosing 40 and then 20 stores ageFrom 20 and ageTo 40.
                                if (ageFrom <= ageTo) {
                                    user.userConfig.ageFrom = ageFrom;
                                    user.userConfig.ageTo = ageTo;
                                } else {
                                    user.userConfig.ageFrom = ageTo;
                                    user.userConfig.ageTo = ageFrom;
                                }

                                // The drawer is refreshed before the user is saved, so the new
                                // value shows at once.
                                updateMenus();

                                UserController.getInstance().update(user);
                            }
                        });
                        alert.onCreateDialog();
                        break;
                    case R.id.nav_gender:
                        alert = new ChangeGenderSearchDialog(MainActivity.this, new Object[]{me.genderSearch}, new CallbackDialog() {
                            @Override
                            public void done(Object[] result) {

                                User user = UserController.getInstance().getUser();

                                // Exactly one code is stored: result[0] wins over result[1], and
                                // when neither is set the code is "O".
                                if ((boolean) result[0]) {
                                    user.userConfig.genderSearch = "H";
                                } else if ((boolean) result[1]) {
                                    user.userConfig.genderSearch = "M";
                                } else {
                                    user.userConfig.genderSearch = "O";
                                }

                                updateMenus();

                                UserController.getInstance().update(user);
                            }

                        });
                        alert.onCreateDialog();
                        break;
                    case R.id.nav_settings:
                        // The drawer is closed before the other screen starts, so it is shut when
                        // the user comes back.
                        mDrawerLayout.closeDrawers();

                        Intent intent = new Intent(getApplicationContext(), UserSettingActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.nav_blocked_list:
                        mDrawerLayout.closeDrawers();

                        Intent blocked = new Intent(getApplicationContext(), BlockedListActivity.class);
                        startActivity(blocked);
                        break;
                }
            }
        });

        return true;
    }


    /**
     * Click handler for a view in the drawer: it closes the drawer and opens EditProfileActivity.
     */
    public void editProfile(View v) {
        mDrawerLayout.closeDrawers();

        Intent profile = new Intent(getApplicationContext(), EditProfileActivity.class);
        startActivity(profile);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle handles the home button first, so that tap only opens or closes the
        // drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(getApplicationContext(), UserSettingActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_profile) {
            Intent profile = new Intent(getApplicationContext(), EditProfileActivity.class);
            startActivity(profile);
        }

        return super.onOptionsItemSelected(item);
    }

    public TalksAdapter getAdapter() {
        return adapter;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // closed.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back to this screen clears the opened-chat id to an empty string.
        ChatActivity.CHAT_OPENED_ID = "";

        MainActivity.running = true;

        // The version and presence checks repeat on every resume, not only at creation.
        verifyAppVersion();

        verifyStats();
    }

    /**
     * Acts only when a Firebase user exists and the loaded user has a non-empty id. It then checks
     * the ban state, removes message notifications and marks the user online; onPause sets the
     * user offline again.
     */
    private void verifyStats() {

        User user = UserController.getInstance().getUser();

        if (mAuth.getCurrentUser() != null && user != null && user.id != null && !user.id.isEmpty()) {

            UserController.getInstance().verifyAppBanned(true);

            // remove notification alerts
            NotificationChat.removeMessageNotification();

            PresenceController.getInstance().changeOnline(true);
        }
    }

    @Override
    protected void onPause() {
        // Offline is set on every pause, even before sign-in, while verifyStats sets online only
        // for a loaded user.
        MainActivity.running = false;

        PresenceController.getInstance().changeOnline(false);

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Adding the listener makes Firebase report the current state to it, so each start runs
        // either load or signIn.
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The listener is detached while the screen is stopped, so auth changes in the background
        // start neither load nor signIn.
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Removes this activity's listeners from TypingController, TalkController and
        // UploadImageProfileTask, and unregisters its three broadcast receivers.
        TypingController.getInstance().removeListener(typingListener);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(UPDATE_APP);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(banned);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateMeReceiver);

        TalkController.getInstance().removeListener(talkListener);
        UploadImageProfileTask.unregisterReceiveProgress(receiveProgress);

        super.onDestroy();
    }


    /**
     * Handles multi-select on the chat list. The action mode title shows the checked count, the
     * adapter tracks the selected positions, and the delete action asks for confirmation before
     * removing the selected talks.
     */
    private class ChoiceListener implements ListView.MultiChoiceModeListener {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            final int checkedCount = list.getCheckedItemCount();
            // The title is just the number of checked rows, e.g. "2" after two rows are selected.
            mode.setTitle(String.valueOf(checkedCount));
            adapter.toggleSelection(position);
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.delete:
                    new AlertDialog.Builder(MainActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.delete_chat_confirm)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The selected talks are collected into a separate list first,
                                    // so removing them cannot shift positions that are still being
                                    // read. The loop walks the selected keys from last to first.
                                    SparseBooleanArray selected = adapter.getSelectedIds();

                                    List<TalkChat> toDelete = new ArrayList<>();

                                    for (int i = (selected.size() - 1); i >= 0; i--) {
                                        toDelete.add((TalkChat) adapter.getItem(selected.keyAt(i)));
                                    }

                                    // Each talk is deleted through TalkController and also removed
                                    // from the adapter's list under its lock, so the row
                                    // disappears without waiting for the controller's delete
                                    // event.
                                    for (TalkChat t : toDelete) {
                                        // delete from talks
                                        TalkController.getInstance().delete(t);

                                        synchronized (adapter.getTalks()) {
                                            adapter.getTalks().remove(t);
                                        }

                                        adapter.notifyDataSetChanged();
                                    }

                                    // The count shown is the number of selected keys; for example,
                                    // three selected chats give "3 " followed by the deleted text.
                                    Toast.makeText(getApplicationContext(), selected.size() + " " + getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                                    // Finishing the mode calls onDestroyActionMode, which clears
                                    // the adapter's selection.
                                    mode.finish();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mode.finish();
                                }
                            })
                            .show();

                    return true;
                default:
                    return false;
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.main_action, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapter.removeSelection();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that nothing in the action menu changed.
            return false;
        }
    }
}
