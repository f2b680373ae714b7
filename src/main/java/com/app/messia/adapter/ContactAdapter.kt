package com.app.messia.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.app.messia.R
import com.app.messia.custom_view.CustomTextViewBold
import com.app.messia.interfaces.ContactItemClickListener
import com.app.messia.model.bean.ContactBean
import com.app.messia.util.ImageUtils
import com.app.messia.util.ServerSettings
import io.realm.Realm
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults
import java.util.HashSet

/**
 * Adapter class for showing contacts list
 */
class ContactAdapter(val context: Context, val realmInstance: Realm,
                     contactBeans: RealmResults<ContactBean>?, private val contactItemClickListener: ContactItemClickListener, private val selectable: Boolean) : RealmRecyclerViewAdapter<ContactBean, ContactAdapter.ViewHolder>(contactBeans, true) {


    /**
     * Selected contacts are stored by user id rather than by adapter position, so a check mark
     * stays with its contact when the live Realm results reorder. A contact without a user bean
     * toggles the null entry.
     */
    private val checkBoxStates = HashSet<Int?>()

    companion object {

        val TAG = ContactAdapter::class.simpleName

    }

    /**
     * Called when RecyclerView needs a new [ViewHolder] of the given type to represent
     * an item.
     *
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     *
     * The new ViewHolder will be used to display items of the adapter using
     * [android.support.v7.widget.RecyclerView.onBindViewHolder]. Since it will be re-used to display
     * different items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary [android.support.v7.widget.RecyclerView.findViewById] calls.
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     * * an adapter position.
     * * @param viewType The view type of the new View.
     * *
     * * @return A new ViewHolder that holds a View of the given view type.
     * *
     * @see android.support.v7.widget.RecyclerView.getItemViewType
     * * @see android.support.v7.widget.RecyclerView.onBindViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false))
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method
     * should update the contents of the [ViewHolder.itemView] to reflect the item at
     * the given position.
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
     * handle efficient partial bind.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     * * item at the given position in the data set.
     * * @param position The position of the item within the adapter's data set.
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
        // Null results, which the constructor allows, count as an empty list.
        return data?.size ?: 0
    }

    /**
     * viewholder for contact list item view and layout
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Bind data to views in the list items
         */
        fun bindView(position: Int) {

            val contactBean = data?.get(position)
            if (contactBean != null) {

                ImageUtils.setImage(imageView = itemView.findViewById(R.id.iv_thumbnail), scaleImage = true, isRoundedCorner = true, imageUrl = "http://${ServerSettings.HOST}/messia/public/uploads/profilePhoto/small/${contactBean.userBean?.profile_image}", placeHolderImage = R.drawable.ic_placeholder_curved_edges, errorImage = R.drawable.ic_placeholder_curved_edges)
                itemView.findViewById<CustomTextViewBold>(R.id.tv_name).text = contactBean.userBean?.fullName

                // This is set on every bind in both directions, because a recycled row would
                // otherwise keep the previous contact's check mark.
                itemView.findViewById<ImageView>(R.id.iv_selected).visibility = if (checkBoxStates.contains(contactBean.userBean?.id)) View.VISIBLE else View.GONE
                itemView.findViewById<LinearLayout>(R.id.ll_item).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        try {
                            // The row's current position, not the one it was bound at: live results
                            // may have moved it since. A row about to be rebound has none.
                            val current = adapterPosition
                            if (current == RecyclerView.NO_POSITION)
                                return
                            // Selection only flips in selectable mode. The listener hears about
                            // the click in either mode, but only when the contact has a user id.
                            if (selectable)
                                toggleSelection(data?.get(current)?.userBean?.id)
                            data?.get(current)?.userBean?.id?.let { contactItemClickListener.onContactItemClick(it) }
                        } catch (e: Exception) {
                            // Any failure from toggling or from the listener is logged and
                            // dropped, so a click never passes an exception on.
                            Log.e(TAG, "Exception : ${e.message}")
                        }
                    }
                })
            }
        }
    }

    /**
     * Adds the id if absent and removes it if present, so two calls with the same id leave the
     * selection unchanged.
     */
    fun toggleSelection(userId: Int?) {

        if (checkBoxStates.contains(userId)) {
            checkBoxStates.remove(userId)
        } else {
            checkBoxStates.add(userId)
        }
        // Selection is kept by id rather than by row, so every row is rebound to refresh the check
        // marks.
        notifyDataSetChanged()
    }


}
