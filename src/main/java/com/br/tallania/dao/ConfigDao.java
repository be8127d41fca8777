/*
 * Stores named string settings in the configuracao table and serves reads from an in-memory map
 * that the private constructor loads once. getValue and exist read only the map. insert, update
 * and delete change the table first and touch the map only when a row was affected, so the two
 * stay in step. A new name needs insert and an existing one needs update, because neither does
 * both.
 */
package com.br.tallania.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.util.concurrent.ConcurrentHashMap;

public class ConfigDao {

    private static ConfigDao instance = null;
    /**
     * ConcurrentHashMap rejects null values, which is why every value is turned into an empty
     * string before it is stored.
     */
    private ConcurrentHashMap<String, String> cache = null;

    private ConfigDao() {
        loadCache();
    }

    public static synchronized ConfigDao getInstance() {
        if (instance == null) {
            instance = new ConfigDao();
        }
        return instance;
    }

    /**
     * Synchronized and guarded by the null check, so the table is read at most once. If the query
     * fails, the map keeps whatever entries were read before the failure.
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
                    if (value == null) {
                        value = "";
                    }
                    cache.put(name, value);
                }
            } catch (Throwable t) {
                FirebaseCrash.report(t);
                Log.e(BaseDao.CONFIG_TABLE_NAME, t.getMessage(), t);
            } finally {
                if (res != null) {
                    res.close();
                }
            }
        }
    }

    public boolean insert(String name, String value) {
        boolean ok = false;

        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            if (value == null) {
                value = "";
            }
            contentValues.put(BaseDao.CONFIG_COLUMN_NAME, name);
            contentValues.put(BaseDao.CONFIG_COLUMN_VALUE, value);
            // The name column is unique, so inserting a name that already exists fails inside
            // SQLiteDatabase.insert. It returns -1 instead of throwing, so ok is false and the map
            // is left unchanged.
            ok = db.insert(BaseDao.CONFIG_TABLE_NAME, null, contentValues) > 0;
            if (ok) {
                cache.put(name, value);
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.CONFIG_TABLE_NAME, t.getMessage(), t);
        }

        return ok;
    }

    /**
     * Returns an empty string both for a missing name and for a stored null or empty value; exist
     * tells these cases apart.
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

    public boolean update(String name, String value) {
        boolean ok = false;
        try {
            if (value == null) {
                value = "";
            }
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(BaseDao.CONFIG_COLUMN_VALUE, value);
            // Matches on name only, so an absent name updates no row, returns false and is not
            // added to the map.
            ok = db.update(BaseDao.CONFIG_TABLE_NAME, contentValues, BaseDao.CONFIG_COLUMN_NAME + " = ?", new String[]{name}) > 0;
            if (ok) {
                cache.put(name, value);
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.CONFIG_TABLE_NAME, t.getMessage(), t);
        }

        return ok;
    }

    public Integer delete(String name) {
        Integer linhas = 0;
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            linhas = db.delete(BaseDao.CONFIG_TABLE_NAME, BaseDao.CONFIG_COLUMN_NAME + " = ?", new String[]{name});
            if (linhas > 0) {
                cache.remove(name);
            }
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.CONFIG_TABLE_NAME, t.getMessage(), t);
            // A failure reports zero deleted rows, the same result as deleting a name that was
            // never stored.
            linhas = 0;
        }
        return linhas;
    }

}
