/*
 * Tests the chat screen against a Firebase database. The other user is played by writing where
 * their app would write, and the test reads back what this app writes: messages/<peer>,
 * talks/<me>/<peer>, typing/<peer>/<me> and notification. setUp starts the main screen and makes a
 * new peer id with the nick Bia. openChat pauses the main screen, builds ChatActivity from an
 * intent, and waits until the chat's message listener appears on MessageController, read by
 * reflection. Row helpers read the RecyclerView's laid-out children, and the touch helpers send
 * MotionEvents to it, so selection is driven the way a finger drives it.
 */
package com.pelnono.chat.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.pelnono.chat.app.controller.ConfigController;
import com.pelnono.chat.app.controller.MessageController;
import com.pelnono.chat.app.dao.MessageDao;
import com.pelnono.chat.app.dao.TalkDao;
import com.pelnono.chat.app.entity.MessageChat;
import com.pelnono.chat.app.entity.MessageLoadMore;
import com.pelnono.chat.app.entity.MessageSeparator;
import com.pelnono.chat.app.entity.TalkChat;
import com.pelnono.chat.app.entity.firebase.Message;
import com.pelnono.chat.app.entity.firebase.Presence;
import com.pelnono.chat.app.entity.firebase.UserDetail;
import com.pelnono.chat.app.entity.type.MessageType;
import com.pelnono.chat.app.entity.type.StatusType;
import com.pelnono.chat.app.util.AppUtils;
import com.pelnono.chat.app.widget.adapter.MessageLoadMoreHolder;

import io.github.rockerhieu.emojicon.emoji.Emojicon;

import org.junit.Before;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat screen's jobs, with the other user played by writing into the database as their app
 * would (messages/<me>, typing/<me>/<peer>, presence/<peer>, user/<peer>/userDetail).
 */
public class ChatTest extends FirebaseTest {

    /**
     * The main screen stays alive across the test, so openChat can pause it the way leaving it
     * would.
     */
    private ActivityController<MainActivity> main;
    /**
     * This device's id. The peer writes messages into messages/<me>, and the app writes talks
     * under talks/<me>.
     */
    private String me;
    /**
     * A new random id per test, so data written under an earlier test's peer paths is never read.
     */
    private String peer;

    @Before
    public void setUp() {
        main = startMain();
        me = AppUtils.getDeviceId();
        peer = "peer-" + UUID.randomUUID();
        // The peer's profile is written before each test. Checks of the nick "Bia" in the talk
        // depend on it.
        setPeerNick("Bia");
    }

    @Test
    public void historyShowsADateSeparatorBeforeEachDay() {
        // Three days back gives the old message a different day label from today's message.
        Calendar before = Calendar.getInstance();
        before.add(Calendar.DAY_OF_MONTH, -3);
        peerSends("old news", before.getTimeInMillis());
        peerSends("fresh news", null);
        // Both messages are stored before the chat opens, so its history holds both.
        TestHost.waitFor("both messages stored", 20000, () -> MessageController.getInstance().list(peer).size() == 2);

        ChatActivity chat = openChat(TalkDao.getInstance().get(peer), false);

        // Two messages on two days give two dividers. The old day's label comes first and the old
        // message is the first text row.
        TestHost.waitFor("the rows shown", 20000, () -> rows(chat, R.id.message_text).size() == 2);
        List<String> labels = rows(chat, R.id.textDivider);
        assertEquals(2, labels.size());
        assertEquals(dayLabel(before.getTime()), labels.get(0));
        assertEquals(dayLabel(new Date()), labels.get(1));
        assertEquals("old news", rows(chat, R.id.message_text).get(0));
    }

    /**
     * While the peer is online, a sent message creates no notification entry. Once the peer is
     * offline, the second message adds exactly one.
     */
    @Test
    public void sentTextIsMarkedSentAndQueuesANotificationOnlyWhileThePeerIsOffline() {
        setPresence(true, null);
        ChatActivity chat = openChat(newTalk(), true);
        TestHost.waitFor("the peer online", 20000, () -> chat.getLastSubTitle().equals("online"));

        send(chat, "hello");
        TestHost.waitFor("hello SENT", 20000, () -> status(0) == StatusType.SENT);
        // messages/<peer> holds only this message at this point, so the first child is "hello".
        // The message is written to the recipient's inbox, with this device as idProfile.
        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) read("messages/" + peer)).values().iterator().next();
        assertEquals("hello", sent.get("message"));
        assertEquals(me, sent.get("idProfile"));
        assertEquals("Bia", ((Map<?, ?>) read("talks/" + me + "/" + peer)).get("nick"));
        assertTrue(TestHost.screenTexts(chat).contains("hello"));
        assertEquals(0, notificationsFor(peer));

        // Going offline with lastUpdate set to now makes the subtitle change away from "online"
        // before the second send.
        setPresence(false, System.currentTimeMillis());
        TestHost.waitFor("the peer offline", 20000, () -> !chat.getLastSubTitle().equals("online"));
        send(chat, "are you there?");
        TestHost.waitFor("the second SENT", 20000, () -> status(1) == StatusType.SENT);
        assertEquals(1, notificationsFor(peer));
    }

    /**
     * The talk is created from the incoming message and the peer's nick with one unread, the inbox
     * entry is expected to be gone, and a receipt with status 4 ("received") goes back. With the
     * chat open, the next message must be inserted only at its own position and answered with
     * status 5 ("seen").
     */
    @Test
    public void receivedMessageCreatesTheTalkAndSendsAReceiptBack() {
        String first = peerSends("hi there", null);

        TestHost.waitFor("the talk", 20000, () -> TalkDao.getInstance().get(peer) != null && "Bia".equals(TalkDao.getInstance().get(peer).getNick()));
        assertEquals(1, TalkDao.getInstance().get(peer).getNews());
        assertEquals("Bia", ((Map<?, ?>) read("talks/" + me + "/" + peer)).get("nick"));
        assertNull(read("messages/" + me));
        TestHost.waitFor("the receipt: received", 20000, () -> receipted(first, 4));

        // with the chat open the new row is announced at its own position, and the receipt says seen
        ChatActivity chat = openChat(TalkDao.getInstance().get(peer), false);
        TestHost.waitFor("the first row", 20000, () -> rows(chat, R.id.message_text).size() == 1);
        // The observer is registered after the first row, so it sees only the second message. A
        // full notifyDataSetChanged would call no range insert and leave the list empty, failing
        // the check.
        final List<Integer> inserted = new ArrayList<>();
        chat.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        String second = peerSends("still there?", null);
        TestHost.waitFor("the second row", 20000, () -> rows(chat, R.id.message_text).size() == 2);
        List<MessageChat> shown = chat.getAdapter().getMessages();
        // Exactly one insert, at the last position of the shown list.
        assertEquals(Collections.singletonList(shown.size() - 1), inserted);
        assertEquals("still there?", shown.get(shown.size() - 1).getMessage());
        TestHost.waitFor("the receipt: seen", 20000, () -> receipted(second, 5));
    }

    /**
     * Typing "h" writes true at typing/<peer>/<me> and shows the send button. Clearing the field
     * removes that node and brings back the audio button. The peer's own typing node,
     * typing/<me>/<peer>, shows "typing…" in place of the presence text until it is removed.
     */
    @Test
    public void typingGoesOutAndThePeersTypingShowsInTheSubtitle() {
        setPresence(true, null);
        ChatActivity chat = openChat(newTalk(), true);
        TestHost.waitFor("the peer online", 20000, () -> chat.getLastSubTitle().equals("online"));
        TextView text = chat.findViewById(R.id.txtMsg);

        text.setText("h");
        TestHost.waitFor("typing/<peer>/<me>", 20000, () -> Boolean.TRUE.equals(read("typing/" + peer + "/" + me)));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btnSend).getVisibility());
        text.setText("");
        TestHost.waitFor("typing/<peer>/<me> removed", 20000, () -> read("typing/" + peer + "/" + me) == null);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btnAudioSend).getVisibility());

        TextView subtitle = chat.findViewById(R.id.topToolbarSubTitle);
        FirebaseDatabase.getInstance().getReference("typing/" + me + "/" + peer).setValue(true);
        TestHost.waitFor("typing shown", 20000, () -> subtitle.getText().toString().equals("typing…"));
        FirebaseDatabase.getInstance().getReference("typing/" + me + "/" + peer).removeValue();
        TestHost.waitFor("presence shown again", 20000, () -> subtitle.getText().toString().equals("online"));
    }

    /**
     * Each presence write replaces the one before. Times are formatted with the app's time format,
     * so the expected text follows the device's locale.
     */
    @Test
    public void subtitleShowsThePeersPresence() {
        ChatActivity chat = openChat(newTalk(), true);
        TextView subtitle = chat.findViewById(R.id.topToolbarSubTitle);

        setPresence(true, null);
        TestHost.waitFor("online", 20000, () -> subtitle.getText().toString().equals("online"));

        long now = System.currentTimeMillis();
        setPresence(false, now);
        String time = DateFormat.getTimeFormat(RuntimeEnvironment.getApplication()).format(new Date(now));
        TestHost.waitFor("today at", 20000, () -> subtitle.getText().toString().equals("last seen today at " + time));

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        setPresence(false, yesterday.getTimeInMillis());
        String then = DateFormat.getTimeFormat(RuntimeEnvironment.getApplication()).format(yesterday.getTime());
        TestHost.waitFor("yesterday at", 20000, () -> subtitle.getText().toString().equals("last seen yesterday at " + then));

        Calendar days = Calendar.getInstance();
        days.add(Calendar.DAY_OF_MONTH, -4);
        setPresence(false, days.getTimeInMillis());
        // Four days back shows a count of days, not a time.
        TestHost.waitFor("days ago", 20000, () -> subtitle.getText().toString().equals("last seen 4 days ago"));
    }

    /**
     * The emoji grid is searched for because it appears inside the panel only after the button is
     * pressed. Clicking the first emoji puts exactly that emoji into the empty field, which shows
     * the send button. Back closes only the panel, not the chat.
     */
    @Test
    public void emojiPanelOpensPutsTheEmojiInTheFieldAndClosesOnBack() {
        ChatActivity chat = openChat(newTalk(), true);
        View panel = chat.findViewById(R.id.emojicons);
        TextView text = chat.findViewById(R.id.txtMsg);

        chat.findViewById(R.id.emoji_btn).performClick();
        TestHost.waitFor("the emoji grid", 20000, () -> panel.getVisibility() == View.VISIBLE && grid(panel) != null && grid(panel).getChildCount() > 0);
        GridView grid = grid(panel);
        String emoji = ((Emojicon) grid.getAdapter().getItem(0)).getEmoji();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(emoji, text.getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btnSend).getVisibility());

        chat.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(chat.isFinishing());
    }

    /**
     * Storage permissions are granted so the choice that opens a document picker can go ahead.
     * Choice 2 stores "none" and clears the image. Choice 0 opens ACTION_OPEN_DOCUMENT, and the
     * picked file's URI string is stored and drawn.
     */
    @Test
    public void backgroundChoicesAreKeptAndDrawn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity chat = openChat(newTalk(), true);
        ImageView back = chat.findViewById(R.id.backImg);
        TestHost.waitFor("the default background", 20000, () -> back.getDrawable() != null);

        chooseBackground(chat, 2);
        assertEquals("none", ConfigController.getInstance().getConfig("bg"));
        assertNull(back.getDrawable());

        chooseBackground(chat, 0);
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // A real 8x8 PNG is written to disk, so the returned URI points to a bitmap that can be
        // decoded.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bg.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(file);
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        TestHost.waitFor("the picked background", 20000, () -> back.getDrawable() != null);
        assertEquals(uri.toString(), ConfigController.getInstance().getConfig("bg"));
    }

    /**
     * The talk is stored while the peer's nick is still Bia, and then the profile is renamed.
     * Opening a new chat must update both the existing local talk and talks/<me>/<peer> to Bea.
     */
    @Test
    public void aNewChatStoresThePeersRefreshedProfileInTheExistingTalk() {
        // the talk was stored while the peer was still "Bia"; since then the peer renamed
        TalkChat stored = newTalk();
        TalkDao.getInstance().insert(stored);
        setPeerNick("Bea");

        openChat(newTalk(), true);

        TestHost.waitFor("the talk renamed", 20000, () -> "Bea".equals(TalkDao.getInstance().get(peer).getNick()));
        assertEquals("Bea", ((Map<?, ?>) read("talks/" + me + "/" + peer)).get("nick"));
    }

    /**
     * A long press on the peer's row starts selection, and a tap on the own row adds it. Copy
     * joins the rows with CRLF, prefixes each with its sender in brackets, shows a toast with the
     * count and ends the selection mode. Deleting one selected row, once confirmed, leaves only
     * the other row on screen and in storage.
     */
    @Test
    public void selectedMessagesAreCopiedWithTheirSendersAndDeleted() throws Exception {
        peerSends("theirs", null);
        TestHost.waitFor("the talk", 20000, () -> TalkDao.getInstance().get(peer) != null);
        ChatActivity chat = openChat(TalkDao.getInstance().get(peer), false);
        send(chat, "mine");
        TestHost.waitFor("both rows", 20000, () -> rows(chat, R.id.message_text).size() == 2);

        longPress(chat, "theirs");
        tap(chat, "mine");
        actionMode(chat).getMenu().performIdentifierAction(R.id.copy, 0);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // Own messages carry the label Anonymous here, and the peer's carry the nick from its
        // profile.
        assertEquals("[Bia] : theirs\r\n[Anonymous] : mine", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("2 copied", ShadowToast.getTextOfLatestToast());
        assertFalse(ChatActivity.ON_ACTION_MODE);

        longPress(chat, "theirs");
        actionMode(chat).getMenu().performIdentifierAction(R.id.delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the row gone", 20000, () -> rows(chat, R.id.message_text).equals(Collections.singletonList("mine")));
        assertEquals(1, MessageController.getInstance().list(peer).size());
    }

    /**
     * Clearing removes every row and every stored message but keeps the talk, with no last
     * message.
     */
    @Test
    public void clearChatEmptiesTheHistoryAndKeepsTheTalk() {
        peerSends("to be cleared", null);
        TestHost.waitFor("the talk", 20000, () -> TalkDao.getInstance().get(peer) != null);
        ChatActivity chat = openChat(TalkDao.getInstance().get(peer), false);
        TestHost.waitFor("the row", 20000, () -> rows(chat, R.id.message_text).size() == 1);

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_clean));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestHost.waitFor("the rows gone", 20000, () -> chat.getList().getChildCount() == 0);
        assertTrue(MessageController.getInstance().list(peer).isEmpty());
        assertNull(TalkDao.getInstance().get(peer).getLastMessage());
    }

    /**
     * Deleting, once confirmed, finishes the chat and removes the local talk, its messages and the
     * talk's entry in the database.
     */
    @Test
    public void deleteChatRemovesTheTalkAndItsMessagesAndCloses() {
        peerSends("bye", null);
        TestHost.waitFor("the talk", 20000, () -> read("talks/" + me + "/" + peer) != null);
        ChatActivity chat = openChat(TalkDao.getInstance().get(peer), false);

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestHost.waitFor("the chat closed", 20000, chat::isFinishing);
        assertNull(TalkDao.getInstance().get(peer));
        assertTrue(MessageController.getInstance().list(peer).isEmpty());
        TestHost.waitFor("talks/<me>/<peer> removed", 20000, () -> read("talks/" + me + "/" + peer) == null);
    }

    /**
     * Two incoming messages give two unread. Opening the chat must reset the count to 0 and send a
     * receipt with status 5 for each message.
     */
    @Test
    public void openingAChatMarksItsMessagesRead() {
        String first = peerSends("one", null);
        String second = peerSends("two", null);
        TestHost.waitFor("two unread", 20000, () -> TalkDao.getInstance().get(peer) != null && TalkDao.getInstance().get(peer).getNews() == 2);

        openChat(TalkDao.getInstance().get(peer), false);

        TestHost.waitFor("the talk read", 20000, () -> TalkDao.getInstance().get(peer).getNews() == 0);
        TestHost.waitFor("the receipts: seen", 20000, () -> receipted(first, 5) && receipted(second, 5));
    }

    @Test
    public void aMessageIsFoundByItsSendTimeBehindOneStoredWithoutADate() {
        // The dated message is inserted first and the undated one second, both for this peer as
        // text.
        for (MessageChat m : Arrays.asList(message("dated", new Date(1500000000000L)), message("undated", null))) {
            m.setIdProfile(peer);
            m.setType(MessageType.TEXT);
            MessageDao.getInstance().insert(m);
        }
        assertEquals("dated", MessageDao.getInstance().getMessage(peer, 1500000000000L).getMessage());
    }

    /**
     * Input: a stale separator, a at 10h two days back, a load-more row, b at 11h the same day,
     * and c at 9h today. The output drops the stale separator and the load-more row and puts one
     * separator before each day: [day1, a, b, day2, c].
     */
    @Test
    public void divideMessageByDatePutsOneSeparatorBeforeEachDayAndDropsTheOldOnes() {
        Date day1 = at(-2, 10);
        Date day1Later = at(-2, 11);
        Date day2 = at(0, 9);
        List<MessageChat> in = new ArrayList<>();
        in.add(new MessageSeparator("stale", false));
        in.add(message("a", day1));
        in.add(new MessageLoadMore("", false));
        in.add(message("b", day1Later));
        in.add(message("c", day2));

        List<MessageChat> out = AppUtils.divideMessageByDate(in, false);
        assertEquals(Arrays.asList(dayLabel(day1), "a", "b", dayLabel(day2), "c"), texts(out));
        assertTrue(out.get(0) instanceof MessageSeparator && out.get(3) instanceof MessageSeparator);

        // Passing true puts a load-more row in front and leaves the rest the same as the first
        // output.
        List<MessageChat> again = AppUtils.divideMessageByDate(out, true);
        assertTrue(again.get(0) instanceof MessageLoadMore);
        assertEquals(texts(out), texts(again.subList(1, again.size())));
    }

    /**
     * A chat with one message gets a load-more row on top by hand. Clicking it must redraw the
     * list without that row, with one child laid out for each item.
     */
    @Test
    public void loadMoreOverASingleMessageRedrawsTheListWithoutItsRow() {
        peerSends("only", null);
        TestHost.waitFor("the talk", 20000, () -> TalkDao.getInstance().get(peer) != null);
        ChatActivity chat = openChat(TalkDao.getInstance().get(peer), false);
        TestHost.waitFor("the row", 20000, () -> rows(chat, R.id.message_text).size() == 1);
        RecyclerView list = chat.getList();
        chat.getAdapter().setMessages(AppUtils.divideMessageByDate(chat.getAdapter().getMessages(), true));
        chat.getAdapter().notifyDataSetChanged();
        // Waits for the adapter's first position to be laid out as the load-more row before
        // clicking it.
        TestHost.waitFor("the load-more row", 5000, () -> list.findViewHolderForAdapterPosition(0) instanceof MessageLoadMoreHolder);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestHost.waitFor("the list redrawn", 5000, () -> !(list.getChildViewHolder(list.getChildAt(0)) instanceof MessageLoadMoreHolder));
        assertEquals(chat.getAdapter().getItemCount(), list.getChildCount());
    }

    /** The other user's profile, as their app writes it. */
    private void setPeerNick(String nick) {
        UserDetail detail = new UserDetail();
        detail.nick = nick;
        detail.age = 25;
        detail.gender = "M";
        detail.imgProfile = "";
        detail.imgProfileThumb = "";
        detail.language = "English";
        detail.country = "US";
        // The whole profile is written as a map under user/<peer>/userDetail, and the app reads
        // the nick from there.
        FirebaseDatabase.getInstance().getReference("user/" + peer + "/userDetail").setValue(detail.toMap());
    }

    /** A message from the other user, as their app sends it; a null date is the server's time. */
    private String peerSends(String text, Long dateSent) {
        Message m = new Message(text, false);
        m.idProfile = peer;
        // The random idDeviceFrom is returned so receipted() can find the receipt for this exact
        // message.
        m.idDeviceFrom = AppUtils.defaultRandomString();
        HashMap<String, Object> map = m.toMap();
        if (dateSent != null) map.put("dateSent", dateSent);
        // push() adds a new child under messages/<me>, the inbox this app reads.
        FirebaseDatabase.getInstance().getReference("messages/" + me).push().setValue(map);
        return m.idDeviceFrom;
    }

    /** The other user's presence, as their app writes it; lastUpdate null is the server's time. */
    private void setPresence(boolean online, Long lastUpdate) {
        // The presence map is written under presence/<peer>, which the chat's subtitle follows.
        HashMap<String, Object> map = new Presence(online).toMap();
        if (lastUpdate != null) map.put("lastUpdate", lastUpdate);
        FirebaseDatabase.getInstance().getReference("presence/" + peer).setValue(map);
    }

    /** The talk as a search result hands it to the chat. */
    private TalkChat newTalk() {
        // Carries the same fields a search result hands to the chat, with the peer's nick Bia.
        TalkChat t = new TalkChat();
        t.setIdProfile(peer);
        t.setNick("Bia");
        t.setAge(25);
        t.setGender("M");
        t.setImageProfile("");
        t.setImageProfileThumb("");
        t.setStatus(StatusType.SENT);
        t.setLastUpdate(System.currentTimeMillis());
        return t;
    }

    /** Leaves the main screen for the chat, as a tap does, and waits until its history is loaded. */
    private ChatActivity openChat(TalkChat talk, boolean nova) {
        // The main screen is paused first, as it would be when a tap leaves it for the chat.
        main.pause();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("conversa", talk);
        intent.putExtra("nova", nova);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        TestHost.waitFor("the history loaded", 20000, () -> listening(chat));
        return chat;
    }

    /** True once the chat's load() has put its listener on MessageController (its last steps follow at once). */
    private static boolean listening(ChatActivity chat) throws Exception {
        // Reads MessageController's private listeners set by reflection. Finding this chat's
        // listener in it shows the history load has run.
        Field field = MessageController.class.getDeclaredField("listeners");
        field.setAccessible(true);
        Set<?> listeners = (Set<?>) field.get(MessageController.getInstance());
        // Holds the set's own lock while reading, so the read does not overlap another thread that
        // changes the set while holding that lock.
        synchronized (listeners) {
            return listeners.contains(chat.messageListener);
        }
    }

    private void send(ChatActivity chat, String text) {
        ((TextView) chat.findViewById(R.id.txtMsg)).setText(text);
        chat.findViewById(R.id.btnSend).performClick();
    }

    /**
     * Returns null until the stored list has a message at that index, so waits can poll it.
     */
    private StatusType status(int index) {
        List<MessageChat> list = MessageController.getInstance().list(peer);
        return list.size() > index ? list.get(index).getStatus() : null;
    }

    /** The entries queued under notification/ for this recipient. */
    private static int notificationsFor(String id) {
        // Counts the children of notification whose idProfile is the given id. A missing node
        // counts as 0.
        Map<?, ?> all = (Map<?, ?>) read("notification");
        int count = 0;
        if (all != null) {
            for (Object value : all.values()) {
                if (id.equals(((Map<?, ?>) value).get("idProfile"))) count++;
            }
        }
        return count;
    }

    /** True once the app has written back to the other user a receipt with this status for that message. */
    private boolean receipted(String idDeviceFrom, long status) {
        // Receipts are written into the peer's inbox as copies of the message: same idDeviceFrom,
        // isMine true, and the status to check. Firebase reads whole numbers back as Long, so the
        // status is boxed as a Long for the comparison.
        Map<?, ?> all = (Map<?, ?>) read("messages/" + peer);
        if (all == null) return false;
        for (Object value : all.values()) {
            Map<?, ?> m = (Map<?, ?>) value;
            if (idDeviceFrom.equals(m.get("idDeviceFrom")) && Boolean.TRUE.equals(m.get("isMine"))
                    && Long.valueOf(status).equals(m.get("status"))) return true;
        }
        return false;
    }

    /** The texts of the views with this id in the chat's rows, top to bottom. */
    private static List<String> rows(ChatActivity chat, int id) {
        // Only children that are laid out are read, so rows scrolled out of view are not included.
        List<String> texts = new ArrayList<>();
        RecyclerView list = chat.getList();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null) texts.add(view.getText().toString());
        }
        return texts;
    }

    /** Presses a row long enough to start the selection mode on it. */
    private static void longPress(ChatActivity chat, String text) {
        View row = row(chat, text);
        // DOWN and UP share one down time. Between them the test waits for the selection mode, so
        // the long-press delay passes while the finger is still down.
        long down = SystemClock.uptimeMillis();
        touch(chat, row, down, MotionEvent.ACTION_DOWN);
        TestHost.waitFor("the selection mode", 20000, () -> ChatActivity.ON_ACTION_MODE);
        touch(chat, row, down, MotionEvent.ACTION_UP);
    }

    private static void tap(ChatActivity chat, String text) {
        // The selection count is read before the tap. Any change after it shows the tap was
        // handled, whether it selected or unselected the row.
        int before = chat.getAdapter().getSelectedItemCount();
        View row = row(chat, text);
        long down = SystemClock.uptimeMillis();
        touch(chat, row, down, MotionEvent.ACTION_DOWN);
        touch(chat, row, down, MotionEvent.ACTION_UP);
        TestHost.waitFor("the tap", 20000, () -> chat.getAdapter().getSelectedItemCount() != before);
    }

    /**
     * Aims at the row's centre in the list's coordinates, since getX and getY are relative to the
     * list. The event is recycled after dispatch.
     */
    private static void touch(ChatActivity chat, View row, long down, int action) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                row.getX() + row.getWidth() / 2f, row.getY() + row.getHeight() / 2f, 0);
        chat.getList().dispatchTouchEvent(event);
        event.recycle();
    }

    private static View row(ChatActivity chat, String text) {
        RecyclerView list = chat.getList();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.message_text);
            // Matches the whole text of a laid-out row, and the first match wins. If no row
            // matches, an AssertionError is thrown.
            if (view != null && view.getText().toString().equals(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    private static ActionMode actionMode(ChatActivity chat) throws Exception {
        // Reads the chat's private actionMode field by reflection, so the selection menu's actions
        // can be run directly.
        Field field = ChatActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(chat);
    }

    private static Date at(int days, int hour) {
        // Moves the date by the given number of days and sets the hour. Minutes and seconds stay
        // as they are now.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        return c.getTime();
    }

    private static MessageChat message(String text, Date date) {
        MessageChat m = new MessageChat(text, false);
        m.setDateSent(date);
        return m;
    }

    private static List<String> texts(List<MessageChat> messages) {
        List<String> texts = new ArrayList<>();
        for (MessageChat m : messages) texts.add(m.getMessage());
        return texts;
    }

    private static String dayLabel(Date date) {
        // Uses the same date format as the chat's day separators, so the expected labels match
        // them.
        return DateFormat.getDateFormat(RuntimeEnvironment.getApplication()).format(date);
    }

    /**
     * Searches depth first. A GridView counts only when its adapter has items, so a grid that is
     * still empty is passed over and the wait polls again.
     */
    private static GridView grid(View view) {
        if (view instanceof GridView && ((GridView) view).getAdapter() != null && ((GridView) view).getAdapter().getCount() > 0) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = grid(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void chooseBackground(ChatActivity chat, int which) {
        // Opens the background menu, clicks the choice at that position in the dialog's list, and
        // pumps briefly so the click's work can run.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_bg));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, which, which);
        TestHost.pump(100);
    }
}
