/*
 * Shows one group from the local Realm store, chosen by the "group_id" intent extra, and lets the
 * user rename it, preview its banner, add members (admin only) or leave it (non-admin only).
 * onStart loads the GroupBean, or creates an empty one with that id, and attaches a change
 * listener that calls notifyChanges to redraw the screen; onStop removes the listener again.
 * Renaming and leaving call apiService through RxJava, block touches with updateUi(false) until a
 * result arrives, then save the returned group through DatabaseCreateUtils and close the screen.
 * Leaving first leaves the XMPP room through xmppChatService, and the leave API is called only
 * after that succeeds. Pending requests are disposed in onDestroy.
 */
package com.app.messia.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.AppBarLayout
import android.support.v4.os.ResultReceiver
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DividerItemDecoration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager

import com.app.messia.R
import com.app.messia.adapter.GroupDetailAdapter
import com.app.messia.custom_view.CustomEditText
import com.app.messia.fragment.UserDetailFrag
import com.app.messia.model.bean.GroupBean
import com.app.messia.model.response.GroupDetailsResponse
import com.app.messia.util.EnumUtils
import com.app.messia.util.ErrorUtil
import com.app.messia.util.ImageUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.ServerSettings
import com.app.messia.util.SnackbarUtils
import com.app.messia.util.setEditText
import com.app.messia.util.database.DatabaseCreateUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.RealmChangeListener
import io.realm.RealmObject

import kotlinx.android.synthetic.main.activity_group_detail.*

import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Receives clicks from its own views and call requests from UserDetailFrag; only makeCall does any
 * work among the dialog callbacks.
 */
class GroupDetailActivity : BaseXmppActivity(), View.OnClickListener, UserDetailFrag.OnUserDialogItemClick {
    /**
     * Opens the call screen for the chosen user, passing the id as the "user_id" extra.
     */
    override fun makeCall(userId: Int) {
        Log.i(TAG, "makeCall()")

        val intent = Intent(this@GroupDetailActivity, MessiaCallActivity::class.java)
        intent.putExtra("user_id", userId)
        startActivity(intent)
    }

    override fun clearChatHistory() {

    }

    override fun deleteUserChat() {

    }

    override fun startSecretChat() {

    }


    /**
     * Both subscriptions are kept so that onDestroy can dispose a rename or leave request that is
     * still running.
     */
    private var editGroupDisposable: Disposable? = null
    private var leaveGroupDisposable: Disposable? = null


    companion object {
        var TAG: String? = GroupDetailActivity::class.simpleName
    }

    /**
     * The managed Realm object for this group; it is null until onStart runs, and the change
     * listener replaces it on every update.
     */
    private var groupBean: GroupBean? = null

    /**
     * Every query, intent and request in this screen uses this value; a missing extra gives an
     * empty string instead of null.
     */
    fun getGroupId(): String {
        return intent.getStringExtra("group_id") ?: ""
    }

    /**
     * The layout must be set before init and initControl, because both use the synthetic view
     * properties.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_detail)
        init()
        initControl()
    }


    /**
     * Redraws the whole screen from groupBean; it is called once in onStart and again on each
     * Realm change, and does nothing while groupBean is null. A deleted or unavailable group
     * closes the screen instead.
     */
    fun notifyChanges() {

        groupBean?.let {
            if (!it.isDeleted && !it.isChatUnavailable(this)) {
                ImageUtils.setImage(iv_banner, false, false, false, false, 0,
                        "http://${ServerSettings.HOST}/messia/public/uploads/groupImage/original/" + it.imageUrl,
                        R.drawable.ic_placeholder_curved_edges,
                        R.drawable.ic_placeholder_curved_edges)
                iv_add_members.visibility = if (PreferenceUtils.getId(this@GroupDetailActivity) == it.adminId) View.VISIBLE else View.GONE
                tv_group_name.text = it.name
                // For example, a membersCount of 5 gives "5 " followed by the localized members
                // string.
                tv_members.text = String.format("%d %s", it.membersCount, getString(R.string.members))
                btn_leave_group.visibility = if (PreferenceUtils.getId(this@GroupDetailActivity) != it.adminId) View.VISIBLE else View.GONE


                // Members who left or were removed are not listed
                rv_group.adapter = GroupDetailAdapter(
                        this,
                        it.users.where()
                                .not().`in`("id", it.memebersLeft().toTypedArray())
                                .not().`in`("id", it.membersRemoved().toTypedArray())
                                .findAllAsync(),
                        getGroupId(), it.adminId)

            } else {
                finish()
            }
        }


    }

    /**
     * Uses the layout toolbar as the action bar and puts a vertical divider between member rows.
     */
    private fun init() {
        setSupportActionBar(toolbar)
        rv_group.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    /**
     * The lookup runs on every start, so the screen rebinds to the current Realm object after
     * coming back from other screens.
     */
    override fun onStart() {
        super.onStart()
        groupBean = realmInstance.where(GroupBean::class.java).equalTo("id", getGroupId()).findFirst()
        if (groupBean == null) {
            // When the group is not stored yet, an empty row is created under this id inside a
            // transaction, so there is always an object to attach the listener to.
            realmInstance.executeTransaction {
                this@GroupDetailActivity.groupBean = realmInstance.createObject(GroupBean::class.java, getGroupId())

            }
        }
        groupBean?.let {
            notifyChanges()
            // Each change to the stored group swaps in the new reference and redraws; saves from
            // other screens or services also land here.
            RealmObject.addChangeListener(it, RealmChangeListener<GroupBean> { g ->
                this@GroupDetailActivity.groupBean = g
                notifyChanges()

            })


        }

    }

    /**
     * Pairs with onStart: without this, every start/stop cycle would add one more listener to the
     * same object.
     */
    override fun onStop() {
        super.onStop()
        groupBean?.let { RealmObject.removeAllChangeListeners(it) }


    }


    private fun initControl() {
        iv_back.setOnClickListener(this)


        // Hide the group details once the app bar is fully collapsed
        appbar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {

            // isShow is true while the group details are hidden, not while they are shown.
            internal var isShow = false
            // The value -1 means the scroll range has not been read yet; it is cached on the first
            // callback.
            internal var scrollRange = -1

            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.totalScrollRange
                }
                // verticalOffset runs from 0 down to minus the scroll range; with a range of 300,
                // an offset of -300 sums to 0, so the bar is fully collapsed. The isShow check
                // means visibility is changed only once on each transition, not on every scroll
                // event.
                if (scrollRange + verticalOffset == 0) {
                    ll_group_details.visibility = View.GONE
                    isShow = true
                } else if (isShow) {
                    ll_group_details.visibility = View.VISIBLE
                    isShow = false
                }
            }
        })

        iv_add_members.setOnClickListener(this)
        iv_edit.setOnClickListener(this)
        iv_banner.setOnClickListener(this)
        btn_leave_group.setOnClickListener(this)
    }


    /**
     * Sends each click to its action by view id.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_back -> {
                finish()
            }

            R.id.iv_add_members -> {
                val intent = Intent(this, AddMemberGroupActivity::class.java)
                intent.putExtra("group_id", getGroupId())
                startActivity(intent)
            }

            // Opens the full-size group image with the group's id, name and deleted flag, so the
            // preview screen has the group context.
            R.id.iv_banner -> {

                groupBean?.let {
                    val intent = Intent(this, PhotoPreviewActivity::class.java)
                    intent.putExtra("file_url", "http://${ServerSettings.HOST}/messia/public/uploads/groupImage/original/" + it.imageUrl)
                    intent.putExtra("image_type", EnumUtils.ImageType.GROUP.ordinal)
                    intent.putExtra("group_id", getGroupId())
                    intent.putExtra("group_name", it.name)
                    intent.putExtra("is_deleted", it.isDeleted)
                    startActivity(intent)
                }


            }

            R.id.btn_leave_group -> {
                // The custom dialog theme is applied only on Lollipop and newer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AlertDialog.Builder(this, R.style.AlertDialogTheme)
                } else {
                    AlertDialog.Builder(this)
                }.setTitle(R.string.leave_group)
                        .setMessage(getString(R.string.ques_want_to_leave_group))
                        .setPositiveButton(android.R.string.yes) { _, _ ->

                            updateUi(false)
                            // The XMPP room is left first. The leave-group API call is made only
                            // after the chat service reports SUCCESS; without a bound service the
                            // screen is given back at once.
                            xmppChatService?.leaveRoom(getGroupId(), object : ResultReceiver(Handler()) {
                                @SuppressLint("RestrictedApi")
                                override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                                    super.onReceiveResult(resultCode, resultData)

                                    val status = resultData?.getSerializable("status")

                                    when (status) {
                                        EnumUtils.Status.SUCCESS -> {
                                            // The request runs on the io scheduler and reports
                                            // back on the main thread; the disposable is kept for
                                            // onDestroy.
                                            leaveGroupDisposable = apiService.leaveGroup(PreferenceUtils.getAccessToken(this@GroupDetailActivity), getGroupId())
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe({
                                                        this@GroupDetailActivity.onLeaveGroupSuccess(it)
                                                    }, {
                                                        this@GroupDetailActivity.onLeaveGroupFailure(it)
                                                    })


                                        }

                                        // The room could not be left, so touches are enabled again
                                        // and the user is asked to retry without any API call.
                                        EnumUtils.Status.FAILURE -> {
                                            updateUi(true)
                                            SnackbarUtils.show(findViewById(android.R.id.content),
                                                    this@GroupDetailActivity.getString(R.string.error_something_went_wrong_please_retry))
                                        }
                                    }

                                }
                            }) ?: updateUi(true)

                        }
                        .setNegativeButton(android.R.string.no, { _, _ -> }).show()
            }

            // A deleted group cannot be renamed; the user gets a snackbar instead of the dialog.
            R.id.iv_edit -> {
                groupBean?.let {
                    if (it.isDeleted) {
                        SnackbarUtils.show(cl_root,
                                getString(R.string.group_unavailable))
                    } else {
                        showEditGroupNameDialog()
                    }

                }

            }
        }
    }

    /**
     * The dialog opens with the current name, or an empty field if no group is loaded. A name that
     * is empty after trimming is rejected before any request; otherwise the group id and trimmed
     * name are sent as text/plain parts.
     */
    private fun showEditGroupNameDialog() {

        val builder: AlertDialog.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlertDialog.Builder(this, R.style.AlertDialogTheme)
        } else {
            AlertDialog.Builder(this)
        }


        val edittext: CustomEditText = LayoutInflater.from(this).inflate(R.layout.dialog_item_edit_group_name, null) as CustomEditText
        val name = groupBean?.name ?: ""
        edittext.setText(name)


        builder.setTitle(R.string.group_name).setEditText(edittext).setPositiveButton(android.R.string.yes) { _, _ ->
            if (edittext.text.toString().trim().isEmpty()) {
                SnackbarUtils.show(findViewById(android.R.id.content), getString(R.string.error_empty_group_name))
                // Returning here leaves touches enabled, because updateUi(false) has not been
                // called yet.
                return@setPositiveButton
            }
            updateUi(false)

            editGroupDisposable = apiService.editGroup(PreferenceUtils.getAccessToken(this),
                    RequestBody.create(MediaType.parse("text/plain"), getGroupId()),
                    RequestBody.create(MediaType.parse("text/plain"), edittext.text.toString().trim()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({

                        updateUi(true)
                        it?.let {
                            // The response's id is replaced with this screen's group id before
                            // saving, so the save updates the record this screen queries.
                            it.result.id = getGroupId()
                            it?.run {
                                DatabaseCreateUtils.saveGroup(it.result)
                            }

                        }
                        // The screen closes only after a successful rename; on error it stays
                        // open.
                        finish()
                    }, {
                        updateUi(true)
                        ErrorUtil.handlerGeneralError(this@GroupDetailActivity, cl_root, it)
                    })

        }.setNegativeButton(android.R.string.no, { _, _ -> }).show()
    }


    /**
     * false shows the progress bar and makes the window ignore touches, and true reverses both;
     * every path after a false call must end with true, or the screen stays blocked.
     */
    fun updateUi(isEnable: Boolean) {

        main_progress_bar.visibility = if (isEnable) View.GONE else View.VISIBLE
        if (isEnable) window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) else window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }


    /**
     * Saves the group returned by the server under this screen's id, as in the rename flow, then
     * closes the screen.
     */
    fun onLeaveGroupSuccess(groupDetailsResponse: GroupDetailsResponse) {
        updateUi(true)
        groupDetailsResponse.result.id = getGroupId()
        DatabaseCreateUtils.saveGroup(groupDetailsResponse.result)
        finish()

    }

    /**
     * Enables touches again and leaves error display to ErrorUtil, shown on the content view.
     */
    fun onLeaveGroupFailure(throwable: Throwable) {
        updateUi(true)
        ErrorUtil.handlerGeneralError(this@GroupDetailActivity, findViewById(android.R.id.content), throwable)
    }

    /**
     * Disposing before super.onDestroy stops late results from updating views or finishing an
     * activity that is already destroyed.
     */
    override fun onDestroy() {
        editGroupDisposable?.dispose()
        leaveGroupDisposable?.dispose()
        super.onDestroy()
    }


}
