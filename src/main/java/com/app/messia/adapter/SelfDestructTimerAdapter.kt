/*
 * Lists the string entries of values as rows in a RecyclerView and reports the index of the tapped
 * row to the OnTimerSelection callback. A null array shows no rows, because getItemCount returns
 * 0. Binding errors are logged rather than thrown.
 */
package com.app.messia.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.app.messia.R

class SelfDestructTimerAdapter(
    val context: Context,
    val values: Array<String>?,
    val onTimerSelection: OnTimerSelection
) : RecyclerView.Adapter<SelfDestructTimerAdapter.ViewHolder>() {

    companion object {
        val TAG = SelfDestructTimerAdapter::class.simpleName
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_self_destruct_timer, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return values?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(position)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(position: Int) {
            try {
                itemView.findViewById<TextView>(R.id.tv_time).text = values!![position]

                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Passes the adapter position captured at bind time, which the caller maps
                        // back to values.
                        onTimerSelection.onTimerSelected(position)
                    }
                })
            }catch (ex: Exception) {
                Log.e(TAG, "Error in binding view : ${ex.message}")
            }
        }
    }

    interface OnTimerSelection {
        fun onTimerSelected(position: Int)
    }
}
