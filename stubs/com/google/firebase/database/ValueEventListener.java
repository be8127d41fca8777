// Stand-in for Firebase Realtime Database's ValueEventListener (not served here): called on the
// main looper with the listened node, once when added and after each write that changes it.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
