/*
 * Runs a one-to-one chat screen for the TalkChat passed in the "conversa" extra: it lists
 * messages, sends text, hold-to-record audio and images, and shows the peer's typing and presence
 * in the toolbar. Messages load only after the auth listener added in onStart reports a signed-in
 * user while the adapter is still empty; that load registers the message, typing, talk and
 * presence listeners, which onDestroy removes. Listener callbacks post their view changes with
 * runOnUiThread. The static CHAT_OPENED_ID and running fields expose which chat is open and
 * whether it is in the foreground, and long-press selection drives an ActionMode for copy and
 * delete.
 */
package com.pelnono.chat.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelnono.chat.app.broadcast.AppBannedReceiver;
import com.pelnono.chat.app.controller.BlockProfileController;
import com.pelnono.chat.app.controller.ConfigController;
import com.pelnono.chat.app.controller.MessageController;
import com.pelnono.chat.app.controller.PresenceController;
import com.pelnono.chat.app.controller.ReportProfileController;
import com.pelnono.chat.app.controller.TalkController;
import com.pelnono.chat.app.controller.TypingController;
import com.pelnono.chat.app.controller.UserController;
import com.pelnono.chat.app.dialog.BaseDialog;
import com.br.tallania.dialog.BlockProfileDialog;
import com.pelnono.chat.app.dialog.CallbackDialog;
import com.pelnono.chat.app.dialog.DialogProfile;
import com.br.tallania.dialog.ReportProfileDialog;
import com.pelnono.chat.app.entity.MessageChat;
import com.pelnono.chat.app.entity.MessageTypeAudio;
import com.pelnono.chat.app.entity.MessageTypeImage;
import com.pelnono.chat.app.entity.TalkChat;
import com.pelnono.chat.app.entity.firebase.Presence;
import com.pelnono.chat.app.entity.firebase.ReportProfile;
import com.pelnono.chat.app.entity.firebase.Talk;
import com.pelnono.chat.app.entity.firebase.User;
import com.pelnono.chat.app.entity.firebase.UserDetail;
import com.pelnono.chat.app.entity.type.MessageType;
import com.pelnono.chat.app.entity.type.StatusType;
import com.pelnono.chat.app.task.UploadImageMessageTask;
import com.pelnono.chat.app.util.AppConstants;
import com.pelnono.chat.app.util.AppUtils;
import com.pelnono.chat.app.util.NotificationChat;
import com.pelnono.chat.app.util.PicassoBigCache;
import com.pelnono.chat.app.util.RoundImageTransformation;
import com.br.tallania.util.StorageUtils;
import com.pelnono.chat.app.widget.adapter.MessageRecyclerViewAdapter;
import com.br.tallania.widget.ui.ViewProxy;

import io.github.rockerhieu.emojicon.EmojiconEditText;
import io.github.rockerhieu.emojicon.EmojiconGridFragment;
import io.github.rockerhieu.emojicon.EmojiconsFragment;
import io.github.rockerhieu.emojicon.emoji.Emojicon;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as its own callback for several sources: RecyclerView item touches (fed to the gesture
 * detector), the ActionMode used for message selection, the emoji grid and backspace, and
 * EasyPermissions results.
 */
public class ChatActivity extends AppCompatActivity implements View.OnClickListener,
        RecyclerView.OnItemTouchListener, ActionMode.Callback,
        EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener,
        EasyPermissions.PermissionCallbacks {

    public static final String TAG = "ChatActivity";
    private static final int RC_STORAGE_PERMS_BACKGROUND = 101;
    private static final int RC_STORAGE_PERMS_UPLOAD = 102;
    private static final int RC_PERMS_MIC = 104;

    private MessageController msgController;
    private TalkController talkController;

    private RecyclerView list = null;
    private TalkChat talk = null;
    private MessageRecyclerViewAdapter adapter = null;
    private EmojiconEditText text;

    /**
     * The last subtitle derived from presence ("online" or a last-seen text). The typing listener
     * restores it when the peer stops typing, and an empty value hides the subtitle instead.
     */
    private String lastSubTitle = "";

    /**
     * Read from the "nova" extra. While true, onCreate fetches the user detail instead of calling
     * checkTalkStatus, and onResume skips markRead. The first sent text message sets it to false.
     */
    private boolean nova;
    private TextView chatToolbarTitle;
    private TextView chatToolbarSubTitle;
    private ImageView chatToolbarImg;
    private ImageButton btnSend;
    private ImageButton btnAudioSend;
    private FrameLayout frameEmoji;
    /**
     * True while the emoji panel is shown; back press and a tap on the text field close the panel
     * first.
     */
    private boolean showEmoticon;
    /**
     * True when the input is enabled and its trimmed text is not blank. It controls which send
     * button shows, makes the audio touch listener ignore events, and gates the send button's
     * click.
     */
    private boolean typing;
    /**
     * The typing value last sent to TypingController, so only changes between false and true are
     * sent.
     */
    private boolean lastTypingStatus;
    /**
     * Non-null only while the selection ActionMode is active; taps toggle selection only in that
     * state.
     */
    private ActionMode actionMode;
    private GestureDetectorCompat gestureDetector;
    private ImageView btnEmoji;
    private FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

    /**
     * Pointer x at which the slide-to-cancel drag took hold, or -1 when the drag has not yet taken
     * hold.
     */
    private float startedDraggingX = -1;
    /**
     * How far left, in pixels, the finger may slide before the recording is cancelled; recomputed
     * when the drag takes hold and kept within (0, dp(80)].
     */
    private float distCanMove = dp(80);
    private View recordPanel;
    private View slideText;
    private TextView recordTimeText;
    /**
     * Recording clock state read by MyTimerTask; timeSwapBuff is never changed here, so
     * updatedTime equals the time since startRecord.
     */
    private long startTime = 0L;
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    private Timer timerRecord;

    /**
     * Non-null only between a successful startRecording and the next stopRecording.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Path of the single recording file; each new recording deletes and reuses it, and stopRecord
     * reads it to measure duration and build the audio message.
     */
    private static String mFileName = null;

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Profile id of the chat on screen, or "" once onDestroy runs; presenceListener compares the
     * snapshot key against it to detach listeners for chats no longer shown.
     */
    public static String CHAT_OPENED_ID = "";
    /**
     * True between onResume and onPause.
     */
    public static boolean running;

    /**
     * Registered in onCreate for the local "APP_BANNED" broadcast and unregistered in onDestroy.
     * The callback may run off the main thread, so the switch to AppBannedActivity is posted to
     * the UI thread.
     */
    private AppBannedReceiver banned = new AppBannedReceiver(new AppBannedReceiver.BannedCallback() {

        @Override
        public void onBanned() {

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
     * Latest presence snapshot of the peer, null until the first one arrives; it is passed to
     * every sendNotification call.
     */
    private Presence presence = null;

    /**
     * Hold-to-record on the audio button: press starts recording, release sends it, and sliding
     * left past distCanMove cancels it. Events are ignored while typing, and the listener always
     * returns true so the button consumes the whole gesture.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            if (!typing) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    // Resets the slide hint to its resting 30 px margin at full opacity before
                    // each recording.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
                    params.leftMargin = dp(30);
                    slideText.setLayoutParams(params);

                    ViewProxy.setAlpha(slideText, 1.0f);

                    startedDraggingX = -1;
                    startRecord();

                    // Stops parent views from intercepting later move events, so sliding the
                    // finger sideways does not cancel the gesture.
                    btnAudioSend.getParent().requestDisallowInterceptTouchEvent(true);
                    recordPanel.setVisibility(View.VISIBLE);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {

                    startedDraggingX = -1;
                    // Passing false makes stopRecord measure the file and send it if it is long
                    // enough.
                    stopRecord(false);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {

                    // x is relative to the button, so a value below -distCanMove means the finger
                    // has moved that far left of it; passing true to stopRecord hides the panel
                    // without building a message, which discards the recording.
                    float x = motionEvent.getX();
                    if (x < -distCanMove) {
                        stopRecord(true);
                    }
                    // Shifts x into the parent's coordinates so it can be compared with the slide
                    // hint's position.
                    x = x + ViewProxy.getX(btnAudioSend);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();

                    if (startedDraggingX != -1) {
                        // The hint follows the finger and fades in step. With distCanMove 80 and
                        // the finger 40 px left of where the drag took hold, dist is -40,
                        // leftMargin becomes -10 and alpha 1 + (-40/80) = 0.5.
                        float dist = (x - startedDraggingX);
                        params.leftMargin = dp(30) + (int) dist;
                        slideText.setLayoutParams(params);
                        float alpha = 1.0f + dist / distCanMove;
                        if (alpha > 1) {
                            alpha = 1;
                        } else if (alpha < 0) {
                            alpha = 0;
                        }
                        ViewProxy.setAlpha(slideText, alpha);
                    }

                    // The drag takes hold once the finger reaches within 30 px right of the hint's
                    // right edge. distCanMove is then half the panel's free width: a 400 px panel
                    // with a 200 px hint gives (400-200-48)/2 = 76; a non-positive or larger
                    // result falls back to 80.
                    if (x <= ViewProxy.getX(slideText) + slideText.getWidth() + dp(30)) {
                        if (startedDraggingX == -1) {
                            startedDraggingX = x;
                            distCanMove = (recordPanel.getMeasuredWidth() - slideText.getMeasuredWidth() - dp(48)) / 2.0f;
                            if (distCanMove <= 0) {
                                distCanMove = dp(80);
                            } else if (distCanMove > dp(80)) {
                                distCanMove = dp(80);
                            }
                        }
                    }
                    // Dragging back right of the starting point snaps the hint back to its resting
                    // place and drops the drag, so it has to take hold again.
                    if (params.leftMargin > dp(30)) {
                        params.leftMargin = dp(30);
                        slideText.setLayoutParams(params);
                        ViewProxy.setAlpha(slideText, 1);
                        startedDraggingX = -1;
                    }
                }

                // Forwards the event to the button itself so it still shows its pressed state.
                view.onTouchEvent(motionEvent);
            }

            return true;
        }
    };

    /**
     * Only updates matter here: a talk with the same profile id replaces the held TalkChat and the
     * toolbar is redrawn.
     */
    private TalkController.TalkListener talkListener = new TalkController.TalkListener() {

        @Override
        public void onInsert(TalkChat talk) {

        }

        @Override
        public void onUpdate(final TalkChat talkChat) {


            Log.d(TAG, "TalkListener:onUpdate");
            // The id comparison and setTalk run on the pool thread; onPostExecute then refreshes
            // the toolbar only if a replacement happened.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {

                    boolean update = false;
                    if (talkChat.getIdProfile().equals(getTalk().getIdProfile())) {
                        setTalk(talkChat);
                        update = true;
                    }

                    return update;
                }

                @Override
                protected void onPostExecute(Boolean aVoid) {

                    if (aVoid) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateTalkDetail();
                            }
                        });
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onDelete(TalkChat talk) {

        }
    };

    /**
     * Sends the typed text only while typing is true. Each message gets a fresh random
     * idDeviceFrom, which update and removeMessage later use to find the same message in the list.
     */
    private View.OnClickListener btnSendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String msg = text.getText().toString().trim();

            if (typing) {
                // The trimmed text was already captured in msg; clearing the field triggers
                // textFieldChange, which sets typing false and brings back the audio button.
                text.setText("");
                if (!msg.equals("")) {

                    MessageChat m = new MessageChat(msg, true);
                    m.setType(MessageType.TEXT);
                    m.setIdProfile(getTalk().getIdProfile());
                    m.setStatus(StatusType.SEND);
                    m.setDateSent(new Date());
                    m.setIdDeviceFrom(AppUtils.defaultRandomString());

                    msgController.insert(m, getTalk());
                    // The insert comes before the notification, which passes the last known
                    // presence of the peer.
                    msgController.sendNotification(getTalk(), presence);
                    if (isNova()) {
                        setNova(false);
                    }

                    if (getApplicationContext() != null) {
                        text.requestFocus();
                    }
                }
            }
        }
    };

    /**
     * Derives the typing flag from the input on each change and acts only on a transition, sending
     * the new state in the background and swapping the send and audio buttons.
     */
    private TextWatcher textFieldChange = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

            synchronized (getTalk()) {
                // A disabled field, as set by checkTalkStatus for a blocked profile, always counts
                // as not typing, so the blocked notice shown in it never counts as typed text.
                if (!text.isEnabled()) {
                    if (typing) {
                        typing = false;
                    }
                } else {

                    if (typing) {
                        if (s.toString().trim().equals("")) {
                            typing = false;
                        }
                    } else {
                        if (!s.toString().trim().equals("")) {
                            typing = true;
                        }
                    }
                }

                // For example, typing the first letter turns false into true and sends one update;
                // further letters send nothing until the field is blank again.
                if (typing != lastTypingStatus) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {

                            TypingController.getInstance().sendTyping(getTalk().getIdProfile(), typing);
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    if (typing) {
                        btnSend.setVisibility(View.VISIBLE);
                        btnAudioSend.setVisibility(View.GONE);
                    } else {
                        btnSend.setVisibility(View.GONE);
                        btnAudioSend.setVisibility(View.VISIBLE);
                    }

                    lastTypingStatus = typing;
                }
            }
        }

        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Receives message events for every chat and keeps only those whose idProfile matches the open
     * talk.
     */
    public MessageController.MessageListener messageListener = new MessageController.MessageListener() {
        @Override
        public void add(MessageChat msg) {

            Log.d(TAG, "MessageListener.add");
            if (msg.getIdProfile().equals(getTalk().getIdProfile())) {

                // The new message is appended, then the whole list is rebuilt by
                // divideMessageByDate before the insert at the last index is announced.
                getAdapter().getMessages().add(msg);
                getAdapter().setMessages(AppUtils.divideMessageByDate(getAdapter().getMessages(), false));

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        getAdapter().notifyItemInserted(getAdapter().getMessages().size() - 1);
                        scrollMyListViewToBottomSmooth();
                    }
                });
            }
        }

        // Finds the message with the same idDeviceFrom, scanning from the newest, and updates only
        // the first match. Messages without an idDeviceFrom are never matched.
        @Override
        public void update(final MessageChat msg) {

            Log.d(TAG, "MessageListener.update");
            if (msg.getIdProfile().equals(getTalk().getIdProfile())) {

                for (int i = getAdapter().getMessages().size() - 1; i >= 0; i--) {

                    MessageChat m = getAdapter().getMessages().get(i);
                    if (m.getIdDeviceFrom() != null && msg.getIdDeviceFrom() != null) {

                        if (m.getIdDeviceFrom().equals(msg.getIdDeviceFrom())) {

                            // For own messages the local object is kept and only its status, plus
                            // upload state for images, is merged; a message from the peer replaces
                            // the list entry outright.
                            if (m.isMine()) {
                                if (m instanceof MessageTypeImage) {

                                    MessageTypeImage here = (MessageTypeImage) m;
                                    MessageTypeImage received = (MessageTypeImage) msg;

                                    // A received URL that contains "firebase" is not copied, so
                                    // the image keeps its current URL.
                                    if (!received.getUrl().contains("firebase")) {
                                        here.setUrl(received.getUrl());
                                    }
                                    here.setFinished(received.isFinished());
                                    here.setProgress(received.getProgress());
                                    here.setFailed(received.isFailed());
                                    here.setFailed(received.isFailed());
                                }

                                m.setStatus(msg.getStatus());
                            } else {

                                getAdapter().getMessages().set(i, msg);
                            }

                            // i is copied into a final local so the posted Runnable can notify
                            // that position.
                            final int change = i;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getAdapter().notifyItemChanged(change);
                                }
                            });

                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void delete(MessageChat msg) {

            Log.d(TAG, "MessageListener.delete");
            removeMessage(msg);
        }
    };

    /**
     * Shows the typing text while the peer types; when typing stops it restores lastSubTitle, or
     * hides the subtitle when that is empty.
     */
    private TypingController.TypingListener typingListener = new TypingController.TypingListener() {
        @Override
        public void typing(final String idProfile, final boolean typing) {

            if (idProfile.equals(getTalk().getIdProfile())) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (typing) {
                            getChatToolbarSubTitle().setText(getResources().getText(R.string.typing));
                            getChatToolbarSubTitle().setVisibility(View.VISIBLE);
                        } else if (getLastSubTitle().equals("")) {
                            getChatToolbarSubTitle().setText("");
                            getChatToolbarSubTitle().setVisibility(View.GONE);
                        } else {
                            getChatToolbarSubTitle().setText(getLastSubTitle());
                            getChatToolbarSubTitle().setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    };

    /**
     * Handles presence snapshots only while PresenceController reports that the connection is
     * online and the snapshot exists.
     */
    private ValueEventListener presenceListener = new ValueEventListener() {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            if (PresenceController.getInstance().isFirebaseOnline() && dataSnapshot != null && dataSnapshot.exists()) {
                presence = dataSnapshot.getValue(Presence.class);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (presence.online) {
                            setLastSubTitle(getResources().getText(R.string.online).toString());
                            // Online status is saved in lastSubTitle, but the text on screen
                            // changes only when it is not showing the typing indicator; the typing
                            // listener restores it later.
                            if (!getChatToolbarSubTitle().getText().equals(getResources().getText(R.string.typing))) {
                                getChatToolbarSubTitle().setText(getResources().getText(R.string.online));
                                getChatToolbarSubTitle().setVisibility(View.VISIBLE);
                            }
                        } else {

                            Date hora = new Date(presence.lastUpdate);
                            // dias 0 gives "today at" plus the time, 1 gives "yesterday at" plus
                            // the time, and anything else the offline_x_days text; a last update
                            // three days ago yields offline_x_days with 3.
                            int dias = AppUtils.diffDays(new Date(), hora);
                            String horaParam;
                            if (dias == 0) {
                                horaParam = getResources().getString(R.string.today_at) + " " + DateFormat.getTimeFormat(MyApplication.getAppContext()).format(hora);
                            } else if (dias == 1) {
                                horaParam = getResources().getString(R.string.yesterday_at) + " " + DateFormat.getTimeFormat(MyApplication.getAppContext()).format(hora);
                            } else {
                                horaParam = getResources().getString(R.string.offline_x_days, dias);
                            }

                            setLastSubTitle(horaParam);
                            getChatToolbarSubTitle().setText(horaParam);
                            getChatToolbarSubTitle().setVisibility(View.VISIBLE);
                        }
                    }
                });

                // Once the snapshot's key is no longer the open chat, for example after onDestroy
                // reset CHAT_OPENED_ID to "", the listener detaches itself and turns off
                // keepSynced for that node.
                if (!dataSnapshot.getKey().equals(CHAT_OPENED_ID)) {
                    dataSnapshot.getRef().removeEventListener(this);
                    dataSnapshot.getRef().keepSynced(false);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views must exist before the lookups below, and the talk must be read from the extras
        // before CHAT_OPENED_ID and the toolbar use it.
        setContentView(R.layout.activity_chat);

        UserController.getInstance().init();

        // Defaults are set first so the getLong and getString calls in VerifyAds have values
        // before any fetch completes.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        mFirebaseRemoteConfig.fetch();

        // From API 21 the dropshadow view is hidden; on older devices it stays visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            View dropShadow = findViewById(R.id.dropshadow);
            dropShadow.setVisibility(View.GONE);
        }

        // The intent must carry extras with a serialized TalkChat under "conversa"; without them
        // this line throws.
        this.talk = (TalkChat) getIntent().getExtras().getSerializable("conversa");
        CHAT_OPENED_ID = getTalk().getIdProfile();

        setNova(getIntent().getExtras().getBoolean("nova", false));

        talkController = TalkController.getInstance();
        msgController = MessageController.getInstance();

        //Toolbar
        Toolbar customToolbar = (Toolbar) findViewById(R.id.topToolbar);
        setSupportActionBar(customToolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);

        this.btnEmoji = (ImageView) findViewById(R.id.emoji_btn);
        this.frameEmoji = (FrameLayout) findViewById(R.id.emojicons);
        btnEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showHideEmoticons();
            }
        });

        // The adapter starts with an empty list, which is what lets the auth listener call load on
        // its first signed-in callback.
        this.adapter = new MessageRecyclerViewAdapter(new ArrayList<MessageChat>(), ChatActivity.this);
        setList((RecyclerView) findViewById(R.id.list));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the messages anchored to the bottom of the screen, as a chat
        // expects.
        layoutManager.setStackFromEnd(true);

        getList().setLayoutManager(layoutManager);
        getList().setHasFixedSize(false);
        getList().setAdapter(adapter);
        // Touches on the list reach onInterceptTouchEvent, which feeds the gesture detector used
        // for tap and long-press selection.
        getList().addOnItemTouchListener(this);

        gestureDetector = new GestureDetectorCompat(this, new RecyclerViewDemoOnGestureListener());
        setChatToolbarSubTitle((TextView) findViewById(R.id.topToolbarSubTitle));
        setChatToolbarTitle((TextView) findViewById(R.id.topToolbarTitle));
        setChatToolbarImg((ImageView) findViewById(R.id.topToolbarImg));
        this.text = (EmojiconEditText) findViewById(R.id.txtMsg);

        getChatToolbarTitle().setText(getTalk().getNick());

        text.addTextChangedListener(textFieldChange);
        // Tapping the input closes an open emoji panel before scrolling to the newest message.
        text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (showEmoticon) {
                    showHideEmoticons();
                }

                scrollMyListViewToBottomSmooth();
            }
        });

        LinearLayout topClickable = (LinearLayout) findViewById(R.id.topToolbarClick);
        topClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openProfileInfo();
            }
        });

        recordPanel = findViewById(R.id.record_panel);
        recordTimeText = (TextView) findViewById(R.id.recording_time_text);
        slideText = findViewById(R.id.slideText);
        final TextView textView = (TextView) findViewById(R.id.slideToCancelTextView);
        textView.setText(getResources().getText(R.string.slide_to_cancel));

        btnSend = (ImageButton) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(btnSendListener);

        ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        btnAudioSend = (ImageButton) findViewById(R.id.btnAudioSend);
        btnAudioSend.setOnTouchListener(touchListener);

        updateTalkDetail();

        // The emoji fragment is attached once and its frame hidden; showHideEmoticons only toggles
        // the frame's visibility afterwards.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.emojicons, EmojiconsFragment.newInstance(false))
                .commit();

        frameEmoji.setVisibility(View.GONE);
        LocalBroadcastManager.getInstance(this).registerReceiver(banned, new IntentFilter("APP_BANNED"));

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);

        mAuth = FirebaseAuth.getInstance();
        // Called when added in onStart and on each sign-in change. A signed-in user with no
        // messages loaded triggers load, so returning to the screen does not reload; a sign-out
        // sends the user to MainActivity and closes this screen.
        mAuthListener = new FirebaseAuth.AuthStateListener() {

            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
                    if (getAdapter().getMessages() == null || getAdapter().getMessages().size() == 0) {
                        load();
                    }
                } else {
                    Log.d(TAG, "onAuthStateChanged:signed_out");
                    startActivity(new Intent(ChatActivity.this, MainActivity.class));
                    finish();
                }
            }
        };

        new VerifyAds().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        drawBackground();
        // For an existing talk the input is set up for blocked or unblocked state; for a nova talk
        // the peer's user detail is fetched and copied into the talk before the toolbar is
        // redrawn.
        if (!isNova()) {
            checkTalkStatus();
        } else {

            //Update user
            UserController.getInstance().find(getTalk().getIdProfile(), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot != null) {
                        UserDetail detail = dataSnapshot.getValue(UserDetail.class);
                        if (ChatActivity.this.talk != null && detail != null) {
                            // Writes to the talk are made under its monitor, the same one
                            // textFieldChange locks through getTalk().
                            synchronized (ChatActivity.this.talk) {
                                ChatActivity.this.talk.setAge(detail.age);
                                ChatActivity.this.talk.setGender(detail.gender);
                                ChatActivity.this.talk.setNick(detail.nick);
                                ChatActivity.this.talk.setImageProfile(detail.imgProfile);
                                ChatActivity.this.talk.setImageProfileThumb(detail.imgProfileThumb);
                            }

                            Talk talkChat = new Talk();
                            talkChat.id = ChatActivity.this.talk.getIdProfile();
                            talkChat.age = detail.age;
                            talkChat.gender = detail.gender;
                            talkChat.imageProfile = detail.imgProfile;
                            talkChat.imageProfileThumb = detail.imgProfileThumb;
                            talkChat.nick = detail.nick;

                            // The stored talk record is updated only when TalkController already
                            // has a talk with this profile.
                            if (TalkController.getInstance().talkingTo(ChatActivity.this.talk.getIdProfile())) {
                                TalkController.getInstance().updateDetail(talkChat);
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateTalkDetail();
                                }
                            });
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Uses request code 103, the one verifyPermissions requests storage with, so the list is
     * redrawn after those permissions are granted.
     */
    @AfterPermissionGranted(103)
    public void refresh() {

        adapter.notifyDataSetChanged();
    }

    /**
     * The timer's first tick comes after one second and repeats each second. startRecording may
     * only request permissions, in which case no recorder exists and the clock runs with nothing
     * recorded.
     */
    private void startRecord() {

        startTime = SystemClock.uptimeMillis();
        timerRecord = new Timer();
        TimerTask myTimerTask = new MyTimerTask();

        startRecording();
        timerRecord.schedule(myTimerTask, 1000, 1000);
        vibrate();
    }

    /**
     * Stops the recorder first so the file is complete before MediaPlayer reads its duration. Work
     * happens only while the record panel is visible, so after a slide cancel hides it the later
     * ACTION_UP reaches here and does nothing.
     */
    private void stopRecord(boolean send) {

        stopRecording();
        if (recordPanel.getVisibility() == View.VISIBLE) {
            if (!send) {
                try {
                    MediaPlayer mp = new MediaPlayer();
                    mp.setDataSource(mFileName);
                    mp.prepare();
                    int duration = mp.getDuration(); //in millis
                    mp.release();

                    // Recordings of one second or less are dropped; an 800 ms tap sends nothing.
                    // Both the label and setSeconds receive the duration in milliseconds.
                    if (duration > 1000) {

                        MessageTypeAudio audio = new MessageTypeAudio(AppUtils.getDateFromSeconds(duration), true);
                        audio.setUrl(mFileName);
                        audio.setDateSent(new Date());
                        audio.setType(MessageType.AUDIO);
                        audio.setSeconds(duration); // duration in millis
                        audio.setFailed(false);
                        audio.setProgress(0);
                        audio.setStarted(false);
                        audio.setIdProfile(getTalk().getIdProfile());
                        audio.setIdDeviceFrom(AppUtils.defaultRandomString());

                        MessageController.getInstance().send(audio, getTalk());
                        msgController.sendNotification(getTalk(), presence);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }

            recordPanel.setVisibility(View.GONE);
            if (timerRecord != null) {
                timerRecord.cancel();
            }

            // The reset vibration fires only if the timer ticked at least once, so a recording
            // under one second ends without it.
            if (!recordTimeText.getText().toString().equals("00:00")) {
                recordTimeText.setText("00:00");
                vibrate();
            }
        }
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Runs on the Timer's thread every second and posts the mm:ss text to the UI thread. For
     * 75,000 ms the minutes are 1 - 0 = 1 and the seconds 75 - 60 = 15, giving "01:15".
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
                updatedTime = timeSwapBuff + timeInMilliseconds;

                final String hms = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(updatedTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(updatedTime)),
                        TimeUnit.MILLISECONDS.toSeconds(updatedTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(updatedTime)));

                long lastsec = TimeUnit.MILLISECONDS.toSeconds(updatedTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(updatedTime));
                Log.d(TAG, lastsec + " hms " + hms);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (recordTimeText != null) {
                                recordTimeText.setText(hms);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            } catch (Exception e) {

                // Errors from the tick are reported to Firebase Crash rather than thrown on the
                // Timer thread.
                FirebaseCrash.report(e);
            }
        }
    }

    /**
     * Needs microphone and both storage permissions; if any is missing it only requests them with
     * RC_PERMS_MIC and leaves mRecorder null.
     */
    private void startRecording() {

        try {

            String perm0 = Manifest.permission.RECORD_AUDIO;
            String perm1 = Manifest.permission.READ_EXTERNAL_STORAGE;
            String perm2 = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (!EasyPermissions.hasPermissions(this, perm0, perm1, perm2)) {
                EasyPermissions.requestPermissions(this, getString(R.string.permission_read_write_storage), RC_PERMS_MIC, perm0, perm1, perm2);
            } else {

                // The file goes in an "audios" folder on external storage when it is writable,
                // otherwise in the app's internal files directory.
                if (StorageUtils.isExternalStorageWritable()) {

                    File path = new File(Environment.getExternalStorageDirectory(), "audios");
                    path.mkdirs();
                    mFileName = path.getAbsolutePath() + "/audiorecord.3gpp";
                } else {

                    File path = new File(MyApplication.getAppContext().getFilesDir().getAbsolutePath(), "audios");
                    path.mkdirs();

                    mFileName = path.getAbsolutePath() + "/audiorecord.3gpp";
                }

                // Any earlier recording at the same path is deleted before the new one is written.
                File verify = new File(mFileName);
                if (verify.exists()) {
                    verify.delete();
                }

                // MediaRecorder needs this order: audio source, then output format, then output
                // file and encoder, then prepare before start.
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mRecorder.setOutputFile(mFileName);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                mRecorder.setAudioChannels(1);
                mRecorder.setAudioSamplingRate(16000);
                mRecorder.setAudioEncodingBitRate(8);
                mRecorder.setMaxDuration(300000); // 5 min

                mRecorder.prepare();
                mRecorder.start();
                Log.d(TAG, "gravando");
            }
        } catch (Exception e) {

            FirebaseCrash.report(e);
            Log.e(TAG, "prepare() failed", e);
        }
    }

    /**
     * Does nothing when no recorder exists, so onPause, onBackPressed and stopRecord can each call
     * it; errors from stop are ignored.
     */
    private void stopRecording() {

        if (mRecorder != null) {
            try {

                Log.d(TAG, "stopRecording");
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;
            } catch (Exception e) {

            }
        }
    }

    /**
     * Gives a 200 ms vibration at the start of a recording and when the timer display is reset.
     */
    private void vibrate() {
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds up without any density scaling, so dp(30) yields 30 pixels.
     */
    public static int dp(float value) {
        return (int) Math.ceil(1 * value);
    }

    /**
     * Toggles one position and shows the selection count as the ActionMode title; when the count
     * drops to zero the mode is finished and the selection state reset.
     */
    private void myToggleSelection(int idx) {

        adapter.toggleSelection(idx);
        String title = String.valueOf(adapter.getSelectedItemCount());
        actionMode.setTitle(title);
        if (adapter.getSelectedItemCount() == 0) {
            actionMode.finish();
            actionMode = null;
            ON_ACTION_MODE = false;
            adapter.clearSelections();
        }
    }

    /**
     * Mirrors whether the selection ActionMode is active; it is public static so code outside this
     * activity can read it.
     */
    public static boolean ON_ACTION_MODE = false;

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.chat_action, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.copy:
                // Only TEXT messages are copied, each as "[nick] : text", using the current user's
                // nick for own messages and the peer's otherwise. Selecting text messages at
                // positions 2 and 5 yields "[A] : hi\r\n[B] : yo". The toast count includes any
                // non-text items selected.
                List<Integer> selected = adapter.getSelectedItems();
                if (selected.size() > 0) {

                    StringBuilder chats = new StringBuilder();
                    for (int i = 0; i < selected.size(); i++) {

                        MessageChat msg = adapter.getMessages().get(selected.get(i));
                        if (msg.getType().equals(MessageType.TEXT)) {

                            if (msg.isMine()) {
                                chats.append("[").append(UserController.getInstance().getUser().userDetail.nick).
                                        append("] : ").append(msg.getMessage());
                            } else {
                                chats.append("[").append(getTalk().getNick()).
                                        append("] : ").append(msg.getMessage());
                            }
                            if (i < selected.size() - 1) {
                                chats.append("\r\n");
                            }
                        }
                    }

                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", chats.toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getApplicationContext(), selected.size() + " " +
                            getResources().getText(R.string.copied), Toast.LENGTH_SHORT).show();
                }

                mode.finish();
                return true;

            case R.id.delete:
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.delete_selected_messages)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The selected messages are collected before any deletion, because
                                // removeMessage rebuilds the list and would shift the remaining
                                // positions.
                                List<Integer> selected = getAdapter().getSelectedItems();
                                List<MessageChat> msgs = new ArrayList<MessageChat>();
                                for (int i = selected.size() - 1; i >= 0; i--) {
                                    MessageChat msg = getAdapter().getMessages().get(selected.get(i));
                                    msgs.add(msg);
                                }

                                for (MessageChat m : msgs) {

                                    // Each message is deleted through the controller and then
                                    // removed from the local list by its idDeviceFrom.
                                    MessageController.getInstance().delete(m);
                                    removeMessage(m);
                                }

                                ON_ACTION_MODE = false;
                                actionMode.finish();
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ON_ACTION_MODE = false;
                        actionMode.finish();
                    }
                }).show();

                return true;
            default:
                return false;
        }
    }

    /**
     * Runs however the mode ends, so the flag, the reference and the selection are always cleared
     * together.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        ON_ACTION_MODE = false;
        actionMode = null;
        adapter.clearSelections();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        // The detector sees every touch, but returning false leaves scrolling and clicks to the
        // RecyclerView.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    private class RecyclerViewDemoOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * A single tap toggles selection only while the ActionMode is active; otherwise it passes
         * through.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            View view = list.findChildViewUnder(
                    e.getX(),
                    e.getY());

            int idx = list.getChildAdapterPosition(view);
            if (actionMode != null) {

                myToggleSelection(idx);
                return true;
            }

            return super.onSingleTapConfirmed(e);
        }

        /**
         * A long press starts the ActionMode only when none is active and selects the pressed
         * message.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            View view = list.findChildViewUnder(
                    e.getX(),
                    e.getY());

            if (actionMode == null) {
                actionMode = startSupportActionMode(ChatActivity.this);
                ON_ACTION_MODE = true;
                int idx = list.getChildAdapterPosition(view);
                myToggleSelection(idx);
                super.onLongPress(e);
            }
        }
    }

    /**
     * Requests storage permissions, with the code refresh() is annotated for, only if they are
     * missing and the list holds at least one image or audio message. It stops at the first such
     * message, so one request is made, and it returns false when a request was made.
     */
    private boolean verifyPermissions() {

        boolean result = true;
        List<MessageChat> list = adapter.getMessages();

        if (list != null) {

            String perm0 = Manifest.permission.READ_EXTERNAL_STORAGE;
            String perm1 = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            if (!EasyPermissions.hasPermissions(this, perm0, perm1)) {

                outerloop:
                for (MessageChat m : list) {

                    if (m instanceof MessageTypeImage || m instanceof MessageTypeAudio) {

                        EasyPermissions.requestPermissions(this, getResources().getString(R.string.permission_read_write_storage), 103, perm0, perm1);
                        result = false;
                        break outerloop;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Reads the stored messages for this profile on a pool thread, marks the user online and
     * registers the listeners. The UI step then redraws, scrolls to the bottom and checks storage
     * permissions for media messages.
     */
    private void load() {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                List<MessageChat> list = msgController.list(getTalk().getIdProfile());
                getAdapter().setMessages(AppUtils.divideMessageByDate(list, false));
                PresenceController.getInstance().changeOnline(true);
                TypingController.getInstance().addListener(typingListener);
                MessageController.getInstance().addListener(messageListener);
                TalkController.getInstance().addListener(talkListener);
                PresenceController.getInstance().broadcastUserDetail(getTalk().getIdProfile(), presenceListener);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdapter().notifyDataSetChanged();
                        scrollMyListViewToBottomSmooth();
                        verifyPermissions();
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Holds the adapter list's monitor while searching it, matching on idDeviceFrom only for
     * messages of the open talk; a message without one is never removed. The list is rebuilt by
     * divideMessageByDate and fully redrawn.
     */
    public void removeMessage(MessageChat msg) {

        synchronized (getAdapter().getMessages()) {
            if (msg.getIdProfile().equals(getTalk().getIdProfile())) {

                MessageChat delete = null;
                for (MessageChat m : getAdapter().getMessages()) {
                    if (m.getIdDeviceFrom() != null && msg.getIdDeviceFrom() != null) {

                        if (m.getIdDeviceFrom().equals(msg.getIdDeviceFrom())) {

                            delete = m;
                            break;
                        }
                    }
                }

                if (delete != null) {

                    getAdapter().getMessages().remove(delete);
                    getAdapter().setMessages(AppUtils.divideMessageByDate(getAdapter().getMessages(), false));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            getAdapter().notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Delayed by 100 ms so the scroll runs after a preceding notify has been laid out.
     */
    public void scrollMyListViewToBottomSmooth() {

        getList().postDelayed(new Runnable() {
            @Override
            public void run() {
                getList().smoothScrollToPosition(getAdapter().getMessages().size());
            }
        }, 100);
    }

    /**
     * For a blocked profile the upload item is hidden and only unblock is offered;
     * invalidateOptionsMenu after block or unblock brings this back into play.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean blocked = BlockProfileController.getInstance().verifyBlocked(getTalk().getIdProfile());

        if (blocked) {
            menu.findItem(R.id.action_upload).setVisible(false);
        }

        menu.findItem(R.id.action_block).setVisible(!blocked);
        menu.findItem(R.id.action_unblock).setVisible(blocked);

        return super.onPrepareOptionsMenu(menu);
    }

    private void openProfileInfo() {

        if (getTalk() != null) {
            BaseDialog alert = new DialogProfile(ChatActivity.this, null, getTalk());
            alert.onCreateDialog();
        }
    }

    /**
     * Reads the "bg" setting: "default" or "" draws the bundled image, "none" clears it, and any
     * other value is loaded as an image URI. A load error shows a toast and resets the setting to
     * "" so the next draw uses the default.
     */
    private void drawBackground() {

        String bg = ConfigController.getInstance().getConfig("bg");

        ImageView imageView = (ImageView) findViewById(R.id.backImg);
        if (bg.equalsIgnoreCase("default") || bg.equalsIgnoreCase("")) {

            PicassoBigCache.getInstance().getPicassoBigCache().load(R.drawable.background_hd).centerCrop().fit().into(imageView);
        } else if (bg.equalsIgnoreCase("none")) {

            imageView.setImageDrawable(null);
        } else {

            PicassoBigCache.getInstance().getPicassoBigCache().load(bg).centerCrop().fit().into(imageView, new com.squareup.picasso.Callback() {

                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {

                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.error), Toast.LENGTH_SHORT).show();
                    ConfigController.getInstance().insert("bg", "");
                }
            });
        }
    }

    /**
     * Does nothing for a blocked profile. Otherwise it swaps between the emoji panel and the soft
     * keyboard, changes the button icon to match, and refocuses the input.
     */
    private void showHideEmoticons() {

        if (!BlockProfileController.getInstance().verifyBlocked(getTalk().getIdProfile())) {

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (!showEmoticon) {
                btnEmoji.setImageResource(R.drawable.ic_keyboard_black_24dp);
                showEmoticon = true;
                imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                frameEmoji.setVisibility(View.VISIBLE);
            } else {
                btnEmoji.setImageResource(R.drawable.ic_mood_black_24dp);
                showEmoticon = false;
                frameEmoji.setVisibility(View.GONE);
                imm.showSoftInput(text, 0);
            }

            scrollMyListViewToBottomSmooth();
            text.requestFocus();
        }
    }

    /**
     * Posts its work to the UI thread, so listener callbacks can call it from any thread. An empty
     * thumbnail shows the default avatar; a failed load removes that URL from the Picasso cache so
     * the next attempt fetches it again.
     */
    public void updateTalkDetail() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (getTalk() != null) {

                    if (!AppUtils.isEmpty(getTalk().getImageProfileThumb())) {
                        PicassoBigCache.getInstance().getPicassoBigCache().load(getTalk().getImageProfileThumb()).transform(RoundImageTransformation
                                .getInstance()).placeholder(R.drawable.default_avatar_round).fit().error(R.drawable.default_avatar_round)
                                .into(getChatToolbarImg(), new com.squareup.picasso.Callback() {

                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {

                                        PicassoBigCache.getInstance().getPicassoBigCache().invalidate(getTalk().getImageProfileThumb());
                                    }
                                });
                    } else {
                        PicassoBigCache.getInstance().getPicassoBigCache().load(R.drawable.default_avatar_round).into(getChatToolbarImg());
                    }

                    getChatToolbarTitle().setText(getTalk().getNick());
                }
            }
        });
    }

    /**
     * The background is redrawn shortly after a rotation so centerCrop and fit use the view's new
     * size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawBackground();
            }
        }, 100);
    }

    /**
     * Blocked: both send buttons are hidden and the input is disabled and shows the blocked
     * notice. Unblocked: the text is cleared while the field is still disabled, so textFieldChange
     * keeps typing false, then the audio button is shown and the field enabled.
     */
    public void checkTalkStatus() {

        if (BlockProfileController.getInstance().verifyBlocked(getTalk().getIdProfile())) {
            btnAudioSend.setVisibility(View.GONE);
            btnSend.setVisibility(View.GONE);
            text.setEnabled(false);
            text.setText(getResources().getText(R.string.blocked_message));
        } else {
            text.setText("");
            btnAudioSend.setVisibility(View.VISIBLE);
            text.setEnabled(true);
        }
    }

    /**
     * The first back press only closes an open emoji panel. Otherwise the presence listener is
     * detached and audio playback and recording stop before leaving.
     */
    @Override
    public void onBackPressed() {

        if (showEmoticon) {
            showHideEmoticons();
        } else {
            PresenceController.getInstance().removeBroadcastUserDetail(getTalk().getIdProfile(), presenceListener);
            adapter.stopPlaying();
            stopRecording();
            // Opened from a notification, back goes to MainActivity with CLEAR_TOP instead of the
            // normal back behaviour.
            if (getIntent().getExtras().getBoolean("from_notification", false)) {
                Intent i = new Intent(this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.chat, menu);
        return true;
    }

    /**
     * Scrolls down when the talk has unread messages, marks the talk read unless it is nova,
     * clears the message notification and reports the user online again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        running = true;
        if (getTalk().getNews() > 0) {
            scrollMyListViewToBottomSmooth();
        }

        if (!isNova() && getTalk() != null) {
            talkController.markRead(getTalk().getIdProfile());
        }

        NotificationChat.removeMessageNotification();

        PresenceController.getInstance().changeOnline(true);
    }

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    /**
     * Adding the listener triggers its callback with the current user, which is how load first
     * runs.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mAuth.addAuthStateListener(mAuthListener);
    }

    /**
     * Leaving the screen marks the user offline and stops playback and recording; a recording in
     * progress is discarded rather than sent.
     */
    @Override
    protected void onPause() {

        running = false;
        PresenceController.getInstance().changeOnline(false);
        adapter.stopPlaying();
        stopRecording();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    /**
     * Undoes every registration made in load and onCreate, and resets CHAT_OPENED_ID so a late
     * presence callback detaches itself.
     */
    @Override
    protected void onDestroy() {

        TypingController.getInstance().removeListener(typingListener);
        PresenceController.getInstance().removeBroadcastUserDetail(getTalk().getIdProfile(), presenceListener);
        MessageController.getInstance().removeListener(messageListener);
        TalkController.getInstance().removeListener(talkListener);

        CHAT_OPENED_ID = "";
        LocalBroadcastManager.getInstance(this).unregisterReceiver(banned);
        super.onDestroy();
    }

    /**
     * Starts from handled = true, so every listed item counts as handled and only unknown ids fall
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // nothing to do for settings
        } else if (id == R.id.action_bg) {

            Bundle bundle = new Bundle();
            bundle.putString("id", "action_bg");
            FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("change_background", bundle);
            openMenuBackground();
        } else if (id == R.id.action_info) {

            Bundle bundle = new Bundle();
            bundle.putString("id", "action_info");
            FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("open_profile_info", bundle);
            openProfileInfo();
        } else if (id == R.id.action_clean) {

            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.clean_messages_confirm)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            Bundle bundle = new Bundle();
                            bundle.putString("id", "action_clean");
                            FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("clean_messages", bundle);

                            // Clears the stored chat through the controller, then empties the list
                            // in memory and redraws it.
                            msgController.cleanChat(getTalk().getIdProfile());
                            getAdapter().getMessages().clear();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getAdapter().notifyDataSetChanged();
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.no, null).show();
        } else if (id == R.id.action_report) {

            ReportProfileDialog dialogReport = new ReportProfileDialog(ChatActivity.this, null, new CallbackDialog() {

                @Override
                public void done(final Object[] result) {

                    // The report dialog returns the chosen reason as an Integer in result[0].
                    final int reason = (int) result[0];

                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {

                            ReportProfile reportProfile = new ReportProfile();
                            reportProfile.id = getTalk().getIdProfile();
                            reportProfile.reason = reason;
                            ReportProfileController.getInstance().add(reportProfile);

                            Bundle bundle = new Bundle();
                            bundle.putString("id", "action_report");
                            bundle.putString("reason", String.valueOf(reason));
                            FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("report_profile", bundle);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {

                            Toast.makeText(ChatActivity.this, R.string.profile_reported, Toast.LENGTH_SHORT).show();
                            super.onPostExecute(aVoid);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            dialogReport.onCreateDialog();
        } else if (id == R.id.action_exit) {

            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.delete_chat_confirm)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            Bundle bundle = new Bundle();
                            bundle.putString("id", "action_delete");
                            FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("delete_chat", bundle);

                            Toast.makeText(ChatActivity.this, R.string.deleted, Toast.LENGTH_SHORT).show();
                            // Deletes the talk and then leaves the screen through the normal back
                            // handling.
                            talkController.delete(getTalk());
                            onBackPressed();
                        }
                    })
                    .setNegativeButton(R.string.no, null).show();
        } else if (android.R.id.home == id) {
            onBackPressed();
            handled = Boolean.TRUE;
        } else if (R.id.action_block == id) {
            BlockProfileDialog dialogReport = new BlockProfileDialog(ChatActivity.this, null, new CallbackDialog() {

                @Override
                public void done(Object[] result) {

                    final int reason = (int) result[0];
                    // A reason of 0 blocks without reporting. For any other value a report is sent
                    // as well; choosing 2 sends reason 1, while the analytics event logs the
                    // unshifted 2.
                    if (reason > 0) {

                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {

                                int sendReason = reason - 1; // dialog options are shifted by one
                                ReportProfile reportProfile = new ReportProfile();
                                reportProfile.id = getTalk().getIdProfile();
                                reportProfile.reason = sendReason;
                                ReportProfileController.getInstance().add(reportProfile);

                                Bundle bundle = new Bundle();
                                bundle.putString("id", "action_block");
                                bundle.putString("reason", String.valueOf(reason));
                                FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("report_profile", bundle);

                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("id", "action_block");
                    FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("block", bundle);

                    // The profile is blocked whatever the reason, then the menu and input are
                    // switched to the blocked state.
                    BlockProfileController.getInstance().add(getTalk());
                    Toast.makeText(getApplicationContext(), R.string.blocked_message, Toast.LENGTH_SHORT).show();

                    invalidateOptionsMenu();
                    checkTalkStatus();
                }
            });
            dialogReport.onCreateDialog();
            handled = Boolean.TRUE;
        } else if (R.id.action_unblock == id) {

            Bundle bundle = new Bundle();
            bundle.putString("id", "action_unblock");
            FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("unblock", bundle);

            BlockProfileController.getInstance().remove(getTalk().getIdProfile());
            Toast.makeText(getApplicationContext(), R.string.unblocked_message, Toast.LENGTH_SHORT).show();
            invalidateOptionsMenu();
            checkTalkStatus();
            handled = Boolean.TRUE;
        } else if (id == R.id.action_upload) {

            openMenuUpload();
            handled = Boolean.TRUE;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Needs both storage permissions and the camera; after a grant EasyPermissions calls it again.
     * A blocked profile gets only the analytics event and no picker.
     */
    @AfterPermissionGranted(RC_STORAGE_PERMS_UPLOAD)
    private void openMenuUpload() {

        String perm0 = Manifest.permission.READ_EXTERNAL_STORAGE;
        String perm1 = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String perm2 = Manifest.permission.CAMERA;
        if (!EasyPermissions.hasPermissions(this, perm0, perm1, perm2)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_read_write_storage), RC_STORAGE_PERMS_UPLOAD, perm0, perm1, perm2);
        } else {

            Bundle bundle = new Bundle();
            bundle.putString("id", "action_upload");
            FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("upload_image", bundle);

            if (!BlockProfileController.getInstance().verifyBlocked(getTalk().getIdProfile())) {

                Intent external = AppUtils.openImageUploadIntent(MyApplication.getAppContext().getResources().
                        getString(R.string.send_image));
                startActivityForResult(external, AppConstants.REQUEST_IMAGE_UPLOAD);
            }
        }
    }

    /**
     * Offers three choices whose positions map to which: 0 opens an image picker, 1 stores
     * "default" and 2 stores "none". drawBackground runs at once in every case; a picked image is
     * applied later in onActivityResult.
     */
    @AfterPermissionGranted(RC_STORAGE_PERMS_BACKGROUND)
    private void openMenuBackground() {

        String perm0 = Manifest.permission.READ_EXTERNAL_STORAGE;
        String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (!EasyPermissions.hasPermissions(this, perm0, perm)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_read_write_storage), RC_STORAGE_PERMS_BACKGROUND, perm0, perm);
        } else {

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item);

            arrayAdapter.add(getResources().getString(R.string.change_background_choose));
            arrayAdapter.add(getResources().getString(R.string.change_background_default));
            arrayAdapter.add(getResources().getString(R.string.change_background_no_wallpaper));

            builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {

                        case 0:
                            // Below API 19 a GET_CONTENT chooser is used; from 19 on the document
                            // picker is opened with OPENABLE content.
                            if (Build.VERSION.SDK_INT < 19) {
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(Intent.createChooser(intent, getResources().getText(R.string.change_background_title)), AppConstants.REQUEST_CHANGE_BACKGROUND);
                            } else {

                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setType("image/*");
                                startActivityForResult(intent, AppConstants.REQUEST_CHANGE_BACKGROUND);
                            }

                            break;

                        case 1:
                            ConfigController.getInstance().insert("bg", "default");
                            break;
                        case 2:
                            ConfigController.getInstance().insert("bg", "none");
                            break;
                    }

                    drawBackground();
                }
            });

            builderSingle.setCancelable(true);
            builderSingle.show();
        }
    }

    /**
     * Accepts both RESULT_OK and the custom upload result. Image upload takes two steps: the
     * picker or camera result goes to SendImageActivity, whose own result carries the path to
     * upload.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK || resultCode == AppConstants.REQUEST_IMAGE_UPLOAD_OK) {

            if (requestCode == AppConstants.REQUEST_IMAGE_UPLOAD) {
                if (resultCode == AppConstants.REQUEST_IMAGE_UPLOAD_OK) {

                    String path = data.getStringExtra("http://192.168.25.10:8080/randochat-websocket/upload");
                    uploadImage(path, null);
                } else {

                    Bundle extra = new Bundle();
                    // With no returned data, as with a camera capture, the capture output URI is
                    // sent on instead.
                    if (data == null || data.getData() == null) {

                        extra.putString("image_v2/", AppUtils.getCaptureImageOutputUri().toString());
                    } else {
                        extra.putString("image_v2/", data.getData().toString());
                    }

                    Intent crop = new Intent(this, SendImageActivity.class);
                    crop.putExtras(extra);
                    startActivityForResult(crop, AppConstants.REQUEST_IMAGE_UPLOAD);
                }
            } else if (requestCode == AppConstants.REQUEST_CHANGE_BACKGROUND && data != null) {
                // The picked image's URI string becomes the stored background, which
                // drawBackground loads through Picasso.
                String path = data.getDataString();
                ConfigController.getInstance().insert("bg", path);
                drawBackground();
            }
        }
    }

    /**
     * A null msg starts a new image message. The notification is sent right after the task starts,
     * without waiting for the upload.
     */
    private void uploadImage(String path, MessageTypeImage msg) {

        UploadImageMessageTask asyncTask = new UploadImageMessageTask(getTalk(), path, msg);
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        msgController.sendNotification(getTalk(), presence);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {

        // Emoji input and backspace are applied to the message field through the library's
        // helpers.
        EmojiconsFragment.input(text, emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {

        EmojiconsFragment.backspace(text);
    }

    public RecyclerView getList() {
        return list;
    }

    public void setList(RecyclerView list) {
        this.list = list;
    }

    public void setTalk(TalkChat talk) {
        this.talk = talk;
    }

    public TalkChat getTalk() {
        return talk;
    }

    public boolean isNova() {
        return nova;
    }

    public void setNova(boolean nova) {
        this.nova = nova;
    }

    public TextView getChatToolbarTitle() {
        return chatToolbarTitle;
    }

    public void setChatToolbarTitle(TextView chatToolbarTitle) {
        this.chatToolbarTitle = chatToolbarTitle;
    }

    public TextView getChatToolbarSubTitle() {
        return chatToolbarSubTitle;
    }

    public void setChatToolbarSubTitle(TextView chatToolbarSubTitle) {
        this.chatToolbarSubTitle = chatToolbarSubTitle;
    }

    public ImageView getChatToolbarImg() {
        return chatToolbarImg;
    }

    public void setChatToolbarImg(ImageView chatToolbarImg) {
        this.chatToolbarImg = chatToolbarImg;
    }

    public String getLastSubTitle() {
        return lastSubTitle;
    }

    public void setLastSubTitle(String lastSubTitle) {
        this.lastSubTitle = lastSubTitle;
    }

    public MessageRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(MessageRecyclerViewAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Counts each opening of the chat and decides whether to show a full-screen ad.
     */
    protected class VerifyAds extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            ConfigController.getInstance().incrementCountAds();
            boolean showAds = false;

            long total = ConfigController.getInstance().getCountAds();
            // For users other than gender "M" the ad shows when the count divides evenly by
            // "search_count_man"; for "M" that result is replaced by the test against
            // "search_count_girl". With a count of 6, man 3 and girl 4, others see an ad and "M"
            // does not.
            if ((total % mFirebaseRemoteConfig.getLong("search_count_man") == 0)) {
                showAds = true;
            }

            User me = UserController.getInstance().getUser();
            if (me.userDetail.gender.equals("M")) {
                if (total % mFirebaseRemoteConfig.getLong("search_count_girl") == 0) {
                    showAds = true;
                } else {
                    showAds = false;
                }
            }

            return showAds;
        }

        @Override
        protected void onPostExecute(Boolean showAds) {

            if (showAds) {

                // The counter is reset only when an ad actually loads and is shown, so a failed
                // load lets the count keep growing.
                final InterstitialAd interstitial = new InterstitialAd(ChatActivity.this);
                interstitial.setAdUnitId(mFirebaseRemoteConfig.getString("ad_unit_id_full_screen"));
                interstitial.loadAd(AppUtils.getAdRequest());
                interstitial.setAdListener(new AdListener() {
                    public void onAdLoaded() {
                        if (interstitial.isLoaded()) {

                            runOnUiThread(new Runnable() {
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
