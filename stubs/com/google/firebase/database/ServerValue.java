// Stand-in for Firebase Realtime Database's ServerValue (not served here): the in-memory server
// replaces TIMESTAMP with System.currentTimeMillis() when the write is applied.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
