/*
 * Holds general helpers: a running-service check, a timestamp, and conversions between numeric
 * user ids and their "user_" and "client:" string forms, plus Int/Boolean and MIME-list
 * conversions and a stream-to-file copy.
 */
package com.app.messia.util

import android.app.ActivityManager
import android.content.Context
import java.io.File
import java.io.InputStream

object Utils {
    val TAG: String? = Utils::class.simpleName

    /**
     * Scans the running services and matches by fully qualified class name.
     */
    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        for (service in manager!!.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }


    /**
     * Returns milliseconds since the epoch, not seconds.
     */
    fun getUnixTimestamp(): Long {
        return System.currentTimeMillis()
    }

    /**
     * Strips both prefixes, so "client:user_12" and "user_12" give 12, and anything that does not
     * then parse as an Int gives -1.
     */
    fun getUserId(identity: String): Int {
        return try {
            identity.replace("user_", "").replace("client:", "").toInt()
        } catch (e: Exception) {
            -1
        }
    }

}

fun Int.identity(): String {
    return "user_$this"
}

/**
 * clientIdentity(12) is "client:user_12", which getUserId turns back into 12.
 */
fun clientIdentity(id: Int): String = "client:${id.identity()}"

fun Array<String>.toMimeTypeString(): String {
    val builder = StringBuilder()
    for (mimeType in this) {
        builder.append(mimeType).append("|")
    }
    return builder.substring(0, builder.length - 1)
}

/**
 * Only 1 maps to true, so 2 or -1 give false.
 */
fun Int.toBoolean(): Boolean = this == 1

fun Boolean.toInt(): Int = if (this) 1 else 0

/**
 * Writes everything from inputStream into file, replacing its content, and closes the stream.
 */
fun copyInputStreamToFile(file: File, inputStream: InputStream) {
    inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
}
