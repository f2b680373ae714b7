/*
 * Callback that reports a contact fetch has finished, with no data.
 */
package com.app.messia.interfaces

interface DatabaseContactListener {
    fun onContactFetchCompleted()
}
