/*
 * Logs roster changes. Presence changes are logged with the full presence, while entry additions,
 * updates and deletions are logged by name only, without their addresses. Nothing is stored or
 * forwarded.
 */
package com.app.messia.connection.listener

import android.util.Log

import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.roster.RosterListener
import org.jxmpp.jid.Jid

class XmppRosterListener : RosterListener {

    companion object {

        val TAG = XmppRosterListener::class.simpleName
    }

    override fun presenceChanged(presence: Presence?) {
        Log.i(TAG, "presenceChanged $presence")
    }

    override fun entriesUpdated(addresses: Collection<Jid>?) {
        Log.i(TAG, "entriesUpdated")
    }

    override fun entriesAdded(addresses: Collection<Jid>?) {
        Log.i(TAG, "entriesAdded")
    }

    override fun entriesDeleted(addresses: Collection<Jid>?) {
        Log.i(TAG, "entriesDeleted")
    }
}
