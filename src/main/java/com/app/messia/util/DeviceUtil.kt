/*
 * Guesses whether the app runs on an emulator from the Build fields, reading them again on every
 * access of isEmulator.
 */
package com.app.messia.util

import android.os.Build

object DeviceUtil {
    /**
     * && binds tighter than ||, so BRAND and DEVICE must both start with generic for that test to
     * count.
     */
    val isEmulator: Boolean
        get() = (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.BRAND.startsWith("generic")
                && Build.DEVICE.startsWith("generic")
                || "google_sdk" == Build.PRODUCT)
}
