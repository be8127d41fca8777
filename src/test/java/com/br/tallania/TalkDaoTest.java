/*
 * Tests the local store directly, with no broker and no screens: TalkDao's insert and its paged
 * loads of the talk list and the favorites, MessageDao's lookup by send time, and BaseDao's
 * upgrade of a version 11 database. Each test starts from TestHost.reset().
 */
package com.br.tallania;

import android.database.sqlite.SQLiteDatabase;

import com.br.tallania.dao.BaseDao;
import com.br.tallania.dao.MessageDao;
import com.br.tallania.dao.TalkDao;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;
import com.pelnono.chat.app.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The talk list's paging: each load returns the next talks not handed out yet, newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkDaoTest {

    /**
     * Runs before each test, so the tables and the talk list's paging start empty.
     */
    @Before
    public void freshInstall() throws Exception {
        TestHost.reset();
    }

    @Test
    public void insertSetsTheIdAndTheLoadsPageThroughTheTalksOnce() {
        TalkDao dao = TalkDao.getInstance();
        Set<Long> ids = new HashSet<>();
        // lastUpdate sets the order, newest first: b (5), d (4), c (3), e (2), a (1). b and d are
        // favorites.
        for (TalkChat talk : Arrays.asList(talk("a", 1, false), talk("b", 5, true), talk("c", 3, false), talk("d", 4, true), talk("e", 2, false))) {
            long id = dao.insert(talk);
            assertEquals(id, talk.getId());
            // HashSet.add returns false for an id it already holds, so this checks that every id
            // is positive and unique.
            assertTrue(id > 0 && ids.add(id));
        }

        // inserted talks are already in the list (TalkAddedEvent put them there)
        assertEquals(Collections.emptyList(), ids(dao.loadCache(10)));

        // a new list (the main screen's start) pages through the rows, newest first
        dao.clean();
        // Pages of two continue after the talks already handed out: b,d, then c,e, then a, then an
        // empty page once every row has been given.
        assertEquals(Arrays.asList("b", "d"), ids(dao.loadCache(2)));
        assertEquals(Arrays.asList("c", "e"), ids(dao.loadCache(2)));
        assertEquals(Arrays.asList("a"), ids(dao.loadCache(2)));
        assertEquals(Collections.emptyList(), ids(dao.loadCache(2)));

        // Favorites page separately, newest first, starting with b. After a is made a favorite,
        // the next page holds d and the one after is empty, so a does not appear in these later
        // pages.
        assertEquals(Arrays.asList("b"), ids(dao.loadCacheFavorites(1)));
        dao.updateFavorite("a", true);
        assertEquals(Arrays.asList("d"), ids(dao.loadCacheFavorites(1)));
        assertEquals(Collections.emptyList(), ids(dao.loadCacheFavorites(1)));
    }

    @Test
    public void getMessageByDateSkipsAMessageStoredWithoutADate() {
        // The dated message is stored first and the undated one second. The lookup at 1000 must
        // return the dated message and must not fail on the row with no date.
        MessageDao dao = MessageDao.getInstance();
        dao.insert(message("p", new Date(1000)));
        dao.insert(message("p", null));
        assertEquals(1000, dao.getMessage("p", 1000).getDateSent().getTime());
    }

    @Test
    public void anUpgradeOverATableThatIsAlreadyThereCreatesTheOtherAndRecordsTheNewVersion() {
        // a version 11 database that already holds the first table the upgrade creates
        BaseDao.getInstance().close();
        // With the helper closed, the file is deleted and rebuilt by hand, so the next
        // getWritableDatabase opens it fresh at version 11.
        File file = RuntimeEnvironment.getApplication().getDatabasePath(BaseDao.DATABASE_NAME);
        SQLiteDatabase.deleteDatabase(file);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Creates the table the upgrade would create first, with only two columns.
        old.execSQL("CREATE TABLE " + BaseDao.BLOCKED_TABLE_NAME + " (id integer primary key, profile text)");
        old.setVersion(11);
        old.close();

        // Opening through BaseDao runs the upgrade from 11 to 12.
        SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
        assertEquals(12, db.getVersion());
        // This insert succeeds only if the subscribe table exists, which shows the upgrade went
        // past the table that was already there.
        db.execSQL("INSERT INTO " + BaseDao.SUBSCRIBE_TABLE_NAME + " (" + BaseDao.SUBSCRIBE_COLUMN_TOPIC + ") VALUES (?)",
                new Object[]{"message/me"});
    }

    private static MessageChat message(String idProfile, Date dateSent) {
        MessageChat m = new MessageChat("hi", false);
        m.setType(MessageType.TEXT);
        m.setStatus(StatusType.SENT);
        m.setIdProfile(idProfile);
        m.setDateSent(dateSent);
        return m;
    }

    /**
     * The nick is set to the profile id, and ids() reads the profile id back, so assertions read
     * as letters.
     */
    private static TalkChat talk(String idProfile, long lastUpdate, boolean favorite) {
        TalkChat talk = new TalkChat();
        talk.setIdProfile(idProfile);
        talk.setNick(idProfile);
        talk.setLastUpdate(lastUpdate);
        talk.setFavorite(favorite);
        return talk;
    }

    private static List<String> ids(List<TalkChat> talks) {
        List<String> ids = new ArrayList<>();
        for (TalkChat talk : talks) ids.add(talk.getIdProfile());
        return ids;
    }
}
