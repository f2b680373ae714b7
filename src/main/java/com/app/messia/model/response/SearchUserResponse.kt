/*
 * A reply to a user search with an optional message and at most one user.
 */
package com.app.messia.model.response

import com.app.messia.model.bean.UserBean

class SearchUserResponse(
    var message: String?,
    var result: UserBean?
) {
    companion object {
        val TAG: String? = SearchUserResponse::class.simpleName
    }
}
