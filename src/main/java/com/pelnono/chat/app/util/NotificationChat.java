/*
 * Builds and posts the app's two status-bar notifications under fixed IDs: a notice that the
 * profile image is blocked until a stored time, and a message summary. The summary is built from
 * the unread counts and up to five recent unread messages. The message path reads the notification
 * preference, then queries the talk and message controllers, picks a large icon, and fills an
 * inbox-style list of "nick: text" lines. A tap opens MainActivity. Both show methods catch every
 * exception and report it, so a failure drops that notification without reaching the caller.
 */
package com.pelnono.chat.app.util;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.pelnono.chat.app.MainActivity;
import com.pelnono.chat.app.MyApplication;
import com.pelnono.chat.app.R;
import com.pelnono.chat.app.controller.MessageController;
import com.pelnono.chat.app.controller.TalkController;
import com.pelnono.chat.app.controller.UserController;
import com.pelnono.chat.app.entity.MessageChat;
import com.pelnono.chat.app.entity.TalkChat;
import com.pelnono.chat.app.entity.UnreadCount;
import com.pelnono.chat.app.entity.type.MessageType;

import io.github.rockerhieu.emojicon.emoji.Emojicon;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("InlinedApi")
public class NotificationChat {

	/**
	 * Posting again under the same ID replaces the shown notification instead of adding one, so
	 * each kind has at most one entry on screen.
	 */
	public final static int MESSAGE_NOTIFICATION_ID = 10;
	public final static int EVAL_NOTIFICATION_ID = 11;

	public static void showEvalProfileNotification() {
		try {

			Context context = MyApplication.getAppContext();
			Uri defaultSoundUri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
			mBuilder.setAutoCancel(true);
			mBuilder.setSound(defaultSoundUri);
			mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));

			getEvalProfileNotificationIcon(mBuilder);

			// LargeIcon
			Bitmap bitmap = BitmapFactory.decodeResource(context
					.getResources(), R.drawable.notification_randochat);
			mBuilder.setLargeIcon(bitmap);

			// contentaText
			Date hora = new Date(UserController.getInstance().getUser().userConfig.editImageBlockedTime);
			String text = context.getResources().getString(
					R.string.notification_profile_blocked, DateFormat.getDateTimeInstance().format(hora));
			mBuilder.setContentText(text);

			// BigTextStyle
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(text);
			mBuilder.setStyle(bigTextStyle);

			Intent chat = new Intent(context, MainActivity.class);
			// FLAG_ONE_SHOT lets this PendingIntent fire only once. FLAG_UPDATE_CURRENT refreshes
			// any existing one with request code 0 for the same intent.
			PendingIntent pi = PendingIntent.getActivity(context, 0, chat,
					PendingIntent.FLAG_ONE_SHOT
							| PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(pi);
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(EVAL_NOTIFICATION_ID,
					mBuilder.build());
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}

	private static void getMessageNotificationIcon(NotificationCompat.Builder mBuilder) {
		// From Lollipop on, the small icon is tinted with colorPrimary through setColor. Earlier
		// versions show the white icon untinted.
		boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		mBuilder.setSmallIcon(R.drawable.ic_message_white_24dp);
		if (useWhiteIcon)
			mBuilder.setColor(ContextCompat.getColor(MyApplication.getAppContext(),
					R.color.colorPrimary));
	}

	private static void getEvalProfileNotificationIcon(NotificationCompat.Builder mBuilder) {
		boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		mBuilder.setSmallIcon(R.drawable.ic_error_white_24dp);
		if (useWhiteIcon)
			mBuilder.setColor(ContextCompat.getColor(MyApplication.getAppContext(),
					R.color.colorPrimary));
	}

    public static void showMessageNotification() {
        try {

            Context context = MyApplication.getAppContext();
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference defaults to true, so notifications show until the user turns them
            // off.
            boolean prefNotify = sharedPrefs.getBoolean(AppConstants.PREF_NOTIFICATION, true);

            if (prefNotify) {

                TalkController talkController = TalkController.getInstance();
                UnreadCount news = talkController.talksUnreadCount();

                // Nothing is posted while there are no unread messages, and any existing message
                // notification is left as it is.
                if (news.getTotalMessages() > 0) {
                    List<MessageChat> unreadMessages = MessageController.getInstance().lastUnreadMessages(5);

                    Uri defaultSoundUri = RingtoneManager
                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
                    mBuilder.setAutoCancel(true);
                    mBuilder.setSound(defaultSoundUri);

                    getMessageNotificationIcon(mBuilder);

                    // LargeIcon
                    if (news.getTotalTalks() > 1 || unreadMessages.size() <= 0) {
                        Bitmap bitmap = BitmapFactory.decodeResource(context
                                .getResources(), R.drawable.notification_randochat);
                        mBuilder.setLargeIcon(bitmap);
                    } else {
                        try {
                            final TalkChat c = talkController.getTalk(unreadMessages
                                    .get(0).getIdProfile());
                            // Picasso's blocking get() runs inside an AsyncTask, and
                            // execute().get() waits for the bitmap before going on. The profile
                            // thumbnail is used when one exists, otherwise the default round
                            // avatar, with that avatar also set as the fallback for a failed load.
                            // On IOException the task returns null.
                            Bitmap bmp = new AsyncTask<Void, Void, Bitmap>() {
                                @Override
                                protected Bitmap doInBackground(Void... params) {
                                    Bitmap bitmap = null;
                                    try {

                                            bitmap = c.getImageProfileThumb() != null && !c.getImageProfileThumb().isEmpty() ? PicassoBigCache.getInstance()
                                                    .getPicassoBigCache()
                                                    .load(c.getImageProfileThumb())
                                                    .resizeDimen(R.dimen.notification_large_icon_width, R.dimen.notification_large_icon_height)
                                                    .error(R.drawable.default_avatar_round).get() : PicassoBigCache.getInstance()
                                                    .getPicassoBigCache()
                                                    .load(R.drawable.default_avatar_round)
                                                    .resizeDimen(R.dimen.notification_large_icon_width, R.dimen.notification_large_icon_height)
                                                    .get();


                                    } catch (IOException e) {
                                        Log.e("Notification", e.getMessage(), e);
                                        FirebaseCrash.report(e);
                                    }
                                    return bitmap;
                                }
                            }.execute().get();
                            mBuilder.setLargeIcon(bmp);
                        } catch (Exception e) {
                            FirebaseCrash.report(e);
                            Log.e("Notification", e.getMessage(), e);
                        }
                    }

                    // notification

                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                    // Each line is "nick: " plus the message text. Image messages show the emoji
                    // from the escaped character pair followed by the localized "image" string;
                    // any other type shows "????". Message types are compared through getValue().
                    for (MessageChat m : unreadMessages) {
                        StringBuilder summary = new StringBuilder();
                        String nick = talkController.getTalk(m.getIdProfile())
                                .getNick();
                        summary.append(nick).append(": ");
                        if (m.getType().getValue() == MessageType.TEXT.getValue()) {
                            summary.append(m.getMessage());
                        } else if (m.getType().getValue() == MessageType.IMAGE.getValue()) {
                            summary.append(Emojicon.fromChars("\ud83d\udcf7")
                                    .getEmoji()).append(" ").append(context.getResources().getString(R.string.image));
                        } else {
                            summary.append("????");
                        }
                        inboxStyle.addLine(summary.toString());
                    }

                    // ticker
                    mBuilder.setTicker(context.getResources().getString(
                            R.string.new_message_talk_notification,
                            news.getTotalMessages()));

                    // contentText
                    mBuilder.setContentText(context.getResources().getString(
                            R.string.new_message_talk_notification,
                            news.getTotalMessages()));
                    mBuilder.setContentTitle(context.getResources().getText(
                            R.string.app_name));
                    // inbox style only from lollipop on
                    inboxStyle.setSummaryText(context.getResources().getString(
                            R.string.new_message_talk_notification,
                            news.getTotalMessages()));
                    // The inbox list is built on every version but attached only on Lollipop and
                    // later. Older versions show only the title and the count text.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        mBuilder.setStyle(inboxStyle);

                    Intent chat = new Intent(context, MainActivity.class);
                    // The "from_notification" extra lets MainActivity tell that it was opened from
                    // here. CLEAR_TASK with SINGLE_TOP replaces the existing task stack when the
                    // notification is tapped.
                    chat.putExtra("from_notification",true);
                    chat.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pi = PendingIntent.getActivity(context, 0, chat,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(pi);
                    NotificationManager mNotificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(MESSAGE_NOTIFICATION_ID,
                            mBuilder.build());
                }
            }
        } catch (Exception e) {
            Log.e("NotificationChat", e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

	public static void removeMessageNotification() {
		NotificationManager mNotificationManager = (NotificationManager) MyApplication.getAppContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels only the message notification; the evaluation notice under EVAL_NOTIFICATION_ID
		// stays.
		mNotificationManager.cancel(MESSAGE_NOTIFICATION_ID);
	}
}
