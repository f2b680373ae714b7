/*
 * Callback that passes the user id of a contact item that was clicked.
 */
package com.app.messia.interfaces

interface ContactItemClickListener {
    fun onContactItemClick(userId: Int)

}
