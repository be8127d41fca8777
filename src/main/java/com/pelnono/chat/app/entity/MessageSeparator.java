/*
 * MessageChat subclass with an extra separator string, which the constructor leaves null until
 * setSeparator is called.
 */
package com.pelnono.chat.app.entity;

public class MessageSeparator extends MessageChat {

    private String separator;

    public MessageSeparator(String text, boolean isMine) {
        super(text, isMine);
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

}
