/*
 * Describes one conversation as a bean: the other profile's details, the last message and its id,
 * a news counter, a status and typing and blocked flags. Firebase's bean mapper writes public
 * getters, so fields without a getter, such as typing, and the excluded last message never reach
 * the database. Reading a value back relies on the implicit no-argument constructor. As a
 * Serializable it also crosses activities whole, last message included.
 */
package com.pelnono.chat.app.entity;

import com.google.firebase.database.Exclude;
import com.pelnono.chat.app.entity.type.StatusType;

import java.io.Serializable;

/**
 * One conversation, keyed by the other profile's id. It travels as an Intent extra and is also
 * written as is under blocked/<me>/<id>, where it is read back as a Talk; the last message stays
 * out of that write.
 */
public class TalkChat implements Serializable {

    private long id;
    private String idProfile;
    private String nick;
    private int age;
    private String gender;
    private String imageProfile;
    private String imageProfileThumb;
    @Exclude
    private MessageChat lastMessage;
    /**
     * Not excluded, so the stored value still records which message was last even though the
     * message itself is left out.
     */
    private long lastMessageId;
    private long news;
    private long lastUpdate;
    /**
     * An enum. Firebase stores it by its constant name, so renaming a constant breaks reading
     * entries written earlier.
     */
    private StatusType status;
    private boolean typing;
    private boolean blocked;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdProfile() {
        return idProfile;
    }

    public void setIdProfile(String idProfile) {
        this.idProfile = idProfile;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getImageProfile() {
        return imageProfile;
    }

    public void setImageProfile(String imageProfile) {
        this.imageProfile = imageProfile;
    }

    public String getImageProfileThumb() {
        return imageProfileThumb;
    }

    public void setImageProfileThumb(String imageProfileThumb) {
        this.imageProfileThumb = imageProfileThumb;
    }

    @Exclude
    public MessageChat getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(MessageChat lastMessage) {
        this.lastMessage = lastMessage;
    }

    public long getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public long getNews() {
        return news;
    }

    public void setNews(long news) {
        this.news = news;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public StatusType getStatus() {
        return status;
    }

    public void setStatus(StatusType status) {
        this.status = status;
    }

    /**
     * Setter only: with no getter, the flag is neither written to Firebase nor readable through
     * this class.
     */
    public void setTyping(boolean typing) {
        this.typing = typing;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

}
