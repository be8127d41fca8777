/*
 * Keeps topic subscriptions in a SQLite table and mirrors them in a list held by one synchronized
 * singleton. list() fills that list once, deleting rows older than two days and skipping topics
 * evalUnsubscribe rejects. add() and remove() then change table and list together. Errors are
 * reported and logged, never rethrown.
 */
package com.br.tallania.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.br.tallania.ChatActivity;
import com.br.tallania.service.MQConnectionService;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SubscribeDao {
	
	private static SubscribeDao instance = null;
	
	/**
	 * Null until list() first runs and never reloaded after that, so every later call returns this
	 * same list.
	 */
	private List<String> cache;

	public SubscribeDao(){
	}
	
	/**
	 * Loads the cache once the instance is set, so a new instance already holds filtered topics
	 * and the unsubscribes made while loading reach this same instance.
	 */
	public static synchronized SubscribeDao getInstance(){
		if (instance == null) {
			instance = new SubscribeDao();
			instance.list();
		}
		return instance;
	}
	
	/**
	 * Each call inserts a new row stamped with the current time, so the same topic can be stored
	 * more than once.
	 */
	public void add(String topic){
		try {
			SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put(BaseDao.SUBSCRIBE_COLUMN_TOPIC, topic);
			contentValues.put(BaseDao.SUBSCRIBE_COLUMN_LAST_UPDATE, new Date().getTime());
			db.insert(BaseDao.SUBSCRIBE_TABLE_NAME, null, contentValues);
			cache.add(topic);
		} catch (Throwable t) {
			FirebaseCrash.report(t);
			Log.e(BaseDao.SUBSCRIBE_TABLE_NAME, t.getMessage(), t);
		}
	}
	
	public void remove(String filter){
		try {
			SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
			db.delete(BaseDao.SUBSCRIBE_TABLE_NAME,BaseDao.SUBSCRIBE_COLUMN_TOPIC+" = ?",new String[]{filter});
			// removeAll with a singleton drops every copy, matching the delete of every row with
			// that topic.
			cache.removeAll(Collections.singleton(filter));
		} catch (Throwable t) {
			FirebaseCrash.report(t);
			Log.e(BaseDao.SUBSCRIBE_TABLE_NAME, t.getMessage(), t);
		}
		
	}
	
	public List<String> list(){
		if(cache == null){
			Cursor res = null;
			// Assigned before the query so the remove calls made inside the loop find a list to
			// update.
			cache = new ArrayList<String>();
			try {
				SQLiteDatabase db = BaseDao.getInstance().getWritableDatabase();
				res =  db.rawQuery( "SELECT * FROM " + BaseDao.SUBSCRIBE_TABLE_NAME, null );
				Calendar expire = Calendar.getInstance();
				// Example: run at noon on the 10th, a row updated at 11:00 on the 8th is deleted,
				// one at 13:00 kept.
				expire.add(Calendar.DAY_OF_MONTH,-2);
				while(res.moveToNext()){
					String value = res.getString(res.getColumnIndex(BaseDao.SUBSCRIBE_COLUMN_TOPIC));
					Long lasTUpdate = res.getLong(res.getColumnIndex(BaseDao.SUBSCRIBE_COLUMN_LAST_UPDATE));
					if(value != null){
						// False means the topic was just unsubscribed; such rows are skipped but
						// not deleted.
						boolean inList = evalUnsubscribe(value);
						if(inList){
							if(lasTUpdate > expire.getTimeInMillis()){
								cache.add(value);
							}else{
								remove(value);
							}
						}
						
					}
				}
			} catch (Throwable t) {
				FirebaseCrash.report(t);
				Log.e(BaseDao.SUBSCRIBE_TABLE_NAME, t.getMessage(), t);
			}finally{
				if (res != null){
					res.close();
				}
			}
		}
		return cache;	
	}
	
	/**
	 * Returns false only after asking the MQ service to unsubscribe: a presence topic whose text
	 * from index 17 differs from the open chat id, or a detail topic whose text from index 15
	 * isn't in the talk cache. Anything else, or an exception, gives true.
	 */
	private boolean evalUnsubscribe(String topic){
		try {
			if(topic.contains("presence")){
				String id = topic.substring(17);
				if(!id.equals(ChatActivity.CHAT_OPENED_ID)){
					MQConnectionService.getInstance().unsubscribe(topic);
					return false;
				}
			}else if(topic.contains("detail")){
				String id = topic.substring(15);
				if(!TalkDao.getInstance().inCache(id)){
					MQConnectionService.getInstance().unsubscribe(topic);
					return false;
				}
			}
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
		return true;
	}
	
	/**
	 * Unsubscribes stale topics but leaves them in the list and the table.
	 */
	public void verifyUnsubscribe(){
		try {
			if(cache != null)
				for (String topic : cache) {
					evalUnsubscribe(topic);
				}
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}
	
}
