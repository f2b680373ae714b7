/*
 * Robolectric tests that drive HomeActivity against a running backend (through ApiService) and an
 * XMPP server, with users made by Users and the app driven through Host. Each test signs up and
 * logs in users, starts the logged-in home screen, then clicks views and pumps the app with
 * Host.idle, Host.runStartedServices and Host.waitUntil until the expected state appears.
 * Assertions read views, the intents the app starts, Realm, PreferenceUtils and the backend's own
 * answers. Phonebook answers ContactsContract queries from a fixed list, and tearDown resets Host
 * after every test so no state carries into the next one.
 */
package com.app.messia

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.app.messia.activity.ChatActivity
import com.app.messia.activity.HomeActivity
import com.app.messia.activity.HtmlActivity
import com.app.messia.activity.NewMessageActivity
import com.app.messia.activity.RegisterActivity
import com.app.messia.connection.ApiService
import com.app.messia.fragment.CallFragment
import com.app.messia.fragment.ContactFragment
import com.app.messia.fragment.HomeFragment
import com.app.messia.fragment.NewGroupFragment
import com.app.messia.fragment.SecretChatFragment
import com.app.messia.fragment.SettingFragment
import com.app.messia.model.bean.UserBean
import com.app.messia.service.FetchUserDetailsIntentService
import com.app.messia.service.FetchUserGroupIntentService
import com.app.messia.service.SyncContactIntentService
import com.app.messia.service.XmppChatService
import com.app.messia.util.EnumUtils
import com.app.messia.util.EnumUtils.ChatType.INDIVIDUAL
import com.app.messia.util.EnumUtils.ChatType.SECRET
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.XmppUtils
import com.miguelcatalan.materialsearchview.MaterialSearchView
import io.realm.Realm
import okhttp3.MediaType
import okhttp3.RequestBody
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast

/** Home: its start, the chat list, the drawer, search, contacts, new message, secret chats, settings, logout. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * JUnit builds a new test instance for each test, so the client is created at most once per
     * test, on first use.
     */
    private val api by lazy { ApiService.create() }

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    fun tearDown() = Host.reset()

    private fun home(): HomeActivity {
        // The cast fails with ClassCastException if the logged-in start is not the home screen;
        // callers log a user in first.
        return Host.startLoggedIn() as HomeActivity
    }

    /**
     * Wraps a string as a text/plain request part, the form createGroup takes for each field.
     */
    private fun text(value: String) = RequestBody.create(MediaType.parse("text/plain"), value)

    private fun group(owner: UserBean, name: String, vararg members: UserBean): String {
        // nanoTime keeps group ids distinct between tests that share one backend.
        val id = "g${System.nanoTime()}"
        // Members go as the list's toString, so ids 5 and 7 are sent as "[5, 7]"; blockingFirst
        // waits for the reply, so the group exists before the id is returned.
        api.createGroup(owner.access_token!!, text(id), text(name), text(members.map { it.id }.toString()), null).blockingFirst()
        return id
    }

    /**
     * The view type is inferred at the call site; a mismatch only fails where the result is used.
     */
    private fun <T : View> HomeActivity.view(id: Int): T = findViewById(id)

    private fun rows(list: RecyclerView): List<View> {
        // Robolectric does no layout pass, so the list is measured and laid out by hand to make
        // the adapter bind its rows; measure(0, 0) means an unspecified size.
        list.measure(0, 0)
        // Only rows that fit in the 5000-pixel height are laid out, which leaves room for every
        // list these tests build.
        list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Every row must contain tv_name, or reading its text throws.
     */
    private fun rowNames(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.tv_name).text.toString() }

    /** Taps each row; the chat type and user of each chat it opens. */
    private fun openedChats(list: RecyclerView) = rows(list).map {
        (it.findViewById<View>(R.id.ll_item) ?: it).performClick()
        // nextStartedActivity removes the intent it returns, so each click's intent is read once;
        // a missing extra reads as -1.
        shadowOf(Host.app).nextStartedActivity.run { getIntExtra("chat_type", -1) to getIntExtra("user_id", -1) }
    }

    /** The phone's contacts (the host's part): name, e-mail and number of each, as ContactsContract answers. */
    private class Phonebook(private vararg val people: List<String?>) : ContentProvider() {
        /**
         * Reports the provider as loaded, so the resolver serves queries from it.
         */
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            // Each row's values fill the projected columns in order.
            val cursor = MatrixCursor(projection)
            // Destructuring a list takes its first three elements, and the index doubles as the
            // contact id.
            people.forEachIndexed { i, (name, email, number) ->
                when {
                    // The contacts table gets one row per person with a has-number flag, so Nat
                    // becomes (2, "Nat", 1) and Eve becomes (0, "Eve", 0).
                    uri == ContactsContract.Contacts.CONTENT_URI -> cursor.addRow(arrayOf(i, name, if (number == null) 0 else 1))
                    // Detail queries keep only the person whose index matches the first selection
                    // argument; with no arguments, nobody matches.
                    args?.get(0) != i.toString() -> {}
                    // A null e-mail adds no row, so Moe has no e-mail row and Nat's e-mail query
                    // comes back empty.
                    uri == Email.CONTENT_URI -> email?.let { cursor.addRow(arrayOf(it)) }
                    // Likewise Eve, who has no number, returns an empty phone cursor.
                    uri == Phone.CONTENT_URI -> number?.let { cursor.addRow(arrayOf(it)) }
                }
            }
            return cursor
        }
        /**
         * The provider is read-only: writes change nothing and report zero rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** A user whose phone knows Eve (by e-mail) and Moe (by a national number), who use the app, and Nat. */
    private fun contacts(): Pair<UserBean, UserBean> {
        // The logged-in user is the phone's owner, separate from Eve and Moe.
        Users.logIn(Users.signUp())
        val eve = Users.signUp(firstName = "Eve")
        // nextInt(8999999) gives 0 to 8999998, so the suffix always has seven digits and m is a
        // ten-digit number starting 650.
        val m = "650" + (1000000 + java.util.Random().nextInt(8999999))
        api.createUser("1", 1, "device", m, "+1").blockingFirst()
        // Verifies with the OTP Users reports for "+1" plus m, which makes Moe a registered app
        // user.
        val moe = api.otpVerification("1", m.toLong(), Users.otp("+1$m")).blockingFirst().result!!
        // Moe is stored in national format, for example 6501234567 as "(650) 123-4567", so he only
        // matches if the sync recognises that number; Nat's number belongs to no app user.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, Phonebook(listOf("Eve", eve.email, null),
            listOf("Moe", null, "(${m.take(3)}) ${m.substring(3, 6)}-${m.drop(6)}"), listOf("Nat", null, "+44 20 7946 0000")))
        return eve to moe
    }

    @Test
    fun homeAsksPermissionsShowsTheUserAndJoinsItsGroups() {
        // The tests expect sign-up users to be shown with "User" as their last name, so this user
        // appears as "Ann User".
        val me = Users.signUp(firstName = "Ann")
        Users.logIn(me)
        val owner = Users.signUp()
        val groupId = group(owner, "Friends", me)
        // The owner creates the group's room on the XMPP server and makes it instant, so the home
        // screen has a room to join.
        val room = MultiUserChatManager.getInstanceFor(Users.xmpp(owner))
            .getMultiUserChat(JidCreate.entityBareFrom(XmppUtils.getGroupJid(groupId)))
        room.create(Resourcepart.from("owner")).makeInstant()
        val home = home()
        // Later steps need the chat service logged in to XMPP.
        Host.waitUntil { XmppChatService.connectionState == EnumUtils.ConnectionState.AUTHENTICATED }

        // Checks that all three permissions are requested at once, in this order.
        assertEquals(listOf(CAMERA, WRITE_EXTERNAL_STORAGE, READ_CONTACTS),
            shadowOf(home).lastRequestedPermission.requestedPermissions.toList())
        assertEquals("Ann User", home.view<TextView>(R.id.tv_user_name).text.toString())
        assertEquals(me.email, home.view<TextView>(R.id.tv_user_mobile).text.toString())
        // Runs the services the home screen queued and checks that contact sync, user details and
        // group fetch were among them.
        val started = Host.runStartedServices().map { it.javaClass }
        assertTrue(started.containsAll(listOf<Class<*>>(SyncContactIntentService::class.java,
            FetchUserDetailsIntentService::class.java, FetchUserGroupIntentService::class.java)))
        // Joining is shown by an occupant whose nickname is this user's id.
        Host.waitUntil { room.occupants.any { it.resourceOrEmpty.toString() == me.id.toString() } }
        // use closes the Realm instance after the check.
        Realm.getDefaultInstance().use {
            assertEquals("Ann", it.where(UserBean::class.java).equalTo("id", me.id).findFirst()!!.first_name)
        }
    }

    @Test
    fun chatListShowsConversationsNewestFirstAndOpensThem() {
        val me = Users.signUp()
        Users.logIn(me)
        val bob = Users.signUp(firstName = "Bob")
        val cy = Users.signUp(firstName = "Cy")
        val home = home()
        Host.waitUntil { XmppChatService.connectionState == EnumUtils.ConnectionState.AUTHENTICATED }
        val list = home.view<RecyclerView>(R.id.rv_home)
        val noData = home.view<View>(R.id.item_no_data)
        // With no chats yet, the empty-state view is visible.
        assertEquals(View.VISIBLE, noData.visibility)
        assertTrue(Host.visibleTexts(home).contains(home.getString(R.string.no_convesation_found)))

        val groupId = group(bob, "Club", me)
        // Runs the group fetch so the new group reaches the list.
        Host.runStartedServices()
        Host.waitUntil { rowNames(list) == listOf("Club") }
        assertEquals(View.GONE, noData.visibility)
        send(bob, me, secret = false, time = 1000)
        send(cy, me, secret = true, time = 2000)
        // Services are re-run on every poll, because each incoming message may queue more work;
        // newest first gives Cy (time 2000), then Bob (1000), then the group, which has no
        // messages.
        Host.waitUntil { Host.runStartedServices(); rowNames(list) == listOf("Cy User", "Bob User", "Club") }
        // Cy's message was sent as secret, so the top row carries the secret marker.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.tv_secret).visibility)

        // Row 1 is Bob's chat, which opens ChatActivity with his id.
        list.getChildAt(1).performClick()
        val chat = shadowOf(Host.app).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(bob.id, chat.getIntExtra("user_id", -1))
        // Row 2 is the group, which is opened by its group id rather than a user id.
        list.getChildAt(2).performClick()
        assertEquals(groupId, shadowOf(Host.app).nextStartedActivity.getStringExtra("group_id"))
    }

    /** A message as the other side's app sends it. */
    private fun send(from: UserBean, to: UserBean, secret: Boolean, time: Long) {
        val message = Message(JidCreate.entityBareFrom(XmppUtils.getJid(to.id)), Message.Type.chat)
        message.body = "hi"
        // Extra fields travel as Smack bodies keyed by these names; the content type is sent as
        // the ordinal of TEXT.
        message.addBody("content_type", EnumUtils.ContentType.TEXT.ordinal.toString())
        message.addBody("timestamp", time.toString())
        message.addBody("secret_chat", secret.toString())
        // "0" is sent for the self-destruct time.
        message.addBody("self_dest_time_in_sec", "0")
        Users.xmpp(from).sendStanza(message)
    }

    /** The frames a screen would draw (Robolectric draws none), so the drawer's slide comes to its end. */
    private fun slide(drawer: DrawerLayout) {
        // Advances the clock so the drawer animation's time passes.
        Host.idle(1000)
        // Steps the drag helper once, so the slide settles at its end.
        drawer.computeScroll()
        // Runs whatever the finished slide posted.
        Host.idle()
    }

    @Test
    fun drawerRowsShowTheirSectionsAndBackStepsOut() {
        Users.logIn(Users.signUp())
        val home = home()
        val sections = listOf(R.id.ll_secret_chat to SecretChatFragment::class.java, R.id.ll_new_groups to NewGroupFragment::class.java,
            R.id.ll_calls to CallFragment::class.java, R.id.ll_contacts to ContactFragment::class.java,
            R.id.ll_setting to SettingFragment::class.java, R.id.ll_home to HomeFragment::class.java)
        val labels = listOf(R.id.tv_secret_chat, R.id.tv_group, R.id.tv_calls, R.id.tv_contacts, R.id.tv_settings, R.id.tv_home)
        val blue = ContextCompat.getColor(home, R.color.text_color_blue)
        // Each row should put its fragment in fl_container and colour only its own label blue.
        sections.forEachIndexed { i, (row, section) ->
            home.view<View>(row).performClick()
            Host.idle(300)
            assertTrue(section.isInstance(home.supportFragmentManager.findFragmentById(R.id.fl_container)))
            // Exactly one label, the one for this row, may be blue.
            assertEquals(listOf(labels[i]), labels.filter { home.view<TextView>(it).currentTextColor == blue })
        }

        val drawer = home.view<DrawerLayout>(R.id.drawer_layout)
        val search = home.view<MaterialSearchView>(R.id.search_view)
        // Opens Contacts, then search, then the drawer, so the back presses below can unwind them
        // one at a time.
        home.view<View>(R.id.ll_contacts).performClick()
        home.view<View>(R.id.iv_toolbar_search).performClick()
        // The toolbar's navigation button is its first ImageButton child; tapping it opens the
        // drawer.
        home.view<Toolbar>(R.id.toolbar).run { (0 until childCount).map { getChildAt(it) }.first { it is ImageButton } }.performClick()
        slide(drawer)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // Back closes the open drawer first and leaves the search open.
        home.onBackPressed()
        slide(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertTrue(search.isSearchOpen)
        // Then back closes the search, still on Contacts.
        home.onBackPressed()
        assertFalse(search.isSearchOpen)
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.fl_container) is ContactFragment)
        // Then back returns from a section to Home.
        home.onBackPressed()
        Host.idle(300)
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.fl_container) is HomeFragment)
        // On Home, the first back only shows the double-tap toast; the second finishes the
        // activity.
        home.onBackPressed()
        assertEquals(home.getString(R.string.message_double_tap_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun searchFindsAUserOnTheBackendAndOpensAChat() {
        Users.logIn(Users.signUp())
        val dan = Users.signUp(firstName = "Dan")
        val home = home()
        home.view<View>(R.id.iv_toolbar_search).performClick()
        val users = home.view<RecyclerView>(R.id.rv_users)
        assertEquals(View.VISIBLE, users.visibility)
        // An upper-case e-mail checks that the backend search ignores case.
        home.view<EditText>(R.id.searchTextView).setText(dan.email!!.toUpperCase())
        Host.waitUntil { rowNames(users) == listOf("Dan User") }

        assertEquals(listOf(INDIVIDUAL.ordinal to dan.id), openedChats(users))
        // Opening a chat from search closes the search view and hides the results.
        assertFalse(home.view<MaterialSearchView>(R.id.search_view).isSearchOpen)
        assertEquals(View.GONE, users.visibility)
    }

    @Test
    fun contactsSyncFromThePhoneAndOpenChatsOnceAllowed() {
        val (eve, moe) = contacts()
        val home = home()
        Host.runStartedServices()
        home.view<View>(R.id.ll_contacts).performClick()
        Host.idle(300)
        val request = shadowOf(home).lastRequestedPermission
        // Opening Contacts without the permission asks for it with the contacts request code.
        assertEquals(HomeActivity.RC_PERM_CONTACT, request.requestCode)
        // A denial leaves the section showing the permission-required message.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Host.idle()
        assertTrue(Host.visibleTexts(home).contains(home.getString(R.string.error_perm_required_view_contacts)))

        // The grant is also recorded on the app, so later checks of the permission pass.
        shadowOf(Host.app).grantPermissions(READ_CONTACTS)
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Runs the contact sync the grant triggered.
        Host.runStartedServices()
        // Leaves and re-enters Contacts so the list reloads the synced contacts.
        home.view<View>(R.id.ll_home).performClick()
        Host.idle(300)
        home.view<View>(R.id.ll_contacts).performClick()
        Host.idle(300)
        val list = home.view<RecyclerView>(R.id.rv_contact)
        // Two rows: Eve and Moe use the app, and Nat does not.
        Host.waitUntil { rows(list).size == 2 }
        assertEquals(listOf(INDIVIDUAL.ordinal to eve.id, INDIVIDUAL.ordinal to moe.id), openedChats(list))
    }

    @Test
    fun newMessageListsTheContactsThatUseTheApp() {
        val (eve, moe) = contacts()
        shadowOf(Host.app).grantPermissions(READ_CONTACTS)
        // The floating button opens NewMessageActivity, which lists app users from the phone.
        home().view<View>(R.id.iv_fab_msg).performClick()
        Host.runStartedServices()
        val list = (Host.next() as NewMessageActivity).findViewById<RecyclerView>(R.id.rv_contact)
        Host.waitUntil { rows(list).size == 2 }
        assertEquals(listOf(INDIVIDUAL.ordinal to eve.id, INDIVIDUAL.ordinal to moe.id), openedChats(list))
    }

    @Test
    fun secretChatSectionOpensSecretChats() {
        val (eve, moe) = contacts()
        shadowOf(Host.app).grantPermissions(READ_CONTACTS)
        val home = home()
        Host.runStartedServices()
        home.view<View>(R.id.ll_secret_chat).performClick()
        Host.idle(300)
        val list = home.view<RecyclerView>(R.id.rv_contact)
        Host.waitUntil { rows(list).size == 2 }
        // The same contacts as in the Contacts section, opened with the SECRET chat type.
        assertEquals(listOf(SECRET.ordinal to eve.id, SECRET.ordinal to moe.id), openedChats(list))
    }

    @Test
    fun settingsStoreTheBackendsAnswerAndOpenThePages() {
        val me = Users.signUp()
        Users.logIn(me)
        val home = home()
        home.view<View>(R.id.ll_setting).performClick()
        Host.idle(300)
        val sound = home.view<SwitchCompat>(R.id.switch_sound)
        val notification = home.view<SwitchCompat>(R.id.switch_notification)
        // Both switches start on.
        assertTrue(sound.isChecked && notification.isChecked)
        sound.performClick()
        // Each toggle is saved to preferences; waiting lets the request finish.
        Host.waitUntil { !PreferenceUtils.isSoundEnabled(home) }
        notification.performClick()
        Host.waitUntil { !PreferenceUtils.isNotificationEnabled(home) }
        val stored = api.getUserDetails(me.access_token!!, me.id).execute().body()!!.result
        // The backend stores both settings as 0 once they are switched off.
        assertEquals(0 to 0, stored.sound_settings to stored.notification_settings)

        for ((row, page) in listOf(R.id.tv_privacy_policy to "privacy_policies.html", R.id.tv_messia_faqs to "contact_us.html")) {
            home.view<View>(row).performClick()
            val html = Host.next() as HtmlActivity
            // Each row opens HtmlActivity on a page loaded from the app's assets.
            assertEquals("file:///android_asset/$page", shadowOf(html.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        }
    }

    @Test
    fun settingRefusedForAnEndedSessionLogsOutWithoutACrash() {
        val me = Users.signUp()
        Users.logIn(me)
        val home = home()
        home.view<View>(R.id.ll_setting).performClick()
        Host.idle(300)
        // Ends the session on the backend while the screen still holds the old token.
        api.logout(me.access_token!!, me.id).blockingFirst()
        val crashes = ArrayList<Throwable>()
        // Collects uncaught exceptions on this thread instead of letting them end the test run.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            home.view<SwitchCompat>(R.id.switch_sound).performClick()
            Host.waitUntil { home.isFinishing }
            Host.idle()
        } finally {
            // Restores the default handler even if waiting fails.
            Thread.currentThread().uncaughtExceptionHandler = null
        }
        // The rejected request must lead to logout with nothing thrown.
        assertEquals(listOf<Throwable>(), crashes)
        assertTrue(Host.next() is RegisterActivity)
    }

    @Test
    fun contactsKeepOneDividerWhenTheAppReturns() {
        Users.logIn(Users.signUp())
        shadowOf(Host.app).grantPermissions(READ_CONTACTS)
        val home = home()
        home.view<View>(R.id.ll_contacts).performClick()
        Host.idle(300)
        // Leaving and returning must not add a second divider to the contact list.
        Host.leaveAndReturn(home)
        assertEquals(1, home.view<RecyclerView>(R.id.rv_contact).itemDecorationCount)
    }

    @Test
    fun logoutClearsEverythingAndShowsRegistration() {
        val me = Users.signUp()
        Users.logIn(me)
        val home = home()
        Host.runStartedServices()
        // Waits until the user is stored in Realm, so its removal after logout can be seen.
        Host.waitUntil { Realm.getDefaultInstance().where(UserBean::class.java).findFirst() != null }
        home.view<View>(R.id.ll_logout).performClick()
        Host.waitUntil { home.isFinishing }

        // The registration screen must start a new task that replaces the old one, so back cannot
        // return to Home.
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(flags, shadowOf(Host.app).peekNextStartedActivity().flags and flags)
        assertTrue(Host.next() is RegisterActivity)
        // Logout clears the stored user id to -1.
        assertEquals(-1, PreferenceUtils.getId(home))
        Host.waitUntil { Realm.getDefaultInstance().where(UserBean::class.java).findFirst() == null }
        // The backend rejects the old token with 401, so logout ended the session on the server
        // too.
        assertEquals(401, api.getUserDetails(me.access_token!!, me.id).execute().code())
    }
}
