/*
 * Writes chat messages and group data into the default Realm database. Public methods open a
 * Realm, run a blocking or async write transaction, and pass the transaction's Realm to private
 * helpers. The helpers look up or create the related UserBean, GroupBean and ConversationBean
 * rows, and link the message to its owner's message list with no duplicate stanzaId. They also set
 * the conversation's last timestamp. Errors inside the helpers are logged and not rethrown, so
 * callers cannot tell a failed write from a successful one.
 */
package com.app.messia.util.database

import android.content.Context
import android.util.Log

import com.app.messia.model.bean.ConversationBean
import com.app.messia.model.bean.GroupBean
import com.app.messia.model.bean.MessageBean
import com.app.messia.model.bean.UserBean
import com.app.messia.util.EnumUtils.ChatType
import com.app.messia.util.getSecretId

import io.realm.Realm

object DatabaseCreateUtils {

    /**
     * Tag for every log call here; simpleName is nullable, hence the String? type.
     */
    val TAG: String? = DatabaseCreateUtils::class.simpleName

    //Fucntion to save Individual Message in Database
    fun saveIndividualMessageAsync(context: Context, messageBean: MessageBean) {
        Log.i(TAG, "saveIndividualMessageAsync()")
        try {
            // The async lambda gets its own background Realm as `it`, which is what
            // saveIndividualMessage writes to, not the outer `realm`.
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync {
                    saveIndividualMessage(context, it, messageBean, true)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception in saveIndividualMessageAsync() : ${e.message}")
        }
    }


    /**
     * Must be called inside an open write transaction on realmTransaction; isTransaction is passed
     * on unchanged to DatabaseReadUtils.getUserBean.
     */
    private fun saveIndividualMessage(
        context: Context,
        realmTransaction: Realm,
        messageBean: MessageBean,
        isTransaction: Boolean
    ) {
        try {
            //get Other User Id
            val otherUserId = messageBean.otherUserId(context)
            //get Other User Bean From Otther User Id
            val userBean =
                DatabaseReadUtils.getUserBean(context, realmTransaction, otherUserId, isTransaction)
            // Without a stored row for the other user nothing is written: no message and no
            // conversation.
            userBean ?: return
            //For incoming messages set userbean
            if (messageBean.isIncoming(context))
                messageBean.fromUser = userBean
            // The managed copy is what goes into the list, once; messageBean itself stays unmanaged.
            val managedMessage = realmTransaction.copyToRealmOrUpdate(messageBean)
            // Checked by stanzaId, so saving the same message twice refreshes the stored copy
            // through copyToRealmOrUpdate but appends it to the list only once.
            if (userBean.messages.none { it.stanzaId == managedMessage.stanzaId }) userBean.messages.add(managedMessage)

            //If its secret chat
            if (messageBean.isSecret) {
                //Get Conversation Bean For Secret Chat
                var conversationBean = realmTransaction.where(ConversationBean::class.java)
                    .equalTo("id", getSecretId(otherUserId)).findFirst()
                //create new conversation bean in db
                if (conversationBean == null)
                    // Secret chats are keyed by getSecretId(otherUserId) and individual chats by
                    // the plain id string, so one user can own two conversation rows, for example
                    // "42" and getSecretId(42).
                    conversationBean = realmTransaction.createObject(
                        ConversationBean::class.java,
                        getSecretId(otherUserId)
                    )
                //Update Conversation Bean Values
                conversationBean.let {
                    it.userBean = userBean
                    it.type = ChatType.SECRET.ordinal
                    // Overwritten with this message's timestamp even if it is older than the
                    // stored one, so the order of saves decides the value.
                    it.lastKnownTimestamp = messageBean.timestamp
                    // Clearing deleteChat makes a conversation marked deleted show again once a
                    // new message for it is saved.
                    it.deleteChat = false
                }

                //If Individual Conversation Insertion
            } else {
                //Get Conversation Bean For Individual Chat
                var conversationBean = realmTransaction.where(ConversationBean::class.java)
                    .equalTo("id", otherUserId.toString()).findFirst()
                //create new conversation bean in db
                if (conversationBean == null)
                    conversationBean = realmTransaction.createObject(
                        ConversationBean::class.java,
                        otherUserId.toString()
                    )
                //Update Conversation Bean Values
                conversationBean!!.let {
                    it.userBean = userBean
                    it.type = ChatType.INDIVIDUAL.ordinal
                    it.lastKnownTimestamp = messageBean.timestamp
                    it.deleteChat = false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in saveIndividualMessage() ${e.message} ")
        }
    }

    //Fucntion to save Individual Message in Database
    fun saveIndividualMessageSync(context: Context, messageBean: MessageBean) {
        Log.i(TAG, "saveIndividualMessageSync()")
        try {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction {
                    // Same write as the async version, but the caller waits until the transaction
                    // commits.
                    saveIndividualMessage(context, it, messageBean, true)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Exception in saveIndividualMessageSync() : ${e.message}")
        }
    }

    //Function to save message in data base in Database
    fun saveGroupMessageAsync(
        context: Context,
        fromUserId: Int,
        groupId: String,
        messageBean: MessageBean
    ) {
        Log.i(TAG, "saveGroupMessageAsync()")
        try {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync {
                    saveGroupMesssage(context, it, fromUserId, groupId, messageBean)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception in saveGroupMessageAsync() : ${e.message}")
        }
    }

    /**
     * Blocking counterpart of saveGroupMessageAsync; it runs the same helper on the calling
     * thread's Realm.
     */
    fun saveGroupMessageSync(
        context: Context,
        fromUserId: Int,
        groupId: String,
        messageBean: MessageBean
    ) {
        Log.i(TAG, "saveGroupMessageSync()")
        try {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction {
                    saveGroupMesssage(context, it, fromUserId, groupId, messageBean)
                }
            }
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "Exception in saveGroupMessageSync() : ${e.message}")
        }
    }

    //Save Group Message
    private fun saveGroupMesssage(
        context: Context,
        realm: Realm,
        fromUserId: Int,
        groupId: String,
        messageBean: MessageBean
    ) {
        try {
            // If the group has not been stored yet, for example by saveGroup, the message is
            // dropped silently.
            val groupBean = realm.where(GroupBean::class.java).equalTo("id", groupId).findFirst()
            groupBean?.let { group ->
                val fromUser =
                    realm.where(UserBean::class.java).equalTo("id", fromUserId).findFirst()
                        ?: realm.createObject(UserBean::class.java, fromUserId)
                messageBean.fromUser = fromUser
                // Unlike the individual path, duplicates are checked before copying: a message
                // with a known stanzaId is neither updated nor allowed to move the conversation
                // timestamp.
                if (group.messages.none { message -> message.stanzaId == messageBean.stanzaId }) {
                    group.messages.add(realm.copyToRealmOrUpdate(messageBean))
                    val conversationBean =
                        realm.where(ConversationBean::class.java).equalTo("id", groupId)
                            .findFirst()
                    // The timestamp is set only when a conversation row for the group already
                    // exists; saveGroup is what creates that row.
                    conversationBean?.let { conversation ->
                        conversation.lastKnownTimestamp = messageBean.timestamp
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception in saveGroupMesssage() : ${e.message}")
        }
    }

    //Function to save group in database
    fun saveGroup(updateGroupBean: GroupBean) {
        // Only the code inside the transaction is wrapped in try, so a failure in
        // getDefaultInstance reaches the caller.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAsync {
                try {
                    var groupBean = it.where(GroupBean::class.java).equalTo("id", updateGroupBean.id).findFirst()
                    if(groupBean == null)
                        groupBean = it.createObject(GroupBean::class.java, updateGroupBean.id)
                    groupBean!!.let { bean ->
                        bean.name = updateGroupBean.name
                        bean.imageUrl = updateGroupBean.imageUrl
                        // With no user of admin_status 1 the stored admin stays, and the rest of
                        // this update is still written.
                        bean.adminId = updateGroupBean.users.firstOrNull {user -> user.admin_status == 1 }?.id ?: bean.adminId
                        // Old deleted-member rows are removed from the database, not just
                        // unlinked, before the incoming list is added, so the stored list matches
                        // the update.
                        bean.deleted_members.deleteAllFromRealm()
                        bean.deleted_members.addAll(updateGroupBean.deleted_members)
                        bean.membersCount = updateGroupBean.membersCount
                        bean.deleted_at = updateGroupBean.deleted_at
                        // Clearing only unlinks members; their UserBean rows stay and are reused
                        // below by id.
                        bean.users.clear()
                        updateGroupBean.users.forEach { userBean ->
                            var user = it.where(UserBean::class.java).equalTo("id", userBean.id).findFirst()
                            if(user == null)
                                user = it.createObject(UserBean::class.java, userBean.id)
                            // Existing and newly created users both get the incoming values
                            // through updateValues before being linked, so member data is
                            // refreshed on every group save.
                            user.updateValues(userBean)
                            bean.users.add(user)
                        }
                    }

                    // The group conversation uses the group id as its key, and the group path of
                    // saveGroupMesssage reads it by that same key.
                    var conversationBean = it.where(ConversationBean::class.java).equalTo("id", groupBean.id).findFirst()
                    if(conversationBean == null)
                        conversationBean = it.createObject(ConversationBean::class.java, groupBean.id)
                    conversationBean!!.let { conversation ->
                        conversation.groupBean = groupBean
                        // The type is reset on every save, so a row with this id always ends up
                        // marked as a group chat.
                        conversation.type = ChatType.GROUP.ordinal
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error in saveGroup() : ${e.message}")
                    e.printStackTrace()
                }
            }
        }
    }
}
