/*
 * Broadcast receiver that hands every intent it gets to the callback given at construction,
 * without checking the action or extras.
 */
package com.pelnono.chat.app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppBannedReceiver extends BroadcastReceiver {

    private BannedCallback callback;

    public AppBannedReceiver(BannedCallback callback) {
        this.callback = callback;
    }

    public interface BannedCallback {
        void onBanned();
    }

    public void onReceive(Context context, Intent intent) {
        callback.onBanned();
    }

}
