package com.br.tallania.events;

import com.br.tallania.entity.TalkChat;

/**
 * Evento que indica que uma conversa foi adicionada
 */

public class TalkAddedEvent {

    // Variaveis
    private TalkChat talkChat;

    public TalkAddedEvent(TalkChat talkChat) {
        this.talkChat = talkChat;
    }

    public TalkChat getTalkChat() {
        return talkChat;
    }
}
