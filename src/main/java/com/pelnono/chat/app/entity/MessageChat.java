/*
 * Holds one chat line as a plain bean. The constructor fixes the text and whether the local user
 * wrote it. Every other field is filled through setters afterwards. Being Serializable, it can
 * travel inside other Serializable objects, such as TalkChat's last message.
 */
package com.pelnono.chat.app.entity;

import com.pelnono.chat.app.entity.type.MessageType;
import com.pelnono.chat.app.entity.type.StatusType;

import java.io.Serializable;
import java.util.Date;

/**
 * One chat line. id is the local row id; idDeviceFrom is the id both devices know the message by.
 * Separator and load-more rows leave type null.
 */
public class MessageChat implements Serializable {

    private long id;
    private String message;
    /**
     * Fixed at construction with no setter, so a message's side cannot change once it is built.
     */
    private boolean mine;
    /**
     * A new message starts as SEND until a setter moves it on, so a row built only by the
     * constructor never has a null status.
     */
    private StatusType status = StatusType.SEND;
    private String idProfile;
    private String idDeviceFrom;
    private String idServer;
    private MessageType type;
    private Date dateSent;

    /**
     * Only the text and side are taken here; ids, type and date stay null or zero until their
     * setters run.
     */
    public MessageChat(String message, boolean isMine) {
        this.message = message;
        this.mine = isMine;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public boolean isMine() {
        return mine;
    }

    public StatusType getStatus() {
        return status;
    }

    public void setStatus(StatusType status) {
        this.status = status;
    }

    public String getIdProfile() {
        return idProfile;
    }

    public void setIdProfile(String idProfile) {
        this.idProfile = idProfile;
    }

    public String getIdDeviceFrom() {
        return idDeviceFrom;
    }

    public void setIdDeviceFrom(String idDeviceFrom) {
        this.idDeviceFrom = idDeviceFrom;
    }

    public String getIdServer() {
        return idServer;
    }

    public void setIdServer(String idServer) {
        this.idServer = idServer;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public Date getDateSent() {
        return dateSent;
    }

    public void setDateSent(Date dateSent) {
        this.dateSent = dateSent;
    }

}
