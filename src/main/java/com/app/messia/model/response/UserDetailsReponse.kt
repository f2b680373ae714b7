/*
 * A reply wrapping one non-null UserBean with its message and a class-name TAG.
 */
package com.app.messia.model.response

import com.app.messia.model.bean.UserBean

class UserDetailsReponse(
    val message: String,
    val result: UserBean
) {
    companion object {
         val TAG: String? = UserDetailsReponse::class.simpleName
    }

}
