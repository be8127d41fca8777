/*
 * Tracks which profiles are typing to the logged-in user and publishes the user's own typing state
 * to others. register() listens on typing/<my id>, whose child keys are the ids of profiles that
 * are typing and whose values are booleans; each event updates typingMap and typingTimeMap and
 * calls every TypingListener. A shared 5-second timer clears entries that have not changed for 40
 * seconds, so a sender that never sends false still stops showing as typing. sendTyping writes
 * under the other profile's node.
 */
package com.pelnono.chat.app.controller;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.pelnono.chat.app.dao.BaseDao;
import com.pelnono.chat.app.entity.firebase.User;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class TypingController {

    private static final String TAG = "TypingController";
    private static TypingController instance;
    /**
     * Static, so it is shared across the class; timerCheckTypingRunning stops a second timer from
     * being scheduled while one is live.
     */
    private static Timer timerCheckTyping;
    private static boolean timerCheckTypingRunning = false;
    private FirebaseDatabase database;
    /**
     * Set once the Firebase listener is attached, so repeated register() calls do not add
     * duplicate listeners.
     */
    private boolean registered = false;

    /**
     * Last known typing flag per profile id; an absent entry means not typing.
     */
    private ConcurrentHashMap<String, Boolean> typingMap;

    /**
     * Time in milliseconds of the last event per profile id, read by the timer to expire stale
     * entries.
     */
    private ConcurrentHashMap<String, Long> typingTimeMap;

    private Set<TypingListener> listeners;

    private TypingController() {
        database = BaseDao.getDatabase();
        typingMap = new ConcurrentHashMap<>();
        typingTimeMap = new ConcurrentHashMap<>();
        listeners = new HashSet<>();
    }

    public static TypingController getInstance() {
        if (instance == null) {
            instance = new TypingController();
        }
        return instance;
    }

    /**
     * Boolean.TRUE.equals turns a missing entry into false instead of failing on unboxing.
     */
    public boolean isTyping(String id) {
        return Boolean.TRUE.equals(typingMap.get(id));
    }

    public void addListener(TypingListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(TypingListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * If no user is logged in, nothing is attached and registered stays false, so a later call can
     * try again.
     */
    public void register() {
        if (!registered) {
            User me = UserController.getInstance().getUser();
            if (me != null) {

                /**
                 * Perfis que estao digitando para o id: me.id
                 */
                DatabaseReference typing = database.getReference("typing").child(me.id);
                typing.keepSynced(true);
                typing.addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        if (dataSnapshot != null && dataSnapshot.exists()) {

                            boolean t = dataSnapshot.getValue(Boolean.class);

                            String idProfile = dataSnapshot.getKey();

                            // Events from blocked profiles are ignored entirely; nothing is stored
                            // or announced.
                            if (!BlockProfileController.getInstance().verifyBlocked(idProfile)) {

                                typingMap.remove(idProfile);
                                typingMap.put(idProfile, t);

                                typingTimeMap.remove(idProfile);
                                typingTimeMap.put(idProfile, System.currentTimeMillis());

                                synchronized (listeners) {
                                    for (TypingListener listener : listeners) {
                                        listener.typing(idProfile, t);
                                    }
                                }

                                // Only a true value starts the timer; a false value still records
                                // a time and is swept only if the timer is already running.
                                if (t) {
                                    startCheck();
                                }

                            }

                        }

                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                        if (dataSnapshot != null && dataSnapshot.exists()) {

                            boolean t = dataSnapshot.getValue(Boolean.class);

                            String idProfile = dataSnapshot.getKey();

                            if (!BlockProfileController.getInstance().verifyBlocked(idProfile)) {

                                typingMap.remove(idProfile);
                                typingMap.put(idProfile, t);

                                typingTimeMap.remove(idProfile);
                                typingTimeMap.put(idProfile, System.currentTimeMillis());

                                synchronized (listeners) {
                                    for (TypingListener listener : listeners) {
                                        listener.typing(idProfile, t);
                                    }
                                }

                                if (t) {
                                    startCheck();
                                }

                            }

                        }


                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        // Removal is not filtered by blocking: any removed child clears both maps
                        // and is announced as not typing.
                        String idProfile = dataSnapshot.getKey();

                        typingMap.remove(idProfile);
                        typingTimeMap.remove(idProfile);

                        synchronized (listeners) {
                            for (TypingListener listener : listeners) {
                                listener.typing(idProfile, false);
                            }
                        }
                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        FirebaseCrash.log("Falha ao observar typing: " + databaseError.getMessage());
                    }
                });

                registered = true;

            }
        }
    }

    /**
     * Writes my id under typing/<to>. True is written only while PresenceController reports a
     * connection, and the server is told to delete it on disconnect so it cannot get stuck; false
     * deletes the value, which reaches the other side as a child removal.
     */
    public void sendTyping(String to, boolean typing) {

        DatabaseReference typingRef = database.getReference("typing").child(to);
        typingRef.keepSynced(false);

        User user = UserController.getInstance().getUser();

        if (typing) {
            if (PresenceController.getInstance().isFirebaseOnline()) {
                typingRef.child(user.id).setValue(typing);
                typingRef.child(user.id).onDisconnect().setValue(null);
            }
        } else {
            typingRef.child(user.id).setValue(null);
        }

    }

    /**
     * Schedules the check every 5 seconds, starting 5 seconds from now, only if no timer is
     * running.
     */
    private void startCheck() {
        if (!timerCheckTypingRunning) {
            timerCheckTyping = new Timer();
            timerCheckTyping.schedule(new TimerTaskCheckTyping(), 5 * 1000, 5 * 1000);
            timerCheckTypingRunning = true;
        }
    }

    public interface TypingListener {
        void typing(String from, boolean isTyping);
    }

    /**
     * Expires entries older than 40 seconds. Example: an event recorded at time 0 survives the
     * check at 40000 ms, because 0 is not below 40000 minus 40000, and is removed at the 45000 ms
     * check, when listeners hear false. Once the map is empty the timer cancels itself and clears
     * the flag, so the next typing event starts a new one.
     */
    class TimerTaskCheckTyping extends TimerTask {
        @Override
        public void run() {
            if (!typingTimeMap.isEmpty()) {
                for (Enumeration<String> keys = typingTimeMap.keys(); keys.hasMoreElements(); ) {

                    String k = keys.nextElement();

                    // null when a removal event took the key since the enumeration read it
                    Long time = typingTimeMap.get(k);
                    if (time != null && time < System.currentTimeMillis() - 40000) {

                        /** send is not typing */
                        synchronized (listeners) {
                            for (TypingListener listener : listeners) {
                                listener.typing(k, false);
                            }
                        }

                        typingTimeMap.remove(k);
                        typingMap.remove(k);

                    }

                }
            }
            if (typingTimeMap.isEmpty()) {
                timerCheckTypingRunning = false;
                timerCheckTyping.purge();
                timerCheckTyping.cancel();
            }
        }
    }

}
