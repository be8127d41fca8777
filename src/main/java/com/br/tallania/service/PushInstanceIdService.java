package com.br.tallania.service;

import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Hands a refreshed push token to the MQTT service.
 */
public class PushInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        MQConnectionService.onTokenRefresh();
    }
}
