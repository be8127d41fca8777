/*
 * Public profile data for a user, nested under User as userDetail. toMap writes all eight fields
 * unconditionally, with null strings and zero age included. Search reads gender, age, nick and
 * both image fields from it.
 */
package com.pelnono.chat.app.entity.firebase;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;
import java.util.HashMap;

@IgnoreExtraProperties
public class UserDetail implements Serializable {

    public String gender;
    public int age;
    public String nick;
    public String imgProfile;
    public String imgProfileThumb;
    public String language;
    public String country;
    public boolean global;

    @Exclude
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> u = new HashMap<>();
        u.put("gender", gender);
        u.put("age", age);
        u.put("nick", nick);
        u.put("imgProfile", imgProfile);
        u.put("imgProfileThumb", imgProfileThumb);
        u.put("language", language);
        u.put("country", country);
        u.put("global", global);
        return u;
    }
}
