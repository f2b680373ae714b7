/*
 * A reply to user creation with an optional message and the created user.
 */
package com.app.messia.model.response

import com.app.messia.model.bean.UserBean

class CreateUserResponse(
    var message: String?,
    var result: UserBean?
) {
    companion object {
        val TAG: String? = CreateUserResponse::class.simpleName
    }
}
