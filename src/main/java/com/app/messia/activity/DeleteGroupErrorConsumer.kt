/*
 * Forwards the error from a failed group-deletion request to the listener's ChatActivity.
 */
package com.app.messia.activity

import io.reactivex.functions.Consumer

internal class DeleteGroupErrorConsumer(private val listener: DeleteGroupClickListener)
    : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        listener.activity.onDeleteGroupError(e)
    }
}
