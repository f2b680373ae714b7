/*
 * Builds and posts chat message notifications. The two send methods mark a message as notified in
 * the database, wrap the sender name and text in a NotificationBean and pass it to
 * displayNotification. displayNotification checks the user's notification and sound preferences,
 * registers the "general" channel on API 26 and later, and posts a notification that opens
 * SplashActivity when tapped. Any exception during display is logged and swallowed, so callers
 * never see a failure.
 */
package com.app.messia.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.util.Log
import com.app.messia.R
import com.app.messia.activity.SplashActivity
import com.app.messia.model.bean.MessageBean
import com.app.messia.model.bean.NotificationBean
import com.app.messia.model.bean.UserBean
import com.app.messia.util.database.DatabaseUpdateUtils

object NotificationUtils {

    val TAG: String? = NotificationUtils::class.simpleName

    /**
     * The id defaults to 0, and posting with an id already in use replaces that notification, so
     * the two send methods, which pass no id, keep only the latest message on screen.
     */
    fun displayNotification(notificationId: Int = 0, context: Context, notificationBean: NotificationBean) {
        try {
            // When the user has turned notifications off, nothing is built or posted.
            if (!PreferenceUtils.isNotificationEnabled(context)) {
                return
            }
            val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val intent = Intent(context, SplashActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // FLAG_ONE_SHOT lets this pending intent be sent only once, and CLEAR_TOP closes any
            // activities above an existing SplashActivity in the task when it opens.
            val pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT)

            val channelId = "general"

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                val name: String = context.getString(R.string.notification_channel_general)

                val importance: Int = NotificationManager.IMPORTANCE_DEFAULT
                // Creating a channel that already exists with the same values does nothing, so
                // repeating this for each notification keeps the first registration.
                val channel = NotificationChannel(channelId, name, importance)
                // Register the channel with the system
                notificationManager.createNotificationChannel(channel)
            }

            val builder = NotificationCompat.Builder(context, channelId).also { noti ->

                noti.setSmallIcon(R.drawable.ic_notification_status_bar)
                noti.setContentTitle(notificationBean.getNotificationTitle(context))
                noti.setContentText(notificationBean.message)
                noti.setAutoCancel(true)
                noti.setChannelId(channelId)
                //set sound
                if (PreferenceUtils.isSoundEnabled(context)) {
                    var soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    noti.setSound(soundUri)
                }
                noti.setContentIntent(pendingIntent)
                // PRIORITY_HIGH only applies below API 26; from API 26 the channel's default
                // importance decides.
                noti.priority = NotificationCompat.PRIORITY_HIGH
            }
            notificationManager.notify(notificationId, builder.build())
        } catch (e: Exception) {
            Log.e(TAG, "Error in displayNotification() : ${e.message}")
        }
    }

    /**
     * For group chats the sender name comes from the message's own sender, falling back to the app
     * name when there is no sender or first name.
     */
    fun sendGroupNotification(context: Context, messageBean: MessageBean) {

        //Mark the message as notified
        DatabaseUpdateUtils.updateMessageNotificationStatus(messageBean.stanzaId, true)
        // Marking happens before display, so the message counts as notified even when
        // displayNotification returns early because notifications are disabled.
        NotificationUtils.displayNotification(
                context = context,
                notificationBean = NotificationBean(
                        notification_type = EnumUtils.NotificationType.MESSAGE.value,
                        sender_name = messageBean.fromUser?.first_name ?: context.getString(R.string.app_name),
                        message = messageBean.content
                )
        )
    }

    /**
     * For one-to-one chats the name comes from the separately passed other user rather than the
     * message, and a null user or name falls back to the app name.
     */
    fun sendChatNotification(context: Context, otherUser: UserBean?, messageBean: MessageBean) {

        //Mark the message as notified
        DatabaseUpdateUtils.updateMessageNotificationStatus(messageBean.stanzaId, true)
        NotificationUtils.displayNotification(
                context = context,
                notificationBean = NotificationBean(
                        notification_type = EnumUtils.NotificationType.MESSAGE.value,
                        sender_name = otherUser?.first_name ?: context.getString(R.string.app_name),
                        message = messageBean.content
                )
        )
    }
}
