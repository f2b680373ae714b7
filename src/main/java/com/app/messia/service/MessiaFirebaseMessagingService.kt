/*
 * Handles push messages for incoming voice calls and FCM token changes. Each message is passed to
 * Twilio's Voice.handleMessage. For each call invite it yields, one intent for MessiaCallActivity
 * carries the invite, a notification id taken from the call SID's hash and the caller's user id. A
 * pending invite posts a call notification and opens the activity. Any other state removes that
 * notification and sends the same intent as a local broadcast. A token change is only announced by
 * a local broadcast.
 */
package com.app.messia.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import com.app.messia.R
import com.app.messia.activity.MessiaCallActivity
import com.app.messia.util.Utils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.twilio.voice.CallInvite
import com.twilio.voice.MessageListener
import com.twilio.voice.Voice

/**
 * Receives Twilio call pushes: an invite rings in MessiaCallActivity, a cancelled invite is
 * broadcast to it. A new FCM token makes BaseTwillioActivity register again.
 */
class MessiaFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private val TAG = MessiaFirebaseMessagingService::class.simpleName
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.i(TAG, "onMessageReceived() from: ${remoteMessage.from}")
        Voice.handleMessage(this, remoteMessage.data, MessageListener { callInvite ->
            // The same id lets the cancelled invite remove the notification of its invite.
            val notificationId = callInvite.callSid.hashCode()
            val intent = Intent(this, MessiaCallActivity::class.java)
                .setAction("com.app.messia.ACTION_INCOMING_CALL")
                .putExtra("INCOMING_CALL_INVITE", callInvite)
                .putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId)
                .putExtra("user_id", Utils.getUserId(callInvite.from))
            if (callInvite.state == CallInvite.State.PENDING) {
                showIncomingCallNotification(intent, notificationId)
                // NEW_TASK is needed because a service has no activity task to start the screen
                // in.
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else {
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(notificationId)
                // Only the action changes, so the broadcast carries the same invite, notification
                // id and user id extras as the ring intent.
                LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(intent.setAction("com.app.messia.ACTION_FCM_INCOMING_CALL"))
            }
        })
    }

    private fun showIncomingCallNotification(intent: Intent, notificationId: Int) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "calls"
        // Notification channels exist only from Android O on. Creating a channel that already
        // exists again is allowed, so this runs for every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(channelId, getString(R.string.calls), NotificationManager.IMPORTANCE_HIGH))
        }
        // The notification id doubles as the request code, so each call gets its own
        // PendingIntent, and UPDATE_CURRENT refreshes its extras if the same call is shown again.
        val pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification_status_bar)
            .setContentTitle(getString(R.string.incoming_call))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // Posting under an id already in use replaces the earlier notification for that call.
        notificationManager.notify(notificationId, notification)
    }

    override fun onNewToken(token: String) {
        Log.i(TAG, "onNewToken()")
        // The intent carries no token, only the fact that it changed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.app.messia.FCM_TOKEN_REFRESHED"))
    }
}
