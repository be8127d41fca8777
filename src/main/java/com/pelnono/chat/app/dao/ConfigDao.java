/*
 * Keeps application settings as name/value strings in the configuration table and mirrors them in
 * an in-memory map that is filled once when the singleton is built. Reads through getValue and
 * exist use only the map. insert, update and delete write to SQLite first and change the map only
 * after the database reports an affected row, so the two stay in step while nothing else writes
 * the table. Null values are stored as empty strings. insert adds only new names and update
 * changes only existing ones, so callers choose between them with exist.
 */
package com.pelnono.chat.app.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.util.concurrent.ConcurrentHashMap;

public class ConfigDao {

    /**
     * Static, so it outlives the instance; it is null until loadCache runs and then stays for the
     * life of the process.
     */
    private static ConcurrentHashMap<String, String> cache = null;
    private static ConfigDao instance = null;

    public static synchronized ConfigDao getInstance() {
        if (instance == null) {
            instance = new ConfigDao();
        }
        return instance;
    }

    private ConfigDao() {
        loadCache();
    }

    /**
     * Reads every config row into the map. The map is assigned before the query, so if the query
     * fails the DAO keeps working with an empty cache rather than a null one. A later call won't
     * retry, because the null check no longer passes.
     */
    private synchronized void loadCache() {
        if (cache == null) {
            cache = new ConcurrentHashMap<>();
            Cursor res = null;
            try {
                SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
                res = db.rawQuery("SELECT * FROM " + BaseDao.CONFIG_TABLE_NAME, null);
                while (res.moveToNext()) {
                    String name = res.getString(res.getColumnIndex(BaseDao.CONFIG_COLUMN_NAME));
                    String value = res.getString(res.getColumnIndex(BaseDao.CONFIG_COLUMN_VALUE));
                    // Turns SQL NULL into an empty string, matching what insert and update store
                    // and what getValue returns for missing names.
                    if (value == null) {
                        value = "";
                    }
                    cache.put(name, value);
                }
            } catch (Throwable e) {
                FirebaseCrash.report(e);
                Log.e(BaseDao.CONFIG_TABLE_NAME, e.getMessage(), e);
            } finally {
                if (res != null) {
                    res.close();
                }
            }
        }
    }

    /**
     * The name column is unique, so inserting an existing name makes SQLiteDatabase.insert return
     * -1 instead of throwing; the method then returns false and the cache keeps its old value.
     */
    public boolean insert(String name, String value) {
        boolean inserted = false;
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            if (value == null) {
                value = "";
            }
            contentValues.put(BaseDao.CONFIG_COLUMN_NAME, name);
            contentValues.put(BaseDao.CONFIG_COLUMN_VALUE, value);
            long result = db.insert(BaseDao.CONFIG_TABLE_NAME, null, contentValues);
            if (result > 0) {
                cache.put(name, value);
                inserted = true;
            }
        } catch (Throwable e) {
            FirebaseCrash.report(e);
            Log.e(BaseDao.CONFIG_TABLE_NAME, e.getMessage(), e);
        }
        return inserted;
    }

    /**
     * Answers from the cache only: a missing name and a name stored with an empty value both
     * return "", so use exist to tell them apart.
     */
    public String getValue(String name) {
        if (cache.containsKey(name)) {
            return cache.get(name);
        } else {
            return "";
        }
    }

    public boolean exist(String name) {
        return cache.containsKey(name);
    }

    /**
     * Changes only a row that already exists: for an unknown name the update touches zero rows,
     * returns false and adds nothing to the cache.
     */
    public boolean update(String name, String value) {
        boolean result = false;
        try {
            if (value == null) {
                value = "";
            }
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(BaseDao.CONFIG_COLUMN_VALUE, value);
            long sucess = db.update(BaseDao.CONFIG_TABLE_NAME, contentValues, BaseDao.CONFIG_COLUMN_NAME + " = ?", new String[]{name});
            if (sucess > 0) {
                cache.remove(name);
                cache.put(name, value);
                result = true;
            }
        } catch (Throwable e) {
            FirebaseCrash.report(e);
            Log.e(BaseDao.CONFIG_TABLE_NAME, e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns the number of rows removed, which is at most one because names are unique; any
     * failure is reported and turned into 0.
     */
    public Integer delete(String name) {
        Integer result = 0;
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            result = db.delete(BaseDao.CONFIG_TABLE_NAME, BaseDao.CONFIG_COLUMN_NAME + " = ?", new String[]{name});
            if (result > 0) {
                cache.remove(name);
            }
        } catch (Throwable e) {
            FirebaseCrash.report(e);
            Log.e(BaseDao.CONFIG_TABLE_NAME, e.getMessage(), e);
            result = 0;
        }
        return result;
    }

}
