/*
 * Gives the app one lazily built Picasso instance whose downloader uses a sized disk cache in its
 * own cache folder when OkHttp is on the classpath. It also has a failure listener that removes a
 * talk's image when the load fails with FileNotFoundException. The cache size is a share of the
 * free and total space on the volume, clamped between 32 MB and 128 MB.
 */
package com.pelnono.chat.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;

import com.pelnono.chat.app.MyApplication;
import com.pelnono.chat.app.controller.TalkController;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.File;
import java.io.FileNotFoundException;

public class PicassoBigCache {

  private static final String BIG_CACHE_PATH = "picasso-big-cache";
  private static final int MIN_DISK_CACHE_SIZE = 1024 * 1024 * 32;    // 32MB
  private static final int MAX_DISK_CACHE_SIZE = 1024 * 1024 * 128;   // 128MB
  /**
   * The cache may take at most 25% of the volume's total space and at most 90% of its free space,
   * whichever is smaller, before the 32–128 MB clamp.
   */
  private static final float MAX_TOTAL_SPACE_USE_FRACTION = 0.25f;
  private static final float MAX_AVAILABLE_SPACE_USE_FRACTION = 0.9f;

  private static PicassoBigCache instance;


  private Picasso picassoInstance;

  private PicassoBigCache() {
     init(MyApplication.getAppContext());
  }

  private void init(Context ctx) {
	  if (ctx == null) {
          throw new IllegalStateException("Must provide context to init PicassoBigCache!");
      }
	    // If activity context supplied, fetch application context instead
	    ctx = ctx.getApplicationContext();
	    Picasso.Builder builder = new Picasso.Builder(ctx);
	    builder.downloader(createBigCacheDownloader(ctx));
	    builder.listener(new Picasso.Listener() {
			@Override
			public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
				if(exception instanceof FileNotFoundException){
					// A missing file for a URI makes the listener ask TalkController to remove
					// that image URL, so it is not requested again.
					TalkController.getInstance().removeTalkImage(uri.toString());
				}
			}
		});
	    picassoInstance = builder.build();
  }

  public static PicassoBigCache getInstance() {
    if (instance == null) {
      instance = new PicassoBigCache();
    }
    return instance;
  }

  public Picasso getPicassoBigCache() {
    return picassoInstance;
  }

  @SuppressWarnings("deprecation")
static Downloader createBigCacheDownloader(final Context context) {
    Downloader downloader;
    try {
      // Reflection checks for OkHttp on the classpath. Only the OkHttp path uses the sized cache
      // directory; otherwise, or without that directory, UrlConnectionDownloader is used.
      Class.forName("com.squareup.okhttp.OkHttpClient");
      File cacheDir = createDefaultCacheDir(context, BIG_CACHE_PATH);
      if (cacheDir == null) {
        // No cache directory could be made, so there is no sized cache either.
        return new UrlConnectionDownloader(context);
      }
      long size = calculateDiskCacheSize(cacheDir);
      downloader = new OkHttpDownloader(cacheDir, size);
    } catch (ClassNotFoundException ignored) {
      downloader = new UrlConnectionDownloader(context);
    }
    return downloader;
  }

  static File createDefaultCacheDir(Context context, final String path) {
    File cacheDir = context.getApplicationContext().getExternalCacheDir();
    if (cacheDir == null) {
      cacheDir = context.getApplicationContext().getCacheDir();
    }
    File cache = new File(cacheDir, path);
    if (!cache.exists()) {
      if (!cache.mkdirs()) {
        // A null result tells createBigCacheDownloader to fall back to the downloader without a
        // sized cache.
        cache = null;
      }
    }
    return cache;
  }

  static long calculateDiskCacheSize(File dir) {
    long availableSpace = calculateAvailableCacheSize(dir);
    // Clamps to the range [32 MB, 128 MB]. For example, with 1 GB free on an 8 GB volume, min(0.9
    // GB, 2 GB) is 0.9 GB, which is clamped down to 128 MB. If StatFs fails, the size is 0 and is
    // raised to 32 MB.
    return Math.max(Math.min(availableSpace, (long) MAX_DISK_CACHE_SIZE), (long) MIN_DISK_CACHE_SIZE);
  }

  @SuppressLint("NewApi")
  static long calculateAvailableCacheSize(File dir) {
    long size = 0;
    try {
      StatFs statFs = new StatFs(dir.getAbsolutePath());
      long available;
      long total;
      // Before JELLY_BEAN_MR2 only the int block counts exist. Each is cast to long before
      // multiplying so large volumes do not overflow int.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
        int blockSize = statFs.getBlockSize();
        available = ((long) statFs.getAvailableBlocks()) * blockSize;
        total = ((long) statFs.getBlockCount()) * blockSize;
      } else {
        available = statFs.getAvailableBytes();
        total = statFs.getTotalBytes();
      }
      size = (long) Math.min(available * MAX_AVAILABLE_SPACE_USE_FRACTION,
          total * MAX_TOTAL_SPACE_USE_FRACTION);
    } catch (IllegalArgumentException ignored) {
    }
    return size;
  }
}
