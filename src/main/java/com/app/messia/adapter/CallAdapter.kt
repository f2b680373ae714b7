/*
 * Shows call records from live Realm query results in a RecyclerView, inflating item_call rows and
 * filling each one by data binding. The bound CallBean and a CallAdaterHandler are set as the
 * row's binding variables.
 */
package com.app.messia.adapter

import android.content.Context
import android.databinding.DataBindingUtil
import android.databinding.ViewDataBinding
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.app.messia.R
import com.app.messia.databinding.ItemCallBinding
import com.app.messia.handler.CallAdaterHandler
import com.app.messia.model.bean.CallBean
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

class
CallAdapter(
    val context: Context,
    data: RealmResults<CallBean>?
)
    : RealmRecyclerViewAdapter<CallBean, CallAdapter.ViewHolder>(data, true) {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(position: Int) {
            // With no results, or a null item at this position, the row is left unbound.
            data?.let {
                val item = it[position]
                if (item != null) {
                    // Binds the row layout, then pushes values at once so recycled rows never show
                    // stale data; each bind creates a new handler.
                    val itemCallBinding = DataBindingUtil.bind<ViewDataBinding>(itemView)!! as ItemCallBinding
                    itemCallBinding.callBean = item
                    itemCallBinding.handler = CallAdaterHandler(context)
                    itemCallBinding.executePendingBindings()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_call, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(position)
    }

    override fun getItemCount(): Int {
        // Null results count as an empty list.
        return data?.size ?: 0
    }
}
