/*
 * Conversation-partner summary for a talk, with two toMap variants that write the same five keys.
 * One reads this object's fields and the other reads a TalkChat's getters. The excluded id is not
 * written, so it has to come from the node key.
 */
package com.pelnono.chat.app.entity.firebase;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.pelnono.chat.app.entity.TalkChat;

import java.io.Serializable;
import java.util.HashMap;

@IgnoreExtraProperties
public class Talk implements Serializable {

    @Exclude
    public String id;
    public String gender;
    public int age;
    public String nick;
    public String imageProfile;
    public String imageProfileThumb;

    @Exclude
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> u = new HashMap<>();
        u.put("gender", gender);
        u.put("age", age);
        u.put("nick", nick);
        u.put("imageProfile", imageProfile);
        u.put("imageProfileThumb", imageProfileThumb);
        return u;
    }
    /**
     * This overload ignores this object's fields, so any instance can be used to convert a
     * TalkChat.
     */
    @Exclude
    public HashMap<String, Object> toMap(TalkChat user) {
        HashMap<String, Object> u = new HashMap<>();
        u.put("gender", user.getGender());
        u.put("age", user.getAge());
        u.put("nick", user.getNick());
        u.put("imageProfile", user.getImageProfile());
        u.put("imageProfileThumb", user.getImageProfileThumb());
        return u;
    }
}
