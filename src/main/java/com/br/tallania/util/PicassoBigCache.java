/*
 * Provides one lazily created Picasso instance whose downloader uses a sized disk cache in its own
 * cache subdirectory. init builds it from the application context, with a listener that asks
 * TalkController to drop the talk image at the failing URI on a FileNotFoundException.
 * createBigCacheDownloader picks OkHttpDownloader when the OkHttp class loads and the directory
 * exists. It sizes the cache with calculateDiskCacheSize, which clamps calculateAvailableCacheSize
 * between 32 and 128 MiB.
 */
package com.br.tallania.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;

import com.br.tallania.MyApplication;
import com.br.tallania.controller.TalkController;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.File;
import java.io.FileNotFoundException;

public class PicassoBigCache
{
    /**
     * Bounds in bytes: 134217728 and 33554432.
     */
    private static final int    MAX_DISK_CACHE_SIZE = 128 * 1024 * 1024;
    private static final int    MIN_DISK_CACHE_SIZE = 32 * 1024 * 1024;

    /**
     * The usable size is the smaller of 90% of free space and 25% of total space.
     */
    private static final float  MAX_AVAILABLE_SPACE_USE_FRACTION = 0.9f;
    private static final float  MAX_TOTAL_SPACE_USE_FRACTION     = 0.25f;

    private static final String BIG_CACHE_PATH = "picasso-big-cache";

    private static PicassoBigCache instance;
    private Picasso picassoInstance;

    private PicassoBigCache ()
    {
        // Throws IllegalStateException when MyApplication has no context, and getInstance then
        // leaves instance null, so the next call tries again.
        init (MyApplication.getAppContext());
    }

    private void init (Context context)
    {
        if ( context == null )
        {
            throw new IllegalStateException ("Must provide context to init PicassoBigCache!");
        }

        // Using the application context keeps the long-lived Picasso from holding on to an
        // activity.
        context = context.getApplicationContext();

        Picasso.Builder builder = new Picasso.Builder(context);
        builder.downloader(createBigCacheDownloader(context));

        builder.listener(new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                if (exception instanceof FileNotFoundException) {
                    TalkController.getInstance().removeTalkImage(uri.toString());
                }
            }
        });

        picassoInstance = builder.build();
    }

    /**
     * Not synchronized; the first call builds the instance and later calls reuse it.
     */
    public static PicassoBigCache getInstance()
    {
        if (instance == null)
        {
            instance = new PicassoBigCache();
        }

        return instance;
    }

    public Picasso getPicassoBigCache() { return picassoInstance; }

    static Downloader createBigCacheDownloader (Context ctx)
    {
        try
        {
            // OkHttpDownloader with the sized cache is used only when this OkHttp class is
            // present and the cache directory exists. Otherwise UrlConnectionDownloader is used.
            Class.forName ("com.squareup.okhttp.OkHttpClient");
            File             cacheDir = createDefaultCacheDir(ctx, BIG_CACHE_PATH);
            if (cacheDir != null)
            {
                final long       size     = calculateDiskCacheSize(cacheDir);
                return new OkHttpDownloader(cacheDir, size);
            }
        }
        catch (ClassNotFoundException ignored) { }

        // Reached when the OkHttp class is absent or the cache directory could not be created.
        return new UrlConnectionDownloader(ctx);
    }

    static File createDefaultCacheDir (Context context, String subDirPath)
    {
        // The external cache is preferred; the internal cache directory is used when
        // getExternalCacheDir returns null.
        File cache = context.getApplicationContext ().getExternalCacheDir ();

        if (cache == null)
        {
            cache = context.getApplicationContext ().getCacheDir ();
        }

        File subDirInCache = new File (cache, subDirPath);
        if ( !subDirInCache.exists() )
        {
            boolean created = subDirInCache.mkdirs ();

            // A null result tells createBigCacheDownloader to fall back to
            // UrlConnectionDownloader.
            if ( !created )
            {
                subDirInCache = null;
            }
        }

        return subDirInCache;
    }

    /**
     * Calculate disk cache size for use in Picasso: the space we can claim,
     * clamped between MIN_DISK_CACHE_SIZE and MAX_DISK_CACHE_SIZE.
     *
     * @return cache size in bytes
     */
    static long calculateDiskCacheSize (File dir)
    {
        // Example: 2 GiB free of 4 GiB total gives min(1.8 GiB, 1 GiB) = 1 GiB, clamped down to
        // 128 MiB; a computed 20 MiB is raised to 32 MiB.
        long size = calculateAvailableCacheSize(dir);

        if (size > MAX_DISK_CACHE_SIZE)
        {
            size = MAX_DISK_CACHE_SIZE;
        }
        else if (size < MIN_DISK_CACHE_SIZE)
        {
            size = MIN_DISK_CACHE_SIZE;
        }

        return size;
    }

    /**
     * Calculate how much space we can safely claim as cache space
     *
     * @param dir directory we wish to use for cached file storage
     * @return total bytes we can use as cache space
     */
    @SuppressLint("NewApi")
    static long calculateAvailableCacheSize (File dir)
    {
        long size = 0;

        try
        {
            final StatFs statFs = new StatFs (dir.getAbsolutePath ());
            long availableBytes;
            long totalBytes;

            // Before API 18 only block counts exist, so bytes are blocks times block size; the
            // long cast keeps the product from overflowing int.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                final int blockSize = statFs.getBlockSize();
                availableBytes = (long) statFs.getAvailableBlocks() * blockSize;
                totalBytes = (long) statFs.getBlockCount() * blockSize;
            }
            else
            {
                availableBytes = statFs.getAvailableBytes ();
                totalBytes = statFs.getTotalBytes();
            }

            // The float products are truncated to whole bytes.
            size = (long)Math.min(
                    availableBytes * MAX_AVAILABLE_SPACE_USE_FRACTION,
                    totalBytes     * MAX_TOTAL_SPACE_USE_FRACTION);
        }
        catch (IllegalArgumentException ignored) { }

        // Stays 0 if StatFs rejects the path, and calculateDiskCacheSize then raises it to 32 MiB.
        return size;
    }
}
