package com.br.tallania.util;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.br.tallania.AppBannedActivity;
import com.br.tallania.BlockedListActivity;
import com.br.tallania.ChatActivity;
import com.br.tallania.EditProfileActivity;
import com.br.tallania.MainActivity;
import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.ResultSearchActivity;
import com.br.tallania.SendImageActivity;
import com.br.tallania.SingleTouchImageViewActivity;
import com.br.tallania.UserSettingActivity;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.MessageLoadMore;
import com.br.tallania.entity.MessageSeparator;
import com.google.android.gms.ads.AdRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Helpers shared by the screens, controllers and tasks.
 */
public class AppUtils {

    /**
     * Dates are written as AppConstants.ISO_FORMAT in UTC (yyyy-MM-dd'T'HH:mm:ss, no
     * milliseconds), the format the server reads and writes.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date date) throws IOException {
                    synchronized (AppConstants.ISO_FORMAT) {
                        out.value(AppConstants.ISO_FORMAT.format(date));
                    }
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    synchronized (AppConstants.ISO_FORMAT) {
                        try {
                            return AppConstants.ISO_FORMAT.parse(in.nextString());
                        } catch (ParseException e) {
                            throw new JsonParseException(e);
                        }
                    }
                }
            }.nullSafe())
            .create();

    public static Gson gson() {
        return gson;
    }

    /**
     * Made once per install and kept in the default SharedPreferences. It is the user id and the
     * MQTT client id.
     */
    public static synchronized String getDeviceId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        String id = prefs.getString(AppConstants.CONF_DEVICE_ID, null);
        if (isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(AppConstants.CONF_DEVICE_ID, id).commit();
        }
        return id;
    }

    /**
     * True while one of the screens is resumed: each sets its static running flag in onResume and
     * clears it in onPause.
     */
    public static boolean userOnline() {
        return MainActivity.running || ChatActivity.running || EditProfileActivity.running
                || BlockedListActivity.running || ResultSearchActivity.running
                || SendImageActivity.running || SingleTouchImageViewActivity.running
                || UserSettingActivity.running || AppBannedActivity.running;
    }

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * Takes milliseconds and returns "mm:ss".
     */
    public static String getDateFromSeconds(int millis) {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) % 60);
    }

    /**
     * Calendar days from then to now: 0 for the same day, 1 for the day before.
     */
    public static int diffDays(Date now, Date then) {
        return (int) Math.round((startOfDay(now) - startOfDay(then)) / (double) TimeUnit.DAYS.toMillis(1));
    }

    private static long startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Returns a new list with a separator, labelled with the day and dated like the message that
     * follows it, before the first message of each day. Separator and load-more rows already in
     * the list are dropped first. With loadMore a load-more row goes at the top.
     */
    public static List<MessageChat> divideMessageByDate(List<MessageChat> messages, boolean loadMore) {
        List<MessageChat> list = new ArrayList<>();
        if (loadMore) {
            list.add(new MessageLoadMore("", false));
        }
        Date lastDay = null;
        for (MessageChat m : messages) {
            if (m instanceof MessageSeparator || m instanceof MessageLoadMore) {
                continue;
            }
            if (m.getDateSent() != null && (lastDay == null || diffDays(m.getDateSent(), lastDay) != 0)) {
                lastDay = m.getDateSent();
                MessageSeparator separator = new MessageSeparator(DateFormat.getDateFormat(MyApplication.getAppContext()).format(lastDay), false);
                separator.setDateSent(lastDay);
                list.add(separator);
            }
            list.add(m);
        }
        return list;
    }

    /**
     * A chooser over the gallery that also offers the camera, which writes to
     * getCaptureImageOutputUri.
     */
    public static Intent openImageUploadIntent(String title) {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType(AppConstants.INTENT_IMAGE_TYPE);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, getCaptureImageOutputUri());
        Intent chooser = Intent.createChooser(gallery, title);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        return chooser;
    }

    public static Uri getCaptureImageOutputUri() {
        return Uri.fromFile(new File(MyApplication.getAppContext().getExternalCacheDir(), "pickImageResult.jpeg"));
    }

    public static AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Writes a JPEG copy of the image into the app's album, scaled so its longer side is at most
     * maxSize. quality is used when the image was scaled down and qualityNoResize when it already
     * fitted; filter is passed to Bitmap.createScaledBitmap.
     */
    public static File resizeImg(Uri uri, int maxSize, int quality, int qualityNoResize, boolean filter) throws IOException {
        ContentResolver resolver = MyApplication.getAppContext().getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        // Decodes at the largest power-of-two reduction that still leaves the longer side at least
        // maxSize, so big photos are never held in memory at full size.
        int longer = Math.max(options.outWidth, options.outHeight);
        options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (longer / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        in = resolver.openInputStream(uri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int compress = qualityNoResize;
        if (width > maxSize || height > maxSize) {
            float scale = (float) maxSize / Math.max(width, height);
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), filter);
            compress = quality;
        }

        File dir = StorageUtils.getAlbumStorageDir(MyApplication.getAppContext().getResources().getString(R.string.app_name));
        File file = File.createTempFile("IMG_", ".jpg", dir);
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, compress, out);
        } finally {
            out.close();
        }
        return file;
    }

    /**
     * Draws the drawable at its intrinsic size into a new bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static void copy(File src, File dst) throws IOException {
        StorageUtils.copy(src, dst);
    }

    /**
     * Deletes the file, then its MediaStore row if the gallery had indexed it.
     */
    public static void deleteFileFromMediaStore(ContentResolver contentResolver, File file) {
        file.delete();
        contentResolver.delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + " = ?", new String[]{file.getAbsolutePath()});
    }
}
