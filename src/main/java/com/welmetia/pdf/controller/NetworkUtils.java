/*
 * Reports whether any network whose type name is WIFI or MOBILE is connected; networks with other
 * type names never count.
 */
package com.welmetia.pdf.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /**
     * this method used to check network state
     * @param context context
     * @return {@link Boolean} network status
     */
    public static boolean isNetworkAvailable(Context context){
        boolean wifiAvailable = false;
        boolean mobileAvailable = false;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
        // Every network is checked, so one connected Wi-Fi or mobile entry among several
        // disconnected ones is enough to return true. The type name match ignores case.
        for (NetworkInfo ni : networkInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                if (ni.isConnected()){
                    wifiAvailable = true;
                }

            }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (ni.isConnected()){
                    mobileAvailable = true;
                }
            }
        }
        if (!wifiAvailable && !mobileAvailable) {
            return false;
        }
        return true;
    }
}
