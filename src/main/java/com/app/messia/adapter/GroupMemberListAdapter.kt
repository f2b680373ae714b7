/*
 * Shows group members in a RecyclerView, one row each with a profile photo and a cancel icon.
 * Tapping cancel sends that member's id to the listener, then removes the member from userBeans
 * and redraws every row. userBeans is changed in place, so any holder of the same list sees the
 * removal.
 */
package com.app.messia.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.app.messia.R
import com.app.messia.interfaces.OnGroupMemberItemClickListner
import com.app.messia.model.bean.UserBean
import com.app.messia.util.ImageUtils
import com.app.messia.util.ServerSettings
import kotlinx.android.synthetic.main.item_group_member.view.*

class GroupMemberListAdapter(val context: Context,var userBeans: ArrayList<UserBean>,val onGroupMemberItemClickListner: OnGroupMemberItemClickListner) :RecyclerView.Adapter<GroupMemberListAdapter.ViewHolder>()  {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        var view = LayoutInflater.from(context).inflate(R.layout.item_group_member,parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // removing a member notifies the listener and drops them from the list
        holder.itemView.iv_cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The id is read before the toggle, since removal shifts later members into this
                // position.
                onGroupMemberItemClickListner.onCancelClicked(userBeans.get(position).id)
                toggleGroupMember(userBeans.get(position))
            }
        })

        // The photo URL joins the server host, a fixed small-photo path and the member's
        // profile_image.
        ImageUtils.setImage(holder.itemView.iv_user_image, true, false, true, false, 0, ("http://${ServerSettings.HOST}/app/public/uploads/profilePhoto/small/" + userBeans.get(position).profile_image), R.drawable.ic_placeholder_curved_edges,R.drawable.ic_placeholder_curved_edges)
    }

    override fun getItemCount(): Int {
        return userBeans.size
    }

    fun toggleGroupMember(userBean: UserBean)
    {
        // Presence is decided by UserBean equality; a member already listed is removed, otherwise
        // added.
        if (userBeans.contains(userBean))
            userBeans.remove(userBean)
        else
            userBeans.add(userBean)

        // Rebinding every row refreshes the position each cancel listener captured after the list
        // shifts.
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }
}
