/*
 * Updates the stored delivery state of a message, looked up by its stanza id, when a stanza
 * reaches this listener. Chat messages are set to SEND and group chat messages to DELIVERED; other
 * types are left unchanged. The update call is not given a context.
 */
package com.app.messia.connection.listener

import android.util.Log

import com.app.messia.util.EnumUtils
import com.app.messia.util.database.DatabaseUpdateUtils

import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza

class XmppStanzaListener : StanzaListener {

    companion object {

        val TAG = XmppStanzaListener::class.simpleName
    }

    override fun processStanza(packet: Stanza?) {
        Log.i(TAG, "processStanza(): $packet")

        // A null stanza is logged as "null" and ignored.
        if (packet == null)
            return

        // Only Message stanzas can pass this cast; any other stanza type throws ClassCastException
        // out of processStanza.
        val message = packet as Message

        when (message.type) {

            Message.Type.chat -> {
                DatabaseUpdateUtils.updateMessageDelivery(message.stanzaId, EnumUtils.MessageState.SEND.ordinal)
            }

            Message.Type.groupchat -> {
                DatabaseUpdateUtils.updateMessageDelivery(message.stanzaId, EnumUtils.MessageState.DELIVERED.ordinal)
            }
            else -> {

            }
        }
    }
}
