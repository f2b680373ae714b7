package com.app.messia.util

import android.content.Intent
import android.os.Bundle
import android.util.Log

object BundleUtils {

    val TAG: String? = BundleUtils::class.simpleName

    /**
     * The extra under key when the intent holds that key (even with a null value), else default.
     */
    fun <T> getIntentExtra(intent: Intent?, key: String, default: T): T {
        return getBundleExtra(intent?.extras, key, default)
    }

    /**
     * The value under key when the bundle holds that key (even a null value), else default.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getBundleExtra(bundle: Bundle?, key: String, default: T): T {
        return if (bundle != null && bundle.containsKey(key)) bundle.get(key) as T else default
    }

    fun printIntentData(tag: String?, intent: Intent?) {
        Log.d(tag, "intent action: ${intent?.action}")
        printBundleData(tag, intent?.extras)
    }

    fun printBundleData(tag: String?, bundle: Bundle?) {
        bundle?.keySet()?.forEach { Log.d(tag, "$it: ${bundle.get(it)}") }
    }
}
