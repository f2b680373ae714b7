/*
 * Receives a Throwable from an Rx subscription and does nothing.
 */
package com.app.messia.activity

import io.reactivex.functions.Consumer

internal object SecretChatErrorConsumer : Consumer<Throwable> {

    override fun accept(e: Throwable) {
    }
}
