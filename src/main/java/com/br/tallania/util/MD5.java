/*
 * Computes MD5 digests of a file or a byte array and returns them as lowercase hex strings. Both
 * overloads share md5() to obtain the digest and toHex() to format it.
 */
package com.br.tallania.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lowercase hex, used as content-addressed file names.
 */
public class MD5 {

    public static String calculateMD5(File file) throws IOException {
        MessageDigest digest = md5();
        InputStream in = new FileInputStream(file);
        try {
            // Reads the file in 8 KiB chunks, so it is never held in memory whole; an empty file
            // gives the digest of zero bytes.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        return toHex(digest.digest());
    }

    public static String calculateMD5(byte[] bytes) {
        return toHex(md5().digest(bytes));
    }

    private static MessageDigest md5() {
        try {
            // Asks for a new MessageDigest on every call, because an instance keeps state between
            // update and digest calls.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] digest) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // The & 0xff turns the signed byte into 0..255, so byte -1 prints as "ff" and not
            // "ffffffff". %02x pads 10 to "0a", so 16 bytes always give 32 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
