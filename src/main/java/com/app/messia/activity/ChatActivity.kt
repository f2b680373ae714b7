/*
 * Shows one conversation, chosen by the launching intent's "chat_type" extra: an individual chat
 * or a secret chat with one other user, or a group chat. A Realm query of the conversation's
 * MessageBean rows feeds the ChatAdapter, and the change listeners and Rx subscriptions on it
 * scroll the list, play send and receive sounds, mark received messages seen and notify about new
 * messages that belong to other conversations. Each outgoing message (text, location, audio,
 * document, image, video, contact, timer info) is built as a PENDING MessageBean and saved through
 * DatabaseCreateUtils. It is then either sent over the XMPP chat service or, when a file goes with
 * it, handed to UploadIntentService. init() and onStart() set up the listeners and subscriptions,
 * and onNewIntent, onStop and onDestroy release them.
 */
package com.app.messia.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.ContactsContract
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.app.messia.R
import com.app.messia.SoundPoolManager
import com.app.messia.adapter.ChatAdapter
import com.app.messia.adapter.SelfDestructTimerAdapter
import com.app.messia.fragment.ImageVideoPickerDialogFragment
import com.app.messia.fragment.SelfDestructTimerFrag
import com.app.messia.fragment.UserDetailFrag
import com.app.messia.interfaces.OnAttachmentItemClickListener
import com.app.messia.interfaces.OnImageVideoItemSelection
import com.app.messia.model.bean.ContactBean
import com.app.messia.model.bean.ConversationBean
import com.app.messia.model.bean.GroupBean
import com.app.messia.model.bean.MessageBean
import com.app.messia.model.bean.PresenceBean
import com.app.messia.model.bean.UserBean
import com.app.messia.model.response.BaseResponse
import com.app.messia.service.DownloadIntentService
import com.app.messia.service.FetchGroupDetailsIntentService
import com.app.messia.service.FetchUserDetailsIntentService
import com.app.messia.service.UploadIntentService
import com.app.messia.util.BundleUtils
import com.app.messia.util.DateUtils
import com.app.messia.util.DialogUtils
import com.app.messia.util.EnumUtils
import com.app.messia.util.ErrorUtil
import com.app.messia.util.FileUtil
import com.app.messia.util.FormatUtils
import com.app.messia.util.ImageUtils
import com.app.messia.util.KeyboardUtils
import com.app.messia.util.NotificationUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.ServerSettings
import com.app.messia.util.SnackbarUtils
import com.app.messia.util.ToastUtils
import com.app.messia.util.Utils
import com.app.messia.util.XmppUtils
import com.app.messia.util.copyInputStreamToFile
import com.app.messia.util.getMimeType
import com.app.messia.util.getSecretId
import com.app.messia.util.toMimeTypeString
import com.app.messia.util.database.DatabaseCreateUtils
import com.app.messia.util.database.DatabaseReadUtils
import com.app.messia.util.database.DatabaseUpdateUtils
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.places.ui.PlacePicker
import com.yovenny.videocompress.MediaController

import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmObject
import io.realm.RealmResults

import java.io.File
import java.util.Locale

import kotlin.io.use

import kotlinx.android.synthetic.main.activity_chat.*

import org.jivesoftware.smack.packet.Message
import org.jxmpp.jid.impl.JidCreate

/**
 * The activity is its own listener for the user-detail dialog, the attachment dialog, the
 * image/video picker fragment, the self-destruct timer list, app preference changes and toolbar
 * menu clicks. Those components call back into the overridden methods below, so the pick, timer
 * and call flows all start from outside this class and come back in through these interfaces.
 */
class ChatActivity : BaseXmppActivity(), View.OnClickListener,
    UserDetailFrag.OnUserDialogItemClick, OnAttachmentItemClickListener, OnImageVideoItemSelection, SelfDestructTimerAdapter.OnTimerSelection, SharedPreferences.OnSharedPreferenceChangeListener, Toolbar.OnMenuItemClickListener
{

    // Request codes are shared by the picker and permission flows below; the dispatch in
    // onActivityResult and onRequestPermissionsResult depends on each value being distinct within
    // its group.
    companion object
    {
        // RC_PICK_* codes are passed to startActivityForResult and matched in onActivityResult to
        // decide which process* method handles the returned data.
        const val RC_PICK_DOCUMENT: Int = 1001
        const val RC_PICK_CONTACT: Int = 1002
        const val RC_PICK_AUDIO: Int = 1003
        const val RC_PICK_LOCATION: Int = 1004
        const val RC_PICK_IMAGE_FROM_CAMERA = 1005
        const val RC_PICK_IMAGE_FROM_GALLARY = 1006
        const val RC_PICK_VIDEO_FROM_CAMERA = 1007
        const val RC_PICK_VIDEO_FROM_GALLARY = 1008

        // RC_PERM_* codes are passed to ActivityCompat.requestPermissions and matched in
        // onRequestPermissionsResult, which then repeats the step the permission was blocking,
        // such as showing the picker dialog or firing a picker intent.
        const val RC_PERM_PICK_FROM_CAMERA = 101
        const val RC_PERM_PICK_FROM_GALLARY = 102
        const val RC_PERM_PICK_AUDIO = 103
        const val RC_PERM_PICK_DOCUMENT = 104
        const val RC_PERM_PICK_CONTACT = 105

        // Used as the log tag everywhere in the activity and its inner tasks, and also passed to
        // BundleUtils.printIntentData in onNewIntent.
        var TAG: String? = ChatActivity::class.simpleName
    }

    // Holds the running delete-group API call; a new request disposes the previous one first, and
    // onDestroy disposes it so the result is not delivered to a finished activity.
    internal var deleteGroupDisposable: Disposable? = null
    // Assigned in onCreateOptionsMenu along with menuItemCall and menuItemSelfDestructTimer;
    // updateUi writes to all three, so it can only run after the menu has been created, or the
    // lateinit access throws.
    private lateinit var menuItemDeleteGroup: MenuItem
    // Kept so onDestroy can cancel a contact lookup that is still running.
    private var fetchContactTask: FetchContactTask? = null
    // Subscription over every MessageBean in Realm, used only for notifications about messages
    // outside the open conversation; set only when notifications are enabled in preferences.
    private var allMessagesDisposable: Disposable? = null
    // Subscription over allChatTypeMessages that plays the in and out sounds; set only when sound
    // is enabled in preferences.
    private var allChatTypeMessagesDisposable: Disposable? = null
    // Set by pickFromCamera() or pickFromGallery() before the picker dialog is shown, then read by
    // pickImage() and pickVideo() to choose between a capture intent and a gallery intent.
    private var pickFromCamera = true
    // Target file for ACTION_IMAGE_CAPTURE; onActivityResult reads it instead of the result
    // intent, so it is kept across instance-state saves.
    private var outputCameraFile: File? = null
    // Messages of the open conversation. The adapter, the smooth-scroll listener, the sound
    // subscription and the secret-chat empty placeholder all observe this same RealmResults; it
    // stays null when chat_type matches no known type.
    private var allChatTypeMessages: RealmResults<MessageBean>? = null
    // Managed GroupBean of the open group; kept so its change listener can be removed in
    // onNewIntent and onDestroy, and read by the menu and click handlers.
    private var groupBean: GroupBean? = null
    // Managed PresenceBean of the other user; its change listener keeps the toolbar subtitle and
    // message bar in step with presence, and is removed in onNewIntent and onDestroy.
    private var presenceBean: PresenceBean? = null
    private var otherUserId = -1
    private var secretChat = false
    // Received messages of the conversation, queried in onStart; its change listener is removed in
    // onStop, so it only acts while the screen is started.
    private var recievedMessages: RealmResults<MessageBean>? = null
    private var chatType: Int = -1
    private var groupId: String = ""
    // Assigned in onCreateOptionsMenu; made visible for individual and secret chats and enabled or
    // disabled by updateUi.
    private lateinit var menuItemCall: MenuItem
    private lateinit var menuItemSelfDestructTimer: MenuItem
    // The same ChatRecyclerListener reference is registered on rv_chat by each of the three chat
    // set-up methods.
    private val chatRecyclerListener = ChatRecyclerListener

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // The camera app may run while this activity is destroyed and recreated, so the capture
        // target saved in onSaveInstanceState is restored here before any result can arrive in
        // onActivityResult.
        outputCameraFile = savedInstanceState?.getSerializable("output_camera_file") as File?
        setContentView(R.layout.activity_chat)

        // init() builds the conversation state from the intent, and initControl() only attaches
        // click listeners, so the order matters only in that views must exist after
        // setContentView.
        init()
        initControl()
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        // File is Serializable, which lets the camera target path survive recreation under the
        // same key that onCreate reads.
        outState.putSerializable("output_camera_file", outputCameraFile)
    }

    // Runs when a new intent reaches this live activity, so the screen switches to another
    // conversation without being recreated.
    override fun onNewIntent(intent: Intent)
    {
        super.onNewIntent(intent)
        Log.i(TAG, "onNewIntent()")
        BundleUtils.printIntentData(TAG, intent)
        // init() sets up the new conversation's subscriptions and listeners; the previous ones end here
        allMessagesDisposable?.dispose()
        allChatTypeMessagesDisposable?.dispose()
        allChatTypeMessages?.removeAllChangeListeners()
        presenceBean?.let { RealmObject.removeAllChangeListeners(it) }
        groupBean?.let { RealmObject.removeAllChangeListeners(it) }
        // setIntent must come before init() because getChatType, getOtherUserId and getGroupId
        // read the current intent on every call; without it init() would rebuild the old
        // conversation.
        setIntent(intent)
        init()
    }

    // Sets up the toolbar, the list and the conversation. Every step below reads the chat type
    // from the intent, so an intent whose chat_type matches no ChatType ordinal leaves the list
    // without an adapter.
    private fun init()
    {
        setSupportActionBar(toolbar)
        if (supportActionBar != null)
        {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null)
        {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_back_white)
        toolbar.setOnMenuItemClickListener(this)
        // The list's size does not depend on its content, which lets RecyclerView skip
        // re-measuring itself when messages are added or changed.
        rv_chat.setHasFixedSize(true)
        val animator = rv_chat.itemAnimator
        // Change animations are turned off so a row updated in place, for example when a message's
        // state changes, is redrawn without a cross-fade.
        if (animator is SimpleItemAnimator)
        {
            animator.supportsChangeAnimations = false
        }
        // Hidden by default; only setUpSecretUserChat shows it, and only while the secret
        // conversation has no messages.
        iv_secret_chat_no_message_container.visibility = View.GONE
        // Must run first: setUpSoundInSoundOut, setUpSmoothScroll and the chat set-up methods all
        // read allChatTypeMessages, and each treats null as nothing to observe.
        initAllChatTypeMessages()
        downloadFiles()
        fetchDetails()
        // The notification and sound preferences are read only here, so a change to them takes
        // effect the next time init() runs.
        if (PreferenceUtils.isNotificationEnabled(this))
        {
            setUpPushForOtherIncomingMessages()
        }
        if (PreferenceUtils.isSoundEnabled(this))
        {
            setUpSoundInSoundOut()
        }
        setUpSmoothScroll()
        // Only the three known ordinals start a conversation; the default of -1 from getChatType
        // matches none, because enum ordinals start at 0.
        val chatType: Int = getChatType()
        when
        {
            chatType == EnumUtils.ChatType.INDIVIDUAL.ordinal -> initIndividualChat()
            chatType == EnumUtils.ChatType.SECRET.ordinal -> initSecretChat()
            chatType == EnumUtils.ChatType.GROUP.ordinal -> initGroupChat()
        }
    }

    // Watches every message in Realm and raises a notification for the newest one when it comes
    // from a conversation other than the one on screen.
    private fun setUpPushForOtherIncomingMessages()
    {
        // findAllAsync loads on a background thread; the flowable emits on every change to any
        // MessageBean, and the isLoaded filter drops the emission that comes before the first load
        // finishes.
        allMessagesDisposable = realmInstance.where(MessageBean::class.java)
            .findAllAsync()
            .asFlowable()
            .filter { it.isLoaded }
            .subscribe(Consumer<RealmResults<MessageBean>> {
                // Only the last element of the unsorted results is looked at on each emission, so
                // a change that adds several messages at once can notify at most one of them.
                val message: MessageBean? = it.lastOrNull()
                // A message is notified only if it is incoming, not yet notified and not yet seen.
                // Example: with an individual chat open with user 7, an incoming individual
                // message from user 7 is skipped below, while one from user 9 is notified.
                if (message?.isIncoming(this) == true && !message.isNotified && !message.isSeen)
                {
                    Log.d(TAG, "${message.stanzaId} ${message.content}")

                    when
                    {
                        getChatType() == EnumUtils.ChatType.INDIVIDUAL.ordinal -> {
                            when
                            {
                                message.chatType == EnumUtils.ChatType.INDIVIDUAL -> {
                                    // A separate default Realm instance is opened for the UserBean
                                    // lookup and closed by use() when the block ends, so the user
                                    // object is only used inside the notification call.
                                    Realm.getDefaultInstance().use {
                                        // Messages of the open conversation need no notification
                                        if (getOtherUserId() != message.otherUserId(this))
                                            NotificationUtils.sendChatNotification(
                                                this,
                                                it.where(UserBean::class.java).equalTo(
                                                    "id",
                                                    message.otherUserId(this)
                                                ).findFirst(),
                                                message
                                            )
                                    }
                                }
                                // Secret messages are notified even when they come from the same
                                // user as the open individual chat, because the individual
                                // conversation on screen does not show them.
                                message.chatType == EnumUtils.ChatType.SECRET -> {
                                    Realm.getDefaultInstance().use {
                                        NotificationUtils.sendChatNotification(
                                            this,
                                            it.where(UserBean::class.java).equalTo(
                                                "id",
                                                message.otherUserId(this)
                                            ).findFirst(),
                                            message
                                        )
                                    }
                                }
                                // Group messages are always notified while an individual or secret
                                // chat is open.
                                message.chatType == EnumUtils.ChatType.GROUP -> {
                                    NotificationUtils.sendGroupNotification(this, message)
                                }
                            }
                        }
                        // Mirror of the individual branch: here individual messages are always
                        // notified, and secret ones only when they come from a user other than the
                        // one on screen.
                        getChatType() == EnumUtils.ChatType.SECRET.ordinal -> {
                            when
                            {
                                message.chatType == EnumUtils.ChatType.INDIVIDUAL -> {
                                    Realm.getDefaultInstance().use {
                                        NotificationUtils.sendChatNotification(
                                            this,
                                            it.where(UserBean::class.java).equalTo(
                                                "id",
                                                message.otherUserId(this)
                                            ).findFirst(),
                                            message
                                        )
                                    }
                                }
                                message.chatType == EnumUtils.ChatType.SECRET -> {
                                    Realm.getDefaultInstance().use {
                                        if (getOtherUserId() != message.otherUserId(this))
                                            NotificationUtils.sendChatNotification(
                                                this,
                                                it.where(UserBean::class.java).equalTo(
                                                    "id",
                                                    message.otherUserId(this)
                                                ).findFirst(),
                                                message
                                            )
                                    }
                                }
                                message.chatType == EnumUtils.ChatType.GROUP -> {
                                    NotificationUtils.sendGroupNotification(this, message)
                                }
                            }
                        }
                        // With a group open, individual and secret messages are always notified,
                        // and group messages only when they do not come from the open group.
                        getChatType() == EnumUtils.ChatType.GROUP.ordinal -> {
                            when
                            {
                                message.chatType == EnumUtils.ChatType.INDIVIDUAL -> {
                                    Realm.getDefaultInstance().use {
                                        NotificationUtils.sendChatNotification(
                                            this,
                                            it.where(UserBean::class.java).equalTo(
                                                "id",
                                                message.otherUserId(this)
                                            ).findFirst(),
                                            message
                                        )
                                    }
                                }
                                message.chatType == EnumUtils.ChatType.SECRET -> {
                                    Realm.getDefaultInstance().use {
                                        NotificationUtils.sendChatNotification(
                                            this,
                                            it.where(UserBean::class.java).equalTo(
                                                "id",
                                                message.otherUserId(this)
                                            ).findFirst(),
                                            message
                                        )
                                    }
                                }
                                message.chatType == EnumUtils.ChatType.GROUP -> {
                                    // The open group is matched by a substring test of its id
                                    // against the sender JID.
                                    if (!message.fromJid.contains(getGroupId()))
                                        NotificationUtils.sendGroupNotification(this, message)
                                }
                            }
                        }
                    }
                }
            }, Consumer<Throwable> { it.printStackTrace() })
    }

    // Scrolls the list to the end whenever the conversation's results change and the newest
    // message is either one just received or one of our own that is still pending.
    private fun setUpSmoothScroll()
    {
        if (allChatTypeMessages != null)
        {
            allChatTypeMessages!!.addChangeListener(RealmChangeListener<RealmResults<MessageBean>> { results ->
                val newMessages: RealmResults<MessageBean>? = if (results.isEmpty()) null else results
                if (newMessages != null)
                {
                    val lastItem = newMessages.last()
                    when
                    {
                        // An incoming message in DELIVERED state is treated as newly received;
                        // older incoming messages that were already seen do not cause a scroll.
                        lastItem?.isIncoming(this) == true && lastItem.messageState == EnumUtils.MessageState.DELIVERED.ordinal -> rv_chat.smoothScrollToPosition(
                            rv_chat.adapter?.itemCount ?: 0
                        )
                        // PENDING is the state every outgoing message is created with in this
                        // class, so sending anything scrolls to the bottom.
                        lastItem?.messageState == EnumUtils.MessageState.PENDING.ordinal -> rv_chat.smoothScrollToPosition(
                            rv_chat.adapter?.itemCount ?: 0
                        )
                    }
                }
            })
        }
    }

    // Picks the query for the open conversation: between our own id and the other user for
    // individual and secret chats, or by group id for groups. It leaves allChatTypeMessages
    // untouched for any other chat type.
    private fun initAllChatTypeMessages()
    {
        when
        {
            // The third argument is false here and true in the secret branch, which keeps the two
            // conversations with the same user apart.
            getChatType() == EnumUtils.ChatType.INDIVIDUAL.ordinal -> allChatTypeMessages =
                    DatabaseReadUtils.getAllMessages(
                        PreferenceUtils.getId(this),
                        getOtherUserId(),
                        false
                    )
            getChatType() == EnumUtils.ChatType.SECRET.ordinal -> allChatTypeMessages =
                    DatabaseReadUtils.getAllMessages(
                        PreferenceUtils.getId(this),
                        getOtherUserId(),
                        true
                    )
            getChatType() == EnumUtils.ChatType.GROUP.ordinal -> allChatTypeMessages =
                    DatabaseReadUtils.getAllMessages(
                        PreferenceUtils.getId(this),
                        getGroupId()
                    )
        }
    }

    // Plays a sound once per message. The flag written through updateMessageSoundStatus causes
    // another emission, but isSoundPlayed is then true, so the same message is not played twice.
    private fun setUpSoundInSoundOut()
    {
        allChatTypeMessagesDisposable = allChatTypeMessages
            ?.asFlowable()
            ?.filter { it.isLoaded }
            ?.subscribe(Consumer<RealmResults<MessageBean>> {
                val message = it.lastOrNull()
                // Only the newest message is looked at, and only while its sound has not been
                // recorded as played.
                if (message?.isSoundPlayed == false)
                {
                    val stanzaId = message.stanzaId
                    when
                    {
                        // This branch is checked first, so an incoming DELIVERED message always
                        // plays the in sound whatever the chat type.
                        message.isIncoming(this) && message.messageState == EnumUtils.MessageState.DELIVERED.ordinal -> {
                            SoundPoolManager.getInstance(this).playMessageSoundIn()
                            DatabaseUpdateUtils.updateMessageSoundStatus(stanzaId, true)
                        }
                        // For individual and secret chats the out sound waits for the SEND state;
                        // a message still PENDING plays nothing and is looked at again on the next
                        // change.
                        getChatType() == EnumUtils.ChatType.SECRET.ordinal || getChatType() == EnumUtils.ChatType.INDIVIDUAL.ordinal -> {
                            if (message.messageState == EnumUtils.MessageState.SEND.ordinal)
                            {
                                SoundPoolManager.getInstance(this).playMessageSoundOut()
                                DatabaseUpdateUtils.updateMessageSoundStatus(stanzaId, true)
                            }
                        }
                        // For groups the out sound plays on DELIVERED instead; incoming DELIVERED
                        // messages were already taken by the first branch, so this is reached for
                        // our own messages.
                        getChatType() == EnumUtils.ChatType.GROUP.ordinal -> {
                            if (message.messageState == EnumUtils.MessageState.DELIVERED.ordinal)
                            {
                                SoundPoolManager.getInstance(this).playMessageSoundOut()
                                DatabaseUpdateUtils.updateMessageSoundStatus(stanzaId, true)
                            }
                        }
                    }
                }
            }, Consumer<Throwable> { it.printStackTrace() })
    }

    // Starts a background refresh of the other user's or the group's details; for groups, the
    // GroupBean change listener from initGroupChat applies the new details when they reach Realm.
    private fun fetchDetails()
    {
        when
        {
            getChatType() == EnumUtils.ChatType.INDIVIDUAL.ordinal -> FetchUserDetailsIntentService.fetchUserDetails(
                this,
                getOtherUserId()
            )
            getChatType() == EnumUtils.ChatType.SECRET.ordinal -> FetchUserDetailsIntentService.fetchUserDetails(
                this,
                getOtherUserId()
            )
            getChatType() == EnumUtils.ChatType.GROUP.ordinal -> fetchGroupDetails(getGroupId())
        }
    }

    // The message bar is shown at once for an individual chat, unlike the secret and group chats,
    // which start with it hidden until their state allows sending.
    private fun initIndividualChat()
    {
        tv_chat_unavailable_msg.visibility = View.GONE
        ll_msg_bar.visibility = View.VISIBLE
        // The async transaction runs on a background Realm, so it must use the transaction's realm
        // `it` and not realmInstance; the conversation row is keyed by the other user's id as a
        // string.
        realmInstance.executeTransactionAsync(Realm.Transaction {
            var existingConversation =
                it.where(ConversationBean::class.java).equalTo("id", getOtherUserId().toString())
                    .findFirst()
            if (existingConversation == null)
            {
                existingConversation =
                it.createObject(
                    ConversationBean::class.java,
                    getOtherUserId().toString()
                )
            }
            // Type and user are written on every open, so an existing row is brought up to date as
            // well as a new one.
            existingConversation.type = EnumUtils.ChatType.INDIVIDUAL.ordinal
            existingConversation.userBean = it.where(UserBean::class.java)
                    .equalTo("id", getOtherUserId()).findFirst()
        })
        // Marks the received messages of this chat as seen as soon as it opens; the false flag
        // from getSecretChat keeps it to the non-secret conversation.
        DatabaseUpdateUtils.updateAllReceivedDeliveredMessageSeen(
            getOtherUserId(),
            getSecretChat()
        )
        // Header first, then the adapter, then presence, which may show the message bar again and
        // update the subtitle.
        initUserHeader()
        setUpUserChat()
        setUpUserPresence()
    }

    private fun setUpUserChat()
    {
        rv_chat.adapter = ChatAdapter(this, allChatTypeMessages, true)
        // The same recycler listener is used for all chat types.
        rv_chat.setRecyclerListener(chatRecyclerListener)
    }

    // Secret chats add an empty-state placeholder that follows the message results, then use the
    // same adapter set-up as the other chats.
    private fun setUpSecretUserChat()
    {
        // Sets the placeholder for the current results before the listener starts reporting
        // changes.
        updateSecretChatView(allChatTypeMessages!!)
        if (allChatTypeMessages != null)
            allChatTypeMessages!!.addChangeListener(RealmChangeListener<RealmResults<MessageBean>> { secretMessages ->
                updateSecretChatView(secretMessages)
            })
        rv_chat.adapter = ChatAdapter(this, allChatTypeMessages, true)
        rv_chat.setRecyclerListener(chatRecyclerListener)
    }

    // Shows the placeholder only while there are no messages, and hides it again as soon as one
    // arrives.
    private fun updateSecretChatView(secretMessages: RealmResults<MessageBean>)
    {
        if (secretMessages.isEmpty())
            iv_secret_chat_no_message_container.visibility = View.VISIBLE
        else iv_secret_chat_no_message_container.visibility = View.GONE
    }

    // Fills the title and avatar from the stored UserBean, if one exists yet, and then shows or
    // hides the self-destruct timer.
    private fun initUserHeader()
    {
        // This is a one-time read with no change listener, so details fetched later by
        // fetchDetails only show up the next time the header is built.
        val user = realmInstance.where(UserBean::class.java).equalTo(
            "id",
            getOtherUserId()
        ).findFirst()
        if (user != null)
        {
            tv_toolbar_title.text = user.fullName
            // The avatar URL is the server's small profile-photo folder followed by the user's
            // profile_image file name.
            var imageUrl: String = "http://${ServerSettings.HOST}/messia/public/uploads/profilePhoto/small/"
            imageUrl += user.profile_image
            ImageUtils.setImage(
                iv_user,
                false,
                false,
                true,
                false,
                0,
                imageUrl,
                R.drawable.ic_placeholder_curved_edges,
                R.drawable.ic_placeholder_curved_edges
            )
        }
        // Runs for both individual and secret chats; displaySelfDestructTimer itself keeps the
        // label hidden unless the chat is secret.
        displaySelfDestructTimer()
    }

    // Finds or creates the other user's PresenceBean, then keeps the toolbar subtitle in step with
    // it.
    private fun setUpUserPresence()
    {
        presenceBean = realmInstance.where(PresenceBean::class.java).equalTo(
            "userId",
            getOtherUserId()
        ).findFirst()
        // A synchronous transaction is used so the object exists, and is assigned to presenceBean,
        // before the listener below is attached.
        if (presenceBean == null)
        {
            realmInstance.executeTransaction(Realm.Transaction {
                presenceBean =
                    it.createObject(
                        PresenceBean::class.java,
                        getOtherUserId()
                    )
            })
        }
        // Applies the current presence once, then again on every change to the object.
        presenceBean?.let {
            updateUserPresence(it)
            RealmObject.addChangeListener(it, RealmChangeListener<PresenceBean> { bean ->
                updateUserPresence(bean)
            })
        }
    }

    // Maps the presence state to the subtitle and the message bar; states other than AVAILABLE and
    // UNAVAILABLE leave the screen as it is.
    private fun updateUserPresence(presenceBean: PresenceBean)
    {
        when
        {
            // When the other user is available the message bar is shown for individual and secret
            // chats alike, which also opens a waiting secret chat.
            presenceBean.presenceState == EnumUtils.PresenceState.AVAILABLE.ordinal -> {
                tv_toolbar_subtitle.text = getString(R.string.online)
                tv_chat_unavailable_msg.visibility = View.GONE
                ll_msg_bar.visibility = View.VISIBLE
                // Marks the secret conversation with this user as initiated so that initSecretChat
                // shows the bar on later opens; this runs whether the open chat is individual or
                // secret, and does nothing if no secret conversation row exists.
                realmInstance.executeTransactionAsync({
                    var existingConversation =
                        it.where(ConversationBean::class.java)
                            .equalTo("id", getSecretId(getOtherUserId()))
                            .findFirst()
                    if (existingConversation != null) existingConversation.initiated = true
                })
            }
            presenceBean.presenceState == EnumUtils.PresenceState.UNAVAILABLE.ordinal -> {
                // A null timestamp means no last-seen time is known, so plain "offline" is shown;
                // otherwise "last seen" is followed by the formatted date and time.
                if (presenceBean.timestamp == null)
                    tv_toolbar_subtitle.text = getString(R.string.offline)
                else
                    tv_toolbar_subtitle.text =
                            String.format(
                                "%s: %s",
                                getString(R.string.last_seen),
                                DateUtils.getCompleteFormattedDateTime(
                                    this,
                                    presenceBean.timestamp!!
                                )
                            )
            }
        }
    }

    // Starts with the message bar hidden and a waiting text, creates or updates the secret
    // conversation row, and decides from its initiated flag whether sending is allowed yet.
    private fun initSecretChat()
    {
        // Hidden until either OnSuccess below finds the conversation initiated or presence reports
        // the user available.
        tv_chat_unavailable_msg.visibility = View.VISIBLE
        ll_msg_bar.visibility = View.GONE
        // The secret conversation row is keyed by the id getSecretId gives for the other user, so
        // it stays separate from the individual row keyed by the plain user id.
        realmInstance.executeTransactionAsync(Realm.Transaction {
            var existingConversation =
                it.where(ConversationBean::class.java)
                    .equalTo("id", getSecretId(getOtherUserId()))
                    .findFirst()
            if (existingConversation == null)
            {
                existingConversation = it.createObject(
                    ConversationBean::class.java,
                    getSecretId(getOtherUserId())
                )
            }
            existingConversation.type = EnumUtils.ChatType.SECRET.ordinal
            existingConversation.userBean = it.where(UserBean::class.java)
                    .equalTo("id", getOtherUserId()).findFirst()
        }, Realm.Transaction.OnSuccess {
            // OnSuccess runs on the thread that started the transaction, after commit, so the row
            // is read again through realmInstance to see the written values.
            val existingConversation =
                realmInstance.where(ConversationBean::class.java)
                    .equalTo("id", getSecretId(getOtherUserId())).findFirst()
            if (existingConversation != null)
            {
                // Both texts use the user's first name, or the generic "user" string when the
                // UserBean or its first name is missing.
                tv_chat_unavailable_msg.text =
                        String.format(
                            getString(R.string.waiting_for_x_to_get_online),
                            if (existingConversation.userBean != null
                                && existingConversation.userBean!!.first_name != null
                            ) existingConversation.userBean!!.first_name else getString(R.string.user)
                        )
                tv_invited_x_for_secret_chat.text =
                        String.format(
                            getString(R.string.you_invided_x_to_join_secret_chat),
                            if (existingConversation.userBean != null
                                && existingConversation.userBean!!.first_name != null
                            ) existingConversation.userBean!!.first_name else getString(R.string.user)
                        )
                // An initiated conversation can be used straight away; otherwise the other user is
                // notified and the bar stays hidden.
                if (existingConversation.initiated)
                {
                    tv_chat_unavailable_msg.visibility = View.GONE
                    ll_msg_bar.visibility = View.VISIBLE
                }
                else
                {
                    // The notify call's result is ignored and errors are only printed; the UI does
                    // not wait for it.
                    apiService.notifyUser(
                        PreferenceUtils.getAccessToken(this),
                        getOtherUserId()
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ }, { it.printStackTrace() })
                    tv_chat_unavailable_msg.visibility = View.VISIBLE
                    ll_msg_bar.visibility = View.GONE
                }
            }
        })
        DatabaseUpdateUtils.updateAllReceivedDeliveredMessageSeen(
            getOtherUserId(),
            getSecretChat()
        )
        initUserHeader()
        setUpSecretUserChat()
        setUpUserPresence()
    }

    // The preference listener is registered only while resumed and unregistered in onPause, so
    // timer changes made while the screen is in the background are picked up by the next header
    // rebuild instead.
    override fun onResume()
    {
        super.onResume()
        PreferenceUtils.appPrefs(this)
            .registerOnSharedPreferenceChangeListener(this)
    }

    // Only the self-destruct timer key refreshes the header label; other preference changes are
    // ignored here.
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String)
    {
        when (key)
        {
            "self_destruct_timer_map" -> displaySelfDestructTimer()
        }
    }

    // Shows the self-destruct time chosen for the other user next to the title, only in secret
    // chats.
    private fun displaySelfDestructTimer()
    {
        // The stored value is read for the other user's id and turned into a short display string.
        val timerValue =
            FormatUtils.getFormattedShortTime(
                PreferenceUtils.getSelfDestructTimerValue(
                    this,
                    getOtherUserId()
                )
            )
        tv_self_destruct_time.text = timerValue
        // An empty formatted string hides the label, as does any chat type other than secret.
        tv_self_destruct_time.visibility =
                if (getSecretChat() && timerValue.isNotEmpty()) View.VISIBLE else View.GONE
    }

    // Paired with the registration in onResume.
    override fun onPause()
    {
        super.onPause()
        PreferenceUtils.appPrefs(this)
            .unregisterOnSharedPreferenceChangeListener(this)
    }

    // Starts marking received messages as seen while the screen is visible; onStop removes the
    // listener, so every onStart builds a fresh query.
    override fun onStart()
    {
        super.onStart()
        // Individual and secret chats share the per-user listener, which also sends seen receipts;
        // groups only mark messages locally.
        when
        {
            getChatType() == EnumUtils.ChatType.INDIVIDUAL.ordinal -> setUpUserRecievedMessageListener()
            getChatType() == EnumUtils.ChatType.SECRET.ordinal -> setUpUserRecievedMessageListener()
            getChatType() == EnumUtils.ChatType.GROUP.ordinal -> setUpGroupRecievedMessageListener()
        }
    }

    // On each change to the conversation's received messages, marks each one seen in Realm and
    // sends a SEEN receipt for it over XMPP.
    private fun setUpUserRecievedMessageListener()
    {
        // getSecretChat() selects the secret or the non-secret messages of this user, the same
        // split as initAllChatTypeMessages.
        recievedMessages = DatabaseReadUtils.getAllRecievedMessages(
            PreferenceUtils.getId(this),
            getOtherUserId(),
            getSecretChat()
        )
        // Every element of the results is handled on every change notification, so the query's
        // contents decide how many seen updates and receipts go out.
        recievedMessages?.addChangeListener(RealmChangeListener<RealmResults<MessageBean>> { results ->
            results.forEach({
                val stanzaId = it.stanzaId
                Realm.getDefaultInstance().use { realm ->
                    // Marks the received message as seen locally
                    realm.executeTransactionAsync(SeenMessageTransaction(stanzaId))
                }
                // When the chat service is not bound the receipt is skipped, but the message is
                // still marked seen in Realm.
                if (xmppChatService != null)
                {
                    xmppChatService!!.sendMessage(
                        MessageBean(
                            stanzaId = it.stanzaId,
                            toJid = XmppUtils.getJid(getOtherUserId()),
                            content = "User seen the chat message",
                            messageState = EnumUtils.MessageState.SEEN.ordinal,
                            type = Message.Type.normal.ordinal
                        )
                    )
                }
            })
        })
    }

    // Group messages get no receipts; each change to the received results marks every delivered
    // group message seen.
    private fun setUpGroupRecievedMessageListener()
    {
        recievedMessages = DatabaseReadUtils.getAllRecievedMessages(
            PreferenceUtils.getId(this),
            getGroupId()
        )
        // The results passed to the listener are not read; the whole group is updated through
        // DatabaseUpdateUtils.
        recievedMessages?.addChangeListener(RealmChangeListener<RealmResults<MessageBean>> {
            DatabaseUpdateUtils.updateAllReceivedDeliveredMessageSeen(this, getGroupId())
        })
    }

    // Starts downloads for image and audio messages sent to us in this conversation whose files
    // are not synced yet. It runs once per init(), so messages that arrive later are not handled
    // here.
    private fun downloadFiles()
    {
        when
        {
            // Individual chats take only non-secret messages from the other user.
            getChatType() == EnumUtils.ChatType.INDIVIDUAL.ordinal -> {
                val messages = realmInstance.where(MessageBean::class.java)
                    .equalTo(
                        "toJid",
                        XmppUtils.getJid(PreferenceUtils.getId(this))
                    )
                    .equalTo(
                        "fromJid",
                        XmppUtils.getJid(getOtherUserId())
                    )
                    .`in`(
                        "contentType",
                        arrayOf(
                            EnumUtils.ContentType.IMAGE.ordinal,
                            EnumUtils.ContentType.AUDIO.ordinal
                        )
                    ).equalTo("isSecret", false)
                    .equalTo("isSynced", false).findAll()
                messages?.let {
                    messages.forEach({ downloadFile(it) })
                }
            }
            // Secret chats take only secret messages and skip those already marked deleted.
            getChatType() == EnumUtils.ChatType.SECRET.ordinal -> {
                val messages =
                    realmInstance.where(MessageBean::class.java)
                        .equalTo(
                            "toJid",
                            XmppUtils.getJid(PreferenceUtils.getId(this))
                        )
                        .equalTo(
                            "fromJid",
                            XmppUtils.getJid(getOtherUserId())
                        )
                        .`in`(
                            "contentType",
                            arrayOf(
                                EnumUtils.ContentType.IMAGE.ordinal,
                                EnumUtils.ContentType.AUDIO.ordinal
                            )
                        ).equalTo("isSecret", true)
                        .equalTo("isDeleted", false)
                        .equalTo("isSynced", false).findAll()
                messages?.let {
                    messages.forEach({ downloadFile(it) })
                }
            }
            // Groups match messages whose sender JID is the group JID and have no secret or
            // deleted filter.
            getChatType() == EnumUtils.ChatType.GROUP.ordinal -> {
                val messages =
                    realmInstance.where(MessageBean::class.java)
                        .equalTo(
                            "toJid",
                            XmppUtils.getJid(PreferenceUtils.getId(this))
                        )
                        .equalTo(
                            "fromJid",
                            XmppUtils.getGroupJid(getGroupId())
                        )
                        .`in`(
                            "contentType",
                            arrayOf(
                                EnumUtils.ContentType.IMAGE.ordinal,
                                EnumUtils.ContentType.AUDIO.ordinal
                            )
                        ).equalTo("isSynced", false)
                        .findAll()
                messages?.let {
                    messages.forEach({ downloadFile(it) })
                }
            }
        }

    }

    // Starts with the group marked unavailable and the message bar hidden; updateGroupDetails then
    // decides the real state from the stored GroupBean.
    private fun initGroupChat()
    {
        tv_chat_unavailable_msg.text = getString(R.string.group_unavailable)
        tv_chat_unavailable_msg.visibility = View.VISIBLE
        ll_msg_bar.visibility = View.GONE
        // Finds or creates the GroupBean synchronously so the listener below always has an object
        // to attach to, even before any group details are fetched.
        groupBean = realmInstance.where(GroupBean::class.java).equalTo(
            "id",
            getGroupId()
        ).findFirst()
        if (groupBean == null)
        {
            realmInstance.executeTransaction(Realm.Transaction {
                groupBean = it.createObject(GroupBean::class.java, getGroupId())
            })
        }
        // Applies the current details once, then on every change to the group object.
        groupBean?.let {
            updateGroupDetails()
            RealmObject.addChangeListener(it, RealmChangeListener<GroupBean> { bean ->
                this.groupBean = bean
                updateGroupDetails()
            })
        }
        // Marks the group's delivered messages seen as soon as the chat opens, as the
        // received-message listener does on later changes.
        DatabaseUpdateUtils.updateAllReceivedDeliveredMessageSeen(this, getGroupId())
        setUpGroupChat()
    }

    private fun setUpGroupChat()
    {
        rv_chat.adapter = ChatAdapter(this, allChatTypeMessages, true)
        rv_chat.setRecyclerListener(chatRecyclerListener)
    }

    // Fills the header from the group and sets the unavailable text and the message bar from the
    // group's availability checks.
    private fun updateGroupDetails()
    {
        if (groupBean != null)
        {
            // When our own id is among the members who left, the unavailable text changes to the
            // left-group message; whether it is shown is decided further down.
            if (groupBean!!.memebersLeft().contains(PreferenceUtils.getId(this)))
                tv_chat_unavailable_msg.text = getString(R.string.left_group)
            var imageUrl: String = "http://${ServerSettings.HOST}/messia/public/uploads/groupImage/small/"
            imageUrl += groupBean!!.imageUrl
            ImageUtils.setImage(
                iv_user,
                false,
                false,
                true,
                false,
                0,
                imageUrl,
                R.drawable.ic_placeholder_curved_edges,
                R.drawable.ic_placeholder_curved_edges
            )
            tv_toolbar_title.text = groupBean!!.name
            // Example: a group with 5 members shows "5" followed by the members string.
            tv_toolbar_subtitle.text = String.format(
                "%d %s",
                groupBean!!.membersCount,
                getString(R.string.members)
            )
            // The two views use two separate checks, isChatUnavailable and isChatAvailable, so
            // which of them shows depends on how those two methods agree.
            tv_chat_unavailable_msg.visibility =
                    if (groupBean!!.isChatUnavailable(this)) View.VISIBLE else View.GONE
            ll_msg_bar.visibility =
                    if (groupBean!!.isChatAvailable(this)) View.VISIBLE else View.GONE
        }
    }

    // Attaches the click handlers; the attachment dialog gets the activity twice, which also
    // implements OnAttachmentItemClickListener, whose pick methods are overridden below.
    private fun initControl()
    {
        iv_user.setOnClickListener(this)
        ll_user_detail.setOnClickListener(this)
        iv_attachment.setOnClickListener {
            DialogUtils.showAttachmentDialog(
                this@ChatActivity,
                this@ChatActivity
            )
        }
        iv_send.setOnClickListener(this)
    }

    // Keeps references to the three items and makes visible only those that fit the chat type; it
    // never hides an item.
    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        menuInflater.inflate(R.menu.menu_activity_chat, menu)
        menuItemCall = menu.findItem(R.id.action_call)
        menuItemSelfDestructTimer = menu.findItem(R.id.action_self_destruct_timer)
        menuItemDeleteGroup = menu.findItem(R.id.action_delete_group)
        when
        {
            getChatType() == EnumUtils.ChatType.INDIVIDUAL.ordinal -> menuItemCall.isVisible = true
            getChatType() == EnumUtils.ChatType.SECRET.ordinal -> {
                menuItemCall.isVisible = true
                menuItemSelfDestructTimer.isVisible = true
            }
            getChatType() == EnumUtils.ChatType.GROUP.ordinal -> {
                // The delete item is shown only to the group's admin and only if the group is not
                // deleted, as known when the menu is created.
                if (groupBean != null && !groupBean!!.isDeleted && groupBean!!.adminId == PreferenceUtils.getId(
                        this
                    )
                ) menuItemDeleteGroup.isVisible = true
            }
        }
        // Returning true makes the menu show.
        return true
    }

    // Routes action-bar item clicks to the same handler as the toolbar listener, so both paths
    // behave the same.
    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        Log.i(TAG, "onOptionsItemSelected()")
        return onMenuItemClick(item)
    }

    // Handles all menu and toolbar item clicks and always returns true, so the event counts as
    // consumed even for items not matched here.
    override fun onMenuItemClick(item: MenuItem): Boolean
    {
        Log.i(TAG, "onMenuItemClick()")
        when (item.itemId)
        {
            // The up arrow closes the screen rather than going to a parent activity.
            android.R.id.home -> finish()
            R.id.action_call -> makeCall(getOtherUserId())
            R.id.action_self_destruct_timer -> SelfDestructTimerFrag.newInstance()
                .show(supportFragmentManager, SelfDestructTimerFrag.TAG)
            // Deleting needs a GroupBean; a group already flagged deleted only gets a snackbar.
            R.id.action_delete_group -> if (groupBean != null)
            {
                if (groupBean!!.isDeleted)
                    SnackbarUtils.show(
                        findViewById(android.R.id.content),
                        getString(R.string.error_group_already_deleted)
                    )
                else
                {
                    // The custom dialog theme is applied only from Lollipop on.
                    val alertDialogBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    else AlertDialog.Builder(this)
                    alertDialogBuilder.setTitle(R.string.delete_group)
                        .setMessage(getString(R.string.ques_want_to_delete_group))
                        .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { _, _ ->
                            updateUi(false)
                            // Disposing first keeps at most one delete request alive, and the new
                            // Disposable replaces the old one in the field.
                            deleteGroupDisposable?.dispose()
                            deleteGroupDisposable = apiService.deleteGroup(
                                PreferenceUtils.getAccessToken(this),
                                getGroupId()
                            )
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ onDeleteGroupSuccess(it) }, { onDeleteGroupError(it) })
                        })
                        .setNegativeButton(
                            android.R.string.no,
                            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                        ).show()
                }
            }
        }
        return true
    }

    // Re-enables the UI and requests the group's details again; the response body is not read
    // here.
    internal fun onDeleteGroupSuccess(baseResponse: BaseResponse)
    {
        updateUi(true)
        // Any change to the stored group reaches the screen through the GroupBean listener.
        FetchGroupDetailsIntentService.getGroupDetails(this, getGroupId(), null)
    }

    // Re-enables the UI before showing the error, so a failed request does not leave the screen
    // blocked.
    internal fun onDeleteGroupError(throwable: Throwable)
    {
        updateUi(true)
        ErrorUtil.handlerGeneralError(this, findViewById(android.R.id.content), throwable)
    }

    // false shows the progress bar and disables the header, the input buttons and all three menu
    // items; true does the reverse.
    internal fun updateUi(isEnable: Boolean)
    {
        main_progress_bar.visibility = if (isEnable) View.GONE else View.VISIBLE
        iv_user.isEnabled = isEnable
        ll_user_detail.isEnabled = isEnable
        iv_attachment.isEnabled = isEnable
        iv_send.isEnabled = isEnable
        menuItemCall.isEnabled = isEnable
        menuItemSelfDestructTimer.isEnabled = isEnable
        menuItemDeleteGroup.isEnabled = isEnable
    }

    // Handles the header taps and the send button.
    override fun onClick(v: View)
    {
        Log.i(TAG, "onClick()")
        when (v.id)
        {
            R.id.iv_user, R.id.ll_user_detail ->
            {
                when
                {
                    getChatType() == EnumUtils.ChatType.INDIVIDUAL.ordinal -> UserDetailFrag.newInstance(
                        getOtherUserId(),
                        EnumUtils.ChatType.INDIVIDUAL
                    )
                        .show(supportFragmentManager, UserDetailFrag.TAG)
                    getChatType() == EnumUtils.ChatType.SECRET.ordinal -> UserDetailFrag.newInstance(
                        getOtherUserId(),
                        EnumUtils.ChatType.SECRET
                    ).show(supportFragmentManager, UserDetailFrag.TAG)
                    // Group details open only when a GroupBean exists and the chat is available;
                    // the group id is passed on from the intent extra.
                    getChatType() == EnumUtils.ChatType.GROUP.ordinal -> if (groupBean != null && groupBean!!.isChatAvailable(
                            this
                        )
                    )
                    {
                        val groupDetailIntent = Intent(this, GroupDetailActivity::class.java)
                        groupDetailIntent.putExtra(
                            "group_id",
                            BundleUtils.getIntentExtra(intent, "group_id", "")
                        )
                        startActivity(groupDetailIntent)
                    }
                }
            }
            R.id.iv_send ->
            {
                // Blank input, or input of only whitespace, sends nothing.
                if (et_message.text.trim().isEmpty()) return
                try
                {
                    KeyboardUtils.hideKeyboard(this)
                    // The Unix timestamp is used both as the message time and, as a string, as its
                    // stanzaId.
                    val timeStamp = Utils.getUnixTimestamp()
                    when
                    {
                        // Individual and secret messages carry the secret flag and the per-user
                        // self-destruct time; group messages carry neither.
                        getChatType() == EnumUtils.ChatType.INDIVIDUAL.ordinal || getChatType() == EnumUtils.ChatType.SECRET.ordinal -> {
                            MessageBean(
                                stanzaId = timeStamp.toString(),
                                toJid = XmppUtils.getJid(getOtherUserId()),
                                fromJid = XmppUtils.getJid(PreferenceUtils.getId(this)),
                                content = et_message.text.trim().toString(),
                                timestamp = timeStamp,
                                contentType = EnumUtils.ContentType.TEXT.ordinal,
                                messageState = EnumUtils.MessageState.PENDING.ordinal,
                                type = Message.Type.chat.ordinal,
                                isSecret = getSecretChat(),
                                selfDestructTimeInSec = PreferenceUtils.getSelfDestructTimerValue(
                                    this,
                                    getOtherUserId()
                                )
                            )
                        }
                        getChatType() == EnumUtils.ChatType.GROUP.ordinal -> {
                            MessageBean(
                                stanzaId = timeStamp.toString(),
                                toJid = XmppUtils.getGroupJid(getGroupId()),
                                fromJid = XmppUtils.getJid(PreferenceUtils.getId(this)),
                                content = et_message.text.trim().toString(),
                                timestamp = timeStamp,
                                contentType = EnumUtils.ContentType.TEXT.ordinal,
                                messageState = EnumUtils.MessageState.PENDING.ordinal,
                                type = Message.Type.groupchat.ordinal
                            )
                        }
                        else -> null
                    }?.run {
                        // Inside apply, `this` is DatabaseCreateUtils, so the message is named as
                        // this@run; after the block `this` is the message again.
                        DatabaseCreateUtils.apply {
                            when
                            {
                                getChatType() == EnumUtils.ChatType.INDIVIDUAL.ordinal || getChatType() == EnumUtils.ChatType.SECRET.ordinal -> saveIndividualMessageAsync(
                                    applicationContext,
                                    this@run
                                )
                                getChatType() == EnumUtils.ChatType.GROUP.ordinal -> saveGroupMessageAsync(
                                    applicationContext,
                                    PreferenceUtils.getId(applicationContext),
                                    getGroupId(),
                                    this@run
                                )
                            }
                        }
                        when
                        {
                            // Inside run the message is non-null only for the three chat types, so
                            // this condition always holds; the send is skipped only when the chat
                            // service is not bound, and the message then stays saved as PENDING.
                            getChatType() == EnumUtils.ChatType.INDIVIDUAL.ordinal || getChatType() == EnumUtils.ChatType.SECRET.ordinal || getChatType() == EnumUtils.ChatType.GROUP.ordinal -> {
                                if (xmppChatService != null)
                                    xmppChatService!!.sendMessage(this)
                            }
                        }
                    }
                    // The input is cleared after the message is handed on; if an exception is
                    // thrown above, the text stays in the field.
                    et_message.setText("")
                }
                catch (ex: Exception)
                {
                    // Any failure while building, saving or sending is only logged; the user gets
                    // no feedback.
                    Log.e(TAG, "Error in sending message : ${ex.message}")
                }

            }
        }
    }

    // When the chat service binds, individual and secret chats announce that the chat was opened,
    // add the other user to the roster if known, and ask for their last-seen time.
    override fun onServiceConnected(name: ComponentName?, service: IBinder?)
    {
        Log.i(TAG, "onServiceConnected")
        // The base class is called first; the null checks below cover a service that is still
        // unset after it.
        super.onServiceConnected(name, service)
        when
        {
            getChatType() == EnumUtils.ChatType.INDIVIDUAL.ordinal -> {
                val timeStamp = Utils.getUnixTimestamp()
                if (xmppChatService != null)
                {
                    xmppChatService!!.sendMessage(
                        MessageBean(
                            stanzaId = timeStamp.toString(),
                            toJid = XmppUtils.getJid(getOtherUserId()),
                            content = "User opened the individual chat",
                            type = Message.Type.normal.ordinal
                        )
                    )
                }
                // The roster entry needs the user's full name, so it is created only once the
                // UserBean is stored.
                val chatUser = realmInstance.where(UserBean::class.java).equalTo(
                    "id",
                    getOtherUserId()
                ).findFirst()
                if (chatUser != null && xmppChatService != null)
                    xmppChatService!!.createRosterEntry(getOtherUserId(), chatUser.fullName)
                if (xmppChatService != null)
                    xmppChatService!!.getLastSeen(JidCreate.from(XmppUtils.getJid(getOtherUserId())))
            }
            getChatType() == EnumUtils.ChatType.SECRET.ordinal -> {
                val timeStamp = Utils.getUnixTimestamp()
                if (xmppChatService != null)
                {
                    xmppChatService!!.sendMessage(
                        MessageBean(
                            stanzaId = timeStamp.toString(),
                            toJid = XmppUtils.getJid(getOtherUserId()),
                            content = "User opened the secret chat",
                            type = Message.Type.normal.ordinal
                        )
                    )
                }
                val chatUser = realmInstance.where(UserBean::class.java).equalTo(
                    "id",
                    getOtherUserId()
                ).findFirst()
                if (chatUser != null && xmppChatService != null)
                    xmppChatService!!.createRosterEntry(getOtherUserId(), chatUser.fullName)
                if (xmppChatService != null)
                    xmppChatService!!.getLastSeen(JidCreate.from(XmppUtils.getJid(getOtherUserId())))
            }
            // Groups need none of these steps when the service binds.
            getChatType() == EnumUtils.ChatType.GROUP.ordinal -> {
            }
        }
    }

    // Read from the intent on every call, so it follows setIntent in onNewIntent; -1 is the
    // default when the extra is missing.
    private fun getChatType(): Int
    {
        return BundleUtils.getIntentExtra(
            intent,
            "chat_type",
            -1
        )
    }

    // -1 when the intent has no user_id, which is the case for group chats.
    private fun getOtherUserId(): Int
    {
        return BundleUtils.getIntentExtra(intent, "user_id", -1)
    }

    // The !! throws if BundleUtils returns null despite the empty-string default.
    internal fun getGroupId(): String
    {
        return BundleUtils.getIntentExtra(intent, "group_id", "")!!
    }

    // The secret flag is derived from the chat type, not read from its own extra.
    private fun getSecretChat(): Boolean
    {
        return getChatType() == EnumUtils.ChatType.SECRET.ordinal
    }

    // Called from the call menu item and from UserDetailFrag; starts the call screen for the given
    // user id.
    override fun makeCall(userId: Int)
    {
        Log.i(TAG, "makeCall()")
        val intent = Intent(this, MessiaCallActivity::class.java)
        intent.putExtra("user_id", userId)
        startActivity(intent)
    }

    override fun startSecretChat()
    {
        Log.i(TAG, "startSecretChat()")
    }

    override fun clearChatHistory()
    {
        Log.i(TAG, "clearChatHistory()")
    }

    // Deleting the user chat from the detail dialog only closes this screen.
    override fun deleteUserChat()
    {
        Log.i(TAG, "deleteUserChat()")
        finish()
    }

    // Stops the adapter and removes the received-message listener added in onStart. The cast
    // assumes one of the chat set-up methods has installed a ChatAdapter.
    override fun onStop()
    {
        super.onStop()
        (rv_chat.adapter as ChatAdapter).onStop()
        // Paired with setUpUserRecievedMessageListener or setUpGroupRecievedMessageListener in
        // onStart.
        recievedMessages?.removeAllChangeListeners()
    }

    // Asks for storage permission first; onRequestPermissionsResult fires the picker once it is
    // granted.
    override fun pickDocument()
    {
        Log.i(TAG, "pickDocument()")
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                RC_PERM_PICK_DOCUMENT
            )
        }
        else
        {
            triggerPickDocumentIntent()
        }
    }

    // Opens the document picker limited to Word, PowerPoint, Excel, plain text and PDF files on
    // the device.
    private fun triggerPickDocumentIntent()
    {
        Log.i(TAG, "triggerPickDocumentIntent()")
        val mimeTypes = arrayOf(
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "text/plain",
            "application/pdf"
        )
        val intentPickFile: Intent
        intentPickFile = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intentPickFile.addCategory(Intent.CATEGORY_OPENABLE)
        intentPickFile.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        // From KitKat on, the MIME filter is passed as EXTRA_MIME_TYPES with a wildcard type;
        // earlier, the list is folded into a single type string by toMimeTypeString.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            intentPickFile.type = "*/*"
            intentPickFile.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        }
        else
        {
            intentPickFile.type = mimeTypes.toMimeTypeString()
        }
        // The persistable flag goes with takePersistableUriPermission in processDocument, which
        // keeps read access to the chosen document.
        intentPickFile.flags = Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        // If no app can handle the intent, nothing happens and no message is shown.
        if (intentPickFile.resolveActivity(packageManager) != null)
        {
            startActivityForResult(
                Intent.createChooser(
                    intentPickFile,
                    getString(R.string.title_intent_choosed_pick_doc)
                ), RC_PICK_DOCUMENT
            )
        }
    }

    // The camera path needs both camera and storage permissions; the flag is set before the check
    // so the picker dialog's callback knows which source was chosen.
    override fun pickFromCamera()
    {
        Log.i(TAG, "pickFromCamera()")
        pickFromCamera = true
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        )
        {
            showPickerDialog()
        }
        else
        {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                RC_PERM_PICK_FROM_CAMERA
            )
        }
    }

    // The gallery path needs only storage permission.
    override fun pickFromGallery()
    {
        Log.i(TAG, "pickFromGallery()")
        pickFromCamera = false
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        )
        {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                RC_PERM_PICK_FROM_GALLARY
            )
        }
        else
        {
            showPickerDialog()
        }
    }

    // Storage permission gates the audio picker, as for documents.
    override fun pickAudio()
    {
        Log.i(TAG, "pickAudio()")
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                RC_PERM_PICK_AUDIO
            )
        }
        else
        {
            triggerAudioPickIntent()
        }
    }

    // Opens any app that returns audio content; the result goes to processAudio.
    private fun triggerAudioPickIntent()
    {
        val intent = Intent()
        intent.type = "audio/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(intent, RC_PICK_AUDIO)
    }

    // Starts the Google Play services place picker; if Play services are missing or need repair,
    // the error is only logged and the user sees nothing.
    override fun pickLocation()
    {
        Log.i(TAG, "pickLocation()")
        val builder = PlacePicker.IntentBuilder()
        try
        {
            startActivityForResult(
                builder.build(this@ChatActivity),
                RC_PICK_LOCATION
            )
        }
        catch (e: GooglePlayServicesRepairableException)
        {
            Log.e(
                TAG, " GooglePlayServicesRepairableException in picking location : ${e.message}"
            )
        }
        catch (e: GooglePlayServicesNotAvailableException)
        {
            Log.e(
                TAG, " GooglePlayServicesNotAvailableException in picking location : ${e.message}"
            )
        }
    }

    // Contacts need read-contacts permission, and storage is asked for too.
    override fun pickContact()
    {
        Log.i(TAG, "pickContact()")
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        )
        {
            triggerPickContactIntent()
        }
        else
        {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                RC_PERM_PICK_CONTACT
            )
        }
    }

    private fun triggerPickContactIntent()
    {
        startActivityForResult(
            Intent(
                Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI
            ), RC_PICK_CONTACT
        )
    }

    // Repeats the blocked step when the needed permissions were granted, otherwise shows a
    // snackbar naming the missing permission.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    {
        when (requestCode)
        {
            RC_PERM_PICK_FROM_CAMERA ->
            {
                // The two-permission requests need both results granted, in the order they were
                // asked for; grantResults can be empty when the request is cancelled, which the
                // size checks cover.
                if (grantResults.size >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                )
                {
                    showPickerDialog()
                }
                else
                {
                    SnackbarUtils.show(
                        findViewById(android.R.id.content),
                        R.string.error_perm_required_for_pick_from_camera
                    )
                }
            }
            RC_PERM_PICK_FROM_GALLARY ->
            {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    showPickerDialog()
                }
                else
                {
                    SnackbarUtils.show(
                        findViewById(android.R.id.content),
                        R.string.error_perm_required_for_pick_from_gallary
                    )
                }
            }
            RC_PERM_PICK_AUDIO ->
            {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    triggerAudioPickIntent()
                }
                else
                {
                    SnackbarUtils.show(
                        findViewById(android.R.id.content),
                        R.string.error_perm_required_for_pick_an_audio
                    )
                }
            }
            RC_PERM_PICK_DOCUMENT ->
            {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    triggerPickDocumentIntent()
                }
                else
                {
                    SnackbarUtils.show(
                        findViewById(android.R.id.content),
                        R.string.error_perm_required_for_pick_a_document
                    )
                }
            }
            RC_PERM_PICK_CONTACT ->
            {
                if (grantResults.size >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager
                        .PERMISSION_GRANTED
                )
                {
                    triggerPickContactIntent()
                }
                else
                {
                    SnackbarUtils.show(
                        findViewById(android.R.id.content),
                        R.string.error_perm_required_for_pick_a_contact
                    )
                }
            }
        }
    }

    // Sends each picker result to its process* method; a cancelled or failed result is ignored
    // without a message.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode)
        {
            RC_PICK_DOCUMENT ->
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    processDocument(data?.data)
                }
            }
            RC_PICK_CONTACT ->
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    processContact(data?.data)
                }
            }
            RC_PICK_AUDIO ->
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    processAudio(data?.data)
                }
            }
            RC_PICK_LOCATION ->
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    processLocation(data)
                }
            }
            RC_PICK_IMAGE_FROM_CAMERA ->
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    // The camera writes to the file named in EXTRA_OUTPUT, so the saved
                    // outputCameraFile is used instead of the result intent.
                    processImage(Uri.fromFile(outputCameraFile))
                }
            }
            RC_PICK_IMAGE_FROM_GALLARY ->
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    processImage(data?.data)
                }
            }
            RC_PICK_VIDEO_FROM_CAMERA ->
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    // Video capture sends no output file, so the result URI is used as for gallery
                    // picks.
                    processVideo(data?.data)
                }
            }
            RC_PICK_VIDEO_FROM_GALLARY ->
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    processVideo(data?.data)
                }
            }
        }
    }

    // Resolves the chosen video's path and thumbnail, creates a destination file and hands both to
    // VideoCompressor, which builds and uploads the message.
    private fun processVideo(videoUri: Uri?)
    {
        try
        {
            if (videoUri == null)
                SnackbarUtils.show(
                    rl_root,
                    getString(R.string.error_something_went_wrong_please_retry)
                )
            else
            {
                // A null path or thumbnail throws here and is reported through the catch below as
                // an unreadable file.
                val videoInPath: String = FileUtil.getRealPath(this@ChatActivity, videoUri)!!
                val videoThumbFilePath: String = FileUtil.getThumbnailPath(this@ChatActivity, videoUri)!!
                Log.d(TAG, "Video File Path: $videoInPath")
                Log.d(TAG, "Video Thumnail File Path: $videoThumbFilePath")
                val videoFile: File? = FileUtil.createFile(
                    this@ChatActivity, EnumUtils.ContentType.VIDEO.ordinal, FileUtil
                        .getUniqueFileName(EnumUtils.ContentType.VIDEO.ordinal)!!
                )
                // When no destination file can be created, nothing happens.
                if (videoFile != null)
                {
                    VideoCompressor(
                        videoInPath,
                        videoFile.path,
                        videoThumbFilePath
                    ).execute()
                }
            }
        }
        catch (e: Exception)
        {
            Log.d(TAG, "Error in processing video ${e.message}")
            SnackbarUtils.show(
                rl_root,
                getString(R.string.error_cannot_read_file)
            )
        }
    }

    // Reading the contact runs on FetchContactTask; the field keeps it so onDestroy can cancel it.
    private fun processContact(uri: Uri?)
    {
        if (uri == null)
            SnackbarUtils.show(
                rl_root,
                getString(R.string.error_something_went_wrong_please_retry)
            )
        else
        {
            fetchContactTask = FetchContactTask(uri)
            fetchContactTask?.execute()
        }
    }

    // Builds a location message from the picked place and sends it straight away, since it has no
    // file.
    private fun processLocation(data: Intent?)
    {
        try
        {
            val place = PlacePicker.getPlace(this@ChatActivity, data)
            if (place == null)
                SnackbarUtils.show(
                    rl_root,
                    getString(R.string.error_invalid_location_picked)
                )
            else
            {
                Log.d(TAG, "place: " + place.name)
                Log.d(TAG, "place : " + place.latLng)
                val timeStamp = Utils.getUnixTimestamp()
                // Unlike getChatType, a missing chat_type defaults to INDIVIDUAL here, so the
                // location is still sent as an individual message.
                val chatType = BundleUtils.getIntentExtra(
                    intent,
                    "chat_type",
                    EnumUtils.ChatType.INDIVIDUAL.ordinal
                )
                when
                {
                    chatType == EnumUtils.ChatType.INDIVIDUAL.ordinal || chatType == EnumUtils.ChatType.SECRET.ordinal -> {
                        MessageBean(
                            stanzaId = timeStamp.toString(),
                            toJid = XmppUtils.getJid(getOtherUserId()),
                            fromJid = XmppUtils.getJid(PreferenceUtils.getId(this)),
                            content = getString(R.string.location),
                            timestamp = timeStamp,
                            contentType = EnumUtils.ContentType.LOCATION.ordinal,
                            messageState = EnumUtils.MessageState.PENDING.ordinal,
                            type = Message.Type.chat.ordinal,
                            latitude = place.latLng.latitude,
                            longitude = place.latLng.longitude,
                            isSecret = getSecretChat(),
                            selfDestructTimeInSec = PreferenceUtils.getSelfDestructTimerValue(
                                this,
                                getOtherUserId()
                            )
                        )
                    }
                    chatType == EnumUtils.ChatType.GROUP.ordinal -> {
                        MessageBean(
                            stanzaId = timeStamp.toString(),
                            toJid = XmppUtils.getGroupJid(getGroupId()),
                            fromJid = XmppUtils.getJid(PreferenceUtils.getId(this)),
                            content = getString(R.string.location),
                            timestamp = timeStamp,
                            contentType = EnumUtils.ContentType.LOCATION.ordinal,
                            messageState = EnumUtils.MessageState.PENDING.ordinal,
                            type = Message.Type.groupchat.ordinal,
                            latitude = place.latLng.latitude,
                            longitude = place.latLng.longitude
                        )
                    }
                    else -> null
                }?.run {
                    DatabaseCreateUtils.apply {
                        when
                        {
                            chatType == EnumUtils.ChatType.INDIVIDUAL.ordinal || chatType == EnumUtils.ChatType.SECRET.ordinal -> saveIndividualMessageAsync(applicationContext, this@run)
                            chatType == EnumUtils.ChatType.GROUP.ordinal -> saveGroupMessageAsync(
                                applicationContext,
                                PreferenceUtils.getId(applicationContext),
                                getGroupId(),
                                this@run
                            )
                        }
                    }
                    when
                    {
                        // The message is saved before it is sent; if the chat service is not bound
                        // it stays saved as PENDING.
                        chatType == EnumUtils.ChatType.INDIVIDUAL.ordinal || chatType == EnumUtils.ChatType.SECRET.ordinal || chatType == EnumUtils.ChatType.GROUP.ordinal -> {
                            if (xmppChatService != null)
                                xmppChatService!!.sendMessage(this)
                        }
                    }
                }
            }
        }
        catch (e: Exception)
        {
            Log.e(TAG, "Error in processing location: " + e.message)
            e.printStackTrace()
        }

    }

    // Builds an audio message from the picked file, saves it and starts the upload; the message is
    // not sent over XMPP from here.
    private fun processAudio(dataUri: Uri?)
    {
        if (dataUri == null)
            SnackbarUtils.show(
                rl_root,
                getString(R.string.error_something_went_wrong_please_retry)
            )
        else
        {
            val filePath = FileUtil.getRealPath(
                this@ChatActivity, dataUri
            )
            // A URI that cannot be resolved to a file path is dropped without any message.
            if (filePath != null)
            {
                val f = File(filePath)
                val timeStamp = Utils.getUnixTimestamp()
                val chatType = getChatType()
                when
                {
                    chatType == EnumUtils.ChatType.INDIVIDUAL.ordinal || chatType == EnumUtils.ChatType.SECRET.ordinal -> {
                        MessageBean(
                            stanzaId = timeStamp.toString(),
                            toJid = XmppUtils.getJid(getOtherUserId()),
                            fromJid = XmppUtils.getJid(PreferenceUtils.getId(this)),
                            content = getString(R.string.audio),
                            timestamp = timeStamp,
                            contentType = EnumUtils.ContentType.AUDIO.ordinal,
                            messageState = EnumUtils.MessageState.PENDING.ordinal,
                            type = Message.Type.chat.ordinal,
                            fileUri = Uri.fromFile(f).toString(),
                            filePath = f.absolutePath,
                            fileName = f.name,
                            fileMimeType = f.absolutePath.getMimeType(),
                            isSecret = getSecretChat(),
                            selfDestructTimeInSec = PreferenceUtils.getSelfDestructTimerValue(
                                this,
                                getOtherUserId()
                            )
                        )
                    }
                    chatType == EnumUtils.ChatType.GROUP.ordinal -> {
                        MessageBean(
                            stanzaId = timeStamp.toString(),
                            toJid = XmppUtils.getGroupJid(getGroupId()),
                            fromJid = XmppUtils.getJid(PreferenceUtils.getId(this)),
                            content = getString(R.string.audio),
                            timestamp = timeStamp,
                            contentType = EnumUtils.ContentType.AUDIO.ordinal,
                            messageState = EnumUtils.MessageState.PENDING.ordinal,
                            type = Message.Type.groupchat.ordinal,
                            fileUri = Uri.fromFile(f).toString(),
                            filePath = f.absolutePath,
                            fileName = f.name,
                            fileMimeType = f.absolutePath.getMimeType()
                        )
                    }
                    else -> null
                }?.run {
                    DatabaseCreateUtils.apply {
                        when
                        {
                            chatType == EnumUtils.ChatType.INDIVIDUAL.ordinal || chatType == EnumUtils.ChatType.SECRET.ordinal -> saveIndividualMessageAsync(applicationContext, this@run)
                            chatType == EnumUtils.ChatType.GROUP.ordinal -> saveGroupMessageAsync(
                                applicationContext,
                                PreferenceUtils.getId(applicationContext),
                                getGroupId(),
                                this@run
                            )
                        }
                    }
                    // The upload receives the stanza id and both JIDs, which tie the uploaded file
                    // to the saved message.
                    uploadFile(f, message = this)
                }
            }
        }
    }

    // Builds a document message that records both the content URI and the resolved file path,
    // saves it and starts the upload.
    private fun processDocument(dataUri: Uri?)
    {
        Log.i(TAG, "processDocument() $dataUri")
        if (dataUri == null)
            SnackbarUtils.show(
                rl_root,
                getString(R.string.error_something_went_wrong_please_retry)
            )
        else
        {
            try
            {
                // Keeps read access to the URI beyond this activity; if the picker did not grant a
                // persistable permission this throws, and the catch below shows the invalid-format
                // snackbar.
                contentResolver.takePersistableUriPermission(dataUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val filePath = FileUtil.getRealPath(
                    this@ChatActivity,
                    dataUri
                )
                Log.d(TAG, "filePath: " + filePath)
                // The two snackbars tell apart a path that could not be resolved from a failure
                // thrown while processing.
                if (filePath == null)
                    SnackbarUtils.show(
                        rl_root,
                        getString(R.string.error_cannot_read_file)
                    )
                else
                {
                    val f = File(filePath)
                    val timeStamp = Utils.getUnixTimestamp()
                    val chatType = getChatType()
                    when
                    {
                        chatType == EnumUtils.ChatType.INDIVIDUAL.ordinal || chatType == EnumUtils.ChatType.SECRET.ordinal -> {
                            MessageBean(
                                stanzaId = timeStamp.toString(),
                                toJid = XmppUtils.getJid(getOtherUserId()),
                                fromJid = XmppUtils.getJid(PreferenceUtils.getId(this)),
                                content = getString(R.string.document),
                                timestamp = timeStamp,
                                contentType = EnumUtils.ContentType.DOCUMENT.ordinal,
                                messageState = EnumUtils.MessageState.PENDING.ordinal,
                                type = Message.Type.chat.ordinal,
                                contentUri = dataUri.toString(),
                                fileUri = Uri.fromFile(f).toString(),
                                fileName = f.name,
                                filePath = filePath,
                                fileMimeType = f.absolutePath.getMimeType(),
                                isSecret = getSecretChat(),
                                selfDestructTimeInSec = PreferenceUtils.getSelfDestructTimerValue(
                                    this,
                                    getOtherUserId()
                                )
                            )
                        }
                        chatType == EnumUtils.ChatType.GROUP.ordinal -> {
                            MessageBean(
                                stanzaId = timeStamp.toString(),
                                toJid = XmppUtils.getGroupJid(getGroupId()),
                                fromJid = XmppUtils.getJid(PreferenceUtils.getId(this)),
                                content = getString(R.string.document),
                                timestamp = timeStamp,
                                contentType = EnumUtils.ContentType.DOCUMENT.ordinal,
                                messageState = EnumUtils.MessageState.PENDING.ordinal,
                                type = Message.Type.groupchat.ordinal,
                                contentUri = dataUri.toString(),
                                fileUri = Uri.fromFile(f).toString(),
                                fileName = f.name,
                                filePath = filePath,
                                fileMimeType = f.absolutePath.getMimeType()
                            )
                        }
                        else -> null
                    }?.run {
                        DatabaseCreateUtils.apply {
                            when
                            {
                                chatType == EnumUtils.ChatType.INDIVIDUAL.ordinal || chatType == EnumUtils.ChatType.SECRET.ordinal -> saveIndividualMessageAsync(applicationContext, this@run)
                                chatType == EnumUtils.ChatType.GROUP.ordinal -> saveGroupMessageAsync(
                                    applicationContext,
                                    PreferenceUtils.getId(applicationContext),
                                    getGroupId(),
                                    this@run
                                )
                            }
                        }
                        // As for audio and images, sending is left to the upload flow and not done
                        // here.
                        uploadFile(f, message = this)
                    }
                }
            }
            catch (e: Exception)
            {
                SnackbarUtils.show(
                    rl_root,
                    getString(R.string.error_invalid_file_format)
                )
            }
        }
    }

    // Starts DownloadIntentService for one message, with a URL built from the server host, a
    // folder chosen by content type, and the message's server file name.
    private fun downloadFile(message: MessageBean)
    {
        when (message.contentType)
        {
            // Images and contacts share the original-images folder, audio and video each have
            // their own, and any other content type starts no download.
            EnumUtils.ContentType.IMAGE.ordinal -> {
                val downloadIntent =
                    Intent(this.applicationContext, DownloadIntentService::class.java)
                downloadIntent.putExtra("stanza_id", message.stanzaId)
                downloadIntent.putExtra(
                    "file_url",
                    "https://${ServerSettings.HOST}/messia/public/uploads/uploadFile/images/original/" + message.serverFileName
                )
                downloadIntent.putExtra(
                    "server_file_name",
                    message.serverFileName
                )
                downloadIntent.putExtra("content_type", message.contentType)
                // The service is started on the application context, so it does not depend on this
                // activity's lifetime.
                applicationContext.startService(downloadIntent)
            }
            EnumUtils.ContentType.AUDIO.ordinal -> {
                val downloadIntent =
                    Intent(this.applicationContext, DownloadIntentService::class.java)
                downloadIntent.putExtra("stanza_id", message.stanzaId)
                downloadIntent.putExtra(
                    "file_url",
                    "https://${ServerSettings.HOST}/messia/public/uploads/uploadFile/audios/" + message.serverFileName
                )
                downloadIntent.putExtra(
                    "server_file_name",
                    message.serverFileName
                )
                downloadIntent.putExtra("content_type", message.contentType)
                applicationContext.startService(downloadIntent)
            }
            EnumUtils.ContentType.VIDEO.ordinal -> {
                val downloadIntent =
                    Intent(this.applicationContext, DownloadIntentService::class.java)
                downloadIntent.putExtra("stanza_id", message.stanzaId)
                downloadIntent.putExtra(
                    "file_url",
                    "https://${ServerSettings.HOST}/messia/public/uploads/uploadFile/videos/" + message.serverFileName
                )
                downloadIntent.putExtra(
                    "server_file_name",
                    message.serverFileName
                )
                downloadIntent.putExtra("content_type", message.contentType)
                applicationContext.startService(downloadIntent)
            }
            // A contact message has a file only when a photo was uploaded with it, so a null
            // server file name skips the download.
            EnumUtils.ContentType.CONTACT.ordinal -> if (message.serverFileName != null)
            {
                val downloadIntent =
                    Intent(this.applicationContext, DownloadIntentService::class.java)
                downloadIntent.putExtra("stanza_id", message.stanzaId)
                downloadIntent.putExtra(
                    "file_url",
                    "https://${ServerSettings.HOST}/messia/public/uploads/uploadFile/images/original/" + message.serverFileName
                )
                downloadIntent.putExtra(
                    "server_file_name",
                    message.serverFileName
                )
                downloadIntent.putExtra("content_type", message.contentType)
                applicationContext.startService(downloadIntent)
            }
        }
    }

    // Hands the file, an optional thumbnail and the message's stanza id and JIDs to
    // UploadIntentService; only video uploads pass a thumbnail.
    private fun uploadFile(file: File, thumbnailFile: File? = null, message: MessageBean)
    {
        val uploadIntent = Intent(this, UploadIntentService::class.java)
        uploadIntent.putExtra("file", file)
        // The thumb_file extra is left out entirely when there is no thumbnail.
        if (thumbnailFile != null) uploadIntent.putExtra("thumb_file", thumbnailFile)
        uploadIntent.putExtra("stanza_id", message.stanzaId)
        uploadIntent.putExtra("to_jid", message.toJid)
        uploadIntent.putExtra("from_jid", message.fromJid)
        startService(uploadIntent)
    }

    // Builds an image message from the picked or captured file, saves it and starts the upload.
    private fun processImage(dataUri: Uri?)
    {
        if (dataUri == null)
            SnackbarUtils.show(
                rl_root,
                getString(R.string.error_something_went_wrong_please_retry)
            )
        else
        {
            val filePath = FileUtil.getRealPath(
                this@ChatActivity,
                dataUri
            )
            if (filePath != null)
            {
                val f = File(filePath)
                val timeStamp = Utils.getUnixTimestamp()
                val chatType = getChatType()
                when
                {
                    chatType == EnumUtils.ChatType.INDIVIDUAL.ordinal || chatType == EnumUtils.ChatType.SECRET.ordinal -> {
                        MessageBean(
                            stanzaId = timeStamp.toString(),
                            toJid = XmppUtils.getJid(getOtherUserId()),
                            fromJid = XmppUtils.getJid(PreferenceUtils.getId(this)),
                            content = getString(R.string.image),
                            timestamp = timeStamp,
                            contentType = EnumUtils.ContentType.IMAGE.ordinal,
                            messageState = EnumUtils.MessageState.PENDING.ordinal,
                            type = Message.Type.chat.ordinal,
                            fileUri = Uri.fromFile(f).toString(),
                            filePath = f.absolutePath,
                            fileName = f.name,
                            fileMimeType = f.absolutePath.getMimeType(),
                            isSecret = getSecretChat(),
                            selfDestructTimeInSec = PreferenceUtils
                                .getSelfDestructTimerValue(this, getOtherUserId())
                        )
                    }
                    chatType == EnumUtils.ChatType.GROUP.ordinal -> {
                        MessageBean(
                            stanzaId = timeStamp.toString(),
                            toJid = XmppUtils.getGroupJid(getGroupId()),
                            fromJid = XmppUtils.getJid(PreferenceUtils.getId(this)),
                            content = getString(R.string.image),
                            timestamp = timeStamp,
                            contentType = EnumUtils.ContentType.IMAGE.ordinal,
                            messageState = EnumUtils.MessageState.PENDING.ordinal,
                            type = Message.Type.groupchat.ordinal,
                            fileUri = Uri.fromFile(f).toString(),
                            filePath = f.absolutePath,
                            fileName = f.name,
                            fileMimeType = f.absolutePath.getMimeType()
                        )
                    }
                    else -> null
                }?.run {
                    DatabaseCreateUtils.apply {
                        when
                        {
                            chatType == EnumUtils.ChatType.INDIVIDUAL.ordinal || chatType == EnumUtils.ChatType.SECRET.ordinal -> saveIndividualMessageAsync(applicationContext, this@run)
                            chatType == EnumUtils.ChatType.GROUP.ordinal -> saveGroupMessageAsync(
                                applicationContext,
                                PreferenceUtils.getId(applicationContext),
                                getGroupId(),
                                this@run
                            )
                        }
                    }
                    // The picked file itself is uploaded; no copy or resize happens here.
                    uploadFile(f, message = this)
                }
            }
        }
    }

    // Called from the image/video picker dialog; the camera branch first creates the file the
    // camera app will write into.
    override fun pickImage()
    {
        Log.i(TAG, "pickImage()")
        if (pickFromCamera)
        {
            // A new unique file is made for each capture, replacing the one saved for the previous
            // capture.
            outputCameraFile = FileUtil.createFile(
                this,
                EnumUtils.ContentType.IMAGE.ordinal,
                FileUtil.getUniqueFileName(EnumUtils.ContentType.IMAGE.ordinal)!!
            )
            outputCameraFile?.let {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // Before Nougat a plain file URI is passed; from Nougat on, a file URI handed to
                // another app throws, so a FileProvider URI with the ".provider" authority is
                // used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                {
                    intent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(it)
                    )
                }
                else
                {
                    // The authority must match a FileProvider declared for this package, or
                    // getUriForFile throws.
                    intent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(
                            applicationContext,
                            applicationContext.packageName + ".provider",
                            it
                        )
                    )
                }
                startActivityForResult(
                    intent,
                    RC_PICK_IMAGE_FROM_CAMERA
                )
            }
        }
        else
        {
            startActivityForResult(
                Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                ),
                RC_PICK_IMAGE_FROM_GALLARY
            )
        }
    }

    // Called from the image/video picker dialog; records or picks a video and sends the result to
    // processVideo.
    override fun pickVideo()
    {
        Log.i(TAG, "pickVideo()")
        if (pickFromCamera)
        {
            // Asks the camera app for portrait recording.
            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            intent.putExtra(
                MediaStore.EXTRA_SCREEN_ORIENTATION,
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            )
            startActivityForResult(
                intent,
                RC_PICK_VIDEO_FROM_CAMERA
            )
        }
        else
        {
            // The picker is aimed at the media store and the type is narrowed to videos.
            val intent = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            intent.putExtra(
                MediaStore.EXTRA_SIZE_LIMIT,
                50L
            )
            intent.type = "video/*"
            startActivityForResult(
                intent,
                RC_PICK_VIDEO_FROM_GALLARY
            )
        }
    }

    // Shows the image/video choice dialog; allowing state loss lets it be committed from
    // permission callbacks that may arrive after state was saved.
    private fun showPickerDialog()
    {
        supportFragmentManager.beginTransaction().add(
            ImageVideoPickerDialogFragment.newInstance(),
            ImageVideoPickerDialogFragment.TAG
        ).commitNowAllowingStateLoss()
    }

    // Called when a timer is chosen from the list shown by the self-destruct menu item; stores the
    // choice for the other user and sends an INFO message that announces it.
    override fun onTimerSelected(position: Int)
    {
        Log.i(TAG, "onTimerSelected()")
        // The position indexes the self_destruct_timer_value integer array resource, so the list
        // shown must follow the same order as that array.
        val selfDestructTimerValue =
            resources.getIntArray(R.array.self_destruct_timer_value)[position]
        PreferenceUtils.setSelfDestructTimerValue(
            this,
            getOtherUserId(),
            selfDestructTimerValue
        )
        val timeStamp = Utils.getUnixTimestamp()
        // The INFO message carries the formatted duration as content and the raw value in
        // selfDestructTimeInSec, and is always addressed to the other user.
        MessageBean(
            stanzaId = timeStamp.toString(),
            toJid = XmppUtils.getJid(getOtherUserId()),
            fromJid = XmppUtils.getJid(PreferenceUtils.getId(this)),
            content = FormatUtils.getFormattedTime(this, selfDestructTimerValue),
            timestamp = timeStamp,
            contentType = EnumUtils.ContentType.INFO.ordinal,
            messageState = EnumUtils.MessageState.PENDING.ordinal,
            type = Message.Type.normal.ordinal,
            isSecret = getSecretChat(),
            selfDestructTimeInSec = selfDestructTimerValue
        ).run {
            // Saved as an individual message whatever the chat type; it is sent only when the chat
            // service is bound.
            DatabaseCreateUtils.saveIndividualMessageAsync(this@ChatActivity, this)
            if (xmppChatService != null)
            {
                xmppChatService!!.sendMessage(this@run)
            }
        }
    }

    // Releases everything init() and the pickers set up before the activity is destroyed: the
    // contact task, both Rx subscriptions, the delete call and all Realm change listeners.
    override fun onDestroy()
    {
        // Cancelling interrupts the background work, and AsyncTask then skips onPostExecute.
        fetchContactTask?.cancel(true)
        if (allMessagesDisposable != null && !allMessagesDisposable!!.isDisposed) allMessagesDisposable!!.dispose()
        if (deleteGroupDisposable != null && !deleteGroupDisposable!!.isDisposed) deleteGroupDisposable!!.dispose()
        presenceBean?.let { RealmObject.removeAllChangeListeners(it) }
        groupBean?.let { RealmObject.removeAllChangeListeners(it) }
        allChatTypeMessages?.removeAllChangeListeners()
        if (allChatTypeMessagesDisposable != null && !allChatTypeMessagesDisposable!!.isDisposed) allChatTypeMessagesDisposable!!.dispose()
        super.onDestroy()
    }

    // Compresses a picked or recorded video off the main thread, then builds, saves and uploads
    // the video message. As an inner class it holds the activity, which the lint suppression
    // accepts.
    @SuppressLint("StaticFieldLeak")
    private inner class VideoCompressor(
        val videoInPath: String,
        val videoOutPath: String,
        val videoThumbFilePath: String
    ) : AsyncTask<Void, Void, Boolean>()
    {
        /**
         * The toast tells the user compression has started, since there is no other progress
         * display.
         */
        override fun onPreExecute()
        {
            super.onPreExecute()
            ToastUtils.show(this@ChatActivity, getString(R.string.compressing_video))
        }

        /**
         * Returns false when conversion fails or throws; a thrown exception also shows a retry
         * toast, which runOnUiThread moves to the main thread.
         */
        override fun doInBackground(vararg voids: Void): Boolean?
        {
            var compressed = false
            try
            {
                compressed =
                        MediaController.getInstance().convertVideo(videoInPath, videoOutPath)
            }
            catch (ex: Exception)
            {
                // Toasts must be shown from the main thread, and doInBackground runs on a worker
                // thread.
                runOnUiThread {
                    ToastUtils.show(
                        this@ChatActivity,
                        getString(R.string.error_something_went_wrong_please_retry)
                    )
                }
            }

            return compressed
        }

        /**
         * Runs on the main thread with the result of doInBackground, which never returns null, so
         * the !! below holds.
         */
        override fun onPostExecute(compressed: Boolean?)
        {
            super.onPostExecute(compressed)
            // A failed compression ends here with no message beyond any toast already shown.
            if (compressed!!)
            {
                val videoOutFile = File(videoOutPath)
                val videoThumbFile = File(videoThumbFilePath)
                // Compressed videos above 50 MB are rejected
                if (videoOutFile.length() > 52428800L)
                {
                    ToastUtils.show(
                        this@ChatActivity,
                        getString(R.string.error_video_size)
                    )
                }
                else
                {
                    // The stanza id and timestamp are taken after compression, not when the video
                    // was picked.
                    val timeStamp = Utils.getUnixTimestamp()
                    val chatType = getChatType()
                    when
                    {
                        chatType == EnumUtils.ChatType.INDIVIDUAL.ordinal || chatType == EnumUtils.ChatType.SECRET.ordinal -> {
                            MessageBean(
                                stanzaId = timeStamp.toString(),
                                toJid = XmppUtils.getJid(getOtherUserId()),
                                fromJid = XmppUtils.getJid(PreferenceUtils.getId(this@ChatActivity)),
                                content = getString(R.string.video),
                                timestamp = timeStamp,
                                contentType = EnumUtils.ContentType.VIDEO.ordinal,
                                messageState = EnumUtils.MessageState.PENDING.ordinal,
                                type = Message.Type.chat.ordinal,
                                fileUri = Uri.fromFile(videoOutFile).toString(),
                                filePath = videoOutFile.absolutePath,
                                fileName = videoOutFile.name,
                                fileMimeType = videoOutFile.absolutePath.getMimeType(),
                                videoThumbFilePath = videoThumbFilePath,
                                isSecret = getSecretChat(),
                                selfDestructTimeInSec = PreferenceUtils.getSelfDestructTimerValue(
                                    this@ChatActivity,
                                    getOtherUserId()
                                )
                            )
                        }
                        chatType == EnumUtils.ChatType.GROUP.ordinal -> {
                            // The group message does not record the thumbnail path, though the
                            // thumbnail file is still uploaded below.
                            MessageBean(
                                stanzaId = timeStamp.toString(),
                                toJid = XmppUtils.getGroupJid(getGroupId()),
                                fromJid = XmppUtils.getJid(PreferenceUtils.getId(this@ChatActivity)),
                                content = getString(R.string.video),
                                timestamp = timeStamp,
                                contentType = EnumUtils.ContentType.VIDEO.ordinal,
                                messageState = EnumUtils.MessageState.PENDING.ordinal,
                                type = Message.Type.groupchat.ordinal,
                                fileUri = Uri.fromFile(videoOutFile).toString(),
                                filePath = videoOutFile.absolutePath,
                                fileName = videoOutFile.name,
                                fileMimeType = videoOutFile.absolutePath.getMimeType()
                            )
                        }
                        else -> null
                    }?.run {
                        DatabaseCreateUtils.apply {
                            when
                            {
                                chatType == EnumUtils.ChatType.INDIVIDUAL.ordinal || chatType == EnumUtils.ChatType.SECRET.ordinal -> saveIndividualMessageAsync(applicationContext, this@run)
                                chatType == EnumUtils.ChatType.GROUP.ordinal -> saveGroupMessageAsync(
                                    applicationContext,
                                    PreferenceUtils.getId(applicationContext),
                                    getGroupId(),
                                    this@run
                                )
                            }
                        }
                        // The compressed file is uploaded together with its thumbnail.
                        uploadFile(videoOutFile, videoThumbFile, this)
                    }
                }
            }
        }
    }

    // Reads a picked contact's name, first phone number and photo thumbnail in the background,
    // then builds a contact message from them on the main thread.
    @SuppressLint("StaticFieldLeak")
    inner class FetchContactTask(private val uri: Uri) : AsyncTask<Void, Void, Boolean>()
    {
        /**
         * Stays null when the contact has no phone number, the number cannot be parsed or a query
         * fails; onPostExecute then sends nothing.
         */
        private var contactBean: ContactBean? = null

        /**
         * Always returns true; success is shown by contactBean being set.
         */
        override fun doInBackground(vararg voids: Void): Boolean
        {
            fetchContact(uri)
            return true
        }

        /**
         * Queries the contact row, then its phone rows, and fills contactBean from the first phone
         * entry.
         */
        private fun fetchContact(uri: Uri)
        {
            // PhoneNumberUtil is created per lookup from the activity's context.
            val phoneUtil = PhoneNumberUtil.createInstance(this@ChatActivity)
            try
            {
                // takeIf with moveToFirst closes an empty cursor itself, because use() never runs
                // on the null it yields.
                contentResolver.query(
                    uri,
                    arrayOf(
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER
                    ),
                    null,
                    null,
                    null
                )?.takeIf { it.moveToFirst() || run { it.close(); false } }
                    ?.use { cursor ->
                        val id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                        val name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                        // Contacts without a phone number are skipped, leaving contactBean null.
                        if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0)
                            // Phone rows are matched by the contact's _ID; only the first row is
                            // read.
                            contentResolver.query(
                                ContactsContract
                                    .CommonDataKinds.Phone.CONTENT_URI, arrayOf(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
                                ),
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                arrayOf<String?>(id),
                                null
                            )?.takeIf { it.moveToFirst() || run { it.close(); false } }
                                ?.use { pCur ->
                                    try
                                    {
                                        // The number is parsed with the device's country as the
                                        // default region. Example: a number written as "+49 30
                                        // 1234567" gives country code 49 and national number
                                        // 301234567, stored as "+49" and "301234567".
                                        val phone =
                                            phoneUtil.parse(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), Locale.getDefault().country)
                                        val photoThumbUri =
                                            pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI))
                                        // The photo thumbnail URI may be null; onPostExecute uses
                                        // that to decide between sending straight away and
                                        // uploading the photo first.
                                        this.contactBean = ContactBean(
                                            displayName = name,
                                            country_code = "+" + phone.countryCode,
                                            mobile_no = phone.nationalNumber.toString(),
                                            photoThumbUri = photoThumbUri
                                        )
                                    }
                                    catch (ex: NumberParseException)
                                    {
                                        Log.e(
                                            TAG,
                                            "Error in parsing number : " + ex.message
                                        )
                                    }

                                }
                    }

            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }

        }

        /**
         * Builds the contact message only when a contact was read; its number, name and URI all
         * come from contactBean and the picked URI.
         */
        override fun onPostExecute(result: Boolean)
        {
            Log.i(TAG, "onPostExecute() result: $result")
            if (result)
            {
                if (contactBean != null)
                {
                    val timeStamp = Utils.getUnixTimestamp()
                    val chatType = getChatType()
                    when
                    {
                        chatType == EnumUtils.ChatType.INDIVIDUAL.ordinal || chatType == EnumUtils.ChatType.SECRET.ordinal -> {
                            MessageBean(
                                stanzaId = timeStamp.toString(),
                                toJid = XmppUtils.getJid(getOtherUserId()),
                                fromJid = XmppUtils.getJid(PreferenceUtils.getId(this@ChatActivity)),
                                content = getString(R.string.contact),
                                timestamp = timeStamp,
                                contentType = EnumUtils.ContentType.CONTACT.ordinal,
                                messageState = EnumUtils.MessageState.PENDING.ordinal,
                                type = Message.Type.chat.ordinal,
                                contactCountryCode = contactBean!!.country_code,
                                contactMobile = contactBean!!.mobile_no,
                                contactDisplayName = contactBean!!.displayName,
                                contactUri = uri.toString(),
                                isSecret = getSecretChat(),
                                selfDestructTimeInSec = PreferenceUtils.getSelfDestructTimerValue(this@ChatActivity, getOtherUserId())
                            )
                        }
                        chatType == EnumUtils.ChatType.GROUP.ordinal -> {
                            MessageBean(
                                stanzaId = timeStamp.toString(),
                                toJid = XmppUtils.getGroupJid(getGroupId()),
                                fromJid = XmppUtils.getJid(PreferenceUtils.getId(this@ChatActivity)),
                                content = getString(R.string.contact),
                                timestamp = timeStamp,
                                contentType = EnumUtils.ContentType.CONTACT.ordinal,
                                messageState = EnumUtils.MessageState.PENDING.ordinal,
                                type = Message.Type.groupchat.ordinal,
                                contactCountryCode = contactBean!!.country_code,
                                contactMobile = contactBean!!.mobile_no,
                                contactDisplayName = contactBean!!.displayName,
                                contactUri = uri.toString()
                            )
                        }
                        else -> null
                    }?.run {
                        // Contacts without a photo have nothing to upload
                        if (contactBean!!.photoThumbUri == null)
                            isSynced = true
                        else
                        {
                            // The contact's photo is copied into a new app image file, and that
                            // copy is what gets uploaded.
                            val outImageFile = FileUtil.createFile(
                                this@ChatActivity, EnumUtils.ContentType.IMAGE.ordinal, FileUtil
                                    .getUniqueFileName(EnumUtils.ContentType.IMAGE.ordinal)!!
                            )
                            // Both !! will throw if the file cannot be created or the photo cannot
                            // be opened.
                            copyInputStreamToFile(
                                outImageFile!!,
                                contentResolver.openInputStream(Uri.parse(contactBean!!.photoThumbUri!!))!!
                            )
                            fileUri = contactBean!!.photoThumbUri
                            filePath = outImageFile.absolutePath
                            fileName = outImageFile.name
                            fileMimeType = outImageFile.absolutePath.getMimeType()
                            // The upload starts before the message is saved below; it receives the
                            // same stanza id and JIDs as the saved message.
                            uploadFile(outImageFile, message = this)
                        }
                        // Saved for both cases: marked synced when there is no photo, or with the
                        // copied photo's file fields otherwise.
                        DatabaseCreateUtils.apply {
                            when
                            {
                                chatType == EnumUtils.ChatType.INDIVIDUAL.ordinal || chatType == EnumUtils.ChatType.SECRET.ordinal -> saveIndividualMessageAsync(
                                    applicationContext,
                                    this@run
                                )
                                chatType == EnumUtils.ChatType.GROUP.ordinal -> saveGroupMessageAsync(
                                    applicationContext,
                                    PreferenceUtils.getId(applicationContext),
                                    getGroupId(),
                                    this@run
                                )
                            }
                        }
                        // Only a contact without a photo is sent here; one with a photo is left to
                        // the upload flow, like the other file messages.
                        if (contactBean!!.photoThumbUri == null) xmppChatService?.sendMessage(this)
                    }
                }
            }
        }
    }
}
