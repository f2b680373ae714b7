/*
 * Tapping an incoming document message makes the chat adapter download that document.
 */
package com.app.messia.adapter

import android.view.View
import com.app.messia.model.bean.MessageBean

internal class RecieverDocumentClickListener(private val message: MessageBean, private val holder: ChatAdapter.RecieverDocumentViewHolder) : View.OnClickListener {

    override fun onClick(view: View) {
        holder.adapter.downloadDocument(message)
    }
}
