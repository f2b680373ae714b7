/*
 * Receives a BaseResponse from an Rx subscription and ignores its content.
 */
package com.app.messia.activity

import com.app.messia.model.response.BaseResponse

import io.reactivex.functions.Consumer

internal object SecretChatResponseConsumer : Consumer<BaseResponse> {

    override fun accept(response: BaseResponse) {
    }
}
