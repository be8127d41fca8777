package com.br.tallania.events;

import com.br.tallania.entity.TalkChat;

import java.util.List;

/**
 * Lista de perfis bloqueados
 */

public class BlockedListEvent {

    // Variaveis
    /**
     * Null when the server's list could not be read.
     */
    private List<TalkChat> talks;

    public BlockedListEvent(List<TalkChat> talks) {
        this.talks = talks;
    }

    public List<TalkChat> getTalks() {
        return talks;
    }
}
