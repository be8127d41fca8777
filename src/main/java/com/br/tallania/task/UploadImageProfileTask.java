/*
 * Replaces the signed-in user's profile picture with the image whose URI is stored under the
 * image_temp config key. doUpload uploads a full and a small resized copy and saves both URLs in
 * the user's details, then deletes the old remote images and the local copies. Progress reaches
 * listeners through the static receiveProgress list and lastProgress, reported as 0, 50, 90 and
 * 100. The static running flag tells late registrants whether an upload is under way. On failure,
 * doUpload removes any new uploads and calls threadCancelled on each registered receiver.
 */
package com.br.tallania.task;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.br.tallania.controller.CloudStorageController;
import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.UserController;
import com.br.tallania.entity.User;
import com.br.tallania.entity.UserDetail;
import com.br.tallania.events.UpdateMeEvent;
import com.br.tallania.util.AppUtils;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;

import org.greenrobot.eventbus.EventBus;

public class UploadImageProfileTask extends AsyncTask<String, Integer, String> {

    /**
     * It is static, so it is shared by all instances; doInBackground sets it, and doUpload clears
     * it at the end of both the success and the failure path.
     */
    public static boolean running = false;
    private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");

    public static int lastProgress = 0;
    /**
     * It is read when the task is built, and doUpload changes and saves this same User object.
     */
    private User user = UserController.getInstance().getUser();
    /**
     * Copy-on-write lets the loops here iterate while receivers register or unregister from
     * another thread.
     */
    private static List<NotifyProgress> receiveProgress = new CopyOnWriteArrayList<>();

    public interface NotifyProgress {
        void start();
        void onProgress(int progress);
        boolean threadCancelled();
    }

    /**
     * A receiver that registers during an upload is started at once and given the last reported
     * progress. It is returned for unregisterReceiveProgress.
     */
    public static NotifyProgress registerReceiveProgress(NotifyProgress receiver) {
        receiveProgress.add(receiver);

        if (running) {
            receiver.start();
            receiver.onProgress(lastProgress);
        }
        return receiver;
    }

    public static void unregisterReceiveProgress(NotifyProgress receiver) {
        receiveProgress.remove(receiver);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // This runs on the main thread after each publishProgress, and the value is kept so a
        // receiver registering later is started at the current progress.
        lastProgress = progress[0];
        for (NotifyProgress n : receiveProgress) {
            n.onProgress(lastProgress);
        }
        super.onProgressUpdate(progress);
    }

    private void doUpload() throws InterruptedException {
        String imgBigUrl = null;
        String imgSmallUrl = null;
        File imageCopyBig = null;
        File imageCopySmall = null;
        try {

            for (NotifyProgress n : receiveProgress) {
                n.start();
            }
            publishProgress(0);

            String fileUpload = ConfigController.getInstance().getConfig("image_temp");
            Uri file = Uri.parse(fileUpload);

            imageCopyBig = AppUtils.resizeImg(file, 640, 90, 90, false);
            imgBigUrl = CloudStorageController.getInstance().upload(imageCopyBig, "profile");
            publishProgress(50);

            imageCopySmall = AppUtils.resizeImg(Uri.fromFile(imageCopyBig), 120, 90, 90, false);
            imgSmallUrl = CloudStorageController.getInstance().upload(imageCopySmall, "profile");
            publishProgress(90);

            // The old images are deleted only after the profile is saved with the new ones. Once the
            // profile holds the new ones, a later failure keeps them.
            String oldImg = user.userDetail.imgProfile;
            String oldThumb = user.userDetail.imgProfileThumb;

            user.userDetail.imgProfile = imgBigUrl;
            user.userDetail.imgProfileThumb = imgSmallUrl;
            imgBigUrl = imgSmallUrl = null;

            // The pending source is cleared only after both uploads succeeded, so a failure above
            // leaves it in place for another attempt.
            ConfigController.getInstance().insert("image_temp", "");
            UserController.getInstance().update(user);
            CloudStorageController.getInstance().deleteImage(oldImg);
            CloudStorageController.getInstance().deleteImage(oldThumb);
            publishProgress(100);
            EventBus.getDefault().post(new UpdateMeEvent());

            imageCopyBig.delete();
            imageCopySmall.delete();

            running = false;
        } catch (Throwable e) {
            CloudStorageController.getInstance().deleteImage(imgBigUrl);
            CloudStorageController.getInstance().deleteImage(imgSmallUrl);

            FirebaseCrash.log("Falha ao enviar image perfil");
            FirebaseCrash.report(e);
            Log.e("UploadImageProfile", e.getMessage(), e);
            for (NotifyProgress n : receiveProgress) {
                n.threadCancelled();
            }
            running = false;
        } finally {
            // This runs on both paths; after success the files were already deleted, so exists()
            // skips them.
            if (imageCopyBig != null && imageCopyBig.exists()) {
                imageCopyBig.delete();
            }
            if (imageCopySmall != null && imageCopySmall.exists()) {
                imageCopySmall.delete();
            }
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // It is set before receivers are started, so one that registers during the start loop is
        // also started and given lastProgress.
        running= true;
        try {
            for (NotifyProgress n : receiveProgress) {
                n.start();
            }

            doUpload();
        } catch (Throwable e) {
            FirebaseCrash.log("Falha ao enviar image perfil");
            FirebaseCrash.report(e);
            Log.e("UploadImageProfile", e.getMessage(), e);
        }
        return null;
    }

    public void deleteInternalImg(UserDetail detail) throws Exception {
    }
}
