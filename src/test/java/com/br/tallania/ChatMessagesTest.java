/*
 * Checks, under Robolectric, that messages are grouped under one separator per calendar day. It
 * also checks that the receive path drops duplicates and blocked senders, that stale stored
 * subscriptions are pruned on connect, and that the load-more row reloads the list. Messages
 * arrive through a Peer that sends to the app as another user would. The helpers read results back
 * through MessageController and the receipts the peer receives.
 */
package com.br.tallania;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.br.tallania.controller.BlockProfileController;
import com.br.tallania.controller.MessageController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;
import com.br.tallania.dao.BaseDao;
import com.br.tallania.dao.SubscribeDao;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.MessageLoadMore;
import com.br.tallania.entity.MessageSeparator;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.util.AppUtils;
import com.br.tallania.widget.adapter.MessageLoadMoreHolder;
import com.google.gson.JsonParser;
import com.pelnono.chat.app.TestHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the chat's messages rest on: grouping by day, and the receive path's branches.
 */
public class ChatMessagesTest extends ProgramTest {

    @Test
    public void divideMessageByDatePutsADaysLabelBeforeEachNewDayAndDropsOldSeparators() {
        // These two are two minutes apart across midnight, so they must fall under different
        // separators. earlyTuesday and lateTuesday are 23 hours apart on one day and must share a
        // separator, which shows the split is by calendar day, not elapsed time.
        Date lateMonday = date(2, 23, 59);
        Date earlyTuesday = date(3, 0, 1);
        Date lateTuesday = date(3, 23, 0);
        MessageChat a = text("a", lateMonday);
        MessageChat b = text("b", earlyTuesday);
        MessageChat c = text("c", lateTuesday);

        // The input starts with a stale separator and has a load-more row in the middle. Neither
        // may survive, and with loadMore false no load-more row is added at the top.
        List<MessageChat> divided = AppUtils.divideMessageByDate(new ArrayList<>(Arrays.asList(
                new MessageSeparator("stale", false), a, new MessageLoadMore("", false), b, c)), false);
        assertEquals(Arrays.asList("[" + day(lateMonday) + "]", "a", "[" + day(earlyTuesday) + "]", "b", "c"), labels(divided));
        // Index 2 is the second separator; it must carry the date of the first message of its day,
        // not only a label.
        assertEquals(earlyTuesday, divided.get(2).getDateSent());

        // dividing again, as the chat does for each new message, keeps one separator per day
        MessageChat d = text("d", date(4, 12, 0));
        divided.add(d);
        assertEquals(Arrays.asList("[" + day(lateMonday) + "]", "a", "[" + day(earlyTuesday) + "]", "b", "c", "[" + day(d.getDateSent()) + "]", "d"),
                labels(AppUtils.divideMessageByDate(divided, false)));
    }

    @Test
    public void aDuplicateOrAMessageFromABlockedProfileIsDroppedWithoutAReceipt() throws Exception {
        startMain();
        Peer bob = new Peer("Bob", 30, "M");
        Peer eve = new Peer("Eve", 25, "M");
        TalkChat blocked = new TalkChat();
        blocked.setIdProfile(eve.id);
        BlockProfileController.getInstance().add(blocked);

        say(eve, 1, "spam");
        say(bob, 1, "one");
        // The same id arrives twice: only one row may be stored and only one receipt returned for
        // it.
        say(bob, 1, "one");
        say(bob, 2, "two");
        TestHost.waitFor("bob's messages", 20000, () -> texts(bob).contains("two"));
        assertEquals(Arrays.asList("one", "two"), texts(bob));
        // Receipts are read in arrival order, so seeing 2 right after 1 proves the duplicate sent
        // no second receipt carrying id 1.
        assertEquals(1, receipt(bob));
        assertEquals(2, receipt(bob));
        // eve's message came first: it was neither stored nor opened a talk
        assertTrue(texts(eve).isEmpty());
        assertFalse(TalkController.getInstance().talkingTo(eve.id));

        // unblocked, her next message is the first one acknowledged
        BlockProfileController.getInstance().remove(eve.id);
        say(eve, 2, "hello");
        TestHost.waitFor("eve's message", 20000, () -> texts(eve).contains("hello"));
        // Her first receipt is for id 2, which also shows that id 1, sent while blocked, was never
        // acknowledged.
        assertEquals(2, receipt(eve));
        bob.close();
        eve.close();
    }

    @Test
    public void subscribeDaoDropsAStoredDetailTopicWithoutATalkWhileConnected() throws Exception {
        // left by an earlier run: the detail topic of a profile whose talk is gone
        ContentValues row = new ContentValues();
        // Written straight into the table before the app starts, so SubscribeDao first meets this
        // row while loading.
        row.put(BaseDao.SUBSCRIBE_COLUMN_TOPIC, "profile/detail/gone");
        row.put(BaseDao.SUBSCRIBE_COLUMN_LAST_UPDATE, System.currentTimeMillis());
        BaseDao.getInstance().getWritableDatabase().insert(BaseDao.SUBSCRIBE_TABLE_NAME, null, row);

        // connecting subscribes the app's own topics, which loads SubscribeDao
        startMain();
        String me = UserController.getInstance().getUser().id;
        assertTrue(SubscribeDao.getInstance().list().contains("message/" + me));
        assertFalse(SubscribeDao.getInstance().list().contains("profile/detail/gone"));
        try (Cursor stored = BaseDao.getInstance().getWritableDatabase().query(BaseDao.SUBSCRIBE_TABLE_NAME, null,
                BaseDao.SUBSCRIBE_COLUMN_TOPIC + " = ?", new String[]{"profile/detail/gone"}, null, null, null)) {
            assertEquals(0, stored.getCount());
        }
        // Loading the table during connect must not recurse: no logged throwable may be a
        // StackOverflowError.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag + ": " + item.throwable, item.throwable instanceof StackOverflowError);
        }
    }

    @Test
    public void tappingLoadMoreAboveTheOnlyMessageListsTheTalkAndRefreshesTheRows() throws Exception {
        startMain();
        Peer bob = new Peer("Bob", 30, "M");
        say(bob, 1, "one");
        TestHost.waitFor("bob's message", 20000, () -> texts(bob).contains("one"));
        ChatActivity chat = openChat(bob);
        TestHost.waitFor("the message listed", 20000, () -> labels(chat.getAdapter().getMessages()).contains("one"));

        // Re-divides the listed rows with loadMore true, which puts a load-more row at position 0
        // above the only message.
        chat.getAdapter().setMessages(AppUtils.divideMessageByDate(chat.getAdapter().getMessages(), true));
        chat.getAdapter().notifyDataSetChanged();
        // Lets the list bind the new rows so that position 0 has a view holder to click.
        TestHost.pump(200);
        chat.getList().findViewHolderForAdapterPosition(0).itemView.performClick();
        TestHost.pump(200);
        // After the tap the list must have been refilled: its first row holds the message, and
        // position 0 no longer binds a load-more holder.
        assertEquals("one", chat.getAdapter().getMessages().get(0).getMessage());
        assertFalse(chat.getList().findViewHolderForAdapterPosition(0) instanceof MessageLoadMoreHolder);
        bob.close();
    }

    /**
     * Uses the same number as the message id and as idDeviceFrom, and addresses the message to the
     * app's user.
     */
    private static void say(Peer peer, long id, String text) throws Exception {
        MessageChat m = text(text, new Date());
        m.setId(id);
        m.setIdDeviceFrom(id);
        m.setIdProfile(UserController.getInstance().getUser().id);
        m.setIdProfileFrom(peer.id);
        peer.sendTo(UserController.getInstance().getUser().id, "message", m);
    }

    /** The id of the next receipt the app sends back to the peer. */
    private static long receipt(Peer peer) throws Exception {
        // Each call consumes one message, so consecutive calls see receipts in the order they
        // arrived.
        return new JsonParser().parse(peer.await("message")).getAsJsonObject().get("id").getAsLong();
    }

    private static List<String> texts(Peer peer) {
        List<String> texts = new ArrayList<>();
        // Reads what the app stored for its talk with the peer, in the order
        // MessageController.list returns.
        for (MessageChat m : MessageController.getInstance().list(peer.id)) texts.add(m.getMessage());
        return texts;
    }

    private static MessageChat text(String text, Date date) {
        MessageChat m = new MessageChat(text, false);
        m.setType(MessageType.TEXT);
        m.setDateSent(date);
        return m;
    }

    private static List<String> labels(List<MessageChat> messages) {
        List<String> labels = new ArrayList<>();
        // Separators are wrapped in brackets so a day label can never be mistaken for a message
        // text.
        for (MessageChat m : messages) labels.add(m instanceof MessageSeparator ? "[" + m.getMessage() + "]" : m.getMessage());
        return labels;
    }

    private static String day(Date date) {
        return DateFormat.getDateFormat(RuntimeEnvironment.getApplication()).format(date);
    }

    /** A time in March 2026 on the given day, local time. */
    private static Date date(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so equal arguments give equal Dates and the
        // getDateSent comparison holds exactly.
        calendar.clear();
        calendar.set(2026, Calendar.MARCH, day, hour, minute);
        return calendar.getTime();
    }
}
