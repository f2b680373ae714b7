/*
 * Receives multi-user-chat events about the local user's own standing in a room: role and
 * affiliation changes, bans, kicks and the room being destroyed. Each event is only logged. kicked
 * and roomDestroyed also log their arguments on separate lines. banned logs only its name,
 * although it receives an actor and a reason. No state changes.
 */
package com.app.messia.connection.listener

import android.util.Log

import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.UserStatusListener
import org.jxmpp.jid.Jid

class XmppUserStatusListener : UserStatusListener {

    companion object {

        val TAG = XmppUserStatusListener::class.simpleName
    }

    override fun adminRevoked() {
        Log.i(TAG, "adminRevoked()")
    }

    override fun adminGranted() {
        Log.i(TAG, "adminGranted()")
    }

    override fun moderatorGranted() {
        Log.i(TAG, "moderatorGranted()")
    }

    override fun membershipRevoked() {
        Log.i(TAG, "membershipRevoked()")
    }

    override fun membershipGranted() {
        Log.i(TAG, "membershipGranted()")
    }

    override fun moderatorRevoked() {
        Log.i(TAG, "moderatorRevoked()")
    }

    /**
     * The actor and reason are received but not logged.
     */
    override fun banned(actor: Jid?, reason: String?) {
        Log.i(TAG, "banned()")
    }

    override fun voiceRevoked() {
        Log.i(TAG, "voiceRevoked()")
    }

    override fun ownershipRevoked() {
        Log.i(TAG, "ownershipRevoked()")
    }

    /**
     * alternateMUC and reason are both nullable; a room destroyed without either prints them as "null".
     */
    override fun roomDestroyed(alternateMUC: MultiUserChat?, reason: String?) {
        Log.i(TAG, "roomDestroyed()")
        Log.i(TAG, "alternateMUC: $alternateMUC")
        Log.i(TAG, "reason: $reason")
    }

    override fun voiceGranted() {
        Log.i(TAG, "voiceGranted()")
    }

    override fun ownershipGranted() {
        Log.i(TAG, "ownershipGranted()")
    }

    /**
     * Unlike banned, this logs the actor and the reason, each on its own line; null values print
     * as "null".
     */
    override fun kicked(actor: Jid?, reason: String?) {
        Log.i(TAG, "kicked()")
        Log.i(TAG, "actor: $actor")
        Log.i(TAG, "reason: $reason")
    }
}
