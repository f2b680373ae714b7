package com.app.messia.util

/**
 * Holds only a log tag.
 */
object ViewUtils {

    val TAG: String? = ViewUtils::class.simpleName

}
