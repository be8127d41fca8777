package com.br.tallania.events;

import com.br.tallania.entity.MessageChat;

/**
 * Evento que indica que uma mensagem foi apagada
 */

public class MessageDeletedEvent {

    // Variaveis
    private MessageChat msg;

    public MessageDeletedEvent(MessageChat msg) {
        this.msg = msg;
    }

    public MessageChat getMsg() {
        return msg;
    }
}
