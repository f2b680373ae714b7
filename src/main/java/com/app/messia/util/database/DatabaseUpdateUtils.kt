/*
 * Applies incoming chat events to the local Realm database: message flags for sound played and
 * notified, delivery and seen states, and each contact's presence taken from XMPP presence and
 * last-activity stanzas. Every method opens the default Realm and queues an asynchronous
 * transaction. That transaction finds rows by stanza id, user id or jid and changes them in place.
 * Exceptions thrown while opening the Realm or queuing the transaction are logged and swallowed,
 * so callers get no result or error. Because writes land later on Realm's background thread, a
 * caller that reads right after a call may still see the old values.
 */
package com.app.messia.util.database

import android.content.Context
import android.util.Log
import com.app.messia.SelfDestructJob
import com.app.messia.model.bean.MessageBean
import com.app.messia.model.bean.PresenceBean
import com.app.messia.util.EnumUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.Utils
import com.app.messia.util.XmppUtils
import io.realm.Realm
import io.realm.RealmResults
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smackx.iqlast.packet.LastActivity

object DatabaseUpdateUtils {

    val TAG: String? = DatabaseUpdateUtils::class.simpleName

    /**
     * Sets the sound-played flag on the message whose stanzaId matches. If no row matches, the
     * transaction writes nothing.
     */
    fun updateMessageSoundStatus(stanzaId: String, isSoundPlayed: Boolean) {
        try {
            // The lambda's realm parameter shadows this outer instance, and only that inner one
            // may be used inside the transaction body. Use closes the outer instance when the
            // block ends.
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync(Realm.Transaction { realm ->
                    val messageBean: MessageBean? = realm.where<MessageBean?>(MessageBean::class.java).equalTo("stanzaId", stanzaId).findFirst()
                    if (messageBean != null) {
                        messageBean.isSoundPlayed = isSoundPlayed
                    }
                })
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception in updateMessageSoundStatus() : " + e.message)
        }
    }

    /**
     * Does the same lookup as updateMessageSoundStatus, but sets the notified flag instead.
     */
    fun updateMessageNotificationStatus(stanzaId: String, isNotified: Boolean) {
        try {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync(Realm.Transaction { realm ->
                    val messageBean: MessageBean? = realm.where<MessageBean?>(MessageBean::class.java).equalTo("stanzaId", stanzaId).findFirst()
                    if (messageBean != null) {
                        messageBean.isNotified = isNotified
                    }
                })
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception in updateMessageNotificationStatus() : " + e.message)
        }
    }

    /**
     * Writes the state carried by a delivery receipt. A null stanza id returns before any Realm is
     * opened.
     */
    fun updateMessageDelivery(messageStanzaId: String?, messageState: Int) {
        Log.i(TAG, "updateMessageDelivery()")
        if (messageStanzaId == null) {
            return
        }
        try {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync(Realm.Transaction { realm ->
                    var messageBean: MessageBean? = realm.where<MessageBean?>(MessageBean::class.java).equalTo("stanzaId", messageStanzaId).findFirst()
                    //To avoid overwriting seen status by delivered status
                    if (messageBean != null && messageBean.messageState == EnumUtils.MessageState.SEEN.ordinal) {
                        // A message already in SEEN keeps that state whatever messageState is
                        // passed in. For example, a DELIVERED receipt that arrives after the SEEN
                        // receipt leaves the row at SEEN.
                        return@Transaction
                    }
                    if (messageBean != null) {
                        messageBean.messageState = messageState
                    }
                })
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception in updating message delivery : " + e.message)
        }
    }

    /**
     * Records whether a contact is online from a presence stanza. A null stanza is ignored.
     */
    fun updateUserPresence(context: Context, presence: Presence?) {
        Log.i(TAG, "updateUserPresence()")
        if (presence == null) {
            return
        }
        // Presence from group jids is never stored, so rows exist only for individual users.
        if (XmppUtils.isGroupJid(presence.from.toString())) {
            return
        }
        val userId: Int = XmppUtils.getUserId(presence.from.toString())
        // The signed-in user's own presence is skipped. So is a jid whose user id comes back as
        // -1.
        if (userId == PreferenceUtils.getId(context) || userId == -1) {
            return
        }
        try {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync(Realm.Transaction({ realm ->
                    var presenceBean: PresenceBean? = realm.where<PresenceBean?>(PresenceBean::class.java).equalTo("userId", userId).findFirst()
                    if (presenceBean == null) {
                        // A missing row is created with userId as its primary key, so each user
                        // has at most one presence row.
                        presenceBean = realm.createObject<PresenceBean>(PresenceBean::class.java, userId)
                    }
                    // Only the available type marks the user AVAILABLE and refreshes the
                    // timestamp. Any other type marks them UNAVAILABLE and keeps the earlier
                    // timestamp, which then serves as the last time they were seen online.
                    if (presence.type.ordinal == Presence.Type.available.ordinal) {
                        presenceBean.presenceState = EnumUtils.PresenceState.AVAILABLE.ordinal
                        presenceBean.timestamp = Utils.getUnixTimestamp()
                    } else {
                        presenceBean.presenceState = EnumUtils.PresenceState.UNAVAILABLE.ordinal
                    }
                }))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception in updating user presence: " + e.message)
        }
    }

    /**
     * Sets a contact's last-seen time from a last-activity reply, using the same self and -1
     * filters as the presence overload.
     */
    fun updateUserPresence(context: Context, lastActivity: LastActivity) {
        Log.i(TAG, "updateUserPresence()")
        val userId: Int = XmppUtils.getUserId(lastActivity.from.toString())
        if (userId == PreferenceUtils.getId(context) || userId == -1) {
            return
        }
        try {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync(Realm.Transaction({ realm ->
                    var presenceBean: PresenceBean? = realm.where<PresenceBean?>(PresenceBean::class.java).equalTo("userId", userId).findFirst()
                    if (presenceBean == null) {
                        presenceBean = realm.createObject<PresenceBean>(PresenceBean::class.java, userId)
                    }
                    // idleTime is in seconds, and the multiplication by 1000 treats the timestamp
                    // as milliseconds. For example, idleTime 90 stores now minus 90000. An
                    // idleTime of 0 or less changes nothing, so a row created just above keeps its
                    // default values.
                    if (lastActivity.idleTime > 0) {
                        presenceBean.presenceState = EnumUtils.PresenceState.UNAVAILABLE.ordinal
                        presenceBean.timestamp = Utils.getUnixTimestamp() - (lastActivity.idleTime * 1000)
                    }
                }))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception in updating user presence: " + e.message)
        }
    }

    /**
     * Marks group messages as SEEN. It picks those sent from the group's jid to this user's jid
     * that are still DELIVERED.
     */
    fun updateAllReceivedDeliveredMessageSeen(context: Context, groupId: String) {
        Log.i(TAG, "updateAllReceivedDeliveredMessageSeen()")
        try {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync(Realm.Transaction { realm ->
                    realm?.where<MessageBean?>(MessageBean::class.java)
                        ?.equalTo("toJid", XmppUtils.getJid(PreferenceUtils.getId(context)))
                        ?.equalTo("fromJid", XmppUtils.getGroupJid(groupId))
                        ?.equalTo("messageState", EnumUtils.MessageState.DELIVERED.ordinal)

                        ?.findAll()?.forEach { messageBean ->
                          messageBean?.messageState = EnumUtils.MessageState.SEEN.ordinal

                    }
                })
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception in updateAllReceivedDeliveredMessageSeen(): " + e.message)
        }
    }

    /**
     * Marks DELIVERED messages from one contact as SEEN. Secret and normal chats are handled apart
     * through the isSecret filter.
     */
    fun updateAllReceivedDeliveredMessageSeen(otherUserId: Int, isSecret: Boolean) {
        Log.i(TAG, "updateAllReceivedDeliveredMessageSeen()")
        try {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync(Realm.Transaction { realm ->
                    val results: RealmResults<MessageBean?>? = realm.where<MessageBean?>(MessageBean::class.java)
                        .equalTo("fromJid", XmppUtils.getJid(otherUserId))
                        .equalTo("messageState", EnumUtils.MessageState.DELIVERED.ordinal)
                        .equalTo("isSecret", isSecret)
                        .findAll()
                    // findAll returns a result list, empty when nothing matches, so the loop then
                    // simply does nothing.
                    for (messageBean in results!!) {
                        messageBean?.messageState = EnumUtils.MessageState.SEEN.ordinal
                        if (messageBean != null) {
                            // Each message that turns SEEN gets its self-destruct job scheduled
                            // here. This happens inside the transaction on the background thread,
                            // after the new state is set.
                            SelfDestructJob.scheduleJob(messageBean)
                        }

                    }
                })
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception in updateAllReceivedDeliveredMessageSeen(): " + e.message)
        }
    }
}
