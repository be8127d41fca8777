package com.br.tallania.events;

import com.br.tallania.entity.MessageChat;

/**
 * Evento que indica que uma mensagem foi adicionada
 */

public class MessageAddedEvent {

    // Variaveis
    private MessageChat msg;

    public MessageAddedEvent(MessageChat msg) {
        this.msg = msg;
    }

    public MessageChat getMsg() {
        return msg;
    }
}
