/*
 * Tapping a sent audio message starts or stops its playback through the chat adapter's media
 * player toggle.
 */
package com.app.messia.adapter

import android.view.View
import com.app.messia.model.bean.MessageBean

internal class SenderAudioClickListener(private val message: MessageBean, private val holder: ChatAdapter.SenderAudioViewHolder, private val position: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        // Uses the holder's position at tap time, so the position is current after inserts or
        // removals.
        holder.adapter.toggleMediaPlayer(holder.adapterPosition,
            holder, message)
    }
}
