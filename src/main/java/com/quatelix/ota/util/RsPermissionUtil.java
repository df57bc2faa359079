package com.quatelix.ota.util;

import java.io.IOException;

/**
 * Sets file modes with the chmod command. The mode is given as its octal digits written as a
 * decimal number, e.g. 755 for rwxr-xr-x.
 */
public class RsPermissionUtil {
    private static final String TAG = "RsPermissionUtil";

    public static boolean chmod(int mode, String path) {
        return exec(new String[]{"chmod", String.valueOf(mode), path});
    }

    /**
     * The mode of the directory itself; its files keep theirs.
     */
    public static boolean chmodDir(int mode, String path) {
        return exec(new String[]{"chmod", String.valueOf(mode), path});
    }

    private static boolean exec(String[] cmd) {
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            int code = process.waitFor();
            RsLog.d(TAG, cmd[cmd.length - 1] + " chmod exit " + code);
            return code == 0;
        } catch (IOException | InterruptedException e) {
            RsLog.e(TAG, e.toString());
            return false;
        }
    }
}
