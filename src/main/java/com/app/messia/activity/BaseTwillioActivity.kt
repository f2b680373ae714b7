package com.app.messia.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.os.ResultReceiver
import android.util.Log

import com.app.messia.service.FetchTwillioAccessToken
import com.app.messia.util.BundleUtils
import com.app.messia.util.PreferenceUtils
import com.google.firebase.iid.FirebaseInstanceId
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.Voice

/**
 * Base class for activities that need to be registered for twillio call invites.
 */
@SuppressLint("Registered")
open class BaseTwillioActivity : BaseXmppActivity(), RegistrationListener {

    /**
     * broadcast reviever to handle broadcast.
     */
    private val localBroadcastReciever = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val action = intent?.getAction()
            when (action) {
                "com.app.messia.FCM_TOKEN_REFRESHED" -> retrieveTwillioAccessToken()
            }
        }
    }

    /**
     * An empty stored token means none was fetched or the last one failed, so a new one is
     * requested. A stored token already marked registered leads to no work here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val accessToken = PreferenceUtils.getTwillioAccessToken(this)
        if (accessToken.isEmpty()) {
            retrieveTwillioAccessToken()
        } else {
            //if access token is not registered yet
            if (!PreferenceUtils.isTwillioAccessTokenRegistered(this)) {
                registerForCallInvites(accessToken)
            }
        }
    }

    /**
     * Method is to get twillio access token from server.
     */
    @SuppressLint("RestrictedApi")
    fun retrieveTwillioAccessToken() {
        Log.i(TAG, "retrieveTwillioAccessToken()")
        // The Handler is created on the calling thread, so the result is delivered on that
        // thread's looper. It is the main thread when called from lifecycle methods.
        FetchTwillioAccessToken.fetchToken(applicationContext, object : ResultReceiver(Handler()) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                super.onReceiveResult(resultCode, resultData)
                // A missing key falls back to an empty string, which onFetchTwillioAccessToken
                // ignores.
                onFetchTwillioAccessToken(BundleUtils.getBundleExtra(resultData, "twillio_access_token", "")!!)
            }
        })
    }

    /**
     * Method is called when twillio access token is recieved from server.
     */
    fun onFetchTwillioAccessToken(twillioAccessToken: String) {
        Log.i(TAG, "onFetchTwillioAccessToken()")
        // An empty token is neither stored nor registered, and no retry is scheduled here.
        if (twillioAccessToken.length > 0) {
            //Store access token in preference.
            PreferenceUtils.setTwillioAccessToken(this, twillioAccessToken)

            registerForCallInvites(twillioAccessToken)
        }
    }

    /**
     * Method is to register for twillio call invitation.
     */
    private fun registerForCallInvites(twillioAccessToken: String) {
        Log.i(TAG, "onFetchTwillioAccessToken()")
        // Without an FCM token, registration is skipped. A later FCM_TOKEN_REFRESHED broadcast
        // refetches the access token and registers again.
        val fcmToken = FirebaseInstanceId.getInstance().token
        if (fcmToken != null) {
            //Register for Twillio call invite.
            Voice.register(this, twillioAccessToken, Voice.RegistrationChannel.FCM, fcmToken, this)
        }
    }

    /**
     * Twillio registration listener methods.
     * It handle twilio registration.
     */
    override fun onRegistered(accessToken: String, fcmToken: String) {
        Log.i(TAG, "onRegistered()")

        //set value in preference to avoid multiple in registration.
        PreferenceUtils.setTwillioAccessTokenRegistered(this, true)
    }

    override fun onError(registrationException: RegistrationException, accessToken: String, fcmToken: String) {
        Log.e(TAG, "Twillo: Error in registration...........")

        Log.e(TAG, "onError() message : " + registrationException.message)
        Log.e(TAG, "onError() errorCode : " + registrationException.errorCode)

        //if error occurs then twillio access is not valid anymore so delete value from preference.
        PreferenceUtils.setTwillioAccessToken(this, "")
        PreferenceUtils.setTwillioAccessTokenRegistered(this, false)

        //retrieve new token for these error codes
        val errorCode = registrationException.errorCode
        // Only these two codes refetch at once. Other errors wait for the next onCreate or FCM
        // refresh.
        if (errorCode == 20101 || errorCode == 20104) {
            retrieveTwillioAccessToken()
        }
    }

    override fun onResume() {
        super.onResume()

        // The receiver is active only between onResume and onPause, so a token refresh while
        // paused is not seen here.
        val intentFilter = IntentFilter("com.app.messia.FCM_TOKEN_REFRESHED")
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReciever, intentFilter)
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReciever)
    }
}
