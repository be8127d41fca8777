/*
 * Drives ChatActivity under Robolectric against a local MQTT server, with each other user played
 * by a Peer that publishes to the app and awaits what the app publishes back. Most tests start
 * MainActivity, let a peer send messages or create a talk, and open the chat with the talk as an
 * Intent extra. They then assert on the displayed rows, the stored messages and talks, and the
 * JSON that the peer or a separate tap client receives. Peers and the tap client are opened per
 * test and closed in closePeers.
 */
package com.br.tallania;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.br.tallania.controller.BlockProfileController;
import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.MessageController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.events.TypingEvent;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.SerialUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnono.chat.app.TestHost;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import io.github.rockerhieu.emojicon.emoji.Emojicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat screen's jobs with another user played by a Peer.
 */
public class ChatTest extends ProgramTest {

    /**
     * Kept so that open can pause MainActivity before the chat starts.
     */
    private ActivityController<MainActivity> main;
    private final List<Peer> peers = new ArrayList<>();
    /**
     * Set by listen and disconnected after the test when present.
     */
    private MqttClient tap;

    @After
    public void closePeers() throws Exception {
        for (Peer peer : peers) peer.close();
        if (tap != null) tap.disconnect();
    }

    @Test
    public void theAdsCountStartsAgainAtZeroWhenAnAdShows() {
        // One increment, then a reset: the count must read 0, not 1.
        ConfigController.getInstance().incrementCountAds();
        ConfigController.getInstance().resetCountAds();
        assertEquals(0, ConfigController.getInstance().getCountAds());
    }

    @Test
    public void historyShowsADateSeparatorBeforeEachDayAndANewMessageAsTheLastRow() throws Exception {
        main = startMain();
        Peer bob = peer();
        // Noon of the previous day, so the first two messages share one separator and the third
        // falls under today's.
        Date yesterday = daysAgo(1);
        Date today = new Date();
        say(bob, 1, "one", yesterday);
        say(bob, 2, "two", yesterday);
        say(bob, 3, "three", today);
        TestHost.waitFor("the stored messages", 20000, () -> MessageController.getInstance().list(bob.id).size() == 3);

        ChatActivity chat = open(talkWith(bob), false);
        List<String> history = Arrays.asList("[" + day(yesterday) + "]", "one", "two", "[" + day(today) + "]", "three");
        TestHost.waitFor("the history", 20000, () -> rows(chat).equals(history));

        // the list is told the position the new message takes: the last row
        List<Integer> inserted = new ArrayList<>();
        // Registered only after the history is shown, so it records just the insertion caused by
        // the fourth message.
        chat.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        say(bob, 4, "four", today);
        TestHost.waitFor("the new message", 20000, () -> rows(chat).size() == 6);
        assertEquals("four", rows(chat).get(5));
        // Exactly one insertion, at position 5, and no separator, because the message shares today
        // with the third.
        assertEquals(Arrays.asList(5), inserted);
    }

    @Test
    public void aNewMessageOnANewDayIsInsertedWithItsSeparator() throws Exception {
        main = startMain();
        Peer bob = peer();
        Date yesterday = daysAgo(1);
        say(bob, 1, "one", yesterday);
        TestHost.waitFor("the stored message", 20000, () -> MessageController.getInstance().list(bob.id).size() == 1);
        ChatActivity chat = open(talkWith(bob), false);
        // Two rows: yesterday's separator and the message.
        TestHost.waitFor("the history", 20000, () -> rows(chat).size() == 2);

        // the list is told of both new rows: today's separator and the message
        List<String> inserted = new ArrayList<>();
        chat.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart + "+" + itemCount);
            }
        });
        say(bob, 2, "two", new Date());
        TestHost.waitFor("the new message", 20000, () -> rows(chat).size() == 4);
        assertEquals(Arrays.asList("[" + day(new Date()) + "]", "two"), rows(chat).subList(2, 4));
        // One insertion of two rows starting at 2, with today's separator at 2 and the message at
        // 3, rather than two separate events.
        assertEquals(Arrays.asList("2+2"), inserted);
    }

    @Test
    public void sentTextIsSendThenSentAndReachesThePeer() throws Exception {
        main = startMain();
        Peer bob = peer();
        // true because the talk comes from newTalk and is not stored yet.
        ChatActivity chat = open(newTalk(bob), true);

        type(chat, "hello Bob");
        chat.findViewById(R.id.btnSend).performClick();
        // Read right after the click: the row is added synchronously with status SEND, before any
        // reply from the network.
        MessageChat row = chat.getAdapter().getMessages().get(chat.getAdapter().getMessages().size() - 1);
        assertEquals("hello Bob", row.getMessage());
        assertEquals(StatusType.SEND, row.getStatus());

        JsonObject sent = json(bob.await("message"));
        assertEquals("hello Bob", sent.get("message").getAsString());
        assertEquals(me(), sent.get("idProfileFrom").getAsString());
        // The payload the peer receives carries mine false, so it reads as another user's message.
        assertFalse(sent.get("mine").getAsBoolean());
        // Waits on the same row object, so the status change must reach the adapter's instance,
        // not only storage.
        TestHost.waitFor("the SENT status", 20000, () -> row.getStatus() == StatusType.SENT);
        assertEquals(StatusType.SENT, MessageController.getInstance().list(bob.id).get(0).getStatus());
        // Sending on a new talk must also have stored that talk.
        assertTrue(TalkController.getInstance().talkingTo(bob.id));
        TestHost.waitFor("the row", 20000, () -> rows(chat).contains("hello Bob"));
    }

    @Test
    public void receivedTextInTheBackgroundCreatesTheTalkNotifiesAndGoesBackAsAReceipt() throws Exception {
        main = startMain();
        Peer bob = peer();
        // Pauses the only screen so the message arrives with no activity in the foreground.
        main.pause();
        say(bob, 7, "are you there?", new Date());

        TestHost.waitFor("the talk", 20000, () -> TalkController.getInstance().talkingTo(bob.id));
        TalkChat talk = TalkController.getInstance().getTalk(bob.id);
        assertEquals(1, talk.getNews());
        assertEquals("are you there?", talk.getLastMessage().getMessage());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The receipt comes back on the peer's message channel with mine true, the peer's own id
        // 7, and OTHER_RECEIVED.
        JsonObject receipt = json(bob.await("message"));
        assertTrue(receipt.get("mine").getAsBoolean());
        assertEquals(7, receipt.get("id").getAsLong());
        assertEquals("OTHER_RECEIVED", receipt.get("status").getAsString());
    }

    @Test
    public void typingShowsInTheSubtitleAndTypingInTheAppReachesThePeer() throws Exception {
        main = startMain();
        Peer bob = peer();
        ChatActivity chat = open(talkWith(bob), false);
        TextView subtitle = chat.findViewById(R.id.topToolbarSubTitle);
        // The subtitle starts from the peer's presence, which must read online before any typing
        // event is sent.
        TestHost.waitFor("the presence", 20000, () -> subtitle.getText().toString().equals("online"));

        // Typing events travel on their own typing channel, separate from messages.
        bob.sendTo(me(), "typing", new TypingEvent(bob.id, true));
        TestHost.waitFor("typing in the subtitle", 20000, () -> subtitle.getText().toString().equals("typing…"));
        bob.sendTo(me(), "typing", new TypingEvent(bob.id, false));
        TestHost.waitFor("the presence again", 20000, () -> subtitle.getText().toString().equals("online"));

        // setText fires the field's text watchers as real typing would, so one character must
        // publish typing true and clearing the field must publish typing false.
        type(chat, "h");
        JsonObject typing = json(bob.await("typing"));
        assertEquals(me(), typing.get("idProfile").getAsString());
        assertTrue(typing.get("typing").getAsBoolean());
        type(chat, "");
        assertFalse(json(bob.await("typing")).get("typing").getAsBoolean());
    }

    @Test
    public void subtitleShowsThePeerOnlineThenWhenLastSeen() throws Exception {
        main = startMain();
        Peer bob = peer();
        ChatActivity chat = open(talkWith(bob), false);
        TextView subtitle = chat.findViewById(R.id.topToolbarSubTitle);
        TestHost.waitFor("online", 20000, () -> subtitle.getText().toString().equals("online"));

        // The peer has just gone offline, so the subtitle switches to a last-seen text for today.
        bob.online(false);
        TestHost.waitFor("last seen", 20000, () -> subtitle.getText().toString().startsWith("last seen today at "));
        assertEquals(View.VISIBLE, subtitle.getVisibility());
    }

    @Test
    public void emojiButtonTogglesThePanelAndAnEmojiGoesIntoTheText() throws Exception {
        main = startMain();
        ChatActivity chat = open(newTalk(peer()), true);
        View panel = chat.findViewById(R.id.emojicons);
        TextView text = chat.findViewById(R.id.txtMsg);

        chat.findViewById(R.id.emoji_btn).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The grid fills asynchronously; emojiGrid returns an AdapterView only once it already has
        // children.
        TestHost.waitFor("the emoji grid", 20000, () -> emojiGrid((ViewGroup) panel) != null);
        AdapterView<?> grid = emojiGrid((ViewGroup) panel);
        Emojicon emoji = (Emojicon) grid.getItemAtPosition(0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The text field started empty, so after one click it holds exactly that emoji's string.
        assertEquals(emoji.getEmoji(), text.getText().toString());

        chat.findViewById(R.id.emoji_btn).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void aPickedBackgroundKeepsItsReadGrantForLaterStarts() throws Exception {
        main = startMain();
        // Granted before the menu is used, so the background flow runs with storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity chat = open(newTalk(peer()), true);
        shadowOf(chat).clickMenuItem(R.id.action_bg);
        // Choice 0 picks a picture, which must launch the system document picker for a result.
        chooseBackground(0);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(chat).getNextStartedActivityForResult().intent.getAction());

        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // Fakes the picker's reply, with the read and persistable grant flags set on the Intent.
        chat.onActivityResult(AppConstants.REQUEST_CHANGE_BACKGROUND, Activity.RESULT_OK, new Intent().setData(picked)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        assertEquals(picked.toString(), ConfigController.getInstance().getConfig("bg"));
        // The app must have taken a persistable read grant for exactly that URI, so the stored bg
        // value stays readable on later starts.
        List<UriPermission> kept = chat.getContentResolver().getPersistedUriPermissions();
        assertEquals(1, kept.size());
        assertEquals(picked, kept.get(0).getUri());
        assertTrue(kept.get(0).isReadPermission());
    }

    @Test
    public void backgroundChoicesAreStoredAsTheBackgroundConfig() throws Exception {
        main = startMain();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity chat = open(newTalk(peer()), true);
        ImageView background = chat.findViewById(R.id.backImg);

        shadowOf(chat).clickMenuItem(R.id.action_bg);
        // Choice 2 stores none and leaves the image view empty. Choice 1 stores default and loads
        // a drawable asynchronously, hence the wait.
        chooseBackground(2);
        assertEquals("none", ConfigController.getInstance().getConfig("bg"));
        assertNull(background.getDrawable());

        shadowOf(chat).clickMenuItem(R.id.action_bg);
        chooseBackground(1);
        assertEquals("default", ConfigController.getInstance().getConfig("bg"));
        TestHost.waitFor("the default background", 20000, () -> background.getDrawable() != null);
    }

    @Test
    public void selectedMessagesAreCopiedToTheClipboardAndDeleted() throws Exception {
        main = startMain();
        Peer bob = peer();
        Date now = new Date();
        say(bob, 1, "one", now);
        say(bob, 2, "two", now);
        TestHost.waitFor("the stored messages", 20000, () -> MessageController.getInstance().list(bob.id).size() == 2);
        ChatActivity chat = open(talkWith(bob), false);
        type(chat, "three");
        chat.findViewById(R.id.btnSend).performClick();
        // Row 0 is today's separator, so the three messages sit at rows 1 to 3 in the order they
        // were sent.
        List<String> history = Arrays.asList("[" + day(now) + "]", "one", "two", "three");
        TestHost.waitFor("the history", 20000, () -> rows(chat).equals(history));

        // A long press on row 1 starts the selection and a tap on row 3 adds it, leaving row 2
        // out.
        touch(chat, 1, true);
        touch(chat, 3, false);
        // The copy and delete actions sit in the action-mode bar, so they are looked up from the
        // decor view rather than the content.
        chat.getWindow().getDecorView().findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // Each copied line is the sender's nick in brackets, a colon and the text. Lines are
        // joined by CRLF in row order, and the app user's own line is labelled Anonymous here.
        assertEquals("[Bob] : one\r\n[Anonymous] : three", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Only "two" disappears below, which shows copying ended the earlier selection; otherwise
        // "one" and "three" would be deleted too.
        touch(chat, 2, true);
        chat.getWindow().getDecorView().findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the row removed", 20000, () -> rows(chat).equals(Arrays.asList(history.get(0), "one", "three")));
        // Storage must match the screen: one of the three messages is gone.
        assertEquals(2, MessageController.getInstance().list(bob.id).size());
    }

    @Test
    public void cleanChatEmptiesTheHistoryAndKeepsTheTalk() throws Exception {
        main = startMain();
        Peer bob = peer();
        say(bob, 1, "one", new Date());
        TestHost.waitFor("the stored message", 20000, () -> MessageController.getInstance().list(bob.id).size() == 1);
        ChatActivity chat = open(talkWith(bob), false);
        TestHost.waitFor("the history", 20000, () -> rows(chat).size() == 2);

        shadowOf(chat).clickMenuItem(R.id.action_clean);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Empty means the separator is gone as well, not just the messages.
        TestHost.waitFor("an empty chat", 20000, () -> rows(chat).isEmpty());
        assertTrue(MessageController.getInstance().list(bob.id).isEmpty());
        // getTalk still returns the talk, now with no last message.
        assertNull(TalkController.getInstance().getTalk(bob.id).getLastMessage());
    }

    @Test
    public void deleteChatRemovesTheTalkTellsTheServerAndLeaves() throws Exception {
        main = startMain();
        Peer bob = peer();
        say(bob, 1, "one", new Date());
        TestHost.waitFor("the stored message", 20000, () -> MessageController.getInstance().list(bob.id).size() == 1);
        ChatActivity chat = open(talkWith(bob), false);
        // Subscribed before the delete, because a message published before the subscription would
        // not reach this client.
        LinkedBlockingQueue<String> deleted = listen("talk/delete");

        shadowOf(chat).clickMenuItem(R.id.action_exit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming must finish the activity as well as remove the talk and its messages.
        TestHost.waitFor("the chat closed", 20000, chat::isFinishing);
        assertNull(TalkController.getInstance().getTalk(bob.id));
        assertTrue(MessageController.getInstance().list(bob.id).isEmpty());
        JsonObject delete = json(next(deleted));
        assertEquals(me(), delete.get("idFrom").getAsString());
        assertEquals(bob.id, delete.get("idTo").getAsString());
    }

    @Test
    public void openingATalkWithUnreadMessagesMarksThemRead() throws Exception {
        main = startMain();
        Peer bob = peer();
        say(bob, 5, "one", new Date());
        // MainActivity is resumed but the chat is not open, so the message counts as news and is
        // acknowledged only as received.
        TestHost.waitFor("an unread message", 20000, () -> TalkController.getInstance().talkingTo(bob.id));
        assertEquals(1, TalkController.getInstance().getTalk(bob.id).getNews());
        assertEquals("OTHER_RECEIVED", json(bob.await("message")).get("status").getAsString());

        // Opening the chat must send a second receipt for the same id 5, now OTHER_VISUALIZED, and
        // reset the counter to 0.
        open(talkWith(bob), false);
        JsonObject receipt = json(bob.await("message"));
        assertEquals(5, receipt.get("id").getAsLong());
        assertEquals("OTHER_VISUALIZED", receipt.get("status").getAsString());
        assertEquals(0, TalkController.getInstance().getTalk(bob.id).getNews());
    }

    @Test
    public void favouriteIsAddedAndRemovedFromTheChatMenu() throws Exception {
        main = startMain();
        Peer bob = peer();
        ChatActivity chat = open(talkWith(bob), false);
        // Favourite changes go to the server on talk/favorite, carrying the peer's id and the new
        // flag.
        LinkedBlockingQueue<String> favorites = listen("talk/favorite");

        shadowOf(chat).clickMenuItem(R.id.action_add_favorite);
        assertTrue(TalkController.getInstance().getTalk(bob.id).isFavorite());
        assertEquals(getString(R.string.msg_added_favorite), ShadowToast.getTextOfLatestToast());
        JsonObject added = json(next(favorites));
        assertEquals(bob.id, added.get("idTo").getAsString());
        assertTrue(added.get("favorite").getAsBoolean());

        shadowOf(chat).clickMenuItem(R.id.action_remove_favorite);
        assertFalse(TalkController.getInstance().getTalk(bob.id).isFavorite());
        assertFalse(json(next(favorites)).get("favorite").getAsBoolean());
    }

    @Test
    public void removingABlockedFavouriteKeepsTheBlock() throws Exception {
        main = startMain();
        Peer bob = peer();
        ChatActivity chat = open(talkWith(bob), false);
        shadowOf(chat).clickMenuItem(R.id.action_add_favorite);
        // Blocks the peer while it is a favourite; removing the favourite through
        // action_remove_favorite2 must leave the block in place.
        BlockProfileController.getInstance().add(chat.getTalk());

        shadowOf(chat).clickMenuItem(R.id.action_remove_favorite2);
        assertFalse(TalkController.getInstance().getTalk(bob.id).isFavorite());
        assertTrue(BlockProfileController.getInstance().verifyBlocked(bob.id));
    }

    private Peer peer() throws Exception {
        // Each peer is recorded so closePeers can close it even when a test fails midway.
        Peer peer = new Peer("Bob", 30, "M");
        peers.add(peer);
        return peer;
    }

    private static String me() {
        return UserController.getInstance().getUser().id;
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The peer sends a text message to the app, as the app's MessageController.send does. */
    private static void say(Peer peer, long id, String text, Date date) throws Exception {
        MessageChat m = new MessageChat(text, false);
        m.setId(id);
        // The id and idDeviceFrom share one number, which is the id the app's receipts carry back
        // (7 in the background test).
        m.setIdDeviceFrom(id);
        m.setIdProfile(me());
        m.setIdProfileFrom(peer.id);
        m.setType(MessageType.TEXT);
        m.setDateSent(date);
        peer.sendTo(me(), "message", m);
    }

    /** The app's talk with the peer; the peer starts one through the server if there is none. */
    private static TalkChat talkWith(Peer peer) throws Exception {
        // Only when no talk exists does the peer publish talk/create from itself to the app's
        // user; either way the method waits until the controller holds the talk.
        if (!TalkController.getInstance().talkingTo(peer.id)) peer.publish("talk/create", "{\"from\":\"" + peer.id + "\",\"to\":\"" + me() + "\"}");
        TestHost.waitFor("the talk", 20000, () -> TalkController.getInstance().getTalk(peer.id) != null);
        // The activity gets the result of SerialUtils.cloneObject, not the instance the controller
        // holds.
        return SerialUtils.cloneObject(TalkController.getInstance().getTalk(peer.id));
    }

    /** A talk not stored yet, as a search result gives it. */
    private static TalkChat newTalk(Peer peer) {
        TalkChat talk = new TalkChat();
        talk.setIdProfile(peer.id);
        talk.setNick(peer.user.userDetail.nick);
        talk.setAge(peer.user.userDetail.age);
        talk.setGender(peer.user.userDetail.gender);
        // SENT status and id left at 0: the talk is known only from the peer's profile, not from
        // storage.
        talk.setStatus(StatusType.SENT);
        return talk;
    }

    private ChatActivity open(TalkChat talk, boolean nova) {
        // MainActivity is paused first, as it would be when the chat comes to the front.
        main.pause();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        // conversa carries the talk and nova whether it is new; setup runs the chat through
        // create, start and resume.
        intent.putExtra("conversa", talk);
        intent.putExtra("nova", nova);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private static void type(ChatActivity chat, String text) {
        ((TextView) chat.findViewById(R.id.txtMsg)).setText(text);
    }

    /** The rows of the message list, top to bottom; a separator shows as [its label]. */
    private static List<String> rows(ChatActivity chat) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = chat.getList();
        // Walks only the laid-out children, so it reports what the list displays rather than the
        // adapter's contents.
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row holding textDivider is a separator; every other row is expected to hold
            // message_text.
            TextView separator = list.getChildAt(i).findViewById(R.id.textDivider);
            if (separator != null) rows.add("[" + separator.getText() + "]");
            else rows.add(((TextView) list.getChildAt(i).findViewById(R.id.message_text)).getText().toString());
        }
        return rows;
    }

    private static String day(Date date) {
        return DateFormat.getDateFormat(RuntimeEnvironment.getApplication()).format(date);
    }

    private static Date daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        // Noon keeps the value inside that calendar day whatever the current hour, and before now.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        return calendar.getTime();
    }

    private static JsonObject json(String text) {
        // Fails on a null text before parsing, giving an assertion error instead of a parser
        // exception.
        assertNotNull(text);
        return new JsonParser().parse(text).getAsJsonObject();
    }

    /** Touches a row of the message list: a long press starts the selection, a tap adds the row to it. */
    private static void touch(ChatActivity chat, int row, boolean longPress) {
        RecyclerView list = chat.getList();
        View child = list.getLayoutManager().findViewByPosition(row);
        // Touches the centre of the row's view, found by its adapter position.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // With ACTION_DOWN held, a long press waits until the row is selected before lifting. A
        // tap lifts at once, so the DOWN and UP pair acts as a click.
        if (longPress) TestHost.waitFor("the long press", 20000, () -> chat.getAdapter().getSelectedIds().get(row, false));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Either way, the row must end up in the adapter's selection.
        TestHost.waitFor("the row selected", 20000, () -> chat.getAdapter().getSelectedIds().get(row, false));
    }

    private static AdapterView<?> emojiGrid(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Depth-first: the first AdapterView that already has child views is returned.
            if (child instanceof AdapterView && ((AdapterView<?>) child).getChildCount() > 0) return (AdapterView<?>) child;
            if (child instanceof ViewGroup && emojiGrid((ViewGroup) child) != null) return emojiGrid((ViewGroup) child);
        }
        return null;
    }

    private static void chooseBackground(int choice) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks by position in the latest dialog's list; the tests use 0 to pick a picture, 1 for
        // default and 2 for none.
        dialog.getListView().performItemClick(null, choice, choice);
    }

    /** Subscribes a client of its own to a topic the app publishes to the server. */
    private LinkedBlockingQueue<String> listen(String topic) throws Exception {
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        // A unique client id from nanoTime keeps this client from displacing another connection
        // with the same id on the broker.
        tap = new MqttClient("tcp://127.0.0.1:" + MQTT_PORT, "tap" + System.nanoTime(), new MemoryPersistence());
        tap.connect();
        // Subscribes at QoS 1; each payload is decoded as UTF-8 and queued for next.
        tap.subscribe(topic, 1, (t, message) -> received.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        return received;
    }

    private static String next(LinkedBlockingQueue<String> received) {
        // Waits up to 20 seconds for one message, then takes the oldest.
        TestHost.waitFor("a message from the app", 20000, () -> !received.isEmpty());
        return received.poll();
    }
}
