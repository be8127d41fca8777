/*
 * Downloads a chat image from Firebase Storage into the app's album directory and reports progress
 * and outcome on the MessageTypeImage through MessageController. doInBackground registers the task
 * in a static per-message map. It then starts an asynchronous storage download, fails with a
 * cancellation, or accepts an existing local file. The storage listeners call done or failure,
 * which drop the map entry, set the message's flags and notify the controller. stopDownload
 * cancels a registered task by its message id.
 */
package com.pelnono.chat.app.task;

import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.pelnono.chat.app.MyApplication;
import com.pelnono.chat.app.R;
import com.pelnono.chat.app.controller.MessageController;
import com.pelnono.chat.app.entity.MessageTypeImage;
import com.br.tallania.util.SerialUtils;
import com.br.tallania.util.StorageUtils;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadImagesTask extends AsyncTask<MessageTypeImage, Integer, Void> {

    /**
     * Running tasks keyed by message id. The map is concurrent because entries are added from
     * doInBackground's worker thread and removed by listener callbacks and stopDownload.
     */
    private static ConcurrentHashMap<Long, DownloadImagesTask> downloads = new ConcurrentHashMap<>();

    /**
     * Set at the start of doInBackground; done, failure and onProgressUpdate all read it.
     */
    MessageTypeImage m = null;
    File image;
    boolean cancel = false;

    FileDownloadTask task;

    public static void stopDownload(Long idMessage) {
        Log.i("DownloadImages", "stopDownload");
        if (downloads.containsKey(idMessage)) {
            DownloadImagesTask task = downloads.get(idMessage);
            if (task != null) {
                task.cancel(true);
                // onCancelled is called directly so that the cancel flag and the storage
                // cancellation take effect at once.
                task.onCancelled();
                downloads.remove(idMessage);
            }
        }
    }

    @Override
    protected Void doInBackground(MessageTypeImage... param) {
        cancel = false;
        try {
            m = param[0];
            m.setStarted(true);
            m.setFinished(false);
            m.setFailed(false);
            downloads.put(m.getId(), this);
            MessageController.getInstance().notifyMessageChanged(m);

            StorageReference pathReference = FirebaseStorage.getInstance().getReferenceFromUrl(m.getUrl());

            File file = StorageUtils.getAlbumStorageDir(MyApplication.getAppContext().getResources().getString(R.string.app_name));
            image = new File(file, pathReference.getName());
            // Download only when no usable local copy exists and the task was not cancelled
            if ((!image.exists() || image.length() < 100) && !cancel) {
                // createNewFile leaves an existing short file in place, and the storage download
                // then uses it as its destination.
                image.createNewFile();
                // getFile returns immediately and the result arrives through the listeners below,
                // so doInBackground can return before the download finishes.
                task = pathReference.getFile(image);

                task.addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // Percentage of bytes received. For example, 50,000 of 200,000 bytes gives
                        // 25.0, which intValue truncates to 25.
                        double progress = (100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
                        onProgressUpdate(new Double(progress).intValue());
                    }
                });

                task.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        done();
                    }
                });

                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        failure(e);
                        // The partial file is deleted after failure so that a retry finds no local
                        // copy.
                        image.delete();
                    }
                });
            } else if (cancel) {
                failure(new CancellationException());
            } else {
                // A local file of 100 bytes or more is reused without downloading.
                done();
            }
        } catch (Exception e) {
            failure(e);
            if (image != null && image.exists()) {
                image.delete();
            }
        }

        return null;
    }

    private void done() {
        downloads.remove(m.getId());
        // The copy is taken before setUrl replaces the remote URL with the local path, so
        // removeImageFromServer still receives the storage URL.
        MessageTypeImage m2 = SerialUtils.cloneObject(m);
        MessageController.getInstance().removeImageFromServer(m2);

        m.setStarted(false);
        m.setFinished(true);
        m.setFailed(false);
        m.setProgress(100);
        m.setUrl(image.getPath());
        m.setUrlThumb("");
        m.setSize(image.length());
        MessageController.getInstance().updateImageDetails(m);

        // Registers the saved file with the media scanner under the JPEG MIME type so it can
        // appear in gallery apps.
        MediaScannerConnection.scanFile(MyApplication.getAppContext(), new String[] {image.getPath()}, new String[] {"image/jpeg"}, null);

        MessageController.getInstance().notifyMessageChanged(m);
    }

    private void failure(Exception e) {
        downloads.remove(m.getId());
        FirebaseCrash.log("Falha ao baixar image");
        FirebaseCrash.report(e);
        m.setStarted(false);
        m.setFinished(false);
        m.setFailed(true);
        m.setProgress(0);
        MessageController.getInstance().notifyMessageChanged(m);
    }

    @Override
    protected void onCancelled() {
        Log.i("DownloadImages", "onCancelled");
        cancel = true;
        if (task != null && task.isInProgress()) {
            task.cancel();
        }
        super.onCancelled();
    }

    @Override
    protected void onProgressUpdate(Integer... changeProgress) {
        // Only records the percentage on the message; no change notification is sent here.
        m.setProgress(changeProgress[0]);
    }

}
