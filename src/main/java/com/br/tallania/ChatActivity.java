/*
 * Runs the one-to-one chat screen for the conversation passed in the launching intent. It loads
 * that conversation's stored messages into a date-grouped list and sends text, press-and-hold
 * audio and images. It keeps the list, title bar and input controls current from EventBus events.
 * The talk object and the adapter's message list are the shared state that most handlers read and
 * rewrite, and each rewrite is followed by an adapter notification. EventBus registration in
 * onCreate pairs with unregistration in onDestroy, and the presence topic subscribed during
 * loading is dropped on back press and on destroy.
 */
package com.br.tallania;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.provider.MediaStore;
import android.support.annotation.NonNull;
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

import com.br.tallania.controller.BlockProfileController;
import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.MessageController;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.controller.ReportProfileController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.TypingController;
import com.br.tallania.controller.UserController;
import com.pelnono.chat.app.dialog.BaseDialog;
import com.br.tallania.dialog.BlockProfileDialog;
import com.pelnono.chat.app.dialog.CallbackDialog;
import com.br.tallania.dialog.DialogProfile;
import com.br.tallania.dialog.ReportProfileDialog;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.MessageLoadMore;
import com.br.tallania.entity.MessageSeparator;
import com.br.tallania.entity.MessageTypeAudio;
import com.br.tallania.entity.MessageTypeImage;
import com.br.tallania.entity.Presence;
import com.br.tallania.entity.ReportProfile;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.User;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.events.BannedEvent;
import com.br.tallania.events.MessageAddedEvent;
import com.br.tallania.events.MessageDeletedEvent;
import com.br.tallania.events.MessageUpdatedEvent;
import com.br.tallania.events.TalkUpdatedEvent;
import com.br.tallania.events.TypingEvent;
import com.br.tallania.service.MQConnectionService;
import com.br.tallania.task.UploadImageMessageTask;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.NotificationChat;
import com.br.tallania.util.PicassoBigCache;
import com.br.tallania.util.RoundImageTransformation;
import com.br.tallania.util.SerialUtils;
import com.br.tallania.util.StorageUtils;
import com.br.tallania.widget.adapter.MessageRecyclerViewAdapter;
import com.br.tallania.widget.ui.ViewProxy;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import io.github.rockerhieu.emojicon.EmojiconEditText;
import io.github.rockerhieu.emojicon.EmojiconGridFragment;
import io.github.rockerhieu.emojicon.EmojiconsFragment;
import io.github.rockerhieu.emojicon.emoji.Emojicon;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Serves as its own click, list-touch, action-mode, emoji-panel and permission callback, so many
 * methods below are framework entry points rather than calls made from this class.
 */
public class ChatActivity extends AppCompatActivity implements View.OnClickListener, RecyclerView.OnItemTouchListener, ActionMode.Callback, EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener, EasyPermissions.PermissionCallbacks {

    private static final int RC_STORAGE_PERMS_BACKGROUND = 101;
    private static final int RC_STORAGE_PERMS_UPLOAD = 102;
    private static final int RC_PERMS_MIC = 104;
    private static final int RC_STORAGE_PERMS_UPLOAD_CAMERA = 105;


    public static final String TAG = "ChatActivity";
    /**
     * Public static, so it is readable app-wide: holds the profile id of the open conversation and
     * is reset to empty in onDestroy.
     */
    public static String CHAT_OPENED_ID = "";
    /**
     * True between onResume and onPause of this screen.
     */
    public static boolean running = false;
    /**
     * True while message selection mode is active; set on long press and cleared whenever the mode
     * ends or is cancelled.
     */
    public static boolean ON_ACTION_MODE = false;

    private RecyclerView list = null;
    private TalkChat talk = null;
    /**
     * True when the intent marked the conversation as new; while set, onCreate skips the block
     * check and onResume skips marking the chat read, and the first sent text message clears it.
     */
    private boolean nova;
    /**
     * True while the emoji panel is shown in place of the keyboard; only showHideEmoticons flips
     * it, and back press or a tap in the text field closes the panel first.
     */
    private boolean showEmoticon;

    private MessageRecyclerViewAdapter adapter = null;
    private TextView chatToolbarTitle;
    private TextView chatToolbarSubTitle;
    private ImageView chatToolbarImg;
    /**
     * Presence text (online or last seen) last shown under the title, restored when the contact
     * stops typing; empty means the subtitle is hidden.
     */
    private String lastSubTitle = "";

    /**
     * True while the enabled input holds non-blank text; it gates sending, blocks press-to-record,
     * and decides which of the send and microphone buttons is visible.
     */
    private boolean typing;
    private EmojiconEditText text;

    private ImageButton btnSend;
    private ImageButton btnAudioSend;
    private ImageButton btnEmoji;
    private ImageButton btnCamera;

    private FrameLayout frameEmoji;
    /**
     * Typing state last reported to the contact, so a typing notice is sent only when the state
     * actually flips.
     */
    private boolean lastTypingStatus;
    /**
     * Non-null while selection mode runs; single taps then toggle rows instead of reaching them.
     */
    private ActionMode actionMode;

    private TalkController talkController;
    private MessageController msgController;
    private GestureDetectorCompat gestureDetector;

    /**
     * X position where the slide-to-cancel drag began to be tracked, or -1 when no drag is
     * tracked.
     */
    private float startedDraggingX = -1;
    /**
     * Leftward distance in pixels that fully fades the slide hint; recomputed from the record
     * panel width when tracking starts and kept above 0 and at most 80.
     */
    private float distCanMove = dp(80);
    private View recordPanel;
    private View slideText;
    private TextView recordTimeText;

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Non-null only during a recording session; startRecord will not begin another while it is
     * set.
     */
    private Timer timerRecord;
    /**
     * Values for the recording time label: startTime is the uptime at start, and each tick shows
     * elapsed time plus timeSwapBuff, so the label runs one second ahead; 2500 ms after start it
     * is formatted from 3500 ms.
     */
    private long startTime = 0L;
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 1000L;
    long updatedTime = 0L;

    /**
     * The active recorder and the path it writes to; mFileName keeps the last path after the
     * recorder is released so stopRecord can measure and delete the file.
     */
    private MediaRecorder mRecorder = null;
    private String mFileName = null;
    /**
     * Set when load begins and not cleared in this class, so each activity instance loads its
     * messages at most once.
     */
    private boolean loading = false;
    /**
     * Latest presence of the contact, taken from the intent for a new chat or from a Presence
     * event.
     */
    private Presence presence = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // The user is initialised before anything here reads the current user; the EventBus
        // registration is undone in onDestroy.
        UserController.getInstance().init();
        EventBus.getDefault().register(this);

        // From Lollipop on, the separate drop-shadow view is hidden.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            View dropShadow = findViewById(R.id.dropshadow);
            dropShadow.setVisibility(View.GONE);
        }

        // The conversation arrives serialized under "conversa" and its profile id becomes the
        // static open-chat id; "nova" defaults to false when absent.
        this.talk = (TalkChat) getIntent().getExtras().getSerializable("conversa");
        this.CHAT_OPENED_ID = getTalk().getIdProfile();
        this.setNova(getIntent().getExtras().getBoolean("nova", false));
        this.talkController = TalkController.getInstance();
        this.msgController = MessageController.getInstance();


        // INIT Custom Toolbar
        Toolbar customToolbar = (Toolbar) findViewById(R.id.topToolbar);
        // The toolbar's own title is turned off; the custom title, subtitle and avatar views carry
        // the contact's nick and presence.
        setSupportActionBar(customToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        // END Toolbar

        btnEmoji = (ImageButton) findViewById(R.id.emoji_btn);
        frameEmoji = (FrameLayout) findViewById(R.id.emojicons);

        // The emoji button toggles between the emoji panel and the keyboard; the camera button
        // starts the camera upload flow.
        btnEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideEmoticons();
            }
        });

        btnCamera = (ImageButton) findViewById(R.id.input_cam);

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMenuUploadCamera();
            }
        });


        // The adapter starts empty and load fills it off the main thread; stack-from-end keeps a
        // short list pinned to the bottom like the newest messages.
        this.adapter = new MessageRecyclerViewAdapter(new ArrayList<MessageChat>(), getTalk(), this);
        setList((RecyclerView) findViewById(R.id.list));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);

        getList().setLayoutManager(layoutManager);
        getList().setHasFixedSize(false);
        getList().setAdapter(getAdapter());
        // Every touch on the list passes through onInterceptTouchEvent to this gesture detector,
        // which drives long-press selection and tap toggling.
        getList().addOnItemTouchListener(this);

        gestureDetector = new GestureDetectorCompat(this, new RecyclerViewDemoOnGestureListener());

        setChatToolbarSubTitle((TextView) findViewById(R.id.topToolbarSubTitle));
        setChatToolbarTitle((TextView) findViewById(R.id.topToolbarTitle));
        setChatToolbarImg((ImageView) findViewById(R.id.topToolbarImg));

        this.text = (EmojiconEditText) findViewById(R.id.txtMsg);
        getChatToolbarTitle().setText(getTalk().getNick());

        // The watcher keeps the typing flag and button swap in step with the field; tapping the
        // field closes the emoji panel if open and scrolls to the end.
        this.text.addTextChangedListener(textFieldChange);
        this.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showEmoticon) {
                    showHideEmoticons();
                }
                scrollMyListViewToBottomSmooth();
            }
        });

        // Tapping the title area opens the contact's profile dialog.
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
        TextView textView = (TextView) findViewById(R.id.slideToCancelTextView);
        textView.setText(getResources().getText(R.string.slide_to_cancel));
        btnSend = (ImageButton) findViewById(R.id.btnSend);

        // The send button sends the typed text; the microphone button relies on touchListener for
        // press-and-hold recording rather than a click.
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

        // Fills the avatar and nick from the talk before the list loads.
        updateTalkDetail();

        // The emoji fragment is attached now but its frame stays hidden until the emoji button is
        // pressed.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.emojicons, EmojiconsFragment.newInstance(false))
                .commit();
        frameEmoji.setVisibility(View.GONE);


        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        this.firebaseAnalytics.setAnalyticsCollectionEnabled(true);


        if (getAdapter().getMessages() == null || getAdapter().getMessages().isEmpty()) {
            load();
        }

        // Each opening of this screen counts toward the ad decision, worked out on the thread
        // pool.
        new VerifyAds().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        drawBackground();

        // An existing chat is checked for a block; a new chat takes its presence from the
        // "presence" extra and shows it instead.
        if (!isNova()) {
            checkTalkStatus();
        } else {
            this.presence = (Presence) getIntent().getExtras().getSerializable("presence");
            updatePresence();
        }

    }

    /**
     * A ban event replaces this screen with the banned screen, whichever conversation is open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannedEvent(BannedEvent event) {
        Intent banned = new Intent(getApplicationContext(), AppBannedActivity.class);
        startActivity(banned);
        finish();
    }

    @Override
    public void onClick(View view) {


    }


    /**
     * Carries request code 103, the code verifyPermissions requests with, so the list is re-bound
     * once storage access is granted.
     */
    @AfterPermissionGranted(103)
    public void refresh() {
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Ends a recording and, unless cancel is true, sends it as an audio message to this contact;
     * cancel is passed when the finger slides far enough left. The text field, emoji and camera
     * buttons come back in every case, and the panel-dependent work runs only while the record
     * panel is visible.
     */
    private void stopRecord(boolean cancel) {
        try {
            stopRecording();
            text.setVisibility(View.VISIBLE);
            btnEmoji.setVisibility(View.VISIBLE);
            btnCamera.setVisibility(View.VISIBLE);
            if (recordPanel.getVisibility() == View.VISIBLE) {
                if (!cancel) {
                    try {
                        // The recording's length is read back from the file with a MediaPlayer,
                        // which is released right after.
                        MediaPlayer mp = new MediaPlayer();
                        mp.setDataSource(mFileName);
                        try {
                            mp.prepare();
                        } catch (IOException e) {
                            Log.e(TAG, "prepare() failed");
                        }
                        int duration = mp.getDuration();
                        mp.release();
                        // Recordings of one second or less are dropped: a 900 ms tap sends
                        // nothing, while a 3200 ms hold sends an audio message carrying 3200 as
                        // its duration.
                        if (duration > 1000) {
                            MessageTypeAudio audio = new MessageTypeAudio(AppUtils.getDateFromSeconds(duration), true);
                            audio.setUrl(mFileName);
                            audio.setDateSent(new Date());
                            audio.setType(MessageType.AUDIO);
                            audio.setSeconds(duration);
                            audio.setFailed(false);
                            audio.setProgress(0);
                            audio.setStarted(false);
                            audio.setIdProfile(getTalk().getIdProfile());
                            // The message starts unstarted, not failed, at progress 0, with its
                            // url set to the local file; MessageController takes it from here.
                            MessageController.getInstance().send(audio, getTalk());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }

                }
                recordPanel.setVisibility(View.GONE);
                // The label is reset and the device vibrates only when the label no longer reads
                // 00:00, that is after the timer has shown a time.
                if (!recordTimeText.getText().toString().equals("00:00")) {
                    recordTimeText.setText("00:00");
                    vibrate();
                }
            }
        } finally {
            // The file at mFileName is deleted on every path, whether the audio was sent, too
            // short or cancelled.
            try {
                File f = new File(mFileName);
                if (f.exists()) {
                    f.delete();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

        }
    }

    /**
     * Creates a fresh output file and starts the microphone recorder, or, without microphone and
     * storage permission, requests them with RC_PERMS_MIC and records nothing. A leftover recorder
     * is stopped first so only one recorder is open from this class.
     */
    private void startRecording() {
        try {
            if (mRecorder != null) {
                stopRecording();
            }
            String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (EasyPermissions.hasPermissions(this, perms)) {
                // External storage is used when writable, otherwise the app's private files
                // folder; either way the file sits in an "audios" folder and its name carries the
                // current time in milliseconds.
                if (StorageUtils.isExternalStorageWritable()) {
                    File path = new File(Environment.getExternalStorageDirectory(), "audios");
                    path.mkdirs();
                    mFileName = path.getAbsolutePath() + "/" + "audiorecord-" + System.currentTimeMillis() + ".3gpp";
                } else {
                    File path = new File(MyApplication.getAppContext().getFilesDir().getAbsolutePath(), "audios");
                    path.mkdirs();
                    mFileName = path.getAbsolutePath() + "/" + "audiorecord-" + System.currentTimeMillis() + ".3gpp";
                }
                // Any file already at that path is removed before recording into it.
                File verify = new File(mFileName);
                if (verify.exists()) {
                    verify.delete();
                }

                // Mono AMR narrowband in a 3GPP container at 16000 Hz, capped at 5 * 60 * 1000 =
                // 300000 ms, five minutes.
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mRecorder.setOutputFile(mFileName);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                mRecorder.setAudioChannels(1);
                mRecorder.setAudioSamplingRate(16000);
                mRecorder.setAudioEncodingBitRate(8);
                mRecorder.setMaxDuration(5 * 60 * 1000);


                // A failed prepare is only logged; start is still called, and an exception from it
                // is reported through the outer catch.
                try {
                    mRecorder.prepare();
                } catch (IOException e) {
                    Log.e(TAG, "prepare() failed");
                }

                mRecorder.start();
                Log.d(TAG, "gravando");
            } else {
                EasyPermissions.requestPermissions(this, getString(R.string.permission_read_write_storage), RC_PERMS_MIC, perms);
            }

        } catch (Exception e) {
            FirebaseCrash.report(e);
            Log.e(TAG, "startRecording", e);
        }
    }

    /**
     * Starts a recording session: the recorder, a timer ticking every 100 ms with no initial delay
     * to update the time label, and a vibration. Nothing starts while timerRecord is set, so a
     * second press before a stop is ignored.
     */
    private void startRecord() {
        try {
            if (mRecorder != null) {
                stopRecording();
            }

            if (timerRecord == null) {
                startRecording();

                timerRecord = new Timer();
                // Every MyTimerTask tick measures elapsed time from this uptime value.
                startTime = SystemClock.uptimeMillis();
                MyTimerTask myTimerTask = new MyTimerTask();
                timerRecord.schedule(myTimerTask, 0, 100);

                vibrate();
            }

        } catch (Exception e) {
            Log.e(TAG, "startRecord", e);
        }
    }

    /**
     * Releases the recorder and cancels the label timer, leaving views and the file alone; called
     * by stopRecord, startRecording, startRecord, onPause and onBackPressed, and it does nothing
     * when neither is set.
     */
    private void stopRecording() {
        try {
            if (mRecorder != null) {
                Log.d(TAG, "stopRecording");
                // stop() must come before release(). stop() throws if no valid data was recorded;
                // the recorder is released and the timer cancelled all the same.
                try {
                    mRecorder.stop();
                } catch (RuntimeException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
                mRecorder.release();
                mRecorder = null;
            }

            // Clearing timerRecord is what allows startRecord to begin the next session.
            if (timerRecord != null) {
                timerRecord.cancel();
                timerRecord = null;
            }

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * A 200 ms vibration used as feedback when recording starts and ends; any failure is only
     * logged.
     */
    private void vibrate() {
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(200);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Rounds the value up to an int with a factor of 1, so dp(30) is 30 and dp(80) is 80.
     */
    public static int dp(float value) {
        return (int) Math.ceil(1 * value);
    }

    /**
     * Toggles selection of the row at adapter position idx and shows the selected count as the
     * action-mode title. idx must be above 0 and no greater than the list size; date separators
     * and load-more rows are never selected. When the count drops to zero the mode ends and
     * selections are cleared, and any exception is reported instead of thrown.
     */
    private void myToggleSelection(int idx) {
        try {
            if (idx > 0 && getAdapter().getMessages().size() > 0 && getAdapter().getMessages().size() >= idx) {
                MessageChat messageChat = getAdapter().getMessages().get(idx);
                if (!(messageChat instanceof MessageSeparator) && !(messageChat instanceof MessageLoadMore)) {
                    getAdapter().toggleSelection(idx);
                    actionMode.setTitle(String.valueOf(getAdapter().getSelectedItemCount()));
                }

                // Deselecting the last selected row ends the mode here, so the title is not left
                // at 0.
                if (getAdapter().getSelectedItemCount() == 0) {
                    actionMode.finish();
                    actionMode = null;
                    ON_ACTION_MODE = false;
                    getAdapter().clearSelections();
                }
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * Inflates the select-all, copy and delete actions shown while selecting.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.chat_action, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false; // Return false if nothing is done
    }


    /**
     * Handles the three selection actions and reports every item as handled.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Select all toggles only positions not yet selected, so already selected rows stay
        // selected, and myToggleSelection leaves out separators and position 0.
        if (item.getItemId() == R.id.select_all) {
            if (getAdapter().getItemCount() > 0) {
                for (int i = 0; i < getAdapter().getItemCount(); i++) {

                    if (!getAdapter().getSelectedIds().get(i, false)) {
                        myToggleSelection(i);
                    }
                }
            }
            // Determine how many items were checked
            int checkedCount = getAdapter().getSelectedItemCount();


            // Put this information into the title
            mode.setTitle(String.valueOf(checkedCount));
        } else if (item.getItemId() == R.id.copy) {
            // Copy joins the selected text messages into lines such as "[nick] : hello", using the
            // user's nick for own messages and the contact's nick otherwise; other message types
            // add nothing, while the toast count uses every selected row.
            List<Integer> selected = getAdapter().getSelectedItems();
            if (selected.size() > 0) {
                StringBuilder chats = new StringBuilder();
                for (int i = 0; i < selected.size(); i++) {
                    MessageChat msg = getAdapter().getMessages().get(selected.get(i));
                    if(msg.getType().equals(MessageType.TEXT)) {
                        if (msg.isMine()) {
                            chats.append("[").append(UserController.getInstance().getUser().userDetail.nick).append("] : ").append(msg.getMessage());
                        } else {
                            chats.append("[").append(getTalk().getNick()).append("] : ").append(msg.getMessage());
                        }
                        if (i < selected.size()-1) {
                            chats.append("\r\n");
                        }
                    }
                }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", chats.toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(), selected.size() + " " + getResources().getText(R.string.copied), Toast.LENGTH_SHORT).show();
            }
            // Copy ends selection mode whether or not anything was selected.
            mode.finish();

        } else if (item.getItemId() == R.id.delete) {

            // Delete asks for confirmation first, and both answers end selection mode.
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.delete_selected_messages)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            List<Integer> selected = getAdapter().getSelectedItems();
                            List<MessageChat> msgs = new ArrayList<>();
                            // All messages are collected before any removal, because removeMessage
                            // rebuilds the list and shifts positions; the selected positions are
                            // walked from last to first, so a selection list [3, 5] yields the
                            // messages at 5 then 3.
                            for (int i = selected.size()-1; i >= 0; i--) {
                                MessageChat msg = getAdapter().getMessages().get(selected.get(i));
                                 msgs.add(msg);
                            }
                            for (MessageChat m : msgs) {
                                // Each message is deleted through MessageController and then taken
                                // out of this list by matching its ids.
                                MessageController.getInstance().delete(m);
                                removeMessage(m);
                            }
                            ON_ACTION_MODE = false;
                            if (actionMode != null) {
                                actionMode.finish();
                            }
                        }

                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ON_ACTION_MODE = false;
                            if (actionMode != null) {
                                actionMode.finish();
                            }
                        }
                    })
                    .show();
        }
        return true;
    }

    /**
     * Runs however the mode ends, whether by finish, back or the done button, and resets the
     * static flag, the field and all selections.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        ON_ACTION_MODE = false;
        actionMode = null;
        getAdapter().clearSelections();
    }

    /**
     * Feeds each touch to the gesture detector and returns false, so rows and scrolling still
     * receive the event.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        this.gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Returns false and requests storage access with code 103 when that access is missing and the
     * list holds at least one image or audio message; otherwise returns true. The break limits it
     * to one request per call.
     */
    private boolean verifyPermissions() {
        boolean result = true;

        List<MessageChat> list = getAdapter().getMessages();
        if (list != null) {
            String perm0 = Manifest.permission.READ_EXTERNAL_STORAGE;
            String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (!EasyPermissions.hasPermissions(this, perm0, perm)) {

                for (MessageChat m : list) {
                    if (m instanceof MessageTypeImage || m instanceof MessageTypeAudio) {
                        EasyPermissions.requestPermissions(this, getResources().getString(R.string.permission_read_write_storage), 103, perm0, perm);
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }


    /**
     * Loads this conversation's messages once per activity, then, off the main thread, marks the
     * user online, asks for the contact's presence and subscribes to the contact's presence topic.
     */
    private void load() {
        if (!this.loading) {
            this.loading = true;

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    List<MessageChat> list = msgController.list(getTalk().getIdProfile());
                    // Messages are grouped by date before the adapter gets them, so separator rows
                    // take part in every list position used elsewhere in this class.
                    getAdapter().setMessages(AppUtils.divideMessageByDate(list, false));


                    PresenceController.getInstance().changeOnline(true);
                    // A failed presence request is silently ignored; the subscription below still
                    // runs, so presence updates can still arrive.
                    try {
                        JSONObject search = new JSONObject();
                        search.put("idProfile", talk.getIdProfile());
                        search.put("idProfileFrom", UserController.getInstance().getUser().id);
                        MQConnectionService.getInstance().send("profile/search/presence", search.toString());
                    } catch (Exception e) {
                    }

                    MQConnectionService.getInstance().subscribe("profile/presence/" + getTalk().getIdProfile());
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // onPostExecute already runs on the main thread, so this runnable executes at
                    // once: it redraws the list, scrolls to the end and checks storage permission
                    // for media messages.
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
    }

    /**
     * Runs on a background thread; an update for this contact replaces the talk with a serialized
     * copy and the title bar is redrawn on the main thread, while updates for other contacts are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUpdatedTalk(TalkUpdatedEvent event) {
        Log.d(TAG, "onUpdatedTalk");
        try {
            TalkChat talkChat = event.getTalkChat();
            if (talkChat != null && talkChat.getIdProfile().equals(getTalk().getIdProfile())) {
                setTalk(SerialUtils.cloneObject(talkChat));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTalkDetail();
                    }
                });
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * Appends a copy of a message for this contact, regroups the list by date and notifies only
     * the new range: with 10 rows before and 12 after, rows 10 and 11 are inserted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddedMessage(MessageAddedEvent event) {
        Log.d(TAG, "onAddedMessage");
        try {
            MessageChat msg = event.getMsg();
            if (msg.getIdProfile().equals(getTalk().getIdProfile())) {
                int before = getAdapter().getMessages().size();
                getAdapter().getMessages().add(SerialUtils.cloneObject(msg));
                getAdapter().setMessages(AppUtils.divideMessageByDate(getAdapter().getMessages(), false));
                // A message on a new day comes with its date separator, so two rows may be new.
                getAdapter().notifyItemRangeInserted(before, getAdapter().getMessages().size() - before);
                scrollMyListViewToBottomSmooth();
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * Finds the newest row matching the event by nonzero device id or nonzero server id and
     * redraws only that row; rows without a match leave the list untouched. For the user's own
     * image or audio row the upload fields are merged into the existing object and its status
     * copied, so the row keeps its identity; a contact's row is swapped for a copy of the event's
     * message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatedMessage(MessageUpdatedEvent event) {
        Log.d(TAG, "onUpdatedMessage");
        try {
            MessageChat msg = event.getMsg();

            if (msg.getIdProfile().equals(getTalk().getIdProfile())) {
                for (int i = getAdapter().getMessages().size() - 1; i >= 0; i--) {
                    MessageChat m = getAdapter().getMessages().get(i);
                    if ((m.getIdDeviceFrom() != 0 && m.getIdDeviceFrom() == msg.getIdDeviceFrom()) || (m.getId() != 0 && m.getId() == msg.getId())) {
                        if (m.isMine()) {
                            if (m instanceof MessageTypeImage) {
                                MessageTypeImage here = (MessageTypeImage) m;
                                if (msg instanceof MessageTypeImage) {
                                    MessageTypeImage received = (MessageTypeImage) msg;
                                    // While the status is still SEND the upload state comes from
                                    // the event; any other status marks the upload finished at 100
                                    // percent, not failed and not started.
                                    if (msg.getStatus().equals(StatusType.SEND)) {
                                        here.setFinished(received.isFinished());
                                        here.setProgress(received.getProgress());
                                        here.setFailed(received.isFailed());
                                        here.setStarted(received.isStarted());
                                        here.setUrl(received.getUrl());
                                    } else {
                                        here.setFinished(true);
                                        here.setProgress(100);
                                        here.setFailed(false);
                                        here.setStarted(false);
                                    }
                                }
                            } else if (m instanceof MessageTypeAudio) {
                                MessageTypeAudio here = (MessageTypeAudio) m;
                                MessageTypeAudio received = (MessageTypeAudio) msg;
                                if (msg.getStatus().equals(StatusType.SEND)) {
                                    here.setUrl(received.getUrl());
                                    here.setFinished(received.isFinished());
                                    here.setProgress(received.getProgress());
                                    here.setFailed(received.isFailed());
                                    here.setStarted(received.isStarted());
                                } else {
                                    here.setFinished(true);
                                    here.setProgress(100);
                                    here.setFailed(false);
                                    here.setStarted(false);
                                }
                            }

                            m.setStatus(msg.getStatus());
                        } else {
                            // A contact's row is replaced wholesale with a copy, so the list never
                            // holds the event's own object.
                            getAdapter().getMessages().set(i, SerialUtils.cloneObject(msg));
                        }
                        getAdapter().notifyItemChanged(i);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * Deleted messages go through removeMessage, which ignores messages of other contacts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedMessage(MessageDeletedEvent event) {
        Log.d(TAG, "onDeletedMessage");
        MessageChat msg = event.getMsg();
        removeMessage(msg);
    }

    /**
     * While this contact types, the subtitle says so; when they stop it falls back to
     * lastSubTitle, or is hidden when that is empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTypingEvent(TypingEvent event) {
        Log.d(TAG, "onTypingEvent");
        if (event.getIdProfile().equals(getTalk().getIdProfile())) {
            if (event.isTyping()) {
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
    }

    /**
     * Presence for this contact is stored and shown, matching ids case-insensitively; presence for
     * any other id unsubscribes from that id's topic, so stray subscriptions are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPresence(Presence event) {
        Log.d(TAG, "onPresence");
        try {
            if (event.id.equalsIgnoreCase(getTalk().getIdProfile())) {

                this.presence = event;
                updatePresence();
            } else {
                MQConnectionService.getInstance().unsubscribe("profile/presence/" + event.id);
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * Removes the first row matching by nonzero device id or nonzero server id, rebuilds the date
     * grouping and redraws the whole list; messages for other contacts or without a match change
     * nothing.
     */
    public void removeMessage(MessageChat msg) {
        try {
            if (msg.getIdProfile().equals(getTalk().getIdProfile())) {
                MessageChat delete = null;


                for (MessageChat m : getAdapter().getMessages()) {
                    if ((m.getIdDeviceFrom() != 0 && m.getIdDeviceFrom() == msg.getIdDeviceFrom()) || (m.getId() != 0 && m.getId() == msg.getId())) {
                        delete = m;
                        break;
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
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * Runs on the Timer thread every 100 ms and posts the label update to the main thread, where
     * mm:ss of elapsed time plus timeSwapBuff is shown; errors while formatting are swallowed.
     */
    class MyTimerTask extends TimerTask {
        public void run() {
            try {


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
                            updatedTime = timeSwapBuff + timeInMilliseconds;
                            SimpleDateFormat fmt = new SimpleDateFormat("mm:ss");

                            if (recordTimeText != null) {
                                recordTimeText.setText(fmt.format(new Date(updatedTime)));
                            }

                        } catch (Exception e) {

                        }


                    }
                });
            } catch (Exception e) {
                FirebaseCrash.report(e);
            }
        }
    }

    /**
     * Builds the subtitle from presence on the main thread and does nothing without presence.
     * Online stores and shows the online text, except that a showing typing text is left in place;
     * offline stores and shows a last-seen text.
     */
    private void updatePresence() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (presence != null) {
                    if (presence.online) {
                        setLastSubTitle(getResources().getText(R.string.online).toString());
                        if (!getChatToolbarSubTitle().getText().equals(getResources().getText(R.string.typing))) {
                            getChatToolbarSubTitle().setText(getResources().getText(R.string.online));
                            getChatToolbarSubTitle().setVisibility(View.VISIBLE);
                        }
                    } else {
                        Date hora = new Date(presence.lastUpdate);
                        // The day difference between now and the last update picks the wording: 0
                        // gives today at with the time, 1 yesterday at with the time, and any
                        // other count, such as 3, the offline_x_days text with that number.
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
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Posted to the list with a 100 ms delay, then smooth-scrolls toward the position equal to the
     * message count, the end of the list.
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
     * A blocked contact loses the upload item and gets unblock in place of block. The favorite
     * items are looked up with null checks, and whichever of add or remove fits the talk's
     * favorite flag is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean blocked = BlockProfileController.getInstance().verifyBlocked(getTalk().getIdProfile());
        if (blocked) {
            menu.findItem(R.id.action_upload).setVisible(false);
        }
        MenuItem action_add_favorite = menu.findItem(R.id.action_add_favorite);
        if (action_add_favorite != null) {
            action_add_favorite.setVisible(!getTalk().isFavorite());
        }
        MenuItem action_add_favorite2 = menu.findItem(R.id.action_add_favorite2);
        if (action_add_favorite2 != null) {
            action_add_favorite2.setVisible(!getTalk().isFavorite());
        }
        MenuItem action_remove_favorite = menu.findItem(R.id.action_remove_favorite);
        if (action_remove_favorite != null) {
            action_remove_favorite.setVisible(getTalk().isFavorite());
        }
        MenuItem action_remove_favorite2 = menu.findItem(R.id.action_remove_favorite2);
        if (action_remove_favorite2 != null) {
            action_remove_favorite2.setVisible(getTalk().isFavorite());
        }
        menu.findItem(R.id.action_block).setVisible(!blocked);
        menu.findItem(R.id.action_unblock).setVisible(blocked);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Opens the contact's profile dialog built from the current talk; nothing happens when there
     * is no talk.
     */
    private void openProfileInfo() {
        if (getTalk() != null) {
            BaseDialog alert = new DialogProfile(this, null, getTalk());
            alert.onCreateDialog();
        }
    }

    /**
     * Reads the "bg" setting: "default" or empty loads the bundled background, "none" clears the
     * image, and any other value is loaded as an image address.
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
                    // A failed load shows an error and resets the setting to empty, which the next
                    // draw treats as the default background.
                    ConfigController.getInstance().insert("bg", "");
                }
            });
        }
    }

    /**
     * Does nothing for a blocked contact. Otherwise swaps between the emoji panel and the soft
     * keyboard, switching the button icon to offer the other choice, then scrolls to the end and
     * focuses the text field.
     */
    private void showHideEmoticons() {
        if (!BlockProfileController.getInstance().verifyBlocked(getTalk().getIdProfile())) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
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
     * Safe to call from any thread because it posts to the main thread; loads the avatar thumbnail
     * rounded with a placeholder, or the default avatar when no thumbnail is set, and writes the
     * nick into the title.
     */
    public void updateTalkDetail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getTalk() != null) {
                    if (!AppUtils.isEmpty(getTalk().getImageProfileThumb())) {
                        PicassoBigCache.getInstance().getPicassoBigCache().load(getTalk().getImageProfileThumb()).transform(RoundImageTransformation.getInstance()).placeholder(R.drawable.default_avatar_round).fit().error(R.drawable.default_avatar_round).into(getChatToolbarImg(), new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {
                                // A failed load evicts the thumbnail from the cache, so a later
                                // attempt fetches it again.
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
     * The background is redrawn 100 ms after a configuration change such as rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawBackground();
            }
        }, 100);
    }

    /**
     * Locks or unlocks input by the contact's block state. When blocked, the field is disabled
     * before the blocked notice is written into it, so textFieldChange sees a disabled field and
     * keeps typing false, and both send buttons are hidden. When not blocked, the field is emptied
     * before it is enabled and only the microphone button is shown.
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
     * Writes nothing; without the super call, the framework's view and fragment state does not go
     * into the bundle either.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * With the emoji panel open, back only closes it. Otherwise it drops the presence
     * subscription, stops playback and recording, and leaves normally or, when opened from a
     * notification, starts MainActivity with CLEAR_TOP and finishes. Any exception is reported and
     * the normal back handling still runs.
     */
    @Override
    public void onBackPressed() {
        try {
            if (showEmoticon) {
                showHideEmoticons();
            } else {
                MQConnectionService.getInstance().unsubscribe("profile/presence/" + getTalk().getIdProfile());

                getAdapter().stopPlaying();
                stopRecording();

                if (getIntent().getExtras().getBoolean("from_notification", false)) {
                    Intent i = new Intent(this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();

                } else {
                    super.onBackPressed();
                }

            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
            super.onBackPressed();
        }

    }

    /**
     * Item visibility for this menu is set in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat, menu);

        return true;
    }

    /**
     * Sets running, scrolls to the end when the talk has unread news, marks an existing chat read,
     * removes the message notification and marks the user online.
     */
    @Override
    protected void onResume() {
        super.onResume();
        running = true;
        if(getTalk().getNews() > 0) {
            scrollMyListViewToBottomSmooth();
        }

        if (!isNova() && getTalk() != null) {
            talkController.markRead(getTalk().getIdProfile());
        }
        NotificationChat.removeMessageNotification();
        PresenceController.getInstance().changeOnline(true);


    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Mirrors onResume: clears running, marks the user offline, and stops playback and recording
     * so neither goes on while the screen is paused.
     */
    @Override
    protected void onPause() {
        running = false;
        PresenceController.getInstance().changeOnline(false);
        getAdapter().stopPlaying();
        stopRecording();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Undoes onCreate's wiring: drops the presence subscription, clears the open-chat id and
     * unregisters from EventBus so events stop reaching this instance.
     */
    @Override
    protected void onDestroy() {
        MQConnectionService.getInstance().unsubscribe("profile/presence/" + getTalk().getIdProfile());
        CHAT_OPENED_ID = "";
        EventBus.getDefault().unregister(this);


        super.onDestroy();
    }

    /**
     * Dispatches menu items; only the favorite items and unknown ids reach the superclass, whose
     * result is then returned, and every other item returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        // Settings has no action in this screen.
        if (itemId == R.id.action_settings) {
        } else if (itemId == R.id.action_bg) {
            Bundle bundle = new Bundle();
            bundle.putString("id", "action_bg");
            FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("change_background", bundle);
            openMenuBackground();
        } else if (itemId == R.id.action_info) {
            Bundle bundle = new Bundle();
            bundle.putString("id", "action_info");
            FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("open_profile_info", bundle);
            openProfileInfo();
        } else if (itemId == R.id.action_clean) {
            // After confirmation, empties the stored chat through the controller and the in-memory
            // list, then redraws.
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.clean_messages_confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", "action_clean");
                    FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("clean_messages", bundle);
                    msgController.cleanChat(getTalk().getIdProfile());
                    getAdapter().getMessages().clear();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getAdapter().notifyDataSetChanged();
                        }
                    });

                }
            }).setNegativeButton(R.string.no, null).show();
        } else if (itemId == R.id.action_report) {
            // The report dialog returns the reason as an int in result[0]; the report is stored
            // and logged off the main thread, with a toast once done.
            ReportProfileDialog dialogReport = new ReportProfileDialog(this, null, new CallbackDialog() {
                @Override
                public void done(final Object[] result) {
                    final int reason = (int) result[0];
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {


                        @Override
                        protected Void doInBackground(Void... params) {
                            ReportProfile reportProfile = new ReportProfile();
                            reportProfile.setIdReported(getTalk().getIdProfile());
                            reportProfile.setReason(reason);
                            reportProfile.setDateReported(new Date());
                            reportProfile.setIdFrom(UserController.getInstance().getUser().id);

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
                    };
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            dialogReport.onCreateDialog();

        } else if (itemId == R.id.action_exit) {
            // After confirmation, the conversation is deleted and the screen is left through
            // onBackPressed, which also drops the presence subscription.
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.delete_chat_confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", "action_delete");
                    FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("delete_chat", bundle);
                    Toast.makeText(ChatActivity.this, R.string.deleted, Toast.LENGTH_SHORT).show();

                    talkController.delete(getTalk());
                    onBackPressed();
                }
            }).setNegativeButton(R.string.no, null).show();


        } else if (android.R.id.home == item.getItemId()) {
            onBackPressed();
        } else if (R.id.action_block == item.getItemId()) {
            // The block dialog returns a reason in result[0]; a value above 0 also files a report.
            BlockProfileDialog dialogReport = new BlockProfileDialog(this, null, new CallbackDialog() {
                @Override
                public void done(Object[] result) {
                    final int reason = (int) result[0];
                    if (reason > 0) {
                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                // The stored report reason is one less than the dialog value while
                                // analytics logs the dialog value: dialog value 3 stores 2 and
                                // logs "3".
                                int sendReason = reason - 1;
                                ReportProfile reportProfile = new ReportProfile();
                                reportProfile.setIdReported(getTalk().getIdProfile());
                                reportProfile.setReason(sendReason);
                                reportProfile.setDateReported(new Date());
                                reportProfile.setIdFrom(UserController.getInstance().getUser().id);

                                ReportProfileController.getInstance().add(reportProfile);


                                Bundle bundle = new Bundle();
                                bundle.putString("id", "action_block");
                                bundle.putString("reason", String.valueOf(reason));
                                FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("report_profile", bundle);
                                return null;
                            }
                        };
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("id", "action_block");
                    FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("block", bundle);
                    // The block is added whether or not a reason was chosen; the menu is rebuilt
                    // and checkTalkStatus locks the input.
                    BlockProfileController.getInstance().add(getTalk());
                    Toast.makeText(getApplicationContext(), R.string.blocked_message, Toast.LENGTH_SHORT).show();
                    invalidateOptionsMenu();
                    checkTalkStatus();
                }
            });
            dialogReport.onCreateDialog();

        } else if (R.id.action_unblock == item.getItemId()) {
            Bundle bundle = new Bundle();
            bundle.putString("id", "action_unblock");
            FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("unblock", bundle);
            BlockProfileController.getInstance().remove(getTalk().getIdProfile());
            Toast.makeText(getApplicationContext(), R.string.unblocked_message, Toast.LENGTH_SHORT).show();
            invalidateOptionsMenu();
            checkTalkStatus();
        } else if (item.getItemId() == R.id.action_upload) {
            openMenuUpload();
        } else {
            // A talk not yet stored is inserted before its favorite flag is set; both favorite
            // actions also update the in-memory talk and rebuild the menu.
            if (item.getItemId() == R.id.action_add_favorite || item.getItemId() == R.id.action_add_favorite2) {

                if (!TalkController.getInstance().talkingTo(talk.getIdProfile())) {
                    TalkController.getInstance().insert(talk);
                }
                TalkController.getInstance().updateFavorite(talk.getIdProfile(), true);
                Toast.makeText(getApplicationContext(), R.string.msg_added_favorite, Toast.LENGTH_SHORT).show();
                talk.setFavorite(true);
                invalidateOptionsMenu();

            } else if (item.getItemId() == R.id.action_remove_favorite || item.getItemId() == R.id.action_remove_favorite2) {

                TalkController.getInstance().updateFavorite(talk.getIdProfile(), false);
                Toast.makeText(getApplicationContext(), R.string.msg_removed_favorite, Toast.LENGTH_SHORT).show();
                talk.setFavorite(false);
                invalidateOptionsMenu();

            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Needs storage and camera permission; without it, all three are requested with
     * RC_STORAGE_PERMS_UPLOAD and the method runs again once granted. With it, an event is logged
     * and, for an unblocked contact, the image chooser from AppUtils opens for
     * REQUEST_IMAGE_UPLOAD; a null chooser intent opens nothing.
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

                Intent external = AppUtils.openImageUploadIntent(MyApplication.getAppContext().getResources().getString(R.string.send_image));
                if (external != null) {
                    startActivityForResult(external, AppConstants.REQUEST_IMAGE_UPLOAD);
                }

            }
        }
    }

    /**
     * Same permission flow with its own request code; the camera writes the photo to the capture
     * URI from AppUtils, and nothing opens when no app can take the intent.
     */
    @AfterPermissionGranted(RC_STORAGE_PERMS_UPLOAD_CAMERA)
    private void openMenuUploadCamera() {
        String perm0 = Manifest.permission.READ_EXTERNAL_STORAGE;
        String perm1 = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String perm2 = Manifest.permission.CAMERA;
        if (!EasyPermissions.hasPermissions(this, perm0, perm1, perm2)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_read_write_storage), RC_STORAGE_PERMS_UPLOAD_CAMERA, perm0, perm1, perm2);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("id", "action_upload");
            FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("upload_image", bundle);

            if (!BlockProfileController.getInstance().verifyBlocked(getTalk().getIdProfile())) {

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, AppUtils.getCaptureImageOutputUri());
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(takePictureIntent, AppConstants.REQUEST_IMAGE_UPLOAD);
                }

            }
        }
    }

    /**
     * Needs storage permission, requested with RC_STORAGE_PERMS_BACKGROUND otherwise. Offers three
     * choices by index: 0 picks an image, 1 stores "default", 2 stores "none".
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

                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // Before KitKat a content chooser is used; from KitKat on the document
                            // picker, whose read grant onActivityResult keeps.
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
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
                        default:
                            break;
                    }
                    // Runs for every choice; for choice 0 the picked image is drawn later, from
                    // onActivityResult.
                    drawBackground();
                }
            });
            builderSingle.setCancelable(true);
            builderSingle.show();
        }
    }

    /**
     * Only RESULT_OK or REQUEST_IMAGE_UPLOAD_OK results are handled. Sending an image takes two
     * steps under the same request code, and a background pick stores its URI and redraws.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK || resultCode == AppConstants.REQUEST_IMAGE_UPLOAD_OK) {
            String path;
            MessageTypeImage msg = null;
            if (requestCode == AppConstants.REQUEST_IMAGE_UPLOAD) {

                // Second step: SendImageActivity returns REQUEST_IMAGE_UPLOAD_OK with the path
                // under "url_upload", which is uploaded with no existing message.
                if(resultCode == AppConstants.REQUEST_IMAGE_UPLOAD_OK) {
                    path = data.getStringExtra("url_upload");
                    uploadImage(path, msg);
                } else {
                    // First step: the picked image URI, or the capture URI when the result carries
                    // no data as with the camera, goes to SendImageActivity under "image_v2/".
                    Bundle extra = new Bundle();
                    if (data != null && data.getData() != null) {
                        extra.putString("image_v2/", data.getData().toString());
                    } else {
                        extra.putString("image_v2/", AppUtils.getCaptureImageOutputUri().toString());
                    }

                    Intent crop = new Intent(this, SendImageActivity.class);
                    crop.putExtras(extra);
                    startActivityForResult(crop, AppConstants.REQUEST_IMAGE_UPLOAD);
                }

            } else if (requestCode == AppConstants.REQUEST_CHANGE_BACKGROUND) {
                if (data != null) {
                    path = data.getDataString();
                    // The document's read grant is kept across restarts (ACTION_OPEN_DOCUMENT, KitKat on).
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    // The content URI string itself becomes the "bg" setting that drawBackground
                    // loads.
                    ConfigController.getInstance().insert("bg", path);
                    drawBackground();
                }
            }
        }
    }

    /**
     * Hands the path and the talk to UploadImageMessageTask on the thread pool; msg may be null,
     * as it is from onActivityResult.
     */
    private void uploadImage(String path, MessageTypeImage msg) {
        UploadImageMessageTask asyncTask = new UploadImageMessageTask(getTalk(), path, msg);
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Press-and-hold recording on the microphone button, active only while typing is false. Down
     * starts recording and shows the record panel, up or cancel sends it, and sliding left beyond
     * distCanMove cancels it. LAST_EXECUTE remembers whether a start or a stop came last, so
     * repeated events repeat neither.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        private static final int EXECUTE_START = 1;
        private static final int EXECUTE_STOP = 2;
        private int LAST_EXECUTE = -1;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!typing) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {


                    // On every press the slide hint returns to a 30 px margin at full opacity and
                    // drag tracking is reset.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
                    params.leftMargin = dp(30);
                    slideText.setLayoutParams(params);
                    ViewProxy.setAlpha(slideText, 1);
                    startedDraggingX = -1;
                    if (LAST_EXECUTE != EXECUTE_START) {
                        LAST_EXECUTE = EXECUTE_START;
                        startRecord();
                    }

                    // The parent is told not to intercept, so scrolling does not take over the
                    // hold.
                    btnAudioSend.getParent().requestDisallowInterceptTouchEvent(true);
                    recordPanel.setVisibility(View.VISIBLE);
                    text.setVisibility(View.GONE);
                    btnEmoji.setVisibility(View.GONE);
                    btnCamera.setVisibility(View.GONE);

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    startedDraggingX = -1;
                    if (LAST_EXECUTE != EXECUTE_STOP) {
                        LAST_EXECUTE = EXECUTE_STOP;
                        stopRecord(false);
                    }

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // getX is relative to the button, so a value below -distCanMove means the
                    // finger is more than that distance left of the button's left edge.
                    float x = event.getX();
                    if (x < -distCanMove) {
                        if (LAST_EXECUTE != EXECUTE_STOP) {
                            LAST_EXECUTE = EXECUTE_STOP;
                            stopRecord(true);
                        }
                    }
                    // Adding the button's X turns x into a position in the parent, the same frame
                    // as the slide hint.
                    x += ViewProxy.getX(btnAudioSend);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
                    if (startedDraggingX != -1) {
                        // The hint follows the finger and fades: with distCanMove 80 and a drag of
                        // -40 px, alpha is 1 + (-40 / 80) = 0.5; at -80 or further left it is 0,
                        // and moves to the right cap it at 1.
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
                    // Tracking starts once the finger is within 30 px right of the hint's right
                    // edge; the fade distance then becomes half of the panel width left after the
                    // hint and 48 px, so panel 400 and hint 200 give (400 - 200 - 48) / 2 = 76.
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
                    // Moving back right past the start resets the hint and stops tracking until
                    // the finger returns.
                    if (params.leftMargin > dp(30)) {
                        params.leftMargin = dp(30);
                        slideText.setLayoutParams(params);
                        ViewProxy.setAlpha(slideText, 1);
                        startedDraggingX = -1;

                    }
                }

                // The event is also passed to the button's own handler, and true is returned so
                // this listener keeps receiving the gesture.
                v.onTouchEvent(event);
            }
            return true;
        }
    };
    /**
     * Sends the trimmed text as a TEXT message with SEND status, and only while typing is true;
     * the field is cleared before the empty check, so a blank field is also reset.
     */
    private View.OnClickListener btnSendListener = new View.OnClickListener() {
        // Copy of the talk taken on the first send and reused for every later send through this
        // listener.
        TalkChat clone = null;
        @Override
        public void onClick(View view) {

            String msg = text.getText().toString().trim();
            if (typing) {
                text.setText("");

                if (!msg.equals("")) {
                    MessageChat m = new MessageChat(msg, true);
                    m.setType(MessageType.TEXT);
                    m.setIdProfile(getTalk().getIdProfile());
                    m.setStatus(StatusType.SEND);
                    m.setDateSent(new Date());
                    if (clone == null) {
                        clone = SerialUtils.cloneObject(getTalk());
                    }
                    msgController.insert(m, clone);

                    // The first sent message turns a new chat into an existing one.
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
     * Derives typing from the field: a disabled field is never typing; otherwise typing turns on
     * with the first non-blank text and off when the text turns blank. Only a change against
     * lastTypingStatus sends a typing notice in the background and swaps the send and microphone
     * buttons, so typing "h" and deleting it sends true, then false.
     */
    private TextWatcher textFieldChange = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


            // The check and update run under the lock of the current talk object.
            synchronized (getTalk()) {
                if (!text.isEnabled()) {
                    if (typing) {
                        typing = false;
                    }
                } else if (typing) {
                    if (s.toString().trim().equals("")) {
                        typing = false;
                    }
                } else if (!s.toString().trim().equals("")) {
                    typing = true;
                }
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

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Inserts the chosen emoji into the message field at the cursor and deletes from it on the
     * emoji backspace key.
     */
    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(text, emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(text);
    }

    /**
     * Turns detected gestures on the list into selection actions, finding the row under the touch
     * point by its adapter position.
     */
    private class RecyclerViewDemoOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // Get the item that was clicked
            View view = list.findChildViewUnder(e.getX(), e.getY());
            int idx = list.getChildAdapterPosition(view);

            boolean handled;
            // With selection active a tap toggles the row under it and counts as handled;
            // otherwise the default handling decides.
            if (actionMode != null) {
                myToggleSelection(idx);
                // Return true to indicate that the tap event has been handled.
                handled = true;
            } else {
                // No contextual action bar active. Let someone else handle this event.
                handled = super.onSingleTapConfirmed(e);
            }

            return handled;
        }

        /**
         * A long press starts selection mode only when none is active, selecting the pressed row.
         */
        public void onLongPress(MotionEvent e) {
            // Get the item that was long-pressed
            View view = list.findChildViewUnder(e.getX(), e.getY());

            // Start the contextual action bar with this activity as ActionMode.Callback
            if (actionMode == null) {
                actionMode = ChatActivity.this.startSupportActionMode(ChatActivity.this);
                ON_ACTION_MODE = true;
                int idx = list.getChildAdapterPosition(view);
                myToggleSelection(idx);
                super.onLongPress(e);
            }
        }
    }

    public RecyclerView getList() {
        return list;
    }

    public void setList(RecyclerView list) {
        this.list = list;
    }

    /**
     * onUpdatedTalk replaces the talk with a copy here; the rest of the class reads it through
     * getTalk.
     */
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
     * Counts this chat opening and decides off the main thread whether to show a full-screen ad.
     */
    protected class VerifyAds extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean showAds;
            ConfigController.getInstance().incrementCountAds();
            long total = ConfigController.getInstance().getCountAds();

            // The stored count picks the openings: every 4th by default, but every 7th instead
            // when the user's gender is "M"; count 8 shows only for other genders, 14 only for
            // "M", 28 for both.
            if (total % 4 == 0) {
                showAds = true;
            } else {
                showAds = false;
            }

            User me = UserController.getInstance().getUser();
            if (me.userDetail.gender.equals("M")) {
                if (total % 7 == 0) {
                    showAds = true;
                } else {
                    showAds = false;
                }
            }
            return showAds;
        }

        @Override
        protected void onPostExecute(Boolean showAds) {
            // The ad is loaded with the unit id from resources and shown once loaded, and the
            // count resets at that moment, so the cycle starts over after each shown ad.
            if (showAds) {
                final InterstitialAd interstitial = new InterstitialAd(ChatActivity.this);
                interstitial.setAdUnitId(ChatActivity.this.getResources().getString(R.string.ad_unit_id_full_screen));
                interstitial.loadAd(AppUtils.getAdRequest());
                interstitial.setAdListener(new AdListener() {
                    @Override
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
