// Stand-in for Firebase Storage's StorageTask (not served here): the shared part of UploadTask and
// FileDownloadTask. It copies a stream into a file on a background thread and is a real Task: the
// Task methods delegate to a TaskCompletionSource's task, completed on the main looper, where the
// progress listeners are called after each chunk. A cancelled copy deletes its partial file and
// fails with a CancellationException.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public abstract class StorageTask<TResult> extends Task<TResult> {

    private final TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
    private final Task<TResult> task = source.getTask();
    private final List<OnProgressListener<? super TResult>> progressListeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;
    volatile long bytesTransferred;
    volatile long totalByteCount;

    /** The stream to copy; called on the background thread. */
    abstract InputStream open() throws IOException;

    /** A snapshot of the current state. */
    abstract TResult snapshot();

    void start(final File target) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = open();
                    totalByteCount = in.available();
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        byte[] buffer = new byte[16384];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            if (cancelled) {
                                throw new CancellationException();
                            }
                            out.write(buffer, 0, n);
                            bytesTransferred += n;
                            final TResult progress = snapshot();
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (OnProgressListener<? super TResult> listener : progressListeners) {
                                        listener.onProgress(progress);
                                    }
                                }
                            });
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    finish(snapshot(), null);
                } catch (Exception e) {
                    if (cancelled) {
                        target.delete();
                    }
                    // Read and write errors reach the failure listeners as their own exception
                    // types here, not wrapped in a StorageException as Firebase does.
                    finish(null, e);
                }
            }
        }).start();
    }

    private void finish(final TResult result, final Exception e) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (e == null) {
                    source.setResult(result);
                } else {
                    source.setException(e);
                }
            }
        });
    }

    public StorageTask<TResult> addOnProgressListener(OnProgressListener<? super TResult> listener) {
        progressListeners.add(listener);
        return this;
    }

    public boolean isInProgress() {
        return !task.isComplete();
    }

    /**
     * This only sets a flag that the copy thread checks after its next read. The task then fails
     * with a CancellationException, and isCanceled() stays false because the source is completed
     * with setException. Firebase instead reports a cancelled StorageTask through isCanceled() and
     * a StorageException.
     */
    public boolean cancel() {
        cancelled = true;
        return isInProgress();
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public TResult getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        return task.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public StorageTask<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        task.addOnCompleteListener(listener);
        return this;
    }
}
