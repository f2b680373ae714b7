/*
 * Tests groups built on XMPP multi-user chat rooms together with the backend's group API. groupOf
 * prepares a group as another phone would have made it: it creates a persistent, members-only room
 * through a separate Smack connection, grants membership, and then registers the group with the
 * backend. xmpp and join let test users take part in a room, and their connections are kept in
 * others so tearDown can close them. start brings the app to Home with XMPP authenticated, and
 * openGroupChat and details walk on to the chat and detail screens. Results are checked in Realm
 * through stored and realm, in the backend through api, and on screen through Host.visibleTexts;
 * PhoneContacts supplies the phone's contacts and cropPhoto plays the gallery and cropper.
 */
package com.app.messia

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ResultReceiver
import android.provider.ContactsContract
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.AbsListView
import android.widget.EditText
import android.widget.TextView
import com.app.messia.activity.AddMemberGroupActivity
import com.app.messia.activity.ChatActivity
import com.app.messia.activity.GroupDetailActivity
import com.app.messia.activity.HomeActivity
import com.app.messia.activity.MessiaCallActivity
import com.app.messia.activity.PhotoPreviewActivity
import com.app.messia.connection.ApiService
import com.app.messia.fragment.NewGroupFragment
import com.app.messia.fragment.UserDetailFrag
import com.app.messia.model.bean.ContactBean
import com.app.messia.model.bean.ConversationBean
import com.app.messia.model.bean.GroupBean
import com.app.messia.model.bean.MessageBean
import com.app.messia.model.bean.UserBean
import com.app.messia.service.FetchGroupDetailsIntentService
import com.app.messia.service.FetchUserGroupIntentService
import com.app.messia.service.XmppChatService
import com.app.messia.util.EnumUtils
import com.app.messia.util.ServerSettings
import com.app.messia.util.XmppUtils
import io.realm.Realm
import okhttp3.MediaType
import okhttp3.RequestBody
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

/** Groups over XMPP multi-user chat: other members are plain Smack clients. */
@RunWith(RobolectricTestRunner::class)
class GroupTest {

    /**
     * Built on first use, so a test that never calls the backend directly never creates it.
     */
    private val api by lazy { ApiService.create() }
    /**
     * Smack connections opened by the tests, so that tearDown can close them.
     */
    private val others = ArrayList<XMPPTCPConnection>()

    @After
    fun tearDown() {
        // runCatching keeps one failed disconnect from skipping the rest and Host.reset.
        others.forEach { runCatching { it.disconnect() } }
        Host.reset()
    }

    @Test
    fun createGroupWithAMemberAndAPhoto() {
        val me = Users.signUp()
        val mia = Users.signUp(firstName = "Mia")
        val miaXmpp = xmpp(mia)
        // The listener is in place before the app sends anything, so no invitation is missed.
        val invited = invitations(miaXmpp)
        contacts(mia)
        val home = start(me)
        Host.runStartedServices()
        // Waits until exactly one synced contact has been matched to a backend user, so the member
        // list has a row to pick.
        Host.waitUntil { realm { it.where(ContactBean::class.java).isNotNull("userBean").findAll().size } == 1 }
        home.findViewById<View>(R.id.ll_new_groups).performClick()
        Host.idle(300)
        Host.idle()
        val page = (home.supportFragmentManager.findFragmentById(R.id.fl_container) as NewGroupFragment).view!!
        page.findViewById<View>(R.id.iv_next).performClick()
        // Next with an empty name must only show an error; the name check comes before the member
        // check.
        Host.idle()
        assertTrue(shows(home, R.string.error_empty_group_name))
        page.findViewById<EditText>(R.id.et_group_name).setText("Trip")
        page.findViewById<View>(R.id.iv_next).performClick()
        Host.idle()
        assertTrue(shows(home, R.string.error_no_member_selected_for_group_formation))
        // Picks the only contact, the one that matches the second user.
        page.findViewById<RecyclerView>(R.id.rv_group).getChildAt(0).performClick()
        page.findViewById<View>(R.id.iv_groups).performClick()
        cropPhoto(home)
        page.findViewById<View>(R.id.iv_next).performClick()

        // Waits until a ChatActivity is queued to start; creating the group takes rooms and
        // backend calls first.
        Host.waitUntil { shadowOf(Host.app).peekNextStartedActivity()?.component?.className == ChatActivity::class.java.name }
        val chat = Host.next()!!
        val id = chat.intent.getStringExtra("group_id")!!
        assertEquals(EnumUtils.ChatType.GROUP.ordinal, chat.intent.getIntExtra("chat_type", -1))
        // Queried from the member's own connection, the room has to be persistent and
        // members-only.
        val info = MultiUserChatManager.getInstanceFor(miaXmpp).getRoomInfo(JidCreate.entityBareFrom(XmppUtils.getGroupJid(id)))
        assertTrue(info.isPersistent && info.isMembersOnly)
        val backend = api.groupDetails(me.access_token!!, id).execute().body()!!.result
        assertEquals("Trip", backend.name)
        assertTrue(backend.imageUrl != null)
        // The group is stored in Realm with this user as admin and both users as members.
        val group = stored(id)!!
        assertEquals(me.id, group.adminId)
        assertEquals(setOf(me.id, mia.id), group.users.map { it.id }.toSet())
        assertEquals(EnumUtils.ChatType.GROUP.ordinal, realm { it.where(ConversationBean::class.java).equalTo("id", id).findFirst()!!.type })
        // The member gets exactly one invitation, and it is for this group.
        Host.waitUntil { invited == listOf(id) }

        say(join(miaXmpp, mia, id), "Hello group")
        Host.waitUntil { stored(id)!!.messages.any { it.content == "Hello group" } }
    }

    @Test
    fun nextBeforeTheChatServiceIsBoundGivesTheScreenBack() {
        val me = Users.signUp()
        contacts(Users.signUp(firstName = "Mia"))
        shadowOf(Host.app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Users.logIn(me)
        // Marked unbindable before the launch, so the screens never get the chat service.
        shadowOf(Host.app).declareComponentUnbindable(ComponentName(Host.app, XmppChatService::class.java))
        Host.launch()
        // Idles 2 s so that the start can reach Home by itself; startLoggedIn is not used here.
        Host.idle(2000)
        val home = Host.next() as HomeActivity
        val page = newGroup(home, "Trip")
        page.findViewById<View>(R.id.iv_next).performClick()
        Host.idle()
        // Without the service, Next gives up: the progress bar is hidden again and a failure
        // message is shown.
        assertEquals(View.GONE, page.findViewById<View>(R.id.main_progress_bar).visibility)
        assertTrue(shows(home, R.string.error_failed_to_create_group))
    }

    @Test
    fun groupMadeWhileTheAppIsLeftIsSavedOnReturn() {
        val me = Users.signUp()
        contacts(Users.signUp(firstName = "Mia"))
        val home = start(me)
        val page = newGroup(home, "Trip")
        val log = File(Users.outbox.parentFile, "backend.log")
        // Counts successful createGroup calls in the backend log; a new one marks the moment the
        // backend holds the group.
        fun sent() = log.readLines().count { it.endsWith("/createGroup -> 200") }
        val before = sent()
        page.findViewById<View>(R.id.iv_next).performClick()
        // the room made, its answer on the main thread sends the group: the app is left once the backend has it
        val main = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 15000
        // Runs main-looper tasks one at a time, sleeping 5 ms whenever the looper is idle, until a
        // new createGroup appears or 15 s pass, so the app can be paused right after the backend
        // answers.
        while (sent() == before && System.currentTimeMillis() < end) if (main.isIdle) Thread.sleep(5) else main.runOneTask()
        // the answer comes while the app is away: the group is saved and home is put back without a crash
        Host.controller(home).pause().stop()
        Host.waitUntil { shadowOf(Host.app).peekNextStartedActivity()?.component?.className == ChatActivity::class.java.name }
        Host.idle(300)
        Host.controller(home).restart().resume()
        // After returning, the group queued to open is stored with its name.
        assertEquals("Trip", stored(Host.next()!!.intent.getStringExtra("group_id")!!)!!.name)
    }

    /** The new group screen, named, with the first contact picked (the contacts synced first). */
    private fun newGroup(home: HomeActivity, name: String): View {
        // Runs the started contact sync and waits for its one matched contact, so row 0 is that
        // contact.
        Host.runStartedServices()
        Host.waitUntil { realm { it.where(ContactBean::class.java).isNotNull("userBean").findAll().size } == 1 }
        home.findViewById<View>(R.id.ll_new_groups).performClick()
        Host.idle(300)
        Host.idle()
        // The NewGroupFragment shown in fl_container after the click and idling.
        val page = (home.supportFragmentManager.findFragmentById(R.id.fl_container) as NewGroupFragment).view!!
        page.findViewById<EditText>(R.id.et_group_name).setText(name)
        page.findViewById<RecyclerView>(R.id.rv_group).getChildAt(0).performClick()
        return page
    }

    @Test
    fun invitationJoinsTheRoomAndListsTheGroup() {
        val me = Users.signUp()
        val ann = Users.signUp(firstName = "Ann")
        val home = start(me)
        Host.runStartedServices()
        // The other user is the admin here and this user only a member.
        val id = groupOf(ann, me)
        val room = join(xmpp(ann), ann, id)
        // The invitation is sent to this user's bare JID, which is what the app reacts to.
        room.invite(JidCreate.entityBareFrom(XmppUtils.getJid(me.id)), "Join us")

        // The started services are run on each check so the invited group can be fetched and
        // stored.
        Host.waitUntil { Host.runStartedServices(); stored(id) != null }
        // The app joins the room using its user id as the nickname.
        Host.waitUntil { room.occupants.any { it.resourceOrNull.toString() == me.id.toString() } }
        // "Team" is the name that groupOf gives every group.
        Host.waitUntil { Host.visibleTexts(home).contains("Team") }
    }

    @Test
    fun groupChatShowsHistoryAndMessagesBothWays() {
        val me = Users.signUp()
        val mia = Users.signUp(firstName = "Mia")
        val id = groupOf(me, mia)
        val room = join(xmpp(mia), mia, id)
        // Sent before the app joins, so it has to arrive as room history.
        say(room, "Before you came")
        val chat = openGroupChat(start(me), room)
        Host.waitUntil { Host.visibleTexts(chat).containsAll(listOf("Mia User", "Before you came")) }

        say(room, "Hi all")
        Host.waitUntil { Host.visibleTexts(chat).contains("Hi all") }
        // The sender is resolved from the room nickname to the member's user id.
        assertEquals(mia.id, realm { it.where(MessageBean::class.java).equalTo("content", "Hi all").findFirst()!!.fromUser!!.id })
        chat.findViewById<EditText>(R.id.et_message).setText("Hello Mia")
        chat.findViewById<View>(R.id.iv_send).performClick()
        // Blocks until the app's text reaches the member's room connection.
        heard(room, "Hello Mia")
    }

    @Test
    fun groupDetailsShowMembersAndAMemberCanBeCalled() {
        val me = Users.signUp()
        val mia = Users.signUp(firstName = "Mia")
        val id = groupOf(me, mia)
        val chat = openGroupChat(start(me))
        Host.runStartedServices()
        // The services are run first so the fetched details, members and admin included, are
        // stored.
        Host.waitUntil { stored(id)!!.users.map { it.id }.toSet() == setOf(me.id, mia.id) }
        assertEquals(me.id, stored(id)!!.adminId)
        val details = details(chat)
        assertEquals("Team", details.findViewById<TextView>(R.id.tv_group_name).text.toString())
        // The count includes the admin: with one member added, it is two.
        assertEquals("2 members", details.findViewById<TextView>(R.id.tv_members).text.toString())
        // "Test User" is this user, the admin; only the admin's row shows the admin label.
        assertEquals(View.VISIBLE, memberRow(details, "Test User").findViewById<View>(R.id.tv_admin_text).visibility)
        assertEquals(View.GONE, memberRow(details, "Mia User").findViewById<View>(R.id.tv_admin_text).visibility)
        // Non-admin rows show the more button, and the admin may add members but has no leave
        // button.
        assertEquals(View.VISIBLE, memberRow(details, "Mia User").findViewById<View>(R.id.iv_more).visibility)
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.iv_add_members).visibility)
        assertEquals(View.GONE, details.findViewById<View>(R.id.btn_leave_group).visibility)

        memberRow(details, "Mia User").performClick()
        Host.idle()
        // Tapping a member row opens the user sheet over the details screen.
        val sheet = details.supportFragmentManager.findFragmentByTag(UserDetailFrag.TAG)!!
        sheet.view!!.findViewById<View>(R.id.iv_call).performClick()
        val call = shadowOf(Host.app).nextStartedActivity
        assertEquals(MessiaCallActivity::class.java.name, call.component!!.className)
        assertEquals(mia.id, call.getIntExtra("user_id", -1))
    }

    @Test
    fun renameStoresAndShowsTheNewName() {
        val me = Users.signUp()
        val id = groupOf(me, Users.signUp())
        val chat = openGroupChat(start(me))
        val details = details(chat)
        details.findViewById<View>(R.id.iv_edit).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's EditText is found by walking its window's view tree.
        find(dialog.window!!.decorView, EditText::class.java)!!.setText("Renamed")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Saving finishes the details screen; the new name has to reach Realm, the backend and the
        // chat's title.
        Host.waitUntil { details.isFinishing && stored(id)!!.name == "Renamed" }
        assertEquals("Renamed", api.groupDetails(me.access_token!!, id).execute().body()!!.result.name)
        Host.waitUntil { chat.findViewById<TextView>(R.id.tv_toolbar_title).text.toString() == "Renamed" }
    }

    @Test
    fun newGroupPhotoIsCompressedUploadedAndStored() {
        val me = Users.signUp()
        val id = groupOf(me, Users.signUp())
        val details = details(openGroupChat(start(me)))
        details.findViewById<View>(R.id.iv_banner).performClick()
        val preview = Host.next() as PhotoPreviewActivity
        shadowOf(preview).clickMenuItem(R.id.action_upload_image)
        // The photo is picked and cropped, then handed back to the preview screen, which uploads
        // it.
        cropPhoto(preview)

        Host.waitUntil { stored(id)!!.imageUrl != null }
        // Downloads the uploaded original from the backend's upload path for group images.
        val served = URL("http://${ServerSettings.HOST}/messia/public/uploads/groupImage/original/${stored(id)!!.imageUrl}").readBytes()
        val compressed = File(preview.getExternalFilesDir(null) ?: preview.filesDir, "image").listFiles()!!.single()
        // The file the app compressed, the only one in its "image" folder, has to be the bytes the
        // backend serves.
        assertArrayEquals(compressed.readBytes(), served)
    }

    @Test
    fun adminAddsAMemberFromTheContacts() {
        val me = Users.signUp()
        val max = Users.signUp(firstName = "Max")
        val id = groupOf(me, Users.signUp())
        // The new member's invitations are collected before the app adds them.
        val invited = invitations(xmpp(max))
        contacts(max)
        val home = start(me)
        Host.runStartedServices()
        Host.waitUntil { realm { it.where(ContactBean::class.java).isNotNull("userBean").findAll().size } == 1 }
        val details = details(openGroupChat(home))
        details.findViewById<View>(R.id.iv_add_members).performClick()
        val add = Host.next() as AddMemberGroupActivity
        Host.idle()
        add.findViewById<RecyclerView>(R.id.rv_group).getChildAt(0).performClick()
        add.findViewById<View>(R.id.fab_tick).performClick()

        // The add screen finishes once the member is invited and saved.
        Host.waitUntil { add.isFinishing }
        Host.waitUntil { invited == listOf(id) }
        assertTrue(stored(id)!!.users.any { it.id == max.id })
        // The new member is also in the backend's group.
        assertTrue(api.groupDetails(me.access_token!!, id).execute().body()!!.result.users.any { it.id == max.id })
    }

    @Test
    fun aFailedInviteGivesTheAddMemberScreenBack() {
        val me = Users.signUp()
        // Reaches the add screen with a member picked; the failure is caused only after that.
        val add = pickedToAdd(me, Users.signUp())
        // this user logs in elsewhere with the app's resource: the server closes the app's session
        val config = XMPPTCPConnectionConfiguration.builder().setXmppDomain(ServerSettings.HOST)
            .setHostAddress(InetAddress.getByName(ServerSettings.HOST)).setResource("messia")
            .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build()
        others.add(XMPPTCPConnection(config).apply { connect().login(me.id.toString(), me.access_token) })
        // Waits for the app to lose its session, so the invite fails.
        Host.waitUntil { XmppChatService.connectionState == EnumUtils.ConnectionState.DISCONNECTED }
        add.findViewById<View>(R.id.fab_tick).performClick()
        Host.waitUntil { shows(add, R.string.error_something_went_wrong_please_retry) }
        // The failure gives the screen back: progress hidden and touches allowed again.
        givenBack(add)
    }

    @Test
    fun addingMembersBeforeTheChatServiceIsBoundGivesTheScreenBack() {
        // The unbound step runs after the details screen opened, so only the add screen lacks the
        // service.
        val add = pickedToAdd(Users.signUp(), Users.signUp()) { unbound() }
        add.findViewById<View>(R.id.fab_tick).performClick()
        givenBack(add)
    }

    @Test
    fun leavingBeforeTheChatServiceIsBoundGivesTheScreenBack() {
        val me = Users.signUp()
        groupOf(Users.signUp(), me)
        val chat = openGroupChat(start(me))
        // Applies to screens started from here on, so the details screen opens without the
        // service.
        unbound()
        val details = details(chat)
        details.findViewById<View>(R.id.btn_leave_group).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        givenBack(details)
    }

    @Test
    fun adminRemovesAMember() {
        val me = Users.signUp()
        val mia = Users.signUp(firstName = "Mia")
        val id = groupOf(me, mia)
        val room = join(xmpp(mia), mia, id)
        val details = details(openGroupChat(start(me), room))
        // The more button opens a popup whose list holds the remove action at position 0.
        memberRow(details, "Mia User").findViewById<View>(R.id.iv_more).performClick()
        Host.idle()
        val roots = WindowManagerGlobal.getInstance().viewRootNames
        // The popup sits in its own window; the last root view is taken, and in it the first list.
        find(WindowManagerGlobal.getInstance().getRootView(roots.last()), AbsListView::class.java)!!.performItemClick(null, 0, 0)

        // Removing finishes the details screen and records the member as removed in Realm.
        Host.waitUntil { details.isFinishing && stored(id)!!.membersRemoved() == listOf(mia.id) }
        // The removed member is put out of the room.
        Host.waitUntil { !room.isJoined }
        assertEquals(listOf(mia.id), api.groupDetails(me.access_token!!, id).execute().body()!!.result.membersRemoved())
    }

    @Test
    fun memberLeavesTheGroup() {
        val me = Users.signUp()
        val ann = Users.signUp(firstName = "Ann")
        val id = groupOf(ann, me)
        val room = join(xmpp(ann), ann, id)
        val chat = openGroupChat(start(me), room)
        val details = details(chat)
        // A non-admin member is not offered adding members.
        assertEquals(View.GONE, details.findViewById<View>(R.id.iv_add_members).visibility)
        details.findViewById<View>(R.id.btn_leave_group).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // memebersLeft is the group's own member; it has to hold exactly this user.
        Host.waitUntil { details.isFinishing && stored(id)!!.memebersLeft() == listOf(me.id) }
        // Only the admin's connection is left in the room.
        Host.waitUntil { room.occupants.size == 1 }
        assertEquals(listOf(me.id), api.groupDetails(ann.access_token!!, id).execute().body()!!.result.memebersLeft())
        Host.waitUntil { Host.visibleTexts(chat).contains(chat.getString(R.string.left_group)) }
        // After leaving, the chat shows a left-group notice and hides the message bar.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.ll_msg_bar).visibility)
    }

    @Test
    fun adminDeletesTheGroup() {
        val me = Users.signUp()
        val id = groupOf(me, Users.signUp())
        val chat = openGroupChat(start(me))
        // The delete item shows only for the group's admin.
        assertTrue(chat.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_delete_group).isVisible)
        shadowOf(chat).clickMenuItem(R.id.action_delete_group)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Services are run on each check so the deletion reaches Realm.
        Host.waitUntil { Host.runStartedServices(); stored(id)!!.isDeleted }
        Host.waitUntil { Host.visibleTexts(chat).contains(chat.getString(R.string.group_unavailable)) }
        assertEquals(View.GONE, chat.findViewById<View>(R.id.ll_msg_bar).visibility)
    }

    @Test
    fun groupFetchesThatTheBackendRefusesReportFailure() {
        val me = Users.signUp()
        val statuses = CopyOnWriteArrayList<Any?>()
        // A null handler makes onReceiveResult run on the thread that sends the result; the list
        // is copy-on-write because of that thread.
        val receiver = object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) { statuses.add(resultData?.getSerializable("status")) }
        }
        Users.logIn(me)
        // An unknown group id has to come back as FAILURE.
        FetchGroupDetailsIntentService.getGroupDetails(Host.app, "no-such-group", receiver)
        Host.runStartedServices()
        Host.waitUntil { statuses.size == 1 }
        // A revoked token is stored as the login, so fetching the user's groups fails as well.
        me.access_token = "revoked"
        Users.logIn(me)
        FetchUserGroupIntentService.fetchUserGroups(Host.app, receiver)
        Host.runStartedServices()
        Host.waitUntil { statuses.size == 2 }
        // Both fetches reported FAILURE, in call order.
        assertEquals(listOf(EnumUtils.Status.FAILURE, EnumUtils.Status.FAILURE), statuses)
    }

    /** The app from its start to Home, logged in to XMPP. */
    private fun start(user: UserBean): HomeActivity {
        // Grants the contact, camera and storage permissions up front, so no permission request
        // stops the flows.
        shadowOf(Host.app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Users.logIn(user)
        val home = Host.startLoggedIn() as HomeActivity
        Host.waitUntil { XmppChatService.connectionState == EnumUtils.ConnectionState.AUTHENTICATED }
        return home
    }

    /** Home's groups fetched at start (the room joined, seen by [room] when given), then the group's row tapped. */
    private fun openGroupChat(home: HomeActivity, room: MultiUserChat? = null): ChatActivity {
        Host.runStartedServices()
        // Two occupants means the given member and the app are both in the room.
        if (room != null) Host.waitUntil { room.occupants.size == 2 }
        val list = home.findViewById<RecyclerView>(R.id.rv_home)
        // The test has exactly one group, so Home shows one row.
        Host.waitUntil { list.childCount == 1 }
        list.getChildAt(0).performClick()
        return Host.next() as ChatActivity
    }

    private fun details(chat: ChatActivity): GroupDetailActivity {
        chat.findViewById<View>(R.id.ll_user_detail).performClick()
        val details = Host.next() as GroupDetailActivity
        // More than one row means both members have loaded.
        Host.waitUntil { details.findViewById<RecyclerView>(R.id.rv_group).childCount > 1 }
        return details
    }

    /** The admin [me] at the add-member screen of a new group (opened after [before]), [member] picked from the contacts. */
    private fun pickedToAdd(me: UserBean, member: UserBean, before: () -> Unit = {}): AddMemberGroupActivity {
        groupOf(me, Users.signUp())
        contacts(member)
        val home = start(me)
        Host.runStartedServices()
        Host.waitUntil { realm { it.where(ContactBean::class.java).isNotNull("userBean").findAll().size } == 1 }
        val details = details(openGroupChat(home))
        before()
        details.findViewById<View>(R.id.iv_add_members).performClick()
        val add = Host.next() as AddMemberGroupActivity
        Host.idle()
        add.findViewById<RecyclerView>(R.id.rv_group).getChildAt(0).performClick()
        return add
    }

    /** Screens started from now on get no chat service: the host has not bound it (yet). */
    private fun unbound() = shadowOf(Host.app).declareComponentUnbindable(ComponentName(Host.app, XmppChatService::class.java))

    /** The progress is hidden and the screen takes touches again. */
    private fun givenBack(screen: Activity) {
        assertEquals(View.GONE, screen.findViewById<View>(R.id.main_progress_bar).visibility)
        // Touches are allowed again once FLAG_NOT_TOUCHABLE is clear.
        assertEquals(0, screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    private fun memberRow(details: GroupDetailActivity, name: String): View {
        val list = details.findViewById<RecyclerView>(R.id.rv_group)
        // Searches only the rows attached to the list; first() throws when no row has the name.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_name).text.toString() == name }
    }

    /** A group [admin] made earlier on another phone: its persistent members-only room and the backend's group. */
    private fun groupOf(admin: UserBean, vararg members: UserBean): String {
        // The nanoTime suffix makes each call's room and group id new, so rooms from earlier calls
        // are not reused.
        val id = "g${System.nanoTime()}"
        val connection = Users.xmpp(admin)
        val room = muc(connection, id)
        // The admin creates the room with their user id as nickname, the same form the app uses
        // when it joins.
        room.create(Resourcepart.from(admin.id.toString()))
        // Making the room persistent and members-only keeps it after the admin leaves and admits
        // only granted JIDs.
        room.sendConfigurationForm(room.configurationForm.createAnswerForm().apply {
            setAnswer("muc#roomconfig_persistentroom", true)
            setAnswer("muc#roomconfig_membersonly", true)
        })
        members.forEach { room.grantMembership(JidCreate.from(XmppUtils.getJid(it.id))) }
        // The admin leaves before the backend call, so the app later finds the room with no one in
        // it.
        connection.disconnect()
        // Members go to the backend as a list's string form, so one member with id 5 gives "[5]";
        // blockingFirst waits for the answer. The admin is sent only by token.
        api.createGroup(admin.access_token!!, text(id), text("Team"), text(members.map { it.id }.toString()), null).blockingFirst()
        return id
    }

    private fun xmpp(user: UserBean) = Users.xmpp(user).also { others.add(it) }

    private fun muc(connection: XMPPTCPConnection, id: String): MultiUserChat = MultiUserChatManager.getInstanceFor(connection)
        .getMultiUserChat(JidCreate.entityBareFrom(XmppUtils.getGroupJid(id)))

    /**
     * Joins with the user's id as nickname, the form the app uses.
     */
    private fun join(connection: XMPPTCPConnection, user: UserBean, id: String) =
        muc(connection, id).apply { join(Resourcepart.from(user.id.toString())) }

    /** The ids of the rooms the user is invited to. */
    private fun invitations(connection: XMPPTCPConnection): List<String> {
        // Returned live; the listener adds to it later on Smack's thread, so callers read it
        // inside waitUntil.
        val rooms = ArrayList<String>()
        // Records each invitation's room localpart, which is the group id.
        MultiUserChatManager.getInstanceFor(connection).addInvitationListener { _, room, _, _, _, _, _ ->
            rooms.add(room.room.localpart.toString())
        }
        return rooms
    }

    /** A text message to the room as the app writes one (its extra bodies keyed by language). */
    private fun say(room: MultiUserChat, text: String) {
        room.sendMessage(room.createMessage().apply {
            body = text
            addBody("timestamp", System.currentTimeMillis().toString())
            addBody("content_type", EnumUtils.ContentType.TEXT.ordinal.toString())
        })
    }

    private fun heard(room: MultiUserChat, text: String) {
        // Reads the room's messages until the text arrives; a 15 s wait with nothing new ends in
        // an AssertionError.
        while ((room.nextMessage(15000) ?: throw AssertionError("not heard: $text")).body != text) continue
    }

    /** Picks a photo in the cropper the app opened (the host's part: the gallery) and returns the crop to [from]. */
    private fun cropPhoto(from: Activity) {
        // The screen the app started last, which is the cropper.
        val crop = Host.next()!!
        // Writes a 300 by 200 PNG into the cache to stand as the picked photo.
        val photo = File(Host.app.cacheDir, "picked.png").also { ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", it) }
        // Hands the picked file to the cropper as the result of the activity it started.
        shadowOf(crop).receiveResult(shadowOf(Host.app).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Passes the cropper's result back to the screen that started it, using the cropper's own
        // intent.
        shadowOf(from).receiveResult(crop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        Host.idle()
    }

    /** The phone's contacts (the host's part): one contact with each user's e-mail. */
    private fun contacts(vararg users: UserBean) {
        // Stored in the companion object, so the provider can read it whichever instance
        // Robolectric creates.
        PhoneContacts.emails = users.map { it.email!! }
        // Registers the provider under the contacts authority, so the app's queries reach it.
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
    }

    /**
     * Answers contact queries from the emails list, with each contact's id being its index. With
     * two emails, the contacts query returns (0, "Contact 0", 0) and (1, "Contact 1", 0), and an
     * email query with argument "1" returns the second email.
     */
    class PhoneContacts : ContentProvider() {
        companion object {
            var emails = listOf<String>()
        }

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString()))
                /**
                 * The first selection argument is taken as the contact id and used as the index
                 * into the emails.
                 */
                MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Email.DATA)).apply { addRow(arrayOf(emails[args!![0].toInt()])) }
            else MatrixCursor(arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER)).apply { emails.indices.forEach { addRow(arrayOf(it, "Contact $it", 0)) } }

        /**
         * The provider writes nothing; it only answers queries.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private fun shows(activity: Activity, text: Int) = Host.visibleTexts(activity).contains(activity.getString(text))

    /**
     * Null when no group with that id is stored.
     */
    private fun stored(id: String): GroupBean? = realm { it.where(GroupBean::class.java).equalTo("id", id).findFirst() }

    /**
     * use() closes the Realm instance after the block, even when the block throws.
     */
    private fun <T> realm(block: (Realm) -> T): T = Realm.getDefaultInstance().use(block)

    /**
     * The backend's multipart fields are sent as plain-text parts.
     */
    private fun text(value: String) = RequestBody.create(MediaType.parse("text/plain"), value)

    /**
     * Depth-first: returns the view itself when it matches, otherwise the first match among its
     * children in order, or null when nothing matches.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
        else -> null
    }
}
