package com.br.tallania.entity;

import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;

import java.io.Serializable;
import java.util.Date;

/**
 * A chat message. Serializable because it travels inside TalkChat extras and is deep-copied by
 * SerialUtils. The field names are the JSON sent to peers, so renaming one changes the protocol.
 */
public class MessageChat implements Serializable {

    // Variaveis
    /**
     * Local row id.
     */
    private long id;
    private long idServer;
    /**
     * The other profile of the talk.
     */
    private String idProfile;
    /**
     * The author.
     */
    private String idProfileFrom;
    /**
     * The sender's local row id.
     */
    private long idDeviceFrom;
    private String message;
    private boolean mine;
    /**
     * Starts as SEND, so a message nobody set a status on can still be stored.
     */
    private StatusType status = StatusType.SEND;
    private MessageType type;
    private Date dateSent;

    // Construtores
    public MessageChat() {
    }

    public MessageChat(String message, boolean mine) {
        this.message = message;
        this.mine = mine;
    }

    // Getters e Setters
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getIdServer() {
        return idServer;
    }

    public void setIdServer(long idServer) {
        this.idServer = idServer;
    }

    public String getIdProfile() {
        return idProfile;
    }

    public void setIdProfile(String idProfile) {
        this.idProfile = idProfile;
    }

    public String getIdProfileFrom() {
        return idProfileFrom;
    }

    public void setIdProfileFrom(String idProfileFrom) {
        this.idProfileFrom = idProfileFrom;
    }

    public long getIdDeviceFrom() {
        return idDeviceFrom;
    }

    public void setIdDeviceFrom(long idDeviceFrom) {
        this.idDeviceFrom = idDeviceFrom;
    }

    public String getMessage() {
        return message;
    }

    public boolean isMine() {
        return mine;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }

    public StatusType getStatus() {
        return status;
    }

    public void setStatus(StatusType status) {
        this.status = status;
    }

    /**
     * A message that arrives without a type is text.
     */
    public MessageType getType() {
        return type != null ? type : MessageType.TEXT;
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
