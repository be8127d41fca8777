/*
 * A MessageChat with an extra separator string, which is not set by the constructor and stays null
 * until setSeparator is called.
 */
package com.br.tallania.entity;

public class MessageSeparator extends MessageChat {

    // Variaveis
    private String separator;

    // Construtores
    public MessageSeparator(String message, boolean myMessage){
        super(message, myMessage);
    }

    // Getters e Setters
    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }
}
