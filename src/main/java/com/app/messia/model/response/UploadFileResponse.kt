/*
 * An upload reply pairing a nullable message with a non-null UploadResult, with a readable
 * toString.
 */
package com.app.messia.model.response

import com.app.messia.model.bean.UploadResult

class UploadFileResponse(
    val message: String?,
    val result: UploadResult
) {
    /**
     * The message is quoted, so null prints as 'null'.
     */
    override fun toString(): String {
        return "UploadFileResponse(message='$message', result=$result)"
    }

    companion object {
        val TAG: String? = UploadFileResponse::class.simpleName
    }
}
