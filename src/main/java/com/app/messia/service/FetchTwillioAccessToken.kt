/*
 * Requests a Twilio voice access token for the signed-in user and hands it back through a
 * support-library ResultReceiver. fetchToken puts the receiver into the intent and starts the
 * service. onHandleIntent calls the voiceCall endpoint on ServerSettings.HOST with the user's
 * identity. It then always sends the token under "twillio_access_token", passing it through
 * ValidationUtils.emptyIfNull, so a failed or thrown request still produces a reply.
 */
package com.app.messia.service

import android.annotation.SuppressLint
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.os.ResultReceiver
import android.util.Log

import com.app.messia.connection.ApiService
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.ServerSettings
import com.app.messia.util.ValidationUtils
import com.app.messia.util.identity

open class FetchTwillioAccessToken : IntentService(TAG) {

    private val apiService: ApiService by lazy {
        // The base URL is built from HOST with the voiceCall path over plain http, so the token
        // endpoint is resolved relative to it.
        ApiService.create("http://${ServerSettings.HOST}/voiceCall/")
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate()")

        setIntentRedelivery(true)
    }

    @SuppressLint("RestrictedApi")
    override fun onHandleIntent(intent: Intent) {
        // Stays null unless the response is 2xx with a non-null body.
        var accessToken: String? = null

        try {
            apiService.getTwillioAccessToken(PreferenceUtils.getId(this).identity()).execute()
                .apply {
                    if (isSuccessful) {
                        body()?.apply {
                            accessToken = this
                        }
                    }
                }
        } catch (e: Exception) {
            Log.e(TAG, "Error in fetching twillio access token: ${e.message}")
        }

        // The result code is always 0; callers tell success from failure only by the token string.
        intent.getParcelableExtra<ResultReceiver>(PARAM_RECEIVER)?.apply {
            send(0, Bundle().apply {
                putString(
                    "twillio_access_token",
                    ValidationUtils.emptyIfNull(accessToken)
                )
            })
        }
    }

    companion object {

        val TAG = FetchTwillioAccessToken::class.simpleName

        private const val PARAM_RECEIVER = "result_reciever"

        /**
         * The receiver must be the support-library ResultReceiver type, because onHandleIntent
         * reads the extra back as that class.
         */
        fun fetchToken(applicationContext: Context, resultReceiver: ResultReceiver) {
            val intent = Intent(applicationContext, FetchTwillioAccessToken::class.java)
            intent.putExtra(PARAM_RECEIVER, resultReceiver)
            applicationContext.startService(intent)
        }
    }
}
