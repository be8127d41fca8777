/*
 * Firebase Realtime Database model of one chat message: public fields are filled when reading, and
 * toMap or toMapUpdate build the maps to write. Both maps leave out fields still at their Java
 * defaults, and toMapUpdate carries only the sender ids, isMine and status.
 */
package com.pelnono.chat.app.entity.firebase;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ServerValue;

import java.io.Serializable;
import java.util.HashMap;

@IgnoreExtraProperties
public class Message implements Serializable {

    /**
     * Excluded from mapping in both directions, so the node key has to be set by the code that
     * reads the message.
     */
    @Exclude
    public String key;

    public String idProfile;
    public String idDeviceFrom;
    public String message;
    public int status;
    public boolean isMine;

    public int type;
    public String url;
    public String urlThumb;
    public long size;
    public int seconds;
    public long dateSent;

    public Message(String message, boolean isMine) {
        this.message = message;
        this.isMine = isMine;
    }

    public Message() {
    }

    @Exclude
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> m = new HashMap<>();
        m.put("idProfile", this.idProfile);
        m.put("message", this.message);
        m.put("idDeviceFrom", this.idDeviceFrom);
        // dateSent is always the server timestamp placeholder and never this.dateSent, so the
        // server stamps the write time.
        m.put("dateSent", ServerValue.TIMESTAMP);

        if (isMine) {
            m.put("isMine", this.isMine);
        }

        // A status of 0 or less is left out, so status 0 is absent from the map and reads back as
        // the int default 0.
        if (status > 0) {
            m.put("status", status);
        }

        if (type > 0) {
            m.put("type", type);
        }

        if (url != null) {
            m.put("url", url);
        }

        if (urlThumb != null) {
            m.put("urlThumb", urlThumb);
        }

        if (size > 0) {
            m.put("size", size);
        }

        if (seconds > 0) {
            m.put("seconds", seconds);
        }

        return m;
    }

    @Exclude
    public HashMap<String, Object> toMapUpdate() {
        HashMap<String, Object> m = new HashMap<>();
        m.put("idProfile", this.idProfile);
        m.put("idDeviceFrom", this.idDeviceFrom);

        if (isMine) {
            m.put("isMine", isMine);
        }
        if (status > 0) {
            m.put("status", status);
        }

        return m;
    }
}
