/*
 * Covers reporting, blocking and banning. Peer clients report others or are reported, and are
 * blocked from ChatActivity's menu, whose reason dialog choose answers. Watch catches the
 * profile/block and profile/report publishes. Effects from the server reach the app or a peer
 * asynchronously, so the checks poll with TestHost.waitFor or nextStarted for up to 20 seconds.
 * Block state is checked in three places: BlockProfileController, a fresh BlockedDao, and the
 * blocked list screen that shows the server's list.
 */
package com.br.tallania;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.br.tallania.controller.BlockProfileController;
import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.UserController;
import com.br.tallania.dao.BlockedDao;
import com.br.tallania.entity.ReportProfile;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.User;
import com.br.tallania.util.AppUtils;
import com.google.gson.JsonObject;
import com.pelnono.chat.app.TestHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileModerationTest extends ProgramTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void reportBansAtTheServersThresholdAndTheBannedAppShowsItsScreen() throws Exception {
        ActivityController<MainActivity> main = startMain();
        String me = UserController.getInstance().getUser().id;
        Peer bob = new Peer("Bob", 30, "H");
        Peer ann = new Peer("Ann", 25, "M");
        Peer cid = new Peer("Cid", 40, "H");

        // two others reported Bob already: the app's report from the chat menu is the third
        report(ann, bob.id);
        report(cid, bob.id);
        ChatActivity chat = chatWith(bob);
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_report));
        // choose(1) picks the second reason in the report dialog and confirms it.
        choose(1);
        TestHost.waitFor("the reported toast", 20000, () -> "Profile reported".equals(ShadowToast.getTextOfLatestToast()));
        // Bob's client receives the ban as an updateme envelope that carries his User, with a
        // bannedTime in the future.
        User banned = AppUtils.gson().fromJson(bob.await("updateme"), User.class);
        assertTrue(banned.userConfig.banned);
        assertTrue(banned.userConfig.bannedTime > System.currentTimeMillis());

        // three reports of the app: its server pushes the ban and the app shows the banned screen
        report(bob, me);
        report(ann, me);
        report(cid, me);
        // nextStarted waits for the intent that starts the banned screen.
        Intent intent = nextStarted();
        assertEquals(AppBannedActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        long until = UserController.getInstance().getUser().userConfig.bannedTime;
        // The ban runs at least 23 hours from now.
        assertTrue(until > System.currentTimeMillis() + 23 * 3600 * 1000L);
        assertEquals("true", ConfigController.getInstance().getConfig("banned"));

        // The screen is built from the very intent the app started, so it gets the same extras.
        ActivityController<AppBannedActivity> screen = Robolectric.buildActivity(AppBannedActivity.class, intent).setup();
        String text = ((TextView) screen.get().findViewById(R.id.txtBlocked)).getText().toString();
        // The expected text is banned_until filled with the end time in the default date-time
        // format.
        assertEquals(screen.get().getString(R.string.banned_until, DateFormat.getDateTimeInstance().format(new Date(until))), text);
        // leaving stops its polling
        screen.pause();
        bob.close();
        ann.close();
        cid.close();
    }

    @Test
    public void anExpiredBanIsClearedByTheServerAndTheBannedScreenReturnsToMain() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // the stored ban has ended: the next resume shows the banned screen and asks profile/check
        User user = UserController.getInstance().getUser();
        user.userConfig.banned = true;
        // Set 60000 ms, one minute, in the past, so the stored ban has already run out.
        user.userConfig.bannedTime = System.currentTimeMillis() - 60000;
        UserController.getInstance().updateLocalConfig(user.userConfig);
        // Pausing and resuming makes the app check the stored ban again.
        main.pause().resume();

        Intent intent = nextStarted();
        assertEquals(AppBannedActivity.class.getName(), intent.getComponent().getClassName());
        AppBannedActivity screen = Robolectric.buildActivity(AppBannedActivity.class, intent).setup().get();
        // verifyAppBanned(false) turns false once the server's answer has cleared the ban.
        TestHost.waitFor("the ban to be lifted", 20000, () -> !UserController.getInstance().verifyAppBanned(false));
        assertEquals("false", ConfigController.getInstance().getConfig("banned"));
        // With the ban lifted, MainActivity is started again and the banned screen finishes.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        TestHost.waitFor("the banned screen to close", 20000, screen::isFinishing);
    }

    @Test
    public void blockWithAndWithoutReportAndUnblock() throws Exception {
        startMain();
        Peer bob = new Peer("Bob", 30, "H");
        // One watch covers both topics and is created before the chat screen, so no publish is
        // missed.
        Watch watch = new Watch("profile/block", "profile/report");
        ChatActivity chat = chatWith(bob);
        EditText input = (EditText) chat.findViewById(R.id.txtMsg);

        // the first reason blocks only
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_block));
        // Index 0 is the block-only reason: a block is published and no report.
        choose(0);
        JsonObject block = watch.next("profile/block");
        assertEquals(bob.id, block.get("idTo").getAsString());
        assertTrue(block.get("blocked").getAsBoolean());
        assertTrue(BlockProfileController.getInstance().verifyBlocked(bob.id));
        assertFalse(input.isEnabled());
        assertEquals("User blocked", input.getText().toString());
        // the block is stored: the DAO of a new start reads it back
        assertTrue(new BlockedDao().list().contains(bob.id));

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_unblock));
        // Unblock publishes blocked false, drops the stored block and enables the input again.
        assertFalse(watch.next("profile/block").get("blocked").getAsBoolean());
        assertFalse(BlockProfileController.getInstance().verifyBlocked(bob.id));
        assertFalse(new BlockedDao().list().contains(bob.id));
        assertTrue(input.isEnabled());

        // a later reason also reports, with the reason one lower (the block-only sent no report)
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_block));
        // Index 2 both blocks and reports.
        choose(2);
        assertTrue(watch.next("profile/block").get("blocked").getAsBoolean());
        JsonObject report = watch.next("profile/report");
        assertEquals(bob.id, report.get("idReported").getAsString());
        // The reason sent is the chosen index minus one: index 2 gives 1.
        assertEquals(1, report.get("reason").getAsInt());
        assertTrue(BlockProfileController.getInstance().verifyBlocked(bob.id));
        watch.close();
        bob.close();
    }

    @Test
    public void blockedListShowsTheServersListStagesRemovalsAndDoneUnblocks() throws Exception {
        startMain();
        ActivityController<BlockedListActivity> screen = Robolectric.buildActivity(BlockedListActivity.class).setup();
        // With nothing blocked yet, the list screen shows its empty text; it is destroyed before
        // the peers are added.
        TestHost.waitFor("the empty list", 20000, () -> screen.get().findViewById(R.id.txtEmpty).getVisibility() == View.VISIBLE);
        screen.pause().stop().destroy();

        Peer bob = new Peer("Bob", 30, "H");
        Peer ann = new Peer("Ann", 25, "M");
        BlockProfileController.getInstance().add(talk(bob));
        BlockProfileController.getInstance().add(talk(ann));
        // Waits for two rows, one for each peer blocked above.
        BlockedListActivity list = openBlockedList(2);

        // the remove button stages Bob; back asks before dropping the staged change
        row(list, "Bob").findViewById(R.id.buttonRemove).performClick();
        TestHost.waitFor("Bob to leave the list", 20000, () -> !TestHost.screenTexts(list).contains("Bob"));
        // Back with a staged removal asks for confirmation. The negative answer keeps the screen
        // open and sends nothing, so Bob is still blocked.
        list.onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(list.isFinishing());
        assertTrue(BlockProfileController.getInstance().verifyBlocked(bob.id));

        // Done applies the staged unblock, shows the saved toast and finishes the screen.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        TestHost.waitFor("the unblock", 20000, () -> !BlockProfileController.getInstance().verifyBlocked(bob.id));
        TestHost.waitFor("the saved toast", 20000, () -> "Changes saved".equals(ShadowToast.getTextOfLatestToast()));
        // the saved changes are not offered for discarding
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Ann was not staged, so she stays blocked.
        assertTrue(BlockProfileController.getInstance().verifyBlocked(ann.id));
        assertTrue(list.isFinishing());

        // the server's list now holds Ann only
        BlockedListActivity again = openBlockedList(1);
        assertTrue(TestHost.screenTexts(again).contains("Ann"));
        assertFalse(TestHost.screenTexts(again).contains("Bob"));
        bob.close();
        ann.close();
    }

    private BlockedListActivity openBlockedList(final int rows) {
        final BlockedListActivity list = Robolectric.buildActivity(BlockedListActivity.class).setup().get();
        // Counts the ListView's child views, which exist only for rows that have been laid out.
        TestHost.waitFor(rows + " blocked rows", 20000, () -> ((ListView) list.findViewById(R.id.list)).getChildCount() == rows);
        return list;
    }

    private static View row(BlockedListActivity list, String nick) {
        ListView rows = (ListView) list.findViewById(R.id.list);
        // Scans the laid-out rows only; the row is matched on its title text.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (nick.equals(((TextView) row.findViewById(R.id.textViewTitulo)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + nick);
    }

    private ChatActivity chatWith(Peer peer) {
        // The talk is passed under the "conversa" extra, the key the chat screen reads its peer
        // from.
        Intent intent = new Intent(app, ChatActivity.class).putExtra("conversa", talk(peer));
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private static TalkChat talk(Peer peer) {
        TalkChat talk = new TalkChat();
        talk.setIdProfile(peer.id);
        talk.setNick(peer.user.userDetail.nick);
        return talk;
    }

    /** Picks a reason in the latest report or block dialog and confirms. */
    private static void choose(int reason) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerReason)).setSelection(reason);
        // Confirms with the positive button and then idles the main looper, so the dialog's
        // handler has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void report(Peer from, String id) throws Exception {
        ReportProfile report = new ReportProfile();
        report.setIdFrom(from.id);
        report.setIdReported(id);
        report.setDateReported(new Date());
        // Published through the peer's own client, so the server sees the report as coming from
        // that peer.
        from.publish("profile/report", AppUtils.gson().toJson(report));
    }

    private Intent nextStarted() {
        // peek does not consume the intent, so the wait leaves it for getNextStartedActivity to
        // return.
        TestHost.waitFor("a started activity", 20000, () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

}
