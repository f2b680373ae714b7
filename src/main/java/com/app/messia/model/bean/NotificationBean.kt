/*
 * Holds one notification's fields and chooses its display title.
 */
package com.app.messia.model.bean

import android.content.Context
import com.app.messia.R
import com.app.messia.util.EnumUtils

data class NotificationBean(
    val notification_type: String,
    val group_id: String = "",
    val sender_name: String,
    val message: String
) {
    fun getNotificationTitle(context: Context): String {
        // Only the message type uses the sender name; any other type gets the app name.
        return if (notification_type == EnumUtils.NotificationType.MESSAGE.value)
            sender_name
        else
            context.getString(R.string.app_name)
    }

}
