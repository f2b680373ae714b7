/*
 * Builds and parses XMPP JID strings for users and conference groups on ServerSettings.HOST, and
 * tells incoming from outgoing messages by comparing a JID's resource with the stored user id.
 */
package com.app.messia.util

import android.content.Context
import android.util.Log
import org.jxmpp.jid.Jid

object XmppUtils {

    val TAG: String? = XmppUtils::class.simpleName

    /**
     * Any string containing "conference" counts, which includes every JID built by getGroupJid.
     */
    fun isGroupJid(groupJid: String): Boolean {
        return if (groupJid.contains("conference")) {
            true
        } else {
            false
        }
    }




    fun getJid(userId: Int): String {
        // User 42 becomes "42@" followed by the host.
        return "$userId@${ServerSettings.HOST}"
    }

    fun getGroupJid(groupId: String): String {
        return "$groupId@conference.${ServerSettings.HOST}"
    }


    //get userId from jid
    fun getUserId(userJid: String): Int {
        return try {
            // Takes the part before the first "@", so "42@host" gives 42, and a non-numeric part
            // is logged and gives -1.
            userJid.split("@")[0].toInt()
        } catch (e: Exception) {
            Log.e(TAG, "error : ${e.message}")
            e.printStackTrace()
            -1
        }
    }

    fun getGroupId(groupJid: String): String {
        return try {
            groupJid.split("@")[0]
        } catch (e: Exception) {
            Log.e(TAG, "error : ${e.message}")
            e.printStackTrace()
            ""
        }
    }

    fun isOutgoingMessage(context: Context, from: Jid): Boolean {
        // Counts as outgoing only when the resource part of the sender JID equals the stored user
        // id as text.
        return from.resourceOrEmpty.toString() == PreferenceUtils.getId(context).toString()
    }
    fun isIncomingMessage(context: Context, from: Jid): Boolean {
        return !isOutgoingMessage(context, from)
    }



}
