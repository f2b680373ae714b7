/*
 * Tapping a sent contact message opens the contact stored in the message by its URI.
 */
package com.app.messia.adapter

import android.net.Uri
import android.view.View
import com.app.messia.model.bean.MessageBean

internal class SenderContactClickListener(private val messageBean: MessageBean, private val holder: ChatAdapter.SenderContactViewHolder) : View.OnClickListener {

    override fun onClick(view: View) {
        val contactUri = messageBean.contactUri
        // The message must carry a contact URI; a null value throws here instead of opening
        // anything.
        holder.viewContact(Uri.parse(contactUri!!))
    }
}
