/*
 * Hides the soft keyboard for an Activity context, using its focused view's window token. A null
 * or non-Activity context does nothing.
 */
package com.app.messia.util

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {
    val TAG = KeyboardUtils::class.simpleName

    fun hideKeyboard(context: Context?) {
        if (context is Activity) {
            val view = context.currentFocus
            val imm =
                context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            // HIDE_NOT_ALWAYS leaves a keyboard open if the user explicitly forced it to show.
            imm.hideSoftInputFromWindow(view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }
}
