/*
 * Fetches one group's details using the stored access token, saves the result through
 * DatabaseCreateUtils and reports the outcome to an optional ResultReceiver. getGroupDetails puts
 * the group id and receiver into the intent. onHandleIntent reads them back, makes a blocking
 * request, and always sends a "status" bundle afterwards, whether the request succeeded, failed or
 * threw. An unauthorized response also logs the user out.
 */
package com.app.messia.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log

import com.app.messia.connection.ApiService
import com.app.messia.util.EnumUtils
import com.app.messia.util.ErrorUtil
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.database.DatabaseCreateUtils

import java.net.HttpURLConnection

class FetchGroupDetailsIntentService : IntentService(TAG) {
    private val apiService: ApiService by lazy {
        ApiService.create()
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate()")

        setIntentRedelivery(true)
    }

    override fun onHandleIntent(intent: Intent?) {
        Log.i(TAG, "onHandleIntent()")
        // A missing extra gives an empty id, and the request is still sent with it.
        val groupId = intent?.extras?.getString(PARAM_GROUP_ID) ?: ""
        // Stays FAILURE unless the response is 2xx; a 2xx with a null body still counts as SUCCESS
        // without saving anything.
        var status = EnumUtils.Status.FAILURE

        try {
            apiService.groupDetails(PreferenceUtils.getAccessToken(this), groupId).execute().apply {
                if (isSuccessful) {
                    body()?.let {
                        // The returned result's id is overwritten with the requested id before
                        // saving, so the stored group is keyed by the id that was asked for.
                        it.result.id = groupId
                        DatabaseCreateUtils.saveGroup(it.result)
                    }
                    status = EnumUtils.Status.SUCCESS
                } else if (code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // On HTTP 401 the user is logged out and the status sent below stays FAILURE.
                    ErrorUtil.logout(this@FetchGroupDetailsIntentService)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in fetching group details : ${e.message}")
        }

        // The receiver is optional; the result code is always 0, so callers must read the outcome
        // from "status".
        intent?.getParcelableExtra<ResultReceiver>(PARAM_RECEIVER)?.apply {
            send(0, Bundle().apply {
                putSerializable("status", status)
            })
        }
    }

    companion object {

        val TAG = FetchGroupDetailsIntentService::class.simpleName

        private const val PARAM_GROUP_ID = "group_id"

        private const val PARAM_RECEIVER = "result_reciever"

        /**
         * The receiver may be null, in which case the fetch and save still run but nobody is
         * notified.
         */
        fun getGroupDetails(
            applicationContext: Context,
            groupId: String,
            resultReceiver: ResultReceiver?
        ) {
            val intent = Intent(applicationContext, FetchGroupDetailsIntentService::class.java)
            intent.putExtra(PARAM_GROUP_ID, groupId)
            intent.putExtra(PARAM_RECEIVER, resultReceiver)
            applicationContext.startService(intent)
        }
    }
}
