/*
 * Singleton that writes or deletes one user's detail map under "evalProfile/<user id>" in
 * Firebase, keyed by the given user's own id.
 */
package com.pelnono.chat.app.controller;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.pelnono.chat.app.dao.BaseDao;
import com.pelnono.chat.app.entity.firebase.User;

public class EvalProfileController {

    private static final String TAG = "EvalProfileController";
    private static EvalProfileController instance;
    private FirebaseDatabase database;

    private EvalProfileController(){
        database = BaseDao.getDatabase();
    }

    public static EvalProfileController getInstance(){
        if(instance == null){
            instance = new EvalProfileController();
        }
        return instance;
    }

    public void add(User t){

        // seta no camino
        DatabaseReference reports = database.getReference("evalProfile").child(t.id);
        // keepSynced(false) means this node is not kept fresh in the local cache.
        reports.keepSynced(false);

        // setValue replaces the whole node, so stored fields missing from the new map are dropped.
        reports.setValue(t.userDetailToMap());

    }

    public void remove(User t){


        // seta no camino
        DatabaseReference reports = database.getReference("evalProfile").child(t.id);
        reports.keepSynced(false);

        // Deletes the user's entire evaluation node, not single fields.
        reports.getRef().removeValue();

    }


}
