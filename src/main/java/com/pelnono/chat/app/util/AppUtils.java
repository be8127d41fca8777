package com.pelnono.chat.app.util;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.google.android.gms.ads.AdRequest;
import com.pelnono.chat.app.AppBannedActivity;
import com.pelnono.chat.app.BlockedListActivity;
import com.pelnono.chat.app.ChatActivity;
import com.pelnono.chat.app.EditProfileActivity;
import com.pelnono.chat.app.MainActivity;
import com.pelnono.chat.app.MyApplication;
import com.pelnono.chat.app.ResultSearchActivity;
import com.pelnono.chat.app.SendImageActivity;
import com.pelnono.chat.app.SingleTouchImageViewActivity;
import com.pelnono.chat.app.UserSettingActivity;
import com.pelnono.chat.app.entity.MessageChat;
import com.pelnono.chat.app.entity.MessageLoadMore;
import com.pelnono.chat.app.entity.MessageSeparator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Helpers shared by this version's screens, controllers and tasks.
 */
public class AppUtils {

    /**
     * True while one of this version's screens is resumed: each sets its static running flag in
     * onResume and clears it in onPause.
     */
    public static boolean userOnline() {
        return MainActivity.running || ChatActivity.running || EditProfileActivity.running
                || BlockedListActivity.running || ResultSearchActivity.running
                || SendImageActivity.running || SingleTouchImageViewActivity.running
                || UserSettingActivity.running || AppBannedActivity.running;
    }

    /**
     * Made once per install and kept in the default SharedPreferences. A UUID holds only hex
     * digits and dashes, so it can name a Firebase node (no . # $ [ ] /).
     */
    public static synchronized String getDeviceId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /**
     * A fresh message id; like getDeviceId it is safe as a Firebase key.
     */
    public static String defaultRandomString() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns a new list with a separator row, labelled with the date, before the first message of
     * each day. Separator and load-more rows already in the input are dropped first. With loadMore
     * a load-more row goes at the top.
     */
    public static List<MessageChat> divideMessageByDate(List<MessageChat> messages, boolean loadMore) {
        List<MessageChat> list = new ArrayList<>();
        Date lastDay = null;
        for (MessageChat m : messages) {
            if (m instanceof MessageSeparator || m instanceof MessageLoadMore) {
                continue;
            }
            if (m.getDateSent() != null && (lastDay == null || diffDays(m.getDateSent(), lastDay) != 0)) {
                lastDay = m.getDateSent();
                list.add(new MessageSeparator(DateFormat.getDateFormat(MyApplication.getAppContext()).format(lastDay), false));
            }
            list.add(m);
        }
        if (loadMore) {
            list.add(0, new MessageLoadMore("", false));
        }
        return list;
    }

    /**
     * Calendar days from then to now: 0 for the same day, 1 for the day before.
     */
    public static int diffDays(Date now, Date then) {
        return com.br.tallania.util.AppUtils.diffDays(now, then);
    }

    /**
     * Takes milliseconds, as MediaPlayer gives them, and returns "mm:ss".
     */
    public static String getDateFromSeconds(int millis) {
        return com.br.tallania.util.AppUtils.getDateFromSeconds(millis);
    }

    public static void copy(File src, File dst) throws IOException {
        com.br.tallania.util.AppUtils.copy(src, dst);
    }

    public static void deleteFileFromMediaStore(ContentResolver contentResolver, File file) {
        com.br.tallania.util.AppUtils.deleteFileFromMediaStore(contentResolver, file);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        return com.br.tallania.util.AppUtils.drawableToBitmap(drawable);
    }

    public static AdRequest getAdRequest() {
        return com.br.tallania.util.AppUtils.getAdRequest();
    }

    public static Uri getCaptureImageOutputUri() {
        return com.br.tallania.util.AppUtils.getCaptureImageOutputUri();
    }

    public static Intent openImageUploadIntent(String title) {
        return com.br.tallania.util.AppUtils.openImageUploadIntent(title);
    }

    public static boolean isEmpty(String text) {
        return com.br.tallania.util.AppUtils.isEmpty(text);
    }

    /**
     * Scales the image down, keeping its aspect ratio, so that its longer side is at most maxSize.
     * A smaller image is returned as it is.
     */
    public static Bitmap resizeImage(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (width <= maxSize && height <= maxSize) {
            return image;
        }
        if (width > height) {
            height = height * maxSize / width;
            width = maxSize;
        } else {
            width = width * maxSize / height;
            height = maxSize;
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Scales the source to cover newWidth x newHeight and crops the overflow equally on both sides.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        float scale = Math.max((float) newWidth / source.getWidth(), (float) newHeight / source.getHeight());
        float scaledWidth = scale * source.getWidth();
        float scaledHeight = scale * source.getHeight();
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        new Canvas(dest).drawBitmap(source, null, new RectF(left, top, left + scaledWidth, top + scaledHeight), null);
        return dest;
    }

}
