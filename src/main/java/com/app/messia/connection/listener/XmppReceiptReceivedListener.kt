/*
 * Receives delivery receipts from Smack's receipt manager and only logs that one arrived. The
 * sender, recipient, receipt id and stanza are not read, so no message state changes here.
 */
package com.app.messia.connection.listener

import android.util.Log

import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener
import org.jxmpp.jid.Jid

class XmppReceiptReceivedListener : ReceiptReceivedListener {

    companion object {

        val TAG = XmppReceiptReceivedListener::class.simpleName
    }

    override fun onReceiptReceived(fromJid: Jid?, toJid: Jid?, receiptId: String?, receipt: Stanza?) {

        Log.i(TAG, "onReceiptReceived")
    }
}
