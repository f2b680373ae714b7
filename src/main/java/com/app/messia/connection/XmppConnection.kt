/*
 * Wraps one Smack XMPP TCP connection and carries out the app's chat operations over it: it sends
 * one-to-one, normal and group messages, resends pending messages stored in Realm, manages
 * multi-user rooms and roster entries, and looks up last activity. connect() must run first,
 * because it builds every listener held in the lateinit fields and then configures, connects and
 * logs in. Every other method reads those fields or xmppTcpConnection. Most operations check the
 * shared XmppChatService.connectionState and return early unless it is AUTHENTICATED, and those
 * taking a ResultReceiver still send a status Bundle with result code 0. Most failures are caught
 * and logged rather than thrown.
 */
package com.app.messia.connection

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v4.os.ResultReceiver
import android.util.Log

import com.app.messia.R
import com.app.messia.connection.listener.XmppConnectionListener
import com.app.messia.connection.listener.XmppIncomingChatMessageListener
import com.app.messia.connection.listener.XmppInvitationListener
import com.app.messia.connection.listener.XmppMessageListener
import com.app.messia.connection.listener.XmppOutgoingChatMessageListener
import com.app.messia.connection.listener.XmppParticipantStatusListener
import com.app.messia.connection.listener.XmppPresenceEventListener
import com.app.messia.connection.listener.XmppReceiptReceivedListener
import com.app.messia.connection.listener.XmppRosterListener
import com.app.messia.connection.listener.XmppStanzaListener
import com.app.messia.connection.listener.XmppUserStatusListener
import com.app.messia.model.bean.GroupBean
import com.app.messia.model.bean.MessageBean
import com.app.messia.service.XmppChatService
import com.app.messia.util.EnumUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.ServerSettings
import com.app.messia.util.Utils
import com.app.messia.util.XmppUtils
import com.app.messia.util.database.DatabaseUpdateUtils

import io.realm.Realm

import java.net.InetAddress

import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.SASLAuthentication
import org.jivesoftware.smack.SmackConfiguration
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.chat2.Chat
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.roster.PresenceEventListener
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.roster.RosterListener
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.iqlast.LastActivityManager
import org.jivesoftware.smackx.iqlast.packet.LastActivity
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest
import org.jivesoftware.smackx.xdata.Form
import org.jxmpp.jid.BareJid
import org.jxmpp.jid.Jid
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart

/**
 * Each instance owns one connection, and only the application-wide context is kept from the
 * context passed in.
 */
class XmppConnection constructor(context: Context) {

    companion object {
        private val TAG: String = XmppConnection::class.java.simpleName
    }

    val applicationContext: Context = context.applicationContext
    /**
     * Assigned by setUpXmppTcpConnection(). Reading it before connect() throws
     * UninitializedPropertyAccessException. This matters for disconnect() and getLastSeen(),
     * because neither checks connectionState first.
     */
    lateinit var xmppTcpConnection: XMPPTCPConnection
    /**
     * Each connect() call replaces these instances. The same instance of each listener is attached
     * to every room that is joined or created, so any state a listener holds is shared across
     * rooms.
     */
    lateinit var xmppConnectionListener: XmppConnectionListener
    lateinit var xmppIncomingChatMessageListener: XmppIncomingChatMessageListener
    lateinit var xmppOutgoingChatMessageListener: XmppOutgoingChatMessageListener
    lateinit var presenceEventListener: PresenceEventListener
    lateinit var rosterListener: RosterListener
    lateinit var xmppUserStatusListener: XmppUserStatusListener
    lateinit var xmppParticipantStatusListener: XmppParticipantStatusListener
    lateinit var xmppMessageListener: XmppMessageListener
    lateinit var xmppReceiptReceivedListener: XmppReceiptReceivedListener
    lateinit var xmppInvitationListener: XmppInvitationListener

    /**
     * Listeners are built before the connection because setUpXmppTcpConnection() registers
     * xmppConnectionListener on the connection right away. Several listeners receive this instance
     * in their constructors.
     */
    fun connect() {
        Log.d(TAG, "Connecting to server ${ServerSettings.HOST}")
        xmppConnectionListener = XmppConnectionListener(this)
        xmppIncomingChatMessageListener = XmppIncomingChatMessageListener(this)
        xmppOutgoingChatMessageListener = XmppOutgoingChatMessageListener()
        presenceEventListener = XmppPresenceEventListener(applicationContext)
        rosterListener = XmppRosterListener()
        xmppUserStatusListener = XmppUserStatusListener()
        xmppParticipantStatusListener = XmppParticipantStatusListener(this)
        xmppMessageListener = XmppMessageListener(this)
        xmppReceiptReceivedListener = XmppReceiptReceivedListener()
        xmppInvitationListener = XmppInvitationListener(applicationContext)

        // The DNS lookup, connect and login all run synchronously, so connect() blocks the calling
        // thread until login finishes or fails.
        setUpXmppTcpConnection()
    }

    private fun setUpXmppTcpConnection() {
        // This is a global Smack switch. It turns on stanza debug logging for every connection in
        // the process, not only this one.
        SmackConfiguration.DEBUG = true

        // PLAIN is allowed and every other mechanism listed here is blacklisted, so SASL can only
        // settle on PLAIN or on a mechanism not named here. With PLAIN, the access token given to
        // login() is sent as the password.
        SASLAuthentication.unBlacklistSASLMechanism("PLAIN")
        SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5")
        SASLAuthentication.blacklistSASLMechanism("EXTERNAL")
        SASLAuthentication.blacklistSASLMechanism("GSSAPI")
        SASLAuthentication.blacklistSASLMechanism("CRAM-MD5")
        SASLAuthentication.blacklistSASLMechanism("SCRAM-SHA-1")
        SASLAuthentication.blacklistSASLMechanism("SCRAM-SHA-1-PLUS")
        SASLAuthentication.blacklistSASLMechanism("X-OAUTH2")

        // With security mode required, the connection fails unless TLS is negotiated, so PLAIN
        // credentials only travel inside TLS. allowEmptyOrNullUsernames lets the config build
        // without credentials, since they are passed to login() instead. InetAddress.getByName
        // runs outside the try block below, so an unresolvable host throws out of connect().
        val config: XMPPTCPConnectionConfiguration = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(ServerSettings.HOST)
                .setResource("messia")
                .setHostAddress(InetAddress.getByName(ServerSettings.HOST))
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setCompressionEnabled(true)
                .allowEmptyOrNullUsernames()
                .build()
        // Both listeners are attached before connecting, so the first connection and
        // authentication events, and any later automatic reconnects, reach xmppConnectionListener.
        xmppTcpConnection = XMPPTCPConnection(config)
        xmppTcpConnection.addConnectionListener(xmppConnectionListener)
        ReconnectionManager.getInstanceFor(xmppTcpConnection).addReconnectionListener(xmppConnectionListener)

        try {
            Log.d(TAG, "Establishing connection with xmpp server...  ")
            // connect() returns the same connection, so login can follow in one chain. The
            // username is the value from PreferenceUtils.getId as text, and the password is the
            // stored access token.
            xmppTcpConnection.connect().login(PreferenceUtils.getId(applicationContext).toString(), PreferenceUtils.getAccessToken(applicationContext))

        } catch (e: Exception) {
            Log.e(TAG, "Exception in setUpXmppTcpConnection() : " + e.message)
            e.printStackTrace()
            // Only the failure path writes the shared state here. After a caught exception the
            // connection object stays assigned but is not authenticated, so later AUTHENTICATED
            // checks fail while the state stays DISCONNECTED.
            XmppChatService.connectionState = EnumUtils.ConnectionState.DISCONNECTED
        }
    }

    fun sendPendingMessages() {
        Log.i(TAG, "sendPendingMessages()")

        if (XmppChatService.connectionState != EnumUtils.ConnectionState.AUTHENTICATED) {
            Log.w(TAG, "XmppConnection is " + XmppChatService.connectionState + ", cannot send pending messages at this instance")
            return
        }

        // The query selects two groups of PENDING messages. The first is text and location
        // messages. The second is image, audio, document, video and contact messages that also
        // have isSynced true. For example, a PENDING image with isSynced false is skipped, while a
        // PENDING text message is sent whatever its isSynced value.
        try {
            // executeTransactionAsync runs the lambda on a Realm background thread with its own
            // Realm instance, so sendMessage() and its network writes happen on that thread.
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync({ asyncRealm ->
                    val messageBeanList = asyncRealm.where(MessageBean::class.java)
                            .beginGroup()
                            .`in`("contentType", arrayOf(EnumUtils.ContentType.TEXT.ordinal, EnumUtils.ContentType.LOCATION.ordinal))
                            .equalTo("messageState", EnumUtils.MessageState.PENDING.ordinal)
                            .endGroup()
                            .or()
                            .beginGroup()
                            .`in`("contentType", arrayOf(EnumUtils.ContentType.IMAGE.ordinal, EnumUtils.ContentType.AUDIO.ordinal,
                                    EnumUtils.ContentType.DOCUMENT.ordinal, EnumUtils.ContentType.VIDEO.ordinal, EnumUtils.ContentType.CONTACT.ordinal))
                            .equalTo("messageState", EnumUtils.MessageState.PENDING.ordinal)
                            .equalTo("isSynced", true)
                            .endGroup()
                            .findAll()

                    if (messageBeanList != null) {
                        for (messageBean in messageBeanList) {
                            // Each sendMessage() call repeats the AUTHENTICATED check and catches
                            // its own errors, so one failing message does not stop the loop.
                            sendMessage(messageBean)
                        }
                    }
                })
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in sendPendingMessages() : " + e.message)
        }
    }

    /**
     * Builds a Smack Message from a MessageBean and sends it along one of three paths, chosen by
     * comparing messageBean.type with Message.Type ordinals. Any other value matches no branch and
     * nothing is sent. Every field beyond the main body travels as an extra body, so receivers
     * have to read these fields by the same keys.
     */
    fun sendMessage(messageBean: MessageBean) {
        Log.i(TAG, "sendMessage()")
        Log.d(TAG, "messageBean.content: " + messageBean.content)

        if (XmppChatService.connectionState != EnumUtils.ConnectionState.AUTHENTICATED) {
            Log.w(TAG, "XmppConnection is " + XmppChatService.connectionState + ", cannot send message at this instance")
            return
        }

        try {
            when (messageBean.type) {
                // Normal messages carry only the common fields. They get no file or location data,
                // no delivery receipt request and no acknowledgement listener.
                Message.Type.normal.ordinal -> {
                    val chat: Chat? = ChatManager.getInstanceFor(xmppTcpConnection).chatWith(JidCreate.entityBareFrom(messageBean.toJid))

                    val message = Message(JidCreate.entityBareFrom(messageBean.toJid), Message.Type.normal)
                    // The stored stanzaId is reused, so the id on the wire is the same as the
                    // database row's id.
                    message.stanzaId = messageBean.stanzaId
                    message.body = messageBean.content

                    // extra fields are sent as additional bodies keyed by the language attribute
                    message.addBody("content_type", messageBean.contentType.toString())
                    message.addBody("timestamp", messageBean.timestamp.toString())
                    message.addBody("secret_chat", messageBean.isSecret.toString())
                    message.addBody("self_dest_time_in_sec", messageBean.selfDestructTimeInSec.toString())

                    chat?.send(message)
                }

                // One-to-one chat sends the common fields, plus the secret-chat flag and the
                // self-destruct time, and then the content-specific fields below.
                Message.Type.chat.ordinal -> {
                    val message = Message(JidCreate.entityBareFrom(messageBean.toJid), Message.Type.chat)
                    message.stanzaId = messageBean.stanzaId
                    message.body = messageBean.content

                    // extra fields are sent as additional bodies keyed by the language attribute
                    message.addBody("content_type", messageBean.contentType.toString())
                    message.addBody("timestamp", messageBean.timestamp.toString())
                    message.addBody("secret_chat", messageBean.isSecret.toString())
                    message.addBody("self_dest_time_in_sec", messageBean.selfDestructTimeInSec.toString())

                    // Content types not listed here add nothing beyond the common fields. For
                    // example, a TEXT message sends only body, content_type, timestamp,
                    // secret_chat and self_dest_time_in_sec.
                    when (messageBean.contentType) {
                        EnumUtils.ContentType.IMAGE.ordinal, EnumUtils.ContentType.AUDIO.ordinal, EnumUtils.ContentType.DOCUMENT.ordinal -> {
                            message.addBody("server_file_name", messageBean.serverFileName)
                            message.addBody("file_name", messageBean.fileName)
                            // A missing MIME type is sent as the literal n/a, while serverFileName
                            // and fileName are passed as they are.
                            message.addBody("mime_type", messageBean.fileMimeType ?: "n/a")
                        }

                        EnumUtils.ContentType.VIDEO.ordinal -> {
                            message.addBody("server_file_name", messageBean.serverFileName)
                            message.addBody("file_name", messageBean.fileName)
                            // The thumbnail key is added only when a thumbnail name exists, so
                            // receivers cannot rely on it being present.
                            messageBean.videoThumbServerFileName?.let { message.addBody("server_thumbnail_file_name", it) }
                            message.addBody("mime_type", messageBean.fileMimeType ?: "n/a")
                        }

                        EnumUtils.ContentType.LOCATION.ordinal -> {
                            message.addBody("latitude", messageBean.latitude.toString())
                            message.addBody("longitude", messageBean.longitude.toString())
                        }

                        EnumUtils.ContentType.CONTACT.ordinal -> {
                            // Contact fields fall back to empty strings. File fields are attached
                            // only when fileUri is set.
                            message.addBody("country_code", messageBean.contactCountryCode ?: "")
                            message.addBody("mobile_no", messageBean.contactMobile ?: "")
                            message.addBody("contactDisplayName", messageBean.contactDisplayName ?: "")

                            if (messageBean.fileUri!=null) {
                                message.addBody("server_file_name", messageBean.serverFileName)
                                message.addBody("file_name", messageBean.fileName)
                                message.addBody("mime_type", messageBean.fileMimeType ?: "n/a")
                            }
                        }
                    }

                    val chat: Chat? = ChatManager.getInstanceFor(xmppTcpConnection).chatWith(JidCreate.entityBareFrom(messageBean.toJid))
                    // Asks the recipient for a delivery receipt as defined by XEP-0184.
                    DeliveryReceiptRequest.addTo(message)
                    // This listener fires when the server acknowledges this stanza id under stream
                    // management. Smack throws if stream management is not enabled, which jumps to
                    // the catch below before send() runs.
                    xmppTcpConnection.addStanzaIdAcknowledgedListener(message.stanzaId, XmppStanzaListener())
                    chat?.send(message)
                }

                // Group messages carry only content_type and timestamp as common extras, without
                // the secret-chat fields used for one-to-one chat.
                Message.Type.groupchat.ordinal -> {
                    val message = Message(JidCreate.entityBareFrom(messageBean.toJid), Message.Type.groupchat)
                    message.stanzaId = messageBean.stanzaId
                    message.body = messageBean.content

                    // extra fields are sent as additional bodies keyed by the language attribute
                    message.addBody("content_type", messageBean.contentType.toString())
                    message.addBody("timestamp", messageBean.timestamp.toString())

                    when (messageBean.contentType) {
                        EnumUtils.ContentType.IMAGE.ordinal, EnumUtils.ContentType.AUDIO.ordinal, EnumUtils.ContentType.DOCUMENT.ordinal -> {
                            message.addBody("server_file_name", messageBean.serverFileName)
                            message.addBody("file_name", messageBean.fileName)
                            message.addBody("mime_type", messageBean.fileMimeType ?: "n/a")
                        }

                        EnumUtils.ContentType.VIDEO.ordinal -> {
                            message.addBody("server_file_name", messageBean.serverFileName)
                            message.addBody("file_name", messageBean.fileName)
                            messageBean.videoThumbServerFileName?.let { message.addBody("server_thumbnail_file_name", it) }
                            message.addBody("mime_type", messageBean.fileMimeType ?: "n/a")
                        }

                        EnumUtils.ContentType.LOCATION.ordinal -> {
                            message.addBody("latitude", messageBean.latitude.toString())
                            message.addBody("longitude", messageBean.longitude.toString())
                        }

                        EnumUtils.ContentType.CONTACT.ordinal -> {
                            message.addBody("country_code", messageBean.contactCountryCode ?: "")
                            message.addBody("mobile_no", messageBean.contactMobile ?: "")
                            message.addBody("contactDisplayName", messageBean.contactDisplayName ?: "")

                            if (messageBean.fileUri!=null) {
                                message.addBody("server_file_name", messageBean.serverFileName)
                                message.addBody("file_name", messageBean.fileName)
                                message.addBody("mime_type", messageBean.fileMimeType ?: "n/a")
                            }
                        }
                    }

                    // getMultiUserChat returns the room object for this JID without joining the
                    // room.
                    val mucChat: MultiUserChat = MultiUserChatManager.getInstanceFor(xmppTcpConnection).getMultiUserChat(JidCreate.entityBareFrom(messageBean.toJid))
                    Log.d(TAG, "mucChat.isJoined: " + mucChat.isJoined)

                    // If the room is not joined, nothing is sent and no error is raised; only the
                    // isJoined log line above records it.
                    if (mucChat.isJoined) {
                        DeliveryReceiptRequest.addTo(message)
                        xmppTcpConnection.addStanzaIdAcknowledgedListener(message.stanzaId, XmppStanzaListener())
                        mucChat.sendMessage(message)
                    }
                }
            }
        } catch (e: Exception) {
            // JID parsing errors, a closed connection and send failures all end here. The
            // exception is logged and not rethrown.
            e.printStackTrace()
            Log.e(TAG, "Exception in sending messageBean : " + e.message)
        }
    }

    /**
     * Adds the user to the server roster under the given display name, with no roster groups.
     */
    fun createRosterEntry(userId: Int, name: String) {
        Log.i(TAG, "createRosterEntry")

        if (XmppChatService.connectionState != EnumUtils.ConnectionState.AUTHENTICATED) {
            Log.w(TAG, "XmppConnection is " + XmppChatService.connectionState + ", cannot create roster entry at this instance")
            return
        }

        try {
            val roster = Roster.getInstanceFor(xmppTcpConnection)
            // The cast to BareJid throws if the generated JID string carries a resource part. Like
            // any other failure here, it is only logged.
            roster.createEntry(JidCreate.from(XmppUtils.getJid(userId)) as BareJid, name, null)
        } catch (e: Exception) {
            Log.e(TAG, "error in creating roaster entry : " + e.message)
        }
    }

    /**
     * Creates a new room and reports the outcome to resultReceiver whether or not creation
     * succeeded.
     */
    @SuppressLint("RestrictedApi")
    fun createRoom(groupName: String, resultReceiver: ResultReceiver) {
        Log.i(TAG, "createRoom()")

        var status: EnumUtils.Status = EnumUtils.Status.FAILURE
        // A room id joins the name with spaces replaced, the stored id and a timestamp. For
        // example, "Book Club", 42 and 1234567 give Book_Club_42_1234567. This is lower-cased to
        // book_club_42_1234567 for both the room JID and the reply.
        val groupId: String = groupName.replace(" ", "_") + "_" +
                PreferenceUtils.getId(applicationContext) + "_" +
                Utils.getUnixTimestamp()

        if (XmppChatService.connectionState != EnumUtils.ConnectionState.AUTHENTICATED) {
            Log.w(TAG, "XmppConnection is " + XmppChatService.connectionState + ", cannot create room at this instance")
        } else {
            try {
                val multiUserChatManager: MultiUserChatManager = MultiUserChatManager.getInstanceFor(xmppTcpConnection)
                val nickName: Resourcepart = Resourcepart.from(PreferenceUtils.getId(applicationContext).toString())
                val multiUserChat: MultiUserChat = multiUserChatManager.getMultiUserChat(JidCreate.entityBareFrom(XmppUtils.getGroupJid(groupId.toLowerCase())))

                // The message listener is attached before create(), so it is already active when
                // the room is entered.
                multiUserChat.addMessageListener(xmppMessageListener)
                multiUserChat.create(nickName) // create and join the room
                // Under XEP-0045, a newly created room stays locked until its configuration is
                // submitted. So create() is followed by fetching the form, setting the persistent,
                // members-only and public answers, and sending it back. SUCCESS is set only after
                // that submission.
                val completeForm: Form = multiUserChat.getConfigurationForm().createAnswerForm()
                completeForm.setAnswer("muc#roomconfig_persistentroom", true)
                completeForm.setAnswer("muc#roomconfig_membersonly", true)
                completeForm.setAnswer("muc#roomconfig_publicroom", true)
                multiUserChat.sendConfigurationForm(completeForm)

                status = EnumUtils.Status.SUCCESS

            } catch (e: Exception) {
                Log.e(TAG, "Exception in creating room: " + e.message)
                e.printStackTrace()
            }
        }

        // group_id is put in the bundle even on FAILURE, so receivers need to check status before
        // using it.
        val bundle: Bundle = Bundle()
        bundle.putSerializable("status", status)
        bundle.putString("group_id", groupId.toLowerCase())
        resultReceiver.send(0, bundle)
    }

    /**
     * Joins every stored group that isChatAvailable reports as available. The nickname is the
     * stored id as text, the same convention removeMember uses when it kicks by user id.
     */
    fun joinAllRooms() {
        Log.i(TAG, "joinAllRooms()")

        if (XmppChatService.connectionState != EnumUtils.ConnectionState.AUTHENTICATED) {
            Log.w(TAG, "XmppConnection is " + XmppChatService.connectionState + ", cannot join all rooms at this instance")
            return
        }

        try {
            // This transaction runs synchronously on the calling thread. Available groups are
            // first copied into a separate list, and then joinRoom is called for each one.
            Realm.getDefaultInstance().use { defaultRealm ->
                defaultRealm.executeTransaction { transactionRealm ->
                    val groupBeanList: List<GroupBean>? = transactionRealm?.where(GroupBean::class.java)
                            ?.findAll()

                    if (groupBeanList != null) {
                        val availableGroupList: MutableList<GroupBean> = ArrayList<GroupBean>()

                        for (groupBean in groupBeanList) {
                            if (groupBean.isChatAvailable(applicationContext)) {
                                availableGroupList.add(groupBean)
                            }
                        }

                        for (groupBean in availableGroupList) {
                            // joinRoom starts its own async transaction, looks the group up again
                            // by id and repeats the availability check, so a group that changed in
                            // between is skipped there.
                            joinRoom(groupBean.id, PreferenceUtils.getId(applicationContext).toString())
                        }
                    }

                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in joinAllRooms(): " + e.message)
        }
    }

    /**
     * If the group exists and is available, attaches the shared listeners to the room and joins it
     * unless it is already joined.
     */
    fun joinRoom(groupId: String, nickname: String) {
        Log.i(TAG, "joinRoom() : Group Name:  " + groupId + " , NickName -> " + nickname)

        if (XmppChatService.connectionState != EnumUtils.ConnectionState.AUTHENTICATED) {
            Log.w(TAG, "XmppConnection is " + XmppChatService.connectionState + ", cannot join room ('" + groupId + "') at this instance")
            return
        }

        try {
            // The lookup and the network join both run inside the async transaction on a Realm
            // background thread. A missing or unavailable group is skipped without logging.
            Realm.getDefaultInstance().use { defaultRealm ->
                defaultRealm.executeTransactionAsync { asyncRealm ->
                    val groupBean: GroupBean? = asyncRealm.where(GroupBean::class.java)
                            .equalTo("id", groupId)
                            .findFirst()

                    if (groupBean != null) {
                        if (groupBean.isChatAvailable(applicationContext)) {
                            try {
                                val mucChat: MultiUserChat = MultiUserChatManager.getInstanceFor(xmppTcpConnection).getMultiUserChat(JidCreate.entityBareFrom(XmppUtils.getGroupJid(groupId)))

                                // Listeners are attached before the join, so presence and history
                                // messages sent on entry reach them. They are attached again even
                                // when the room is already joined.
                                mucChat.addParticipantStatusListener(xmppParticipantStatusListener)
                                mucChat.addUserStatusListener(xmppUserStatusListener)
                                mucChat.addMessageListener(xmppMessageListener)

                                if (!mucChat.isJoined) {
                                    // requestHistorySince takes seconds, so Int.MAX_VALUE asks for
                                    // all the history the room keeps. join() blocks until the room
                                    // answers or Smack times out.
                                    mucChat.join(mucChat
                                            .getEnterConfigurationBuilder(Resourcepart.from(nickname))
                                            .requestHistorySince(Int.MAX_VALUE)
                                            .build())
                                } else {
                                    Log.d(TAG, "User already present in group.")
                                }

                            } catch (e: Exception) {
                                Log.e(TAG, "Exception in Joining room : " + e.message)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception in Joining room : " + e.message)
        }
    }

    /**
     * Sends one invitation and reports no result; failures are only logged.
     */
    fun inviteSingleToRoom(groupId: String, otherUserId: Int, reason: String) {
        Log.i(TAG, "inviteSingleToRoom()")

        if (XmppChatService.connectionState != EnumUtils.ConnectionState.AUTHENTICATED) {
            Log.w(TAG, "XmppConnection is " + XmppChatService.connectionState + ", cannot invite other to room at this instance")
            return
        }

        try {
            val multiUserChatManager: MultiUserChatManager = MultiUserChatManager.getInstanceFor(xmppTcpConnection)
            val multiUserChat: MultiUserChat = multiUserChatManager.getMultiUserChat(JidCreate.entityBareFrom(XmppUtils.getGroupJid(groupId)))
            multiUserChat.invite(JidCreate.entityBareFrom(XmppUtils.getJid(otherUserId)), reason)

        } catch (e: Exception) {
            Log.e(TAG, "Exception in inviting other to room : " + e.message)
        }
    }

    /**
     * Invites each user in list order and reports SUCCESS only if every invite was sent. The first
     * exception stops the loop, so users earlier in the list are already invited and later ones
     * are not. An empty list reports SUCCESS without sending anything.
     */
    @SuppressLint("RestrictedApi")
    fun inviteMultipleToRoom(groupId: String, otherUserIds: List<Int>, reason: String, resultReceiver: ResultReceiver) {
        Log.i(TAG, "inviteMultipleToRoom()")

        var status: EnumUtils.Status = EnumUtils.Status.FAILURE

        if (XmppChatService.connectionState != EnumUtils.ConnectionState.AUTHENTICATED) {
            Log.w(TAG, "XmppConnection is " + XmppChatService.connectionState + ", cannot invite other to room at this instance")
            // Returns the Unit result of send(), so the caller still receives a FAILURE status
            // when not authenticated.
            return resultReceiver.send(0, Bundle().apply { putSerializable("status", status) })
        }

        try {
            val multiUserChatManager: MultiUserChatManager = MultiUserChatManager.getInstanceFor(xmppTcpConnection)
            val multiUserChat: MultiUserChat = multiUserChatManager.getMultiUserChat(JidCreate.entityBareFrom(XmppUtils.getGroupJid(groupId)))
            for (otherUserId: Int in otherUserIds) {
                multiUserChat.invite(JidCreate.entityBareFrom(XmppUtils.getJid(otherUserId)), reason)
            }

            status = EnumUtils.Status.SUCCESS

        } catch (e: Exception) {
            status = EnumUtils.Status.FAILURE
            Log.e(TAG, "Exception in inviting other to room : " + e.message)
        }

        val bundle: Bundle = Bundle()
        bundle.putSerializable("status", status)
        resultReceiver.send(0, bundle)
    }

    /**
     * Kicks a participant by nickname, using the user id as text. This matches only a user who
     * joined with their id as nickname, as joinAllRooms does. The reply bundle carries a status
     * and a message string.
     */
    @SuppressLint("RestrictedApi")
    fun removeMember(groupId: String, otherUserId: Int, reason: String, resultReceiver: ResultReceiver) {
        Log.i(TAG, "removeMember()")

        var status: EnumUtils.Status = EnumUtils.Status.FAILURE
        var message: String = applicationContext.getString(R.string.error_failed_to_remove_member_please_retry_later)

        if (XmppChatService.connectionState != EnumUtils.ConnectionState.AUTHENTICATED) {
            Log.w(TAG, "XmppConnection is " + XmppChatService.connectionState + ", cannot remove other from room at this instance")
            return resultReceiver.send(0, Bundle().apply { putSerializable("status", status); putString("message", message) })
        }

        try {
            val multiUserChatManager: MultiUserChatManager = MultiUserChatManager.getInstanceFor(xmppTcpConnection)
            val multiUserChat: MultiUserChat = multiUserChatManager.getMultiUserChat(JidCreate.entityBareFrom(XmppUtils.getGroupJid(groupId)))
            multiUserChat.kickParticipant(Resourcepart.from(otherUserId.toString()), reason)

            status = EnumUtils.Status.SUCCESS

        } catch (e: XMPPException) {
            Log.e(TAG, "Exception in removing other from room : " + e.message)
            e.printStackTrace()

        } catch (e: Exception) {
            Log.e(TAG, "Exception in removing other from room : " + e.message)
        }

        val bundle: Bundle = Bundle()
        bundle.putSerializable("status", status)
        bundle.putString("message", message)
        resultReceiver.send(0, bundle)
    }

    /**
     * Leaves the room and reports SUCCESS once leave() returns. When not authenticated, it reports
     * FAILURE right away without touching the room.
     */
    @SuppressLint("RestrictedApi")
    fun leaveRoom(groupId: String, resultReceiver: ResultReceiver) {
        Log.i(TAG, "leaveRoom()")

        if (XmppChatService.connectionState != EnumUtils.ConnectionState.AUTHENTICATED) {
            Log.w(TAG, "XmppConnection is " + XmppChatService.connectionState + ", cannot leave the room at this instance")
            return resultReceiver.send(0, Bundle().apply { putSerializable("status", EnumUtils.Status.FAILURE) })
        }

        var status: EnumUtils.Status = EnumUtils.Status.FAILURE

        try {
            val multiUserChatManager: MultiUserChatManager = MultiUserChatManager.getInstanceFor(xmppTcpConnection)
            val multiUserChat: MultiUserChat = multiUserChatManager.getMultiUserChat(JidCreate.entityBareFrom(XmppUtils.getGroupJid(groupId)))
            multiUserChat.leave()

            status = EnumUtils.Status.SUCCESS

        } catch (e: Exception) {
            status = EnumUtils.Status.FAILURE
            Log.e(TAG, "Exception in kicking other to room : " + e.message)
        }

        val bundle: Bundle = Bundle()
        bundle.putSerializable("status", status)
        resultReceiver.send(0, bundle)
    }

    /**
     * Asks the server for the entity's last activity under XEP-0012 and passes the result to
     * DatabaseUpdateUtils.updateUserPresence. Unlike most methods, it does not check
     * connectionState, so a closed connection simply fails inside the try.
     */
    fun getLastSeen(jid: Jid) {
        Log.i(TAG, "getLastSeen()")

        try {
            val lastActivityManager: LastActivityManager = LastActivityManager.getInstanceFor(xmppTcpConnection)
            // This is a blocking IQ request, so the calling thread waits for the reply or a
            // timeout.
            val lastActivity: LastActivity = lastActivityManager.getLastActivity(jid)

            DatabaseUpdateUtils.updateUserPresence(applicationContext, lastActivity)

        } catch (e: Exception) {
            Log.e(TAG, "Error in retrieving last activity " + e.message)
        }
    }

    /**
     * Tears down in order. It first marks the shared state DISCONNECTING, so the other methods
     * stop at their AUTHENTICATED check. It then detaches the roster listeners, turns off
     * alarm-based pings and finally closes the connection.
     */
    fun disconnect() {
        Log.d(TAG, "Disconnecting from server...")

        XmppChatService.connectionState = EnumUtils.ConnectionState.DISCONNECTING

        //removing roster and presence listener
        val roster = Roster.getInstanceFor(xmppTcpConnection)
        roster.removeRosterListener(rosterListener)
        roster.removePresenceEventListener(presenceEventListener)

        val pingManager = ServerPingWithAlarmManager.getInstanceFor(xmppTcpConnection)
        // Disabling the alarm-based server ping stops it from firing for this connection once the
        // connection is closed.
        if (pingManager != null) {
            pingManager.isEnabled = false
        }

        // An explicit disconnect() does not start ReconnectionManager's automatic reconnect, which
        // reacts only to connections closed on error.
        xmppTcpConnection.disconnect()
    }
}
