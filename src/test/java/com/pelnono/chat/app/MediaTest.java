/*
 * Checks audio and image messages end to end under Robolectric, against the Firebase database and
 * storage. Each test opens a chat through openChatAfterStart, which starts the app, grants
 * permissions, marks a fresh peer online and waits for the toolbar to say so. Outgoing cases press
 * the audio button or feed image results into the activities, then read back messages/<peer> and
 * files/<peer>/<id>. Incoming cases upload objects with store, announce them with peerSends and
 * poll the adapter row found by row. The clipMillis field is shared state: the media info provider
 * reads it as the length of every clip, so a test sets it before recording.
 */
package com.pelnono.chat.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.pelnono.chat.app.controller.MessageController;
import com.pelnono.chat.app.controller.PresenceController;
import com.pelnono.chat.app.entity.MessageChat;
import com.pelnono.chat.app.entity.MessageTypeAudio;
import com.pelnono.chat.app.entity.MessageTypeImage;
import com.pelnono.chat.app.entity.TalkChat;
import com.pelnono.chat.app.entity.firebase.Message;
import com.pelnono.chat.app.entity.type.MessageType;
import com.pelnono.chat.app.entity.type.StatusType;
import com.pelnono.chat.app.util.AppConstants;
import com.pelnono.chat.app.util.AppUtils;
import com.pelnono.chat.app.util.PicassoBigCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio and image messages of the Firebase version: record, send, receive, download, play and view. */
public class MediaTest extends FirebaseTest {

    /**
     * Length in milliseconds that the shadow media player reports for any data source. The
     * provider lambda reads this field each time it is asked, so changing it between two
     * recordings changes the measured clip: 3000 yields a sent seconds of 3000, and 1000 yields a
     * clip the app drops.
     */
    private int clipMillis = 3000;

    /**
     * Pressing starts a recording and shows the record panel, then record writes random bytes
     * where the recorder writes, so the uploaded object can be compared byte for byte. Releasing
     * at x 0 sends the clip. The test checks the message fields, the storage path under
     * audios/<peer>/, the files entry, the hidden panel and the row's final status.
     */
    @Test
    public void holdingTheAudioButtonRecordsAndSendsTheClip() throws Exception {
        ChatActivity chat = openChatAfterStart(Manifest.permission.RECORD_AUDIO);
        String peer = chat.getTalk().getIdProfile();
        View button = chat.findViewById(R.id.btnAudioSend);

        byte[] clip = record(chat, button);
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0));

        Map<?, ?> sent = waitForMessage(peer);
        assertEquals((long) MessageType.AUDIO.getValue(), sent.get("type"));
        // The expected 3000 is clipMillis, so seconds carries the reported duration in
        // milliseconds.
        assertEquals(3000L, sent.get("seconds"));
        assertEquals(AppUtils.getDeviceId(), sent.get("idProfile"));
        // The download URL is a file: URI here, so new File maps it straight to the stored object
        // on disk; any other scheme would throw.
        File object = new File(URI.create((String) sent.get("url")));
        assertTrue(object.getPath(), object.getPath().contains("/audios/" + peer + "/"));
        assertArrayEquals(clip, Files.readAllBytes(object.toPath()));
        assertNotNull(read("files/" + peer + "/" + sent.get("idDeviceFrom")));
        assertEquals(View.GONE, chat.findViewById(R.id.record_panel).getVisibility());
        MessageTypeAudio row = row(chat, (String) sent.get("idDeviceFrom"));
        // The status changes asynchronously after the write reaches the database, so it is polled
        // instead of asserted at once.
        TestHost.waitFor("the row sent", 5000, () -> row.getStatus() == StatusType.SENT);
        assertTrue(row.isFinished());
    }

    /**
     * Two recordings are rejected. The first has a reported length of 1000 ms and is released in
     * place. The second lasts 3000 ms but is dragged 1000 pixels left, which closes the panel
     * while the finger is still down. Neither leaves a message in the controller's list for the
     * peer.
     */
    @Test
    public void aClipOfOneSecondOrLessOrSlidToCancelIsNotSent() throws Exception {
        ChatActivity chat = openChatAfterStart(Manifest.permission.RECORD_AUDIO);
        String peer = chat.getTalk().getIdProfile();
        View button = chat.findViewById(R.id.btnAudioSend);

        // 1000 ms is the boundary case: a clip of exactly one second must be dropped like a
        // shorter one.
        clipMillis = 1000;
        record(chat, button);
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0));
        assertTrue(MessageController.getInstance().list(peer).isEmpty());

        clipMillis = 3000;
        record(chat, button);
        // A negative x on a move event is the slide-to-cancel gesture, and the panel must close
        // before the finger is lifted.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -1000));
        assertEquals(View.GONE, chat.findViewById(R.id.record_panel).getVisibility());
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, -1000));
        assertTrue(MessageController.getInstance().list(peer).isEmpty());
    }

    /**
     * The peer's clip is stored under audios/<me>/ and announced by peerSends, and the chat
     * downloads it without any tap. After that, the local copy must match the clip, and the server
     * object and files/<me>/<id> must both be gone. Then a tap on play must start a MediaPlayer on
     * the local path, and the row must stop playing once the clip ends.
     */
    @Test
    public void aReceivedAudioIsDownloadedAndPlays() throws Exception {
        ChatActivity chat = openChatAfterStart();
        String peer = chat.getTalk().getIdProfile();
        String me = AppUtils.getDeviceId();
        byte[] clip = randomBytes();
        String url = store("audios/" + me + "/" + UUID.randomUUID() + ".3gpp", clip);

        final String id = peerSends(peer, MessageType.AUDIO, url, null);
        TestHost.waitFor("the audio downloaded", 20000, () -> {
            MessageTypeAudio audio = row(chat, id);
            return audio != null && audio.isFinished();
        });
        MessageTypeAudio audio = row(chat, id);
        File local = new File(audio.getUrl());
        assertArrayEquals(clip, Files.readAllBytes(local.toPath()));
        assertFalse("the server copy is removed", new File(URI.create(url)).exists());
        assertNull(read("files/" + me + "/" + id));

        // A one-element array lets the lambda hand the created player back out, because lambdas
        // can only capture effectively final locals.
        final MediaPlayer[] player = {null};
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        clickInRow(chat, audio, R.id.imageButtonPlay);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
        assertEquals(DataSource.toDataSource(local.getPath()), shadowOf(player[0]).getDataSource());
        assertTrue(audio.isPlaying());
        TestHost.waitFor("the end of the clip", 20000, () -> !audio.isPlaying());
    }

    /**
     * The object is deleted right after upload, so its URL points to nothing. The download attempt
     * then ends with the row failed and not finished, and the row still holds the remote URL, not
     * a local path. The files entry stays because the download never completed.
     */
    @Test
    public void aFailedAudioDownloadIsNotFinishedAndKeepsTheServerCopy() throws Exception {
        ChatActivity chat = openChatAfterStart();
        String peer = chat.getTalk().getIdProfile();
        String me = AppUtils.getDeviceId();
        String url = store("audios/" + me + "/" + UUID.randomUUID() + ".3gpp", randomBytes());
        FirebaseStorage.getInstance().getReferenceFromUrl(url).delete();

        final String id = peerSends(peer, MessageType.AUDIO, url, null);
        TestHost.waitFor("the download to end", 20000, () -> {
            MessageTypeAudio audio = row(chat, id);
            // isStarted going false marks the end of the attempt, whether it finished or failed,
            // so this waits for either outcome.
            return audio != null && !audio.isStarted();
        });
        MessageTypeAudio audio = row(chat, id);
        assertFalse(audio.isFinished());
        assertTrue(audio.isFailed());
        assertEquals(url, audio.getUrl());
        assertNotNull(read("files/" + me + "/" + id));
    }

    @Test
    public void anAudioWhoseUploadFailsIsShownFailed() throws Exception {
        ChatActivity chat = openChatAfterStart(Manifest.permission.RECORD_AUDIO);
        String peer = chat.getTalk().getIdProfile();
        store("audios/" + peer, new byte[1]); // a file where the folder of the peer's audios goes: no upload is stored
        View button = chat.findViewById(R.id.btnAudioSend);
        record(chat, button);
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0));

        // The row joins the controller's list before its upload ends, so the wait needs both
        // conditions. The first entry is the only message to this fresh peer.
        TestHost.waitFor("the upload to end", 20000, () -> !MessageController.getInstance().list(peer).isEmpty()
                && !((MessageTypeAudio) MessageController.getInstance().list(peer).get(0)).isStarted());
        MessageTypeAudio audio = (MessageTypeAudio) MessageController.getInstance().list(peer).get(0);
        assertTrue(audio.isFailed());
        assertFalse(audio.isFinished());
        assertNull(read("messages/" + peer));
    }

    /**
     * Uses the same trick as the audio case, with a one-byte object blocking messages/<peer>. The
     * picked file goes straight into onActivityResult, as if SendImageActivity had returned it.
     * There is no row id to look up, so a controller listener collects the update callbacks that
     * carry a failed image row.
     */
    @Test
    public void anImageWhoseUploadFailsIsShownFailed() throws Exception {
        ChatActivity chat = openChatAfterStart();
        String peer = chat.getTalk().getIdProfile();
        store("messages/" + peer, new byte[1]); // a file where the folder of the peer's images goes: no upload is stored
        File picked = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "picked.jpeg");
        Files.write(picked.toPath(), jpeg(80, 60));
        List<MessageChat> failed = new CopyOnWriteArrayList<>();
        MessageController.getInstance().addListener(new MessageController.MessageListener() {
            public void add(MessageChat m) {
            }

            public void update(MessageChat m) {
                if (m instanceof MessageTypeImage && ((MessageTypeImage) m).isFailed()) failed.add(m);
            }

            public void delete(MessageChat m) {
            }
        });

        // The picked file's URI is put under the same extra key that the send screen's result
        // uses, as the crop-and-send test reads it back.
        chat.onActivityResult(AppConstants.REQUEST_IMAGE_UPLOAD, AppConstants.REQUEST_IMAGE_UPLOAD_OK, new Intent().putExtra("http://192.168.25.10:8080/randochat-websocket/upload", Uri.fromFile(picked).toString()));
        TestHost.waitFor("the failure told to the screen", 20000, () -> !failed.isEmpty());
        assertFalse(((MessageTypeImage) failed.get(0)).isStarted());
        assertNull(read("messages/" + peer));
    }

    /**
     * Replaces the external cache directory with a plain file, so no folder can be made under it,
     * and the Picasso instance must still be built. delete succeeds only because the directory is
     * empty at this point.
     */
    @Test
    public void picturesStillLoadWhenTheirCacheFolderCannotBeMade() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getExternalCacheDir();
        assertTrue(cache.delete() && cache.createNewFile());
        assertNotNull(PicassoBigCache.getInstance().getPicassoBigCache());
    }

    /**
     * Walks the whole outgoing image path. The upload menu item opens a chooser, and its result
     * starts the preview screen with the picked URI. Crop there asks for a crop into an output
     * URI, and Send returns REQUEST_IMAGE_UPLOAD_OK with the album file. Handing that back to the
     * chat uploads the image and a thumbnail under messages/<peer>/.
     */
    @Test
    public void anImagePickedAndCroppedIsUploadedAndSent() throws Exception {
        ChatActivity chat = openChatAfterStart(Manifest.permission.CAMERA);
        String peer = chat.getTalk().getIdProfile();
        File picked = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "picked.jpeg");
        Files.write(picked.toPath(), jpeg(80, 60));

        TestHost.installMediaProvider();
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_upload));
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent preview = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Uri.fromFile(picked).toString(), preview.getStringExtra("image_v2/"));

        SendImageActivity send = Robolectric.buildActivity(SendImageActivity.class, preview).setup().get();
        send.onOptionsItemSelected(new RoboMenuItem(R.id.action_crop));
        Intent crop = shadowOf(send).getNextStartedActivityForResult().intent;
        assertEquals(Uri.fromFile(picked), crop.getData());
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] croppedBytes = jpeg(40, 40);
        // The crop activity never runs. Its output is written by hand as a 40 by 40 JPEG, so the
        // bytes that come back can be told apart from the 80 by 60 original.
        Files.write(new File(cropped.getPath()).toPath(), croppedBytes);
        shadowOf(send).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        send.findViewById(R.id.button_send).performClick();
        assertEquals(AppConstants.REQUEST_IMAGE_UPLOAD_OK, shadowOf(send).getResultCode());
        Intent result = shadowOf(send).getResultIntent();
        File album = new File(Uri.parse(result.getStringExtra("http://192.168.25.10:8080/randochat-websocket/upload")).getPath());
        assertArrayEquals(croppedBytes, Files.readAllBytes(album.toPath()));

        // The result is delivered against the preview intent, because that is the request the chat
        // started for the send screen.
        shadowOf(chat).receiveResult(preview, AppConstants.REQUEST_IMAGE_UPLOAD_OK, result);
        Map<?, ?> sent = waitForMessage(peer);
        assertEquals((long) MessageType.IMAGE.getValue(), sent.get("type"));
        File image = new File(URI.create((String) sent.get("url")));
        File thumb = new File(URI.create((String) sent.get("urlThumb")));
        assertTrue(image.getPath(), image.exists() && image.getPath().contains("/messages/" + peer + "/"));
        assertTrue(thumb.getPath(), thumb.exists() && thumb.getPath().contains("/messages/" + peer + "/thumb/"));
        assertNotNull(read("files/" + peer + "/" + sent.get("idDeviceFrom")));
        final MessageTypeImage row = row(chat, (String) sent.get("idDeviceFrom"));
        TestHost.waitFor("the row sent", 5000, () -> row.getStatus() == StatusType.SENT);
        assertTrue(row.isFinished());
    }

    /**
     * A received image waits for a tap. The first tap downloads it and removes both server objects
     * and the files entry. A second tap on the finished row opens SingleTouchImageViewActivity
     * with the local path in the file extra, and the viewer hides its loading view once the image
     * is drawn.
     */
    @Test
    public void aReceivedImageIsDownloadedOnTapAndOpensInTheViewer() throws Exception {
        ChatActivity chat = openChatAfterStart();
        String peer = chat.getTalk().getIdProfile();
        String me = AppUtils.getDeviceId();
        byte[] jpeg = jpeg(80, 60);
        String name = UUID.randomUUID() + ".jpeg";
        String url = store("messages/" + me + "/" + name, jpeg);
        String thumb = store("messages/" + me + "/thumb/" + name, jpeg(24, 24));

        final String id = peerSends(peer, MessageType.IMAGE, url, thumb);
        TestHost.waitFor("the image row", 20000, () -> row(chat, id) != null);
        clickInRow(chat, row(chat, id), R.id.message_image);
        // The explicit type argument is needed because the lambda gives row no target type, so T
        // would not be MessageTypeImage and isFinished would not resolve.
        TestHost.waitFor("the image downloaded", 20000, () -> MediaTest.<MessageTypeImage>row(chat, id).isFinished());
        MessageTypeImage image = row(chat, id);
        File local = new File(image.getUrl());
        assertArrayEquals(jpeg, Files.readAllBytes(local.toPath()));
        assertFalse("the server copy is removed", new File(URI.create(url)).exists());
        assertFalse("the server thumbnail is removed", new File(URI.create(thumb)).exists());
        assertNull(read("files/" + me + "/" + id));

        clickInRow(chat, image, R.id.message_image);
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(SingleTouchImageViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(local.getPath(), view.getStringExtra("file"));
        SingleTouchImageViewActivity viewer = Robolectric.buildActivity(SingleTouchImageViewActivity.class, view).setup().get();
        TestHost.waitFor("the image shown", 20000, () -> viewer.findViewById(R.id.loading).getVisibility() == View.GONE);
    }

    /**
     * The view holder's image view is taken while the row exists, and it is clicked after
     * removeMessage. The click must neither bring the row back nor start the viewer.
     */
    @Test
    public void aTapOnAnImageRowBeingRemovedDoesNothing() throws Exception {
        ChatActivity chat = openChatAfterStart();
        String me = AppUtils.getDeviceId();
        String name = UUID.randomUUID() + ".jpeg";
        String thumb = store("messages/" + me + "/thumb/" + name, jpeg(24, 24));
        final String id = peerSends(chat.getTalk().getIdProfile(), MessageType.IMAGE, store("messages/" + me + "/" + name, jpeg(80, 60)), thumb);
        TestHost.waitFor("the image row", 20000, () -> row(chat, id) != null);
        RecyclerView list = chat.getList();
        // The position is taken while the row is still in the list, before removal shifts the
        // indexes.
        int position = chat.getAdapter().getMessages().indexOf(row(chat, id));
        TestHost.waitFor("the row shown", 5000, () -> list.findViewHolderForAdapterPosition(position) != null);
        View image = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.message_image);

        chat.removeMessage(row(chat, id));
        image.performClick();
        assertNull(row(chat, id));
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    /** Starts the app, grants storage (and the given) permissions and opens a chat with a new peer who is online. */
    private ChatActivity openChatAfterStart(String... permissions) {
        startMain();
        // Storage permissions are granted in every case because downloads and recordings are
        // written to external storage; the varargs add per-test permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports clipMillis as its duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(clipMillis, 0));

        TestHost.waitFor("the app online", 20000, () -> PresenceController.getInstance().isFirebaseOnline());
        // A random peer id means no earlier messages, files or presence exist for it, so reading
        // messages/<peer> sees only this test's writes.
        String peer = "peer-" + UUID.randomUUID();
        Map<String, Object> presence = new HashMap<>();
        presence.put("online", true);
        presence.put("lastUpdate", System.currentTimeMillis());
        // Marks the peer online with the current time as lastUpdate, which is what the subtitle
        // check below waits to see.
        FirebaseDatabase.getInstance().getReference("presence").child(peer).setValue(presence);

        TalkChat talk = new TalkChat();
        talk.setIdProfile(peer);
        talk.setNick("Peer");
        talk.setGender("M");
        talk.setAge(30);
        talk.setImageProfile("");
        talk.setImageProfileThumb("");
        // The TalkChat is passed under the extra conversa, the key the chat screen is opened with.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("conversa", talk);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        TextView subtitle = chat.findViewById(R.id.topToolbarSubTitle);
        // Returns only once the subtitle shows the online string, so the chat has loaded the
        // peer's presence before any test step.
        TestHost.waitFor("the chat loaded", 20000, () -> subtitle.getText().toString().equals(chat.getString(R.string.online)));
        return chat;
    }

    /** Presses the audio button and writes the clip where the recorder was told to. */
    private byte[] record(ChatActivity chat, View button) throws Exception {
        // The panel appears on ACTION_DOWN, before any file exists. The clip is then written to
        // audios/audiorecord.3gpp on external storage, so the ACTION_UP that follows sends these
        // bytes.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.record_panel).getVisibility());
        byte[] clip = randomBytes();
        Files.write(new File(Environment.getExternalStorageDirectory(), "audios/audiorecord.3gpp").toPath(), clip);
        return clip;
    }

    private static MotionEvent touch(int action, float x) {
        // Down time and event time are the same instant; x is the horizontal position, and a
        // negative x means the finger moved left of the button.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 0, 0);
    }

    /** What the peer's app does to send me a media message (MessageController.send and addFileHistory). */
    private static String peerSends(String peer, MessageType type, String url, String urlThumb) {
        Message m = new Message();
        m.idProfile = peer;
        m.idDeviceFrom = UUID.randomUUID().toString();
        // An audio message gets the text "00:03" and 3000 ms, which match each other; an image
        // gets an empty text and zero.
        m.message = type == MessageType.AUDIO ? "00:03" : "";
        m.type = type.getValue();
        m.url = url;
        m.urlThumb = urlThumb;
        m.size = 100;
        m.seconds = type == MessageType.AUDIO ? 3000 : 0;
        Map<String, Object> file = new HashMap<>();
        file.put("from", peer);
        file.put("img", url);
        String me = AppUtils.getDeviceId();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // The files entry goes under the receiver's id and names the sender and the object URL. A
        // successful download removes it; a failed one leaves it.
        database.getReference("files").child(me).child(m.idDeviceFrom).setValue(file);
        // push adds the message under a generated key, so several messages to the same receiver
        // never overwrite each other.
        database.getReference("messages").child(me).push().setValue(m.toMap());
        // The returned idDeviceFrom is how tests later find the row with row.
        return m.idDeviceFrom;
    }

    /** Puts an object into the storage stand-in as the peer's upload would; returns its download URL. */
    private static String store(String path, byte[] bytes) {
        UploadTask task = FirebaseStorage.getInstance().getReference().child(path).putBytes(bytes, null);
        // The upload runs asynchronously, so this polls isComplete. getResult then throws if the
        // task failed, which fails the test at this point.
        TestHost.waitFor("the upload of " + path, 20000, task::isComplete);
        return task.getResult().getDownloadUrl().toString();
    }

    /** The one message waiting for the peer. */
    private static Map<?, ?> waitForMessage(String peer) {
        // Waits until anything exists at the path, then requires exactly one child, so a duplicate
        // send fails here. It returns that one message map.
        TestHost.waitFor("a message for the peer", 20000, () -> read("messages/" + peer) != null);
        Map<?, ?> messages = (Map<?, ?>) read("messages/" + peer);
        assertEquals(1, messages.size());
        return (Map<?, ?>) messages.values().iterator().next();
    }

    @SuppressWarnings("unchecked")
    private static <T extends MessageChat> T row(ChatActivity chat, String idDeviceFrom) {
        // A linear search over the adapter by idDeviceFrom. It returns null when the row is
        // absent, either before the listener adds it or after it is removed. The cast is
        // unchecked, so a wrong T fails at the caller.
        for (MessageChat m : chat.getAdapter().getMessages()) {
            if (idDeviceFrom.equals(m.getIdDeviceFrom())) return (T) m;
        }
        return null;
    }

    private static void clickInRow(ChatActivity chat, MessageChat message, int viewId) {
        RecyclerView list = chat.getList();
        int position = chat.getAdapter().getMessages().indexOf(message);
        // Scrolling makes the RecyclerView bind a holder at that position. The holder exists only
        // after layout, hence the wait.
        list.scrollToPosition(position);
        TestHost.waitFor("row " + position + " shown", 5000, () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
    }

    private static byte[] randomBytes() {
        // 3000 random bytes make each clip unique, so a byte comparison proves which file arrived.
        byte[] bytes = new byte[3000];
        new Random().nextBytes(bytes);
        return bytes;
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap compressed at quality 90. Different sizes give different bytes, so the
        // image and its thumbnail can be told apart.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
