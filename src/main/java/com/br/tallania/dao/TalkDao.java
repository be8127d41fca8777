/*
 * Keeps the talks table and a shared in-memory copy of it in step, one TalkChat per other
 * profile's id. Reads go through get, which answers from the cache or loads the row once through
 * cached, so every caller holds the same object. Each write goes to the row through update or
 * insert and then patches the cached object if there is one. loadCache and loadCacheFavorites hand
 * out pages and record the ids they gave in the listed sets, and clean resets those sets together
 * with the cache. Database failures are reported to FirebaseCrash and logged rather than thrown,
 * and the caller gets null, 0 or an empty result.
 */
package com.br.tallania.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.StatusType;
import com.google.firebase.crash.FirebaseCrash;
import com.pelnono.chat.app.entity.UnreadCount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Talks of the conversa table, keyed by the other profile's id. Every talk read is kept in the
 * cache, and callers share those objects, so each write below changes the row and the cached talk.
 */
public class TalkDao {

    /**
     * Created on the first getInstance call; getInstance is synchronized so two threads cannot
     * each create one.
     */
    private static TalkDao instance = null;

    /**
     * Holds only talks that were read or inserted so far, not every row, and the values are the
     * live objects handed to callers.
     */
    private ConcurrentHashMap<String, TalkChat> cache = new ConcurrentHashMap<>();
    /**
     * Profile ids already handed out by loadCache and by loadCacheFavorites, so each call returns
     * the next page of the list. Talks that the events put into a list are marked too.
     */
    private Set<String> listed = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Kept apart from listed so a favorite talk can be returned once by loadCache and once by
     * loadCacheFavorites; updateFavorite adds and removes ids here.
     */
    private Set<String> listedFavorites = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public static synchronized TalkDao getInstance() {
        if (instance == null) {
            instance = new TalkDao();
        }
        return instance;
    }

    private TalkDao() {
    }

    /**
     * Forgets the cached talks and the pages handed out, so a new talk list starts again from the
     * first page. The rows stay.
     */
    public void clean() {
        cache.clear();
        listed.clear();
        listedFavorites.clear();
    }

    /**
     * Talks whose nick contains filter (all talks for null), with the id also as _id for a
     * CursorAdapter. The caller closes the cursor.
     */
    public Cursor search(String filter) {
        // The writable handle is also used for reads throughout this class.
        SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
        String sql = "SELECT " + BaseDao.TALK_COLUMN_ID + " AS _id, * FROM " + BaseDao.TALK_TABLE_NAME;
        String order = " ORDER BY " + BaseDao.TALK_COLUMN_LAST_UPDATE + " DESC";
        // An empty filter becomes "%%", which matches every non-null nick, and a % or _ inside
        // filter acts as a LIKE wildcard.
        if (filter == null) {
            return db.rawQuery(sql + order, null);
        }
        return db.rawQuery(sql + " WHERE " + BaseDao.TALK_COLUMN_NICK + " LIKE ?" + order, new String[]{"%" + filter + "%"});
    }

    /**
     * Builds a talk from the current row, with its last message read from the messages table.
     */
    public TalkChat populateFromCursor(Cursor res) {
        TalkChat talkChat = new TalkChat();
        talkChat.setId(res.getLong(res.getColumnIndex(BaseDao.TALK_COLUMN_ID)));
        talkChat.setIdProfile(res.getString(res.getColumnIndex(BaseDao.TALK_COLUMN_ID_PROFILE)));
        talkChat.setNick(res.getString(res.getColumnIndex(BaseDao.TALK_COLUMN_NICK)));
        talkChat.setAge(res.getInt(res.getColumnIndex(BaseDao.TALK_COLUMN_AGE)));
        talkChat.setGender(res.getString(res.getColumnIndex(BaseDao.TALK_COLUMN_GENDER)));
        talkChat.setImageProfile(res.getString(res.getColumnIndex(BaseDao.TALK_COLUMN_IMAGE_PROFILE)));
        talkChat.setImageProfileThumb(res.getString(res.getColumnIndex(BaseDao.TALK_COLUMN_IMAGE_PROFILE_THUMB)));
        talkChat.setLastUpdate(res.getLong(res.getColumnIndex(BaseDao.TALK_COLUMN_LAST_UPDATE)));
        talkChat.setLastMessageId(res.getLong(res.getColumnIndex(BaseDao.TALK_COLUMN_LAST_MESSAGE_ID)));
        talkChat.setStatus(StatusType.getInstance(res.getInt(res.getColumnIndex(BaseDao.TALK_COLUMN_STATUS))));
        // Flags are stored as integers, and only the value 1 reads as true.
        talkChat.setBlocked(res.getInt(res.getColumnIndex(BaseDao.TALK_COLUMN_BLOCKED)) == 1);
        talkChat.setFavorite(res.getInt(res.getColumnIndex(BaseDao.TALK_COLUMN_FAVORITE)) == 1);
        talkChat.setNews(res.getLong(res.getColumnIndex(BaseDao.TALK_COLUMN_UNREAD)));

        // A lastMessageId of 0 means no last message, so the second query is skipped; a stored id
        // whose message row is gone leaves lastMessage null.
        if (talkChat.getLastMessageId() > 0) {
            Cursor msg = null;
            try {
                SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
                msg = db.query(BaseDao.MESSAGE_TABLE_NAME, null, BaseDao.MESSAGE_COLUMN_ID + " = ?",
                        new String[]{String.valueOf(talkChat.getLastMessageId())}, null, null, null);
                if (msg.moveToFirst()) {
                    talkChat.setLastMessage(MessageDao.parseFromCursor(msg));
                }
            } finally {
                if (msg != null) {
                    msg.close();
                }
            }
        }
        return talkChat;
    }

    /**
     * Reads the row on a cache miss, so this answers for every stored talk.
     */
    public boolean inCache(String idProfile) {
        // A talk found this way stays in the cache afterwards.
        return get(idProfile) != null;
    }

    /**
     * Null when no talk is stored for idProfile.
     */
    public TalkChat get(String idProfile) {
        // A hit returns without touching the database, so a change made to the row outside this
        // class is not seen while the talk is cached.
        TalkChat talkChat = cache.get(idProfile);
        if (talkChat != null) {
            return talkChat;
        }
        Cursor res = null;
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            res = db.query(BaseDao.TALK_TABLE_NAME, null, BaseDao.TALK_COLUMN_ID_PROFILE + " = ?",
                    new String[]{idProfile}, null, null, null);
            if (res.moveToFirst()) {
                // Goes through cached instead of populateFromCursor so that two threads loading
                // the same profile end up sharing one object.
                talkChat = cached(res);
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.TALK_TABLE_NAME, t.getMessage(), t);
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return talkChat;
    }

    /**
     * The cached talk of the current row, read into the cache if it is not there yet.
     */
    private TalkChat cached(Cursor res) {
        // The profile id is read first so that a cache hit skips building the talk and its
        // last-message query.
        String idProfile = res.getString(res.getColumnIndex(BaseDao.TALK_COLUMN_ID_PROFILE));
        TalkChat talkChat = cache.get(idProfile);
        if (talkChat == null) {
            talkChat = populateFromCursor(res);
            // If another thread cached the same profile between the get and this put, its object
            // is kept and the new one dropped, so there is still one instance per profile.
            TalkChat old = cache.putIfAbsent(idProfile, talkChat);
            if (old != null) {
                talkChat = old;
            }
        }
        return talkChat;
    }

    /**
     * Stores the talk, sets its id and marks it as shown in the talks list (TalkAddedEvent puts it
     * there). Returns the new id, or 0 when the insert fails.
     */
    public long insert(TalkChat talkChat) {
        long id = 0;
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(BaseDao.TALK_COLUMN_ID_PROFILE, talkChat.getIdProfile());
            contentValues.put(BaseDao.TALK_COLUMN_NICK, talkChat.getNick());
            contentValues.put(BaseDao.TALK_COLUMN_AGE, talkChat.getAge());
            contentValues.put(BaseDao.TALK_COLUMN_GENDER, talkChat.getGender());
            contentValues.put(BaseDao.TALK_COLUMN_IMAGE_PROFILE, talkChat.getImageProfile());
            contentValues.put(BaseDao.TALK_COLUMN_IMAGE_PROFILE_THUMB, talkChat.getImageProfileThumb());
            contentValues.put(BaseDao.TALK_COLUMN_LAST_UPDATE, talkChat.getLastUpdate());
            contentValues.put(BaseDao.TALK_COLUMN_LAST_MESSAGE_ID, talkChat.getLastMessageId());
            // A null status leaves the column out of the insert instead of failing on getValue.
            if (talkChat.getStatus() != null) {
                contentValues.put(BaseDao.TALK_COLUMN_STATUS, talkChat.getStatus().getValue());
            }
            contentValues.put(BaseDao.TALK_COLUMN_BLOCKED, talkChat.isBlocked() ? 1 : 0);
            contentValues.put(BaseDao.TALK_COLUMN_FAVORITE, talkChat.isFavorite() ? 1 : 0);
            contentValues.put(BaseDao.TALK_COLUMN_UNREAD, talkChat.getNews());
            // SQLiteDatabase.insert returns -1 on failure, and the else branch turns that into 0.
            id = db.insert(BaseDao.TALK_TABLE_NAME, null, contentValues);
            if (id > 0) {
                talkChat.setId(id);
                // Replaces any talk cached for the same profile with the caller's object, which
                // from then on is the shared one.
                cache.put(talkChat.getIdProfile(), talkChat);
                // Marked so that a later loadCache page does not return the talk a second time.
                listed.add(talkChat.getIdProfile());
            } else {
                id = 0;
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.TALK_TABLE_NAME, t.getMessage(), t);
            id = 0;
        }
        return id;
    }

    /**
     * Writes the profile detail (nick, age, gender and images) of the talk.
     */
    public void updateDetail(TalkChat talkChat) {
        // When the caller passes the cached object itself, its setters have already changed it and
        // only the row needs writing; a talk that is not cached is not loaded here.
        ContentValues contentValues = new ContentValues();
        contentValues.put(BaseDao.TALK_COLUMN_NICK, talkChat.getNick());
        contentValues.put(BaseDao.TALK_COLUMN_AGE, talkChat.getAge());
        contentValues.put(BaseDao.TALK_COLUMN_GENDER, talkChat.getGender());
        contentValues.put(BaseDao.TALK_COLUMN_IMAGE_PROFILE, talkChat.getImageProfile());
        contentValues.put(BaseDao.TALK_COLUMN_IMAGE_PROFILE_THUMB, talkChat.getImageProfileThumb());
        update(talkChat.getIdProfile(), contentValues);

        TalkChat cached = cache.get(talkChat.getIdProfile());
        if (cached != null && cached != talkChat) {
            cached.setNick(talkChat.getNick());
            cached.setAge(talkChat.getAge());
            cached.setGender(talkChat.getGender());
            cached.setImageProfile(talkChat.getImageProfile());
            cached.setImageProfileThumb(talkChat.getImageProfileThumb());
        }
    }

    /**
     * statusType must not be null, since getValue is called on it; a talk that is not cached
     * changes only in its row.
     */
    public void modifyStatus(String idProfile, StatusType statusType) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BaseDao.TALK_COLUMN_STATUS, statusType.getValue());
        update(idProfile, contentValues);

        TalkChat talkChat = cache.get(idProfile);
        if (talkChat != null) {
            talkChat.setStatus(statusType);
        }
    }

    /**
     * A null message clears the last message. Otherwise the talk moves to the message's date and,
     * with incrementUnread, counts one more unread message.
     */
    public void updateLastMessage(MessageChat messageChat, String idProfile, boolean incrementUnread) {
        // Going through get loads the talk into the cache, so the changes below land on the shared
        // object; with no talk stored nothing is written.
        TalkChat talkChat = get(idProfile);
        if (talkChat == null) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        if (messageChat != null) {
            // For example, a message with no dateSent stamps the talk with the current millis, so
            // sortTalks puts it first.
            talkChat.setLastUpdate(messageChat.getDateSent() != null ? messageChat.getDateSent().getTime() : System.currentTimeMillis());
            contentValues.put(BaseDao.TALK_COLUMN_LAST_UPDATE, talkChat.getLastUpdate());
        }
        if (incrementUnread) {
            talkChat.setNews(talkChat.getNews() + 1);
        }
        talkChat.setLastMessage(messageChat);
        // 0 for a null message, matching populateFromCursor, which skips the lookup for 0.
        talkChat.setLastMessageId(messageChat != null ? messageChat.getId() : 0);
        contentValues.put(BaseDao.TALK_COLUMN_LAST_MESSAGE_ID, talkChat.getLastMessageId());
        // The unread count is written every time; for example, 2 unread with incrementUnread
        // stores 3.
        contentValues.put(BaseDao.TALK_COLUMN_UNREAD, talkChat.getNews());
        update(idProfile, contentValues);
    }

    /**
     * A new favorite is marked as shown in the favorites list, where TalkUpdatedEvent puts it.
     */
    public void updateFavorite(String idProfile, boolean favorite) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BaseDao.TALK_COLUMN_FAVORITE, favorite ? 1 : 0);
        update(idProfile, contentValues);

        TalkChat talkChat = cache.get(idProfile);
        if (talkChat != null) {
            talkChat.setFavorite(favorite);
        }
        // The query in loadCacheFavorites already filters on the flag, so removal only matters if
        // the talk becomes a favorite again.
        if (favorite) {
            listedFavorites.add(idProfile);
        } else {
            listedFavorites.remove(idProfile);
        }
    }

    /**
     * Sets the count to 0 in the row and in the cached talk, so getUnreadCount no longer counts
     * this talk.
     */
    public void resetNews(String idProfile) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BaseDao.TALK_COLUMN_UNREAD, 0);
        update(idProfile, contentValues);

        TalkChat talkChat = cache.get(idProfile);
        if (talkChat != null) {
            talkChat.setNews(0);
        }
    }

    public void delete(String idProfile) {
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            // Only the talk row is deleted here. The cache and both page sets are cleared after
            // the delete returns, even if no row matched.
            db.delete(BaseDao.TALK_TABLE_NAME, BaseDao.TALK_COLUMN_ID_PROFILE + " = ?", new String[]{idProfile});
            cache.remove(idProfile);
            listed.remove(idProfile);
            listedFavorites.remove(idProfile);
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.TALK_TABLE_NAME, t.getMessage(), t);
        }
    }

    /**
     * Failures are reported and logged, not thrown, so the public writers still go on to patch the
     * cached talk.
     */
    private void update(String idProfile, ContentValues contentValues) {
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            db.update(BaseDao.TALK_TABLE_NAME, contentValues, BaseDao.TALK_COLUMN_ID_PROFILE + " = ?", new String[]{idProfile});
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.TALK_TABLE_NAME, t.getMessage(), t);
        }
    }

    /**
     * Unread messages in total, and the number of talks that have any.
     */
    public UnreadCount getUnreadCount() {
        UnreadCount unreadCount = new UnreadCount();
        Cursor res = null;
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            // Only rows with unread messages are counted. For example, talks with 3, 0 and 2
            // unread give 2 talks and 5 messages.
            res = db.rawQuery("SELECT COUNT(*), SUM(" + BaseDao.TALK_COLUMN_UNREAD + ") FROM " + BaseDao.TALK_TABLE_NAME +
                    " WHERE " + BaseDao.TALK_COLUMN_UNREAD + " > ?", new String[]{"0"});
            if (res.moveToFirst()) {
                unreadCount.setTotalTalks(res.getLong(0));
                // With no matching rows SUM is NULL, which getLong reads as 0.
                unreadCount.setTotalMessages(res.getLong(1));
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.TALK_TABLE_NAME, t.getMessage(), t);
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return unreadCount;
    }

    /**
     * The next limit talks, newest first, that loadCache has not returned yet; empty once all were.
     */
    public List<TalkChat> loadCache(int limit) {
        return loadPage(null, null, listed, limit);
    }

    /**
     * Same as loadCache, over the favorite talks.
     */
    public List<TalkChat> loadCacheFavorites(int limit) {
        return loadPage(BaseDao.TALK_COLUMN_FAVORITE + " = ?", new String[]{"1"}, listedFavorites, limit);
    }

    /**
     * Queries every matching row newest first on each call and skips ids already in listedIds.
     * Set.add both checks and marks an id, returning false for one already given. For example,
     * with limit 20 and 45 talks, successive calls return 20, 20, 5 and then none. A limit of 0 or
     * less returns an empty list without reading any row.
     */
    private List<TalkChat> loadPage(String selection, String[] selectionArgs, Set<String> listedIds, int limit) {
        List<TalkChat> list = new ArrayList<>();
        Cursor res = null;
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            res = db.query(BaseDao.TALK_TABLE_NAME, null, selection, selectionArgs, null, null,
                    BaseDao.TALK_COLUMN_LAST_UPDATE + " DESC");
            while (list.size() < limit && res.moveToNext()) {
                if (listedIds.add(res.getString(res.getColumnIndex(BaseDao.TALK_COLUMN_ID_PROFILE)))) {
                    list.add(cached(res));
                }
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.TALK_TABLE_NAME, t.getMessage(), t);
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return list;
    }

    /**
     * A live view of the cache's values, holding only talks loaded or inserted so far; iterating
     * it while other threads write does not throw.
     */
    public Collection<TalkChat> cache() {
        return cache.values();
    }

    /**
     * Most recently updated first.
     */
    public static void sortTalks(List<TalkChat> talks) {
        // Compares the values instead of subtracting them, so a long difference is never cast to
        // int. For example, 100 against 200 returns 1, which puts 200 first. Collections.sort is
        // stable, so talks with equal times keep their order.
        Collections.sort(talks, new Comparator<TalkChat>() {
            @Override
            public int compare(TalkChat t1, TalkChat t2) {
                if (t1.getLastUpdate() == t2.getLastUpdate()) {
                    return 0;
                }
                return t1.getLastUpdate() < t2.getLastUpdate() ? 1 : -1;
            }
        });
    }
}
