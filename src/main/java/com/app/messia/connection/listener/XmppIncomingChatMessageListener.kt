/*
 * Turns incoming one-to-one XMPP stanzas into local Realm updates. Normal-type stanzas whose body
 * is one of four fixed phrases act as receipts and move this user's sent messages to SEEN or
 * DELIVERED. Any other normal stanza is stored only when it is an INFO notice carrying a
 * self-destruct time. Chat-type stanzas become a MessageBean filled from named body extensions
 * according to content type, are passed to DownloadIntentService, saved, and answered with a
 * "Message delivered to user" stanza, which this same listener on the other side turns into a
 * DELIVERED update.
 */
package com.app.messia.connection.listener

import android.util.Log
import com.app.messia.SelfDestructJob
import com.app.messia.connection.XmppConnection
import com.app.messia.model.bean.MessageBean
import com.app.messia.service.DownloadIntentService
import com.app.messia.util.EnumUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.XmppUtils
import com.app.messia.util.database.DatabaseCreateUtils
import io.realm.Realm
import org.jivesoftware.smack.chat2.Chat
import org.jivesoftware.smack.chat2.IncomingChatMessageListener
import org.jivesoftware.smack.packet.Message
import org.jxmpp.jid.EntityBareJid

/**
 * The XmppConnection supplies the application context for preferences and storage, and is used to
 * send the delivery acknowledgement.
 */
class XmppIncomingChatMessageListener(private val xmppConnection: XmppConnection)
    : IncomingChatMessageListener {

    /**
     * Dispatches first on stanza type and, for normal stanzas, on the exact body text; a body that
     * differs from a control phrase by even one character falls into the else branch and is parsed
     * as an INFO notice. Null messages and types other than normal and chat are dropped.
     */
    override fun newIncomingMessage(from: EntityBareJid, xmppMessage: Message?, chat: Chat?) {
        Log.i(TAG, "newIncomingMessage()")
        Log.d(TAG, "xmppMessage body : ${xmppMessage?.body}")
        xmppMessage ?: return
        when (xmppMessage.type) {
            Message.Type.normal -> {
                when (xmppMessage.body) {
                    "User opened the individual chat" -> {
                        // Marks as SEEN every non-secret message this user sent to the sender that
                        // is still DELIVERED; rows in any other state are left alone. The query
                        // runs on the Realm the async transaction passes in, not on the instance
                        // opened here.
                        val realm = Realm.getDefaultInstance()
                        realm.use {
                            it.executeTransactionAsync {
                                val messageBeanList = it.where(MessageBean::class.java)
                                        .equalTo("toJid", from.toString())
                                        .equalTo("fromJid", XmppUtils.getJid(PreferenceUtils.getId(xmppConnection.applicationContext)))
                                        .equalTo("isSecret", false)
                                        .equalTo("messageState", EnumUtils.MessageState.DELIVERED.ordinal).findAll()

                                messageBeanList?.forEach {
                                    it.messageState = EnumUtils.MessageState.SEEN.ordinal
                                }
                            }
                        }
                    }
                    "User opened the secret chat" -> {
                        // Same update as the individual case, limited to secret messages; each row
                        // moved from DELIVERED to SEEN here is also handed to
                        // SelfDestructJob.scheduleJob.
                        val realm = Realm.getDefaultInstance()
                        realm.use {
                            it.executeTransactionAsync {
                                val messageBeanList = it.where(MessageBean::class.java)
                                        .equalTo("toJid", from.toString())
                                        .equalTo("fromJid", XmppUtils.getJid(PreferenceUtils.getId(xmppConnection.applicationContext)))
                                        .equalTo("isSecret", true)
                                        .equalTo("messageState", EnumUtils.MessageState.DELIVERED.ordinal).findAll()

                                messageBeanList?.forEach {
                                    it.messageState = EnumUtils.MessageState.SEEN.ordinal
                                    SelfDestructJob.scheduleJob(it)
                                }
                            }
                        }
                    }
                    "User seen the chat message" -> {
                        // Looks up one row by this receipt's own stanzaId, so the peer must send
                        // the receipt with the id of the message it saw; no match leaves the
                        // database unchanged. Unlike the chat-open case, SelfDestructJob is
                        // scheduled whether or not the row is secret and whatever its previous
                        // state.
                        val realm = Realm.getDefaultInstance()
                        realm.use {
                            it.executeTransactionAsync {
                                val messageBean = it.where(MessageBean::class.java)
                                        .equalTo("stanzaId", xmppMessage.stanzaId).findFirst()
                                messageBean?.let {
                                    it.messageState = EnumUtils.MessageState.SEEN.ordinal
                                    SelfDestructJob.scheduleJob(it)
                                }
                            }
                        }
                    }
                    "Message delivered to user" -> {
                        // Resolves the acknowledgement sent at the end of the chat branch below,
                        // which reuses the received message's stanzaId; a found row is set to
                        // DELIVERED without checking its current state.
                        val realm = Realm.getDefaultInstance()
                        realm.use {
                            it.executeTransactionAsync {
                                val messageBean = it.where(MessageBean::class.java)
                                        .equalTo("stanzaId", xmppMessage.stanzaId).findFirst()
                                messageBean?.messageState = EnumUtils.MessageState.DELIVERED.ordinal
                            }
                        }
                    }
                    else -> {
                        // Any other normal body is treated as an INFO notice whose details sit in
                        // named body extensions; content_type must be present and numeric, or
                        // toInt throws out of this listener. Notices with any other content type
                        // are ignored.
                        val contentType = xmppMessage.getBody("content_type").toInt()
                        if (contentType == EnumUtils.ContentType.INFO.ordinal) {
                            val timeInSec = xmppMessage.getBody("self_dest_time_in_sec").toInt()

                            // secret_chat is read with toBoolean, so only a value equal to "true",
                            // ignoring case, marks the notice secret.
                            val messageBean = MessageBean(
                                    xmppMessage.stanzaId,
                                    XmppUtils.getJid(PreferenceUtils.getId(xmppConnection.applicationContext)),
                                    from.toString(),
                                    xmppMessage.body,
                                    xmppMessage.getBody("timestamp").toLong(),
                                    contentType,
                                    EnumUtils.MessageState.DELIVERED.ordinal,
                                    Message.Type.normal.ordinal,
                                    isSecret = xmppMessage.getBody("secret_chat").toBoolean(),
                                    selfDestructTimeInSec = timeInSec
                            )

                            // Stores the received self-destruct time per other user before saving;
                            // for example, a notice with self_dest_time_in_sec "30" records 30 for
                            // that conversation.
                            PreferenceUtils.setSelfDestructTimerValue(xmppConnection.applicationContext, messageBean.otherUserId(xmppConnection.applicationContext), timeInSec)
                            DatabaseCreateUtils.saveIndividualMessageSync(xmppConnection.applicationContext, messageBean)
                        }
                    }
                }
            }
            Message.Type.chat -> {
                // Every chat stanza must carry timestamp, content_type and self_dest_time_in_sec
                // as numeric body extensions; the state starts at DELIVERED because arrival here
                // is the delivery.
                val messageBean = MessageBean(
                        xmppMessage.stanzaId,
                        XmppUtils.getJid(PreferenceUtils.getId(xmppConnection.applicationContext)),
                        from.toString(),
                        xmppMessage.body,
                        xmppMessage.getBody("timestamp").toLong(),
                        xmppMessage.getBody("content_type").toInt(),
                        EnumUtils.MessageState.DELIVERED.ordinal,
                        Message.Type.chat.ordinal,
                        isSecret = xmppMessage.getBody("secret_chat").toBoolean(),
                        selfDestructTimeInSec = xmppMessage.getBody("self_dest_time_in_sec").toInt()
                )

                when {
                    messageBean.contentType == EnumUtils.ContentType.IMAGE.ordinal -> {
                        messageBean.serverFileName = xmppMessage.getBody("server_file_name")
                        messageBean.fileName = xmppMessage.getBody("file_name")
                        messageBean.fileMimeType = xmppMessage.getBody("mime_type")
                    }
                    messageBean.contentType == EnumUtils.ContentType.VIDEO.ordinal -> {
                        messageBean.serverFileName = xmppMessage.getBody("server_file_name")
                        messageBean.fileName = xmppMessage.getBody("file_name")
                        messageBean.videoThumbServerFileName = xmppMessage.getBody("server_thumbnail_file_name")
                        messageBean.fileMimeType = xmppMessage.getBody("mime_type")
                    }
                    messageBean.contentType == EnumUtils.ContentType.AUDIO.ordinal -> {
                        messageBean.serverFileName = xmppMessage.getBody("server_file_name")
                        messageBean.fileName = xmppMessage.getBody("file_name")
                        messageBean.fileMimeType = xmppMessage.getBody("mime_type")
                    }
                    messageBean.contentType == EnumUtils.ContentType.DOCUMENT.ordinal -> {
                        messageBean.serverFileName = xmppMessage.getBody("server_file_name")
                        messageBean.fileName = xmppMessage.getBody("file_name")
                        messageBean.fileMimeType = xmppMessage.getBody("mime_type")
                    }
                    messageBean.contentType == EnumUtils.ContentType.LOCATION.ordinal -> {
                        messageBean.latitude = xmppMessage.getBody("latitude").toDouble()
                        messageBean.longitude = xmppMessage.getBody("longitude").toDouble()
                    }
                    messageBean.contentType == EnumUtils.ContentType.CONTACT.ordinal -> {
                        messageBean.contactCountryCode = xmppMessage.getBody("country_code")
                        messageBean.contactMobile = xmppMessage.getBody("mobile_no")
                        messageBean.contactDisplayName = xmppMessage.getBody("contactDisplayName")

                        messageBean.serverFileName = xmppMessage.getBody("server_file_name")
                        messageBean.fileName = xmppMessage.getBody("file_name")
                        messageBean.fileMimeType = xmppMessage.getBody("mime_type")
                    }
                }

                // Called for every chat message, not only the file types, and before the row is
                // saved, with the file fields already set above.
                DownloadIntentService.downloadFile(xmppConnection.applicationContext, messageBean)

                // Saved synchronously on the listener's thread, so the row exists before the
                // acknowledgement below is sent.
                DatabaseCreateUtils.saveIndividualMessageSync(xmppConnection.applicationContext, messageBean)

                // Acknowledge delivery to the sender
                xmppConnection.sendMessage(
                        MessageBean(
                                xmppMessage.stanzaId,
                                from.toString(),
                                content = "Message delivered to user",
                                messageState = EnumUtils.MessageState.DELIVERED.ordinal,
                                type = Message.Type.normal.ordinal
                        )
                )
            }
            else -> {

            }
        }
    }

    companion object {
        /**
         * Log tag; simpleName is nullable, hence String?.
         */
        val TAG: String? = XmppIncomingChatMessageListener::class.simpleName
    }
}
