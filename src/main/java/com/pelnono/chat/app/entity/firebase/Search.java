/*
 * Search-listing entry for a user. toSearch ignores this object's own fields and builds the map
 * from currentUser.userDetail plus the online argument, stamping lastUpdate with the server time;
 * id is never written.
 */
package com.pelnono.chat.app.entity.firebase;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ServerValue;

import java.io.Serializable;
import java.util.HashMap;

@IgnoreExtraProperties
public class Search implements Serializable {

    public String id;
    public int age;
    public String gender;
    public String nick;
    public String img;
    public String imgThumb;
    public long lastUpdate;
    public boolean online;

    @Exclude
    public HashMap<String, Object> toSearch(User currentUser, boolean online) {
        HashMap<String, Object> search = new HashMap<>();
        search.put("age", currentUser.userDetail.age);
        search.put("gender", currentUser.userDetail.gender);
        search.put("lastUpdate", ServerValue.TIMESTAMP);
        search.put("nick", currentUser.userDetail.nick);
        // Profile image keys are renamed here: imgProfile is written as img and imgProfileThumb as
        // imgThumb.
        search.put("img", currentUser.userDetail.imgProfile);
        search.put("imgThumb", currentUser.userDetail.imgProfileThumb);
        search.put("online", online);
        return search;
    }

}
