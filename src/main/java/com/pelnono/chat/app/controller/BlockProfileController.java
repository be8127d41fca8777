/*
 * Keeps the current user's blocked profiles in two places: in Firebase under "blocked/<user id>"
 * and in an in-memory map keyed by profile id, behind a lazily created singleton. add and remove
 * write the remote node and then the map. verifyBlocked and list read only the map, so they show
 * remote data only after the one-shot query from load has completed. Every method except list and
 * verifyBlocked reads the current user's id from UserController.
 */
package com.pelnono.chat.app.controller;

import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.pelnono.chat.app.dao.BaseDao;
import com.pelnono.chat.app.entity.TalkChat;
import com.pelnono.chat.app.entity.firebase.Talk;
import com.pelnono.chat.app.entity.firebase.User;
import com.pelnono.chat.app.entity.type.StatusType;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class BlockProfileController {
    private static final String TAG = "BlockProfileController";
    private static BlockProfileController instance;

    private FirebaseDatabase database;
    /**
     * list returns this map's live values view, so callers see entries that later calls add or
     * remove.
     */
    private ConcurrentHashMap<String, TalkChat> blockedList = new ConcurrentHashMap<>();
    /**
     * Set when the query is attached, not when its result arrives.
     */
    private boolean loaded = false;

    private BlockProfileController(){
        database = BaseDao.getDatabase();
    }

    public static BlockProfileController getInstance(){
        if(instance == null){
            instance = new BlockProfileController();
        }
        return instance;
    }

    public Collection<TalkChat> list(){
        return blockedList.values();
    }

    public void add(TalkChat t){

        User user = UserController.getInstance().getUser();

        DatabaseReference users = database.getReference("blocked").child(user.id);
        // keepSynced keeps the local cache of this user's blocked node up to date.
        users.keepSynced(true);

        // Keyed by profile id, so blocking the same profile twice overwrites one entry, both
        // remotely and in the map.
        users.child(t.getIdProfile()).setValue(t);

        blockedList.put(t.getIdProfile(), t);

    }

    public boolean verifyBlocked(String id){
        return blockedList.containsKey(id);
    }

    public void remove(String idProfile){

        User user = UserController.getInstance().getUser();

        DatabaseReference users = database.getReference("blocked").child(user.id);
        users.keepSynced(true);

        users.child(idProfile).getRef().removeValue();

        blockedList.remove(idProfile);

    }

    public void load(){
        try{

            // loaded becomes true right after the listener is attached, so a cancelled or failed
            // query is not retried in this process.
            if(!loaded) {

                User user = UserController.getInstance().getUser();

                DatabaseReference users = database.getReference("blocked").child(user.id);
                users.keepSynced(true);

                // faz uma consulta no banco
                Query query = users;

                query.addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot != null && dataSnapshot.exists()) {

                            for (DataSnapshot snap : dataSnapshot.getChildren()) {
                                Talk u = snap.getValue(Talk.class);
                                // Each child is keyed by the blocked profile id, which is copied
                                // into id because it is not stored in the value.
                                u.id = snap.getKey();


                                TalkChat talkChat = new TalkChat();
                                talkChat.setAge(u.age);
                                talkChat.setIdProfile(u.id);
                                // Only profile fields come from the stored Talk; the message
                                // fields get empty defaults, and lastUpdate is the load time.
                                talkChat.setBlocked(false);
                                talkChat.setGender(u.gender);
                                talkChat.setImageProfile(u.imageProfile);
                                talkChat.setImageProfileThumb(u.imageProfileThumb);
                                talkChat.setLastMessage(null);
                                talkChat.setLastMessageId(0L);
                                talkChat.setNews(0L);
                                talkChat.setNick(u.nick);
                                talkChat.setLastUpdate(System.currentTimeMillis());
                                talkChat.setStatus(StatusType.SENT);
                                talkChat.setTyping(false);

                                // A profile added through add before the query returns is replaced
                                // here by the remote copy with the same id.
                                blockedList.put(u.id, talkChat);

                            }

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A failure is only logged; the map keeps whatever it held, and loaded is
                        // already true.
                        FirebaseCrash.log("Falha ao recuperar lista bloqueados: " + databaseError.getMessage());
                    }

                });

                loaded = true;
            }
        }catch (Exception e){
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }
}
