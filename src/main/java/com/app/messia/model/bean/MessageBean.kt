/*
 * Realm-persisted record of one XMPP chat message, holding its addressing JIDs, text, delivery
 * state and optional file, location and contact attachment fields. Enum-valued fields are stored
 * as ordinals of EnumUtils enums and Smack's Message.Type. Direction is worked out on demand by
 * comparing a JID's user id with the id saved in preferences. That direction then picks the other
 * party's id and how info messages are worded.
 */
package com.app.messia.model.bean

import android.content.Context

import com.app.messia.R
import com.app.messia.util.EnumUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.XmppUtils

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

import org.jivesoftware.smack.packet.Message

/**
 * Enum fields hold ordinals, so reordering those enum constants would change the meaning of rows
 * already stored.
 */
@RealmClass
open class MessageBean(
    @PrimaryKey
    var stanzaId: String = "",
    var toJid: String = "",
    var fromJid: String = "",
    var content: String = "",
    var timestamp: Long = 0L,
    var contentType: Int = EnumUtils.ContentType.TEXT.ordinal,
    var messageState: Int = EnumUtils.MessageState.PENDING.ordinal,
    var type: Int = Message.Type.chat.ordinal,
    var fromUser: UserBean? = null,
    var isSecret: Boolean = false,
    var selfDestructTimeInSec: Int = -1,
    var contentUri: String? = null,
    var fileUri: String? = null,
    var filePath: String? = null,
    var serverFileName: String? = null,
    var fileName: String? = null,
    var fileMimeType: String? = null,
    var videoThumbFilePath: String? = null,
    var videoThumbServerFileName: String? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
    var contactCountryCode: String? = null,
    var contactMobile: String? = null,
    var contactDisplayName: String? = null,
    var contactUri: String? = null,
    var isDeleted: Boolean = false,
    var isSynced: Boolean = false,
    var isSoundPlayed: Boolean = false,
    var isNotified: Boolean = false
) : RealmModel {

    /**
     * A null part is concatenated as the text "null", so a null country code with mobile "555"
     * yields "null555".
     */
    val fullContactNo: String
        get() = contactCountryCode + contactMobile

    /**
     * For normal and chat messages it is incoming when the recipient's user id matches the
     * logged-in id. Group messages count as incoming when the sender JID is a group JID. Any other
     * type returns false and so counts as outgoing.
     */
    fun isIncoming(context: Context): Boolean {
        return if (type == Message.Type.normal.ordinal) {
            (XmppUtils.getUserId(toJid) == PreferenceUtils.getId(context))
        } else if (type == Message.Type.chat.ordinal) {
            (XmppUtils.getUserId(toJid) == PreferenceUtils.getId(context))
        } else if (type == Message.Type.groupchat.ordinal) {
            XmppUtils.isGroupJid(fromJid)
        } else false
    }

    fun isOutgoing(context: Context): Boolean {
        return !isIncoming(context)
    }

    /**
     * Takes the sender's id for incoming messages and the recipient's id for outgoing ones, so the
     * result is always the party other than the local user.
     */
    fun otherUserId(context: Context): Int {
        return if (isIncoming(context)) {
            XmppUtils.getUserId(fromJid)
        } else {
            XmppUtils.getUserId(toJid)
        }
    }

    /**
     * fromUser is printed through its own toString, and isDeleted, isSoundPlayed and isNotified do
     * not appear.
     */
    override fun toString(): String {
        return "MessageBean(" +
                "stanzaId='" + stanzaId + '\'' +
                ", toJid='" + toJid + '\'' +
                ", fromJid='" + fromJid + '\'' +
                ", content='" + content + '\'' +
                ", timestamp=" + timestamp +
                ", contentType=" + contentType +
                ", messageState=" + messageState +
                ", type=" + type +
                ", fromUser=" + fromUser +
                ", isSecret=" + isSecret +
                ", selfDestructTimeInSec=" + selfDestructTimeInSec +
                ", contentUri=" + contentUri +
                ", fileUri=" + fileUri +
                ", filePath=" + filePath +
                ", serverFileName=" + serverFileName +
                ", fileName=" + fileName +
                ", fileMimeType=" + fileMimeType +
                ", videoThumbFilePath=" + videoThumbFilePath +
                ", videoThumbServerFileName=" + videoThumbServerFileName +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", contactCountryCode=" + contactCountryCode +
                ", contactMobile=" + contactMobile +
                ", contactDisplayName=" + contactDisplayName +
                ", contactUri=" + contactUri +
                ", isSynced=" + isSynced +
                ')'
    }

    val isInfoType: Boolean get() {
        return this.contentType == EnumUtils.ContentType.INFO.ordinal
    }

    // Info messages carry a "_username_" placeholder for the acting user's name
    fun getFormattedContent(context: Context): String {
        return if (isInfoType) {
            // With no fromUser loaded, the placeholder becomes empty, so "_username_ joined" reads
            // " joined".
            if (isIncoming(context)) content.replace("_username_", fromUser?.first_name ?: "")
            else content.replace("_username_", context.getString(R.string.you))
        } else {
            content
        }
    }

    val chatType: EnumUtils.ChatType get() {
        // The group check runs before the secret flag, so a secret message with a group JID still
        // reports GROUP; `or` evaluates both JID checks.
        return if (XmppUtils.isGroupJid(toJid) or XmppUtils.isGroupJid(fromJid)) EnumUtils.ChatType.GROUP
        else if (isSecret) EnumUtils.ChatType.SECRET
        else EnumUtils.ChatType.INDIVIDUAL
    }

    /**
     * Only the SEEN state counts.
     */
    val isSeen get() = messageState == EnumUtils.MessageState.SEEN.ordinal
}
