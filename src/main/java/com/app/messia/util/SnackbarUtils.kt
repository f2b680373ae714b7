/*
 * Shows short or long snackbars on a given view, and does nothing when that view is null. Besides
 * plain messages, it has fixed messages for generic and connection errors.
 */
package com.app.messia.util

import android.support.design.widget.Snackbar
import android.util.Log
import android.view.View
import com.app.messia.R
import java.net.ConnectException

object SnackbarUtils {

    val TAG: String? = SnackbarUtils::class.simpleName

    fun show(view: View?, message: String?, duration: Int = Snackbar.LENGTH_SHORT) {
        view ?: return
        // A null message shows the generic retry text, and always for the short duration, whatever
        // duration was passed.
        if (message == null) {
            Snackbar.make(view, R.string.error_something_went_wrong_please_retry, Snackbar.LENGTH_SHORT).show()
        } else {
            Snackbar.make(view, message, duration).show()
        }
    }

    fun show(view: View?, resId: Int) {
        view ?: return
        Snackbar.make(view, resId, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Same as show with a resource id, but with the long duration.
     */
    @Deprecated("Use default show() method")
    fun longSnackbar(view: View?, resId: Int) {
        view ?: return
        Snackbar.make(view, resId, Snackbar.LENGTH_LONG).show()
    }

    fun somethingWentWrong(view: View?) {
        // The log line is written before the null check, so it appears even when no snackbar can
        // be shown.
        Log.i(TAG, "somethingWentWrong")
        view ?: return
        Snackbar.make(view, R.string.error_something_went_wrong_please_retry, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * The exception is not read, and every call shows the same connection message.
     */
    fun displayError(view: View? , connectionException: ConnectException) {
        Log.i(TAG, "displayError")
        view ?: return
        Snackbar.make(view, R.string.error_connection_please_check_internet, Snackbar.LENGTH_SHORT).show()
    }
}
