/*
 * A Realm object holding one user's presence, keyed by user id.
 */
package com.app.messia.model.bean

import com.app.messia.util.EnumUtils
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class PresenceBean(

    @PrimaryKey
    var userId: Int = -1,

    var presenceState: Int? = EnumUtils.PresenceState.UNAVAILABLE.ordinal,

    var timestamp: Long? = null

) : RealmModel
