/*
 * Stateless helpers used around downloads: byte counts turned into size strings, a compact UTC
 * timestamp converted to local time, chmod 755 on a file, and recursive deletion of a file or
 * directory tree.
 */
package com.quatelix.ota.util;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CommonUtil {
    public static String formatFileSize(long fileSize) {
        String strFileSize = "";
        // The pattern "#.00" prints no leading zero, so 0 would come out as ".00"; that is why
        // zero is handled separately; 1536 bytes gives 1536/1024 = 1.5, printed as "1.50KB".
        DecimalFormat df = new DecimalFormat("#.00");

        if (fileSize == 0) {
            strFileSize = "0.00B";
        } else if (fileSize < 1024) {
            strFileSize = df.format((double) fileSize) + "B";
        } else if (fileSize < 1024 * 1024) {
            strFileSize = df.format((double) fileSize / 1024) + "KB";
        } else if (fileSize < 1024 * 1024 * 1024) {
            strFileSize = df.format((double) fileSize / 1024 / 1024) + "MB";
        } else {
            // Sizes of 1 GiB and above use the suffix "G", not "GB".
            strFileSize = df.format((double) fileSize / 1024 / 1024 / 1024) + "G";
        }
        return strFileSize;
    }

    public static boolean chmod755(String strFilePath) {
        if (StringUtils.isEmpty(strFilePath)) {
            return false;
        }

        try {
            // the path is passed as a single argument so spaces cannot split it
            String[] chmodCmd = {"chmod", "755", strFilePath};
            Runtime runtime = Runtime.getRuntime();
            // exec only starts the process and does not wait for it, so true means chmod was
            // launched, not that the mode changed.
            runtime.exec(chmodCmd);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    //UTC时间格式为"yyyyMMdd'T'HHmmss'Z'"
    public static String utc2Local(String utcTime){
        // The input must be at least 13 characters; the date is read from positions 0-7 and the
        // hour and minute from 9-12, skipping the 'T' and dropping the seconds; shorter text
        // throws StringIndexOutOfBoundsException.
        if(StringUtils.isEmpty(utcTime)){
            return null;
        }

        StringBuffer timeStringBuffer = new StringBuffer();
        timeStringBuffer.append(utcTime.substring(0, 4)).append("-");
        timeStringBuffer.append(utcTime.substring(4, 6)).append("-");
        timeStringBuffer.append(utcTime.substring(6, 8)).append(" ");
        timeStringBuffer.append(utcTime.substring(9, 11)).append(":");
        timeStringBuffer.append(utcTime.substring(11, 13));

        // The fields are UTC; they are read as such and written in the device's time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = format.parse(timeStringBuffer.toString());
            format.setTimeZone(TimeZone.getDefault());
            return format.format(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getSizeDesc(long byteCount) {
        // Thresholds differ from formatFileSize: 1024 gives "1024B", 1025 gives getKBByBytes
        // "1.00K", and 1048576 or more goes to MB; String.format uses the default locale, so the
        // decimal separator can be a comma.
        if (byteCount <= 1024)
            return String.valueOf(byteCount) + "B";
        else if (byteCount > 1024 && byteCount < 1024 * 1024)
            return getKBByBytes(byteCount);
        return getMBByBytes(byteCount);
    }

    public static String getMBByBytes(long byteCount) {
        double temp = byteCount / 1024.0;
        temp = temp / 1024.0;
        return String.format("%.2f", temp) + "MB";
    }

    public static String getKBByBytes(long byteCount) {
        double temp = byteCount / 1024.0;
        return String.format("%.2f", temp) + "K";
    }


    public static boolean deleteFile(String path) {
        if (StringUtils.isBlank(path)) {
            // A blank path or a path that does not exist counts as already deleted and returns
            // true.
            return true;
        }

        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        if (file.isFile()) {
            return file.delete();
        }
        if (!file.isDirectory()) {
            return false;
        }
        // Results of deleting the children are ignored; only the final delete of the directory is
        // returned, and it is false if any child was left behind.
        for (File f : file.listFiles()) {
            if (f.isFile()) {
                f.delete();
            } else if (f.isDirectory()) {
                deleteFile(f.getAbsolutePath());
            }
        }
        return file.delete();
    }

}
