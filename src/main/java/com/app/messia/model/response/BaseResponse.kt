/*
 * A server reply that carries only an optional message.
 */
package com.app.messia.model.response

import com.google.gson.annotations.SerializedName

class BaseResponse(
    @SerializedName("message")
    val message: String?
) {
    companion object {
        val TAG: String? = BaseResponse::class.simpleName
    }
}
