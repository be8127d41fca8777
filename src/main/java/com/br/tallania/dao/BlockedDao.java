/*
 * Stores blocked profile ids in the blockeds table and mirrors them in an in-memory list, so reads
 * need no query. The constructor fills the list once through list(). add and remove write to the
 * table first and change the list only when that call did not throw.
 */
package com.br.tallania.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.List;

public class BlockedDao {

    private static BlockedDao instance = null;
    /**
     * Null until the first list() call. After that it stays the same list object, so the table is
     * read only once per instance.
     */
    private List<String> cache;

    public BlockedDao() {
        list();
    }

    public static synchronized BlockedDao getInstance() {
        if (instance == null) {
            instance = new BlockedDao();
        }
        return instance;
    }

    public void add(String idProfile) {
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(BaseDao.BLOCKED_COLUMN_ID_PROFILE, idProfile);
            // Nothing checks for an existing row, so adding the same id twice stores two rows and
            // two list entries.
            db.insert(BaseDao.BLOCKED_TABLE_NAME, null, contentValues);
            cache.add(idProfile);
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.BLOCKED_TABLE_NAME, t.getMessage(), t);
        }
    }

    public void remove(String idProfile) {
        try {
            SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
            db.delete(BaseDao.BLOCKED_TABLE_NAME, BaseDao.BLOCKED_COLUMN_ID_PROFILE + " = ?", new String[]{idProfile});
            cache.remove(idProfile);
        } catch (Throwable t) {
            FirebaseCrash.report(t);
            Log.e(BaseDao.BLOCKED_TABLE_NAME, t.getMessage(), t);
        }
    }

    /**
     * Returns the cache itself, not a copy: callers see later add and remove calls, and any change
     * they make alters the cache.
     */
    public List<String> list() {
        if (cache == null) {
            cache = new ArrayList<>();

            Cursor res = null;
            try {
                SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
                res = db.rawQuery("SELECT * FROM " + BaseDao.BLOCKED_TABLE_NAME, null);
                while (res.moveToNext()) {
                    String value = res.getString(res.getColumnIndex(BaseDao.BLOCKED_COLUMN_ID_PROFILE));
                    if (value != null) {
                        cache.add(value);
                    }
                }
            } catch (Throwable t) {
                FirebaseCrash.report(t);
                Log.e(BaseDao.BLOCKED_TABLE_NAME, t.getMessage(), t);
            } finally {
                if (res != null) {
                    res.close();
                }
            }
        }
        return cache;
    }

}
