package com.br.tallania.events;

/**
 * Evento que indica que usuario foi banido
 */

public class BannedEvent {

    /**
     * Carries no data; subscribers react to its type alone.
     */
    public BannedEvent() {
        super();
    }
}
