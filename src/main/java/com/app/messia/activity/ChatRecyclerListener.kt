/*
 * Calls clearView on sender and receiver location view holders as the RecyclerView recycles them,
 * before any reuse; other holder types are left untouched.
 */
package com.app.messia.activity

import android.support.v7.widget.RecyclerView

import com.app.messia.adapter.ChatAdapter

internal object ChatRecyclerListener : RecyclerView.RecyclerListener {

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is ChatAdapter.SenderLocationViewHolder) {
            holder.clearView()
        }

        if (holder is ChatAdapter.RecieverLocationViewHolder) {
            holder.clearView()
        }
    }
}
