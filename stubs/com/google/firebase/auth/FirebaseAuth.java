// Stand-in for Firebase Authentication's FirebaseAuth (not served here), as the screens call it:
// one session per process; signInWithEmailAndPassword always succeeds. Like the real one, state
// listeners hear the state on the main looper once when added and again after each sign-in.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static final FirebaseAuth instance = new FirebaseAuth();

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** Succeeds on the main looper (the task's listeners run first), then tells the state listeners. */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                currentUser = new FirebaseUser(UUID.randomUUID().toString());
                source.setResult(new AuthResult());
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        for (AuthStateListener listener : listeners) {
                            listener.onAuthStateChanged(FirebaseAuth.this);
                        }
                    }
                });
            }
        });
        return source.getTask();
    }
}
