package com.quatelix.ota.stub;

import android.content.Context;
import android.os.PowerManager;
import android.os.RecoverySystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for android.os.RecoverySystem.installPackage, which needs the device's recovery
 * service (missing under Robolectric). Like the real one it refuses a package that is not there,
 * keeps the recovery command "--update_package=<path>" (readable as {@link #command}) and reboots
 * into recovery through PowerManager (reason "recovery-update", which ShadowPowerManager records).
 */
@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
    public static String command;

    @Implementation
    protected static void installPackage(Context context, File packageFile) throws IOException {
        installPackage(context, packageFile, false);
    }

    @Implementation
    protected static void installPackage(Context context, File packageFile, boolean processed)
            throws IOException {
        if (!packageFile.isFile()) {
            throw new IOException("package not found: " + packageFile);
        }
        command = "--update_package=" + packageFile.getCanonicalPath();
        context.getSystemService(PowerManager.class).reboot("recovery-update");
    }

    @Resetter
    public static void reset() {
        command = null;
    }
}
