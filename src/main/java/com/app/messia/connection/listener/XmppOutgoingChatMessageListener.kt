/*
 * Logs each outgoing one-to-one chat message reported by Smack's chat manager. The recipient,
 * message and chat are not read, and no state changes.
 */
package com.app.messia.connection.listener

import android.util.Log

import org.jivesoftware.smack.chat2.Chat
import org.jivesoftware.smack.chat2.OutgoingChatMessageListener
import org.jivesoftware.smack.packet.Message
import org.jxmpp.jid.EntityBareJid

class XmppOutgoingChatMessageListener : OutgoingChatMessageListener {

    companion object {

        val TAG = XmppOutgoingChatMessageListener::class.simpleName
    }

    override fun newOutgoingMessage(to: EntityBareJid?, message: Message?, chat: Chat?) {
        Log.i(TAG, "newOutgoingMessage()")
    }
}
