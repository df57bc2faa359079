package com.quatelix.ota.util;

import java.io.File;

public class RsFileUtil {

    /**
     * True when the file is gone afterwards.
     */
    public static boolean deleteFile(String path) {
        // A null or empty path names no file, so the result is false.
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            // A file that is already missing counts as deleted.
            return true;
        }
        return file.delete();
    }
}
