/*
 * Turns a failed call's Throwable into feedback in a Snackbar on the given view, or signs the user
 * out. An HTTP 401 leads to logout, which clears stored preferences and restarts at
 * RegisterActivity in a fresh task.
 */
package com.app.messia.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.design.widget.Snackbar
import android.view.View
import com.app.messia.activity.RegisterActivity
import com.app.messia.model.bean.GenericBean
import com.google.gson.Gson
import java.net.ConnectException
import retrofit2.HttpException

object ErrorUtil {

    val TAG = ErrorUtil::class.simpleName

    fun handlerGeneralError(context: Context, view: View, error: Throwable?) {

        if (error is HttpException) {
            try {
                if (error.code() != 401) {

                    GsonUtil.mGsonInstance = Gson()
                    // Any failure reading or parsing the error body falls to the catch below,
                    // which shows the generic message.
                    val genericBean = GsonUtil.mGsonInstance!!.fromJson(error.response()?.errorBody()?.charStream(), GenericBean::class.java)

                    Snackbar.make(view, ValidationUtils.emptyIfNull(genericBean.message), Snackbar.LENGTH_SHORT).show()

                } else {

                    logout(context)
                }

            } catch (e: Exception) {

                SnackbarUtils.somethingWentWrong(view)

                e.printStackTrace()
            }

        } else if(error is ConnectException){

            SnackbarUtils.displayError(view, error)

        } else {

            // A null error also ends here, as it is neither an HttpException nor a
            // ConnectException.
            SnackbarUtils.somethingWentWrong(view)
        }
    }

    fun logout(context: Context){

        // Stored preferences are cleared before RegisterActivity opens. A Service context starts it
        // in a new task and has no activity to finish.
        PreferenceUtils.clear(context)

        val intent = Intent(context, RegisterActivity::class.java)

        // CLEAR_TASK with NEW_TASK empties the existing task, so back cannot return to earlier
        // screens.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

        context.startActivity(intent)

        (context as? Activity)?.finish()
    }
}
