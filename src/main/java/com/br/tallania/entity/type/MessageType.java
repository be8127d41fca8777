/*
 * Message kinds with fixed int codes 0, 2 and 3; getInstance maps a code back. Code 1 has no type,
 * and any code not listed gives null, so callers must check.
 */
package com.br.tallania.entity.type;

public enum MessageType {

    TEXT(0),
    IMAGE(2),
    AUDIO(3);

    private int value;
    private MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static MessageType getInstance(int value){
        switch (value){
            case 0: return MessageType.TEXT;
            case 2: return MessageType.IMAGE;
            case 3: return MessageType.AUDIO;
        }
        return null;
    }
}
