/*
 * Checks a full update package before install in two independent ways. verifyPackageLegal checks
 * the package signature against the system OTA certificate zip via RecoverySystem and returns 0,
 * 13 or 1605. verifyPackageSha1 reads the package's updater-script, parses each apply_patch_check
 * line with ApplyCheckFunction and compares the on-device file's SHA-1 with the script's source
 * and target hashes. Paths that fail the hash check are written to a log file on the sdcard, and a
 * debug system property makes the signature check return 0 at once.
 */
package com.quatelix.ota.custmor.base;

import android.os.RecoverySystem;

import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.util.RsSystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Full UP image verify.
 */
public class RsFirmwareVerify {
    private static final String TAG = "RsFirmwareVerify";
    private static final String CERTS_ZIP = "/system/etc/security/otacerts.zip";
    private static final boolean VERIFY_PKG_LEGAL = true;
    /**
     * Path of the updater script inside the package zip; only this entry is read by
     * verifyPackageSha1.
     */
    private static final String FUMO_PKG_SCRIPT_PATH = "META-INF/com/google/android/updater-script";

    private static RsFirmwareVerify INSTANCE = null;

    /**
     * Creates a single shared instance on the first call and returns it afterwards.
     */
    public static RsFirmwareVerify getInstance() {
        if (null == INSTANCE)
            INSTANCE = new RsFirmwareVerify();
        return INSTANCE;
    }

    /**
     * To prevent the software package is modified ,we can verify it before install.
     *
     * @param fwPath path of the package to verify against the system OTA certificates
     */
    public int verifyPackageLegal(String fwPath) {
        RsLog.d(TAG, "verifyPackageLegal()");
        // With rs.mode.debug set to a non-zero value, neither file is checked and the package
        // counts as verified.
        if (isDebugMode())
            return 0;

        int ret = 0;
        File verifyFile = new File(fwPath);
        File certsFile = new File(CERTS_ZIP);
        // Returns 13 when either the package or the certificate zip is absent, before
        // RecoverySystem is called.
        if (!(verifyFile.exists() && certsFile.exists())) {
            return 13;
        }
        try {
            // verifyPackage throws when the signature does not verify against the certificates,
            // which maps to 1605; the null listener means no progress callbacks.
            RecoverySystem.verifyPackage(verifyFile, null, certsFile);
        } catch (Exception e) {
            RsLog.d(TAG, "verifyPackageLegal error...");
            e.printStackTrace();
            ret = 1605;
        }
        return ret;
    }

    //verify the app that will be modified
    public boolean verifyPackageSha1(String fwPath) {
        boolean bPass = true;
        // The result is true when the script entry is absent and also when any exception is
        // thrown, so false comes only from a file whose hash mismatches or cannot be computed.
        try (ZipFile zip = new ZipFile(fwPath)) {
            Enumeration e = zip.entries();
            ZipEntry entry = null;
            InputStream is = null;
            // Stops at the first entry named as the updater script; its stream is read by the loop
            // below.
            while (e.hasMoreElements()) {
                entry = (ZipEntry) e.nextElement();
                if (FUMO_PKG_SCRIPT_PATH.equals(entry.getName())) {
                    is = zip.getInputStream(entry);
                    break;
                }
            }
            if (is != null) {
                InputStreamReader isr = null;
                BufferedReader br = null;
                isr = new InputStreamReader(is);
                br = new BufferedReader(isr);

                String str = null;
                ApplyCheckFunction applyCheck = new ApplyCheckFunction();
                String rootFiles = "";
                str = br.readLine();
                while (str != null) {
                    // Lines without a parsable apply_patch_check call are skipped; for the rest
                    // the device file's current hash is compared.
                    if (applyCheck.parseApplyCheck(str)) {
                        String realSha1 = getFileSha1(applyCheck.getAppPath());
                        if (realSha1 != null) {
                            // an empty hash means the file could not be read for lack of permission
                            if (realSha1.compareToIgnoreCase(applyCheck.getSrcHash()) != 0
                                    && realSha1.compareToIgnoreCase(applyCheck.getDestHash()) != 0
                                    && realSha1.length() != 0) {
                                bPass = false;
                                RsLog.d(TAG, "funtion = " + applyCheck.getAppPath() + ", sha1 not match");
                                rootFiles += applyCheck.getAppPath();
                                rootFiles += "\r\n";
                            } else
                                RsLog.d(TAG, "funtion = " + applyCheck.getAppPath() + ", sha1 match");
                        } else {
                            // A null hash, from a missing file or a read error, counts as a
                            // mismatch.
                            bPass = false;
                            RsLog.d(TAG, "funtion = " + applyCheck.getAppPath() + ", sha1 not match");
                            rootFiles += applyCheck.getAppPath();
                            rootFiles += "\r\n";
                        }
                    }
                    str = br.readLine();
                }
                br.close();
                isr.close();
                zip.close();
                // Failed paths, each followed by CRLF, are logged to the sdcard only when at least
                // one check failed.
                if (!bPass)
                    writeCheckLogToSdcard(rootFiles);
                return bPass;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            bPass = true;
        }
        return bPass;
    }

    //write the app that would be modified by up package to sdcard
    private void writeCheckLogToSdcard(String log) {
        // Only the last directory level is created; the file name is appcheck followed by the time
        // in yyyy-MM-dd HH-mm-ss form, and write errors are printed and ignored.
        String logDir = "/sdcard/rsota";
        File tmpFile = new File(logDir);
        if (!tmpFile.exists())
            tmpFile.mkdir();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        String name = "appcheck";
        name += df.format(new Date());
        logDir = logDir + "/" + name;

        FileWriter command = null;
        try {
            command = new FileWriter(new File(logDir));
            command.write(log);
            command.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //get app file's sha1 value
    private String getFileSha1(String path) {
        File file = null;
        FileInputStream in = null;
        int len = 0;
        MessageDigest messagedigest;
        try {
            file = new File(path);
            in = new FileInputStream(file);
            messagedigest = MessageDigest.getInstance("SHA-1");
            // The digest is fed in chunks of up to 10 MB, so larger files are read in several
            // passes.
            final int MAXSIZE = 10 * 1024 * 1024;  //10M
            byte[] buffer = new byte[MAXSIZE];
            try {
                while ((len = in.read(buffer)) > 0) {
                    messagedigest.update(buffer, 0, len);
                }
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    in.close();
                } catch (IOException ignored) {
                }
                return null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // An EACCES message yields an empty string, which the caller treats as a pass; any
            // other open failure yields null, which it treats as a mismatch.
            if (e.getMessage().contains("EACCES")) {    // have no permission
                return "";
            }
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        try {
            return byte2HexStr(messagedigest.digest());
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private String byte2HexStr(byte[] b) {
        StringBuilder sb = new StringBuilder("");
        for (int n = 0; n < b.length; n++) {
            // Masking with 0xFF avoids negative values; a byte of 0x0A gives "a", padded to "0a"
            // and later uppercased, so a 20-byte SHA-1 becomes 40 characters.
            String stmp = Integer.toHexString(b[n] & 0xFF);
            sb.append((stmp.length() == 1) ? ("0" + stmp) : (stmp));
        }
        return sb.toString().toUpperCase().trim();
    }

    public boolean isDebugMode() {
        int debugMode = RsSystemProperties.getInt("rs.mode.debug", 0);
        return debugMode != 0 ? true : false;
    }

    private class ApplyCheckFunction {
        private String mAppPath;
        private String mSrcHash;
        private String mDestHash;

        public String getAppPath() {
            return mAppPath;
        }

        public String getSrcHash() {
            return mSrcHash;
        }

        public String getDestHash() {
            return mDestHash;
        }

        /**
         * Extracts the first three double-quoted arguments after apply_patch_check, for example
         * apply_patch_check("/system/app/A.apk", "aa11", "bb22") gives path /system/app/A.apk,
         * source aa11 and target bb22. Each step cuts subStr just past the closing quote so the
         * next search starts at the following argument, and a missing opening quote or one found
         * after the next ")" returns false.
         */
        public boolean parseApplyCheck(String line) {
            final String apply_patch_check = "apply_patch_check";
            int index = line.indexOf(apply_patch_check);
            if (index < 0)
                return false;

            line.indexOf("EMMC");
            String subStr = line.substring(index + apply_patch_check.length());

            // Both parentheses must appear after the keyword; posRight is recomputed after the cut
            // at "(" below.
            int posLeft = subStr.indexOf("(");
            int posRight = subStr.indexOf(")");
            if (posLeft < 0 || posRight < 0)
                return false;

            subStr = subStr.substring(posLeft + 1);
            posRight = subStr.indexOf(")");
            int left = subStr.indexOf("\"");
            if (left < 0 || left > posRight)
                return false;

            int right = subStr.indexOf("\"", left + 1);
            if (right < 0 || left > posRight)
                return false;

            mAppPath = subStr.substring(left + 1, right);
            subStr = subStr.substring(right + 1);
            posRight = subStr.indexOf(")");
            left = subStr.indexOf("\"");
            if (left < 0 || left > posRight)
                return false;
            right = subStr.indexOf("\"", left + 1);
            if (right < 0 || left > posRight)
                return false;
            mSrcHash = subStr.substring(left + 1, right);

            subStr = subStr.substring(right + 1);
            posRight = subStr.indexOf(")");
            left = subStr.indexOf("\"");
            if (left < 0 || left > posRight)
                return false;
            right = subStr.indexOf("\"", left + 1);
            if (right < 0 || left > posRight)
                return false;
            mDestHash = subStr.substring(left + 1, right);

            return true;
        }
    }
}
