/*
 * Reports whether the app currently holds the microphone permission, returning true only when
 * RECORD_AUDIO is granted.
 */
package com.app.messia.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

object PermissionUtils {

    fun checkPermissionForMicrophone(context: Context): Boolean {
        val result = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        return result == PackageManager.PERMISSION_GRANTED
    }

}
