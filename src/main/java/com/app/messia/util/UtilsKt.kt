@file:JvmName("UtilsKt")

package com.app.messia.util

import java.io.File
import java.io.InputStream

fun Int.identity(): String {
    return "user_$this"
}

fun clientIdentity(id: Int): String = "client:${id.identity()}"

fun Array<String>.toMimeTypeString(): String {
    val builder = StringBuilder()
    for (mimeType in this) {
        builder.append(mimeType).append("|")
    }
    return builder.substring(0, builder.length - 1)
}

/**
 * Only 1 maps to true; 0, 2 and negatives are false.
 */
fun Int.toBoolean(): Boolean = this == 1

fun Boolean.toInt(): Int = if (this) 1 else 0

/**
 * Writes everything from inputStream into file, replacing its content, and closes the stream.
 */
fun copyInputStreamToFile(file: File, inputStream: InputStream) {
    inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
}
