/*
 * Reports whether the device has a connected network right now.
 */
package com.app.messia.util

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {

    val TAG: String? = NetworkUtils::class.simpleName

    /**
     * True when the active network is connected.
     */
    fun isOnline(context: Context): Boolean {
        // The nullable cast and safe calls make a missing service or no active network return
        // false.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }
}
