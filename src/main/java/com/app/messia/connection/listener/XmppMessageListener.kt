/*
 * Handles incoming group chat messages for the Smack MessageListener. Messages without a body, and
 * every type other than groupchat, are dropped. Each remaining message becomes a MessageBean, with
 * sender and recipient set against the local user and extra fields read from named message bodies
 * by content type. The bean is saved to the local database and then handed to
 * DownloadIntentService. Any exception along that path is caught and logged, so a malformed
 * message is skipped without being saved.
 */
package com.app.messia.connection.listener

import android.util.Log

import com.app.messia.connection.XmppConnection
import com.app.messia.model.bean.MessageBean
import com.app.messia.service.DownloadIntentService
import com.app.messia.util.EnumUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.XmppUtils
import com.app.messia.util.database.DatabaseCreateUtils

import org.jivesoftware.smack.MessageListener
import org.jivesoftware.smack.packet.Message

/**
 * The connection is held only for its applicationContext, which is used for the preferences
 * lookup, the database save and the download service.
 */
class XmppMessageListener(private val xmppConnection: XmppConnection) : MessageListener {

    companion object {

        val TAG = XmppMessageListener::class.simpleName

    }

    /**
     * The full stanza and its body are logged before any filtering, so dropped messages still
     * appear in the log.
     */
    override fun processMessage(xmppMessage: Message) {
        Log.i(TAG, "processMessage() : " + xmppMessage)
        Log.d(TAG, "xmppMessage body: " + xmppMessage.body)

        // A message with no default body is ignored whatever its type.
        if (xmppMessage.body == null) {
            return
        }

        // Only groupchat is handled; chat, normal, headline and error messages fall into the empty
        // else branch.
        when (xmppMessage.type) {

            Message.Type.groupchat -> {
                try {
                    // fromJid below uses the same test with the two values swapped. The pair
                    // is always the local user's JID and the sender's bare JID, in one order or
                    // the other.
                    val toJid = if (XmppUtils.isIncomingMessage(
                            xmppConnection.applicationContext,
                            xmppMessage.from
                        )
                    )
                        XmppUtils.getJid(PreferenceUtils.getId(xmppConnection.applicationContext))
                    else xmppMessage.from.asBareJid().toString()

                    val fromJid = if (XmppUtils.isIncomingMessage(
                            xmppConnection.applicationContext,
                            xmppMessage.from
                        )
                    ) xmppMessage.from.asBareJid().toString()
                    else XmppUtils.getJid(PreferenceUtils.getId(xmppConnection.applicationContext))

                    // The state is fixed to the DELIVERED ordinal and the type is stored as the
                    // Message.Type ordinal, so stored values depend on the order of both enums.
                    val messageBean = MessageBean(
                        xmppMessage.stanzaId,
                        toJid,
                        fromJid,
                        xmppMessage.body,
                        xmppMessage.getBody("timestamp").toLong(),
                        xmppMessage.getBody("content_type").toInt(),
                        EnumUtils.MessageState.DELIVERED.ordinal,
                        xmppMessage.type.ordinal
                    )

                    // The number parsed from "content_type" chooses which extra bodies are read. A
                    // value that matches no listed ordinal leaves those fields unset, but the
                    // message is still saved and passed to the download service.
                    when (messageBean.contentType) {
                        EnumUtils.ContentType.IMAGE.ordinal, EnumUtils.ContentType.AUDIO.ordinal, EnumUtils.ContentType.DOCUMENT.ordinal -> {
                            messageBean.serverFileName = xmppMessage.getBody("server_file_name")
                            messageBean.fileName = xmppMessage.getBody("file_name")
                            messageBean.fileMimeType = xmppMessage.getBody("mime_type")
                        }
                        // Video reads the same fields as image, audio and document, plus the
                        // server name of the thumbnail.
                        EnumUtils.ContentType.VIDEO.ordinal -> {
                            messageBean.serverFileName = xmppMessage.getBody("server_file_name")
                            messageBean.fileName = xmppMessage.getBody("file_name")
                            messageBean.videoThumbServerFileName =
                                xmppMessage.getBody("server_thumbnail_file_name")
                            messageBean.fileMimeType = xmppMessage.getBody("mime_type")
                        }
                        EnumUtils.ContentType.LOCATION.ordinal -> {
                            messageBean.latitude = xmppMessage.getBody("latitude").toDouble()
                            messageBean.longitude = xmppMessage.getBody("longitude").toDouble()
                        }
                        // Contact messages carry the file fields as well as the contact's country
                        // code, number and display name.
                        EnumUtils.ContentType.CONTACT.ordinal -> {
                            messageBean.contactCountryCode = xmppMessage.getBody("country_code")
                            messageBean.contactMobile = xmppMessage.getBody("mobile_no")
                            messageBean.contactDisplayName =
                                xmppMessage.getBody("contactDisplayName")
                            messageBean.serverFileName = xmppMessage.getBody("server_file_name")
                            messageBean.fileName = xmppMessage.getBody("file_name")
                            messageBean.fileMimeType = xmppMessage.getBody("mime_type")
                        }
                        else -> {
                            // Message with unsupported content type
                        }
                    }

                    //save received message to local database
                    DatabaseCreateUtils.saveGroupMessageSync(
                        xmppConnection.applicationContext,
                        xmppMessage.from.resourceOrEmpty.toString().toInt(),
                        xmppMessage.from.localpartOrNull.toString(), messageBean
                    )

                    //for downloading file
                    DownloadIntentService.downloadFile(
                        xmppConnection.applicationContext,
                        messageBean
                    )
                } catch (e: Exception) {
                    // This is also reached when the sender's resource part is not an integer,
                    // because it is parsed with toInt for the save. An exception from downloadFile
                    // after a successful save lands here too.
                    Log.e(TAG, "Error in processing group message : " + e.message)
                }
            }
            else -> {}
        }
    }
}
