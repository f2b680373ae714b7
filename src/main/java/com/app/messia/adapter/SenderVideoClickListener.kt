/*
 * Tapping a sent video message opens the chat adapter's video preview for it.
 */
package com.app.messia.adapter

import android.view.View
import com.app.messia.model.bean.MessageBean

internal class SenderVideoClickListener(private val message: MessageBean, private val holder: ChatAdapter.SenderVideoViewHolder) : View.OnClickListener {

    override fun onClick(view: View) {

        holder.adapter.viewVideoPreviewActivity(view, message)
    }
}
