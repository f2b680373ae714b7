/*
 * Realm-persisted call record keyed by sid, with helpers that derive display data from direction
 * and status. Inbound calls take the other party from fromUserBean and outbound calls from
 * toUserBean. Any other direction gives a null name, a null image URL and id -1. Status matters
 * only for inbound calls, where it picks the missed or incoming icon.
 */
package com.app.messia.model.bean

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import com.app.messia.R
import com.app.messia.util.EnumUtils
import com.app.messia.util.FormatUtils
import com.app.messia.util.ServerSettings
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * The class is open and every constructor parameter has a default, so Realm can subclass it and
 * create instances without arguments.
 */
@RealmClass
open class CallBean(
        @PrimaryKey
        var sid: String = "",
        var date_created: String = "",
        var to: String = "",
        var from: String = "",
        var duration: String = "",
        var direction: String = "",
        var status: String = "",
        var toUserBean: UserBean? = null,
        var fromUserBean: UserBean? = null,
        var timestamp: Long = Long.MIN_VALUE
) : RealmModel {

    /**
     * Inbound calls with busy, failed or no-answer status get the missed icon, and other inbound
     * calls get the incoming icon. Outbound calls get the outgoing icon, and unrecognised
     * directions fall back to the incoming icon.
     */
    fun getTimeDrawableStart(context: Context): Drawable {
        var drawable: Drawable? = null
        if (direction == EnumUtils.CallDirection.INBOUND.value) {
            if (status == EnumUtils.CallStatus.BUSY.value || status == EnumUtils.CallStatus.FAILED.value || status == EnumUtils.CallStatus.NO_ANSWER.value) {
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_call_miss)
            } else {
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_call_incoming)
            }
        } else if (direction == EnumUtils.CallDirection.OUTBOUND.value) {
            drawable = ContextCompat.getDrawable(context, R.drawable.ic_call_outgoing)
        } else {
            drawable = ContextCompat.getDrawable(context, R.drawable.ic_call_incoming)
        }
        // The !! throws if ContextCompat returns null for the chosen resource.
        return drawable!!
    }

    fun getName(): String? {
        var name: String? = null
        if (direction == EnumUtils.CallDirection.INBOUND.value) {
            name = fromUserBean?.fullName
        } else if (direction == EnumUtils.CallDirection.OUTBOUND.value) {
            name = toUserBean?.fullName
        }

        return name
    }

    fun getCallerImageUrl(): String? {
        var imageUrl: String? = null
        if (direction == EnumUtils.CallDirection.INBOUND.value) {
            // If fromUserBean is null, Kotlin string concatenation appends the text "null", so a
            // URL string is still returned.
            imageUrl = "http://${ServerSettings.HOST}/messia/public/uploads/profilePhoto/small/" + fromUserBean?.profile_image
        } else if (direction == EnumUtils.CallDirection.OUTBOUND.value) {
            imageUrl = "http://${ServerSettings.HOST}/messia/public/uploads/profilePhoto/small/" + toUserBean?.profile_image
        }

        return imageUrl
    }


    /**
     * Returns -1 when the direction is unrecognised or the relevant user bean is null.
     */
    fun getOtherUserId(): Int {
        var id: Int = -1
        if (direction == EnumUtils.CallDirection.INBOUND.value) {
            id = fromUserBean?.id ?: -1
        } else if (direction == EnumUtils.CallDirection.OUTBOUND.value) {
            id = toUserBean?.id ?: -1
        }

        return id
    }

    fun getFormatedDateCreated(): String {
        return FormatUtils.getFormattedCallTime(date_created)
    }
}
