/*
 * Keeps the CPU running with one shared partial wake lock for nested users. The first acquire with
 * a non-null context creates and takes the lock, and each acquire with a context raises a count.
 * The release that finds the count at 1 frees the lock, so acquire and release calls must be
 * paired for the lock ever to be freed.
 */
package com.quatelix.ota.util;

import android.content.Context;
import android.os.PowerManager;

public class RsWakeLock {

    private static PowerManager.WakeLock mPartialWakelock = null;
    private static String TAG = "RsWakeLock";
    /**
     * Number of acquire calls not yet matched by a release.
     */
    private static int referenceCount = 0;

    public static void acquirePartialWakelock(Context context) {

        if (context == null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (mPartialWakelock == null) {
            mPartialWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aotauaPartialLock");
            if (!mPartialWakelock.isHeld()) {
                RsLog.d(TAG, "need to aquire partial wake up");
                mPartialWakelock.acquire();
            } else {
                mPartialWakelock = null;
                RsLog.w(TAG, "not need to aquire partial wake up");
            }
        }
        referenceCount++;
    }

    public static void releasePartialWakeLock() {

        // Only the release that brings the count from 1 to 0 frees the lock; after two acquires,
        // the first release just lowers the count.
        if (1 == referenceCount) {
            if (mPartialWakelock != null) {
                if (mPartialWakelock.isHeld()) {
                    // Turning off reference counting makes this single release free the lock
                    // whatever its internal count.
                    mPartialWakelock.setReferenceCounted(false);
                    mPartialWakelock.release();
                    mPartialWakelock = null;
                    RsLog.d(TAG, "release partial wakelock");
                } else {
                    RsLog.d(TAG, "partial wakelock is not held");
                }
            } else {
                RsLog.d(TAG, "partial wakelock is null");
            }
        }

        referenceCount--;
    }

}
