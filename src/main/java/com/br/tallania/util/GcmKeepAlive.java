/*
 * Sends the GTALK and MCS heartbeat broadcasts through the application context, at most one pair
 * every 40 seconds. A lazily created singleton holds the context, the two prebuilt intents and
 * lastVerify, the time of the last send. broadcastIntents asks canSend, which both decides and
 * records the new time.
 */
package com.br.tallania.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.br.tallania.MyApplication;

import java.util.Calendar;
import java.util.Date;

public class GcmKeepAlive {

	private static GcmKeepAlive instance;
	private static final String TAG = "GcmKeepAlive";
	private Date lastVerify = null;
	protected Context mContext;

	protected Intent gTalkHeartBeatIntent;
	protected Intent mcsHeartBeatIntent;

	public static GcmKeepAlive getInstance() {
		if (instance == null) {
			instance = new GcmKeepAlive();
		}
		return instance;
	}

	private GcmKeepAlive() {
		super();
		this.mContext = MyApplication.getAppContext();
		gTalkHeartBeatIntent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
		mcsHeartBeatIntent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
	}

	public void broadcastIntents() {
		if (canSend()) {
			Log.i(TAG, "sending heart beat to keep gcm alive");
			mContext.sendBroadcast(gTalkHeartBeatIntent);
			mContext.sendBroadcast(mcsHeartBeatIntent);
		}
	}

	/**
	 * The first call always passes; later calls pass only if lastVerify is more than 40 seconds
	 * old. For example, a send at second 0 blocks calls at 10 and 39, while a call at 41 passes
	 * and resets the clock to 41.
	 */
	private boolean canSend() {
		boolean canSend = false;
		if (lastVerify == null) {
			lastVerify = new Date();
			canSend = true;
		} else {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.SECOND, -40);// at most one heartbeat every 40 seconds
			if (lastVerify.before(cal.getTime())) {
				lastVerify = new Date();
				canSend = true;
			}
		}
		return canSend;
	}

}
