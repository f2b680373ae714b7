/*
 * Receives a Throwable from an Rx subscription and ignores it.
 */
package com.app.messia.activity

import io.reactivex.functions.Consumer

internal object PushErrorConsumer : Consumer<Throwable> {

    override fun accept(e: Throwable?) {
    }
}
