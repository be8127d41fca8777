/*
 * Sends an image as a chat message: it makes a local copy, uploads a full and a small version to
 * cloud storage, and sends a message carrying both remote URLs. The local message keeps pointing
 * at the local copy. When no message is passed in, doInBackground first builds and inserts one so
 * the chat shows it while sending. The static uploads map, keyed by message id, lets stopUpload
 * reach a running task. The flags on msg change at each stage, and a MessageUpdatedEvent is posted
 * once the copy is ready and again on failure.
 */
package com.br.tallania.task;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.controller.CloudStorageController;
import com.br.tallania.controller.MessageController;
import com.br.tallania.controller.UserController;
import com.br.tallania.entity.MessageTypeImage;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.events.MessageUpdatedEvent;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.StorageUtils;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;

import org.greenrobot.eventbus.EventBus;

public class UploadImageMessageTask extends AsyncTask<Void, Integer, String> {
    private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
    public static ConcurrentHashMap<Long, UploadImageMessageTask> uploads = new ConcurrentHashMap<>();
    MessageController msgController = MessageController.getInstance();
    MessageTypeImage msg;
    Uri file;
    String path;
    TalkChat talk;

    /**
     * msg may be null; then path is used as the image location for a new message built in
     * doInBackground.
     */
    public UploadImageMessageTask(TalkChat talk, String path, MessageTypeImage msg) {
        this.path = path;
        this.msg = msg;
        this.talk = talk;
    }

    public static void stopUpload(Long id) {
        Log.i("UploadImages", "stopUpload");
        // Holding the map lock makes the lookup and the removal one step against other stopUpload
        // callers; the worker may still remove the entry, so the lookup is checked.
        synchronized (uploads) {
            UploadImageMessageTask r = uploads.get(id);
            if (r != null) {
                r.cancel(true);
                r.onCancelled();
                uploads.remove(id);
            }
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        String imgBigUrl = null;
        String imgSmallUrl = null;
        File imageCopySmall = null;
        try {
            if (msg == null) {
                // New messages start with status SEND, and the id returned by insert becomes both
                // id and idDeviceFrom as well as the uploads map key below.
                msg = new MessageTypeImage("", true);
                msg.setType(MessageType.IMAGE);
                msg.setStatus(StatusType.SEND);
                msg.setIdProfile(talk.getIdProfile());
                msg.setIdProfileFrom(UserController.getInstance().getUser().id);
                msg.setDateSent(new Date());
                msg.setStarted(true);
                msg.setFinished(false);
                msg.setFailed(false);
                msg.setUrl(path);
                msg.setUrlThumb(path);

                long id = msgController.insert(msg, talk);
                msg.setIdDeviceFrom(id);
                msg.setId(id);
            }

            uploads.put(msg.getId(), this);

            msg.setStarted(true);
            msg.setFinished(false);
            msg.setFailed(false);
            File imageCopyBig;
            file = Uri.parse(msg.getUrl());
             /* Se a imagem não estiver salva na path publica, copiar e realizar o upload a partir desse local */
            if (!file.getPath().contains(StorageUtils.getAlbumStorageDir(MyApplication.getAppContext().getResources().getString(R.string.app_name)).getPath())) {
                imageCopyBig = AppUtils.resizeImg(file, 640, 90, 90, false);
            } else {
                imageCopyBig = new File(msg.getUrl());
            }
            // The local message is saved and announced with the copy's path before any upload, so
            // listeners see the file that will be sent.
            msg.setUrl(imageCopyBig.getPath());
            msg.setUrlThumb(imageCopyBig.getPath());
            MessageController.getInstance().updateImageDetails(msg);
            EventBus.getDefault().post(new MessageUpdatedEvent(msg));

            imgBigUrl = CloudStorageController.getInstance().upload(imageCopyBig, "image");
            // The small version is made from the big copy, not from the source, and is deleted in
            // finally after upload; the big copy is kept because msg points at it.
            imageCopySmall = AppUtils.resizeImg(Uri.fromFile(imageCopyBig), 24, 70, 70, false);
            imgSmallUrl = CloudStorageController.getInstance().upload(imageCopySmall, "image");

            // A separate object is sent so the remote URLs go out without replacing the local
            // paths held by msg.
            MessageTypeImage msgSend = new MessageTypeImage("", true);
            msgSend.setType(MessageType.IMAGE);
            msgSend.setStatus(StatusType.SENT);
            msgSend.setIdProfile(talk.getIdProfile());
            msgSend.setIdDeviceFrom(msg.getId());
            msgSend.setIdProfileFrom(UserController.getInstance().getUser().id);
            msgSend.setDateSent(new Date());
            msgSend.setId(msg.getId());
            msgSend.setStarted(false);
            msgSend.setFinished(true);
            msgSend.setFailed(false);
            msgSend.setProgress(100);
            msgSend.setSize(imageCopyBig.length());
            msgSend.setUrl(imgBigUrl);
            msgSend.setUrlThumb(imgSmallUrl);

            MessageController.getInstance().send(msgSend, talk);

            uploads.remove(msg.getId());

            msg.setFinished(true);
            msg.setStarted(false);
            msg.setFailed(false);
            msg.setStatus(StatusType.SENT);
            msg.setSize(imageCopyBig.length());
            // Only url is reset here; urlThumb still holds the local copy's path set earlier.
            msg.setUrl(imageCopyBig.getPath());

            MessageController.getInstance().updateImageDetails(msg);
            MessageController.getInstance().updateDelivery(msg);

        } catch (Exception e) {
            errorSend(e);

            // Uploads that finished before the failure are removed from cloud storage; a URL stays
            // null if its upload never returned.
            CloudStorageController.getInstance().deleteImage(imgBigUrl);
            CloudStorageController.getInstance().deleteImage(imgSmallUrl);
        } finally {
            if (imageCopySmall != null && imageCopySmall.exists()) {
                imageCopySmall.delete();
            }
        }
        // The result is a constant; the outcome is held in msg's flags.
        return "{}";
    }

    private void errorSend(Exception e) {
        FirebaseCrash.log("Falha ao enviar image");
        FirebaseCrash.report(e);

        msg.setFinished(false);
        msg.setStarted(false);
        msg.setFailed(true);
        msg.setProgress(0);

        EventBus.getDefault().post(new MessageUpdatedEvent(msg));
    }

    /**
     * This only logs, since there is no cancel flag here; stopping relies on the interrupt from
     * cancel(true).
     */
    @Override
    protected void onCancelled() {
        Log.i("UploadImages", "onCancelled");
        super.onCancelled();
    }
}
