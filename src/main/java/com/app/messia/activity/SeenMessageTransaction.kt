/*
 * Runs inside a Realm transaction: finds the first message with the given stanzaId and stores
 * SEEN's ordinal as its state. It then passes that message to SelfDestructJob.scheduleJob. If no
 * message matches, nothing changes and no job is scheduled.
 */
package com.app.messia.activity

import com.app.messia.SelfDestructJob
import com.app.messia.model.bean.MessageBean
import com.app.messia.util.EnumUtils

import io.realm.Realm

internal class SeenMessageTransaction(private val stanzaId: String) : Realm.Transaction {
    @Throws(Exception::class)
    override fun execute(realm: Realm) {
        val messageBean = realm.where(MessageBean::class.java)
                .equalTo("stanzaId", stanzaId)
                .findFirst()

        if (messageBean != null) {
            messageBean.messageState = EnumUtils.MessageState.SEEN.ordinal
            SelfDestructJob.scheduleJob(messageBean)
        }
    }
}
