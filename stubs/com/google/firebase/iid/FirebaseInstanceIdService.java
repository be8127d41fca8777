// Stand-in for Firebase Instance ID's FirebaseInstanceIdService (not served here): the base class of
// the app's token-refresh service. Nothing here ever refreshes the token, so onTokenRefresh() runs
// only when called.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
