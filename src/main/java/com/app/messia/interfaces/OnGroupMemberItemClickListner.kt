/*
 * Callback for a member's cancel click; the userId may be null.
 */
package com.app.messia.interfaces

interface OnGroupMemberItemClickListner {
    fun onCancelClicked(userId: Int?)

}
