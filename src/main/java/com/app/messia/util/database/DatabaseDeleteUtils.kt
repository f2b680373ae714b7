/*
 * Marks conversations as deleted and removes messages or all stored data in the default Realm.
 * Each method opens the default Realm, queues an async write transaction that works on its own
 * lambda-scoped Realm, and logs any exception thrown while doing so.
 */
package com.app.messia.util.database

import android.util.Log

import com.app.messia.model.bean.ConversationBean
import com.app.messia.model.bean.MessageBean
import com.app.messia.util.XmppUtils

import io.realm.Realm

object DatabaseDeleteUtils {

    val TAG = DatabaseDeleteUtils::class.simpleName

    /**
     * Finds the conversation whose id matches and sets its deleteChat flag to the given value
     * while resetting initiated to false; nothing changes when no conversation has that id.
     */
    fun deleteChat(conversationId: String, deleteChat: Boolean) {
        Log.i(TAG, "deleteChat()")
        try {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync { realm ->
                    val conversationBean =
                        realm.where(ConversationBean::class.java).equalTo("id", conversationId).findFirst()
                    conversationBean?.apply {
                        this.deleteChat = deleteChat
                        this.initiated = false
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception in updating user extra infor : ${e.message}")
        }
    }

    /**
     * Deletes messages in both directions between this user's JID and any peer, keeping only those
     * whose isSecret differs; with secretChat true, the regular chat with that user stays intact.
     */
    fun clearChatHistory(otherUserId: Int, secretChat: Boolean) {
        Log.i(TAG, "clearChatHistory()")
        try {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync { realm ->
                    realm.where(MessageBean::class.java).beginGroup().equalTo("fromJid", XmppUtils.getJid(otherUserId))
                        .equalTo("isSecret", secretChat).endGroup().or().beginGroup()
                        .equalTo("toJid", XmppUtils.getJid(otherUserId)).equalTo("isSecret", secretChat)
                        .endGroup().findAll().deleteAllFromRealm()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception in clearChatHistory(): ${e.message}")
        }
    }

    /**
     * Removes every object of every model class from the default Realm, so users, conversations
     * and messages all go at once.
     */
    fun clearAllTables() {
        Log.i(TAG, "clearAllTables()")
        try {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync { realm ->
                    realm?.deleteAll()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception in clearAllTables(): ${e.message}")
        }
    }

}
