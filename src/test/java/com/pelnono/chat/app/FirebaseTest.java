package com.pelnono.chat.app;

import android.content.Intent;

import com.pelnono.chat.app.util.AppUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Base of the Firebase version's tests: a fresh install each test, on the stand-ins of stubs/
 * (the database stand-in is the server, shared by every user in the process).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class FirebaseTest {

    @Before
    public void startHost() throws Exception {
        TestHost.reset();
    }

    /** Starts this version's MainActivity by intent and waits until user/<id> exists in the database. */
    protected ActivityController<MainActivity> startMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TestHost.waitFor("user/<id> in the database", 20000, () -> read("user/" + AppUtils.getDeviceId()) != null);
        return main;
    }

    /** The value at a database path (plain maps, lists, numbers, strings), or null. */
    public static Object read(String path) {
        final Object[] value = {null};
        final boolean[] done = {false};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                done[0] = true;
            }
        });
        TestHost.waitFor("a read of " + path, 5000, () -> done[0]);
        return value[0];
    }
}
