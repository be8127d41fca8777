package com.br.tallania.events;

import com.br.tallania.entity.TalkChat;

/**
 * Evento que indica que uma conversa foi atualizada
 */

public class TalkUpdatedEvent {

    // Variaveis
    private TalkChat talkChat;

    public TalkUpdatedEvent(TalkChat talkChat) {
        this.talkChat = talkChat;
    }

    public TalkChat getTalkChat() {
        return talkChat;
    }
}
