/*
 * Robolectric tests that drive the audio messages of ChatActivity end to end, against the storage
 * server at AppConstants.URL_STORAGE and a Peer that exchanges socket messages with the app user.
 * Outgoing audio is made by dispatching touch events to the record button, writing the bytes into
 * the file the activity chose, then checking what the peer receives and what the server holds.
 * Incoming audio is uploaded over OkHttp, sent by the peer, then awaited until the chat holds a
 * local copy and the server copy is deleted. ShadowMediaPlayer's static providers and listener are
 * set anew by any test or helper that relies on them.
 */
package com.br.tallania;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import com.br.tallania.controller.MessageController;
import com.br.tallania.controller.UserController;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.MessageTypeAudio;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;
import com.pelnono.chat.app.TestHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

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
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MediaAudioTest extends ProgramTest {

    @Test
    public void holdToRecordUploadsTheAudioAndSendsItToThePeer() throws Exception {
        startMain();
        Peer peer = new Peer("Bob", 30, "M");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A one-element array lets the lambda below, which needs an effectively final variable,
        // see the duration change later; the provider reports this duration for every source, 800
        // ms for the first hold.
        final int[] duration = {800};
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration[0], 0));
        ChatActivity chat = openChat(peer);

        // a hold of a second or less sends nothing
        record(chat, bytes(500));
        // Only now does a hold report more than a second, so only this recording is sent; 2500 ms
        // shows as "00:02", whole seconds in mm:ss.
        duration[0] = 2500;
        byte[] content = bytes(3000);
        String recording = record(chat, content);

        // The first message the peer receives must be this one; had the short hold sent anything,
        // this would read that message instead.
        MessageTypeAudio sent = AppUtils.gson().fromJson(peer.await("message"), MessageTypeAudio.class);
        assertEquals(MessageType.AUDIO, sent.getType());
        assertEquals(2500, sent.getSeconds());
        assertEquals("00:02", sent.getMessage());
        assertEquals(content.length, sent.getSize());
        assertTrue(sent.getUrl().startsWith(AppConstants.URL_STORAGE + "file/"));
        // Downloading the message's URL and comparing bytes proves the upload carried the
        // recording unchanged.
        assertArrayEquals(content, get(sent.getUrl()));

        // the chat shows one audio, kept as a local copy, marked sent once delivered
        final List<MessageTypeAudio> shown = audios(chat);
        assertEquals(1, shown.size());
        TestHost.waitFor("the audio sent", 20000, () -> shown.get(0).getStatus() == StatusType.SENT);
        // The shown message's URL is now a local path holding the same bytes, while the recorded
        // file itself is gone.
        assertArrayEquals(content, Files.readAllBytes(new File(shown.get(0).getUrl()).toPath()));
        assertFalse(new File(recording).exists());
        peer.close();
    }

    @Test
    public void aReceivedAudioIsDownloadedKeepsItsStatusAndPlays() throws Exception {
        startMain();
        Peer peer = new Peer("Ana", 25, "M");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity chat = openChat(peer);
        byte[] content = bytes(4000);
        String url = upload(peer, content);

        // The peer addresses the "message" event to the current user's id, as the peer's app does.
        peer.sendTo(UserController.getInstance().getUser().id, "message", audio(peer, url));
        File local = awaitDownload(chat, url, content);
        // Receiving the audio makes the app answer the peer with a receipt whose status is
        // OTHER_VISUALIZED.
        MessageChat receipt = AppUtils.gson().fromJson(peer.await("message"), MessageChat.class);
        assertEquals(StatusType.OTHER_VISUALIZED, receipt.getStatus());

        // once downloaded it keeps the status the receipt gave it and is not unread
        assertEquals(StatusType.OTHER_VISUALIZED, MessageController.getInstance().list(peer.id).get(0).getStatus());
        // A received audio that is already visualized must not appear among the last unread
        // messages.
        assertTrue(MessageController.getInstance().lastUnreadMessages(10).isEmpty());

        assertPlays(chat, local);
        peer.close();
    }

    @Test
    public void anAudioReceivedWithoutStoragePermissionIsDownloadedWhenPlayed() throws Exception {
        startMain();
        Peer peer = new Peer("Caio", 28, "M");
        // No storage permission is granted before the chat opens, so the received audio stays on
        // its remote URL.
        ChatActivity chat = openChat(peer);
        byte[] content = bytes(2000);
        String url = upload(peer, content);

        peer.sendTo(UserController.getInstance().getUser().id, "message", audio(peer, url));
        TestHost.waitFor("the audio shown", 20000, () -> audios(chat).size() == 1);
        assertEquals(url, audios(chat).get(0).getUrl());

        // The permission is granted only now, so the download starts from the play tap and not on
        // arrival.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        play(chat);
        File local = awaitDownload(chat, url, content);
        assertEquals(StatusType.OTHER_VISUALIZED, MessageController.getInstance().list(peer.id).get(0).getStatus());

        assertPlays(chat, local);
        peer.close();
    }

    @Test
    public void anAudioGoneFromTheServerIsMarkedFailedAndKeepsItsUrl() throws Exception {
        startMain();
        Peer peer = new Peer("Dani", 26, "M");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity chat = openChat(peer);
        // No file is ever uploaded under this name, so the chat's download cannot succeed.
        String url = AppConstants.URL_STORAGE + "file/gone.3gpp";

        peer.sendTo(UserController.getInstance().getUser().id, "message", audio(peer, url));
        TestHost.waitFor("the download failed", 20000, () -> audios(chat).size() == 1 && audios(chat).get(0).isFailed());
        assertEquals(url, audios(chat).get(0).getUrl());
        // A failed download leaves no file behind in the audios folder.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "audios/gone.3gpp").exists());
        peer.close();
    }

    /**
     * StopFails makes every MediaRecorder.stop() in this test throw.
     */
    @Test
    @Config(shadows = StopFails.class)
    public void aTapTooShortToRecordStopsTheTimerAndTheNextHoldRecords() throws Exception {
        startMain();
        Peer peer = new Peer("Dan", 30, "M");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity chat = openChat(peer);
        View button = chat.findViewById(R.id.btnAudioSend);
        // The press creates a recorder, read through reflection before the release, which calls
        // the throwing stop().
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Object tapped = ReflectionHelpers.getField(chat, "mRecorder");
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Although stop() threw, the recording timer must have been cleared.
        assertNull(ReflectionHelpers.getField(chat, "timerRecord"));

        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertNotNull(ReflectionHelpers.getField(chat, "mRecorder"));
        // The next press must create a new recorder and not reuse the one whose stop failed.
        assertNotSame(tapped, ReflectionHelpers.getField(chat, "mRecorder"));
        peer.close();
    }

    /** A recorder that got no valid audio: its stop() throws, as Android's does after a tap. */
    @Implements(MediaRecorder.class)
    public static class StopFails extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    /** Holds the record button; the shadowed MediaRecorder writes nothing, so the test writes the file. */
    private String record(ChatActivity chat, byte[] content) throws Exception {
        View button = chat.findViewById(R.id.btnAudioSend);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // mFileName is read after the press because the path is chosen when recording starts; the
        // bytes are written before the release so the file exists when the release handles it.
        String file = ReflectionHelpers.getField(chat, "mFileName");
        Files.write(new File(file).toPath(), content);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        return file;
    }

    /**
     * Pumping first lets pending UI work settle so the row is laid out; RecyclerView returns no
     * holder for a row that is not, and the click would then fail with a NullPointerException.
     */
    private static void play(ChatActivity chat) {
        TestHost.pump(200);
        // Only the first audio in the adapter is played; its position comes from indexOf over the
        // adapter's own list.
        int position = chat.getAdapter().getMessages().indexOf(audios(chat).get(0));
        chat.getList().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imageButtonPlay).performClick();
    }

    private File awaitDownload(ChatActivity chat, String url, byte[] content) throws Exception {
        // A URL without "http" is taken as the switch from the remote file to a local path.
        TestHost.waitFor("the audio downloaded", 20000, () ->
                audios(chat).size() == 1 && !audios(chat).get(0).getUrl().contains("http"));
        File local = new File(audios(chat).get(0).getUrl());
        // The local copy must sit directly in the "audios" folder of external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "audios"), local.getParentFile());
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
        // the server copy goes once downloaded
        TestHost.waitFor("the server copy deleted", 20000, () -> get(url) == null);
        return local;
    }

    private void assertPlays(ChatActivity chat, File local) {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player created from here on is collected, so the count below shows exactly one was
        // made for the tap.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(DataSource.toDataSource(local.toString())) ? new ShadowMediaPlayer.MediaInfo(3000, 0) : null);
        play(chat);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(audios(chat).get(0).isPlaying());
    }

    private static List<MessageTypeAudio> audios(ChatActivity chat) {
        // A new list is built on each call, so it reflects the adapter's messages at that moment
        // and in their order.
        List<MessageTypeAudio> audios = new ArrayList<>();
        for (MessageChat m : chat.getAdapter().getMessages()) {
            if (m instanceof MessageTypeAudio) audios.add((MessageTypeAudio) m);
        }
        return audios;
    }

    /** An audio message as the peer's app sends it. */
    private static MessageTypeAudio audio(Peer peer, String url) {
        // The text "00:03" matches the 3000 ms set below in the mm:ss form seen on sent audio.
        MessageTypeAudio audio = new MessageTypeAudio("00:03", false);
        audio.setType(MessageType.AUDIO);
        // Message id and device id are both fixed at 7; the message goes from the peer's id to the
        // current user's id.
        audio.setId(7);
        audio.setIdDeviceFrom(7);
        audio.setIdProfile(UserController.getInstance().getUser().id);
        audio.setIdProfileFrom(peer.id);
        audio.setDateSent(new Date());
        audio.setUrl(url);
        audio.setSeconds(3000);
        return audio;
    }

    private static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        // Seeding Random with the length makes each size give the same bytes on every run.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    /** Uploads to the storage stand-in as the peer's app does; returns the file's URL. */
    private static String upload(Peer peer, byte[] content) throws Exception {
        // The file travels as the multipart part "file" named a.3gpp with type audio/3gp.
        RequestBody body = new MultipartBody.Builder().addFormDataPart("file", "a.3gpp",
                RequestBody.create(MediaType.parse("audio/3gp"), content)).build();
        Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(AppConstants.URL_STORAGE + "upload/app/audio/" + peer.id).post(body).build()).execute();
        // The server's response body is the stored file name, which is appended to the file/ path
        // to form the download URL.
        return AppConstants.URL_STORAGE + "file/" + response.body().string();
    }

    /** The stored file's bytes, or null once it is gone. */
    private static byte[] get(String url) throws Exception {
        Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        // A 404 maps to null; any other status returns the body bytes.
        return response.code() == 404 ? null : response.body().bytes();
    }
}
