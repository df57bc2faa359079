/*
 * Watches and queries the device's network state through ConnectivityManager. A lazily created
 * shared instance registers a receiver for connectivity broadcasts on the context that
 * RsOtaManager supplies, and keeps that context so unListen can unregister from it.
 * isNetworkAvailable and isWifiAvailable scan every NetworkInfo and log each connected one.
 * isMobileDataAvailable is static and checks only the mobile network type.
 */
package com.quatelix.ota.https;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quatelix.ota.main.RsOtaManager;
import com.quatelix.ota.util.RsLog;

public class RsNetStateHelpers {

    private static final String TAG = "RsNetStateHelpers";

    /**
     * Created by the first getInstance call and reused after that.
     */
    private static RsNetStateHelpers mNetHelper = null;
    private InnerBroadcastReceiver mReceiver = null;
    /**
     * Saved by listen so that unListen unregisters from the same context it registered with.
     */
    private Context mContext = null;

    /**
     * get instance
     */
    public static RsNetStateHelpers getInstance() {
        if (mNetHelper == null) {
            mNetHelper = new RsNetStateHelpers();
        }
        return mNetHelper;
    }

    /**
     * register broadcast receiver, with the context the SDK was initialised with (RsOtaManager)
     */
    public void listen() {
        // A second listen call first drops the existing receiver, so no more than one receiver
        // stays registered through this helper.
        if (mReceiver != null) {
            unListen();
        }

        mReceiver = new InnerBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The context is read again from RsOtaManager on every listen, so RsOtaManager must
        // already have one.
        mContext = RsOtaManager.getInstance().getContext();
        mContext.registerReceiver(mReceiver, filter);
    }

    /**
     * unregister broadcast receiver
     */
    public void unListen() {
        // Does nothing when listen never ran. mContext is kept, and the next listen overwrites it.
        if (mReceiver != null && mContext != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private class InnerBroadcastReceiver extends BroadcastReceiver {

        public InnerBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that arrives without an intent or a context is ignored.
            if (null == intent || null == context) {
                return;
            }

            boolean isConnectivityChange = ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
                    .getAction());
        
        }
    }

    /**
     * Returns true at the first entry whose state is CONNECTED, whatever its type; it returns
     * false for a null context, a missing service or no connected entry.
     */
    public boolean isNetworkAvailable(Context context) {
        boolean rst = false;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            rst = false;
        } else {
            NetworkInfo[] networkinfo = manager.getAllNetworkInfo();
            if (networkinfo != null) {
                for (int i = 0; i < networkinfo.length; i++) {
                    if (networkinfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        RsLog.d(TAG, networkinfo[i].getTypeName() + "" 
                                + "[" + networkinfo[i].getSubtypeName()
                                + "] is connected");

                        rst = true;
                        break;
                    }
                }
            }
        }
        return rst;
    }

    public boolean isWifiAvailable(Context context) {
        boolean rst = false;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            rst = false;
        } else {
            NetworkInfo[] networkinfo = manager.getAllNetworkInfo();
            if (networkinfo != null) {
                for (int i = 0; i < networkinfo.length; i++) {
                    // Every connected network is logged, but the loop stops only at Wi-Fi: with
                    // mobile connected ahead of Wi-Fi in the array, both are logged and the result
                    // is true.
                    if (networkinfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        RsLog.d(TAG, networkinfo[i].getTypeName() + "" +
                                "[" + networkinfo[i].getSubtypeName()
                                + "] is connected");
                        if (networkinfo[i].getType() == ConnectivityManager.TYPE_WIFI) {
                            rst = true;
                            break;
                        }
                    }
                }
            }
        }
        RsLog.d(TAG, "wifi available =  " + rst);

        return rst;
    }
    /**
     * Unlike the instance methods, this one has no null checks on the context or the manager. It
     * returns the connected state of the TYPE_MOBILE entry, or false when there is none.
     */
    public static boolean isMobileDataAvailable(Context context){
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null) {
            return networkInfo.isConnected();
        }
        return false;
    }
}
