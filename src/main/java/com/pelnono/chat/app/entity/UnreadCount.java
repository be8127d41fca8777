/*
 * Plain holder for two unread totals: the number of messages and the number of talks. It has no
 * Firebase annotations or map methods.
 */
package com.pelnono.chat.app.entity;

public class UnreadCount {

    private long totalMessages;
    private long totalTalks;

    public long getTotalMessages() {
        return totalMessages;
    }

    public void setTotalMessages(long totalMessages) {
        this.totalMessages = totalMessages;
    }

    public long getTotalTalks() {
        return totalTalks;
    }

    public void setTotalTalks(long totalTalks) {
        this.totalTalks = totalTalks;
    }

}
