/*
 * Message delivery states with the int codes stored in Message.status. Code 2 has no constant.
 */
package com.pelnono.chat.app.entity.type;

public enum StatusType {

    SEND(0), SENT(1), EXCLUDED(3), OTHER_RECEIVED(4),  OTHER_VISUALIZED(5), ERROR(99);

    private int value;

    StatusType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Reverse lookup from a stored code; unlisted codes such as 2 return null. SEND's code 0
     * equals the int default, and Message.toMap leaves status out when it is 0.
     */
    public static StatusType getInstance(int valor) {
        StatusType result = null;
        switch (valor) {
            case 0:
                result = StatusType.SEND;
                break;
            case 1:
                result = StatusType.SENT;
                break;
            case 3:
                result = StatusType.EXCLUDED;
                break;
            case 4:
                result = StatusType.OTHER_RECEIVED;
                break;
            case 5:
                result = StatusType.OTHER_VISUALIZED;
                break;
            case 99:
        	    result = StatusType.ERROR;
                break;
        }
        return result;
    }

}
