/*
 * Drives the app's presence records in the Firebase Realtime Database and its minimum-version
 * check from one running main screen. The first test takes the user through being online, a
 * dropped connection, going to the background after a locale change, and coming back. After each
 * step it reads presence/<id> and search/<language>/<id>. The second test writes
 * minimal_app_version, follows the value into ConfigController and the update dialog, then presses
 * the dialog's positive button. Both tests restore JVM-wide state in finally blocks, the default
 * locale and the version node, so later tests run from the same start.
 */
package com.pelnono.chat.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.google.firebase.database.FirebaseDatabase;
import com.pelnono.chat.app.controller.ConfigController;
import com.pelnono.chat.app.controller.UserController;
import com.pelnono.chat.app.util.AppUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Presence online and offline, and the app-version gate fed by the server's version. */
public class PresenceTest extends FirebaseTest {

    @Test
    public void presenceGoesOfflineOnDisconnectAndInTheBackgroundAndBackOnline() {
        ActivityController<MainActivity> main = startMain();
        String me = AppUtils.getDeviceId();
        String lang = Locale.getDefault().getDisplayLanguage();
        // Both flags must be true before the drop; otherwise the false values read next could be
        // the initial state rather than the onDisconnect writes.
        TestHost.waitFor("online", 10000, () -> Boolean.TRUE.equals(read("presence/" + me + "/online"))
                && Boolean.TRUE.equals(read("search/" + lang + "/" + me + "/online")));

        // the connection drops: the server applies the app's onDisconnect writes
        FirebaseDatabase.getInstance().goOffline();
        assertEquals(false, read("presence/" + me + "/online"));
        assertEquals(false, read("search/" + lang + "/" + me + "/online"));
        // Kept so the background step can prove it writes a strictly newer timestamp than the one
        // the drop left.
        long dropped = (Long) read("presence/" + me + "/lastUpdate");

        // Locale.setDefault changes the whole JVM, and every search path is built from the display
        // language, so the old value must come back afterwards.
        Locale before = Locale.getDefault();
        try {
            // the device language changes and the user record is saved under it
            Locale.setDefault(new Locale("pt", "BR"));
            String other = Locale.getDefault().getDisplayLanguage();
            // The user is saved as it is, only under the new locale; the test expects this save to
            // move the search entry from lang to other.
            UserController.getInstance().update(UserController.getInstance().getUser());

            main.pause();
            // The entry showing up under the new language is the signal that the pause has been
            // handled.
            TestHost.waitFor("the disconnect in the background", 20000, () -> read("search/" + other + "/" + me) != null);
            assertEquals(false, read("search/" + other + "/" + me + "/online"));
            assertNull("the entry under the former language is cleared", read("search/" + lang + "/" + me));
            assertNull("search in other languages is off", read("search/global/" + me));
            assertEquals(false, read("presence/" + me + "/online"));
            assertTrue((Long) read("presence/" + me + "/lastUpdate") > dropped);

            main.resume();
            // .info/connected turning true shows the client reconnected after goOffline; presence
            // and the search entry under the new language must both read online again.
            TestHost.waitFor("online again", 10000, () -> Boolean.TRUE.equals(read(".info/connected"))
                    && Boolean.TRUE.equals(read("presence/" + me + "/online"))
                    && Boolean.TRUE.equals(read("search/" + other + "/" + me + "/online")));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void serverVersionAboveTheAppsAsksForTheUpdate() {
        MainActivity main = startMain().get();
        String please = main.getString(R.string.please_update);
        try {
            // At 6 no dialog may appear and at 7 it must, so the app's own version sits at the
            // 6-to-7 boundary.
            FirebaseDatabase.getInstance().getReference("minimal_app_version").setValue(6);
            // The server value reaches ConfigController as the string "6" under app_version, which
            // shows the listener has already run.
            TestHost.waitFor("app_version 6", 5000, () -> "6".equals(ConfigController.getInstance().getConfig("app_version")));
            // Gives a dialog time to be posted, if one were, before the screen is checked for its
            // absence.
            TestHost.pump(200);
            assertFalse(TestHost.screenTexts(main).contains(please));

            FirebaseDatabase.getInstance().getReference("minimal_app_version").setValue(7);
            TestHost.waitFor("the update dialog", 5000, () -> TestHost.screenTexts(main).contains(please));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestHost.pump(100);
            // The application shadow records the activity that the positive button started.
            Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.pelnono.chat.app", store.getDataString());
        } finally {
            // Removing the node means later tests start with no minimum version set.
            FirebaseDatabase.getInstance().getReference("minimal_app_version").setValue(null);
        }
    }
}
