/*
 * Forwards group chat invitations to the rest of the app as a local broadcast that carries only
 * the room's local part as group_id. Joining is left to whatever receives the broadcast.
 */
package com.app.messia.connection.listener

import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.muc.InvitationListener
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.packet.MUCUser
import org.jxmpp.jid.EntityJid

class XmppInvitationListener(private val applicationContext: Context)
    : InvitationListener {

    override fun invitationReceived(conn: XMPPConnection?, muc: MultiUserChat?, inviter: EntityJid?, reason: String?, password: String?, message: Message?, invitation: MUCUser.Invite?) {
        Log.i(TAG, "invitationReceived()")

        muc ?: return

        val intent = Intent("com.app.messia.INVITATION_JOIN_ROOM")
        intent.putExtra("group_id", muc.room.localpart.toString())
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    companion object {
        val TAG: String? = XmppInvitationListener::class.simpleName
    }
}
