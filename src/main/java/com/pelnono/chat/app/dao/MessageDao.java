/*
 * Keeps chat messages in a local SQLite table named mensagens and mirrors them in an in-memory
 * cache of message lists keyed by profile id. Reads go through the cache. Its loader pulls every
 * row of a profile, newest first, and turns each row into a typed message through parseFromCursor.
 * Most writes change the database first and then patch the cached list only if that list is
 * already loaded, so a list that is not yet cached is built fresh from the table on its next read.
 * Errors are reported to FirebaseCrash and logged rather than rethrown.
 */
package com.pelnono.chat.app.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.firebase.crash.FirebaseCrash;
import com.pelnono.chat.app.ChatActivity;
import com.pelnono.chat.app.entity.MessageChat;
import com.pelnono.chat.app.entity.MessageTypeAudio;
import com.pelnono.chat.app.entity.MessageTypeImage;
import com.pelnono.chat.app.entity.type.MessageType;
import com.pelnono.chat.app.entity.type.StatusType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A single shared instance, so every caller works with the same cache and sees the same in-place
 * changes to the cached lists.
 */
public class MessageDao {

    private static MessageDao instance = null;

    private MessageDao() {
    }

    /**
     * Synchronized so that two threads making the first call at the same time cannot each create
     * an instance with its own separate cache.
     */
    public synchronized static MessageDao getInstance() {
        if (instance == null)
            instance = new MessageDao();
        return instance;
    }

    /**
     * Holds at most 100 profile lists and drops a list that has not been accessed through the
     * cache for 30 minutes. The values are the ArrayLists built by listFromDatabase, and the
     * methods below mutate them in place instead of putting new lists.
     */
    LoadingCache<String, List<MessageChat>> messageCache = CacheBuilder.newBuilder()
            .maximumSize(100)
            .expireAfterAccess(30, TimeUnit.MINUTES)
            .removalListener(new RemovalListener<String, List<MessageChat>>() {
                // Runs on every removal, including explicit invalidate calls from clean. When the
                // key equals ChatActivity.CHAT_OPENED_ID, the list is reloaded from the database
                // and put back, so that profile stays cached. Any other key is simply dropped.
                @Override
                public void onRemoval(RemovalNotification<String, List<MessageChat>> removal) {
                    // se é chat aberto nao remover do cache
                    if(removal.getKey().equals(ChatActivity.CHAT_OPENED_ID)) {
                        Log.d("mensagens", "nao remover do cache");
                        messageCache.put(removal.getKey(), listFromDatabase(removal.getKey(),
                                Integer.MAX_VALUE, 0));
                    } else {
                        // remove do cache
                        Log.d("mensagens", "remover do cache");
                    }
                }
            })
            .build(
                    new CacheLoader<String, List<MessageChat>>() {
                        // Integer.MAX_VALUE as the limit and 0 as the lowest id mean the whole
                        // history of the profile is loaded, for any row whose id is zero or more.
                        public List<MessageChat> load(String idProfile) throws Exception {
                            return listFromDatabase(idProfile, Integer.MAX_VALUE, 0);
                        }
                    }
            );

    /**
     * Returns the column name unchanged. Every column lookup in parseFromCursor goes through it.
     */
    private static String concat(String col) {
        return col;
    }

    /**
     * Builds one message from the cursor's current row and picks the class from the tipo column:
     * TEXT gives a MessageChat, IMAGE gives a MessageTypeImage and AUDIO gives a MessageTypeAudio.
     * It returns null when the tipo column index is not above 0 or when the type is none of these
     * three. The caller must already have moved the cursor onto a row.
     */
    public static MessageChat parseFromCursor(Cursor res) {

        MessageChat mensagem = null;

        int indexCol = res.getColumnIndex(concat("tipo"));
        if (indexCol > 0) {
            MessageType messageType = MessageType.getInstance(res.getInt(res.getColumnIndex(
                    concat("tipo"))));

            if (messageType.equals(MessageType.TEXT)) {

                // insert stores minha as 1 for the user's own messages and 2 for all others, so
                // only the value 1 becomes true here.
                mensagem = new MessageChat(res.getString(res.getColumnIndex(concat("mensagem"))),
                        res.getInt(res.getColumnIndex(concat("minha"))) == 1);
                mensagem.setId(res.getLong(res.getColumnIndex(concat("id"))));
                mensagem.setType(messageType);
                mensagem.setIdProfile(res.getString(res.getColumnIndex(concat("id_pessoa"))));
                mensagem.setIdDeviceFrom(res.getString(res.getColumnIndex(concat("id_dvc_de"))));
                mensagem.setStatus(StatusType.getInstance(res.getInt(res.getColumnIndex(
                        concat("situacao")))));

                // A hora of 0 is what insert writes when a message has no sent date, so the date
                // is left unset instead of becoming the 1970 epoch.
                long hora = res.getLong(res.getColumnIndex(concat("hora")));
                if (hora > 0) {
                    mensagem.setDateSent(new Date(hora));
                }

            } else if (messageType.equals(MessageType.IMAGE)) {

                MessageTypeImage m;
                mensagem = m = new MessageTypeImage(res.getString(res.getColumnIndex(
                        concat("mensagem"))), res.getInt(res.getColumnIndex(
                        concat("minha"))) == 1);
                m.setId(res.getLong(res.getColumnIndex(concat("id"))));
                m.setType(messageType);
                m.setIdProfile(res.getString(res.getColumnIndex(concat("id_pessoa"))));
                m.setIdDeviceFrom(res.getString(res.getColumnIndex(concat("id_dvc_de"))));
                m.setIdServer(res.getString(res.getColumnIndex(concat("id_servidor"))));
                m.setStatus(StatusType.getInstance(res.getInt(res.getColumnIndex(
                        concat("situacao")))));
                // Any status other than SEND marks the image as finished. SEND marks it as failed,
                // so a row read back while still in SEND state comes out flagged failed, not
                // finished.
                if (!m.getStatus().equals(StatusType.SEND)) {
                    m.setFinished(true);
                } else {
                    m.setFailed(true);
                }
                m.setSize(res.getLong(res.getColumnIndex(concat("file_size"))));
                m.setUrl(res.getString(res.getColumnIndex(concat("url"))));
                m.setUrlThumb(res.getString(res.getColumnIndex(concat("url_thumb"))));

                long hora = res.getLong(res.getColumnIndex(concat("hora")));
                if (hora > 0) {
                    m.setDateSent(new Date(hora));
                }

            } else if (messageType.equals(MessageType.AUDIO)) {

                MessageTypeAudio m;
                mensagem = m = new MessageTypeAudio(res.getString(res.getColumnIndex(
                        concat("mensagem"))), res.getInt(res.getColumnIndex(
                        concat("minha"))) == 1);
                m.setId(res.getLong(res.getColumnIndex(concat("id"))));
                m.setType(messageType);
                m.setIdProfile(res.getString(res.getColumnIndex(concat("id_pessoa"))));
                m.setIdDeviceFrom(res.getString(res.getColumnIndex(concat("id_dvc_de"))));
                m.setIdServer(res.getString(res.getColumnIndex(concat("id_servidor"))));
                m.setStatus(StatusType.getInstance(res.getInt(res.getColumnIndex(
                        concat("situacao")))));
                // Applies the same SEND rule as the image branch, but sets both flags explicitly
                // in each case.
                if (!m.getStatus().equals(StatusType.SEND)) {
                    m.setFinished(true);
                    m.setFailed(false);
                } else {
                    m.setFinished(false);
                    m.setFailed(true);
                }
                // A reloaded audio message always starts in the not-playing state.
                m.setPlaying(false);
                m.setSize(res.getLong(res.getColumnIndex(concat("file_size"))));
                m.setUrl(res.getString(res.getColumnIndex(concat("url"))));
                m.setSeconds(res.getInt(res.getColumnIndex(concat("audio_seconds"))));

                long hora = res.getLong(res.getColumnIndex(concat("hora")));
                if (hora > 0) {
                    m.setDateSent(new Date(hora));
                }

            }

        }

        return mensagem;
    }

    /**
     * Looks only at lists already in the cache, so profiles that have not been loaded are never
     * read from the database. Candidates are received messages whose status is non-null and not
     * OTHER_VISUALIZED. They are sorted by id, highest first, and then cut to the limit.
     */
    public List<MessageChat> lastUnreadMessages(int limit) {

        List<MessageChat> list = new ArrayList<MessageChat>();
        List<MessageChat> tmp = new ArrayList<MessageChat>();

        Collection<List<MessageChat>> col = messageCache.asMap().values();
        for (List<MessageChat> msgs : col) {

            for (MessageChat m : msgs) {

                if (!m.isMine() && m.getStatus() != null &&
                        m.getStatus().getValue() != StatusType.OTHER_VISUALIZED.getValue())
                    tmp.add(m);
            }

        }

        // For example, with candidate ids 9, 4 and 7 and a limit of 2, sorting gives 9, 7, 4 and
        // the loop returns 9 and 7.
        orderDesc(tmp);

        for (MessageChat m : tmp) {

            list.add(m);
            // The check only matches a positive limit. With 0 or a negative limit the size never
            // equals it, so every candidate is returned.
            if (list.size() == limit)
                break;
        }

        return list;
    }


    /**
     * Writes the message as a new row and returns the row id. It returns 0 when SQLite rejects the
     * insert or anything throws, for example a null status or type. The message object is given
     * the raw id from SQLite, which can be -1 on failure, before that value is mapped to 0.
     */
    public long insert(MessageChat mensagem) {

        long idMensagem = 0;

        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();

            ContentValues cv = new ContentValues();

            cv.put("mensagem", mensagem.getMessage());

            // 1 marks the user's own messages and 2 marks all others. parseFromCursor reads only 1
            // as own.
            if (mensagem.isMine()) {
                cv.put("minha", 1);
            } else {
                cv.put("minha", 2);
            }

            // 0 stands for "no date", and parseFromCursor reads it back as an unset date.
            if (mensagem.getDateSent() != null) {
                cv.put("hora", mensagem.getDateSent().getTime());
            } else {
                cv.put("hora", 0);
            }

            cv.put("situacao", mensagem.getStatus().getValue());
            cv.put("id_servidor", "");
            cv.put("tipo", mensagem.getType().getValue());
            cv.put("id_pessoa", mensagem.getIdProfile());
            cv.put("id_servidor", mensagem.getIdServer());
            cv.put("id_dvc_de", mensagem.getIdDeviceFrom());

            // Only image and audio messages fill the media columns. A text row leaves url,
            // url_thumb, file_size and audio_seconds out of the insert.
            if (mensagem instanceof MessageTypeImage) {

                MessageTypeImage msg = (MessageTypeImage) mensagem;
                cv.put("url", msg.getUrl());
                cv.put("url_thumb", msg.getUrlThumb());
                cv.put("file_size", msg.getSize());

            } else if (mensagem instanceof MessageTypeAudio) {

                MessageTypeAudio msg = (MessageTypeAudio) mensagem;
                cv.put("url", msg.getUrl());
                cv.put("audio_seconds", msg.getSeconds());
                cv.put("file_size", msg.getSize());

            }

            idMensagem = db.insert("mensagens", null, cv);
            mensagem.setId(idMensagem);
            // SQLite's insert returns -1 on error, so only a positive id counts as success.
            if (idMensagem > 0) {

                // se o cache ja estiver carregado
                if (messageCache.asMap().containsKey(mensagem.getIdProfile())) {
                    // The cached list is not kept sorted. It is loaded newest first and new
                    // messages are appended at its end, which is why list() sorts a copy before
                    // returning it.
                    messageCache.get(mensagem.getIdProfile()).add(mensagem);
                }

            } else {
                idMensagem = 0;
            }

        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e("mensagens", t.getMessage(), t);
            idMensagem = 0;
        }

        return idMensagem;
    }

    /**
     * Sets the status on every row whose id_dvc_de matches, then updates and returns the first
     * cached message of contactId that has the same device id. It returns null when no row
     * changed, when the profile is not cached, when no cached message matches, or on an error. The
     * database update remains in place even if null is returned because of the cache.
     */
    public MessageChat modifyStatus(String idDeviceFrom, String contactId, StatusType status) {

        MessageChat mensagem = null;

        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("situacao", status.getValue());

            // The row match uses id_dvc_de alone and is not limited to contactId's rows.
            boolean sucesso = db.update("mensagens", cv, "id_dvc_de = ?", new String[]{idDeviceFrom}) > 0;
            if (sucesso) {

                if (messageCache.asMap().containsKey(contactId)) {

                    List<MessageChat> msgs = messageCache.get(contactId);

                    for (int i = 0; i < msgs.size(); i++) {
                        MessageChat m = msgs.get(i);
                        if (idDeviceFrom.equals(m.getIdDeviceFrom())) {
                            m.setStatus(status);
                            mensagem = m;
                            break;
                        }
                    }

                }

            }

        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e("mensagens", t.getMessage(), t);
        }

        return mensagem;
    }

    /**
     * Updates the row with this id and, if the profile's list is cached, the cached message with
     * the same id. The search starts from the end of the list, where newly inserted messages are
     * appended. It returns idMsg whether or not a row or cached entry matched; only a thrown error
     * produces 0.
     */
    public long modifyStatus(long idMsg, String idProfile, StatusType status) {

        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("situacao", status.getValue());
            db.update("mensagens", cv, "id = ?", new String[]{String.valueOf(
                    idMsg)});

            if (messageCache.asMap().containsKey(idProfile)) {

                List<MessageChat> msgs = messageCache.get(idProfile);
                for (int i = msgs.size() - 1; i >= 0; i--) {
                    MessageChat m = msgs.get(i);
                    if (m.getId() == idMsg) {
                        m.setStatus(status);
                        return idMsg;
                    }
                }

            }

        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e("mensagens", t.getMessage(), t);
            idMsg = 0;
        }

        return idMsg;
    }

    /**
     * Copies url, url_thumb and file_size from m into the row with m's id. If a row changed, it
     * copies the same values into the cached image with that id in m's profile list. Each cached
     * entry is checked and changed while holding its own monitor, so code that synchronizes on the
     * same message does not see a half-applied change.
     */
    public void modifyPath(MessageTypeImage m) {

        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("url", m.getUrl());
            cv.put("url_thumb", m.getUrlThumb());
            cv.put("file_size", m.getSize());
            boolean sucesso = db.update("mensagens", cv, "id = ?", new String[]{String.valueOf(
                    m.getId())}) > 0;

            // If no row matched there is nothing to mirror, so the cache is left untouched.
            if (!sucesso) return;

            if (messageCache.asMap().containsKey(m.getIdProfile())) {

                List<MessageChat> msgs = messageCache.get(m.getIdProfile());

                for (int i = msgs.size() - 1; i >= 0; i--) {

                    MessageChat msg = msgs.get(i);

                    synchronized (msg) {

                        // Both the id and the subclass must match, so a cached audio or text entry
                        // with the same id is skipped.
                        if (msg.getId() == m.getId() && msg instanceof MessageTypeImage) {

                            MessageTypeImage msgE = (MessageTypeImage) msg;

                            msgE.setSize(m.getSize());
                            msgE.setUrl(m.getUrl());
                            msgE.setUrlThumb(m.getUrlThumb());
                            break;

                        }

                    }

                }

            }

        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e("mensagens", t.getMessage(), t);
        }
    }

    /**
     * Same flow as the image overload, but only url and file_size are written. audio_seconds and
     * the other columns are left as they are.
     */
    public void modifyPath(MessageTypeAudio m) {

        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("url", m.getUrl());
            cv.put("file_size", m.getSize());
            boolean sucesso = db.update("mensagens", cv, "id = ?", new String[]{String.valueOf(
                    m.getId())}) > 0;

            if (!sucesso) return;

            if (messageCache.asMap().containsKey(m.getIdProfile())) {

                List<MessageChat> msgs = messageCache.get(m.getIdProfile());

                for (int i = msgs.size() - 1; i >= 0; i--) {
                    MessageChat msg = msgs.get(i);

                    synchronized (msg) {

                        if (msg.getId() == m.getId() && msg instanceof MessageTypeAudio) {

                            MessageTypeAudio msgE = (MessageTypeAudio) msg;

                            msgE.setSize(m.getSize());
                            msgE.setUrl(m.getUrl());
                            break;

                        }

                    }

                }

            }

        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e("mensagens", t.getMessage(), t);
        }

    }

    /**
     * Unlike the other writers, this removes the cached entry first and then the row. The message
     * therefore disappears from the cached list even if the database delete fails, and nothing
     * here reloads the cache.
     */
    public void delete(long id, String idProfile) {

        try {

            if (messageCache.asMap().containsKey(idProfile)) {

                List<MessageChat> list = messageCache.get(idProfile);
                for (int i = list.size() - 1; i >= 0; i--) {
                    MessageChat message = list.get(i);

                    synchronized (message) {

                        if (message.getId() == id) {
                            list.remove(i);
                            break;
                        }

                    }

                }

            }

            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("id", id);

            db.delete("mensagens", "id = ?", new String[]{String.valueOf(id)});

        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e("mensagens", t.getMessage(), t);
        }

    }

    /**
     * Deletes every row of the profile and returns true only if at least one row went away.
     * Invalidating the cached list makes the next read load the now-empty table. If the profile
     * equals ChatActivity.CHAT_OPENED_ID, the removal listener reloads and reinserts the list at
     * once. TalkDao is then told about the profile with a null message, even when no row was
     * deleted.
     */
    public boolean clean(String idProfile) {

        boolean sucesso = false;

        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();

            sucesso = db.delete("mensagens", "id_pessoa = ?", new String[]{idProfile}) > 0;

            if (messageCache.asMap().containsKey(idProfile)) {
                messageCache.invalidate(idProfile);
            }

            TalkDao.getInstance().updateLastMessage(null, idProfile, false);

        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e("mensagens", t.getMessage(), t);
            sucesso = false;
        }

        return sucesso;
    }

    /**
     * Unlike the writers, this uses get without checking the key first, so it can trigger a
     * database load for a profile that is not cached. Loader errors arrive as exceptions, which
     * are caught and turn into null.
     */
    public MessageChat getMessage(String contactId, String idDeviceFrom) {

        try {

            List<MessageChat> msgs = messageCache.get(contactId);
            if (msgs == null) return null;
            for (MessageChat m : msgs) {

                // Only received messages are matched, so one of the user's own messages with the
                // same device id is never returned.
                if (m.isMine()) continue;

                if (idDeviceFrom.equals(m.getIdDeviceFrom())) {
                    return m;
                }

            }

        } catch (Exception e) {
            FirebaseCrash.report(e);
            Log.e("mensagens", e.getMessage(), e);
        }

        return null;
    }

    /**
     * Matches on the exact sent time in milliseconds, for both own and received messages. Messages
     * with no date never match, and when several share the same time the first in list order wins.
     */
    public MessageChat getMessage(String contactId, long dataSent) {

        try {

            List<MessageChat> msgs = messageCache.get(contactId);
            if (msgs == null) return null;
            for (MessageChat m : msgs) {

                if (m.getDateSent() != null && m.getDateSent().getTime() == dataSent) {
                    return m;
                }

            }

        } catch (Exception e) {
            FirebaseCrash.report(e);
            Log.e("mensagens", e.getMessage(), e);
        }

        return null;
    }

    /**
     * Loads the profile's list through the cache if needed and returns a new list sorted by
     * ascending id. Callers can reorder or trim the result without touching the cache, though the
     * message objects themselves are shared. On an error, the caller gets whatever was copied
     * before the failure.
     */
    public List<MessageChat> list(String idTalk) {

        List<MessageChat> lista = new ArrayList<MessageChat>();

        try {

            List<MessageChat> list = messageCache.get(idTalk);
            for (MessageChat m : list) {
                lista.add(m);
            }

            orderAsc(lista);

        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e("mensagens", t.getMessage(), t);
        }

        return lista;
    }

    /**
     * Orders by ascending id using the difference between the ids. With ids 5 and 12 the
     * comparator yields -7, so 5 comes first.
     */
    private void orderAsc(List<MessageChat> msgs) {

        Comparator<MessageChat> comparator = new Comparator<MessageChat>() {
            @Override
            public int compare(MessageChat c1, MessageChat c2) {
                return Long.valueOf(c1.getId() - c2.getId()).intValue();
            }
        };
        Collections.sort(msgs, comparator);
    }

    /**
     * Same as orderAsc with the operands swapped. With ids 5 and 12 it yields 7, so 12 comes
     * first.
     */
    private void orderDesc(List<MessageChat> msgs) {

        Comparator<MessageChat> comparator = new Comparator<MessageChat>() {
            @Override
            public int compare(MessageChat c1, MessageChat c2) {
                return Long.valueOf(c2.getId() - c1.getId()).intValue();
            }
        };
        Collections.sort(msgs, comparator);
    }

    /**
     * Reads the rows of idTalk whose id is at least lastId, newest first, capped at limit rows,
     * and parses each one. There is no catch here, so errors propagate to the cache loader and
     * from there to whichever get call triggered it.
     */
    private List<MessageChat> listFromDatabase(String idTalk, long limit, long lastId) {

        List<MessageChat> list = new ArrayList<MessageChat>();

        SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();

        String tabela = "mensagens AS m";

        // A null column list selects every column, which parseFromCursor needs for all the
        // type-specific fields.
        String[] colunas = null;

        String where = "id_pessoa = ? AND id >= ?";
        String[] whereArgs = new String[]{idTalk, String.valueOf(lastId)};

        String groupBy = null;
        String having = null;
        String orderBy = "id DESC";

        // The query API takes the limit as text. Integer.MAX_VALUE from the loader means in
        // practice that every row is returned.
        String limite = String.valueOf(limit);

        Cursor res = db.query(tabela, colunas, where, whereArgs, groupBy, having, orderBy, limite);
        while (res.moveToNext()) {

            MessageChat m = parseFromCursor(res);
            list.add(m);

        }
        res.close();

        return list;
    }

}
