// Stand-in for Firebase Realtime Database's DatabaseError (not served here): the in-memory server
// never refuses a read, so listeners get one only through onCancelled, which it never calls.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
