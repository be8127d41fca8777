/*
 * Action strings that senders and receivers share; an intent filter only matches when it uses
 * exactly the same value.
 */
package com.pelnono.chat.app.broadcast;

public class ServiceBroadcastConstants {

    public static final String APP_UPDATE = "APP_UPDATE";

    public static final String UPDATE_ME = "updateME";

    public static final String APP_BANNED = "APP_BANNED";

    public static final String CLEAN_MESSAGES = "cleanMessages";

}
