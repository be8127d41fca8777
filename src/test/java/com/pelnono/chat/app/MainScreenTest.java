/*
 * Drives the main screen and its local talk store end to end against the in-process database,
 * storage and activity runner. Other users are simulated by writing a profile under
 * user/<id>/userDetail (peer) and pushing messages to messages/<to> (send). The tests then poll
 * with TestHost.waitFor until the list, the database paths and TalkDao reflect those writes.
 * Drawer checks go through loaded or settle so the slide has finished. The paging test uses
 * TalkDao alone, without an activity.
 */
package com.pelnono.chat.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.pelnono.chat.app.controller.TalkController;
import com.pelnono.chat.app.dao.ConfigDao;
import com.pelnono.chat.app.dao.TalkDao;
import com.pelnono.chat.app.entity.TalkChat;
import com.pelnono.chat.app.entity.firebase.Message;
import com.pelnono.chat.app.entity.firebase.UserDetail;
import com.pelnono.chat.app.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends FirebaseTest {

    @Test
    public void drawerOpensOnTheFirstRunOnlyAndBackClosesItWithoutLeaving() throws Exception {
        // The first start must open the drawer and record firstRun in the config store.
        ActivityController<MainActivity> first = startMain();
        DrawerLayout drawer = loaded(first.get());
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(ConfigDao.getInstance().exist("firstRun"));

        // back closes the open drawer and leaves the screen running
        first.get().onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
        assertFalse(first.get().isFinishing());
        // The first screen is torn down before a second start over the same stored state, since
        // TestHost.reset runs only before each test.
        first.pause().stop().destroy();

        // firstRun now exists, so the second start leaves the drawer closed.
        assertFalse(loaded(startMain().get()).isDrawerVisible(GravityCompat.START));
    }

    @Test
    public void anotherUsersMessagesMakeAndUpdateTheTalkRowAndDeleteRemovesIt() throws Exception {
        final MainActivity main = startMain().get();
        final ListView list = (ListView) main.findViewById(R.id.listViewChat);
        String me = AppUtils.getDeviceId();
        // An empty image means the peer has no picture.
        String peer = peer("Ana", 27, "M", "");

        // A message from the peer to this device must create a talk row and the talks/<me>/<peer>
        // entry.
        send(peer, me, "hi");
        TestHost.waitFor("Ana's talk row", 20000, () -> TestHost.screenTexts(main).contains("Ana"));
        assertTrue(TestHost.screenTexts(main).contains("hi"));
        assertNotNull(read("talks/" + me + "/" + peer));

        send(peer, me, "again");
        TestHost.waitFor("the row updated", 20000, () -> TestHost.screenTexts(main).contains("again"));
        // The second message must update the existing row rather than add one: the text 2 appears
        // and the adapter still holds one talk.
        assertTrue(TestHost.screenTexts(main).contains("2"));
        assertEquals(1, main.getAdapter().getCount());

        // Checking a row starts the list's multi-choice action mode, which the framework keeps in
        // the private field mChoiceActionMode. It is read by reflection so the delete menu item
        // can be fired as a tap would.
        list.setItemChecked(0, true);
        Field field = AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(list);
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        // Delete asks for confirmation first, and nothing is removed until the positive button is
        // clicked.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the empty list", 20000, () -> main.findViewById(R.id.noChats).getVisibility() == View.VISIBLE);
        // Deletion must clear the talk from the adapter, from talks/<me>/<peer> and from TalkDao,
        // then toast the count removed.
        assertEquals(0, main.getAdapter().getCount());
        assertNull(read("talks/" + me + "/" + peer));
        assertNull(TalkDao.getInstance().get(peer));
        assertEquals("1 deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void avatarOpensTheProfileDialogAndItsPictureTheImageViewer() throws Exception {
        MainActivity main = startMain().get();
        // The path is relative to the module directory, the working directory of the unit tests.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/default_avatar.png"));
        // A random file name keeps each upload apart from earlier ones in the shared storage.
        final UploadTask upload = FirebaseStorage.getInstance().getReference().child("profile/bia/" + UUID.randomUUID() + ".jpeg").putBytes(png, null);
        TestHost.waitFor("the picture uploaded", 5000, upload::isComplete);
        String url = upload.getResult().getDownloadUrl().toString();
        // The download URL becomes both the peer's picture and its thumbnail.
        String peer = peer("Bia", 31, "M", url);
        send(peer, AppUtils.getDeviceId(), "hello");
        final ListView list = (ListView) main.findViewById(R.id.listViewChat);
        // Requires exactly one child row so that getChildAt(0) below is Bia's row.
        TestHost.waitFor("Bia's talk row", 20000, () -> list.getChildCount() == 1 && TestHost.screenTexts(main).contains("Bia"));

        list.getChildAt(0).findViewById(R.id.roundedImageView).performClick();
        Dialog profile = ShadowDialog.getLatestDialog();
        assertTrue(profile.isShowing());
        // The dialog title joins nick and age: Bia and 31 give "Bia, 31".
        assertEquals("Bia, 31", ((TextView) profile.findViewById(R.id.valueApelido)).getText().toString());

        // Tapping the dialog's picture must start the image viewer with the picture URL in the
        // file extra.
        profile.findViewById(R.id.valueImgChange).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleTouchImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(url, viewer.getStringExtra("file"));

        // Robolectric records started intents without launching them, so the viewer is built here
        // from the captured intent.
        final SingleTouchImageViewActivity image = Robolectric.buildActivity(SingleTouchImageViewActivity.class, viewer).setup().get();
        // Loading becomes GONE once the picture has loaded, and then the image view must be
        // visible.
        TestHost.waitFor("the picture shown", 20000, () -> image.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, image.findViewById(R.id.img).getVisibility());
    }

    @Test
    public void talkDaoPagesTheRowsNotYetHandedOutAndInsertSetsTheId() throws Exception {
        TalkDao dao = TalkDao.getInstance();
        long[] ids = new long[3];
        for (int i = 0; i < 3; i++) {
            TalkChat t = new TalkChat();
            t.setIdProfile("p" + i);
            t.setNick("n" + i);
            t.setGender("H");
            // lastUpdate 1000, 1001 and 1002 set the order the pages are expected in.
            t.setLastUpdate(1000 + i);
            ids[i] = dao.insert(t);
            assertTrue(ids[i] > 0);
            assertEquals(ids[i], t.getId());
        }
        // Rows inserted through the dao already count as handed out, so the first page is empty.
        assertTrue(dao.loadCache(2).isEmpty());

        // clean() makes all three rows available again.
        dao.clean();
        List<TalkChat> page = dao.loadCache(2);
        // Pages come newest lastUpdate first: p2 (1002) and p1 (1001), then the leftover p0, then
        // nothing.
        assertEquals(2, page.size());
        assertEquals("p2", page.get(0).getIdProfile());
        assertEquals(ids[2], page.get(0).getId());
        assertEquals("p1", page.get(1).getIdProfile());
        page = dao.loadCache(2);
        assertEquals(1, page.size());
        assertEquals("p0", page.get(0).getIdProfile());
        assertTrue(dao.loadCache(2).isEmpty());
    }

    @Test
    public void aTalkAddedInTheBackgroundReachesTheListViewWithItsNotification() throws Exception {
        MainActivity main = startMain().get();
        loaded(main);
        ListView list = (ListView) main.findViewById(R.id.listViewChat);
        TalkChat talk = new TalkChat();
        talk.setIdProfile(peer("Cid", 40, "H", ""));
        talk.setNick("Cid");
        talk.setGender("H");
        talk.setLastUpdate(System.currentTimeMillis());

        // The talk is inserted through the controller rather than the screen, so it reaches the
        // adapter from the background.
        TalkController.getInstance().insert(talk);
        // Polls for at most 500 × 10 ms = 5 s until the adapter has the talk.
        for (int i = 0; i < 500 && main.getAdapter().getTalks().isEmpty(); i++) Thread.sleep(10);
        assertEquals(1, main.getAdapter().getTalks().size());
        // the list view throws on a layout while its count and its adapter's differ
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // The row's text must then reach the screen, still as a single row.
        TestHost.waitFor("Cid's row", 20000, () -> TestHost.screenTexts(main).contains("Cid"));
        assertEquals(1, list.getAdapter().getCount());
    }

    /** Waits until the main screen has loaded the user (the search button shows), then runs the drawer's animation. */
    private static DrawerLayout loaded(final MainActivity main) {
        // The search button becomes visible only once the user is loaded.
        TestHost.waitFor("the main screen loaded", 20000, () -> main.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        settle(drawer);
        return drawer;
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped here as drawing would (computeScroll). */
    private static void settle(DrawerLayout drawer) {
        // Forty rounds, each pumping TestHost with 20 and then letting the drawer advance its
        // scroller.
        for (int i = 0; i < 40; i++) {
            TestHost.pump(20);
            drawer.computeScroll();
        }
    }

    /** Another user's profile, as its app writes it under user/<id>/userDetail. */
    private static String peer(String nick, int age, String gender, String image) {
        // A random id keeps every peer distinct from the others and from this device's own user.
        String id = UUID.randomUUID().toString();
        UserDetail detail = new UserDetail();
        detail.nick = nick;
        detail.age = age;
        detail.gender = gender;
        detail.imgProfile = image;
        // The thumbnail uses the same URL as the full picture.
        detail.imgProfileThumb = image;
        FirebaseDatabase.getInstance().getReference("user").child(id).child("userDetail").setValue(detail.toMap());
        return id;
    }

    /** A text message from one user to another, as the sender's app pushes it to messages/<to>. */
    private static void send(String from, String to, String text) {
        Message m = new Message(text, false);
        // The sender's profile id is what the receiver's talk row is keyed by, as in
        // talks/<me>/<peer>.
        m.idProfile = from;
        // A random device id keeps the message from looking as though it came from this device.
        m.idDeviceFrom = UUID.randomUUID().toString();
        // push() creates a new child key for each message, so repeated sends add messages instead
        // of overwriting them.
        FirebaseDatabase.getInstance().getReference("messages").child(to).push().setValue(m.toMap());
    }
}
