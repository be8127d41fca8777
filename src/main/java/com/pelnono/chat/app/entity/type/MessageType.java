/*
 * Message kinds with the int codes they are stored as.
 */
package com.pelnono.chat.app.entity.type;

public enum MessageType {

    TEXT(0), IMAGE(2), AUDIO(3);

    private int value;

    MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Maps a stored code back to a constant. Any code not listed, such as 1, returns null, so
     * callers must handle null.
     */
    public static MessageType getInstance (int value) {
        MessageType result = null;
        switch (value) {
            case 0:
                result = MessageType.TEXT;
                break;
            case 2:
                result = MessageType.IMAGE;
                break;
            case 3:
                result = MessageType.AUDIO;
                break;
        }
        return result;
    }
}
