/*
 * Tapping a sent document message opens it through the chat adapter.
 */
package com.app.messia.adapter

import android.view.View
import com.app.messia.model.bean.MessageBean

internal class SenderDocumentClickListener(private val message: MessageBean, private val holder: ChatAdapter.SenderDocumentViewHolder) : View.OnClickListener {

    override fun onClick(view: View) {
        // A message without a file URI ignores the tap.
        if (message.fileUri != null) {
            holder.adapter.viewDocument(message)
        }
    }
}
