/*
 * A reply with an optional message and a group whose type is declared non-null.
 */
package com.app.messia.model.response

import com.app.messia.model.bean.GroupBean

class GroupDetailsResponse(
    val message: String?,
    val result: GroupBean
) {
    companion object {
        val TAG: String? = GroupDetailsResponse::class.simpleName
    }
}
