package com.br.tallania.events;

import com.br.tallania.entity.TalkChat;

/**
 * Evento que indica que uma conversa foi apagada
 */

public class TalkDeletedEvent {

    // Variaveis
    private TalkChat talkChat;

    public TalkDeletedEvent(TalkChat talkChat) {
        this.talkChat = talkChat;
    }

    public TalkChat getTalkChat() {
        return talkChat;
    }
}
