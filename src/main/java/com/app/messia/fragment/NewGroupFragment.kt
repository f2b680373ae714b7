/*
 * Builds a new group chat. Tapping a contact moves that user in or out of a selected-members
 * strip, and the group can get an optional square-cropped picture. Pressing next first checks the
 * name and the member list. It then asks the XMPP chat service to create a room. If that works,
 * the group is uploaded to the API as a multipart request, and group, members and conversation are
 * saved to Realm in an async transaction. Finally invites are sent and the chat screen opens. The
 * host must be HomeActivity. The crop screen reports back to that activity, and
 * onGroupImageSelected is where the chosen picture enters.
 */
package com.app.messia.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.os.ResultReceiver
import android.support.v7.widget.DividerItemDecoration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.app.messia.R
import com.app.messia.activity.BaseXmppActivity
import com.app.messia.activity.ChatActivity
import com.app.messia.activity.HomeActivity
import com.app.messia.adapter.ContactAdapter
import com.app.messia.adapter.GroupMemberListAdapter
import com.app.messia.connection.ApiService
import com.app.messia.interfaces.ContactItemClickListener
import com.app.messia.interfaces.OnGroupMemberItemClickListner
import com.app.messia.model.bean.ContactBean
import com.app.messia.model.bean.ConversationBean
import com.app.messia.model.bean.GroupBean
import com.app.messia.model.bean.UserBean
import com.app.messia.model.response.GroupDetailsResponse
import com.app.messia.util.BundleUtils
import com.app.messia.util.EnumUtils
import com.app.messia.util.ErrorUtil
import com.app.messia.util.ImageUtils
import com.app.messia.util.KeyboardUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.SnackbarUtils
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

import java.io.File

import kotlinx.android.synthetic.main.fragment_new_group.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class NewGroupFragment : BaseFragment(), ContactItemClickListener, OnGroupMemberItemClickListner,
    View.OnClickListener {
    /**
     * Holds only the latest create request, so that onDestroyView can cancel it.
     */
    private var createGroupDisposable: Disposable? = null

    companion object {
        val TAG = NewGroupFragment::class.simpleName
        fun newInstance(): NewGroupFragment {
            return NewGroupFragment()
        }
    }

    /**
     * Stays null unless onGroupImageSelected runs, and then the group is created without a
     * picture. Its path is opened as a File, so only a URI whose path names a local file is
     * uploaded.
     */
    private var mCurrentImageUri: Uri? = null

    /**
     * Built the first time createRoom reaches the upload, not when the fragment is made.
     */
    private val apiService by lazy {
        ApiService.create()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_new_group, container, false)
    }

    /**
     * Both steps need the inflated synthetic views and an attached HomeActivity, which is why they
     * run here and not in onCreateView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
        initControl()
    }

    private fun init() {
        // Starts empty and is filled only through onContactItemClick.
        rv_selected_member.adapter = GroupMemberListAdapter(activity as Context, ArrayList(), this)

        val realm = (activity as HomeActivity).realmInstance
        // Contacts without a linked user are left out, because selecting a contact looks up a
        // UserBean by id.
        val contacts = realm.where(ContactBean::class.java).isNotNull("userBean").findAll()

        rv_group.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        rv_group.adapter = ContactAdapter(activity as Context, (activity as HomeActivity).realmInstance, contacts, this, true)
    }


    private fun initControl() {
        iv_groups.setOnClickListener(this)
        iv_next.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_next -> {
                KeyboardUtils.hideKeyboard(context)
                createRoom()
            }

            R.id.iv_groups -> {
                pickImage()
            }
        }
    }


    private fun createRoom() {
        // A name of only spaces is rejected, but the untrimmed text is what gets sent to the room
        // and the API.
        if (et_group_name.text.trim().toString().isEmpty()) {
            SnackbarUtils.show(iv_next, getString(R.string.error_empty_group_name))
            return
        }
        val adapter = rv_selected_member.adapter as GroupMemberListAdapter
        val groupMember = ArrayList<Int>()
        // Collects ids from the selected strip, so picking users 5 and 9 gives [5, 9].
        for (user in adapter.userBeans) {
            groupMember.add(user.id)
        }
        if (groupMember.isEmpty()) {
            SnackbarUtils.show(iv_next, getString(R.string.error_no_member_selected_for_group_formation))
            return
        }

        /*Attempt of creating a group*/
        updateUi(false)
        val xmppChatService = (activity as HomeActivity).xmppChatService
        if (xmppChatService != null) {
            // The handler is created on the main thread, so this callback runs there and may touch
            // views directly.
            xmppChatService.createRoom(et_group_name.text.toString(), object : ResultReceiver(Handler()) {
                @SuppressLint("RestrictedApi")
                override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                    super.onReceiveResult(resultCode, resultData)

                    // A result without a status is ignored, and the screen stays in its busy
                    // state.
                    val status = resultData?.getSerializable("status") ?: return
                    if (status == EnumUtils.Status.SUCCESS) {
                        // The room id from the chat service becomes the key for the API call, the
                        // GroupBean and the ConversationBean.
                        val uniqueGroupId = BundleUtils.getBundleExtra(resultData, "group_id", "")!!

                        var imagePart: MultipartBody.Part? = null

                        if (mCurrentImageUri != null) {
                            val file = File(mCurrentImageUri!!.path)
                            // The "group_image" form field is sent only when a picture was chosen;
                            // otherwise the part is null.
                            imagePart = MultipartBody.Part.createFormData("group_image", file.getName(), RequestBody.create(MediaType.parse("image/*"), file))
                        }

                        // The member list is sent as Kotlin list text, for example "[5, 9]". The
                        // request runs on the io scheduler and its result arrives on the main
                        // thread.
                        createGroupDisposable = apiService.createGroup(PreferenceUtils.getAccessToken(context!!), RequestBody.create(MediaType.parse("text/plain"), uniqueGroupId), RequestBody.create(MediaType.parse("text/plain"), et_group_name.text.toString()), RequestBody.create(MediaType.parse("text/plain"), groupMember.toString()), imagePart)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ groupDetailsResponse: GroupDetailsResponse ->
                                onGroupCreationSuccess(groupDetailsResponse, uniqueGroupId, groupMember)
                            }, { e: Throwable ->
                                onGroupCreationFailure(e)
                            })


                    } else if (status == EnumUtils.Status.FAILURE) {
                        // The room was refused, so the buttons and progress bar are restored for
                        // another try.
                        updateUi(true)
                        SnackbarUtils.show(rl_root, getString(R.string.error_failed_to_create_group))
                    }
                }
            })
        } else {
            // Without the chat service no room can be made; the screen is given back as on a failure.
            updateUi(true)
            SnackbarUtils.show(rl_root, getString(R.string.error_failed_to_create_group))
        }
    }

    /**
     * A single switch for the busy state. Removing the click listeners stops a second tap from
     * starting another room while one is in progress.
     */
    private fun updateUi(isEnable: Boolean) {
        iv_groups.setOnClickListener(if (isEnable) this else null)
        iv_next.setOnClickListener(if (isEnable) this else null)
        main_progress_bar.visibility = if (isEnable) View.GONE else View.VISIBLE
    }

    private fun pickImage() {
        // Both the camera and storage permissions must already be granted. Otherwise they are
        // requested under RC_PERM_PICK_GROUP_IMAGE, and the answer goes to the activity, not to
        // this fragment.
        if (ContextCompat.checkSelfPermission(activity as Context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(activity as Context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ) {
            selectImage()
        } else {
            ActivityCompat.requestPermissions(
                    activity as Activity,
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    HomeActivity.RC_PERM_PICK_GROUP_IMAGE
            )
        }
    }

    fun selectImage() {
        // Fixed aspect ratio with guidelines, so the crop comes out square. It is started on the
        // activity, so the activity receives the result.
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setFixAspectRatio(true)
                .start(activity as Activity)
    }

    /**
     * Keeps the URI for the upload and previews it in the same view that opens the picker.
     */
    fun onGroupImageSelected(uri: Uri) {
        this.mCurrentImageUri = uri
        Log.i(TAG, this.mCurrentImageUri.toString())


        ImageUtils.setImage(
                imageView = iv_groups,
                imageUrl = mCurrentImageUri,
                placeHolderImage = R.drawable.ic_placeholder_curved_edges,
                errorImage = R.drawable.ic_placeholder_curved_edges
        )
    }

    override fun onContactItemClick(userId: Int) {
        Log.i(TAG, "onContactItemClick userId: $userId")

        // A contact whose user is missing from Realm is ignored. Otherwise toggling adds the user
        // if absent and removes them if present.
        val user = (activity as HomeActivity).realmInstance.where(UserBean::class.java)
                .equalTo("id", userId)
                .findFirst() ?: return
        (rv_selected_member.adapter as GroupMemberListAdapter).toggleGroupMember(user)
    }


    private fun onGroupCreationSuccess(groupDetailsResponse: GroupDetailsResponse, uniqueGroupId: String, groupMember: ArrayList<Int>) {
        /*saving group into app database*/
        Log.i(TAG, "onGroupCreationSuccess()")

        val realm = (activity as HomeActivity).realmInstance
        // The block runs on a background thread with its own Realm. That is why it uses its realm
        // parameter and not the outer instance, and why OnSuccess runs only after the commit.
        realm.executeTransactionAsync(

                Realm.Transaction { realm: Realm ->
                    val group = realm.createObject(GroupBean::class.java, uniqueGroupId)
                    group.name = groupDetailsResponse.result.name
                    group.imageUrl = groupDetailsResponse.result.imageUrl
                    group.adminId = PreferenceUtils.getId(context!!)
                    // Counts the users returned by the API plus one for the admin, so three users
                    // give 4.
                    group.membersCount = groupDetailsResponse.result.users.size + 1 //+1 is for adding admin into count


                    for (userBean in groupDetailsResponse.result.users) {
                        // Updates an existing user, or creates one with that id, so the same
                        // person is not stored twice.
                        var userFromDb = realm.where(UserBean::class.java).equalTo("id", userBean.id).findFirst()
                        if (userFromDb == null) {
                            userFromDb = realm.createObject(UserBean::class.java, userBean.id)
                        }
                        userFromDb!!.updateValues(userBean)
                        group.users.add(userFromDb)
                    }


                    //add admin id in group object
                    val admin = realm.where(UserBean::class.java).equalTo("id", PreferenceUtils.getId(context!!)).findFirst()
                    // The admin is found by the id saved in preferences. The admin is not among
                    // the API users, which is why they are added here and counted separately
                    // above.
                    group.users.add(admin) //add the admin to group members


                    // Reuses an existing conversation with this id, or creates one, and then links
                    // it to the new group.
                    var conversation = realm.where(ConversationBean::class.java).equalTo("id", uniqueGroupId).findFirst()
                    if (conversation == null) {
                        conversation = realm.createObject(ConversationBean::class.java, uniqueGroupId)
                    }
                    conversation!!.groupBean = group
                    conversation.type = EnumUtils.ChatType.GROUP.ordinal
                }, Realm.Transaction.OnSuccess {

            /***THIS RUNS ON UI THREAD**/
            updateUi(true)
            (activity as HomeActivity).resetNavItems()
            (activity as HomeActivity).showHomeFrag()

            // Invites go to the locally selected ids, not to the users in the API response.
            for (userId in groupMember) {
                (activity as BaseXmppActivity).xmppChatService?.inviteSingleToRoom(uniqueGroupId, userId, "Let's Hangout!")
            }

            // ChatActivity is told the chat type as an ordinal, along with the group id that the
            // conversation was saved under.
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra("chat_type", EnumUtils.ChatType.GROUP.ordinal)
            intent.putExtra("group_id", uniqueGroupId)
            context?.startActivity(intent)
        })
    }

    private fun onGroupCreationFailure(e: Throwable?) {
        Log.i(TAG, "onGroupCreationFailure()")
        Log.e(TAG, "Error in creating group : ${e?.message}")
        // If the fragment is no longer shown, the error is only logged and the views are left as
        // they are.
        if (isVisible) {
            updateUi(true)
            val context = context
            val view = view
            if (context != null && view != null) {
                ErrorUtil.handlerGeneralError(context, view, e)
            }
        }
    }

    /**
     * Disposing cancels an in-flight create request, and its success or failure callback will not
     * run. Done when the view goes, not on pause, so a request still finishes while the app is
     * briefly left.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        createGroupDisposable?.dispose()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy")
    }

    /**
     * Removing a member from the selected strip toggles that same user in the contact list.
     */
    override fun onCancelClicked(userId: Int?) {
        (rv_group.adapter as ContactAdapter).toggleSelection(userId)
    }

}
