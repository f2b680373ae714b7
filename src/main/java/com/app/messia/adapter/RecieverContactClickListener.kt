/*
 * Tapping an incoming contact message asks the view holder to insert that contact.
 */
package com.app.messia.adapter

import android.view.View
import com.app.messia.model.bean.MessageBean

internal class RecieverContactClickListener(private val messageBean: MessageBean, private val holder: ChatAdapter.RecieverContactViewHolder) : View.OnClickListener {

    override fun onClick(view: View) {
        holder.insertContact(messageBean)
    }
}
