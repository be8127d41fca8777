package com.br.tallania.entity;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * A publish kept while the client is offline, sent again on the next connect.
 */
public class MqttPendingSend {

    // Variaveis
    private MqttMessage message;
    private String topic;

    // Construtores
    public MqttPendingSend(MqttMessage message, String topic) {
        this.message = message;
        this.topic = topic;
    }

    // Getters e Setters
    public MqttMessage getMessage() {
        return message;
    }

    public String getTopic() {
        return topic;
    }
}
