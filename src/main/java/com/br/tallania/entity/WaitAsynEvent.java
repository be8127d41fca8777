package com.br.tallania.entity;

/**
 * Evento que indica que está aguardando algo assincrono
 */

public class WaitAsynEvent {

    /**
     * Carries no data; subscribers react to its type alone.
     */
    public WaitAsynEvent() {
        super();
    }
}
