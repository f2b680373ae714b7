package com.app.messia.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v4.os.ResultReceiver
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.app.messia.R
import com.app.messia.activity.GroupDetailActivity
import com.app.messia.custom_view.CustomTextViewBold
import com.app.messia.fragment.UserDetailFrag
import com.app.messia.model.bean.UserBean
import com.app.messia.model.response.GroupDetailsResponse
import com.app.messia.util.EnumUtils
import com.app.messia.util.ErrorUtil
import com.app.messia.util.ImageUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.ServerSettings
import com.app.messia.util.database.DatabaseCreateUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

/**
 * adminId is the user shown as admin and protected from removal. groupId names the group for both
 * the chat-service removal and the server removal.
 */
class GroupDetailAdapter(val context: Context, users: RealmResults<UserBean>, val groupId: String, val adminId: Int) : RealmRecyclerViewAdapter<UserBean, GroupDetailAdapter.ViewHolder>(users, true) {

    companion object {

        val TAG: String = GroupDetailAdapter::class.java.simpleName

    }

    /**
     * Called when RecyclerView needs a new [ViewHolder] of the given type to represent
     * an item.
     *
     *
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     *
     *
     * The new ViewHolder will be used to display items of the adapter using
     * [.onBindViewHolder]. Since it will be re-used to display different
     * items in the data set, it is a good idea to cache references to sub views of the View to
     * avoid unnecessary [View.findViewById] calls.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to an adapter position.
     * @param viewType The view type of the new View.
     *
     * @return A new ViewHolder that holds a View of the given view type.
     *
     * @see .getItemViewType
     * @see .onBindViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_group, parent, false))
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method
     * should update the contents of the [ViewHolder.itemView] to reflect the item at the given
     * position.
     *
     *
     * Note that unlike [android.widget.ListView], RecyclerView will not call this method
     * again if the position of the item changes in the data set unless the item itself is
     * invalidated or the new position cannot be determined. For this reason, you should only
     * use the `position` parameter while acquiring the related data item inside
     * this method and should not keep a copy of it. If you need the position of an item later
     * on (e.g. in a click listener), use [ViewHolder.getAdapterPosition] which will
     * have the updated adapter position.
     *
     *
     * Override [.onBindViewHolder] instead if Adapter can
     * handle effective partial bind.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     * item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.bindView(position)

    }


    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    override fun getItemCount(): Int {

        return data?.size ?: 0

    }

    /**
     * View holder for [RecyclerView]
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Bind data to views in the list items
         */
        fun bindView(position: Int) {

            val userBean = data?.get(position)
            if (userBean != null) {

                // The admin label marks only the row whose id matches adminId.
                itemView.findViewById<CustomTextViewBold>(R.id.tv_admin_text).visibility = if (userBean.id == adminId) View.VISIBLE else View.GONE
                // The remove menu appears only when the current user is the admin and the row
                // belongs to someone else, so the admin never gets an option to remove themselves.
                itemView.findViewById<AppCompatImageView>(R.id.iv_more).visibility = if (PreferenceUtils.isAdmin(context, adminId) && userBean.id != adminId) View.VISIBLE else View.GONE
                itemView.findViewById<CustomTextViewBold>(R.id.tv_name).text = userBean.fullName
                ImageUtils.setImage(imageView = itemView.findViewById(R.id.iv_member), scaleImage = true, isRoundedCorner = true, imageUrl = "http://${ServerSettings.HOST}/messia/public/uploads/profilePhoto/small/${userBean.profile_image}", placeHolderImage = R.drawable.ic_placeholder_curved_edges, errorImage = R.drawable.ic_placeholder_curved_edges)

                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        // Tapping your own row opens nothing.
                        if (userBean.id == PreferenceUtils.getId(context))
                            return

                        // The detail dialog needs a support FragmentManager, so taps from any
                        // other kind of context are ignored.
                        val activity = context as? AppCompatActivity

                        if (activity != null) {

                            val userDetailFrag = UserDetailFrag.newInstance(userBean.id, EnumUtils.ChatType.GROUP)
                            userDetailFrag.show(activity.supportFragmentManager, UserDetailFrag.TAG)

                        }

                    }
                })

                itemView.findViewById<AppCompatImageView>(R.id.iv_more).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        // Repeats the visibility rule above as a guard, so the admin row never
                        // builds a remove menu.
                        if (userBean.id == adminId)
                            return

                        val popupMenu = PopupMenu(context, itemView.findViewById<AppCompatImageView>(R.id.iv_more), Gravity.END)
                        popupMenu.menuInflater.inflate(R.menu.menu_popup_group_details_user, popupMenu.menu)

                        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                            override fun onMenuItemClick(item: MenuItem): Boolean {

                                // Other menu items are consumed without any action.
                                if (item.itemId == R.id.action_remove) {

                                    val activity = context as? GroupDetailActivity

                                    // updateUi(false) here is paired with updateUi(true) in both
                                    // outcome handlers below.
                                    activity?.updateUi(false)
                                    // Removal runs in two steps. The member is first removed
                                    // through the chat service, and the server call is made only
                                    // from its callback. The server call runs for any result code.
                                    activity?.xmppChatService?.removeMember(groupId, userBean.id, "Owner has decided to kick you.", object : ResultReceiver(Handler()) {
                                        @SuppressLint("RestrictedApi")
                                        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                                            super.onReceiveResult(resultCode, resultData)

                                            // The request runs on the io scheduler and its result
                                            // is handled on the main thread, because both handlers
                                            // touch views and the success handler finishes the
                                            // activity.
                                            activity.apiService.removeMember(PreferenceUtils.getAccessToken(context), groupId, userBean.id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<GroupDetailsResponse> {
                                                override fun accept(response: GroupDetailsResponse) {

                                                    onRemoveMemberSuccess(response)

                                                }
                                            }, object : Consumer<Throwable> {
                                                override fun accept(error: Throwable) {

                                                    onRemoveMemberFailure(error)

                                                }

                                            })

                                        }
                                    })


                                }

                                return true
                            }
                        })

                        popupMenu.show()

                    }
                })

            }
        }

        /**
         * Nothing is stored on failure. The screen is re-enabled and the error is shown against
         * the activity's content view.
         */
        private fun onRemoveMemberFailure(error: Throwable) {
            val activity = context as? GroupDetailActivity

            if (activity != null) {

                activity.updateUi(true)

                ErrorUtil.handlerGeneralError(activity, activity.findViewById(android.R.id.content), error)

            }
        }

        private fun onRemoveMemberSuccess(response: GroupDetailsResponse) {

            val activity = context as? GroupDetailActivity

            if (activity != null) {

                activity.updateUi(true)

                // The group id is written onto the result before saving, so the stored group
                // carries the id this screen was opened with.
                response.result.id = groupId

                DatabaseCreateUtils.saveGroup(response.result)

                // Leaves the group detail screen once the updated group is saved.
                activity.finish()

            }

        }
    }

}
