/*
 * Keeps the user's talks (one per other profile) in step between the local TalkDao store and the
 * Firebase node talks/<current user id>, and passes every change to the registered TalkListener
 * objects. Writes go to the local store first, then to listeners, then to Firebase. Remote changes
 * arrive through the single read in list() and through changeProfileListener, which UserController
 * is given for each profile and which feeds updateDetail. getReference needs UserController to
 * already hold a logged-in user, so most methods assume one exists. Listener notification loops
 * run under a lock on talkListeners.
 */
package com.pelnono.chat.app.controller;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.pelnono.chat.app.MyApplication;
import com.pelnono.chat.app.R;
import com.pelnono.chat.app.dao.BaseDao;
import com.pelnono.chat.app.dao.TalkDao;
import com.pelnono.chat.app.entity.MessageChat;
import com.pelnono.chat.app.entity.TalkChat;
import com.pelnono.chat.app.entity.UnreadCount;
import com.pelnono.chat.app.entity.firebase.Talk;
import com.pelnono.chat.app.entity.firebase.UserDetail;
import com.pelnono.chat.app.entity.type.StatusType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TalkController {

    private static final String TAG = "TalkController";

    /**
     * Created lazily by getInstance; every caller shares this one object and its listener list.
     */
    private static TalkController instance;

    private FirebaseDatabase database;
    /**
     * Receivers of onInsert, onUpdate and onDelete; every notification loop locks this list while
     * iterating.
     */
    private List<TalkListener> talkListeners;

    /**
     * Callbacks for screens that show talks; each receives the talk as stored after the change, or
     * as passed in for a deletion.
     */
    public interface TalkListener {

        void onUpdate(TalkChat t);

        void onInsert(TalkChat t);

        void onDelete(TalkChat t);

    }

    private TalkController() {
        talkListeners = new ArrayList<>();
        database = BaseDao.getDatabase();
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static TalkController getInstance() {
        if (instance == null) {
            instance = new TalkController();
        }
        return instance;
    }

    public TalkChat getTalk(String id) {
        return TalkDao.getInstance().get(id);
    }

    /**
     * True when the local store already has a talk for this profile id, so callers can avoid
     * creating a duplicate.
     */
    public boolean talkingTo(String id) {
        return TalkDao.getInstance().get(id) != null;
    }

    /**
     * A positive id means the talk is already stored locally, so only its details are rewritten;
     * otherwise a new row is inserted. In both cases listeners receive onInsert.
     */
    public void insert(TalkChat t) {
        if (t.getId() > 0) {
            TalkDao.getInstance().updateDetail(t);

        } else {
            TalkDao.getInstance().insert(t);
        }

        /**
         * 1 - Notify listeners
         */
        synchronized (talkListeners) {
            for (TalkListener listener : talkListeners) {
                listener.onInsert(t);
            }
        }

        /**
         * 2 - Update in Firebase
         */
        final String idProfile = t.getIdProfile();
        final DatabaseReference talks = getReference("talks");
        // Replaces the whole talks/<my id>/<idProfile> node with the map built from t, so any
        // field missing from that map is dropped remotely.
        Task<Void> voidTask = talks.child(idProfile).setValue(new Talk().toMap(t));
        voidTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The local status moves to SENT only after Firebase confirms the write; a failed
                // write leaves the status unchanged and only reports the error.
                if (task.isSuccessful()) {
                    /**
                     * 3 - Update talk status
                     */
                    TalkDao.getInstance().modifyStatus(idProfile, StatusType.SENT);

                    /**
                     * Listen to profile changes
                     */
                    UserController.getInstance().listen(idProfile, changeProfileListener);
                }
            }
        });

        voidTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                FirebaseCrash.log("Falha ao inserir conversa");
                FirebaseCrash.report(e);
            }
        });

    }

    /**
     * Creates a talk for a message from a profile that has none yet. A placeholder row is stored
     * at once so the message has somewhere to live, then the sender's profile is fetched and the
     * full data goes through insert().
     */
    public void insertFromMessage(final MessageChat m) {
        // Insert temporary talk
        // age 100, gender male, talk not blocked
        TalkChat temp = new TalkChat();
        // Placeholder values until the remote profile loads: nick is the localized anonymous
        // string, images are empty, and one message is unread.
        temp.setAge(100);
        temp.setIdProfile(m.getIdProfile());
        temp.setBlocked(false);
        temp.setGender("M");
        temp.setImageProfile("");
        temp.setImageProfileThumb("");
        temp.setLastMessage(m);
        temp.setLastMessageId(m.getId());
        temp.setNews(1);
        temp.setNick(MyApplication.getAppContext().getResources().getString(R.string.anonymous));
        temp.setLastUpdate(System.currentTimeMillis());
        temp.setTyping(false);

        /**
         * 1 - Add conversation in local database
         */
        final long id = TalkDao.getInstance().insert(temp);
        temp.setId(id);


        /**
         * 2 - Update with other profile data
         */
        UserController.getInstance().find(m.getIdProfile(), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.exists()) {
                    UserDetail u = dataSnapshot.getValue(UserDetail.class);
                    TalkChat talkChat = new TalkChat();
                    // Reusing the stored id makes insert() take its update branch: an id of 7, for
                    // example, is positive, so updateDetail rewrites row 7 instead of adding a
                    // second row.
                    talkChat.setId(id);
                    talkChat.setAge(u.age);
                    talkChat.setIdProfile(m.getIdProfile());
                    talkChat.setBlocked(false);
                    talkChat.setGender(u.gender);
                    talkChat.setImageProfile(u.imgProfile);
                    talkChat.setImageProfileThumb(u.imgProfileThumb);
                    talkChat.setLastMessage(m);
                    talkChat.setLastMessageId(m.getId());
                    talkChat.setNews(1);
                    talkChat.setNick(u.nick);
                    talkChat.setLastUpdate(System.currentTimeMillis());
                    talkChat.setTyping(false);
                    // If the profile does not exist or the lookup is cancelled, the placeholder
                    // stays local with the anonymous nick.
                    insert(talkChat);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                FirebaseCrash.log("Falha ao inserir conversa apartir da msg: " + databaseError.getMessage());
            }
        });

    }

    /**
     * Adding is not deduplicated: a listener added twice receives each event twice.
     */
    public void addListener(TalkListener listener) {
        Log.d(TAG, "addListener");
        talkListeners.add(listener);
    }

    public boolean removeListener(TalkListener listener) {
        Log.d(TAG, "removeListener");
        return talkListeners.remove(listener);
    }

    /*
        News
     */
    public UnreadCount talksUnreadCount() {
        return TalkDao.getInstance().getUnreadCount();
    }

    /**
     * Returns up to 50 locally cached talks right away and subscribes to profile changes for each.
     * Only when the cache is empty does it read the remote list once; those talks reach callers
     * later through onInsert, not through the returned list.
     */
    public List<TalkChat> list() {
        List<TalkChat> list = TalkDao.getInstance().loadCache(50);
        for (TalkChat t : list) {
            UserController.getInstance().listen(t.getIdProfile(), changeProfileListener);
        }
        if (list.isEmpty()) {
            // Reads talks/<my id> ordered by lastUpdate, so children are visited from the oldest
            // update first.
            final Query talks = getReference("talks").orderByChild("lastUpdate");
            talks.keepSynced(true);
            talks.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {

                        if (dataSnapshot != null && dataSnapshot.exists()) {
                            for (DataSnapshot data : dataSnapshot.getChildren()) {

                                Talk u = data.getValue(Talk.class);
                                // The child key is the other profile's id; the stored value does
                                // not carry it.
                                u.id = data.getKey();

                                // Remote talks are stored with the current time as lastUpdate, no
                                // unread messages, no last message and status SENT, since they
                                // already exist in Firebase.
                                TalkChat talkChat = new TalkChat();
                                talkChat.setAge(u.age);
                                talkChat.setIdProfile(u.id);
                                talkChat.setBlocked(false);
                                talkChat.setGender(u.gender);
                                talkChat.setImageProfile(u.imageProfile);
                                talkChat.setImageProfileThumb(u.imageProfileThumb);
                                talkChat.setLastMessage(null);
                                talkChat.setLastMessageId(0);
                                talkChat.setNews(0);
                                talkChat.setNick(u.nick);
                                talkChat.setLastUpdate(System.currentTimeMillis());
                                talkChat.setStatus(StatusType.SENT);
                                talkChat.setTyping(false);
                                // Skips profiles that already have a local row, so a repeated read
                                // does not duplicate talks.
                                if (TalkDao.getInstance().get(talkChat.getIdProfile()) == null) {
                                    TalkDao.getInstance().insert(talkChat);
                                    synchronized (talkListeners) {
                                        for (TalkListener listener : talkListeners) {
                                            listener.onInsert(talkChat);
                                        }
                                    }

                                }
                            }
                        }

                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        FirebaseCrash.report(e);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    FirebaseCrash.log("Falha ao recuperar lista de conversas: " + databaseError.getMessage());
                }
            });
        }
        return list;
    }

    /**
     * Clears the images of the first cached talk whose thumbnail URL matches urlImg, ignoring
     * case; the loop stops after one match, so other talks with the same thumbnail keep it.
     */
    public void removeTalkImage(String urlImg) {
        if (UserController.getInstance().getUser() != null) {

            List<TalkChat> talks = TalkDao.getInstance().cache();
            for (TalkChat t : talks) {
                if (t.getImageProfileThumb() != null && urlImg != null &&
                        t.getImageProfileThumb().equalsIgnoreCase(urlImg)) {

                    // update nas conversas existentes
                    t.setImageProfile("");
                    t.setImageProfileThumb("");
                    TalkDao.getInstance().updateDetail(t);

                    synchronized (talkListeners) {
                        for (TalkListener listener : talkListeners) {
                            listener.onUpdate(t);
                        }
                    }
                    break;
                }

            }

        }
    }

    /**
     * Order matters: messages are cleared, then the remote node, then the local row, then the
     * profile subscription, and listeners are told last. An exception at any step is logged and
     * the remaining steps are skipped.
     */
    public void delete(TalkChat t) {
        try {

            MessageController.getInstance().cleanChat(t.getIdProfile());

            final DatabaseReference talks = getReference("talks");
            talks.child(t.getIdProfile()).getRef().removeValue();

            TalkDao.getInstance().delete(t.getIdProfile());

            UserController.getInstance().removeListening(t.getIdProfile());
            synchronized (talkListeners) {
                for (TalkListener listener : talkListeners) {
                    listener.onDelete(t);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Applies changed profile data to the local talk and to Firebase.
     *
     * @param t talk holding the new profile data
     */
    public void updateDetail(Talk t) {
        // Only talks that already exist locally are touched; an unknown id is ignored. After the
        // local update and the listener calls, updateChildren merges just the five profile fields
        // into talks/<my id>/<id>, leaving the rest of the remote node unchanged.
        try {

            TalkChat talkChat = TalkDao.getInstance().get(t.id);
            if (talkChat != null) {
                talkChat.setAge(t.age);
                talkChat.setGender(t.gender);
                talkChat.setImageProfile(t.imageProfile);
                talkChat.setImageProfileThumb(t.imageProfileThumb);
                talkChat.setNick(t.nick);
                TalkDao.getInstance().updateDetail(talkChat);

                synchronized (talkListeners) {
                    for (TalkListener listener : talkListeners) {
                        listener.onUpdate(talkChat);
                    }
                }

                final DatabaseReference talks = getReference("talks").child(t.id);

                HashMap<String, Object> u = new HashMap<>();
                u.put("gender", t.gender);
                u.put("age", t.age);
                u.put("nick", t.nick);
                u.put("imageProfile", t.imageProfile);
                u.put("imageProfileThumb", t.imageProfileThumb);

                talks.updateChildren(u);

            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * After a message arrives updates last message information attributes.
     *
     * @param lastMessage original last message instance
     */
    public void updateLastMessage(final MessageChat lastMessage, boolean increment) {
        // increment is passed through to the DAO, which decides whether the unread count grows.
        // Each listener gets a fresh read of the talk, so it sees the stored result rather than
        // the message.
        try {

            TalkDao.getInstance().updateLastMessage(lastMessage, lastMessage.getIdProfile(), increment);
            synchronized (talkListeners) {
                for (TalkListener listener : talkListeners) {
                    listener.onUpdate(TalkDao.getInstance().get(lastMessage.getIdProfile()));
                }
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Delegates to the id overload; this catch also covers a failure while reading the profile id.
     */
    public void markRead(TalkChat talkChat) {
        try {

            markRead(talkChat.getIdProfile());

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Does nothing when the talk has no unread messages. Otherwise the local counter is reset
     * first, then each received message not yet at OTHER_VISUALIZED is passed to
     * MessageController, and listeners get the reloaded talk. Example: three incoming messages,
     * one already OTHER_VISUALIZED, lead to two updateReceivedMessage calls; the user's own
     * messages are never passed.
     */
    public void markRead(String idProfile) {
        try {

            TalkChat talkChat = TalkDao.getInstance().get(idProfile);
            if (talkChat.getNews() > 0) {
                /*
                    1) Mark as read in local database
                 */
                Log.d(TAG, "marcar lida");

                TalkDao.getInstance().resetNews(idProfile);

                /*
                    2) Mark as read in firebase
                 */
                List<MessageChat> msgs = MessageController.getInstance().list(idProfile);
                for (MessageChat m : msgs) {
                    if (!m.isMine() && !m.getStatus().equals(StatusType.OTHER_VISUALIZED)) {
                        /*
                            3) Mark messages as read
                         */
                        MessageController.getInstance().updateReceivedMessage(m);
                    }
                }

                synchronized (talkListeners) {
                    for (TalkListener listener : talkListeners) {
                        listener.onUpdate(TalkDao.getInstance().get(idProfile));
                    }
                }

            } else {
                Log.d(TAG, "nada para atualizar");
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /*
        Firebase Reference
     */

    private DatabaseReference getReference(String reference) {
        // Builds <reference>/<current user id> and keeps it synced, so reads can be served from
        // the local Firebase cache.
        String id = UserController.getInstance().getUser().id;
        DatabaseReference ref = database.getReference(reference)
                .child(id);
        ref.keepSynced(true);
        return ref;
    }

    /**
     * Given to UserController.listen for each talk's profile. A changed child is one profile
     * field, and the profile id is the key two levels above it. Only the field named by the key is
     * taken from the snapshot; the other four come from the local talk, and the merged result goes
     * through updateDetail.
     */
    public ChildEventListener changeProfileListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            try {
                if (dataSnapshot != null && dataSnapshot.exists()) {

                    String idProfile = dataSnapshot.getRef().getParent().getParent().getKey();
                    String key = dataSnapshot.getKey();

                    TalkChat talkChat = TalkDao.getInstance().get(idProfile);
                    if (talkChat != null) {

                        Talk update = new Talk();

                        update.imageProfile = talkChat.getImageProfile();
                        update.imageProfileThumb = talkChat.getImageProfileThumb();
                        update.age = talkChat.getAge();
                        update.nick = talkChat.getNick();
                        update.gender = talkChat.getGender();
                        update.id = talkChat.getIdProfile();

                        // Remote keys differ from the Talk field names: imgProfile maps to
                        // imageProfile and imgProfileThumb to imageProfileThumb. An unmatched key
                        // leaves every field as stored, but updateDetail still runs.
                        if (key.equals("imgProfile")) {
                            update.imageProfile = dataSnapshot.getValue(String.class);

                        } else if (key.equals("imgProfileThumb")) {
                            update.imageProfileThumb = dataSnapshot.getValue(String.class);

                        } else if (key.equals("age")) {
                            update.age = dataSnapshot.getValue(Integer.class);

                        } else if (key.equals("nick")) {
                            update.nick = dataSnapshot.getValue(String.class);

                        } else if (key.equals("gender")) {
                            update.gender = dataSnapshot.getValue(String.class);
                        }

                        updateDetail(update);

                    } else {

                        // No local talk remains for this profile, so the listener detaches itself
                        // from the changed child's parent node to stop further events.
                        dataSnapshot.getRef().getParent().removeEventListener(this);

                    }

                }

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                FirebaseCrash.report(e);
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            FirebaseCrash.log("Falha ao observar alteracao de perfil: " + databaseError.getMessage());
        }
    };

}
