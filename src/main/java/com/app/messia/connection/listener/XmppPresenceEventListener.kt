/*
 * Listens to roster presence events. Changes in a contact's availability are written to the local
 * database, while subscription and error events are only logged. Available and unavailable
 * presences go through the same DatabaseUpdateUtils.updateUserPresence call with the raw, nullable
 * Presence, so that call has to tell the two apart.
 */
package com.app.messia.connection.listener

import android.content.Context
import android.util.Log

import com.app.messia.util.database.DatabaseUpdateUtils

import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.roster.PresenceEventListener
import org.jxmpp.jid.BareJid
import org.jxmpp.jid.FullJid
import org.jxmpp.jid.Jid

class XmppPresenceEventListener(private val applicationContext: Context) : PresenceEventListener {

    companion object {

        val TAG = XmppPresenceEventListener::class.simpleName
    }

    override fun presenceSubscribed(address: BareJid?, subscribedPresence: Presence?) {
        Log.i(TAG, "presenceSubscribed address (BareJid) : $address")
    }

    /**
     * Only the presence is logged and stored here; the address parameter is not used.
     */
    override fun presenceAvailable(address: FullJid?, presence: Presence?) {
        Log.i(TAG, "presenceAvailable  : $presence")

        //update presence
        DatabaseUpdateUtils.updateUserPresence(applicationContext, presence)
    }

    override fun presenceError(address: Jid?, errorPresence: Presence?) {
        Log.i(TAG, "presenceError address (Jid) : $address")
    }

    override fun presenceUnsubscribed(address: BareJid?, unsubscribedPresence: Presence?) {
        Log.i(TAG, "presenceUnsubscribed address (BareJid) : $address")
    }

    /**
     * Goes through the same update call as presenceAvailable, so the stored state comes from the
     * Presence itself, not from which callback fired.
     */
    override fun presenceUnavailable(address: FullJid?, presence: Presence?) {
        Log.i(TAG, "presenceUnavailable  : $presence")

        //update presence
        DatabaseUpdateUtils.updateUserPresence(applicationContext, presence)
    }
}
