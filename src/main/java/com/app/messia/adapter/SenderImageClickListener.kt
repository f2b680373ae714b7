/*
 * Tapping a sent image message opens the chat adapter's photo preview for it.
 */
package com.app.messia.adapter

import android.view.View
import com.app.messia.model.bean.MessageBean

internal class SenderImageClickListener(private val message: MessageBean, private val holder: ChatAdapter.SenderImageViewHolder) : View.OnClickListener {

    override fun onClick(view: View) {

        holder.adapter.viewPhotoPreviewActivity(view, message)
    }
}
