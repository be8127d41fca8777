/*
 * MessageChat subclass with no members of its own beyond the constructor.
 */
package com.pelnono.chat.app.entity;

public class MessageLoadMore extends MessageChat {

    public MessageLoadMore(String text, boolean isMine) {
        super(text, isMine);
    }

}
