package com.br.tallania.events;

/**
 * Evento que indica que o app precisa ser atualizado
 */

public class UpdateAppEvent {

    /**
     * Carries no data; subscribers react to its type alone.
     */
    public UpdateAppEvent() {
        super();
    }
}
