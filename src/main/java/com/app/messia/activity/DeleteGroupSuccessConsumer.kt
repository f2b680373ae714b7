/*
 * Passes the server's BaseResponse from a completed group-deletion request to the ChatActivity
 * held by the listener.
 */
package com.app.messia.activity

import com.app.messia.model.response.BaseResponse

import io.reactivex.functions.Consumer

internal class DeleteGroupSuccessConsumer(private val listener: DeleteGroupClickListener)
    : Consumer<BaseResponse> {

    override fun accept(response: BaseResponse) {
        listener.activity.onDeleteGroupSuccess(response)
    }
}
