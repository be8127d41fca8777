package com.br.tallania.events;

/**
 * Evento que indica que o perfil do usuario foi atualizado
 */

public class UpdateMeEvent {

    /**
     * Carries no data; subscribers react to its type alone.
     */
    public UpdateMeEvent() {
        super();
    }
}
