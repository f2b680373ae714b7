/*
 * Realm-persisted contact that pairs a display name with an optional phone number, email,
 * thumbnail URI and app user, and has no primary key.
 */
package com.app.messia.model.bean

import io.realm.RealmModel
import io.realm.annotations.RealmClass

@RealmClass
open class ContactBean(
        var userBean: UserBean? = null,
        var displayName: String = "",
        var country_code: String? = null,
        var mobile_no: String? = null,
        var email: String? = null,
        var photoThumbUri: String? = null
) : RealmModel
