package com.app.messia.util

import java.net.URLConnection

/**
 * Empty class; its name only supplies the TAG value below.
 */
class ExtentionFunctions

val TAG = ExtentionFunctions::class.java.simpleName

/**
 * Returns the id with the "secret_" prefix
 */
fun getSecretId(id: Int): String {

    // For example, 42 gives "secret_42", and -3 gives "secret_-3".
    return "secret_" + id
}

/**
 * The MIME type told by this path's file extension, or null when it is unknown.
 */
fun String.getMimeType(): String? = URLConnection.guessContentTypeFromName(this)

/**
 * This file name with every character but letters and digits dropped from the name and the
 * extension, e.g. "my photo (1).jpg" gives "myphoto1.jpg".
 */
fun String.getAlphaNumericFileName(): String {
    val dot = lastIndexOf('.')
    val name = if (dot < 0) this else substring(0, dot)
    val extension = if (dot < 0) "" else "." + substring(dot + 1).replace(Regex("[^A-Za-z0-9]"), "")
    return name.replace(Regex("[^A-Za-z0-9]"), "") + extension
}
