/*
 * Keeps one user's local message store, talk list and registered MessageListener objects in step
 * with a Firebase Realtime Database inbox and Firebase Storage. register listens on messages/<my
 * id>: each entry there is either a status receipt for a message this user sent or a new text,
 * image or audio message, which is stored, attached to a talk, announced to listeners and answered
 * with a receipt pushed back to the sender's inbox. Outgoing messages go through insert and send,
 * which push a map into the recipient's inbox; audio is first copied under external storage and
 * uploaded, and is sent once the upload succeeds. Downloaded audio and deleted media remove their
 * server copies and their files records.
 */
package com.pelnono.chat.app.controller;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.pelnono.chat.app.ChatActivity;
import com.pelnono.chat.app.MainActivity;
import com.pelnono.chat.app.MyApplication;
import com.pelnono.chat.app.dao.BaseDao;
import com.pelnono.chat.app.dao.MessageDao;
import com.pelnono.chat.app.entity.MessageChat;
import com.pelnono.chat.app.entity.MessageTypeAudio;
import com.pelnono.chat.app.entity.MessageTypeImage;
import com.pelnono.chat.app.entity.TalkChat;
import com.pelnono.chat.app.entity.firebase.Message;
import com.pelnono.chat.app.entity.firebase.Presence;
import com.pelnono.chat.app.entity.firebase.User;
import com.pelnono.chat.app.entity.type.MessageType;
import com.pelnono.chat.app.entity.type.StatusType;
import com.pelnono.chat.app.util.AppUtils;
import com.br.tallania.util.MD5;
import com.pelnono.chat.app.util.NotificationChat;
import com.br.tallania.util.SerialUtils;
import com.br.tallania.util.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

public class MessageController {

    private static final String TAG = "MessageController";
    /**
     * Single shared controller, created on the first getInstance call and reused afterwards.
     */
    private static MessageController instance;
    private FirebaseDatabase database;
    /**
     * Set once register has attached its child listener, so later calls do not attach a second
     * one.
     */
    private boolean registered = false;
    /**
     * Observers told about added, updated and deleted messages; a HashSet keeps a listener that is
     * added twice as one entry.
     */
    private Set<MessageListener> listeners = new HashSet<>();

    private MessageController() {
        database = BaseDao.getDatabase();
    }

    public static MessageController getInstance() {
        if (instance == null) {
            instance = new MessageController();
        }

        return instance;
    }

    /**
     * Needs UserController to already hold the current user, since the inbox path is built from
     * its id.
     */
    public void register() {

        if (!registered) {

            final User me = UserController.getInstance().getUser();

            // This user's inbox: send and updateReceivedMessage on other devices push entries
            // under messages/<recipient id>, so everything addressed to this user arrives here.
            DatabaseReference ref = database.getReference("messages").child(me.id);
            // Keeps the inbox in the local cache, unlike the other users' inboxes written to
            // elsewhere, which set keepSynced(false).
            ref.keepSynced(true);
            ref.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    Log.d(TAG, "chegou mensagem: " + dataSnapshot.toString());

                    MessageChat msg = null;
                    boolean isNotify = false;
                    boolean failed = false;
                    try {
                        Message m = dataSnapshot.getValue(Message.class);
                        // The push key is kept so a new message can be stored with it as its
                        // server id.
                        m.key = dataSnapshot.getKey();
                        // isMine true marks a receipt written by updateReceivedMessage on the
                        // receiving side, carrying the idDeviceFrom of a message this user sent,
                        // so only its status is applied here.
                        if (m.isMine) {
                            msg = new MessageChat(m.message, m.isMine);
                            msg.setStatus(StatusType.getInstance(m.status));
                            msg.setIdProfile(m.idProfile);
                            msg.setIdDeviceFrom(m.idDeviceFrom);

                            // The stored message is looked up by sender device id and profile;
                            // when a stored row comes back it replaces the partial message built
                            // from the receipt, so listeners get the full message.
                            MessageChat update = MessageDao.getInstance().modifyStatus(msg.getIdDeviceFrom(), msg.getIdProfile(), msg.getStatus());
                            if (update != null) {
                                msg = update;
                            }
                            TalkChat t = TalkController.getInstance().getTalk(m.idProfile);
                            // The talk's last message is only changed when it is this same message
                            // (same idDeviceFrom), so a receipt for an older message does not
                            // overwrite a newer preview.
                            if (t != null && t.getLastMessage() != null && t.getLastMessage().getIdDeviceFrom() != null && msg.getIdDeviceFrom() != null
                                    && t.getLastMessage().getIdDeviceFrom().equals(msg.getIdDeviceFrom())) {
                                MessageChat last = t.getLastMessage();
                                last.setStatus(StatusType.getInstance(m.status));
                                TalkController.getInstance().updateLastMessage(last, false);
                            }
                            synchronized (listeners) {
                                for (MessageListener l : listeners) {
                                    l.update(msg);
                                }
                            }
                        } else if (BlockProfileController.getInstance().verifyBlocked(m.idProfile)) {
                            return;
                        } else {

                            // The inner finally sends the receipt to the sender whenever a message
                            // object was built, even when a later step throws.
                            try {
                                if (m.type == MessageType.TEXT.getValue()) {
                                    msg = new MessageChat(m.message, m.isMine);
                                } else if (m.type == MessageType.IMAGE.getValue()) {
                                    MessageTypeImage img = new MessageTypeImage(m.message, m.isMine);
                                    img.setUrl(m.url);
                                    img.setUrlThumb(m.urlThumb);
                                    img.setSize(m.size);
                                    msg = img;
                                } else if (m.type == MessageType.AUDIO.getValue()) {
                                    MessageTypeAudio aud = new MessageTypeAudio(m.message, m.isMine);
                                    aud.setUrl(m.url);
                                    aud.setSeconds(m.seconds);
                                    aud.setSize(m.size);
                                    aud.setStarted(true);
                                    msg = aud;
                                } else {
                                    // An unknown type leaves msg null, so no receipt is sent, but
                                    // the outer finally still deletes the entry from the server.
                                    return;
                                }
                                msg.setIdProfile(m.idProfile);
                                msg.setType(MessageType.getInstance(m.type));
                                msg.setDateSent(new Date(m.dateSent));
                                msg.setIdDeviceFrom(m.idDeviceFrom);
                                // Stored as SEND at first; updateReceivedMessage in the inner
                                // finally then writes the received or viewed status.
                                msg.setStatus(StatusType.SEND);
                                msg.setIdServer(m.key);

                                long id = MessageDao.getInstance().insert(msg);
                                // A zero id counts as a failed insert; the inner finally still
                                // sends the receipt, then the outer catch sets failed so the entry
                                // stays on the server.
                                if (id == 0) {
                                    throw new IllegalStateException("message not stored: " + m.key);
                                }
                                msg.setId(id);

                                // The first message from a profile creates its talk; later ones
                                // update the talk's last message, passing true when that chat is
                                // not open or the user is not online.
                                if (!TalkController.getInstance().talkingTo(m.idProfile)) {
                                    TalkController.getInstance().insertFromMessage(msg);
                                } else {
                                    TalkController.getInstance().updateLastMessage(msg, (msg != null && (!ChatActivity.CHAT_OPENED_ID.equals(msg.getIdProfile()) || !AppUtils.userOnline())));
                                }


                                synchronized (listeners) {
                                    for (MessageListener l : listeners) {
                                        l.add(msg);
                                    }
                                }

                                // For example, with the chat of this sender open and the user
                                // online, isNotify is false; with any other chat open it is true.
                                isNotify = (!ChatActivity.CHAT_OPENED_ID.equals(m.idProfile)) || !AppUtils.userOnline();


                                // The system notification is only shown when MainActivity is not
                                // running.
                                if (isNotify && !MainActivity.running) {
                                    NotificationChat.showMessageNotification();
                                }

                                // Received audio is downloaded right away only when both storage
                                // permissions are granted; otherwise it is marked finished and
                                // SENT without a local file and listeners are updated.
                                if (msg instanceof MessageTypeAudio) {

                                    String perm0 = Manifest.permission.READ_EXTERNAL_STORAGE;
                                    String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                    if (EasyPermissions.hasPermissions(MyApplication.getAppContext(), perm0, perm)) {
                                        downloadAudio((MessageTypeAudio) msg);
                                    } else {
                                        ((MessageTypeAudio) msg).setFinished(true);
                                        ((MessageTypeAudio) msg).setStarted(false);
                                        ((MessageTypeAudio) msg).setFailed(false);
                                        msg.setStatus(StatusType.SENT);
                                        MessageDao.getInstance().modifyStatus(msg.getId(), msg.getIdProfile(), StatusType.SENT);
                                        for (MessageListener l : listeners) {
                                            l.update(msg);
                                        }
                                    }

                                }

                            } finally {
                                if (msg != null) {
                                    updateReceivedMessage(msg);
                                }
                            }

                        }
                    } catch (Exception e) {
                        // Any exception, including the zero-id insert, is logged and reported, and
                        // marks the entry as failed.
                        Log.e(TAG, e.getMessage(), e);
                        FirebaseCrash.report(e);
                        failed = true;
                    } finally {
                        // A message that failed here stays on the server and comes again on the next start.
                        if (!failed) {
                            dataSnapshot.getRef().removeValue();
                        }
                    }

                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    // Changes to an inbox entry are only logged; entries are consumed in
                    // onChildAdded.
                    Log.d(TAG, "onChildChanged - " + s + " - " + dataSnapshot.toString());
                }

                // Removals, including the ones onChildAdded causes itself, need no handling.
                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            // Set only after the listener is attached, so an exception before this point lets a
            // later call try again.
            registered = true;
        }
    }

    /**
     * Delegates to MessageDao, which chooses the order and the meaning of unread.
     */
    public List<MessageChat> lastUnreadMessages(int limit) {
        return MessageDao.getInstance().lastUnreadMessages(limit);
    }

    /**
     * Builds a receipt with idProfile set to this user and isMine true, so the sender's register
     * treats it as a status update; pushes it to the sender's inbox and stores the same status
     * locally. Errors are logged and reported, not thrown.
     */
    public void updateReceivedMessage(MessageChat m) {
        try {
            User me = UserController.getInstance().getUser();
            Message update = new Message();
            update.idProfile = me.id;
            update.dateSent = m.getDateSent().getTime();
            update.idDeviceFrom = m.getIdDeviceFrom();
            update.isMine = true;

            // For example, if the user is online and the chat with m's sender is open the status
            // is OTHER_VISUALIZED; offline, or with another chat open, it is OTHER_RECEIVED.
            if (AppUtils.userOnline()) {
                update.status = ChatActivity.CHAT_OPENED_ID.equals(m.getIdProfile()) ? StatusType.OTHER_VISUALIZED.getValue() : StatusType.OTHER_RECEIVED.getValue();
            } else {
                update.status = StatusType.OTHER_RECEIVED.getValue();
            }

            DatabaseReference to = database.getReference("messages").child(m.getIdProfile());
            // The other user's inbox is not kept in the local cache.
            to.keepSynced(false);
            // toMapUpdate is used instead of toMap, so the receipt carries the map form meant for
            // status updates.
            to.push().setValue(update.toMapUpdate());

            MessageDao.getInstance().modifyStatus(m.getId(), m.getIdProfile(), StatusType.getInstance(update.status));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }


    public void send(final MessageTypeAudio audio, final TalkChat t) throws Exception {
        File fileUrl = new File(audio.getUrl());
        // The name comes from the MD5 of the file content, so the same recording always gets the
        // same local and remote name.
        String uid = MD5.calculateMD5(fileUrl) + ".3gpp";
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/audios/");

        if (!dir.exists()) {
            dir.mkdirs();
        }
        final File fileName = new File(dir, uid);
        AppUtils.copy(fileUrl, fileName);
        // The original file is only deleted after the copy, and the message then points at the
        // copy.
        fileUrl.delete();
        audio.setUrl(fileName.getAbsolutePath());
        MessageDao dao = MessageDao.getInstance();
        long id = dao.insert(audio);
        audio.setId(id);
        audio.setFinished(false);
        audio.setStarted(true);
        audio.setFailed(false);
        for (MessageListener l : listeners) {
            l.add(audio);
        }


        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference audios = storage.getReference().child("audios").child(audio.getIdProfile()).child(uid);
        UploadTask uploadTask = audios.putStream(new FileInputStream(fileName));
        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                audio.setFinished(true);
                audio.setStarted(false);
                audio.setFailed(false);
                // The sent message is a clone so the remote URL and size do not overwrite the
                // local path kept in audio.
                MessageTypeAudio audioSend = SerialUtils.cloneObject(audio);
                audioSend.setSize(taskSnapshot.getMetadata().getSizeBytes());
                audioSend.setUrl(taskSnapshot.getDownloadUrl().toString());
                // The cast picks the MessageChat overload, which pushes the message to the
                // recipient's inbox.
                send((MessageChat) audioSend, t);

            }
        });
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // On upload failure the local audio stays stored and is marked failed, not
                // started, for listeners to show.
                FirebaseCrash.report(e);
                audio.setStarted(false);
                audio.setFailed(true);
                notifyMessageChanged(audio);
            }
        });
    }

    public void downloadAudio(final MessageTypeAudio m) {
        // Cloned before m is changed, so the later server cleanup still gets the remote Storage
        // URL after m's URL is replaced by the local path.
        final MessageTypeAudio remove = SerialUtils.cloneObject(m);
        try {

            m.setFinished(false);
            m.setStarted(true);
            m.setFailed(false);
            for (MessageListener l : listeners) {
                l.update(m);
            }


            FirebaseStorage storage = FirebaseStorage.getInstance();
            // The Storage reference is resolved from the message URL; its object name becomes the
            // local file name in the same audios folder that send uses.
            final StorageReference audioRef = storage.getReferenceFromUrl(m.getUrl());

            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/audios/");


            if (!dir.exists()) {
                dir.mkdirs();
            }


            final File fileAudio = new File(dir, audioRef.getName());

            // A missing file or one under 100 bytes is treated as not downloaded and fetched
            // again.
            if (!fileAudio.exists() || fileAudio.length() < 100) {
                FileDownloadTask task = audioRef.getFile(fileAudio);
                task.addOnCompleteListener(new OnCompleteListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<FileDownloadTask.TaskSnapshot> task) {
                        if (!task.isSuccessful()) {
                            // a partial file would pass for the downloaded one on the next try
                            fileAudio.delete();
                            // After a failed download the server copy is kept, since the early
                            // return skips removeAudioFromServer, so a later try can fetch it
                            // again.
                            m.setStarted(false);
                            m.setFailed(true);
                            for (MessageListener l : listeners) {
                                l.update(m);
                            }
                            return;
                        }
                        try {

                            // On success the message is stored as SENT with its local path, and
                            // the finally removes the server file and files record even if these
                            // local updates throw.
                            m.setStatus(StatusType.SENT);
                            MessageDao.getInstance().modifyStatus(m.getId(), m.getIdProfile(), StatusType.SENT);

                            m.setUrl(fileAudio.getAbsolutePath());
                            m.setFinished(true);
                            m.setStarted(false);
                            m.setFailed(false);
                            MessageDao.getInstance().modifyPath(m);
                            for (MessageListener l : listeners) {
                                l.update(m);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);
                            FirebaseCrash.report(e);
                        } finally {
                            removeAudioFromServer(remove);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Errors before the download starts, such as an unusable URL, mark the audio failed
            // and notify listeners.
            Log.e(TAG, e.getLocalizedMessage(), e);
            FirebaseCrash.report(e);
            m.setStarted(false);
            m.setFailed(true);
            notifyMessageChanged(m);
        }
    }

    /**
     * Stores m and gives it its database id before sending, so send and the listeners see the id;
     * image messages are stored and announced here but not sent by this method.
     */
    public long insert(MessageChat m, TalkChat t) {
        MessageDao dao = MessageDao.getInstance();
        long id = dao.insert(m);
        m.setId(id);
        if (!(m instanceof MessageTypeImage)) {
            send(m, t);
        }

        synchronized (listeners) {
            for (MessageListener l : listeners) {
                l.add(m);
            }
        }
        return id;
    }

    /**
     * Tells every listener that m changed, without touching storage.
     */
    public void notifyMessageChanged(MessageChat m) {
        for (MessageListener l : listeners) {
            l.update(m);
        }
    }

    /**
     * Pushes m to the recipient's inbox with idProfile set to this user and isMine false, so the
     * recipient's register treats it as a new message. Requires m's type, status and date to be
     * set; any exception is logged and reported, and nothing is pushed.
     */
    public void send(final MessageChat m, final TalkChat t) {
        try {
            // Marks this user as online before sending.
            PresenceController.getInstance().changeOnline(true);


            final MessageDao dao = MessageDao.getInstance();

            User userDetail = UserController.getInstance().getUser();

            Message fireMsg = new Message();
            fireMsg.type = m.getType().getValue();
            fireMsg.idProfile = userDetail.id;
            fireMsg.isMine = false;
            fireMsg.message = m.getMessage();
            fireMsg.status = m.getStatus().getValue();
            fireMsg.idDeviceFrom = m.getIdDeviceFrom();
            fireMsg.dateSent = m.getDateSent().getTime();

            if (m instanceof MessageTypeImage) {
                MessageTypeImage img = ((MessageTypeImage) m);
                fireMsg.url = img.getUrl();
                fireMsg.urlThumb = img.getUrlThumb();
                fireMsg.size = img.getSize();

                // Media messages also record a files entry for the recipient, later removed by
                // removeImageFromServer or removeAudioFromServer on the receiving side.
                addFileHistory(fireMsg, t);
            } else if (m instanceof MessageTypeAudio) {
                MessageTypeAudio aud = ((MessageTypeAudio) m);
                fireMsg.url = aud.getUrl();
                fireMsg.seconds = aud.getSeconds();
                fireMsg.size = aud.getSize();

                addFileHistory(fireMsg, t);
            }


            // The first message to a profile saves the talk with this message as its last one;
            // otherwise only the last message changes.
            if (!TalkController.getInstance().talkingTo(m.getIdProfile())) {
                t.setLastMessageId(m.getId());
                t.setLastMessage(m);
                TalkController.getInstance().insert(t);
            } else {
                TalkController.getInstance().updateLastMessage(m, false);
            }

            DatabaseReference to = database.getReference("messages").child(m.getIdProfile());
            to.keepSynced(false);
            Task<Void> voidTask = to.push().setValue(fireMsg.toMap());
            // When the push task completes, the message becomes SENT in the DAO, in the talk and
            // for listeners.
            voidTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    m.setStatus(StatusType.SENT);
                    dao.modifyStatus(m.getId(), m.getIdProfile(), StatusType.SENT);

                    TalkController.getInstance().updateLastMessage(m, false);

                    synchronized (listeners) {
                        for (MessageListener l : listeners) {

                            l.update(m);
                        }
                    }
                }
            });


        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Only a known presence that is offline triggers a push of the talk's profile id to the
     * notification node; a null presence sends nothing.
     */
    public void sendNotification(final TalkChat t, Presence presence) {
        if (presence != null && !presence.online) {
            DatabaseReference to = database.getReference("notification");
            to.keepSynced(false);
            Map<String, Object> notification = new HashMap<>();
            notification.put("idProfile", t.getIdProfile());
            to.push().setValue(notification);
        }
    }

    /**
     * Writes files/<recipient id>/<sender device id>, so writing the same message again overwrites
     * its record; urlThumb is null for audio. Errors are logged and reported.
     */
    public void addFileHistory(Message m, TalkChat t) {
        try {

            DatabaseReference to = database.getReference("files");
            to.keepSynced(false);
            Map<String, Object> img = new HashMap<>();
            img.put("from", UserController.getInstance().getUser().id);
            img.put("dateSent", m.dateSent);
            img.put("img", m.url);
            img.put("imgThumb", m.urlThumb);
            to.child(t.getIdProfile()).child(m.idDeviceFrom).setValue(img);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Three separate try blocks, so a failure deleting one file still lets the thumbnail and the
     * files record be tried.
     */
    public void removeImageFromServer(MessageTypeImage m) {

        try {
            // Only URLs containing firebase are treated as Storage objects; other URLs, such as
            // local paths, are left alone.
            if (m.getUrl() != null && !m.getUrl().isEmpty() && m.getUrl().contains("firebase")) {
                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference ref = storage.getReferenceFromUrl(m.getUrl());
                ref.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }

        try {
            if (m.getUrlThumb() != null && !m.getUrlThumb().isEmpty() && m.getUrlThumb().contains("firebase")) {
                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference refThumb = storage.getReferenceFromUrl(m.getUrlThumb());
                refThumb.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }

        try {
            DatabaseReference to = database.getReference("files");
            to.keepSynced(false);
            // files/<my id>/<device id> is the record the sender's addFileHistory wrote when
            // sending this message to this user.
            to.child(UserController.getInstance().getUser().id).child(m.getIdDeviceFrom()).getRef().removeValue();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Same cleanup as removeImageFromServer for an audio file, which has no thumbnail.
     */
    public void removeAudioFromServer(MessageTypeAudio m) {

        try {
            if (m.getUrl() != null && !m.getUrl().isEmpty() && m.getUrl().contains("firebase")) {
                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference ref = storage.getReferenceFromUrl(m.getUrl());
                ref.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }

        try {
            DatabaseReference to = database.getReference("files");
            to.keepSynced(false);
            to.child(UserController.getInstance().getUser().id).child(m.getIdDeviceFrom()).getRef().removeValue();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Removes the server node for this profile under this user's inbox, deletes each image and
     * audio message through delete, then clears the profile's rows and broadcasts cleanMessages
     * locally. Errors are logged and reported.
     */
    public void cleanChat(String idProfile) {
        try {

            String id = UserController.getInstance().getUser().id;

            database.getReference("messages").child(id).child(idProfile).getRef().removeValue();

            List<MessageChat> list = MessageDao.getInstance().list(idProfile);
            if (list != null) {
                for (MessageChat m : list) {
                    // Media goes through delete so local files or server copies are removed;
                    // delete also removes the row and notifies listeners before clean drops the
                    // rest.
                    if (m.getType().equals(MessageType.IMAGE) || m.getType().equals(MessageType.AUDIO)) {
                        delete(m);
                    }
                }
            }

            MessageDao.getInstance().clean(idProfile);

            Intent registrationComplete = new Intent("cleanMessages");
            LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(registrationComplete);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Removes the row first, then the media: a file that StorageUtils finds at the URL is deleted
     * through the media store, otherwise a received message's server copy is removed. Listeners
     * get delete last; errors are logged and reported.
     */
    public void delete(MessageChat m) {
        try {
            MessageDao.getInstance().delete(m.getId(), m.getIdProfile());

            if (m instanceof MessageTypeImage) {
                MessageTypeImage img = ((MessageTypeImage) m);
                if (StorageUtils.verifyContentExist(img.getUrl())) {
                    try {
                        AppUtils.deleteFileFromMediaStore(MyApplication.getAppContext().getContentResolver(), new File(img.getUrl()));
                    } catch (Exception e) {
                        FirebaseCrash.log("Falha ao apagar mensagem image");
                        FirebaseCrash.report(e);
                        Log.e("delete", "falha ao apagar image", e);
                    }
                } else if (!m.isMine()) {
                    removeImageFromServer(img);
                }
            } else if (m instanceof MessageTypeAudio) {
                MessageTypeAudio audio = ((MessageTypeAudio) m);
                if (StorageUtils.verifyContentExist(audio.getUrl())) {
                    try {
                        AppUtils.deleteFileFromMediaStore(MyApplication.getAppContext().getContentResolver(), new File(audio.getUrl()));
                    } catch (Exception e) {
                        FirebaseCrash.log("Falha ao apagar mensagem audio");
                        FirebaseCrash.report(e);
                        Log.e("delete", "falha ao apagar audio", e);
                    }
                } else if (!m.isMine()) {
                    removeAudioFromServer(audio);
                }
            }

            synchronized (listeners) {
                for (MessageListener l : listeners) {
                    l.delete(m);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Delegates to MessageDao for all stored messages of one profile.
     */
    public List<MessageChat> list(String idProfile) {
        List<MessageChat> list = MessageDao.getInstance().list(idProfile);


        return list;
    }

    /**
     * Changes to the set synchronize on it, as the notification loops in register and send do.
     */
    public void removeListener(MessageListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void addListener(MessageListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Saves the message's path fields through modifyPath; errors are logged and reported.
     */
    public void updateImageDetails(MessageTypeImage m) {
        try {
            MessageDao.getInstance().modifyPath(m);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }


    /**
     * Callbacks made by this controller: add for a newly stored message, update for status or
     * transfer changes, delete after removal.
     */
    public interface MessageListener {
        void add(MessageChat m);

        void update(MessageChat m);

        void delete(MessageChat m);
    }
}
