/*
 * Online flag for a user together with the time it last changed. toMap always writes online and
 * replaces lastUpdate with the server timestamp, so the lastUpdate field only holds values read
 * back.
 */
package com.pelnono.chat.app.entity.firebase;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ServerValue;

import java.io.Serializable;
import java.util.HashMap;

@IgnoreExtraProperties
public class Presence implements Serializable {

    public Presence(boolean online) {
        this.online = online;
    }

    public Presence() {
    }
    public boolean online;
    public long lastUpdate;

    @Exclude
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> presence = new HashMap<>();
        presence.put("online", online);
        presence.put("lastUpdate", ServerValue.TIMESTAMP);
        return presence;
    }
}
