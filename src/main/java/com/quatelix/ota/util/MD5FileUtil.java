/*
 * Hashes a file by streaming it through MessageDigest in 8 KB chunks, so the whole file never has
 * to sit in memory.
 */
package com.quatelix.ota.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5FileUtil {

    /**
     * MD5 of the file's content as 32 lowercase hex digits.
     */
    public static String getFileMD5(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                digest.update(buf, 0, len);
            }
        } finally {
            // Closed in finally so a read error does not leave the file open; the exception still
            // reaches the caller.
            in.close();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            // Masking with 0xFF stops negative bytes from printing as ffffffxx, so each byte gives
            // exactly two digits, e.g. 0x0a as 0a.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
