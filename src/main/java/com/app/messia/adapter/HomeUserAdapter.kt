/*
 * Shows user rows from a Realm query in a RecyclerView and opens a one-to-one chat when a row is
 * tapped. Searching goes through a Filter whose background step does nothing: on the UI thread,
 * publishResults calls filterResults, which runs a new Realm query and swaps it into the adapter
 * with updateData. Each row then reads from whatever result set was swapped in last. The context
 * must be a HomeActivity, because a tap calls its closeSearch before it starts ChatActivity.
 */
package com.app.messia.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import com.app.messia.R
import com.app.messia.activity.ChatActivity
import com.app.messia.activity.HomeActivity
import com.app.messia.custom_view.CustomTextViewBold
import com.app.messia.model.bean.UserBean
import com.app.messia.util.EnumUtils
import com.app.messia.util.ImageUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.ServerSettings
import io.realm.Case
import io.realm.Realm
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

class HomeUserAdapter(
    val context: Context,
    users: RealmResults<UserBean>,
    val realmInstance: Realm,
    autoUpdate: Boolean) : RealmRecyclerViewAdapter<UserBean, HomeUserAdapter.ViewHolder>(users, autoUpdate), Filterable {

    companion object {
        val TAG = HomeUserAdapter::class.simpleName
    }

    override fun getFilter(): Filter {
        return UserFilter()
    }

    /**
     * performFiltering runs on a worker thread, so it returns empty results, and the Realm query
     * runs in publishResults on the UI thread, where realmInstance can be used.
     */
    private inner class UserFilter : Filter() {
        override fun performFiltering(query: CharSequence): FilterResults {
            return FilterResults()
        }

        override fun publishResults(charSequence: CharSequence, filteredResults: FilterResults) {
            this@HomeUserAdapter.filterResults(charSequence.toString())
        }
    }

    fun filterResults(query: String) {
        updateData(realmInstance.where(UserBean::class.java)
            .beginGroup().isNotNull("email").notEqualTo("email", PreferenceUtils.getEmail(context)).equalTo("email", query, Case.INSENSITIVE).endGroup()
            .or().beginGroup().isNotNull("username").notEqualTo("username", PreferenceUtils.getUsername(context)).equalTo("username", query, Case.INSENSITIVE).endGroup()
            .findAll())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_user, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(position)
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bindView(position: Int) {
            getData()!!.let {
                val user = it[position]
                itemView.findViewById<CustomTextViewBold>(R.id.tv_name).text = user.fullName
                itemView.findViewById<CustomTextViewBold>(R.id.tv_bio).text = user.bio
                // Hides the bio view when the bio text is empty, so rows without a bio collapse.
                itemView.findViewById<CustomTextViewBold>(R.id.tv_bio).visibility = if (itemView.findViewById<CustomTextViewBold>(R.id.tv_bio).text.isEmpty()) View.GONE else View.VISIBLE
                // The thumbnail URL is built from ServerSettings.HOST plus the user's
                // profile_image. The same placeholder drawable is passed for both image arguments.
                ImageUtils.setImage(
                    itemView.findViewById<ImageView>(R.id.iv_thumbnail),
                    true,
                    false,
                    true,
                    false,
                    0,
                    "http://${ServerSettings.HOST}/messia/public/uploads/profilePhoto/small/${user.profile_image}",
                    R.drawable.ic_placeholder_curved_edges,
                    R.drawable.ic_placeholder_curved_edges)

                // The listener captures this row's user, so each new bind replaces it and the tap
                // opens the user last bound to this view.
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        (context as HomeActivity).closeSearch()
                        val intent = Intent(context, ChatActivity::class.java)
                        // The chat type is sent as the enum's ordinal Int, so ChatActivity has to
                        // read "chat_type" as an Int and map it back through the same enum order.
                        intent.putExtra("chat_type", EnumUtils.ChatType.INDIVIDUAL.ordinal)
                        intent.putExtra("user_id", user.id)
                        context.startActivity(intent)
                    }
                })
            }
        }
    }
}
