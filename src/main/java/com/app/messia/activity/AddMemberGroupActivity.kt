/*
 * Lets the user pick contacts and add them to an existing group chat. Contacts that have a linked
 * user fill one list, and tapping one toggles that user in a second list of selected members;
 * cancelling from the selected list toggles the contact's selection back. Confirming first sends
 * XMPP room invites, and the REST call with the same ids runs only when the invite result reports
 * SUCCESS. On success the returned group is stored locally under this screen's group id and the
 * activity closes. The progress bar and touch blocking cover the whole request.
 */
package com.app.messia.activity

import android.annotation.SuppressLint
import android.databinding.DataBindingUtil
import android.os.Bundle
import android.os.Handler
import android.support.v4.os.ResultReceiver
import android.support.v7.widget.DividerItemDecoration
import android.util.Log
import android.view.View
import android.view.WindowManager
import com.app.messia.R
import com.app.messia.adapter.ContactAdapter
import com.app.messia.adapter.GroupMemberListAdapter
import com.app.messia.databinding.ActivityAddMemberBinding
import com.app.messia.interfaces.ContactItemClickListener
import com.app.messia.interfaces.OnGroupMemberItemClickListner
import com.app.messia.model.bean.ContactBean
import com.app.messia.model.bean.UserBean
import com.app.messia.model.response.GroupDetailsResponse
import com.app.messia.util.ErrorUtil
import com.app.messia.util.EnumUtils
import com.app.messia.util.KeyboardUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.SnackbarUtils
import com.app.messia.util.database.DatabaseCreateUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_add_member.*

class AddMemberGroupActivity : BaseXmppActivity(), ContactItemClickListener, OnGroupMemberItemClickListner, View.OnClickListener {

    companion object {
        val TAG = AddMemberGroupActivity::class.simpleName
    }

    private lateinit var binding: ActivityAddMemberBinding

    // Read from the intent on every access, giving an empty string when the extra is absent.
    internal val groupId: String
        get() = intent.getStringExtra("group_id") ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView<ActivityAddMemberBinding>(this, R.layout.activity_add_member)

        init()
        initControl()
    }

    private fun init() {
        // Starts with no members; addMembers and onContactItemClick cast this adapter to
        // GroupMemberListAdapter, so its type must stay the same.
        rv_selected_member.adapter = GroupMemberListAdapter(this, ArrayList(), this)

        // Only contacts with a linked userBean are listed, so that a tap can resolve a UserBean by
        // id.
        val contacts = realmInstance.where(ContactBean::class.java)
                .isNotNull("userBean")
                .findAll()

        rv_group.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        rv_group.adapter = ContactAdapter(this, realmInstance, contacts, this, true)
    }

    private fun initControl() {
        iv_back.setOnClickListener(this)
        fab_tick.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.fab_tick -> {
                KeyboardUtils.hideKeyboard(this)
                addMembers()
            }

            R.id.iv_back -> onBackPressed()

            else -> {
            }
        }
    }

    private fun addMembers() {
        val adapter = rv_selected_member.adapter as GroupMemberListAdapter
        val ids = adapter.userBeans.map { it.id }


        // With nothing selected, a snackbar is shown and no request is sent.
        if (ids.isEmpty()) {
            SnackbarUtils.show(findViewById(android.R.id.content), getString(R.string.error_no_member_selected_for_group_formation))
            return
        }


        // Blocks input before the asynchronous work starts; each path that ends it, including
        // success, failure and a null service, calls updateUi(true) again.
        updateUi(false)

        val xmppChatService = xmppChatService

        // If the safe call yields null, for example when no chat service is bound, the elvis
        // branch only re-enables the UI and shows no message.
        xmppChatService?.inviteMultipleToRoom(groupId,
                ids, "Let's Hangout!", object : ResultReceiver(Handler()) {
            @SuppressLint("RestrictedApi")
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                super.onReceiveResult(resultCode, resultData)
                // A missing bundle or any status other than SUCCESS counts as a failure.
                val status = resultData?.getSerializable("status")

                if (status == EnumUtils.Status.SUCCESS) {
                    // The ids go as a Kotlin list string, so selecting users 3 and 7 sends "[3,
                    // 7]".
                    apiService.addMemebersToGroup(PreferenceUtils.getAccessToken(this@AddMemberGroupActivity),
                            groupId, ids.toString())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ response -> onAddMemberSuccess(response) },
                                    { throwable -> onAddMemberFailure(throwable) })

                } else {
                    updateUi(true)
                    SnackbarUtils.show(findViewById(android.R.id.content), getString(R.string.error_something_went_wrong_please_retry))
                }
            }
        }) ?: updateUi(true)
    }

    private fun updateUi(isEnable: Boolean) {
        // true means idle: the progress bar is hidden and touches are allowed again.
        main_progress_bar.visibility = if (isEnable) View.GONE else View.VISIBLE

        // Block touches on the window while the request is in progress
        if (isEnable) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        } else {
            // Passing the flag as both value and mask sets only FLAG_NOT_TOUCHABLE and leaves the
            // other window flags as they were.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    internal fun onAddMemberSuccess(groupDetailsResponse: GroupDetailsResponse) {
        updateUi(true)

        // Sets the group id on the response before saving it, so the local record is stored under
        // the group this screen was opened for.
        groupDetailsResponse.result.id = groupId

        DatabaseCreateUtils.saveGroup(groupDetailsResponse.result)

        // Closes only after the save call returns.
        finish()
    }

    internal fun onAddMemberFailure(throwable: Throwable) {
        updateUi(true)
        ErrorUtil.handlerGeneralError(this@AddMemberGroupActivity, findViewById(android.R.id.content), throwable)
    }

    override fun onContactItemClick(userId: Int) {
        Log.i(TAG, "onContactItemClick userId: $userId")
        // If no stored user has this id, the tap is ignored.
        val userBean = realmInstance.where(UserBean::class.java)
                .equalTo("id", userId)
                .findFirst()

        userBean?.let {
            val adapter = rv_selected_member.adapter as GroupMemberListAdapter
            adapter.toggleGroupMember(userBean)
        }
    }

    // Passes the id, which may be null, unchanged to the contact adapter so that its selection
    // state matches the member list.
    override fun onCancelClicked(userId: Int?) {
        val adapter = rv_group.adapter as ContactAdapter
        adapter.toggleSelection(userId)
    }
}
