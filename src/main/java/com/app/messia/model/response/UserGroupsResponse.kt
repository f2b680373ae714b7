/*
 * A reply carrying a non-null message and a nullable list of GroupBean entries.
 */
package com.app.messia.model.response

import com.app.messia.model.bean.GroupBean

class UserGroupsResponse(
    val message: String,
    val result: List<GroupBean>?
) {
    companion object {
        val TAG: String? = UserGroupsResponse::class.simpleName
    }
}
