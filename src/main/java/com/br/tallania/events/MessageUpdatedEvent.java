package com.br.tallania.events;

import com.br.tallania.entity.MessageChat;

/**
 * Evento que indica que uma mensagem foi atualizada
 */

public class MessageUpdatedEvent {

    // Variaveis
    private MessageChat msg;

    public MessageUpdatedEvent(MessageChat msg) {
        this.msg = msg;
    }

    public MessageChat getMsg() {
        return msg;
    }
}
