/*
 * Shows one user's profile as a bottom-sheet dialog and offers call, secret-chat, clear-history
 * and delete actions for that user. newInstance stores the user id and chat type in the arguments,
 * and the _userId and _chatType getters read them back on each use. Once the activity is created,
 * init fills the views from the host's Realm and initControl routes the action clicks to onClick.
 * A Realm change listener on the user's PresenceBean keeps the last-seen text current until
 * onDestroy removes it. The call and delete actions report to the host through
 * OnUserDialogItemClick.
 */
package com.app.messia.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.app.messia.R
import com.app.messia.activity.BaseActivity
import com.app.messia.activity.ChatActivity
import com.app.messia.activity.GroupDetailActivity
import com.app.messia.activity.HomeActivity
import com.app.messia.custom_view.CustomTextView
import com.app.messia.custom_view.CustomTextViewBold
import com.app.messia.model.bean.PresenceBean
import com.app.messia.model.bean.UserBean
import com.app.messia.util.BundleUtils
import com.app.messia.util.DateUtils
import com.app.messia.util.EnumUtils
import com.app.messia.util.getSecretId
import com.app.messia.util.ImageUtils
import com.app.messia.util.ServerSettings
import com.app.messia.util.database.DatabaseDeleteUtils

import io.realm.RealmChangeListener
import io.realm.RealmObject

class UserDetailFrag : BaseBottomSheetDialogFragment(), View.OnClickListener {

    private var userId = -1
    private var chatType: EnumUtils.ChatType? = null
    private var onUserDialogItemClick: OnUserDialogItemClick? = null
    private var presenceBean: PresenceBean? = null

    /**
     * Reads the arguments on every access and falls back to -1 when the key or the arguments are
     * missing.
     */
    private val _userId: Int
        get() {
            return BundleUtils.getBundleExtra(arguments, "user_id", -1)
        }

    /**
     * Yields null when there are no arguments or the stored value is not a ChatType. Null matches
     * neither INDIVIDUAL nor GROUP, so init then hides the secret-chat entry and shows clear and
     * delete.
     */
    private val _chatType: EnumUtils.ChatType?
        get() {
            val arguments = arguments
            return if (arguments != null) arguments.getSerializable("chat_type") as? EnumUtils.ChatType else null
        }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Only these three hosts get the callback. With any other host onUserDialogItemClick stays
        // null, so call and delete still dismiss the dialog but the host is not told.
        if (context is ChatActivity || context is HomeActivity || context is GroupDetailActivity) {
            onUserDialogItemClick = context as OnUserDialogItemClick?
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        Log.i(TAG, "onDestroy()")
        // Drops the listener added in setUpUserPresence, since that listener calls requireView and
        // must not keep firing once the fragment is destroyed.
        if (presenceBean != null) {
            RealmObject.removeAllChangeListeners(presenceBean!!)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_details, container, false)
    }

    /**
     * Both steps need the inflated view and an attached BaseActivity, and both exist by this
     * point.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
        initControl()
    }

    private fun init() {
        // If no UserBean has this id, init does nothing more: the layout keeps its defaults and no
        // presence listener is attached, although initControl still wires the buttons.
        val userBean = (activity as BaseActivity).realmInstance
                .where(UserBean::class.java)
                .equalTo("id", _userId)
                .findFirst()

        if (userBean != null) {
            val ivUserImage = requireView().findViewById<ImageView>(R.id.iv_user_image)
            ImageUtils.setImage(ivUserImage, true,
                    imageUrl = "http://${ServerSettings.HOST}/messia/public/uploads/profilePhoto/original/" + userBean.profile_image,
                    placeHolderImage = R.drawable.ic_placeholder_curved_edges,
                    errorImage = R.drawable.ic_placeholder_curved_edges)

            val tvName = requireView().findViewById<CustomTextViewBold>(R.id.tv_name)
            tvName.text = userBean.fullName

            // These two lines show exactly one contact row: a null mobile shows the email row, and
            // any mobile shows the mobile row.
            requireView().findViewById<LinearLayout>(R.id.ll_mobile_no_container).visibility = if (userBean.mobile == null) View.GONE else View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ll_email_container).visibility = if (userBean.mobile == null) View.VISIBLE else View.GONE
            requireView().findViewById<CustomTextViewBold>(R.id.tv_complete_mobile_no).text = userBean.completeMobileNo
            requireView().findViewById<CustomTextViewBold>(R.id.tv_email).text = userBean.email
            requireView().findViewById<CustomTextViewBold>(R.id.tv_user_name).text = userBean.username
            requireView().findViewById<LinearLayout>(R.id.ll_username_container).visibility = if (userBean.username == null) View.GONE else View.VISIBLE
            // Example: INDIVIDUAL shows start-secret-chat plus clear and delete; GROUP hides all
            // three; SECRET or null hides only start-secret-chat.
            requireView().findViewById<View>(R.id.view_start_secret_chat_top_border).visibility = if (_chatType == EnumUtils.ChatType.INDIVIDUAL) View.VISIBLE else View.GONE
            requireView().findViewById<CustomTextViewBold>(R.id.tv_start_secret_chat).visibility = if (_chatType == EnumUtils.ChatType.INDIVIDUAL) View.VISIBLE else View.GONE
            requireView().findViewById<View>(R.id.view_clear_chat_history_top_border).visibility = if (_chatType == EnumUtils.ChatType.GROUP) View.GONE else View.VISIBLE
            requireView().findViewById<CustomTextViewBold>(R.id.tv_clear_chat_history).visibility = if (_chatType == EnumUtils.ChatType.GROUP) View.GONE else View.VISIBLE
            requireView().findViewById<View>(R.id.view_delete_user_chat_top_border).visibility = if (_chatType == EnumUtils.ChatType.GROUP) View.GONE else View.VISIBLE
            requireView().findViewById<CustomTextViewBold>(R.id.tv_delete_user_chat).visibility = if (_chatType == EnumUtils.ChatType.GROUP) View.GONE else View.VISIBLE

            setUpUserPresence()
        }
    }

    private fun setUpUserPresence() {
        // A missing presence row is created inside a transaction, keyed by _userId, so there is
        // always an object to display and to watch.
        presenceBean = (activity as BaseActivity).realmInstance
                .where(PresenceBean::class.java)
                .equalTo("userId", _userId)
                .findFirst()
        if (presenceBean == null) {
            (activity as BaseActivity).realmInstance.executeTransaction { realm -> presenceBean = realm.createObject(PresenceBean::class.java, _userId) }
        }

        if (presenceBean != null) {
            updateUserPresence(presenceBean!!)
            // Each change to this Realm object re-runs updateUserPresence, so a later status
            // update refreshes the text without reopening the dialog.
            RealmObject.addChangeListener(presenceBean!!, RealmChangeListener<PresenceBean> { updateUserPresence(it) })
        }
    }

    private fun updateUserPresence(bean: PresenceBean) {
        // States are stored as ints and compared by ordinal. AVAILABLE shows online; UNAVAILABLE
        // with no timestamp shows offline; UNAVAILABLE with a timestamp shows the last-seen label
        // and the formatted time. Any other state leaves the text as it was.
        if (bean.presenceState != EnumUtils.PresenceState.AVAILABLE.ordinal) {
            //user is not online, show last seen if known
            if (bean.presenceState == EnumUtils.PresenceState.UNAVAILABLE.ordinal) {
                if (bean.timestamp == null) {
                    requireView().findViewById<CustomTextView>(R.id.tv_last_seen).text = getString(R.string.offline)
                } else {
                    requireView().findViewById<CustomTextView>(R.id.tv_last_seen).text = String.format("%s: %s",
                            getString(R.string.last_seen),
                            DateUtils.getCompleteFormattedDateTime(activity as Context, bean.timestamp!!))
                }
            }
        } else {
            requireView().findViewById<CustomTextView>(R.id.tv_last_seen).text = getString(R.string.online)
        }
    }

    /**
     * Each of these views sends its click to onClick, which picks the action by view id.
     */
    private fun initControl() {
        requireView().findViewById<ImageView>(R.id.iv_call).setOnClickListener(this)
        requireView().findViewById<CustomTextViewBold>(R.id.tv_start_secret_chat).setOnClickListener(this)
        requireView().findViewById<CustomTextViewBold>(R.id.tv_clear_chat_history).setOnClickListener(this)
        requireView().findViewById<CustomTextViewBold>(R.id.tv_delete_user_chat).setOnClickListener(this)
    }

    override fun onClick(v: View) {

        when (v.id) {
            R.id.iv_call -> {
                if (onUserDialogItemClick != null) {
                    // The dialog is dismissed even when no host callback exists.
                    onUserDialogItemClick!!.makeCall(_userId)
                }
                dismiss()
            }
            R.id.tv_start_secret_chat -> {
                // Opens ChatActivity directly instead of going through the host callback. Here the
                // chat type is passed as an int ordinal, while the fragment's own arguments hold
                // it as a Serializable.
                val intent = Intent(v.context, ChatActivity::class.java)
                intent.putExtra("chat_type", EnumUtils.ChatType.SECRET.ordinal)
                intent.putExtra("user_id", _userId)
                v.context.startActivity(intent)
                dismiss()
            }
            R.id.tv_clear_chat_history -> {
                // The second argument is true only for a SECRET chat, which tells the delete
                // helper which history to clear.
                DatabaseDeleteUtils.clearChatHistory(_userId, _chatType == EnumUtils.ChatType.SECRET)
                dismiss()
            }
            R.id.tv_delete_user_chat -> {
                // Clears the messages first and then deletes the chat entry. Secret chats are
                // addressed by getSecretId(_userId), and all other types by the user id as a
                // string.
                DatabaseDeleteUtils.clearChatHistory(_userId, _chatType == EnumUtils.ChatType.SECRET)
                if (_chatType == EnumUtils.ChatType.SECRET) {
                    DatabaseDeleteUtils.deleteChat(getSecretId(_userId), true)
                } else {
                    DatabaseDeleteUtils.deleteChat(_userId.toString(), true)
                }
                // The host is told only after both deletions have been called, so it can update
                // its own screen.
                if (onUserDialogItemClick != null) {
                    onUserDialogItemClick!!.deleteUserChat()
                }
                dismiss()
            }
        }
    }

    /**
     * Host-side callbacks; onClick only ever calls makeCall and deleteUserChat.
     */
    interface OnUserDialogItemClick {
        fun makeCall(userId: Int)
        fun startSecretChat()
        fun clearChatHistory()
        fun deleteUserChat()
    }

    companion object {

        val TAG: String? = UserDetailFrag::class.simpleName

        /**
         * Puts the id and type into the arguments that the getters read back; chatType may be
         * null, and that null is what _chatType then returns.
         */
        fun newInstance(userId: Int, chatType: EnumUtils.ChatType?): UserDetailFrag {
            val fragment = UserDetailFrag()
            val args = Bundle()
            args.putInt("user_id", userId)
            args.putSerializable("chat_type", chatType)
            fragment.arguments = args
            return fragment
        }
    }
}
