/*
 * Downloads the remote image of one image message into the app's public album folder, then
 * repoints the message at the local file. doInBackground registers the task in a static map keyed
 * by message id, so stopDownload can find and cancel it. It then runs downloadFile followed by
 * done, or calls failure when an exception is thrown. Both done and failure drop the map entry,
 * set the started, finished and failed flags and post a MessageUpdatedEvent, which is how other
 * code learns of each state change. The image field links the steps: downloadFile sets it, and
 * done or the catch blocks read it.
 */
package com.br.tallania.task;

import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.util.Log;

import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.controller.CloudStorageController;
import com.br.tallania.controller.MessageController;
import com.br.tallania.entity.MessageTypeImage;
import com.br.tallania.events.MessageUpdatedEvent;
import com.br.tallania.util.SerialUtils;
import com.br.tallania.util.StorageUtils;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * Realiza download de uma imagem para a memoria do cartão
 * Ao final atualiza a mensagem de imagem com o path local da imagem
 */
public class DownloadImagesTask extends AsyncTask<MessageTypeImage, Integer, Void> {
    /**
     * Set once the download has written the file; the catch blocks delete it after a failure, and
     * done() reads its path and length.
     */
    File image;
    MessageTypeImage message = null;
    /**
     * Set by onCancelled and checked once in doInBackground, before the request is made;
     * cancelling later depends on the thread interrupt from cancel(true).
     */
    boolean cancel = false;

    private static ConcurrentHashMap<Long, DownloadImagesTask> downloads = new ConcurrentHashMap<>();

    /**
     * cancel(true) interrupts the worker, and onCancelled is also called directly so the cancel
     * flag is set at once instead of only when AsyncTask delivers it on the main thread.
     */
    public static void stopDownload(Long id) {
        Log.i("DownloadImages", "stopDownload");
        if (downloads.containsKey(id)) {
            DownloadImagesTask r = downloads.get(id);
            if (r != null) {
                r.cancel(true);
                r.onCancelled();
                downloads.remove(id);
            }
        }
    }

    @Override
    protected Void doInBackground(MessageTypeImage... data) {
        cancel = false;
        try {
            message = data[0];
            message.setStarted(true);
            message.setFinished(false);
            message.setFailed(false);

            // A stopDownload call that arrives before this put finds no entry and stops nothing.
            downloads.put(message.getId(), this);

            EventBus.getDefault().post(new MessageUpdatedEvent(message));

            if (cancel) {
                failure(new CancellationException());
            } else {
                downloadFile(message.getUrl());
                done();
            }
        } catch (SocketTimeoutException std) {
            failure(std);

            // A partial file left by an interrupted copy is removed so a truncated image is not
            // left in the album.
            if (image != null && image.exists()) {
                image.delete();
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
            failure(e);

            if (image != null && image.exists()) {
                image.delete();
            }
        }
        return null;
    }

    public void downloadFile(String fileUrl) throws Exception {
        InputStream inputStream = null;
        FileOutputStream fp = null;
        try {
            Log.e("Download", "start download " + Thread.currentThread().getName() + " time " + System.currentTimeMillis());
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(fileUrl)
                    .build();
            Response response = client.newCall(request).execute();
            // The body stream is taken before the status check so the finally block also closes it
            // when a non-success code throws.
            inputStream = response.body().byteStream();
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            File dir = StorageUtils.getAlbumStorageDir(MyApplication.getAppContext().getResources().getString(R.string.app_name));
            // The file name comes from the remote URL via CloudStorageController; FileOutputStream
            // overwrites an existing file of that name.
            image = new File(dir, CloudStorageController.getInstance().getNameFromUrl(message.getUrl()));
            fp = new FileOutputStream(image);

            byte[] buffer = new byte[2048];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                fp.write(buffer, 0, len);
            }
        } catch (IOException e) {
            Log.e("Download", e.getMessage(), e);
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fp != null) {
                    fp.close();
                }
            } catch (IOException e) {
                Log.e("Download", e.getMessage(), e);
                throw e;
            }
        }
    }

    private void done() {
        downloads.remove(message.getId());

        // The copy is taken before message's url is replaced with the local path below, so
        // removeImageFromServer works with the remote URL.
        final MessageTypeImage toRemove = SerialUtils.cloneObject(message);
        MessageController.getInstance().removeImageFromServer(toRemove);

        message.setStarted(false);
        message.setFinished(true);
        message.setFailed(false);
        message.setProgress(100);
        message.setUrl(image.getPath());
        // The thumbnail URL is cleared because the local file now stands for the image, and size
        // becomes that file's length on disk.
        message.setUrlThumb("");
        message.setSize(image.length());

        MessageController.getInstance().updateImageDetails(message);
        // Registers the new file with the system media scanner so gallery apps list it; it is
        // typed as image/jpeg whatever format was downloaded.
        MediaScannerConnection.scanFile(MyApplication.getAppContext(),
                new String[]{image.getPath()},
                new String[]{"image/jpeg"}, null);

        EventBus.getDefault().post(new MessageUpdatedEvent(message));
    }

    private void failure(Exception e) {
        downloads.remove(message.getId());

        Log.e("Download", e.getLocalizedMessage(), e);

        message.setStarted(false);
        message.setFinished(false);
        message.setFailed(true);
        message.setProgress(0);

        EventBus.getDefault().post(new MessageUpdatedEvent(message));
    }

    @Override
    protected void onCancelled() {
        Log.i("DownloadImages", "onCancelled");
        cancel = true;
        super.onCancelled();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        message.setProgress(progress[0]);
    }

}
