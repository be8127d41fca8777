/*
 * Routes chat messages between the local database, the talk list, the message broker and the UI
 * event bus. Incoming broker messages enter through received, which either applies a status echo
 * to one of this device's own messages or stores a new message, creates or refreshes its talk,
 * notifies, and sends a receipt through updateReceivedMessage. Outgoing messages are stored
 * locally first by insert or the audio send, announced with MessageAddedEvent, then published as a
 * clone by send(MessageChat, TalkChat). Audio files are kept in an "audios" folder on external
 * storage. Downloads write into it, switch the stored path and delete the server copy. The shared
 * state is the singleton instance plus static flags read from ChatActivity and MainActivity.
 */
package com.br.tallania.controller;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.br.tallania.ChatActivity;
import com.br.tallania.MainActivity;
import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.dao.MessageDao;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.MessageTypeAudio;
import com.br.tallania.entity.MessageTypeImage;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.User;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.events.MessageAddedEvent;
import com.br.tallania.events.MessageDeletedEvent;
import com.br.tallania.events.MessageUpdatedEvent;
import com.br.tallania.service.MQConnectionService;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.MD5;
import com.br.tallania.util.NotificationChat;
import com.br.tallania.util.SerialUtils;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class MessageController {

    /**
     * Created on the first getInstance call and kept afterwards; the private constructor leaves
     * getInstance as the only way to obtain the controller.
     */
    private static MessageController instance;

    private static final String TAG = "MessageController";

    public static MessageController getInstance() {
        if (instance == null)
            instance = new MessageController();

        return instance;
    }


    private MessageController() {
    }

    /**
     * A message flagged as mine is a status echo for something this device sent, so only its
     * status is applied; any other message is new content from another profile. Any exception from
     * the DAO, talk handling or event posting is logged and reported here rather than passed to
     * the caller.
     */
    public void received(MessageChat msg) {
        try {
            // Incoming messages are keyed by the sender's profile, so the conversation id is
            // copied from the sender field before any lookup, insert or receipt uses it.
            msg.setIdProfile(msg.getIdProfileFrom());

            if (msg.isMine()) {

                // In an echo, idDeviceFrom carries the local row id this device assigned when
                // sending, because send copies getId into idDeviceFrom, so it addresses the
                // original row.
                MessageDao.getInstance().modifyStatus(msg.getIdDeviceFrom(), msg.getIdProfile(), msg.getStatus());


                TalkChat t = TalkController.getInstance().getTalk(msg.getIdProfile());

                if (t != null) {
                    // The talk preview is refreshed only when the echoed message is the one shown
                    // as last; otherwise the preview belongs to a newer message and keeps its own
                    // status.
                    if (t.getLastMessage() != null && t.getLastMessage().getId() == msg.getIdDeviceFrom()) {
                        MessageChat last = t.getLastMessage();
                        last.setStatus(msg.getStatus());
                        TalkController.getInstance().updateLastMessage(last, false);
                    }
                }

                EventBus.getDefault().post(new MessageUpdatedEvent(msg));
            } else {


                // Messages from blocked profiles are dropped here: not stored, not announced and
                // not acknowledged.
                if (!BlockProfileController.getInstance().verifyBlocked(msg.getIdProfile())) {


                    // A message already stored is skipped entirely, which also skips the receipt
                    // sent from the finally block below.
                    if (!MessageDao.getInstance().duplicated(msg)) {

                        // A fresh incoming row starts as SEND; updateReceivedMessage later
                        // replaces this with OTHER_RECEIVED or OTHER_VISUALIZED.
                        msg.setStatus(StatusType.SEND);

                        try {

                            long id = MessageDao.getInstance().insert(msg);

                            msg.setId(id);

                            // unread count only grows when this chat is not open in the foreground
                            boolean addCount = msg != null &&
                                    (!ChatActivity.CHAT_OPENED_ID.equals(msg.getIdProfile()) || !AppUtils.userOnline());

                            // For a profile with no talk yet, a placeholder talk with fixed age
                            // and gender, empty images and the anonymous nick is stored so the
                            // conversation appears at once. The topic subscription for the profile
                            // detail is set up so that profile data for it can arrive.
                            if (!TalkController.getInstance().talkingTo(msg.getIdProfileFrom())) {
                                TalkChat t = new TalkChat();
                                t.setAge(18);
                                t.setFavorite(false);
                                t.setGender("M");
                                t.setIdProfile(msg.getIdProfileFrom());
                                t.setImageProfileThumb("");
                                t.setImageProfile("");
                                t.setNick(MyApplication.getAppContext().getResources().getString(R.string.anonymous));

                                t.setLastUpdate(System.currentTimeMillis());
                                t.setLastMessageId(id);
                                t.setLastMessage(msg);
                                TalkController.getInstance().insert(t);

                                MQConnectionService.getInstance().subscribe("profile/detail/" + t.getIdProfile());
                                TalkController.getInstance().sendCreateTalkOnly(t.getIdProfile());
                            }
                            // Runs for new and existing talks alike, so a just-created placeholder
                            // talk also receives the unread increment computed above.
                            TalkController.getInstance().updateLastMessage(msg, addCount);


                            EventBus.getDefault().post(new MessageAddedEvent(msg));


                            // A notification needs both conditions: the chat is not the open chat,
                            // or the user is not online, and also MainActivity is not running.
                            if (!ChatActivity.CHAT_OPENED_ID.equals(msg.getIdProfile())
                                    || !AppUtils.userOnline()) {

                                if (!MainActivity.running) {
                                    NotificationChat.showMessageNotification();
                                }
                            }

                            // Incoming audio is fetched only when both storage permissions are
                            // granted. Without them it is marked finished and SENT, locally and in
                            // the database, so the UI stops showing progress, and the file stays
                            // at its remote URL.
                            if (msg instanceof MessageTypeAudio) {

                                MessageTypeAudio audio = (MessageTypeAudio) msg;
                                String perm0 = Manifest.permission.READ_EXTERNAL_STORAGE;
                                String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;


                                if (EasyPermissions.hasPermissions(MyApplication.getAppContext(),
                                        perm0, perm)) {


                                    audio.setStarted(true);

                                    // downloadAudio returns after scheduling the transfer, so
                                    // received does not wait for the file.
                                    downloadAudio((MessageTypeAudio) msg);

                                } else {

                                    audio.setFinished(true);
                                    audio.setStarted(false);
                                    audio.setFailed(false);
                                    audio.setStatus(StatusType.SENT);

                                    MessageDao.getInstance().modifyStatus(audio.getId(),
                                            audio.getIdProfile(), StatusType.SENT);
                                    EventBus.getDefault().post(new MessageUpdatedEvent(audio));
                                }
                            }


                        } finally {
                            // The finally block makes sure the sender gets a receipt once the
                            // duplicate check has passed, even when insert, talk handling or the
                            // audio step threw. The exception still reaches the outer catch
                            // afterwards.
                            updateReceivedMessage(msg);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    public List<MessageChat> lastUnreadMessages(int count) {
        return MessageDao.getInstance().lastUnreadMessages(count);
    }

    /**
     * The receipt needs the own user id as its sender, so all work waits for UserController.init
     * to complete. Status becomes OTHER_VISUALIZED only when the user is online and this exact
     * chat is open; otherwise it is OTHER_RECEIVED.
     */
    public void updateReceivedMessage(final MessageChat m) {

        try {

            UserController.getInstance().init(new UserController.CreateUserListener() {
                @Override
                public void onComplete() {

                    try {
                        User me = UserController.getInstance().getUser();
                        if (me != null && me.id != null) {

                            StatusType type;


                            if (AppUtils.userOnline()) {
                                if (ChatActivity.CHAT_OPENED_ID.equals(m.getIdProfile())) {
                                    type = StatusType.OTHER_VISUALIZED;
                                } else {
                                    type = StatusType.OTHER_RECEIVED;
                                }

                                m.setStatus(type);
                            } else {
                                m.setStatus(StatusType.OTHER_RECEIVED);
                            }

                            // The receipt is built the way the sender sees its message: mine is
                            // true and the id is the sender's local row id taken from
                            // idDeviceFrom. This is what the mine branch of received on the
                            // sender's side uses to find and update the original row.
                            MessageChat update = new MessageChat();
                            update.setIdProfile(m.getIdProfile());
                            update.setIdProfileFrom(me.id);
                            update.setDateSent(m.getDateSent());
                            update.setIdDeviceFrom(m.getIdDeviceFrom());
                            update.setId(m.getIdDeviceFrom());
                            update.setMine(true);
                            update.setStatus(m.getStatus());
                            update.setType(m.getType());


                            // Uses the same envelope as send(MessageChat, TalkChat): act "message"
                            // plus the Gson-serialized message as a string.
                            JSONObject json = new JSONObject();
                            json.put("act", "message");
                            json.put("msg", AppUtils.gson().toJson(update));

                            // The topic is the sender's profile, since received copied
                            // idProfileFrom into idProfile.
                            MQConnectionService.getInstance().send("message/" + m.getIdProfile(), json.toString());

                            // m.getId() is the local row id assigned by the insert in received, so
                            // the new status lands on this device's copy.
                            MessageDao.getInstance().modifyStatus(m.getId(), m.getIdProfile(), m.getStatus());
                        }

                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        FirebaseCrash.report(e);
                    }
                }
            });


        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);

        }
    }

    /**
     * The recording is moved into the audios folder under its MD5 hash plus ".3gpp", so identical
     * recordings share one file. The original is deleted even when a file with that name already
     * existed. The message is stored and announced with started set before any upload begins.
     */
    public void send(final MessageTypeAudio audio, final TalkChat t) throws Exception {


        final File fileUrl = new File(audio.getUrl());

        final String uid = MD5.calculateMD5(fileUrl) + ".3gpp";

        File dir = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/audios/");

        if (!dir.exists()) {
            dir.mkdirs();
        }

        final File fileName = new File(dir, uid);
        if (!fileName.exists()) {
            AppUtils.copy(fileUrl, fileName);
        }

        fileUrl.delete();

        audio.setUrl(fileName.getAbsolutePath());

        MessageDao dao = MessageDao.getInstance();

        long id = dao.insert(audio);

        audio.setId(id);
        audio.setFinished(false);
        audio.setStarted(true);
        audio.setFailed(false);

        EventBus.getDefault().post(new MessageAddedEvent(audio));

        // Upload and publish run on the thread pool. On success the flags on the local object
        // switch to finished, and the remote URL goes only into the published clone.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {

                    // Cloning first keeps audio pointing at the local file while audioSend gets
                    // the remote URL. Its size is the byte length of the moved file.
                    MessageTypeAudio audioSend = SerialUtils.cloneObject(audio);
                    audioSend.setSize(fileName.length());


                    String url = CloudStorageController.getInstance().upload(fileName, "audio");

                    audio.setFinished(true);
                    audio.setStarted(false);
                    audio.setFailed(false);

                    audioSend.setUrl(url);

                    // the cast picks the generic message overload that publishes the uploaded audio
                    send((MessageChat) audioSend, t);


                } catch (Exception e) {
                    // Any upload or publish failure only flips the in-memory flags to failed and
                    // reports the exception.
                    audio.setFinished(false);
                    audio.setStarted(false);
                    audio.setFailed(true);
                    FirebaseCrash.report(e);
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * The clone taken before any change keeps the remote URL. It is needed to delete the server
     * copy after m's URL has been replaced by the local path, and also when setup fails.
     */
    public void downloadAudio(final MessageTypeAudio m) {

        final MessageTypeAudio remove = SerialUtils.cloneObject(m);

        try {

            m.setFinished(false);
            m.setStarted(true);
            m.setFailed(false);
            EventBus.getDefault().post(new MessageUpdatedEvent(m));


            File dir = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/audios/");

            if (!dir.exists()) {
                dir.mkdirs();
            }

            final File fileAudio = new File(dir, CloudStorageController.getInstance().getNameFromUrl(m.getUrl()));

            // Rejects file names that resolve outside the audios folder. For example, with the
            // folder at /sdcard/audios, a name "../x" resolves to /sdcard/x, which does not start
            // with "/sdcard/audios/". The trailing separator also rejects a sibling such as
            // /sdcard/audiosX. The IOException lands in the outer catch.
            if (!fileAudio.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid audio file name");
            }

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {


                    InputStream input = null;
                    FileOutputStream output = null;
                    try {

                        Log.e("Download", "start download "
                                + Thread.currentThread().getName() + " time "
                                + System.currentTimeMillis());


                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder().url(m.getUrl())
                                .build();

                        // The body stream is taken before the success check, so the finally block
                        // still closes it when an error code causes the throw.
                        Response response = client.newCall(request).execute();
                        input = response.body().byteStream();
                        if (!response.isSuccessful())
                            throw new IOException("Unexpected code " + response);

                        output = new FileOutputStream(fileAudio);

                        // The body is copied in 2048-byte chunks until read returns -1 at the end
                        // of the stream.
                        byte data[] = new byte[2048];


                        while (true) {

                            int count = input.read(data);
                            if (count == -1)
                                break;

                            output.write(data, 0, count);

                        }


                        // Only after the whole body is written is the message switched to the
                        // local path. The server copy is then deleted, so the file stays on the
                        // server only until this download finishes.
                        m.setUrl(fileAudio.getAbsolutePath());
                        m.setFinished(true);
                        m.setStarted(false);
                        m.setFailed(false);
                        MessageDao.getInstance().modifyPath(m);
                        removeAudioFromServer(remove);

                        EventBus.getDefault().post(new MessageUpdatedEvent(m));

                    } catch (SocketTimeoutException e) {

                        // SocketTimeoutException is a subclass of IOException, so it must be
                        // caught first. Timeouts are marked failed and shown to the UI but, unlike
                        // other I/O errors below, not sent to crash reporting.
                        Log.e("Download", e.getMessage(), e);
                        m.setFinished(false);
                        m.setStarted(false);
                        m.setFailed(true);
                        EventBus.getDefault().post(new MessageUpdatedEvent(m));

                    } catch (IOException e) {
                        FirebaseCrash.report(e);
                        Log.e("Download", e.getMessage(), e);
                        m.setFinished(false);
                        m.setStarted(false);
                        m.setFailed(true);
                        EventBus.getDefault().post(new MessageUpdatedEvent(m));

                    } finally {
                        try {
                            if (input != null)
                                input.close();
                            if (output != null)
                                output.close();
                        } catch (IOException e) {
                            FirebaseCrash.report(e);
                            Log.e("Download", e.getMessage(), e);
                        }
                    }

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            FirebaseCrash.report(e);

            // Failures before the transfer starts, including the path check, still delete the
            // server copy, using the clone's remote URL.
            removeAudioFromServer(remove);

        }
    }

    /**
     * Stores an outgoing message and publishes it at once unless it is an image; images are only
     * stored and announced here. MessageAddedEvent is posted after the publish attempt, and the
     * caller gets the local row id.
     */
    public long insert(final MessageChat m, final TalkChat t) {
        MessageDao dao = MessageDao.getInstance();

        long id = dao.insert(m);

        m.setId(id);


        if (!(m instanceof MessageTypeImage)) {
            send(m, t);
        }

        EventBus.getDefault().post(new MessageAddedEvent(m));

        return id;
    }

    /**
     * Works on a clone so the caller's object is left unchanged. The clone gets the talk's profile
     * as recipient, the current user id as sender, and its own local row id as idDeviceFrom, which
     * the recipient later echoes back in receipts. A missing user raises an exception that is
     * caught and reported, so nothing is published.
     */
    public void send(final MessageChat mm, final TalkChat t) {

        try {

            final MessageChat m = SerialUtils.cloneObject(mm);

            PresenceController.getInstance().changeOnline(true);

            final User user = UserController.getInstance().getUser();

            m.setIdProfile(t.getIdProfile());

            m.setIdProfileFrom(user.id);

            m.setIdDeviceFrom(m.getId());

            // When no talk exists yet, the given talk is inserted with this message as its last.
            // Otherwise only the preview is updated, with no unread increment, since the message
            // is outgoing.
            if (!TalkController.getInstance().talkingTo(m.getIdProfile())) {
                t.setLastMessageId(m.getId());
                t.setLastMessage(m);
                TalkController.getInstance().insert(t);


            } else {
                TalkController.getInstance().updateLastMessage(m, false);
            }


            MessageChat send = SerialUtils.cloneObject(m);
            // The wire copy has mine set to false because for the recipient the message is not
            // theirs. The local clone keeps its flag.
            send.setMine(false);


            JSONObject json = new JSONObject();
            json.put("act", "message");
            json.put("msg", AppUtils.gson().toJson(send));

            int idServer = MQConnectionService.getInstance().send("message/" + m.getIdProfile(), json.toString());

            // The id returned by the broker send is stored on the local row, looked up by local id
            // and the talk's profile.
            MessageDao.getInstance().modifyIdServer(idServer, m.getId(), t.getIdProfile());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }

    }

    /**
     * Marks a message SENT after delivery is confirmed. Messages with no positive id, no text or
     * no sender are ignored. mine is recomputed by comparing the sender with the current user id,
     * ignoring case, so the talk preview and UI get the right flag.
     */
    public void updateDelivery(MessageChat m) {


        final MessageChat msg = SerialUtils.cloneObject(m);

        if (msg.getId() > 0 && msg.getMessage() != null &&
                msg.getIdProfileFrom() != null) {

            User u = UserController.getInstance().getUser();
            msg.setMine(msg.getIdProfileFrom().equalsIgnoreCase(u.id));

            MessageDao.getInstance().modifyStatus(msg.getId(), msg.getIdProfile(), StatusType.SENT);

            msg.setStatus(StatusType.SENT);
            TalkController.getInstance().updateLastMessage(msg, false);
            EventBus.getDefault().post(new MessageUpdatedEvent(msg));

        }
    }

    /**
     * Both the full image and its thumbnail are deleted. Audio removal below uses the same
     * deleteImage call on its single URL.
     */
    public void removeImageFromServer(final MessageTypeImage m) {
        CloudStorageController.getInstance().deleteImage(m.getUrl());
        CloudStorageController.getInstance().deleteImage(m.getUrlThumb());
    }

    public void removeAudioFromServer(final MessageTypeAudio m) {
        CloudStorageController.getInstance().deleteImage(m.getUrl());
    }

    /**
     * Image and audio rows are deleted one at a time first, so their local files or server copies
     * are removed. Then all rows for the profile are cleared and the talk's last message is
     * dropped. A failure anywhere stops the rest and is reported.
     */
    public void cleanChat(final String idProfile) {
        try {


            List<MessageChat> list = MessageDao.getInstance().list(idProfile);

            if (list != null) {

                for (MessageChat m : list) {


                    if (m.getType().equals(MessageType.IMAGE) || m.getType().equals(MessageType.AUDIO))
                        delete(m);

                }

            }

            MessageDao.getInstance().clean(idProfile);
            TalkController.getInstance().removeLastMessage(idProfile);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * A URL without "http" is treated as a local file and removed from the media store. A remote
     * URL is deleted from the server only for received messages, where mine is false. A failed
     * local file removal is reported but MessageDeletedEvent is still posted.
     */
    public void delete(final MessageChat m) {
        try {

            MessageDao.getInstance().delete(m.getId(), m.getIdProfile());

            if (m instanceof MessageTypeImage) {
                final MessageTypeImage img = (MessageTypeImage) m;

                if (!img.getUrl().contains("http")) {

                    try {
                        AppUtils.deleteFileFromMediaStore(MyApplication.getAppContext().getContentResolver(), new File(img.getUrl()));
                    } catch (Exception e) {
                        FirebaseCrash.log("Falha ao apagar mensagem image");
                        FirebaseCrash.report(e);
                        Log.e("delete", "falha ao apagar image", e);
                    }

                } else {
                    if (!m.isMine()) {
                        removeImageFromServer(img);
                    }
                }

            } else if (m instanceof MessageTypeAudio) {

                final MessageTypeAudio audio = (MessageTypeAudio) m;

                if (!audio.getUrl().contains("http")) {


                    try {
                        AppUtils.deleteFileFromMediaStore(MyApplication.getAppContext().getContentResolver(), new File(audio.getUrl()));
                    } catch (Exception e) {
                        FirebaseCrash.log("Falha ao apagar mensagem audio");
                        FirebaseCrash.report(e);
                        Log.e("delete", "falha ao apagar audio", e);
                    }

                } else {
                    if (!m.isMine())
                        removeAudioFromServer(audio);
                }

            }

            EventBus.getDefault().post(new MessageDeletedEvent(m));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Returns whatever the DAO gives for the profile, including null, without filtering.
     */
    public List<MessageChat> list(final String idProfile) {

        List<MessageChat> list = MessageDao.getInstance().list(idProfile);

        return list;
    }

    /**
     * Saves the image's changed path fields through modifyPath; errors are logged and reported,
     * not passed on.
     */
    public void updateImageDetails(MessageTypeImage m) {

        try {
            MessageDao.getInstance().modifyPath(m);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }
}
