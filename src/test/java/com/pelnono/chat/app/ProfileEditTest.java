/*
 * Drives the profile editing screen and the main screen against the Firebase database and storage
 * and checks where each change ends up: user/<id>/userDetail, evalProfile/<id>, ConfigController
 * keys, notifications and the screen itself. Picture flows are fed real JPEG files written by
 * jpeg, since Robolectric runs no chooser or crop app. The test hands the activity its results and
 * writes the crop output itself. Profile changes made on the server go through moderate and
 * updateChildren, which change only the listed children. Most tests call startMain first so a user
 * record exists before an edit screen loads it.
 */
package com.pelnono.chat.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.pelnono.chat.app.controller.ConfigController;
import com.pelnono.chat.app.controller.UserController;
import com.pelnono.chat.app.task.UploadImageProfileTask;
import com.pelnono.chat.app.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The own profile in the Firebase version: editing it with a new picture, moderation, and refresh from the server. */
public class ProfileEditTest extends FirebaseTest {

    @Test
    public void editingTheProfileSavesItAndUploadsTheCroppedPicture() throws Exception {
        startMain();
        // Storage and camera permissions are granted before the picture flow starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        TestHost.installMediaProvider();
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        TextView nick = edit.findViewById(R.id.textViewApelido);
        // The fresh user appears as Anonymous; the wait keeps the first profile load from landing
        // on top of the edits made next.
        TestHost.waitFor("the profile shown", 20000, () -> "Anonymous".equals(nick.getText().toString()));

        edit.openDialogNick(nick);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText(" Marina ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the new nick shown", 5000, () -> "Marina".equals(nick.getText().toString()));

        // The method takes a view argument that it does not need here, so null is passed.
        edit.openChangeImageProfile(null);
        Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A 300 by 200 picture is picked; the crop result below is written as 200 by 200.
        File picked = jpeg(new File(edit.getExternalCacheDir(), "picked.jpeg"), 300, 200);
        // Returning the chooser result must lead the activity to start a crop intent on the same
        // file Uri.
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Uri.fromFile(picked), crop.getData());
        // The crop output path comes from the activity through EXTRA_OUTPUT, and the test writes
        // the cropped JPEG there itself.
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(cropped.getPath()), 200, 200);
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        // Done finishes the screen straight away, while the upload keeps going in the background;
        // that is why the wait below allows up to 20000.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertTrue(edit.isFinishing());
        String me = AppUtils.getDeviceId();
        // imgProfile stays empty until the upload has stored the picture and written its URL.
        TestHost.waitFor("the picture in user/<me>/userDetail", 20000, () -> !"".equals(detail(me).get("imgProfile")));
        Map<?, ?> detail = detail(me);
        assertEquals("Marina", detail.get("nick"));
        // Both stored URLs are file URIs, so they are checked as files on disk: the picture under
        // profile/<me>/ and the thumbnail under profile/<me>/thumb/.
        File picture = new File(URI.create((String) detail.get("imgProfile")));
        File thumb = new File(URI.create((String) detail.get("imgProfileThumb")));
        assertTrue(picture.getPath(), picture.exists() && picture.getPath().contains("/profile/" + me + "/"));
        assertTrue(thumb.getPath(), thumb.exists() && thumb.getPath().contains("/profile/" + me + "/thumb/"));
        // The whole userDetail map, with nick and both picture URLs, must be copied under
        // evalProfile/<me>.
        assertEquals("the new picture goes to moderation", detail, ((Map<?, ?>) read("evalProfile/" + me)).get("userDetail"));
        // After a save image_temp goes back to "", so no pending picture carries over to the next
        // edit.
        assertEquals("", ConfigController.getInstance().getConfig("image_temp"));

        ProgressBar progress = edit.findViewById(R.id.loading);
        // The progress bar must reach 100 before the check that the upload overlay is hidden
        // again.
        TestHost.waitFor("the upload progress at 100", 5000, () -> progress.getProgress() == 100);
        assertEquals(View.GONE, edit.findViewById(R.id.layoutLoadingUpload).getVisibility());
    }

    @Test
    public void aNickContainingABlacklistedWordInCapitalsIsRefused() {
        startMain();
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        TextView nick = edit.findViewById(R.id.textViewApelido);
        TestHost.waitFor("the profile shown", 20000, () -> "Anonymous".equals(nick.getText().toString()));

        edit.openDialogNick(nick);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText("TheAdmin");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String refused = edit.getString(R.string.nickname_not_allowed);
        // A nick containing a blocked word is refused with the nickname_not_allowed toast, and the
        // shown nick stays Anonymous.
        TestHost.waitFor("the nick refused", 5000, () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Anonymous", nick.getText().toString());
    }

    @Test
    public void closedScreensLeaveNoUploadProgressReceiver() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // Restarting the main screen must not register it twice: the count below expects exactly
        // one receiver per open screen.
        main.stop().start();
        ActivityController<EditProfileActivity> edit = Robolectric.buildActivity(EditProfileActivity.class).setup();
        TestHost.waitFor("the profile shown", 20000, () -> "Anonymous".equals(((TextView) edit.get().findViewById(R.id.textViewApelido)).getText().toString()));
        // Two receivers are expected, one for the main screen and one for the edit screen.
        TestHost.waitFor("one receiver for each open screen", 5000, () -> receivers().size() == 2);

        edit.pause().stop().destroy();
        main.pause().stop().destroy();
        // Destroying both screens must leave the shared receiver list empty.
        assertTrue(receivers().isEmpty());
    }

    @SuppressWarnings("unchecked")
    private static List<Object> receivers() throws Exception {
        // receiveProgress is a private static field of UploadImageProfileTask, so it is read by
        // reflection with get(null).
        Field field = UploadImageProfileTask.class.getDeclaredField("receiveProgress");
        field.setAccessible(true);
        return (List<Object>) field.get(null);
    }

    @Test
    public void aPictureBlockedByModerationIsNotifiedAndLocksItsEditing() {
        startMain();
        String me = AppUtils.getDeviceId();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // A block that ended a second ago is still stored, img_blocked becomes "true", but no
        // notification may be posted.
        moderate(me, System.currentTimeMillis() - 1000);
        TestHost.waitFor("the expired block stored", 5000, () -> "true".equals(ConfigController.getInstance().getConfig("img_blocked")));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // 86400000 ms is 24 hours from now, a block that is still running.
        long until = System.currentTimeMillis() + 86400000L;
        moderate(me, until);
        TestHost.waitFor("the notification", 5000, () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The expected text embeds the end time, formatted with the default date-time format of
        // the default locale.
        String text = RuntimeEnvironment.getApplication().getString(R.string.notification_profile_blocked,
                DateFormat.getDateTimeInstance().format(new Date(until)));
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // While the block runs, the edit screen shows blockedLayout and its fab is disabled.
        TestHost.waitFor("the edit screen locked", 5000, () -> edit.findViewById(R.id.blockedLayout).getVisibility() == View.VISIBLE);
        assertFalse(edit.findViewById(R.id.fab).isEnabled());
    }

    @Test
    public void aProfileChangedOnTheServerRefreshesTheDrawerHeader() {
        MainActivity main = startMain().get();
        String me = AppUtils.getDeviceId();
        Map<String, Object> changes = new HashMap<>();
        changes.put("nick", "Renamed");
        changes.put("age", 30);
        // updateChildren changes only nick and age, so the rest of userDetail stays as it was.
        FirebaseDatabase.getInstance().getReference("user").child(me).child("userDetail").updateChildren(changes);

        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        TextView nick = header.findViewById(R.id.textNick);
        TestHost.waitFor("the new nick in the header", 5000, () -> "Renamed".equals(nick.getText().toString()));
        // The header shows the age after " - ", so 30 must come out as "... - 30".
        assertTrue(((TextView) header.findViewById(R.id.textAgeSex)).getText().toString().endsWith(" - 30"));
        // The apelido config key mirrors the nick read from the server.
        assertEquals("Renamed", ConfigController.getInstance().getConfig("apelido"));
    }

    @Test
    public void backBeforeTheProfileHasLoadedLeavesTheScreen() {
        // the stand-in delivers the first profile read on the main looper, which has not run yet
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).create().start().resume().get();
        // No profile has loaded yet, so the nick text is still empty.
        assertEquals("", ((TextView) edit.findViewById(R.id.textViewApelido)).getText().toString());
        edit.onBackPressed();
        // Back must leave the screen even though there is no loaded profile to compare against.
        assertTrue(edit.isFinishing());
    }

    @Test
    public void aPictureClearedAndDiscardedWithBackIsKeptByALaterSave() throws Exception {
        startMain();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        String me = AppUtils.getDeviceId();
        // A 20 by 20 JPEG is uploaded to storage, and its download URL then serves as both picture
        // and thumbnail.
        UploadTask upload = FirebaseStorage.getInstance().getReference().child("profile/" + me + "/p.jpeg")
                .putBytes(Files.readAllBytes(jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpeg"), 20, 20).toPath()), null);
        TestHost.waitFor("the picture stored", 5000, upload::isComplete);
        String url = upload.getResult().getDownloadUrl().toString();
        Map<String, Object> picture = new HashMap<>();
        picture.put("imgProfile", url);
        picture.put("imgProfileThumb", url);
        FirebaseDatabase.getInstance().getReference("user").child(me).child("userDetail").updateChildren(picture);
        // The edit screen is opened only once UserController holds the new URL.
        TestHost.waitFor("the picture in the profile", 5000, () -> url.equals(UserController.getInstance().getUser().userDetail.imgProfile));

        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        TestHost.waitFor("the profile shown", 20000, () -> !((TextView) edit.findViewById(R.id.textViewApelido)).getText().toString().isEmpty());
        edit.openChangeImageProfile(null);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) menu.getContentView()).performItemClick(null, 1, 1);
        assertEquals("clean", ConfigController.getInstance().getConfig("image_temp"));
        // Back with a cleared picture pending must ask first, and the positive button drops the
        // change.
        edit.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue("back asks before the cleared picture is dropped", confirm instanceof AlertDialog && confirm.isShowing());
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the changes discarded", 5000, edit::isFinishing);

        EditProfileActivity again = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        TestHost.waitFor("the profile shown again", 20000, () -> !((TextView) again.findViewById(R.id.textViewApelido)).getText().toString().isEmpty());
        // The save on a fresh screen must not act on the discarded "clean" mark: the stored URL
        // and the storage file both survive.
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        String saved = RuntimeEnvironment.getApplication().getString(R.string.changes_saved);
        TestHost.waitFor("the save", 20000, () -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(url, detail(me).get("imgProfile"));
        assertTrue(new File(URI.create(url)).exists());
    }

    /** What the moderation server writes when it blocks the user's picture until the given time. */
    private static void moderate(String id, long until) {
        Map<String, Object> block = new HashMap<>();
        block.put("editImageBlocked", true);
        block.put("editImageBlockedTime", until);
        // updateChildren leaves every other userConfig field in place.
        FirebaseDatabase.getInstance().getReference("user").child(id).child("userConfig").updateChildren(block);
    }

    private static Map<?, ?> detail(String id) {
        // The node is read back as a plain map, or null when it is absent.
        return (Map<?, ?>) read("user/" + id + "/userDetail");
    }

    private static File jpeg(File file, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB_8888 bitmap of the given size is written as JPEG at quality 90; the
            // file is returned so calls can be chained.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
