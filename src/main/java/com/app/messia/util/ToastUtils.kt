/*
 * Shows a toast, and skips it when there is no context.
 */
package com.app.messia.util

import android.content.Context
import android.widget.Toast

object ToastUtils {

    val TAG: String? = ToastUtils::class.simpleName

    fun show(context: Context?, msg: String?, duration: Int = Toast.LENGTH_SHORT) {
        context ?: return
        Toast.makeText(context, msg, duration).show()
    }

}
