/*
 * Reads users, conversations and messages from the default Realm for list and chat screens. Most
 * queries open the default Realm inside use and return RealmResults, mostly built with
 * findAllAsync so they load in the background. Message queries match a conversation by the sender
 * and receiver JIDs that XmppUtils builds from user ids or group ids. getUserBean is the one
 * reader that also writes: it creates a placeholder user when none exists and asks
 * FetchUserDetailsIntentService to fill in the details.
 */
package com.app.messia.util.database

import android.content.Context

import com.app.messia.model.bean.ConversationBean
import com.app.messia.model.bean.MessageBean
import com.app.messia.model.bean.UserBean
import com.app.messia.service.FetchUserDetailsIntentService
import com.app.messia.util.EnumUtils.ChatType
import com.app.messia.util.EnumUtils.MessageState
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.XmppUtils

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

object DatabaseReadUtils {

    val TAG = DatabaseReadUtils::class.simpleName

    /**
     * Returns the user with this id, creating one keyed by userId if absent. Pass isTransaction
     * true when the given realm is already inside a write transaction, so the object is created
     * there; otherwise a separate synchronous transaction on the default Realm creates it. Any
     * user still lacking first_name, including a freshly created one, triggers a background
     * details fetch.
     */
    fun getUserBean(context: Context, realm: Realm, userId: Int, isTransaction: Boolean): UserBean? {

        var user = realm.where(UserBean::class.java).equalTo("id", userId).findFirst()
        if (user == null) {
            if (isTransaction) {
                user = realm.createObject(UserBean::class.java, userId)
            } else {
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction { realm ->
                        user = realm.createObject(UserBean::class.java, userId)

                    }
                }
            }
        }

        // check if user details avaialable
        if (user?.first_name == null) {
            FetchUserDetailsIntentService.fetchUserDetails(context, userId)
        }

        return user
    }

    /**
     * Matches users whose email is set and differs from the stored email, or whose username is set
     * and differs from the stored username; a user with no email but a different username is still
     * included.
     */
    fun getAllOtherUser(applicationContext: Context): RealmResults<UserBean> {
        return Realm.getDefaultInstance().use { realm ->
            realm.where(UserBean::class.java).beginGroup().isNotNull("email")
                .notEqualTo("email", PreferenceUtils.getEmail(applicationContext)).endGroup()
                .or().beginGroup().isNotNull("username")
                .notEqualTo("username", PreferenceUtils.getUsername(applicationContext)).endGroup()
                .findAll()
        }
    }

    /**
     * Individual and secret conversations appear only while deleteChat is false, whereas group
     * conversations appear regardless of that flag; all are ordered newest first by
     * lastKnownTimestamp.
     */
    fun getConverations(): RealmResults<ConversationBean> {
        return Realm.getDefaultInstance().use { realm ->
            realm.where(ConversationBean::class.java).beginGroup()
                .`in`(
                    "type",
                    arrayOf(ChatType.INDIVIDUAL.ordinal, ChatType.SECRET.ordinal)
                ).equalTo("deleteChat", false)
                .endGroup()
                .or().beginGroup().equalTo("type", ChatType.GROUP.ordinal).endGroup()
                .sort("lastKnownTimestamp", Sort.DESCENDING).findAllAsync()
        }
    }

    /**
     * Collects non-deleted messages sent either way between the two users that share the requested
     * secret flag, oldest first by timestamp.
     */
    fun getAllMessages(
        currentUserId: Int, otherUserId: Int, secretChat: Boolean
    ): RealmResults<MessageBean> {
        return Realm.getDefaultInstance().use { realm ->
            realm.where(MessageBean::class.java).beginGroup()
                .equalTo("toJid", XmppUtils.getJid(otherUserId))
                .equalTo("fromJid", XmppUtils.getJid(currentUserId))
                .equalTo("isSecret", secretChat).equalTo("isDeleted", false)
                .endGroup().or().beginGroup().equalTo("toJid", XmppUtils.getJid(currentUserId))
                .equalTo("fromJid", XmppUtils.getJid(otherUserId))
                .equalTo("isSecret", secretChat).equalTo("isDeleted", false)
                .endGroup().sort("timestamp")
                .findAllAsync()
        }
    }

    /**
     * Group messages are those sent from the current user to the group JID or from the group JID
     * to the current user; here neither isSecret nor isDeleted is checked.
     */
    fun getAllMessages(
        currentUserId: Int, groupId: String
    ): RealmResults<MessageBean> {
        return Realm.getDefaultInstance().use { realm ->
            realm.where(MessageBean::class.java).beginGroup()
                .equalTo("toJid", XmppUtils.getGroupJid(groupId))
                .equalTo("fromJid", XmppUtils.getJid(currentUserId)).endGroup().or()
                .beginGroup().equalTo("toJid", XmppUtils.getJid(currentUserId))
                .equalTo("fromJid", XmppUtils.getGroupJid(groupId))
                .endGroup().sort("timestamp")
                .findAllAsync()
        }
    }

    /**
     * Selects incoming messages from the other user in the DELIVERED state, skipping deleted ones
     * and those of the other secret mode; results are unsorted.
     */
    fun getAllRecievedMessages(
        currentUserId: Int, otherUserId: Int, secretChat: Boolean
    ): RealmResults<MessageBean> {
        return Realm.getDefaultInstance().use { realm ->
            realm.where(MessageBean::class.java)
                .equalTo("toJid", XmppUtils.getJid(currentUserId))
                .equalTo("fromJid", XmppUtils.getJid(otherUserId))
                .equalTo("isSecret", secretChat).equalTo("isDeleted", false)
                .equalTo("messageState", MessageState.DELIVERED.ordinal)
                .findAllAsync()
        }
    }

    /**
     * Unlike the one-to-one variant, this runs findAll synchronously and applies no isDeleted
     * filter.
     */
    fun getAllRecievedMessages(
        currentUserId: Int, groupId: String
    ): RealmResults<MessageBean>? {
        return Realm.getDefaultInstance().use { realm ->
            realm.where(MessageBean::class.java)
                .equalTo("toJid", XmppUtils.getJid(currentUserId))
                .equalTo("fromJid", XmppUtils.getGroupJid(groupId))
                .equalTo("messageState", MessageState.DELIVERED.ordinal)
                .findAll()
        }
    }

}
