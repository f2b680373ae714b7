/*
 * A reply to profile creation with an optional message and an optional user.
 */
package com.app.messia.model.response

import com.app.messia.model.bean.UserBean

class CreateProfileResponse(
    var message: String?,
    var result: UserBean?
) {
    companion object {
        val TAG: String? = CreateProfileResponse::class.simpleName
    }
}
