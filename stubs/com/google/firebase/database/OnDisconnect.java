// Stand-in for Firebase Realtime Database's OnDisconnect (not served here): the write is kept by
// the in-memory server and applied when FirebaseDatabase.goOffline() is called.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {

    private final String path;

    OnDisconnect(String path) {
        this.path = path;
    }

    public Task<Void> setValue(Object value) {
        FirebaseDatabase.onDisconnect(path, value);
        return Tasks.forResult(null);
    }
}
