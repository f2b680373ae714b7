/*
 * Carries returned users in two nullable lists, email_users and mobile_users, plus a class-name
 * TAG.
 */
package com.app.messia.model.response

import com.app.messia.model.bean.UserBean

class SyncAllContactResult(
    val email_users: List<UserBean>?,
    val mobile_users: List<UserBean>?
) {
    companion object {
        val TAG: String? = SyncAllContactResult::class.simpleName
    }
}
