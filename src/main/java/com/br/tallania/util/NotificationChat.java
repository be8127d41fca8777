/*
 * Builds and posts the app's two status-bar notifications and removes the message one.
 * showEvalProfileNotification posts, under id 11, a notice carrying the user's image-block time.
 * When the notification preference is on and messages are unread, showMessageNotification lists up
 * to five recent unread messages under id 10, replacing any earlier one. Both take the context
 * from MyApplication, use the default notification sound and report exceptions instead of
 * throwing.
 */
package com.br.tallania.util;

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

import com.br.tallania.MainActivity;
import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.controller.MessageController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.TalkChat;
import com.pelnono.chat.app.entity.UnreadCount;
import com.br.tallania.entity.type.MessageType;
import com.google.firebase.crash.FirebaseCrash;

import io.github.rockerhieu.emojicon.emoji.Emojicon;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("InlinedApi")
public class NotificationChat {

	/**
	 * Fixed ids: posting again with the same id replaces the shown notification instead of adding
	 * another.
	 */
	public static final int MESSAGE_NOTIFICATION_ID = 10;
	public static final int EVAL_NOTIFICATION_ID = 11;

	public static void showEvalProfileNotification() {

		try {

			Context context = MyApplication.getAppContext();
			Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

			mBuilder.setAutoCancel(true);
			mBuilder.setSound(defaultSoundUri);
			mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
			getEvalProfileNotificationIcon(mBuilder);

			Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification);
			mBuilder.setLargeIcon(icon);

			// editImageBlockedTime is read as milliseconds since the epoch, which is what the Date
			// constructor takes.
			Date hora = new Date(UserController.getInstance().getUser().userConfig.editImageBlockedTime);

			// The block time is formatted in the device locale's default date-time style and
			// inserted as the string resource's argument.
			String text = context.getResources().getString(R.string.notification_profile_blocked, DateFormat.getDateTimeInstance().format(hora));
			mBuilder.setContentText(text);

			NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
			textStyle.bigText(text);


			mBuilder.setStyle(textStyle);


			Intent chat = new Intent(context, MainActivity.class);
			// Tapping opens MainActivity; FLAG_UPDATE_CURRENT refreshes a matching PendingIntent
			// and FLAG_ONE_SHOT lets it fire only once.
			PendingIntent pi = PendingIntent.getActivity(context, 0, chat, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(pi);

			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// mId allows you to update the notification later on.
			mNotificationManager.notify(EVAL_NOTIFICATION_ID, mBuilder.build());


		} catch (Exception ex) {
			FirebaseCrash.report(ex);
		}
	}

	/**
	 * Sets the message small icon; on Lollipop and later it also sets the primary colour as the
	 * accent, and older versions get only the icon.
	 */
	private static void getMessageNotificationIcon(NotificationCompat.Builder b) {

		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		b.setSmallIcon(R.drawable.ic_message_white_24dp);

		if (useWhiteIcon) {
			b.setColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.colorPrimary));
		}

	}

	private static void getEvalProfileNotificationIcon(NotificationCompat.Builder b) {

		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		b.setSmallIcon(R.drawable.ic_error_white_24dp);

		if (useWhiteIcon) {
			b.setColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.colorPrimary));
		}
	}

	public static void showMessageNotification() {

		try {
			Context context = MyApplication.getAppContext();
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Notifications default to on when the preference has never been set.
			boolean prefNotify = sharedPrefs.getBoolean(AppConstants.PREF_NOTIFICATION, true);

			if (prefNotify) {
				TalkController talkController = TalkController.getInstance();

				// Cap on how many unread messages are fetched and shown as inbox lines.
				int numberOfMessage = 5;
				UnreadCount news = talkController.talksUnreadCount();

				// When nothing is unread, nothing is built or posted, and any notification already
				// shown is left as it is.
				if (news.getTotalMessages() > 0) {

					List<MessageChat> unreadMessages = MessageController.getInstance().lastUnreadMessages(numberOfMessage);

					Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

					mBuilder.setAutoCancel(true);
					mBuilder.setSound(defaultSoundUri);
					getMessageNotificationIcon(mBuilder);

					// When the unread messages come from at most one talk, the sender's avatar
					// becomes the large icon; otherwise the generic notification drawable is used.
					if (news.getTotalTalks() <= 1 && unreadMessages.size() > 0) {

						try {
							final TalkChat c = talkController.getTalk(unreadMessages.get(0).getIdProfile());

							// The bitmap loads on a background thread, but get() waits for it, so
							// this caller blocks until the load finishes; a failure here leaves
							// the large icon unset.
							Bitmap bmp = new AsyncTask<Void, Void, Bitmap>() {
								@Override
								protected Bitmap doInBackground(Void... params) {
									Bitmap b = null;
									try {
										// A non-empty thumbnail is loaded at the platform
										// large-icon size. If that load throws, or the thumbnail
										// is null or empty, the default round avatar is loaded at
										// the same size.
										if (c.getImageProfileThumb() != null && !c.getImageProfileThumb().isEmpty()) {
											try {
												b = PicassoBigCache.getInstance().getPicassoBigCache().load(c.getImageProfileThumb()).resizeDimen(android.support.design.R.dimen.notification_large_icon_width, android.support.design.R.dimen.notification_large_icon_height).error(R.drawable.default_avatar_round).get();
											} catch (Exception ex) {
												b = PicassoBigCache.getInstance().getPicassoBigCache().load(R.drawable.default_avatar_round).resizeDimen(android.support.design.R.dimen.notification_large_icon_width, android.support.design.R.dimen.notification_large_icon_height).get();
											}
										} else {
											b = PicassoBigCache.getInstance().getPicassoBigCache().load(R.drawable.default_avatar_round).resizeDimen(android.support.design.R.dimen.notification_large_icon_width, android.support.design.R.dimen.notification_large_icon_height).get();
										}
									} catch (IOException e) {
										Log.e("Notification", e.getMessage(), e);
										FirebaseCrash.report(e);
									}
									// Null if even the fallback avatar load threw an IOException.
									return b;
								}
							}.execute().get();

							mBuilder.setLargeIcon(bmp);
						} catch (Exception ex) {
							FirebaseCrash.report(ex);
							Log.e("Notification", ex.getMessage(), ex);
						}
					} else {
						Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification);
						mBuilder.setLargeIcon(icon);
					}

					NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

					// Each message becomes one inbox line of nick, a colon, then the text, an
					// image label or a placeholder for other types.
					for (MessageChat m : unreadMessages) {

						StringBuilder summary = new StringBuilder();

						String nick = talkController.getTalk(m.getIdProfile()).getNick();

						summary.append(nick).append(": ");

						// Message types are compared by their numeric value.
						if (m.getType().getValue() == MessageType.TEXT.getValue()) {
							summary.append(m.getMessage());
						} else if (m.getType().getValue() == MessageType.IMAGE.getValue()) {
							summary.append(Emojicon.fromChars("\uD83D\uDCF7").getEmoji()).append(" ").append(context.getResources().getString(R.string.image));
						} else {
							summary.append("????");
						}

						inboxStyle.addLine(summary.toString());

					}

					// Ticker, content text and summary all use the same count string; three unread
					// messages give the string formatted with 3.
					mBuilder.setTicker(context.getResources().getString(R.string.new_message_talk_notification, news.getTotalMessages()));
					mBuilder.setContentText(context.getResources().getString(R.string.new_message_talk_notification, news.getTotalMessages()));
					mBuilder.setContentTitle(context.getResources().getText(R.string.app_name));
					inboxStyle.setSummaryText(context.getResources().getString(R.string.new_message_talk_notification, news.getTotalMessages()));

					// The inbox list is attached only on Lollipop and later; older versions show
					// just the title and count text.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						mBuilder.setStyle(inboxStyle);
					}

					Intent chat = new Intent(context, MainActivity.class);

					// The from_notification extra marks the launch source for MainActivity.
					chat.putExtra("from_notification", true);

					chat.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					PendingIntent pi = PendingIntent.getActivity(context, 0, chat, PendingIntent.FLAG_UPDATE_CURRENT);
					mBuilder.setContentIntent(pi);

					NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// mId allows you to update the notification later on.
					mNotificationManager.notify(MESSAGE_NOTIFICATION_ID, mBuilder.build());

				}
			}

		} catch (Exception ex) {
			Log.e("NotificationChat", ex.getMessage(), ex);
			FirebaseCrash.report(ex);
		}

	}

	public static void removeMessageNotification() {
		// Cancels only id 10; the profile notice under id 11 stays.
		NotificationManager mNotificationManager = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(MESSAGE_NOTIFICATION_ID);
	}
}
