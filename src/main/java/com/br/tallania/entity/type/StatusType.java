/*
 * Message delivery states with fixed int codes 0, 1, 3, 4, 5 and 99; getValue gives the code and
 * getInstance maps it back.
 */
package com.br.tallania.entity.type;

public enum StatusType {

    SEND(0),
    SENT(1),
    EXCLUDED(3),
    OTHER_RECEIVED(4),
    OTHER_VISUALIZED(5),
    ERROR(99);

    private int value;
    private StatusType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for any code not listed, such as 2 or 6, so an unexpected stored code gives
     * null rather than an exception.
     */
    public static StatusType getInstance(int valor){
        switch (valor){
            case 0: return StatusType.SEND;
            case 1: return StatusType.SENT;
            case 3: return StatusType.EXCLUDED;
            case 4: return StatusType.OTHER_RECEIVED;
            case 5: return StatusType.OTHER_VISUALIZED;
            case 99: return StatusType.ERROR;
        }

        return null;
    }
}
