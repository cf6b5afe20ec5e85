package com.welmetia.pdf.stubs;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * STAND-IN for the device's network state: Robolectric's networks carry no type name, which a
 * device's do ("WIFI", "MOBILE"); this shadow names each one after its type. Registered for every
 * Robolectric run in src/test/resources/robolectric.properties.
 */
@Implements(NetworkInfo.class)
public class ShadowNamedNetworkInfo extends ShadowNetworkInfo {

    @Implementation
    protected String getTypeName() {
        return ConnectivityManager.getNetworkTypeName(getType());
    }
}
