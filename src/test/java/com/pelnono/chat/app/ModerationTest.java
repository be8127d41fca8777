/*
 * Checks reporting, banning, blocking and unblocking against the Firebase database, with other
 * users simulated by writing their nodes directly. Helpers write user/<id> for a peer,
 * reportProfile/<id>/<key> for earlier reports and blocked/<me>/<id> for blocked entries. Tests
 * then act through the chat menu and its reason dialog, BlockedListActivity or the controllers,
 * and read the database back. The ban threshold and window come from Remote Config as
 * report_count_to_ban and report_count_hours, so report counts and times are derived from those
 * values, not fixed.
 */
package com.pelnono.chat.app;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelnono.chat.app.controller.BlockProfileController;
import com.pelnono.chat.app.controller.ReportProfileController;
import com.pelnono.chat.app.controller.UserController;
import com.pelnono.chat.app.entity.TalkChat;
import com.pelnono.chat.app.entity.firebase.ReportProfile;
import com.pelnono.chat.app.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Report and ban, block and unblock, the blocked list, the banned screen and unban. */
public class ModerationTest extends FirebaseTest {

    /**
     * One hour in milliseconds, used for report times and the expected ban length.
     */
    private static final long HOUR = 3600 * 1000L;

    /**
     * Seeds threshold minus one reports from other users, then files the last one from the chat
     * menu with reason position 1. Reaching the threshold sets banned and a bannedTime about 24
     * hours ahead. The reporter's own report is stored under its id with reason 1.
     */
    @Test
    public void reportReachingTheThresholdBansTheReportedUser() {
        startMain();
        String peer = peer("Rita", false, 0);
        long ban = FirebaseRemoteConfig.getInstance().getLong("report_count_to_ban");
        // The loop runs from 1 to ban minus 1. With a threshold of 5, for example, it writes 4
        // reports, and the menu report is the fifth.
        for (int i = 1; i < ban; i++) report(peer, System.currentTimeMillis());
        ChatActivity chat = openChat(peer, "Rita");

        shadowOf(chat).clickMenuItem(R.id.action_report);
        choose(1);

        TestHost.waitFor("the ban of " + peer, 20000, () -> Boolean.TRUE.equals(read("user/" + peer + "/userConfig/banned")));
        assertEquals(1L, read("reportProfile/" + peer + "/" + me() + "/reason"));
        long bannedTime = (Long) read("user/" + peer + "/userConfig/bannedTime");
        // Accepts any bannedTime within two hours of now plus 24 hours; for example, 23.5 hours
        // ahead passes.
        assertTrue(Math.abs(bannedTime - System.currentTimeMillis() - 24 * HOUR) < 2 * HOUR);
        TestHost.waitFor("the toast", 5000, () -> chat.getString(R.string.profile_reported).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Each target gets seeded reports, then one more report is added through the controller. old
     * has ban minus 1 reports from hours plus 1 hours ago, outside the window. few ends one short,
     * already is banned with a bannedTime 5 hours ahead that must not change, ghost has no user
     * node, and edge's reports are hours minus 1 hours old, inside the window.
     */
    @Test
    public void reportsCountOnlyWithinTheWindowAndBanOnlyExistingUnbannedUsers() {
        startMain();
        long ban = FirebaseRemoteConfig.getInstance().getLong("report_count_to_ban");
        long hours = FirebaseRemoteConfig.getInstance().getLong("report_count_hours");
        long now = System.currentTimeMillis();
        String old = peer("Old", false, 0);
        String few = peer("Few", false, 0);
        String already = peer("Already", true, now + 5 * HOUR);
        String ghost = UUID.randomUUID().toString();
        String edge = peer("Edge", false, 0);
        for (int i = 1; i < ban; i++) {
            report(old, now - (hours + 1) * HOUR);
            // Skipping i equal to 1 gives few ban minus 2 seeded reports, so the controller's
            // report brings it only to ban minus 1.
            if (i > 1) report(few, now);
            report(already, now);
            report(ghost, now);
            report(edge, now - (hours - 1) * HOUR);
        }
        for (String id : new String[]{old, few, already, ghost, edge}) {
            ReportProfile r = new ReportProfile();
            r.id = id;
            ReportProfileController.getInstance().add(r);
        }
        // the callbacks run in order on the main looper, so the last ban comes after the others' checks
        TestHost.waitFor("the ban of " + edge, 20000, () -> Boolean.TRUE.equals(read("user/" + edge + "/userConfig/banned")));
        assertEquals(false, read("user/" + old + "/userConfig/banned"));
        assertEquals(false, read("user/" + few + "/userConfig/banned"));
        // An unchanged bannedTime shows that no second ban overwrote the running one.
        assertEquals(now + 5 * HOUR, read("user/" + already + "/userConfig/bannedTime"));
        // A null node shows that the ban did not create a user who never existed.
        assertNull(read("user/" + ghost));
    }

    /**
     * Reason position 0 blocks without a report, and position 2 blocks and files a report stored
     * with reason 1. While blocked, the text field is disabled and shows the blocked text, send is
     * hidden and the menu offers unblock; unblocking restores all of these.
     */
    @Test
    public void blockWithOrWithoutReportAndUnblockFromTheChatMenu() {
        startMain();
        String peer = peer("Bruno", false, 0);
        ChatActivity chat = openChat(peer, "Bruno");
        TextView field = (TextView) chat.findViewById(R.id.txtMsg);

        shadowOf(chat).clickMenuItem(R.id.action_block);
        choose(0);
        TestHost.waitFor("blocked/<me>/<peer>", 5000, () -> read("blocked/" + me() + "/" + peer) != null);
        assertEquals("Bruno", read("blocked/" + me() + "/" + peer + "/nick"));
        assertFalse(field.isEnabled());
        assertEquals(chat.getString(R.string.blocked_message), field.getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.btnSend).getVisibility());
        assertTrue(menu(chat).findItem(R.id.action_unblock).isVisible());
        assertFalse(menu(chat).findItem(R.id.action_block).isVisible());

        shadowOf(chat).clickMenuItem(R.id.action_unblock);
        TestHost.waitFor("the unblock", 5000, () -> read("blocked/" + me() + "/" + peer) == null);
        assertTrue(field.isEnabled());
        assertEquals("", field.getText().toString());
        assertTrue(menu(chat).findItem(R.id.action_block).isVisible());
        assertNull("block reason 0 files no report", read("reportProfile/" + peer));

        shadowOf(chat).clickMenuItem(R.id.action_block);
        choose(2);
        TestHost.waitFor("the report sent with the block", 10000, () -> read("reportProfile/" + peer + "/" + me()) != null);
        assertEquals(1L, read("reportProfile/" + peer + "/" + me() + "/reason"));
        assertTrue(BlockProfileController.getInstance().verifyBlocked(peer));
    }

    @Test
    public void blockedListUnblocksOnDoneAndDiscardsOnBack() {
        String me = AppUtils.getDeviceId();
        // Both entries are written before startMain, so the controller loads them at start.
        write("blocked/" + me + "/ana", talk("Ana"));
        write("blocked/" + me + "/bia", talk("Bia"));
        startMain();
        TestHost.waitFor("the blocked list loaded", 10000, () -> BlockProfileController.getInstance().list().size() == 2);

        ActivityController<BlockedListActivity> screen = Robolectric.buildActivity(BlockedListActivity.class).setup();
        assertTrue(TestHost.screenTexts(screen.get()).containsAll(Arrays.asList("Ana", "Bia")));
        removeRow(screen.get(), "Ana");
        assertFalse(TestHost.screenTexts(screen.get()).contains("Ana"));
        // Removing a row only stages the unblock; the database is untouched until done.
        assertNotNull("staged only", read("blocked/" + me + "/ana"));
        shadowOf(screen.get()).clickMenuItem(R.id.action_done);
        TestHost.waitFor("the unblock of ana", 10000, () -> read("blocked/" + me + "/ana") == null
                && !BlockProfileController.getInstance().verifyBlocked("ana"));
        assertTrue(screen.get().isFinishing());
        assertNotNull(read("blocked/" + me + "/bia"));

        screen = Robolectric.buildActivity(BlockedListActivity.class).setup();
        removeRow(screen.get(), "Bia");
        // Back with a staged removal asks for confirmation, and confirming discards the change, so
        // bia stays blocked.
        screen.get().onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.pump(100);
        assertTrue(screen.get().isFinishing());
        assertNotNull(read("blocked/" + me + "/bia"));
    }

    @Test
    public void bannedUserSeesTheBannedScreenUntilTheBanEnds() {
        MainActivity main = startMain().get();
        String me = me();
        // the reporter's app that reaches the threshold bans this user
        UserController.getInstance().banUser(me);

        Application app = RuntimeEnvironment.getApplication();
        // The app reacts to its own ban by starting AppBannedActivity and finishing the main
        // screen.
        TestHost.waitFor("the banned screen", 10000, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AppBannedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        ActivityController<AppBannedActivity> banned = Robolectric.buildActivity(AppBannedActivity.class, next).setup();
        // The expected text formats the stored bannedTime with the default date-time format.
        String until = DateFormat.getDateTimeInstance().format(new Date((Long) read("user/" + me + "/userConfig/bannedTime")));
        assertEquals(banned.get().getString(R.string.banned_until, until),
                ((TextView) banned.get().findViewById(R.id.txtBlocked)).getText().toString());

        // the ban time passes
        write("user/" + me + "/userConfig/bannedTime", System.currentTimeMillis() - 1000);
        // The app clears banned itself once bannedTime has passed, then returns to the main
        // screen.
        TestHost.waitFor("the unban", 20000, () -> Boolean.FALSE.equals(read("user/" + me + "/userConfig/banned")));
        TestHost.waitFor("back to the main screen", 5000, () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(banned.get().isFinishing());
    }

    private static String me() {
        return AppUtils.getDeviceId();
    }

    /** Another user, as that user's app creates it in user/<id>. */
    private static String peer(String nick, boolean banned, long bannedTime) {
        String id = UUID.randomUUID().toString();
        Map<String, Object> detail = talk(nick);
        Map<String, Object> config = new HashMap<>();
        config.put("banned", banned);
        config.put("bannedTime", bannedTime);
        config.put("genderSearch", "O");
        Map<String, Object> user = new HashMap<>();
        user.put("userDetail", detail);
        user.put("userConfig", config);
        // The node is nested as userDetail and userConfig.
        write("user/" + id, user);
        return id;
    }

    private static Map<String, Object> talk(String nick) {
        Map<String, Object> t = new HashMap<>();
        t.put("nick", nick);
        t.put("age", 25);
        t.put("gender", "M");
        return t;
    }

    /** A report of the profile by another user, at the given time. */
    private static void report(String reported, long dateTime) {
        Map<String, Object> r = new HashMap<>();
        r.put("reason", 0);
        r.put("dateTime", dateTime);
        // A random key plays the reporter's id, so each call adds a separate report.
        write("reportProfile/" + reported + "/" + UUID.randomUUID(), r);
    }

    private static void write(String path, Object value) {
        // The write is not awaited; tests poll with TestHost.waitFor before relying on it.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    private static ChatActivity openChat(String peer, String nick) {
        TalkChat t = new TalkChat();
        t.setIdProfile(peer);
        t.setNick(nick);
        t.setAge(25);
        t.setGender("M");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("conversa", t);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Runs the looper for 200 ms so the screen's asynchronous loading settles before any menu
        // click.
        TestHost.pump(200);
        return chat;
    }

    /** Picks the spinner position in the open reason dialog and confirms. */
    private static void choose(int position) {
        // The latest dialog is the one the menu click just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerReason)).setSelection(position);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static RoboMenu menu(ChatActivity chat) {
        // Builds a fresh menu and runs onPrepareOptionsMenu, so item visibility reflects the
        // current blocked state.
        RoboMenu menu = new RoboMenu(chat);
        chat.getMenuInflater().inflate(R.menu.chat, menu);
        chat.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Taps the remove button on the row showing the nick. */
    private static void removeRow(BlockedListActivity screen, String nick) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        // Only rows currently laid out are searched, and AssertionError is thrown when no row
        // shows the nick.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (nick.equals(((TextView) row.findViewById(R.id.textViewTitulo)).getText().toString())) {
                row.findViewById(R.id.buttonRemove).performClick();
                TestHost.pump(100);
                return;
            }
        }
        throw new AssertionError("no row " + nick);
    }
}
