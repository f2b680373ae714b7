@file:JvmName("ExtentionFunctionsKt")

package com.app.messia.util

val TAG = ExtentionFunctions::class.java.simpleName

/**
 * Returns this id with the "secret_" prefix
 */
fun Int.getSecretId(): String {

    // For example, 42 gives "secret_42", and -3 gives "secret_-3".
    return "secret_" + this
}
