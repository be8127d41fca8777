package com.pelnono.chat.app.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.pelnono.chat.app.entity.MessageChat;
import com.pelnono.chat.app.entity.TalkChat;
import com.pelnono.chat.app.entity.UnreadCount;
import com.pelnono.chat.app.entity.type.StatusType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Talks live in the conversa table. The cache holds the talks handed out so far, keyed by the
 * other profile's id: the pages loadCache returned and the talks inserted since. Writes go to
 * SQLite and to the cached object, if there is one.
 */
public class TalkDao {

    private static TalkDao instance = null;

    private ConcurrentHashMap<String, TalkChat> cache = new ConcurrentHashMap<>();

    private TalkDao() {
    }

    public synchronized static TalkDao getInstance() {
        if (instance == null)
            instance = new TalkDao();
        return instance;
    }

    /**
     * Most recent first, the order loadCache pages in.
     */
    public static void sortTalks(List<TalkChat> talks) {
        Collections.sort(talks, new Comparator<TalkChat>() {
            @Override
            public int compare(TalkChat t1, TalkChat t2) {
                return Long.compare(t2.getLastUpdate(), t1.getLastUpdate());
            }
        });
    }

    /**
     * Forgets the talks handed out to an earlier main screen, so a new one pages from the first row
     * again.
     */
    public void clean() {
        cache.clear();
    }

    /**
     * Returns the next limit rows, most recent first, that are not in the cache yet, and caches
     * them. Returns an empty list once every row is cached.
     */
    public synchronized List<TalkChat> loadCache(int limit) {
        List<TalkChat> list = new ArrayList<>();
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            Cursor res = db.query(BaseDao.TALK_TABLE_NAME, null, null, null, null, null,
                    BaseDao.TALK_COLUMN_LAST_UPDATE + " DESC");
            while (list.size() < limit && res.moveToNext()) {
                if (!cache.containsKey(res.getString(res.getColumnIndex(BaseDao.TALK_COLUMN_ID_PROFILE)))) {
                    TalkChat t = parseFromCursor(db, res);
                    cache.put(t.getIdProfile(), t);
                    list.add(t);
                }
            }
            res.close();
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.TALK_TABLE_NAME, t.getMessage(), t);
        }
        return list;
    }

    public List<TalkChat> cache() {
        return new ArrayList<>(cache.values());
    }

    /**
     * The cached talk, else the row read from the database (not cached, so loadCache still hands it
     * out in its turn), else null.
     */
    public TalkChat get(String idProfile) {
        TalkChat talk = cache.get(idProfile);
        if (talk == null) {
            try {
                SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
                Cursor res = db.query(BaseDao.TALK_TABLE_NAME, null, BaseDao.TALK_COLUMN_ID_PROFILE + " = ?",
                        new String[]{idProfile}, null, null, null);
                if (res.moveToNext()) {
                    talk = parseFromCursor(db, res);
                }
                res.close();
            } catch (Throwable t) {
                FirebaseCrash.report(t);
                Log.e(BaseDao.TALK_TABLE_NAME, t.getMessage(), t);
            }
        }
        return talk;
    }

    /**
     * Sets the new row id on the talk, caches it and returns the id; 0 when the insert fails.
     */
    public long insert(TalkChat t) {
        long id = 0;
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            ContentValues cv = detail(t);
            cv.put(BaseDao.TALK_COLUMN_ID_PROFILE, t.getIdProfile());
            cv.put(BaseDao.TALK_COLUMN_LAST_UPDATE, t.getLastUpdate());
            cv.put(BaseDao.TALK_COLUMN_FAVORITE, 0);
            cv.put(BaseDao.TALK_COLUMN_LAST_MESSAGE_ID, t.getLastMessageId());
            if (t.getStatus() != null) {
                cv.put(BaseDao.TALK_COLUMN_STATUS, t.getStatus().getValue());
            }
            cv.put(BaseDao.TALK_COLUMN_BLOCKED, t.isBlocked() ? 1 : 0);
            cv.put(BaseDao.TALK_COLUMN_UNREAD, t.getNews());
            id = db.insert(BaseDao.TALK_TABLE_NAME, null, cv);
            if (id > 0) {
                t.setId(id);
                cache.put(t.getIdProfile(), t);
            } else {
                id = 0;
            }
        } catch (Throwable e) {
            FirebaseCrash.report(e);
            Log.e(BaseDao.TALK_TABLE_NAME, e.getMessage(), e);
        }
        return id;
    }

    /**
     * Writes nick, age, gender and images, and copies them onto the cached talk.
     */
    public void updateDetail(TalkChat t) {
        update(t.getIdProfile(), detail(t));
        TalkChat cached = cache.get(t.getIdProfile());
        if (cached != null && cached != t) {
            cached.setNick(t.getNick());
            cached.setAge(t.getAge());
            cached.setGender(t.getGender());
            cached.setImageProfile(t.getImageProfile());
            cached.setImageProfileThumb(t.getImageProfileThumb());
        }
    }

    public void modifyStatus(String idProfile, StatusType status) {
        ContentValues cv = new ContentValues();
        cv.put(BaseDao.TALK_COLUMN_STATUS, status.getValue());
        update(idProfile, cv);
        TalkChat cached = cache.get(idProfile);
        if (cached != null) {
            cached.setStatus(status);
        }
    }

    /**
     * A null message clears the last message. Otherwise the talk moves to now, and with
     * incrementUnread its unread count grows by one.
     */
    public void updateLastMessage(MessageChat m, String idProfile, boolean incrementUnread) {
        TalkChat t = get(idProfile);
        if (t == null) {
            return;
        }
        t.setLastMessage(m);
        t.setLastMessageId(m != null ? m.getId() : 0);
        if (m != null) {
            t.setLastUpdate(System.currentTimeMillis());
        }
        if (incrementUnread) {
            t.setNews(t.getNews() + 1);
        }
        ContentValues cv = new ContentValues();
        cv.put(BaseDao.TALK_COLUMN_LAST_MESSAGE_ID, t.getLastMessageId());
        cv.put(BaseDao.TALK_COLUMN_LAST_UPDATE, t.getLastUpdate());
        cv.put(BaseDao.TALK_COLUMN_UNREAD, t.getNews());
        update(idProfile, cv);
    }

    public void resetNews(String idProfile) {
        ContentValues cv = new ContentValues();
        cv.put(BaseDao.TALK_COLUMN_UNREAD, 0);
        update(idProfile, cv);
        TalkChat cached = cache.get(idProfile);
        if (cached != null) {
            cached.setNews(0);
        }
    }

    public void delete(String idProfile) {
        try {
            cache.remove(idProfile);
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            db.delete(BaseDao.TALK_TABLE_NAME, BaseDao.TALK_COLUMN_ID_PROFILE + " = ?", new String[]{idProfile});
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.TALK_TABLE_NAME, t.getMessage(), t);
        }
    }

    /**
     * Unread messages summed over all talks, and the number of talks that have any.
     */
    public UnreadCount getUnreadCount() {
        UnreadCount count = new UnreadCount();
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            Cursor res = db.rawQuery("SELECT SUM(" + BaseDao.TALK_COLUMN_UNREAD + "), COUNT(*) FROM "
                    + BaseDao.TALK_TABLE_NAME + " WHERE " + BaseDao.TALK_COLUMN_UNREAD + " > ?", new String[]{"0"});
            if (res.moveToNext()) {
                count.setTotalMessages(res.getLong(0));
                count.setTotalTalks(res.getLong(1));
            }
            res.close();
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.TALK_TABLE_NAME, t.getMessage(), t);
        }
        return count;
    }

    private ContentValues detail(TalkChat t) {
        ContentValues cv = new ContentValues();
        cv.put(BaseDao.TALK_COLUMN_NICK, t.getNick());
        cv.put(BaseDao.TALK_COLUMN_AGE, t.getAge());
        cv.put(BaseDao.TALK_COLUMN_GENDER, t.getGender());
        cv.put(BaseDao.TALK_COLUMN_IMAGE_PROFILE, t.getImageProfile());
        cv.put(BaseDao.TALK_COLUMN_IMAGE_PROFILE_THUMB, t.getImageProfileThumb());
        return cv;
    }

    private void update(String idProfile, ContentValues cv) {
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            db.update(BaseDao.TALK_TABLE_NAME, cv, BaseDao.TALK_COLUMN_ID_PROFILE + " = ?", new String[]{idProfile});
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.TALK_TABLE_NAME, t.getMessage(), t);
        }
    }

    /**
     * The last message is read back from the message table by its id.
     */
    private TalkChat parseFromCursor(SQLiteDatabase db, Cursor res) {
        TalkChat t = new TalkChat();
        t.setId(res.getLong(res.getColumnIndex(BaseDao.TALK_COLUMN_ID)));
        t.setIdProfile(res.getString(res.getColumnIndex(BaseDao.TALK_COLUMN_ID_PROFILE)));
        t.setNick(res.getString(res.getColumnIndex(BaseDao.TALK_COLUMN_NICK)));
        t.setAge(res.getInt(res.getColumnIndex(BaseDao.TALK_COLUMN_AGE)));
        t.setGender(res.getString(res.getColumnIndex(BaseDao.TALK_COLUMN_GENDER)));
        t.setImageProfile(res.getString(res.getColumnIndex(BaseDao.TALK_COLUMN_IMAGE_PROFILE)));
        t.setImageProfileThumb(res.getString(res.getColumnIndex(BaseDao.TALK_COLUMN_IMAGE_PROFILE_THUMB)));
        t.setLastUpdate(res.getLong(res.getColumnIndex(BaseDao.TALK_COLUMN_LAST_UPDATE)));
        t.setLastMessageId(res.getLong(res.getColumnIndex(BaseDao.TALK_COLUMN_LAST_MESSAGE_ID)));
        t.setStatus(StatusType.getInstance(res.getInt(res.getColumnIndex(BaseDao.TALK_COLUMN_STATUS))));
        t.setBlocked(res.getInt(res.getColumnIndex(BaseDao.TALK_COLUMN_BLOCKED)) == 1);
        t.setNews(res.getLong(res.getColumnIndex(BaseDao.TALK_COLUMN_UNREAD)));
        t.setTyping(false);
        if (t.getLastMessageId() > 0) {
            Cursor msg = db.query(BaseDao.MESSAGE_TABLE_NAME, null, BaseDao.MESSAGE_COLUMN_ID + " = ?",
                    new String[]{String.valueOf(t.getLastMessageId())}, null, null, null);
            if (msg.moveToNext()) {
                t.setLastMessage(MessageDao.parseFromCursor(msg));
            }
            msg.close();
        }
        return t;
    }

}
