/*
 * Mirrors the XMPP connection lifecycle into the shared XmppChatService.connectionState and, once
 * login succeeds, attaches the Smack managers to the listeners held by the wrapping
 * XmppConnection. Control enters through Smack callbacks: connected, then authenticated, which
 * configures chat, group chat, reconnection, ping, roster and receipts before joining rooms and
 * flushing pending work. The close, reconnecting and failure callbacks only move the state between
 * DISCONNECTED, CONNECTING and CONNECTED.
 */
package com.app.messia.connection.listener

import android.util.Log

import com.app.messia.connection.XmppConnection
import com.app.messia.model.bean.MessageBean
import com.app.messia.service.UploadIntentService
import com.app.messia.service.XmppChatService
import com.app.messia.util.EnumUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.XmppUtils

import io.realm.Realm

import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.ReconnectionListener
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager

/**
 * Every manager lookup goes through xmppConnection.xmppTcpConnection, so the wrapper must expose
 * that connection before Smack fires any callback here.
 */
class XmppConnectionListener(private val xmppConnection: XmppConnection) : ConnectionListener, ReconnectionListener {

    companion object {
        val TAG: String? = XmppConnectionListener::class.simpleName
    }

    override fun connected(connection: XMPPConnection){
        Log.i(TAG, "connected()")
        XmppChatService.connectionState = EnumUtils.ConnectionState.CONNECTED
    }

    /**
     * The managers are configured before joinAllRooms and sendPendingMessages so that invitations,
     * messages and receipts produced by those two calls already reach their listeners.
     */
    override fun authenticated(connection: XMPPConnection, resumed: Boolean) {
        Log.d(TAG, "authenticated()")
        XmppChatService.connectionState = EnumUtils.ConnectionState.AUTHENTICATED
        setUpChatManager()
        setUpMuc()
        setUpReconnectionManager()
        setUpPingManager()
        setUpRoster()
        setUpDeliveryRecieptManagement()
        xmppConnection.joinAllRooms()
        syncPendingMessagesWithApiServer()
        xmppConnection.sendPendingMessages()
    }

    private fun setUpChatManager() {
        val chatManager = ChatManager.getInstanceFor(xmppConnection.xmppTcpConnection)
        chatManager.addIncomingListener(xmppConnection.xmppIncomingChatMessageListener)
        chatManager.addOutgoingListener(xmppConnection.xmppOutgoingChatMessageListener)
    }

    private fun setUpReconnectionManager() {
        val reconnectionManager = ReconnectionManager.getInstanceFor(xmppConnection.xmppTcpConnection)
        // The static default covers managers created for later connections, while the instance
        // call switches on automatic reconnection for the current one.
        ReconnectionManager.setEnabledPerDefault(true)
        reconnectionManager.enableAutomaticReconnection()
        // Replaces any growing back-off with a constant wait of 5 seconds between reconnection
        // attempts.
        reconnectionManager.setFixedDelay(5)
    }

    private fun setUpPingManager() {
        val pingManager = ServerPingWithAlarmManager.getInstanceFor(xmppConnection.xmppTcpConnection)
        // When enabled, pings to the server are scheduled through Android's AlarmManager.
        pingManager.isEnabled = true
    }

    private fun setUpRoster() {
        val roster = Roster.getInstanceFor(xmppConnection.xmppTcpConnection)
        // With accept_all, every incoming subscription request is approved without asking the
        // user.
        roster.subscriptionMode = Roster.SubscriptionMode.accept_all
        roster.addRosterListener(xmppConnection.rosterListener)
        roster.addPresenceEventListener(xmppConnection.presenceEventListener)
    }

    private fun setUpMuc() {
        val multiUserChatManager = MultiUserChatManager.getInstanceFor(xmppConnection.xmppTcpConnection)
        multiUserChatManager.addInvitationListener(xmppConnection.xmppInvitationListener)
        // Rooms joined through this manager are joined again automatically after a reconnection.
        multiUserChatManager.setAutoJoinOnReconnect(true)
    }

    private fun setUpDeliveryRecieptManagement() {
        val receiptManager = DeliveryReceiptManager.getInstanceFor(xmppConnection.xmppTcpConnection)
        receiptManager.addReceiptReceivedListener(xmppConnection.xmppReceiptReceivedListener)
    }

    // Re-uploads this user's media and contact messages that are not synced yet
    private fun syncPendingMessagesWithApiServer() {
        try {
            Log.i(TAG, "syncPendingMessagesWithApiServer()")
            // realm.use closes this instance when the block ends, and the query inside runs on the
            // separate realmAsync instance supplied to the asynchronous transaction.
            val realm = Realm.getDefaultInstance()
            realm.use {
                it.executeTransactionAsync{ realmAsync ->
                    val messages = realmAsync.where(MessageBean::class.java)
                        .`in`(
                            "contentType", arrayOf(
                                EnumUtils.ContentType.IMAGE.ordinal,
                                EnumUtils.ContentType.AUDIO.ordinal,
                                EnumUtils.ContentType.VIDEO.ordinal,
                                EnumUtils.ContentType.CONTACT.ordinal
                            )
                        )
                        .equalTo("fromJid", XmppUtils.getJid(PreferenceUtils.getId(xmppConnection.applicationContext)))
                        .equalTo("isSynced", false)
                        .findAll()
                    // For example, an IMAGE message sent from this user's own JID with isSynced
                    // false is passed to UploadIntentService. Exceptions raised inside the async
                    // transaction happen on another thread and are not caught by the surrounding
                    // catch.
                    for (message in messages){
                        UploadIntentService.uploadFile(xmppConnection.applicationContext, message)
                    }
                }
            }
        } catch ( e : Exception){
            Log.e(TAG,"Exception in sending pending messages : " + e.message)
        }
    }

    override fun connectionClosed() {
        XmppChatService.connectionState = EnumUtils.ConnectionState.DISCONNECTED
        Log.d(TAG, "Connectionclosed()")
    }

    /**
     * Both closure paths set DISCONNECTED. An error closure is also the case in which
     * ReconnectionManager starts its attempts.
     */
    override fun connectionClosedOnError(e: Exception) {
        XmppChatService.connectionState = EnumUtils.ConnectionState.DISCONNECTED
        Log.e(TAG, "ConnectionClosedOnError, error " + e.toString())
    }

    /**
     * seconds counts down to the next attempt, and the state stays CONNECTING throughout.
     */
    override fun reconnectingIn(seconds: Int) {
        XmppChatService.connectionState = EnumUtils.ConnectionState.CONNECTING
        Log.i(TAG, "ReconnectingIn() seconds:  " + seconds)
    }

    /**
     * Only returns the state to CONNECTED. AUTHENTICATED is set again when authenticated runs.
     */
    fun reconnectionSuccessful() {
        XmppChatService.connectionState = EnumUtils.ConnectionState.CONNECTED
        Log.e(TAG, "ReconnectionSuccessful()")
    }

    /**
     * A failed attempt leaves the state at DISCONNECTED until another callback changes it.
     */
    override fun reconnectionFailed(e: Exception) {
        XmppChatService.connectionState = EnumUtils.ConnectionState.DISCONNECTED
        Log.e(TAG, "ReconnectionFailed(): " + e.message)
    }
}
