package com.app.messia.util

import android.app.ActivityManager
import android.content.Context

object Utils {
    val TAG: String? = Utils::class.simpleName

    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        for (service in manager!!.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }


    fun getUnixTimestamp(): Long {
        return System.currentTimeMillis()
    }

    /**
     * Strips "user_" and "client:" before parsing, so "client:user_42" gives 42. Anything that
     * doesn't parse gives -1.
     */
    fun getUserId(identity: String): Int {
        return try {
            identity.replace("user_", "").replace("client:", "").toInt()
        } catch (e: Exception) {
            -1
        }
    }

}
