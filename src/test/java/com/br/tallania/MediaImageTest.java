/*
 * Robolectric tests for image messages in ChatActivity: picking or capturing a picture, cropping
 * it in SendImageActivity through android-crop, uploading image and thumbnail, and delivering the
 * message to a Peer. Started activities are never run; each test takes the intent with
 * getNextStartedActivityForResult and answers it by hand with receiveResult, writing the files the
 * other activity would have written. Received images stay on their remote URL until tapped, then
 * download into Pictures/Tallania while the server copies are deleted; a missing file leaves the
 * message failed. Further tests bind adapter rows directly and build PicassoBigCache with a cache
 * folder that cannot be made.
 */
package com.br.tallania;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.MessageTypeImage;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;
import com.br.tallania.widget.adapter.MessageHolder;
import com.br.tallania.widget.adapter.MessageRecyclerViewAdapter;
import com.br.tallania.util.PicassoBigCache;
import com.pelnono.chat.app.TestHost;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MediaImageTest extends ProgramTest {

    @Test
    public void aPickedImageIsCroppedUploadedAndSentToThePeer() throws Exception {
        startMain();
        Peer peer = new Peer("Bob", 30, "M");
        Application app = RuntimeEnvironment.getApplication();
        ChatActivity chat = openChatWithCamera(peer);

        // the chooser (gallery or camera) gives a 200x100 picture
        shadowOf(chat).clickMenuItem(R.id.action_upload);
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picked = new File(app.getExternalCacheDir(), "picked.png");
        Files.write(picked.toPath(), png(200, 100));
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // the preview crops it to 60x40 through android-crop, then sends
        Intent preview = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The preview intent is only recorded by Robolectric, so the test builds SendImageActivity
        // from it.
        SendImageActivity send = Robolectric.buildActivity(SendImageActivity.class, preview).setup().get();
        shadowOf(send).clickMenuItem(R.id.action_crop);
        Intent crop = shadowOf(send).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(Uri.fromFile(picked), crop.getData());
        // The crop output URI is taken from the crop intent, and the test writes a 60x40 PNG there
        // in place of the crop activity, then returns the same URI.
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(cropped.getPath()).toPath(), png(60, 40));
        shadowOf(send).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        send.findViewById(R.id.button_send).performClick();
        assertEquals(AppConstants.REQUEST_IMAGE_UPLOAD_OK, shadowOf(send).getResultCode());
        // The preview's result code and intent are passed back to the chat by hand.
        shadowOf(chat).receiveResult(preview, AppConstants.REQUEST_IMAGE_UPLOAD_OK, shadowOf(send).getResultIntent());

        // the image and its thumbnail are uploaded and the message goes to the peer
        TestHost.waitFor("the image sent", 20000, () ->
                images(chat).size() == 1 && images(chat).get(0).getStatus() == StatusType.SENT);
        MessageTypeImage sent = AppUtils.gson().fromJson(peer.await("message"), MessageTypeImage.class);
        assertEquals(MessageType.IMAGE, sent.getType());
        // The uploaded size must equal the stored byte count, and 60x40 shows the cropped file,
        // not the 200x100 pick, was uploaded.
        byte[] big = get(sent.getUrl());
        assertEquals(big.length, sent.getSize());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(big));
        assertEquals(60, image.getWidth());
        assertEquals(40, image.getHeight());
        // The thumbnail is a separate upload with its own URL, expected to be 24 pixels wide.
        assertEquals(24, ImageIO.read(new ByteArrayInputStream(get(sent.getUrlThumb()))).getWidth());

        // the talk keeps the local copy, which a tap opens in the viewer
        Intent open = new Intent(app, ChatActivity.class).putExtra("conversa", TalkController.getInstance().getTalk(peer.id));
        ChatActivity reopened = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        TestHost.waitFor("the image listed", 20000, () -> images(reopened).size() == 1);
        String local = images(reopened).get(0).getUrl();
        assertArrayEquals(big, Files.readAllBytes(new File(local).toPath()));
        // Tapping an image with a local path starts the viewer with that path in the "file" extra.
        tapImage(reopened, images(reopened).get(0));
        Intent viewer = shadowOf(reopened).getNextStartedActivity();
        assertEquals(SingleTouchImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(local, viewer.getStringExtra("file"));

        // an upload that fails leaves the image failed, and a tap sends it again
        String storage = AppConstants.URL_STORAGE;
        // Port 1 on loopback makes the upload connection fail; URL_STORAGE is a static field
        // shared by all code, so it is put back before the retry.
        AppConstants.URL_STORAGE = "http://127.0.0.1:1/";
        // onActivityResult is called directly with url_upload pointing at the picked file,
        // skipping the preview, so the retry sends the uncropped 200-pixel-wide image.
        reopened.onActivityResult(AppConstants.REQUEST_IMAGE_UPLOAD, AppConstants.REQUEST_IMAGE_UPLOAD_OK, new Intent().putExtra("url_upload", Uri.fromFile(picked).toString()));
        // The failed upload is the second image in the chat, index 1.
        TestHost.waitFor("the upload failed", 20000, () -> images(reopened).size() == 2 && images(reopened).get(1).isFailed());
        AppConstants.URL_STORAGE = storage;
        tapImage(reopened, images(reopened).get(1));
        TestHost.waitFor("the image sent", 20000, () -> images(reopened).get(1).getStatus() == StatusType.SENT);
        sent = AppUtils.gson().fromJson(peer.await("message"), MessageTypeImage.class);
        assertEquals(200, ImageIO.read(new ByteArrayInputStream(get(sent.getUrl()))).getWidth());
        peer.close();
    }

    @Test
    public void aReceivedImageIsDownloadedAndOpensInTheViewer() throws Exception {
        startMain();
        Peer peer = new Peer("Ana", 25, "M");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity chat = openChat(peer);
        byte[] content = png(80, 60);
        String url = upload(peer, content);
        // Image and thumbnail are uploaded as separate files, 80x60 and 8x6.
        String thumb = upload(peer, png(8, 6));

        MessageTypeImage message = received(peer, url, thumb);
        // The size is set from the real byte count, as the sender's app would.
        message.setSize(content.length);
        peer.sendTo(UserController.getInstance().getUser().id, "message", message);

        // it shows as a blurred thumbnail until tapped, then downloads
        TestHost.waitFor("the image shown", 20000, () -> images(chat).size() == 1);
        assertEquals(url, images(chat).get(0).getUrl());
        tapImage(chat, images(chat).get(0));
        // A URL without "http" is taken as the switch to the downloaded local file.
        TestHost.waitFor("the image downloaded", 20000, () -> !images(chat).get(0).getUrl().contains("http"));
        File local = new File(images(chat).get(0).getUrl());
        // Downloaded pictures go into the Tallania folder of the public Pictures directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Tallania"),
                local.getParentFile());
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
        // the server copies go once downloaded
        TestHost.waitFor("the server copies deleted", 20000, () -> get(url) == null && get(thumb) == null);

        // The second tap, now on a local image, opens the viewer instead of downloading.
        tapImage(chat, images(chat).get(0));
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(local.getPath(), viewer.getStringExtra("file"));
        final SingleTouchImageViewActivity view = Robolectric.buildActivity(SingleTouchImageViewActivity.class, viewer).setup().get();
        // The viewer hides its loading view once the image has loaded.
        TestHost.waitFor("the image in the viewer", 20000, () -> view.findViewById(R.id.loading).getVisibility() == View.GONE);
        peer.close();
    }

    @Test
    public void theCameraButtonGivesTheCameraTheFileThatThePreviewReads() throws Exception {
        startMain();
        Peer peer = new Peer("Bob", 30, "M");
        Application app = RuntimeEnvironment.getApplication();
        // A camera activity with an IMAGE_CAPTURE filter in the default category is registered so
        // that a capture intent resolves to an activity.
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        ChatActivity chat = openChatWithCamera(peer);

        chat.findViewById(R.id.input_cam).performClick();
        Intent photo = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        // The capture intent hands the camera the fixed output URI that AppUtils provides.
        assertEquals(AppUtils.getCaptureImageOutputUri(), photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // the camera answers with no data: the preview reads the file that the camera was given
        shadowOf(chat).receiveResult(photo, Activity.RESULT_OK, null);
        Intent preview = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The preview receives that same URI as a string under the "image_v2/" extra.
        assertEquals(AppUtils.getCaptureImageOutputUri().toString(), preview.getStringExtra("image_v2/"));
        peer.close();
    }

    @Test
    public void anImageRowShowsTheTransferOfTheMessageItBinds() {
        // A plain Activity serves as context, and a FrameLayout is the parent for creating view
        // holders outside any RecyclerView.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageRecyclerViewAdapter adapter = new MessageRecyclerViewAdapter(new ArrayList<MessageChat>(), new TalkChat(), activity);
        FrameLayout list = new FrameLayout(activity);

        // an upload with its progress known shows that progress
        RecyclerView.ViewHolder sent = adapter.onCreateViewHolder(list, MessageRecyclerViewAdapter.TYPE_IMG_SENT);
        MessageTypeImage uploading = image(true, "/sdcard/a.png");
        uploading.setStarted(true);
        // An upload that has started with progress 40 must show a determinate bar at 40.
        uploading.setProgress(40);
        ((MessageHolder) sent).bindMessage(uploading, null);
        ProgressBar bar = (ProgressBar) sent.itemView.findViewById(R.id.loading);
        assertFalse(bar.isIndeterminate());
        assertEquals(40, bar.getProgress());

        // a row that showed a downloaded image, bound again to a remote one without a thumbnail, offers the download
        RecyclerView.ViewHolder received = adapter.onCreateViewHolder(list, MessageRecyclerViewAdapter.TYPE_IMG_RECEIVED);
        ((MessageHolder) received).bindMessage(image(false, "/sdcard/b.png"), null);
        ((MessageHolder) received).bindMessage(image(false, AppConstants.URL_STORAGE + "file/c.png"), null);
        // The action layout must be visible again after the row was first bound to a local image.
        assertEquals(View.VISIBLE, received.itemView.findViewById(R.id.actionLayout).getVisibility());
    }

    private static MessageTypeImage image(boolean mine, String url) {
        MessageTypeImage image = new MessageTypeImage("", mine);
        image.setType(MessageType.IMAGE);
        // Status SEND, empty text and no id: just enough for a row to bind.
        image.setStatus(StatusType.SEND);
        image.setDateSent(new Date());
        image.setUrl(url);
        return image;
    }

    @Test
    public void aReceivedImageGoneFromTheServerIsMarkedFailedAndKeepsItsUrl() throws Exception {
        startMain();
        Peer peer = new Peer("Ana", 25, "M");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity chat = openChat(peer);
        String url = AppConstants.URL_STORAGE + "file/gone.png";

        // The same missing URL serves as image and thumbnail, so neither can be downloaded.
        peer.sendTo(UserController.getInstance().getUser().id, "message", received(peer, url, url));

        TestHost.waitFor("the image shown", 20000, () -> images(chat).size() == 1);
        tapImage(chat, images(chat).get(0));
        // The failure shows only after the tap, since received images download on tap.
        TestHost.waitFor("the download failed", 20000, () -> images(chat).get(0).isFailed());
        assertEquals(url, images(chat).get(0).getUrl());
        // A failed download leaves no file in Pictures/Tallania.
        assertFalse(new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Tallania"),
                "gone.png").exists());
        peer.close();
    }

    @Test
    public void imagesLoadAlsoWhenTheirCacheFolderCannotBeMade() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final File notAFolder = new File(app.getCacheDir(), "not-a-folder");
        // An empty regular file stands where a folder is expected, so no folder can be created
        // beneath it.
        Files.write(notAFolder.toPath(), new byte[0]);
        // getApplicationContext returns the wrapper itself, so code that asks for the application
        // context still sees the overridden cache directory.
        MyApplication.setContext(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public File getExternalCacheDir() {
                return new File(notAFolder, "cache");
            }
        });
        // PicassoBigCache must still build its instance when its cache folder cannot be made.
        assertNotNull(PicassoBigCache.getInstance().getPicassoBigCache());
    }

    /** Opens the chat with the storage and camera permissions granted and the device's media provider in place. */
    private ChatActivity openChatWithCamera(Peer peer) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        TestHost.installMediaProvider();
        return openChat(peer);
    }

    /** An image message as the peer's app sends it. */
    private static MessageTypeImage received(Peer peer, String url, String thumb) {
        MessageTypeImage message = new MessageTypeImage("", false);
        message.setType(MessageType.IMAGE);
        // Message and device ids are fixed at 9; no size is set here, so a test that needs one
        // sets it.
        message.setId(9);
        message.setIdDeviceFrom(9);
        message.setIdProfile(UserController.getInstance().getUser().id);
        message.setIdProfileFrom(peer.id);
        message.setDateSent(new Date());
        message.setUrl(url);
        message.setUrlThumb(thumb);
        return message;
    }

    private static void tapImage(ChatActivity chat, MessageTypeImage image) {
        // Pumping first lets the row be laid out; otherwise RecyclerView gives no holder and the
        // click fails.
        TestHost.pump(200);
        int position = chat.getAdapter().getMessages().indexOf(image);
        chat.getList().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.message_image).performClick();
    }

    private static List<MessageTypeImage> images(ChatActivity chat) {
        List<MessageTypeImage> images = new ArrayList<>();
        for (MessageChat m : chat.getAdapter().getMessages()) {
            if (m instanceof MessageTypeImage) images.add((MessageTypeImage) m);
        }
        return images;
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image of the given size is encoded as PNG, so its dimensions can be read
        // back with ImageIO.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Uploads to the storage stand-in as the peer's app does; returns the file's URL. */
    private static String upload(Peer peer, byte[] content) throws Exception {
        // The file travels as the multipart part "file" named a.png with type image/png to the
        // image upload path for the peer's id.
        RequestBody body = new MultipartBody.Builder().addFormDataPart("file", "a.png",
                RequestBody.create(MediaType.parse("image/png"), content)).build();
        Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(AppConstants.URL_STORAGE + "upload/app/image/" + peer.id).post(body).build()).execute();
        // The server's response body is the stored file name, appended to the file/ path to form
        // the download URL.
        return AppConstants.URL_STORAGE + "file/" + response.body().string();
    }

    /** The stored file's bytes, or null once it is gone. */
    private static byte[] get(String url) throws Exception {
        Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        // A 404 maps to null; any other status returns the body bytes.
        return response.code() == 404 ? null : response.body().bytes();
    }
}
