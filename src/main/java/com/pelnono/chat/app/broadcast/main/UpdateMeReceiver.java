/*
 * Receiver bound to one MainActivity that asks it to refresh its menus on every broadcast it
 * receives.
 */
package com.pelnono.chat.app.broadcast.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelnono.chat.app.MainActivity;

public class UpdateMeReceiver extends BroadcastReceiver {

    MainActivity mainActivity;

    public UpdateMeReceiver(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // runOnUiThread makes updateMenus run on the main thread; if the broadcast already arrives
        // there, it runs at once.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainActivity.updateMenus();
            }
        });
    }
}
