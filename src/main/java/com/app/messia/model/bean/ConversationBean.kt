/*
 * Realm-persisted conversation keyed by id that holds group and user references. The type field
 * stores an EnumUtils.ChatType ordinal, so reordering that enum changes what stored values mean.
 */
package com.app.messia.model.bean

import com.app.messia.util.EnumUtils
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class ConversationBean(
        @PrimaryKey
        var id: String = "",
        var type: Int = EnumUtils.ChatType.INDIVIDUAL.ordinal,
        var groupBean: GroupBean? = null,
        var userBean: UserBean? = null,
        var lastKnownTimestamp: Long = 0,
        var deleteChat: Boolean = true,
        var initiated: Boolean = false
) : RealmModel
