/*
 * Keeps the activity bound to XmppChatService while it is started, and while it is resumed listens
 * for connectivity changes and two local broadcasts. onStart binds the service, and
 * onServiceConnected takes the service instance from the LocalBinder and reconnects when the
 * shared XmppChatService.connectionState is DISCONNECTED. The network receiver reconnects the same
 * way once the device is online again. The local receiver either fetches group details and then
 * joins that room, or asks the service to send pending messages. Every service call goes through
 * the nullable xmppChatService, so events that arrive before binding or after disconnection do
 * nothing.
 */
package com.app.messia.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.ResultReceiver
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import com.app.messia.connection.LocalBinder
import com.app.messia.service.FetchGroupDetailsIntentService
import com.app.messia.service.XmppChatService
import com.app.messia.util.BundleUtils
import com.app.messia.util.EnumUtils
import com.app.messia.util.NetworkUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.Utils

import io.reactivex.disposables.Disposable

/**
 * It is Base class for all activities where there are xmpp connections required to initiate.
 */
@SuppressLint("Registered")
open class BaseXmppActivity : BaseActivity(), ServiceConnection {

    companion object {
        /**
         * The log tag is also read by subclasses, so their log lines carry this class's simple
         * name.
         */
        var TAG: String? = BaseXmppActivity::class.simpleName
    }

    private var groupDetailsDisposable: Disposable? = null
    /**
     * Decides in onStop whether unbindService must be called; it is set both from bindService's
     * return value and in onServiceConnected.
     */
    private var serviceBound = false
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so null means no service is
     * reachable and every call made through it is skipped.
     */
    var xmppChatService: XmppChatService? = null

    /**
     * network change receiver to handle network change.
     * It reconnects the xmpp connection when network is back online.
     */
    private val networkChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            try {

                val action: String? = intent?.action
                when (action) {
                    ConnectivityManager.CONNECTIVITY_ACTION -> {
                        Log.i(TAG, "isOnline: " + NetworkUtils.isOnline(contxt!!).toString());
                        Log.i(TAG, "isServiceRunning: " + Utils.isServiceRunning(contxt!!, XmppChatService::class.java).toString());
                        // Reconnects only when both checks hold, so any connection state other
                        // than DISCONNECTED is left alone even when the network comes back.
                        if (NetworkUtils.isOnline(contxt!!) && XmppChatService.connectionState === EnumUtils.ConnectionState.DISCONNECTED) {
                            xmppChatService?.reconnectXmppConnection()
                        }
                    }
                }

            } catch (e: Exception) {
                // Exceptions are logged instead of escaping onReceive, including a
                // NullPointerException from contxt!! when the context is null.
                Log.e(TAG, e.message)
            }
        }
    }

    /**
     * broadcast reviever to handle broadcast.
     */
    private val localBroadcastReciever = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            BundleUtils.printIntentData(TAG, intent)

            //get src and data from intent.
            val action: String? = intent?.action
            when (action) {
                "com.app.messia.INVITATION_JOIN_ROOM" -> {
                    // A missing group_id extra becomes an empty string, and fetchGroupDetails is
                    // still called with it.
                    val groupId = BundleUtils.getIntentExtra(intent, "group_id", "")!!
                    fetchGroupDetails(groupId)
                }
                "com.app.messia.SEND_PENDING_MESSAGES" -> {
                    xmppChatService?.sendPendingMessages()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "onCreate()")
    }

    override fun onResume() {
        super.onResume()

        //register network change receiver
        registerReceiver(networkChangeReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

        //register broadcast reciever.
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReciever, IntentFilter("com.app.messia.INVITATION_JOIN_ROOM"))
        // Both actions share one receiver, so the single unregisterReceiver call in onPause
        // removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReciever, IntentFilter("com.app.messia.SEND_PENDING_MESSAGES"))
    }

    override fun onStart() {
        super.onStart()

        //Bind this Activity to XmppChatService to communicate with it directly.
        Log.i(TAG, "onStart()")
        Log.d(TAG, "Utils.isServiceRunning(this, XmppChatService::class.java) : " + Utils.isServiceRunning(this, XmppChatService::class.java))
        // BIND_AUTO_CREATE creates the service if it is not running, and the returned flag records
        // whether the bind request was accepted.
        serviceBound = bindService(Intent(this, XmppChatService::class.java), this, Context.BIND_AUTO_CREATE)
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        Log.i(TAG, "onServiceConnected()")
        serviceBound = true

        // The service comes from a weak reference, so get() can return null; later calls stay
        // null-safe because of this.
        xmppChatService = (service as LocalBinder<XmppChatService>).serviceWeakReference.get()

        Log.i(TAG, " XmppChatService.connectionState : " + XmppChatService.connectionState)
        //if xmpp is not connect then connect it.
        if (XmppChatService.connectionState === EnumUtils.ConnectionState.DISCONNECTED) {
            xmppChatService?.reconnectXmppConnection()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Log.i(TAG, "onServiceDisconnected()")
        serviceBound = false
        xmppChatService = null
    }

    /**
     * Method is to fetch group details from server.
     */
    fun fetchGroupDetails(groupId: String) {
        FetchGroupDetailsIntentService.getGroupDetails(applicationContext, groupId, object : ResultReceiver(Handler()) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                super.onReceiveResult(resultCode, resultData)

                // A missing bundle, or a status value that is not an EnumUtils.Status, gives null,
                // which never equals SUCCESS, so the room is not joined.
                val status: EnumUtils.Status? = resultData?.getSerializable("status") as? EnumUtils.Status

                //if status is success then it join in group receive by push message.
                if (status === EnumUtils.Status.SUCCESS) {
                    // Joins the room under the user id read from preferences, converted to a
                    // string.
                    xmppChatService?.joinRoom(groupId, PreferenceUtils.getId(this@BaseXmppActivity).toString())
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Matches the registration in onResume, so the receivers are active only between onResume
        // and onPause.
        unregisterReceiver(networkChangeReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReciever)

    }

    override fun onStop() {
        Log.i(TAG, "onStop")
        super.onStop()
        // serviceBound is set from bindService's result, so a binding whose connection has not
        // been reported yet is released as well.
        if (serviceBound) {
            Log.i(TAG, "Unbinding component from service. ")
            unbindService(this)
        }
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy()")
        super.onDestroy()
    }
}
