/*
 * Uploads files to the storage server over HTTP and asks for stored files to be deleted through
 * the message queue. upload posts the file as a multipart form to a path built from the type and
 * the current user's id, then turns the response body into a file URL. deleteImage takes the last
 * path segment of such a URL as the file id and sends it for deletion.
 */
package com.br.tallania.controller;

import android.util.Log;

import com.br.tallania.entity.User;
import com.br.tallania.service.MQConnectionService;
import com.br.tallania.util.AppConstants;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CloudStorageController {

    private static final String TAG = "CloudStorageController";
    private static CloudStorageController instance;


    /**
     * Any upload type other than "audio" is sent as image/png.
     */
    private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
    private static final MediaType MEDIA_TYPE_AUDIO = MediaType.parse("audio/3gp");

    private OkHttpClient client = new OkHttpClient();

    private CloudStorageController() {
    }

    public static CloudStorageController getInstance() {

        if (CloudStorageController.instance == null) {
            CloudStorageController.instance = new CloudStorageController();
        }

        return CloudStorageController.instance;
    }

    /**
     * Runs the request synchronously on the calling thread, so callers must invoke it off the
     * Android main thread. For example, type "audio" and user id "u1" post to URL_STORAGE +
     * "/upload/app/audio/u1". A non-2xx status closes the response and throws IOException.
     */
    public String upload(File file, String type) throws Exception {
        try {

            User user = UserController.getInstance().getUser();

            RequestBody requestBody = new MultipartBody.Builder()
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(type.equals("audio") ? MEDIA_TYPE_AUDIO : MEDIA_TYPE_PNG, file))
                    .build();

            Request request = new Request.Builder()
                    .header("Authorization", "Client-ID " + user.id)
                    .url(AppConstants.URL_STORAGE + "/upload/app/" + type + "/" + user.id)
                    .post(requestBody)
                    .build();

            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            // The response body text is taken as the stored file's name and appended to the
            // storage "file/" path.
            String url = AppConstants.URL_STORAGE + "file/" + response.body().string();

            return url;
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (ConnectException e) {
            throw e;
        } catch (Exception e) {
            FirebaseCrash.report(e);
            throw e;
        }

    }

    /**
     * "a/b/c.png" gives "c.png". Because split drops trailing empty strings, "a/b/" gives "b", and
     * "/" gives an empty array and so null.
     */
    public String getNameFromUrl(String url) {
        if (url == null || url.isEmpty())
            return null;

        String[] split = url.split("/");

        if (split.length > 0)
            return split[split.length - 1];
        else
            return null;
    }

    /**
     * Returns true even when the URL yields no id and nothing is sent; it returns false only when
     * sending throws.
     */
    public boolean deleteImage(String url) {
        boolean res = true;
        try {
            String id = getNameFromUrl(url);
            if (id != null) {
                MQConnectionService.getInstance().send("delete/file", id);
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
            Log.e(TAG, e.getMessage(), e);
            res = false;
        }
        return res;
    }
}
