/*
 * Reports whether the device has a connected mobile or Wi-Fi network, asking the connectivity
 * service again on each call.
 */
package com.zennolix.antitheft.antitheft;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker {
    private Context context;

    public ConnectivityChecker(Context context){
        this.context = context;
    }
    public boolean isNetworkAvailable() {

        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mgr != null) {

            // Only these two network types are checked, so a device that is online only through
            // some other type reports false.
            NetworkInfo mobile = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Either network may be missing on a device, e.g. no mobile radio on Wi-Fi-only tablets.
            return (mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected());
        }

        // If there is no connectivity service, the method reports no network.
        return false;
    }
}
