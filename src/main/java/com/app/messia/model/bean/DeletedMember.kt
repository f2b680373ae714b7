/*
 * Realm-stored record pairing a user id with an optional exit status.
 */
package com.app.messia.model.bean

import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class DeletedMember(
        var id: Int = 0,
        var exit_status: Int? = null
) : RealmObject()
