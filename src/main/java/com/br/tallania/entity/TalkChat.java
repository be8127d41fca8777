/*
 * Holds one talk: the other profile's details, the unread count, the favorite and blocked flags,
 * the status and the last message, which TalkDao copies to and from the row column by column.
 * Every field has a getter and a setter except typing, which has only a setter. Since lastMessage
 * is serialized with the talk, MessageChat is Serializable too.
 */
package com.br.tallania.entity;

import com.br.tallania.entity.type.StatusType;

import java.io.Serializable;

/**
 * A conversation with another profile, one row of the conversa table. Serializable because it is
 * passed to ChatActivity as an Intent extra. The field names are the JSON the server sends in sync
 * and blocked_list.
 */
public class TalkChat implements Serializable {

    // Variaveis
    /**
     * Local row id, 0 until the talk is stored.
     */
    private long id;
    /**
     * The key that TalkDao uses for its cache and for its row lookups, so two talks must not share
     * one.
     */
    private String idProfile;
    private String nick;
    private int age;
    /**
     * "H" or "M".
     */
    private String gender;
    private String imageProfile;
    private String imageProfileThumb;
    /**
     * Not a column of its own: TalkDao fills it by looking up lastMessageId in the messages table.
     */
    private MessageChat lastMessage;
    /**
     * Unread messages.
     */
    private long news;
    private boolean favorite;
    /**
     * Milliseconds.
     */
    private long lastUpdate;
    /**
     * 0 means no last message, and TalkDao then skips the lookup.
     */
    private long lastMessageId;
    /**
     * Stored as 1 or 0, like favorite.
     */
    private boolean blocked;
    /**
     * May be null, and TalkDao then leaves the status column out of the insert.
     */
    private StatusType status;
    /**
     * Not written to the row by TalkDao, so it lives only in memory, though it is not transient
     * and is serialized with the talk.
     */
    private boolean typing;

    // Getters e Setters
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

    public MessageChat getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(MessageChat lastMessage) {
        this.lastMessage = lastMessage;
    }

    public long getNews() {
        return news;
    }

    public void setNews(long news) {
        this.news = news;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public long getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public StatusType getStatus() {
        return status;
    }

    public void setStatus(StatusType status) {
        this.status = status;
    }

    public void setTyping(boolean typing) {
        this.typing = typing;
    }
}
