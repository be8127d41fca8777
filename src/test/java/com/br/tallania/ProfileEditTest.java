/*
 * Drives the app under Robolectric against the chat server on the local MQTT port. Screens are
 * built with Robolectric and their dialogs are answered through dialog() and ok(). Results are
 * checked through Watch on profile/detail/<id> or profile/update, or through the values
 * ConfigController stores. Peer clients act as other users in the connection, push and talk-sync
 * cases. restart closes the MQ connection and starts host and main again, and can delete the
 * database to act as a reinstall. Server answers arrive asynchronously, so most checks poll with
 * TestHost.waitFor for up to 20 seconds.
 */
package com.br.tallania;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;
import com.br.tallania.dao.BaseDao;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.User;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.service.MQConnectionService;
import com.br.tallania.service.PushInstanceIdService;
import com.br.tallania.service.PushMessagingService;
import com.br.tallania.task.UploadImageProfileTask;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.pelnono.chat.app.TestHost;
import com.soundcloud.android.crop.Crop;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileEditTest extends ProgramTest {

    /**
     * The application is shared by the tests for its cache dir, permissions, started activities
     * and shared preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void editProfileSavesTheFieldsAndUploadsThePictureThenClearsIt() throws Exception {
        startMain();
        String me = UserController.getInstance().getUser().id;
        // The watch is opened before any edit, so the detail publish that the later save triggers
        // is not missed.
        Watch watch = new Watch("profile/detail/" + me);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();

        // a nick of the blacklist is refused and the old one kept
        edit.openDialogNick(null);
        ((EditText) dialog().findViewById(R.id.edittext)).setText("Moderator");
        // ok clicks the positive button and idles the main looper, so the dialog's handler has run
        // before the asserts.
        ok();
        assertEquals("This nickname is not allowed", ShadowToast.getTextOfLatestToast());
        // The refused nick leaves the profile's starting nick, "Anonymous", on screen.
        assertEquals("Anonymous", text(edit, R.id.textViewApelido));
        edit.openDialogNick(null);
        ((EditText) dialog().findViewById(R.id.edittext)).setText("Carol");
        ok();
        assertEquals("Carol", text(edit, R.id.textViewApelido));

        edit.openDialogMyAge(null);
        ((NumberPicker) dialog().findViewById(R.id.numberPicker)).setValue(30);
        ok();
        edit.openDialogGender(null);
        ((RadioButton) dialog().findViewById(R.id.radioSexoMulher)).setChecked(true);
        ok();
        edit.openDialogGenderSearch(null);
        ((RadioButton) dialog().findViewById(R.id.radioSexoHomem)).setChecked(true);
        ok();
        // Searching for "H" only, through radioSexoHomem, hides the female search icon.
        assertEquals(View.GONE, edit.findViewById(R.id.imageSearchFemale).getVisibility());
        // a reversed range is put in order
        edit.openDialogAgeSearch(null);
        ((NumberPicker) dialog().findViewById(R.id.numberPickerDe)).setValue(40);
        ((NumberPicker) dialog().findViewById(R.id.numberPickerAte)).setValue(25);
        // The "from" value of 40 and the "to" value of 25 are swapped on confirm. The screen then
        // shows "25 - 40", and the config stores idade_de 25 and idade_ate 40.
        ok();
        assertEquals("25 - 40", text(edit, R.id.textViewAgeRange));

        // the crop's result is the new picture; done saves, then uploads it to the storage
        File cropped = new File(app.getCacheDir(), "cropped_profile");
        // A blank 200x200 PNG written to the cache serves as the crop output, so no camera or
        // gallery is involved.
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", cropped);
        // Handing the crop result straight to onActivityResult makes the file the pending new
        // picture without running the crop screen.
        edit.onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropped)));
        // Done saves the fields, finishes the screen and sends the picture to be uploaded.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertTrue(edit.isFinishing());
        // Detail publishes without a picture may come first, so the predicate waits for the one
        // whose imgProfile is already an http URL.
        JsonObject detail = watch.next("profile/detail/" + me, d -> d.has("imgProfile") && d.get("imgProfile").getAsString().startsWith("http"));
        assertEquals("Carol", detail.get("nick").getAsString());
        assertEquals(30, detail.get("age").getAsInt());
        // "M" comes from radioSexoMulher; the search choice "H" from radioSexoHomem is kept only
        // locally, as sexo_search.
        assertEquals("M", detail.get("gender").getAsString());
        String picture = detail.get("imgProfile").getAsString();
        assertTrue(picture.startsWith(AppConstants.URL_STORAGE + "file/"));
        assertTrue(detail.get("imgProfileThumb").getAsString().startsWith(AppConstants.URL_STORAGE + "file/"));
        // A 200 response from the returned URL shows that the file is really in storage.
        assertEquals(200, status(picture));
        ConfigController config = ConfigController.getInstance();
        assertEquals("H", config.getConfig("sexo_search"));
        assertEquals("25", config.getConfig("idade_de"));
        assertEquals("40", config.getConfig("idade_ate"));
        // Once the upload is done, the temporary image setting is emptied.
        assertEquals("", config.getConfig("image_temp"));

        // with a picture the button offers a menu; its clear drops both images on save
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        EditProfileActivity again = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        again.findViewById(R.id.fab).performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 0);
        // Clearing leaves the temporary image empty, so the save below sends no new picture.
        assertEquals("", config.getConfig("image_temp"));
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        // Waits for the detail with an empty imgProfile. The thumb is emptied along with it, while
        // the nick from before stays.
        detail = watch.next("profile/detail/" + me, d -> "".equals(d.get("imgProfile").getAsString()));
        assertEquals("", detail.get("imgProfileThumb").getAsString());
        assertEquals("Carol", detail.get("nick").getAsString());
        // The previous upload's URL is polled until storage answers 404, showing that the save
        // also deleted the old file.
        TestHost.waitFor("the old picture to be deleted", 20000, () -> status(picture) == 404);
        watch.close();
    }

    @Test
    public void aClearLeftWithoutSavingKeepsThePictureOnALaterSave() throws Exception {
        startMain();
        User user = UserController.getInstance().getUser();
        Watch watch = new Watch("profile/detail/" + user.id);
        // The picture is put on the profile through update directly, without the edit screen or an
        // upload.
        String picture = AppConstants.URL_STORAGE + "file/mine.png";
        user.userDetail.imgProfile = picture;
        user.userDetail.imgProfileThumb = picture;
        UserController.getInstance().update(user);

        // clear is picked, then back leaves without a prompt and without saving
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        edit.findViewById(R.id.fab).performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 0);
        // Back after only a clear finishes the screen without a confirm dialog and without
        // publishing anything.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());

        // a later save of the nick keeps the picture
        EditProfileActivity again = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        again.openDialogNick(null);
        ((EditText) dialog().findViewById(R.id.edittext)).setText("Dave");
        ok();
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        // The predicate skips the detail sent by update above and waits for the one that carries
        // "Dave".
        JsonObject detail = watch.next("profile/detail/" + user.id, d -> "Dave".equals(d.get("nick").getAsString()));
        // Both URLs are unchanged, so the clear picked on the closed screen did not carry into the
        // new screen's save.
        assertEquals(picture, detail.get("imgProfile").getAsString());
        assertEquals(picture, detail.get("imgProfileThumb").getAsString());
        watch.close();
    }

    @Test
    public void theUploadOverlayFollowsThePicturesUploadAndHidesWhenItIsDone() throws Exception {
        startMain();
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        View overlay = edit.findViewById(R.id.layoutLoadingUpload);
        ProgressBar progress = edit.findViewById(R.id.loading);
        File cropped = new File(app.getCacheDir(), "cropped_profile");
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", cropped);
        edit.onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropped)));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        // Passes only once the bar reaches 100 and the overlay is gone, so the screen has to keep
        // following the upload after done.
        TestHost.waitFor("the upload to end", 20000, () -> progress.getProgress() == 100 && overlay.getVisibility() == View.GONE);
    }

    @Test
    public void aBlacklistedNickIsPutBackByTheServer() throws Exception {
        startMain();
        // the nick dialog refuses listed nicks, so the server's check is reached by a save as update sends it
        User user = UserController.getInstance().getUser();
        user.userDetail.nick = "Support Team";
        // update sends the nick as it is, without the dialog's blacklist check, and the local
        // config takes it at once.
        UserController.getInstance().update(user);
        assertEquals("Support Team", ConfigController.getInstance().getConfig("apelido"));

        // The server's refusal arrives later: the stored nick returns to "Anonymous" in both
        // config and user, and the app shows a toast.
        TestHost.waitFor("the stored nick", 20000, () -> "Anonymous".equals(ConfigController.getInstance().getConfig("apelido")));
        assertEquals("Anonymous", UserController.getInstance().getUser().userDetail.nick);
        assertEquals("This nickname is not allowed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSettingsChangeSendsTheNotificationPreference() throws Exception {
        startMain();
        // The watch is opened before the screen, so the first update the settings send is caught.
        Watch watch = new Watch("profile/update");
        UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

        // another preference leaves the notification flag as it is: nothing is sent for it
        ((CheckBoxPreference) fragment.findPreference("hide_talked_setting")).setChecked(true);
        ((CheckBoxPreference) fragment.findPreference("prefNotificacao")).setChecked(false);
        // The other checkbox sends nothing, so the first update caught, with a predicate that
        // accepts any, is the one from unchecking notifications.
        User sent = AppUtils.gson().fromJson(watch.next("profile/update", u -> true), User.class);
        assertFalse(sent.userConfig.prefNotification);
        // The update carries the current push token, and the same token is kept in config under
        // "token".
        assertEquals(FirebaseInstanceId.getInstance().getToken(), sent.userConfig.token);
        assertEquals(sent.userConfig.token, ConfigController.getInstance().getConfig("token"));

        ((CheckBoxPreference) fragment.findPreference("prefNotificacao")).setChecked(true);
        // Checking the box again sends a second update with the flag on.
        sent = AppUtils.gson().fromJson(watch.next("profile/update", u -> true), User.class);
        assertTrue(sent.userConfig.prefNotification);
        watch.close();
    }

    @Test
    public void aMinimalVersionAboveTheAppsAsksToUpdate() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // Waits until the server's config, with app_version "1", has arrived before checking that
        // no update prompt is shown yet.
        TestHost.waitFor("the server's config", 20000, () -> "1".equals(ConfigController.getInstance().getConfig("app_version")));
        String please = main.get().getString(R.string.please_update);
        assertFalse(TestHost.screenTexts(main.get()).contains(please));

        Watch server = new Watch();
        try {
            // A minimum version one above AppConstants.VERSION makes the app prompt. Confirming
            // starts a VIEW intent for the store page of com.br.tallania.
            server.publishConfig(String.valueOf(AppConstants.VERSION + 1));
            TestHost.waitFor("the update dialog", 20000, () -> TestHost.screenTexts(main.get()).contains(please));
            ok();
            Intent store = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertTrue(store.getData().toString().contains("id=com.br.tallania"));
        } finally {
            // The finally puts the server's version back to "1" even when an assert fails, so the
            // raised value does not stay published.
            server.publishConfig("1");
            server.close();
        }
    }

    @Test
    public void aPushWakesTheConnectionAndANewTokenIsSentAlsoAtStartUp() throws Exception {
        ActivityController<MainActivity> main = startMain();
        String me = UserController.getInstance().getUser().id;
        Peer bob = new Peer("Bob", 30, "H");

        // in the background the connection closes; a message sent meanwhile comes with the push
        main.pause().stop();
        TestHost.waitFor("the connection to close", 20000, () -> ShadowLog.getLogsForTag("MQConnectionService").stream()
                .anyMatch(log -> log.msg.equals("mqtt disconnect onSuccess")));
        // Sent while the app is offline, so it can only come in after the push reconnects.
        bob.sendTo(me, "message", message(bob, me));
        // The push names Bob as sender and carries no data. Handling it must reconnect and fetch
        // the message, which brings up Bob's talk.
        Robolectric.setupService(PushMessagingService.class).onMessageReceived(new RemoteMessage(bob.id, Collections.emptyMap()));
        TestHost.waitFor("the message", 20000, () -> TalkController.getInstance().talkingTo(bob.id));
        assertTrue(MQConnectionService.getInstance().isConnected());

        Watch watch = new Watch("profile/update");
        // newToken puts the value where the token is read from. The refresh callback then sends it
        // in a profile/update and stores it in config.
        newToken("refreshed");
        Robolectric.setupService(PushInstanceIdService.class).onTokenRefresh();
        watch.next("profile/update", u -> "refreshed".equals(u.getAsJsonObject("userConfig").get("token").getAsString()));
        assertEquals("refreshed", ConfigController.getInstance().getConfig("token"));

        // the token changed while the app was not running: start-up sends it
        newToken("rotated");
        // The token changes while the app is down, so only the start-up in restart(false) can send
        // "rotated".
        restart(false);
        watch.next("profile/update", u -> "rotated".equals(u.getAsJsonObject("userConfig").get("token").getAsString()));
        assertEquals("rotated", ConfigController.getInstance().getConfig("token"));
        watch.close();
        bob.close();
    }

    @Test
    public void aClosedConnectionGivesBackItsServiceBinding() throws Exception {
        startMain();
        // Bindings are counted after start-up. The close and reconnect below must end with the
        // same count, so a reconnect leaves no extra service binding.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // The pending presence disconnect is cancelled before the explicit close, the same order
        // restart uses.
        PresenceController.getInstance().cancelDisconnect();
        MQConnectionService.getInstance().close();
        TestHost.waitFor("the connection to close", 20000, () -> ShadowLog.getLogsForTag("MQConnectionService").stream()
                .anyMatch(log -> log.msg.equals("mqtt disconnect onSuccess")));
        MQConnectionService.getInstance().connect(false);
        TestHost.waitFor("the connection", 20000, () -> MQConnectionService.getInstance().isConnected());
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void aStartWithTheLocalProfileSendsTheNotificationPreferenceItHad() throws Exception {
        startMain();
        Watch watch = new Watch("profile/update");
        newToken("rotated");
        // restart(false) keeps the database. The start-up update, picked out by its "rotated"
        // token, must carry prefNotification true, the value the local profile had.
        restart(false);
        User sent = AppUtils.gson().fromJson(watch.next("profile/update",
                u -> "rotated".equals(u.getAsJsonObject("userConfig").get("token").getAsString())), User.class);
        assertTrue(sent.userConfig.prefNotification);
        watch.close();
    }

    @Test
    public void aClosedProfileScreenNoLongerFollowsTheUpload() throws Exception {
        startMain();
        // The upload task's static receiveProgress list is read by reflection. A screen that is
        // created and then destroyed must leave its size unchanged.
        List<?> receivers = ReflectionHelpers.getStaticField(UploadImageProfileTask.class, "receiveProgress");
        int before = receivers.size();
        Robolectric.buildActivity(EditProfileActivity.class).setup().pause().stop().destroy();
        assertEquals(before, receivers.size());
    }

    @Test
    public void aPeersDetailRefreshesItsTalkAndAReinstallSyncsTheTalks() throws Exception {
        ActivityController<MainActivity> main = startMain();
        String me = UserController.getInstance().getUser().id;
        Peer bob = new Peer("Bob", 30, "H");
        // Bob's first message opens a talk, which shows his nick on the main screen.
        bob.sendTo(me, "message", message(bob, me));
        TestHost.waitFor("Bob's talk", 20000, () -> TestHost.screenTexts(main.get()).contains("Bob"));

        // rename publishes Bob's whole profile with the new nick, and the main screen must follow
        // it.
        rename(bob, "Robert");
        TestHost.waitFor("the new nick", 20000, () -> TestHost.screenTexts(main.get()).contains("Robert"));

        // a new install with the same device id: profile/create of a known id answers the talks
        ActivityController<MainActivity> after = restart(true);
        // With the database dropped, the talk can only come back through the server's answer to
        // profile/create, already under Bob's new nick.
        TestHost.waitFor("the synced talk", 20000, () -> TestHost.screenTexts(after.get()).contains("Robert"));
        assertTrue(TalkController.getInstance().talkingTo(bob.id));
        // The same device id brings back the same profile id.
        assertEquals(me, UserController.getInstance().getUser().id);
        bob.close();
    }

    @Test
    public void aTalkThatThePeerOpensAndATalkThatASyncBringsFollowThePeersDetail() throws Exception {
        ActivityController<MainActivity> main = startMain();
        String me = UserController.getInstance().getUser().id;
        Peer bob = new Peer("Bob", 30, "H");
        Peer carol = new Peer("Carol", 25, "M");
        // my talk with Carol was opened from an earlier install; Bob opens one with me now
        carol.publish("talk/create", "{\"from\":\"" + me + "\",\"to\":\"" + carol.id + "\"}");
        bob.publish("talk/create", "{\"from\":\"" + bob.id + "\",\"to\":\"" + me + "\"}");
        TestHost.waitFor("Bob's talk", 20000, () -> TestHost.screenTexts(main.get()).contains("Bob"));
        rename(bob, "Robert");
        TestHost.waitFor("Bob's new nick", 20000, () -> TestHost.screenTexts(main.get()).contains("Robert"));

        // After the reinstall, only the sync can bring back Carol's talk; renaming her afterwards
        // checks that a synced talk also follows detail updates.
        ActivityController<MainActivity> after = restart(true);
        TestHost.waitFor("Carol's synced talk", 20000, () -> TestHost.screenTexts(after.get()).contains("Carol"));
        rename(carol, "Caroline");
        TestHost.waitFor("Carol's new nick", 20000, () -> TestHost.screenTexts(after.get()).contains("Caroline"));
        bob.close();
        carol.close();
    }

    private static void rename(Peer peer, String nick) throws Exception {
        // Changes the peer's own User, so any later publish of it also carries the new nick.
        peer.user.userDetail.nick = nick;
        peer.publish("profile/update", AppUtils.gson().toJson(peer.user));
    }

    /** The app's process ends and starts again (a reinstall also drops its data but keeps the device id). */
    private ActivityController<MainActivity> restart(boolean reinstall) throws Exception {
        // Order matters: the presence disconnect is cancelled and the connection closed, then the
        // host is pumped for 1000 so the close can finish. For a reinstall, the DAO is closed
        // before its database file is deleted; host and main start only after that.
        PresenceController.getInstance().cancelDisconnect();
        MQConnectionService.getInstance().close();
        TestHost.pump(1000);
        if (reinstall) {
            BaseDao.getInstance().close();
            app.deleteDatabase(BaseDao.DATABASE_NAME);
        }
        startHost();
        return startMain();
    }

    private void newToken(String token) {
        // commit writes synchronously, so the token is in place before the next read of it.
        app.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE).edit().putString("token", token).commit();
    }

    private static MessageChat message(Peer from, String to) {
        // Uses fixed id 1 and device 1; the checks here depend only on sender, receiver and text
        // type.
        MessageChat msg = new MessageChat("Hi", false);
        msg.setId(1);
        msg.setIdDeviceFrom(1);
        msg.setIdProfile(to);
        msg.setIdProfileFrom(from.id);
        msg.setType(MessageType.TEXT);
        msg.setDateSent(new Date());
        return msg;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int status(String url) throws Exception {
        // Opens a plain request and returns its response code; the connection is disconnected in
        // the finally even when reading the code throws.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

}
