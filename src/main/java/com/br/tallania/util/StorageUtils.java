package com.br.tallania.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Locations of the local image albums and small file helpers.
 */
public class StorageUtils {

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The public Pictures/album directory, created on use.
     */
    public static File getAlbumStorageDir(String album) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), album);
        dir.mkdirs();
        return dir;
    }

    /**
     * The app-private pictures/album directory, created on use.
     */
    public static File getAlbumStorageDir(Context context, String album) {
        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), album);
        dir.mkdirs();
        return dir;
    }

    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * True only for a local file that exists; null and remote urls give false.
     */
    public static boolean verifyContentExist(String path) {
        return path != null && new File(path).exists();
    }
}
