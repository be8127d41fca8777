/*
 * User node holding a detail and a config sub-object, with the excluded id kept out of every map.
 * Each map method stamps lastUpdate with the server timestamp. userDetailToMap and userConfigToMap
 * each cover one sub-object, while toMap writes both.
 */
package com.pelnono.chat.app.entity.firebase;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ServerValue;

import java.io.Serializable;
import java.util.HashMap;

@IgnoreExtraProperties
public class User implements Serializable {
    @Exclude
    public String id;
    public UserDetail userDetail;
    public UserConfig userConfig;
    public long lastUpdate;
    public User() {
    }
    /**
     * These methods call toMap on the sub-objects directly, so they throw NullPointerException
     * when the sub-object they use is null.
     */
    @Exclude
    public HashMap<String, Object> userDetailToMap() {
        HashMap<String, Object> u = new HashMap<>();
        u.put("lastUpdate", ServerValue.TIMESTAMP);
        u.put("userDetail", userDetail.toMap());
        return u;
    }
    @Exclude
    public HashMap<String, Object> userConfigToMap() {
        HashMap<String, Object> u = new HashMap<>();
        u.put("lastUpdate", ServerValue.TIMESTAMP);
        u.put("userConfig", userConfig.toMap());
        return u;
    }
    @Exclude
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> u = new HashMap<>();
        u.put("lastUpdate", ServerValue.TIMESTAMP);
        u.put("userDetail", userDetail.toMap());
        u.put("userConfig", userConfig.toMap());
        return u;
    }
}
