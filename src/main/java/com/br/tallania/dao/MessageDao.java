/*
 * Stores chat messages in a SQLite table and keeps an in-memory list per profile in a Guava
 * loading cache, so most reads are served from memory. The first access to a profile loads all of
 * its rows, newest first, through listFromDatabase and parseFromCursor. After that, each write
 * method keeps the cached list in step: insert appends, the modify methods change the matching
 * cached object in place, delete removes it, and clean drops the whole entry. A write touches the
 * cache only when the profile is already loaded; otherwise the next read loads the current rows
 * from the table. Most failures are reported to Firebase Crash and logged, and the method returns
 * 0, false or null instead of throwing.
 */
package com.br.tallania.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.MessageTypeAudio;
import com.br.tallania.entity.MessageTypeImage;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MessageDao {

    private static MessageDao instance = null;

    /**
     * Creates the shared instance on first use. The method is synchronized so that two threads
     * calling it at the same time cannot build two DAOs, each with its own separate cache.
     */
    public static synchronized MessageDao getInstance() {
        if(instance == null){
            instance = new MessageDao();
        }
        return instance;
    }

    private MessageDao() {
    }

    /**
     * Keyed by profile id, each value is the mutable list that every write method edits in place.
     * The cache holds at most 100 profiles and drops an entry 2 hours after its last access. After
     * that, the next get reloads the list from the table, so any cached state that was never
     * written to the database is lost.
     */
    LoadingCache<String, List<MessageChat>> messageCache = CacheBuilder.newBuilder()
            .maximumSize(100)
            .expireAfterAccess(2, TimeUnit.HOURS)
            .build(
                    new CacheLoader<String, List<MessageChat>>() {
                        @Override
                        public List<MessageChat> load(String idProfile) throws Exception {
                            // A limit of Integer.MAX_VALUE and a lastId of 0 make the query return
                            // every row of the profile with a non-negative id. The resulting list
                            // is ordered newest first.
                            return listFromDatabase(idProfile, Integer.MAX_VALUE, 0);
                        }
                    });

    /**
     * Returns its argument unchanged. Every column lookup in parseFromCursor goes through it.
     */
    private static String concat(String col){
        return col;
    }

    /**
     * Keys the lookup on the sender profile, getIdProfileFrom, and loads that profile from the
     * table on a miss. Any cache error is only logged, and the method then answers false.
     */
    public boolean duplicated(MessageChat m){
        try{
            List<MessageChat> messageChats = messageCache.get(m.getIdProfileFrom());
            if(messageChats != null) {
                for (MessageChat mc : messageChats) {
                    // A message counts as a duplicate only if it was received (not mine), comes
                    // from the same sender device and has the same message type. A single match is
                    // enough, and the loop returns at once.
                    if (!mc.isMine()
                            && mc.getIdDeviceFrom() == m.getIdDeviceFrom()
                            && mc.getType().equals(m.getType()))
                        return true;
                }
            }
        } catch (Exception e) {
            Log.e("cache", e.getMessage(), e);
        }
        return false;
    }

    /**
     * Reads the current cursor row and builds a MessageChat, MessageTypeImage or MessageTypeAudio
     * according to the type column. It returns null when the type column is absent or when the
     * type is not TEXT, IMAGE or AUDIO. The cursor is neither moved nor closed; that is left to
     * the caller.
     */
    public static MessageChat parseFromCursor(Cursor res){
        MessageChat m;

        // getColumnIndex gives -1 for a missing column. Because the test is "greater than 0", a
        // type column at position 0 also falls through and the method returns null.
        if(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_TYPE)) > 0) {
            MessageType type = MessageType.getInstance(res.getInt(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_TYPE))));

            if (type.equals(MessageType.TEXT)) {
                // A stored mine value of 1 means the message was sent by this user. Any other
                // value, such as the 2 that insert writes, reads back as a received message.
                m = new MessageChat(res.getString(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_MSG))),
                        res.getInt(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_MINE))) == 1);
                m.setId(res.getLong(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_ID))));
                m.setIdServer(res.getLong(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_ID_SERVER))));
                m.setType(type);
                m.setIdProfile(res.getString(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_ID_PROFILE))));
                m.setIdDeviceFrom(res.getLong(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_ID_DEVICE_FROM))));
                m.setStatus(StatusType.getInstance(res.getInt(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_STATUS)))));
                // insert writes 0 when a message has no send date. Only a positive stored time is
                // turned into a Date, so a 0 leaves dateSent unset.
                long hora = res.getLong(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_DATE_TIME)));
                if (hora > 0)
                    m.setDateSent(new Date(hora));
                return m;

            } else if (type.equals(MessageType.IMAGE)) {
                MessageTypeImage mi = new MessageTypeImage(res.getString(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_MSG))),
                        res.getInt(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_MINE))) == 1);
                m = mi;
                mi.setId(res.getLong(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_ID))));
                mi.setIdServer(res.getLong(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_ID_SERVER))));
                mi.setType(type);
                mi.setIdProfile(res.getString(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_ID_PROFILE))));
                mi.setIdDeviceFrom(res.getLong(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_ID_DEVICE_FROM))));
                mi.setStatus(StatusType.getInstance(res.getInt(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_STATUS)))));
                // For images, a stored status of SEND marks the message failed, and any other
                // status marks it finished. Only one of the two flags is set here; the other keeps
                // whatever value the constructor gave it.
                if (!mi.getStatus().equals(StatusType.SEND))
                    mi.setFinished(true);
                else
                    mi.setFailed(true);
                mi.setSize(res.getLong(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_SIZE))));
                mi.setUrl(res.getString(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_URL))));
                mi.setUrlThumb(res.getString(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_URL_THUMB))));
                long hora = res.getLong(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_DATE_TIME)));
                if (hora > 0)
                    mi.setDateSent(new Date(hora));
                return m;
            }else if (type.equals(MessageType.AUDIO)) {
                MessageTypeAudio ma = new MessageTypeAudio(res.getString(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_MSG))),
                        res.getInt(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_MINE))) == 1);
                m = ma;
                ma.setId(res.getLong(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_ID))));
                ma.setIdServer(res.getLong(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_ID_SERVER))));
                ma.setType(type);
                ma.setIdProfile(res.getString(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_ID_PROFILE))));
                ma.setIdDeviceFrom(res.getLong(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_ID_DEVICE_FROM))));
                ma.setStatus(StatusType.getInstance(res.getInt(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_STATUS)))));
                // Audio follows the same status rule as images, but both flags are set explicitly.
                // Playing is also cleared, so a freshly loaded audio message never shows as
                // playing.
                if (!ma.getStatus().equals(StatusType.SEND)) {
                    ma.setFinished(true);
                    ma.setFailed(false);
                }else {
                    ma.setFinished(false);
                    ma.setFailed(true);
                }
                ma.setPlaying(false);
                ma.setSize(res.getLong(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_SIZE))));
                ma.setUrl(res.getString(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_URL))));
                ma.setSeconds(res.getInt(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_SECONDS))));
                long hora = res.getLong(res.getColumnIndex(concat(BaseDao.MESSAGE_COLUMN_DATE_TIME)));
                if (hora > 0)
                    ma.setDateSent(new Date(hora));
                return m;
            }
        }
        return null;
    }

    /**
     * Reads only the profiles currently in the cache, so unread messages of profiles that were
     * evicted or never loaded are left out. It collects received messages whose status is set and
     * is not OTHER_VISUALIZED, then sorts them by local id, newest first. For example, with limit
     * 3 and matches with ids 9, 7, 4, 2 and 1, the result is 9, 7, 4.
     */
    public List<MessageChat> lastUnreadMessages(int limit){
        List<MessageChat> unread = new ArrayList<MessageChat>();

        List<MessageChat> tmp = new ArrayList<MessageChat>();
        Collection<List<MessageChat>> values = messageCache.asMap().values();
        for(List<MessageChat> list : values){
            for(MessageChat m : list){
                if(!m.isMine() && m.getStatus() != null && m.getStatus().getValue() != StatusType.OTHER_VISUALIZED.getValue()){
                    tmp.add(m);
                }
            }
        }

        orderDesc(tmp);

        for(MessageChat m: tmp){
            unread.add(m);
            // The size is checked only after an add, so a limit of 0 or a negative limit never
            // matches, and every matching message is returned.
            if(unread.size() == limit)
                break;
        }

        return unread;
    }

    /**
     * Writes the message as a new row and returns its id, or 0 on failure. Image messages also
     * write url, thumb and size; audio messages write url, seconds and size; text rows leave those
     * columns unset.
     */
    public long insert(MessageChat msg){
        long id = 0;
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(BaseDao.MESSAGE_COLUMN_MSG, msg.getMessage());
            // 1 = sent by this user, 2 = received
            if (msg.isMine())
                contentValues.put(BaseDao.MESSAGE_COLUMN_MINE, 1);
            else
                contentValues.put(BaseDao.MESSAGE_COLUMN_MINE, 2);
            if(msg.getDateSent() != null)
                contentValues.put(BaseDao.MESSAGE_COLUMN_DATE_TIME, msg.getDateSent().getTime());
            else
                contentValues.put(BaseDao.MESSAGE_COLUMN_DATE_TIME, 0);
            // Status and type must not be null. A null here throws NullPointerException, which the
            // catch below turns into a return value of 0.
            contentValues.put(BaseDao.MESSAGE_COLUMN_STATUS, msg.getStatus().getValue());
            contentValues.put(BaseDao.MESSAGE_COLUMN_ID_SERVER, msg.getIdServer());
            contentValues.put(BaseDao.MESSAGE_COLUMN_TYPE, msg.getType().getValue());
            contentValues.put(BaseDao.MESSAGE_COLUMN_ID_PROFILE, msg.getIdProfile());
            contentValues.put(BaseDao.MESSAGE_COLUMN_ID_DEVICE_FROM, msg.getIdDeviceFrom());
            if (msg instanceof MessageTypeImage) {
                MessageTypeImage msgi = (MessageTypeImage) msg;
                contentValues.put(BaseDao.MESSAGE_COLUMN_URL, msgi.getUrl());
                contentValues.put(BaseDao.MESSAGE_COLUMN_URL_THUMB, msgi.getUrlThumb());
                contentValues.put(BaseDao.MESSAGE_COLUMN_SIZE, msgi.getSize());
            }else if (msg instanceof MessageTypeAudio) {
                MessageTypeAudio msgi = (MessageTypeAudio) msg;
                contentValues.put(BaseDao.MESSAGE_COLUMN_URL, msgi.getUrl());
                contentValues.put(BaseDao.MESSAGE_COLUMN_SECONDS, msgi.getSeconds());
                contentValues.put(BaseDao.MESSAGE_COLUMN_SIZE, msgi.getSize());
            }
            id = db.insert(BaseDao.MESSAGE_TABLE_NAME, null, contentValues);
            // The id is stored on msg before it is checked, so a failed SQLite insert leaves the
            // msg holding -1 even though the method itself returns 0.
            msg.setId(id);
            if(id > 0) {
                // The message is appended only to a profile list that is already cached; a profile
                // that is not yet loaded will read this row on its next load. Appending puts the
                // new message at the end, behind a list that was loaded newest first, so the
                // cached order is mixed, and list() sorts a copy by id.
                if (messageCache.asMap().containsKey(msg.getIdProfile())) {
                    messageCache.get(msg.getIdProfile()).add(msg);
                }
            }else
                id = 0;
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.MESSAGE_TABLE_NAME, t.getMessage(), t);
            id = 0;
        }
        return id;
    }

    /**
     * Sets the status of one row by local id, then updates the first cached message with that id,
     * scanning from the end of the list. It returns idMsg even when no row matched, and returns 0
     * only on an exception.
     */
    public long modifyStatus(long idMsg, String idProfile, StatusType statusType){
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(BaseDao.MESSAGE_COLUMN_STATUS, statusType.getValue());
            db.update(BaseDao.MESSAGE_TABLE_NAME, contentValues, BaseDao.MESSAGE_COLUMN_ID + " = ?",
                    new String[]{String.valueOf(idMsg)});
            if (messageCache.asMap().containsKey(idProfile)) {
                List<MessageChat> messages = messageCache.get(idProfile);
                for (int i = messages.size() - 1; i >= 0; i--) {
                    MessageChat msg = messages.get(i);
                    if(msg.getId() == idMsg){
                        msg.setStatus(statusType);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.MESSAGE_TABLE_NAME, t.getMessage(), t);
            idMsg = 0;
        }
        return idMsg;
    }

    /**
     * Sets the status on every row with this server id, because the WHERE clause has no profile
     * filter. In the cache, however, only the given profile's list is searched, and only the first
     * match from the end is changed. The method returns idServer, or 0 on an exception.
     */
    public long modifyStatusByIdServer(long idServer, String idProfile, StatusType statusType){
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(BaseDao.MESSAGE_COLUMN_STATUS, statusType.getValue());
            db.update(BaseDao.MESSAGE_TABLE_NAME, contentValues, BaseDao.MESSAGE_COLUMN_ID_SERVER + " = ?",
                    new String[]{String.valueOf(idServer)});
            if (messageCache.asMap().containsKey(idProfile)) {
                List<MessageChat> messages = messageCache.get(idProfile);
                for (int i = messages.size() - 1; i >= 0; i--) {
                    MessageChat msg = messages.get(i);
                    if(msg.getIdServer() == idServer){
                        msg.setStatus(statusType);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.MESSAGE_TABLE_NAME, t.getMessage(), t);
            idServer = 0;
        }
        return idServer;
    }

    /**
     * Stores the server id on the row with local id idMsg and on its cached copy. It returns
     * idMsg, or 0 on an exception.
     */
    public long modifyIdServer(long idServer, long idMsg, String idProfile){
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(BaseDao.MESSAGE_COLUMN_ID_SERVER, idServer);
            db.update(BaseDao.MESSAGE_TABLE_NAME, contentValues, BaseDao.MESSAGE_COLUMN_ID + " = ?",
                    new String[]{String.valueOf(idMsg)});
            if (messageCache.asMap().containsKey(idProfile)) {
                List<MessageChat> messages = messageCache.get(idProfile);
                for (int i = messages.size() - 1; i >= 0; i--) {
                    MessageChat msg = messages.get(i);
                    if(msg.getId() == idMsg){
                        msg.setIdServer(idServer);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.MESSAGE_TABLE_NAME, t.getMessage(), t);
            idMsg = 0;
        }
        return idMsg;
    }

    public void modifyPath(MessageTypeImage m){
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(BaseDao.MESSAGE_COLUMN_URL, m.getUrl());
            contentValues.put(BaseDao.MESSAGE_COLUMN_URL_THUMB, m.getUrlThumb());
            contentValues.put(BaseDao.MESSAGE_COLUMN_SIZE, m.getSize());
            boolean ok = db.update(BaseDao.MESSAGE_TABLE_NAME, contentValues, BaseDao.MESSAGE_COLUMN_ID + " = ?",
                    new String[]{String.valueOf(m.getId())}) > 0;
            // When no row was updated, the cache is left untouched, so the cached copy and the
            // table stay the same.
            if(!ok)
                return;
            if(!messageCache.asMap().containsKey(m.getIdProfile()))
                return;
            List<MessageChat> messages = messageCache.get(m.getIdProfile());
            for(int i=messages.size()-1; i>=0; i--) {
                MessageChat msg = messages.get(i);
                // Checks and writes while holding each message's monitor, the same lock that
                // delete takes. The instanceof test keeps a cached message with the same id but a
                // different kind from being cast.
                synchronized (msg) {
                    if (msg.getId() == m.getId() &&
                            msg instanceof MessageTypeImage) {
                        MessageTypeImage img = (MessageTypeImage) msg;
                        img.setSize(m.getSize());
                        img.setUrl(m.getUrl());
                        img.setUrlThumb(m.getUrlThumb());
                        return;
                    }
                }
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.MESSAGE_TABLE_NAME, t.getMessage(), t);
        }
    }

    /**
     * Audio version of modifyPath. It writes only the url and size; seconds is not changed.
     */
    public void modifyPath(MessageTypeAudio m){
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(BaseDao.MESSAGE_COLUMN_URL, m.getUrl());
            contentValues.put(BaseDao.MESSAGE_COLUMN_SIZE, m.getSize());
            boolean ok = db.update(BaseDao.MESSAGE_TABLE_NAME, contentValues, BaseDao.MESSAGE_COLUMN_ID + " = ?",
                    new String[]{String.valueOf(m.getId())}) > 0;
            if(!ok)
                return;
            if(!messageCache.asMap().containsKey(m.getIdProfile()))
                return;
            List<MessageChat> messages = messageCache.get(m.getIdProfile());
            for(int i=messages.size()-1; i>=0; i--) {
                MessageChat msg = messages.get(i);
                synchronized (msg) {
                    if (msg.getId() == m.getId() &&
                            msg instanceof MessageTypeAudio) {
                        MessageTypeAudio audio = (MessageTypeAudio) msg;
                        audio.setSize(m.getSize());
                        audio.setUrl(m.getUrl());
                        return;
                    }
                }
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.MESSAGE_TABLE_NAME, t.getMessage(), t);
        }
    }

    /**
     * Removes the cached copy first and then deletes the row. If the database step throws, the row
     * stays in the table while the cached list no longer holds it, until the profile is reloaded.
     */
    public void delete(long id, String idProfile){
        try {
            if (messageCache.asMap().containsKey(idProfile)) {
                List<MessageChat> messages = messageCache.get(idProfile);
                for (int i = messages.size() - 1; i >= 0; i--) {
                    MessageChat msg = messages.get(i);
                    // Holds each message's monitor while comparing ids, matching the locking in
                    // the modifyPath methods.
                    synchronized (msg) {
                        if (msg.getId() == id) {
                            messages.remove(i);
                            break;
                        }
                    }
                }
            }
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(BaseDao.MESSAGE_COLUMN_ID, id);
            db.delete(BaseDao.MESSAGE_TABLE_NAME, BaseDao.MESSAGE_COLUMN_ID + " = ?",
                    new String[]{String.valueOf(id)});
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.MESSAGE_TABLE_NAME, t.getMessage(), t);
        }
    }

    /**
     * Deletes every row of the profile and returns true only when at least one row was removed. It
     * then invalidates the cache entry, so the next read reloads the now empty list, and passes
     * null to TalkDao.updateLastMessage for the profile.
     */
    public boolean clean(String idProfile){
        boolean cleaned;
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            cleaned = db.delete(BaseDao.MESSAGE_TABLE_NAME, BaseDao.MESSAGE_COLUMN_ID_PROFILE + " = ?",
                    new String[]{idProfile}) > 0;
            if (messageCache.asMap().containsKey(idProfile))
                messageCache.invalidate(idProfile);
            TalkDao.getInstance().updateLastMessage(null, idProfile, false);
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.MESSAGE_TABLE_NAME, t.getMessage(), t);
            cleaned = false;
        }
        return cleaned;
    }


    /**
     * Finds the first received message in the cached list whose sender device id, written as a
     * decimal string, equals idDeviceFrom. A null idDeviceFrom throws inside the loop, and the
     * method then returns null.
     */
    public MessageChat getMessage(String idProfile, String idDeviceFrom){
        try {
            List<MessageChat> messages = messageCache.get(idProfile);
            if(messages == null)
                return null;
            for(MessageChat m : messages){
                if(!m.isMine() && idDeviceFrom.equals(String.valueOf(m.getIdDeviceFrom())))
                    return m;
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
            Log.e(BaseDao.MESSAGE_TABLE_NAME, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Matches the send time to the exact millisecond, for both sent and received messages.
     * Messages without a date are skipped, and the first match in cached list order is returned.
     */
    public MessageChat getMessage(String idProfile, long dataSent){
        try {
            List<MessageChat> messages = messageCache.get(idProfile);
            if(messages == null)
                return null;
            for(MessageChat m : messages){
                if(m.getDateSent() != null && m.getDateSent().getTime() == dataSent)
                    return m;
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
            Log.e(BaseDao.MESSAGE_TABLE_NAME, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns a sorted copy, oldest first by local id, so that callers never reorder or change the
     * cached list itself. If an error occurs, whatever has been copied so far is returned, which
     * may be an empty list.
     */
    public List<MessageChat> list(String idTalk){
        List<MessageChat> list = new ArrayList<MessageChat>();
        try {
            List<MessageChat> cache = messageCache.get(idTalk);
            for(MessageChat m : cache){
                list.add(m);
            }
            orderAsc(list);
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.MESSAGE_TABLE_NAME, t.getMessage(), t);
        }
        return list;
    }

    private void orderAsc(List<MessageChat> list){
        Comparator<MessageChat> comparator = new Comparator<MessageChat>() {
            @Override
            public int compare(MessageChat c1, MessageChat c2) {
                // Subtracts the two ids and narrows the result to int, which orders correctly as
                // long as the difference fits in an int. For ids 5 and 12 the result is -7, so 5
                // comes first.
                return Long.valueOf(c1.getId() - c2.getId()).intValue();
            }
        };
        Collections.sort(list, comparator);
    }

    private void orderDesc(List<MessageChat> list){
        Comparator<MessageChat> comparator = new Comparator<MessageChat>() {
            @Override
            public int compare(MessageChat c1, MessageChat c2) {
                // Reverses the subtraction to give newest first. For ids 5 and 12 the result is 7,
                // so 12 comes first.
                return Long.valueOf(c2.getId() - c1.getId()).intValue();
            }
        };
        Collections.sort(list, comparator);
    }

    /**
     * Selects every column of the profile's rows with id at least lastId, newest first, capped at
     * limit rows. Exceptions are not caught here; they reach the cache loader, and the callers'
     * catch blocks handle them.
     */
    private List<MessageChat> listFromDatabase(String idTalk, long limit, long lastId){
        List<MessageChat> list = new ArrayList<MessageChat>();
        SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
        Cursor res = null;
        try {
            res = db.query(BaseDao.MESSAGE_TABLE_NAME + " AS m", null,
                    BaseDao.MESSAGE_COLUMN_ID_PROFILE + " = ? AND " + BaseDao.MESSAGE_COLUMN_ID + " >= ?",
                    new String[]{idTalk, String.valueOf(lastId)}, null, null, BaseDao.MESSAGE_COLUMN_ID + " DESC",
                    String.valueOf(limit));
            while (res.moveToNext()) {
                MessageChat m = parseFromCursor(res);
                list.add(m);
            }
        }finally {
            // The cursor is closed in finally, whether parsing finishes or throws.
            if(res != null)
                res.close();
        }
        return list;
    }

}
