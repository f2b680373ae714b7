/*
 * Holds the reply to a sync of all contacts: a message and a result.
 */
package com.app.messia.model.response

class SyncAllContactResponse(
    val message: String?,
    val result: SyncAllContactResult?
) {
    companion object {
        val TAG: String? = SyncAllContactResponse::class.simpleName
    }
}
