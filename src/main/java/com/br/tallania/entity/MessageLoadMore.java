/*
 * Adds no state to MessageChat, so only its class sets it apart.
 */
package com.br.tallania.entity;

public class MessageLoadMore extends MessageChat {

    // Construtores
    public MessageLoadMore(String message, boolean myMessage){
        super(message, myMessage);
    }

}
