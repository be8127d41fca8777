/*
 * Defines the local SQLite schema and hands out one shared open helper that every DAO uses. Table
 * and column names live in the public constants, which the DAO classes read to build their SQL, so
 * each name is spelled once. getInstance creates the helper lazily from the application context.
 * The first getWritableDatabase call on it runs onCreate for a new file, or onUpgrade when the
 * stored version is below DATABASE_VERSION. onCreate builds the five tables and their indexes, and
 * onUpgrade brings older files to the same shape.
 */
package com.br.tallania.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.br.tallania.MyApplication;
import com.google.firebase.crash.FirebaseCrash;

public class BaseDao extends SQLiteOpenHelper {

    /**
     * A change to one of these names reaches only databases created afterwards. onUpgrade has no
     * rename step, so existing files keep the old table or column name, and queries built from the
     * new constant would not find it.
     */
    public static String DATABASE_NAME = "corechar.db";
    public static String MESSAGE_TABLE_NAME = "mensagens";
    public static String MESSAGE_COLUMN_ID = "id";
    public static String MESSAGE_COLUMN_ID_SERVER = "id_servidor";
    public static String MESSAGE_COLUMN_ID_PROFILE = "id_pessoa";
    public static String MESSAGE_COLUMN_ID_DEVICE_FROM = "id_dvc_de";
    public static String MESSAGE_COLUMN_MSG = "mensagem";
    public static String MESSAGE_COLUMN_MINE = "minha";
    public static String MESSAGE_COLUMN_STATUS = "situacao";
    public static String MESSAGE_COLUMN_DATE_TIME = "hora";
    public static String MESSAGE_COLUMN_TYPE = "tipo";
    public static String MESSAGE_COLUMN_URL = "url";
    public static String MESSAGE_COLUMN_URL_THUMB = "url_thumb";
    public static String MESSAGE_COLUMN_SIZE = "file_size";
    public static String MESSAGE_COLUMN_SECONDS = "audio_seconds";
    public static String TALK_TABLE_NAME = "conversa";
    public static String TALK_COLUMN_ID = "id";
    public static String TALK_COLUMN_ID_PROFILE = "id_pessoa";
    public static String TALK_COLUMN_NICK = "apelido";
    public static String TALK_COLUMN_AGE = "idade";
    public static String TALK_COLUMN_GENDER = "sexo";
    public static String TALK_COLUMN_IMAGE_PROFILE = "imagem";
    public static String TALK_COLUMN_IMAGE_PROFILE_THUMB = "image_thumb";
    public static String TALK_COLUMN_LAST_UPDATE = "last_update";
    public static String TALK_COLUMN_LAST_MESSAGE_ID = "last_msg_id";
    public static String TALK_COLUMN_STATUS = "situacao";
    public static String TALK_COLUMN_BLOCKED = "bloqueado";
    public static String TALK_COLUMN_UNREAD = "nao_lidas";
    public static String TALK_COLUMN_FAVORITE = "favorite";
    public static String CONFIG_TABLE_NAME = "configuracao";
    public static String CONFIG_COLUMN_ID = "id";
    public static String CONFIG_COLUMN_NAME = "nick";
    public static String CONFIG_COLUMN_VALUE = "value";
    public static String BLOCKED_TABLE_NAME = "blockeds";
    public static String BLOCKED_COLUMN_ID = "id";
    public static String BLOCKED_COLUMN_ID_PROFILE = "profile";
    public static String SUBSCRIBE_TABLE_NAME = "subscribe";
    public static String SUBSCRIBE_COLUMN_ID = "id";
    public static String SUBSCRIBE_COLUMN_TOPIC = "topic";
    public static String SUBSCRIBE_COLUMN_LAST_UPDATE = "last_update";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, with the stored version
     * as oldVersion. Each new version needs a matching branch there and the same change in
     * onCreate.
     */
    private static final int DATABASE_VERSION = 12;
    /**
     * Shared by every caller of getInstance, so all DAOs work through one helper and the database
     * it keeps open.
     */
    private static BaseDao helper;

    public BaseDao() {
        // MyApplication.getAppContext() must already return a context when the first getInstance
        // call runs.
        super(MyApplication.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads calling at once cannot each build a helper; the null check
     * and the assignment both run under the class lock.
     */
    public static synchronized BaseDao getInstance() {
        if (helper == null) {
            helper = new BaseDao();
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A failing statement is reported and swallowed, so onCreate still returns normally and
        // the helper commits the statements that ran before it.
        try {
            db.execSQL("CREATE TABLE " + MESSAGE_TABLE_NAME + "(" +
                    MESSAGE_COLUMN_ID + " integer primary key, " +
                    MESSAGE_COLUMN_ID_PROFILE + " text," +
                    MESSAGE_COLUMN_ID_DEVICE_FROM + " text," +
                    MESSAGE_COLUMN_ID_SERVER + " text," +
                    MESSAGE_COLUMN_MSG + " text," +
                    MESSAGE_COLUMN_STATUS + " integer," +
                    MESSAGE_COLUMN_DATE_TIME + " integer," +
                    MESSAGE_COLUMN_TYPE + " integer," +
                    MESSAGE_COLUMN_URL + " text," +
                    MESSAGE_COLUMN_URL_THUMB + " text," +
                    MESSAGE_COLUMN_SIZE + " integer," +
                    MESSAGE_COLUMN_SECONDS + " integer," +
                    MESSAGE_COLUMN_MINE + " integer);");
            // The unique constraint on nick allows at most one row per setting name, so
            // ConfigDao.insert returns false for a name that is already stored.
            db.execSQL("CREATE TABLE " + CONFIG_TABLE_NAME + "(" +
                    CONFIG_COLUMN_ID + " integer primary key, " +
                    CONFIG_COLUMN_NAME + " text unique," +
                    CONFIG_COLUMN_VALUE + " text);");
            db.execSQL("CREATE TABLE " + TALK_TABLE_NAME + "(" +
                    TALK_COLUMN_ID + " integer primary key, " +
                    TALK_COLUMN_ID_PROFILE + " text," +
                    TALK_COLUMN_NICK + " text," +
                    TALK_COLUMN_GENDER + " text," +
                    TALK_COLUMN_IMAGE_PROFILE + " text," +
                    TALK_COLUMN_IMAGE_PROFILE_THUMB + " text," +
                    TALK_COLUMN_LAST_UPDATE + " integer," +
                    TALK_COLUMN_LAST_MESSAGE_ID + " integer," +
                    TALK_COLUMN_AGE + " integer," +
                    TALK_COLUMN_STATUS + " integer," +
                    TALK_COLUMN_BLOCKED + " integer," +
                    TALK_COLUMN_FAVORITE + " integer," +
                    TALK_COLUMN_UNREAD + " integer);");
            db.execSQL("CREATE TABLE " + BLOCKED_TABLE_NAME + "(" +
                    BLOCKED_COLUMN_ID + " integer primary key, " +
                    BLOCKED_COLUMN_ID_PROFILE + " text);");
            db.execSQL("CREATE TABLE " + SUBSCRIBE_TABLE_NAME + "(" +
                    SUBSCRIBE_COLUMN_ID + " integer primary key, " +
                    SUBSCRIBE_COLUMN_LAST_UPDATE + " integer," +
                    SUBSCRIBE_COLUMN_TOPIC + " text);");
            // Index names are built from the column names: message_ + id_pessoa + _idx gives
            // message_id_pessoa_idx. onUpgrade builds talk_favorite_idx the same way, so both
            // paths end with the same index name.
            db.execSQL("CREATE INDEX message_" + MESSAGE_COLUMN_ID_PROFILE + "_idx ON " + MESSAGE_TABLE_NAME + " (" + MESSAGE_COLUMN_ID_PROFILE + ");");
            db.execSQL("CREATE INDEX message_" + MESSAGE_COLUMN_ID_DEVICE_FROM + "_idx ON " + MESSAGE_TABLE_NAME + " (" + MESSAGE_COLUMN_ID_DEVICE_FROM + ");");
            db.execSQL("CREATE INDEX talk_" + TALK_COLUMN_ID_PROFILE + "_idx ON " + TALK_TABLE_NAME + " (" + TALK_COLUMN_ID_PROFILE + ");");
            db.execSQL("CREATE INDEX talk_" + TALK_COLUMN_LAST_UPDATE + "_idx ON " + TALK_TABLE_NAME + " (" + TALK_COLUMN_LAST_UPDATE + ");");
            db.execSQL("CREATE INDEX talk_" + TALK_COLUMN_FAVORITE + "_idx ON " + TALK_TABLE_NAME + " (" + TALK_COLUMN_FAVORITE + ");");
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A failed step is reported and rethrown, so the helper rolls the whole upgrade back and
        // keeps the old version; the next open runs the upgrade again.
        try {
            Log.i("BaseDao", "onUpgrade");
            // Only files at version 9 or 10 get the favorite column here. For example, oldVersion
            // 10 runs this branch and the next one, while oldVersion 11 skips straight to the
            // table creation below.
            if (oldVersion > 8 && oldVersion < 11) {
                db.execSQL("ALTER TABLE " + TALK_TABLE_NAME + " ADD COLUMN " + TALK_COLUMN_FAVORITE + " integer");
                db.execSQL("CREATE INDEX talk_" + TALK_COLUMN_FAVORITE + "_idx ON " + TALK_TABLE_NAME + " (" + TALK_COLUMN_FAVORITE + ")");
            }
            // Every version below 12 gets these two tables, unless they are already there. Their
            // definitions must match onCreate.
            if (oldVersion < 12) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + BLOCKED_TABLE_NAME + " (" + BLOCKED_COLUMN_ID + " integer primary key, " + BLOCKED_COLUMN_ID_PROFILE + " text )");
                db.execSQL("CREATE TABLE IF NOT EXISTS " + SUBSCRIBE_TABLE_NAME + " (" + SUBSCRIBE_COLUMN_ID + " integer primary key, " + SUBSCRIBE_COLUMN_LAST_UPDATE + " integer," + SUBSCRIBE_COLUMN_TOPIC + " text )");
            }
        } catch (Exception e) {
            Log.e("onUpgrade", e.getMessage(), e);
            FirebaseCrash.report(e);
            throw e;
        }
    }
}
