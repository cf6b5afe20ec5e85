package com.welmetia.pdf.stubs;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the device's ResultReceiver delivery: Robolectric's own shadow calls
 * onReceiveResult on the sender's thread, where a device posts it to the receiver's Handler. This
 * shadow implements nothing, so the platform's own send() runs. Registered for every Robolectric
 * run in src/test/resources/robolectric.properties.
 */
@Implements(ResultReceiver.class)
public class ShadowHandlerResultReceiver {
}
