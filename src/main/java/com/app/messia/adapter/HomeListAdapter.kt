/*
 * Binds a live Realm list of conversations to item_conversation rows. Each bind uses the
 * conversation's type to choose between its group side and its user side. It then builds the small
 * thumbnail URL from the server host and fills in the name, the secret label and the last time.
 * Finally it sets a click listener that starts ChatActivity with the chat type and either a group
 * id or a user id.
 */
package com.app.messia.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.app.messia.R
import com.app.messia.activity.ChatActivity
import com.app.messia.model.bean.ConversationBean
import com.app.messia.util.DateUtils
import com.app.messia.util.EnumUtils
import com.app.messia.util.ImageUtils
import com.app.messia.util.ServerSettings
import io.realm.Realm
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

/**
 * The home list: one row per conversation, the other user's or the group's name and picture; a tap
 * opens that chat.
 */
class HomeListAdapter(
    val context: Context,
    conversations: RealmResults<ConversationBean>,
    val realmInstance: Realm,
    autoUpdate: Boolean) : RealmRecyclerViewAdapter<ConversationBean, HomeListAdapter.ViewHolder>(conversations, autoUpdate) {

    companion object {
        val TAG = HomeListAdapter::class.simpleName
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_conversation, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(getItem(position)!!)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindView(conversation: ConversationBean) {
            val isGroup = conversation.type == EnumUtils.ChatType.GROUP.ordinal
            // Groups show their small group image, other chats the other user's small profile
            // photo.
            val imageUrl = if (isGroup) "http://${ServerSettings.HOST}/messia/public/uploads/groupImage/small/${conversation.groupBean?.imageUrl}"
            else "http://${ServerSettings.HOST}/messia/public/uploads/profilePhoto/small/${conversation.userBean?.profile_image}"
            ImageUtils.setImage(imageView = itemView.findViewById(R.id.iv_thumbnail), scaleImage = true, isRoundedCorner = true, imageUrl = imageUrl,
                placeHolderImage = R.drawable.ic_placeholder_curved_edges, errorImage = R.drawable.ic_placeholder_curved_edges)
            itemView.findViewById<TextView>(R.id.tv_name).text = if (isGroup) conversation.groupBean?.name else conversation.userBean?.fullName
            val tvSecret = itemView.findViewById<TextView>(R.id.tv_secret)
            // The label is hidden for every type but secret, because a recycled row may still show
            // it from before.
            tvSecret.visibility = if (conversation.type == EnumUtils.ChatType.SECRET.ordinal) View.VISIBLE else View.GONE
            // A timestamp of zero or less means no known last message, so the time field is
            // cleared.
            itemView.findViewById<TextView>(R.id.tv_time).text =
                if (conversation.lastKnownTimestamp > 0) DateUtils.getFormattedTime(context, conversation.lastKnownTimestamp) else null

            // The listener captures this row's conversation and is replaced on every rebind.
            itemView.setOnClickListener {
                val intent = Intent(context, ChatActivity::class.java)
                intent.putExtra("chat_type", conversation.type)
                // The group id falls back to the conversation's own id, and a user chat without a
                // user sends -1.
                if (isGroup) intent.putExtra("group_id", conversation.groupBean?.id ?: conversation.id)
                else intent.putExtra("user_id", conversation.userBean?.id ?: -1)
                context.startActivity(intent)
            }
        }
    }
}
