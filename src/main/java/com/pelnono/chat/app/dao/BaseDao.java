/*
 * Defines the local SQLite schema for messages, conversations and key/value settings, and hands
 * out one shared helper plus one shared remote database handle. Other DAOs build their SQL from
 * the public table and column constants here, so renaming one changes both the created schema and
 * every query that uses it. getInstance must run after the application context is available,
 * because the constructor reads it. Tables and indexes are created the first time a readable or
 * writable database is opened.
 */
package com.pelnono.chat.app.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.FirebaseDatabase;
import com.pelnono.chat.app.MyApplication;

public class BaseDao extends SQLiteOpenHelper {

    /**
     * File name of the local database; changing it makes the helper open a new, empty file instead
     * of the existing one.
     */
    public static final String DATABASE_NAME = "pepperchat.db";
    //message table
    public static final String MESSAGE_TABLE_NAME = "mensagens";
    public static final String MESSAGE_COLUMN_ID = "id";
    public static final String MESSAGE_COLUMN_ID_PROFILE = "id_pessoa";
    public static final String MESSAGE_COLUMN_ID_DEVICE_FROM = "id_dvc_de";
    public static final String MESSAGE_COLUMN_ID_SERVER = "id_servidor";
    public static final String MESSAGE_COLUMN_MSG = "mensagem";
    public static final String MESSAGE_COLUMN_STATUS = "situacao";
    public static final String MESSAGE_COLUMN_DATE_TIME = "hora";
    public static final String MESSAGE_COLUMN_TYPE = "tipo";
    public static final String MESSAGE_COLUMN_URL = "url";
    public static final String MESSAGE_COLUMN_URL_THUMB = "url_thumb";
    public static final String MESSAGE_COLUMN_SIZE = "file_size";
    /**
     * The schema declares this as integer, since SQLite has no boolean type; which values mark a
     * message as the user's own is left to callers.
     */
    public static final String MESSAGE_COLUMN_MINE = "minha";
    public static final String MESSAGE_COLUMN_SECONDS = "audio_seconds";
    //talk table
    public static final String TALK_TABLE_NAME = "conversa";
    public static final String TALK_COLUMN_ID = "id";
    public static final String TALK_COLUMN_ID_PROFILE = "id_pessoa";
    public static final String TALK_COLUMN_NICK = "apelido";
    public static final String TALK_COLUMN_GENDER = "sexo";
    public static final String TALK_COLUMN_IMAGE_PROFILE = "imagem";
    public static final String TALK_COLUMN_IMAGE_PROFILE_THUMB = "image_thumb";
    public static final String TALK_COLUMN_LAST_UPDATE = "last_update";
    public static final String TALK_COLUMN_FAVORITE = "favorite";
    /**
     * Holds a message id as a plain integer with no foreign key, so nothing in the schema keeps it
     * in step with the message table.
     */
    public static final String TALK_COLUMN_LAST_MESSAGE_ID = "last_msg_id";
    public static final String TALK_COLUMN_AGE = "idade";
    public static final String TALK_COLUMN_STATUS = "situacao";
    public static final String TALK_COLUMN_BLOCKED = "bloqueado";
    public static final String TALK_COLUMN_UNREAD = "nao_lidas";
    //config table
    public static final String CONFIG_TABLE_NAME = "configuracao";
    public static final String CONFIG_COLUMN_ID = "id";
    public static final String CONFIG_COLUMN_NAME = "nick";
    public static final String CONFIG_COLUMN_VALUE = "value";
    /**
     * Passed to the helper; raising it makes the helper call onUpgrade on existing files instead
     * of onCreate.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Single helper shared by every caller of getInstance, so they all work on the same
     * connection.
     */
    private static BaseDao helper;
    private static FirebaseDatabase database;

    /**
     * Returns the shared remote database instance and turns off its on-disk persistence the first
     * time through. That setting has to be applied before the instance is used for anything else,
     * which is why it sits inside the null check right after getInstance.
     */
    public static FirebaseDatabase getDatabase() {
        if (database == null) {
            database = FirebaseDatabase.getInstance();
            database.setPersistenceEnabled(false);
        }
        return database;
    }

    /**
     * Uses the application-wide context so the helper holds no reference to a shorter-lived
     * component; the null factory selects the default cursor factory.
     */
    public BaseDao() {
        super(MyApplication.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so concurrent first calls still produce one helper; creating it doesn't open
     * the file, which happens on the first getReadableDatabase or getWritableDatabase call.
     */
    public static synchronized BaseDao getInstance() {
        if (helper == null) {
            helper = new BaseDao();
        }
        return helper;
    }

    /**
     * Called by the helper only when the database file has no schema yet. All statements share one
     * try block, so a failure skips every statement after it, sends the exception to crash
     * reporting and lets the open continue.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE "
                    + MESSAGE_TABLE_NAME + "("
                    + MESSAGE_COLUMN_ID + " integer primary key, "
                    + MESSAGE_COLUMN_ID_PROFILE + " text,"
                    + MESSAGE_COLUMN_ID_DEVICE_FROM + " text,"
                    + MESSAGE_COLUMN_ID_SERVER + " text,"
                    + MESSAGE_COLUMN_MSG + " text,"
                    + MESSAGE_COLUMN_STATUS + " integer,"
                    + MESSAGE_COLUMN_DATE_TIME + " integer,"
                    + MESSAGE_COLUMN_TYPE + " integer,"
                    + MESSAGE_COLUMN_URL + " text,"
                    + MESSAGE_COLUMN_URL_THUMB + " text,"
                    + MESSAGE_COLUMN_SIZE + " integer,"
                    + MESSAGE_COLUMN_SECONDS + " integer,"
                    + MESSAGE_COLUMN_MINE + " integer);");

            db.execSQL("CREATE TABLE "
                    + CONFIG_TABLE_NAME + "("
                    + CONFIG_COLUMN_ID + " integer primary key, "
                    + CONFIG_COLUMN_NAME + " text unique,"
                    + CONFIG_COLUMN_VALUE + " text);");

            db.execSQL("CREATE TABLE "
                    + TALK_TABLE_NAME + "("
                    + TALK_COLUMN_ID + " integer primary key, "
                    + TALK_COLUMN_ID_PROFILE + " text,"
                    + TALK_COLUMN_NICK + " text,"
                    + TALK_COLUMN_GENDER + " text,"
                    + TALK_COLUMN_IMAGE_PROFILE + " text,"
                    + TALK_COLUMN_IMAGE_PROFILE_THUMB + " text,"
                    + TALK_COLUMN_LAST_UPDATE + " integer,"
                    + TALK_COLUMN_FAVORITE + " integer,"
                    + TALK_COLUMN_LAST_MESSAGE_ID + " integer,"
                    + TALK_COLUMN_AGE + " integer,"
                    + TALK_COLUMN_STATUS + " integer,"
                    + TALK_COLUMN_BLOCKED + " integer,"
                    + TALK_COLUMN_UNREAD + " integer);");

            // Indexes on profile id, sender device, last update and favorite flag, so filtering or
            // sorting on these columns doesn't scan the whole table.
            db.execSQL("CREATE INDEX message_id_pessoa_idx ON " + MESSAGE_TABLE_NAME + " (" + MESSAGE_COLUMN_ID_PROFILE + ");");
            db.execSQL("CREATE INDEX message_id_dvc_de_idx ON " + MESSAGE_TABLE_NAME + " (" + MESSAGE_COLUMN_ID_DEVICE_FROM + ");");
            db.execSQL("CREATE INDEX talk_id_pessoa_idx ON " + TALK_TABLE_NAME + " (" + TALK_COLUMN_ID_PROFILE + ");");
            db.execSQL("CREATE INDEX talk_last_update_idx ON " + TALK_TABLE_NAME + " (" + TALK_COLUMN_LAST_UPDATE + ");");
            db.execSQL("CREATE INDEX talk_favorite_idx ON " + TALK_TABLE_NAME + " (" + TALK_COLUMN_FAVORITE + ");");
        } catch (Exception ex) {
            FirebaseCrash.report(ex);
        }
    }

    /**
     * Runs when DATABASE_VERSION exceeds the version stored in the file; here it only writes a log
     * line and leaves existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            Log.i("BaseDao", "onUpgrade");
        } catch (Exception ex) {
            FirebaseCrash.report(ex);
        }
    }

}
