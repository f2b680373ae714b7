/*
 * Tests one-to-one and secret chat through the app's XMPP service, with the other party played by
 * a plain Smack connection. home() signs up two users, connects the other one unless told not to,
 * logs this user in and waits for XmppChatService to reach AUTHENTICATED; openChat and
 * openSecretChat go on from there through the Home search and the user sheet. send writes stanzas
 * the way the app expects them, with extra fields as language-keyed bodies, and received collects
 * whatever the other connection gets, so sentToOther can wait for an outgoing text. Message states
 * are read from Realm by content, and rows reads the chat list's visible texts. tearDown
 * disconnects the other connection when one was made, then resets Host.
 */
package com.app.messia

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.SoundPool
import android.net.ConnectivityManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.app.messia.activity.ChatActivity
import com.app.messia.activity.HomeActivity
import com.app.messia.activity.MessiaCallActivity
import com.app.messia.fragment.SelfDestructTimerFrag
import com.app.messia.fragment.UserDetailFrag
import com.app.messia.model.bean.MessageBean
import com.app.messia.model.bean.PresenceBean
import com.app.messia.model.bean.UserBean
import com.app.messia.service.XmppChatService
import com.app.messia.util.EnumUtils
import com.app.messia.util.EnumUtils.MessageState
import com.app.messia.util.ServerSettings
import com.app.messia.util.XmppUtils
import io.realm.Realm
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSoundPool
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

/** One-to-one and secret chat over XMPP; the other side is a plain Smack client (another phone). */
@RunWith(RobolectricTestRunner::class)
class ChatTest {

    /**
     * Set by home() in each test.
     */
    private lateinit var me: UserBean
    private lateinit var other: UserBean
    /**
     * Initialized only when the other user goes online, which is why tearDown checks isInitialized
     * before disconnecting.
     */
    private lateinit var otherXmpp: XMPPTCPConnection
    /**
     * A copy-on-write list because Smack's listener thread adds to it while the test thread reads
     * it in waitUntil lambdas.
     */
    private val received = CopyOnWriteArrayList<Message>()

    @After
    fun tearDown() {
        if (::otherXmpp.isInitialized) otherXmpp.disconnect()
        Host.reset()
    }

    /** This user logged in at the Home screen; the other user ("Bob") online unless told. */
    private fun home(otherOnline: Boolean = true): HomeActivity {
        // as the app on the other phone does (XmppConnectionListener.setUpRoster)
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all)
        // Both users exist before the app logs in, so the other user can be found by search.
        me = Users.signUp()
        other = Users.signUp(firstName = "Bob")
        if (otherOnline) connectOther()
        Users.logIn(me)
        val home = Host.startLoggedIn() as HomeActivity
        // Screens that send or show presence depend on an authenticated XMPP connection, so home()
        // returns only after it.
        Host.waitUntil { XmppChatService.connectionState == EnumUtils.ConnectionState.AUTHENTICATED }
        return home
    }

    private fun connectOther() {
        otherXmpp = Users.xmpp(other)
        // Collects every chat message the other user receives, including the app's receipts and
        // notices.
        ChatManager.getInstanceFor(otherXmpp).addIncomingListener { _, message, _ -> received.add(message) }
    }

    /** Finds the other user by e-mail in the Home search and opens the chat from the result. */
    private fun openChat(home: HomeActivity): ChatActivity {
        home.findViewById<View>(R.id.iv_toolbar_search).performClick()
        home.findViewById<EditText>(R.id.searchTextView).setText(other.email)
        // Opens the first search result, waiting until its row is bound.
        click(home.findViewById(R.id.rv_users), 0)
        return Host.next() as ChatActivity
    }

    /** The user detail sheet of the chat. */
    private fun sheet(chat: ChatActivity): View {
        chat.findViewById<View>(R.id.iv_user).performClick()
        Host.idle()
        // Only the sheet's view is returned; the !! fails if the fragment has no view yet.
        return (chat.supportFragmentManager.findFragmentByTag(UserDetailFrag.TAG) as UserDetailFrag).view!!
    }

    private fun openSecretChat(home: HomeActivity): ChatActivity {
        // Starting a secret chat from the sheet opens a second ChatActivity, which is the one
        // returned.
        sheet(openChat(home)).findViewById<View>(R.id.tv_start_secret_chat).performClick()
        Host.idle()
        return Host.next() as ChatActivity
    }

    private fun click(list: RecyclerView, position: Int) {
        // Waits until the RecyclerView has bound a holder at the position; a row that is not yet
        // laid out has none.
        Host.waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** Sends as the app does: the extra fields as bodies keyed by language. */
    private fun send(
        text: String, from: XMPPTCPConnection = otherXmpp, secret: Boolean = false, timer: Int = -1,
        type: Message.Type = Message.Type.chat, contentType: EnumUtils.ContentType = EnumUtils.ContentType.TEXT,
        id: String? = null
    ): Message {
        // Messages are addressed to this app user's bare JID.
        val to = JidCreate.entityBareFrom(XmppUtils.getJid(me.id))
        val message = Message(to, type)
        // A given id lets a receipt carry the stanza id of the message it acknowledges.
        if (id != null) message.stanzaId = id
        message.body = text
        // The content type is sent as its ordinal in string form; the receiving app reads it from
        // this language-keyed body.
        message.addBody("content_type", contentType.ordinal.toString())
        message.addBody("timestamp", System.currentTimeMillis().toString())
        message.addBody("secret_chat", secret.toString())
        // -1 is the default, used when there is no timer; the plain-text test expects "-1" from
        // the app as well.
        message.addBody("self_dest_time_in_sec", timer.toString())
        ChatManager.getInstanceFor(from).chatWith(to).send(message)
        return message
    }

    private fun type(chat: ChatActivity, text: String) {
        chat.findViewById<EditText>(R.id.et_message).setText(text)
        chat.findViewById<View>(R.id.iv_send).performClick()
    }

    private fun sentToOther(text: String): Message {
        // Waits for the app's outgoing text to reach the other user, then returns the first such
        // stanza for its bodies and id.
        Host.waitUntil { received.any { it.body == text } }
        return received.first { it.body == text }
    }

    /**
     * Reads only the rows attached to the list, in display order, taking each row's tv_content
     * text.
     */
    private fun rows(chat: ChatActivity): List<String> = chat.findViewById<RecyclerView>(R.id.rv_chat).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_content).text.toString() }
    }

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun shown(activity: android.app.Activity, id: Int) = activity.findViewById<View>(id).isShown

    /**
     * Null until a message with this exact content is stored. When several match, the first found
     * is used.
     */
    private fun state(text: String): Int? =
        Realm.getDefaultInstance().where(MessageBean::class.java).equalTo("content", text).findFirst()?.messageState

    private fun sounds(): ShadowSoundPool {
        val field = SoundPoolManager::class.java.getDeclaredField("soundPool").apply { isAccessible = true }
        // The private soundPool field of the SoundPoolManager singleton, read by reflection so its
        // shadow can report played sounds.
        return shadowOf(field.get(SoundPoolManager.getInstance(Host.app)) as SoundPool)
    }

    @Test
    fun openingAChatShowsTheUserAndHistoryAndTellsTheOtherSide() {
        val home = home()
        // a message that arrives on Home is reported seen when its chat opens: the app tells the other side it opened the chat
        send("read later")
        Host.waitUntil { state("read later") != null }
        var chat = openChat(home)
        Host.waitUntil { text(chat, R.id.tv_toolbar_subtitle) == "Online" }
        assertEquals("Bob User", text(chat, R.id.tv_toolbar_title))
        // Opening the chat sends this notice to the other side.
        sentToOther("User opened the individual chat")
        // The other user's roster has to list this user (accept_all lets the subscription through)
        // before the test goes on.
        Host.waitUntil { Roster.getInstanceFor(otherXmpp).getEntry(JidCreate.bareFrom(XmppUtils.getJid(me.id))) != null }
        send("hello there")
        Host.waitUntil { rows(chat) == listOf("read later", "hello there") }
        // The toolbar's up item finishes the chat screen.
        chat.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(chat.isFinishing)
        Host.waitUntil { "Bob User" in Host.visibleTexts(home) }
        // Row 0 on Home is the conversation just left; reopening it has to show the same history.
        click(home.findViewById(R.id.rv_home), 0)
        chat = Host.next() as ChatActivity
        Host.waitUntil { rows(chat) == listOf("read later", "hello there") }
        // the user sheet closed, the chat still follows the other side's presence
        sheet(chat)
        (chat.supportFragmentManager.findFragmentByTag(UserDetailFrag.TAG) as UserDetailFrag).dismiss()
        Host.idle()
        // Dropping the other connection makes the chat, still open behind the dismissed sheet,
        // switch to a last-seen text.
        otherXmpp.disconnect()
        Host.waitUntil { text(chat, R.id.tv_toolbar_subtitle).startsWith("Last seen: ") }
    }

    @Test
    fun aNewIntentFollowsOnlyTheNewConversation() {
        val chat = openChat(home())
        Host.waitUntil { text(chat, R.id.tv_toolbar_subtitle) == "Online" }
        Host.waitUntil { Roster.getInstanceFor(otherXmpp).getEntry(JidCreate.bareFrom(XmppUtils.getJid(me.id))) != null }
        val carl = Users.signUp(firstName = "Carl")
        // A new intent for the same activity now points at a user who never connected, so the
        // subtitle becomes Offline at once.
        Host.controller(chat).newIntent(Intent(chat.intent).putExtra("user_id", carl.id))
        assertEquals("Offline", text(chat, R.id.tv_toolbar_subtitle))
        // Bob's presence no longer shows on the screen that now shows Carl's chat
        otherXmpp.disconnect()
        // Waits until the stored presence records the first user as gone, then idles, so that any
        // late update from that user's presence would have reached the screen.
        Host.waitUntil { Realm.getDefaultInstance().where(PresenceBean::class.java).equalTo("userId", other.id).findFirst()!!.presenceState == EnumUtils.PresenceState.UNAVAILABLE.ordinal }
        Host.idle()
        assertEquals("Offline", text(chat, R.id.tv_toolbar_subtitle))
    }

    @Test
    fun sentTextIsPendingThenSendDeliveredAndSeenAndEmptyTextIsNotSent() {
        val chat = openChat(home())
        // Whitespace-only text must not be sent; the row list and the count of chat messages below
        // both show that it was not.
        type(chat, "  ")
        type(chat, "how are you")
        Host.waitUntil { rows(chat) == listOf("how are you") }
        val sent = sentToOther("how are you")
        // Plain text goes out with content type "0", secret_chat "false" and timer "-1".
        assertEquals(listOf("0", "false", "-1"), listOf("content_type", "secret_chat", "self_dest_time_in_sec").map { sent.getBody(it) })
        Host.waitUntil { state("how are you") == MessageState.SEND.ordinal }
        // Receipts are normal-type messages whose body names the receipt and whose stanza id is
        // the acknowledged message's id; each one moves the stored state forward one step.
        send("Message delivered to user", type = Message.Type.normal, id = sent.stanzaId)
        Host.waitUntil { state("how are you") == MessageState.DELIVERED.ordinal }
        send("User seen the chat message", type = Message.Type.normal, id = sent.stanzaId)
        Host.waitUntil { state("how are you") == MessageState.SEEN.ordinal }
        // Exactly one chat-type stanza reached the other side, so the blank text was never sent.
        assertEquals(1, received.count { it.type == Message.Type.chat })
    }

    @Test
    fun receivedTextIsShownAndAnsweredWithDeliveredAndSeen() {
        val chat = openChat(home())
        val message = send("good morning")
        Host.waitUntil { rows(chat) == listOf("good morning") }
        // The app answers an incoming message with a delivery receipt and, because the chat is
        // open, a seen receipt, both carrying its stanza id.
        Host.waitUntil { received.any { it.stanzaId == message.stanzaId && it.body == "Message delivered to user" } }
        Host.waitUntil { received.any { it.stanzaId == message.stanzaId && it.body == "User seen the chat message" } }
    }

    @Test
    fun textWrittenWhileDisconnectedIsSentOnReconnect() {
        val chat = openChat(home())
        // this user logs in elsewhere with the app's resource: the server closes the app's session
        val config = XMPPTCPConnectionConfiguration.builder().setXmppDomain(ServerSettings.HOST)
            .setHostAddress(InetAddress.getByName(ServerSettings.HOST)).setResource("messia")
            .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build()
        // A second login with the same resource makes the server close the app's session, leaving
        // the app disconnected.
        val elsewhere = XMPPTCPConnection(config).apply { connect().login(me.id.toString(), me.access_token) }
        Host.waitUntil { XmppChatService.connectionState == EnumUtils.ConnectionState.DISCONNECTED }
        type(chat, "are you there")
        Host.waitUntil { rows(chat) == listOf("are you there") }
        // The competing login is dropped so that the app can reconnect.
        elsewhere.disconnect()
        // Text typed while disconnected is shown and stored, but stays PENDING.
        assertEquals(MessageState.PENDING.ordinal, state("are you there"))

        // A connectivity broadcast makes the app reconnect and send the pending text.
        Host.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        sentToOther("are you there")
        Host.waitUntil { state("are you there") == MessageState.SEND.ordinal }
    }

    @Test
    fun secretChatWaitsForTheOfflinePartnerAndThenSendsSecretMessages() {
        val secret = openSecretChat(home(otherOnline = false))
        // With the other user offline, the secret chat shows a waiting notice and hides the
        // message bar.
        Host.waitUntil { text(secret, R.id.tv_chat_unavailable_msg) == "Waiting for Bob to get online" }
        assertTrue(shown(secret, R.id.tv_chat_unavailable_msg))
        assertFalse(shown(secret, R.id.ll_msg_bar))
        // The backend writes its log next to Users.outbox; a line of the form "notify user <other
        // id> ... from user <my id>" marks the request sent to the offline user.
        val log = File(Users.outbox.parentFile, "backend.log")
        Host.waitUntil { log.readLines().any { it.startsWith("notify user ${other.id} ") && it.endsWith("from user ${me.id}") } }

        // Once the other user connects, the message bar comes back and secret messages can be
        // sent.
        connectOther()
        Host.waitUntil { shown(secret, R.id.ll_msg_bar) }
        type(secret, "just us")
        assertEquals("true", sentToOther("just us").getBody("secret_chat"))
    }

    @Test
    fun selfDestructTimerIsSetHereAndByTheOtherSide() {
        val secret = openSecretChat(home())
        shadowOf(secret).clickMenuItem(R.id.action_self_destruct_timer)
        Host.idle()
        val timers = secret.supportFragmentManager.findFragmentByTag(SelfDestructTimerFrag.TAG)!!.view!!
        // Picks the row at position 5 of the timer list, which the checks below show as 5 seconds.
        click(timers.findViewById(R.id.rv_timer), 5)
        Host.waitUntil { shown(secret, R.id.tv_self_destruct_time) && text(secret, R.id.tv_self_destruct_time) == "5s" }
        Host.waitUntil { "You set the self-destruct timer to 5 seconds" in rows(secret) }
        // The outgoing notice carries the "_username_" placeholder and the new timer, while this
        // side's own row reads "You set ...".
        assertEquals("5", sentToOther("_username_ set the self-destruct timer to 5 seconds").getBody("self_dest_time_in_sec"))

        // An INFO-type secret message from the other side with timer 10 changes the timer here and
        // shows as a row naming the sender.
        send("_username_ set the self-destruct timer to 10 seconds", secret = true, timer = 10,
            type = Message.Type.normal, contentType = EnumUtils.ContentType.INFO)
        Host.waitUntil { text(secret, R.id.tv_self_destruct_time) == "10s" }
        Host.waitUntil { "Bob set the self-destruct timer to 10 seconds" in rows(secret) }
        type(secret, "tick")
        // Messages typed after that carry the timer set by the other side.
        assertEquals("10", sentToOther("tick").getBody("self_dest_time_in_sec"))
    }

    @Test
    fun seenSecretMessagesSelfDestructAfterTheirTimer() {
        // the device runs alarms when their time comes
        ShadowAlarmManager.setAutoSchedule(true)
        val secret = openSecretChat(home())
        // The other side sets a 2-second timer before any secret message is exchanged.
        send("_username_ set the self-destruct timer to 2 seconds", secret = true, timer = 2,
            type = Message.Type.normal, contentType = EnumUtils.ContentType.INFO)
        Host.waitUntil { text(secret, R.id.tv_self_destruct_time) == "2s" }
        type(secret, "burn after reading")
        val sent = sentToOther("burn after reading")
        // A seen receipt for the outgoing secret message starts its timer.
        send("User seen the chat message", type = Message.Type.normal, id = sent.stanzaId)
        send("ashes", secret = true, timer = 2)
        // Both messages have to reach SEEN, the outgoing one through the receipt and the incoming
        // one through being shown, before their timers count.
        Host.waitUntil { state("burn after reading") == MessageState.SEEN.ordinal && state("ashes") == MessageState.SEEN.ordinal }
        assertTrue(rows(secret).containsAll(listOf("burn after reading", "ashes")))
        // A longer wait, with the started services run on each check so the work queued when the
        // timers run out can delete the rows.
        Host.waitUntil(20000) {
            Host.runStartedServices()
            rows(secret).none { it == "burn after reading" || it == "ashes" }
        }
    }

    @Test
    fun otherConversationsNotifyAndMessagesPlaySounds() {
        val chat = openChat(home())
        // Sounds from earlier steps are cleared so that only this test's sounds count.
        sounds().clearPlayed()
        val third = Users.xmpp(Users.signUp(firstName = "Carl"))
        send("from carl", from = third)
        val notifications = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        // A message from a conversation that is not open raises a notification.
        Host.waitUntil { notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "from carl" } }
        send("from bob")
        // A message in the open chat is shown and plays message_in instead of being notified.
        Host.waitUntil { "from bob" in rows(chat) && sounds().wasResourcePlayed(R.raw.message_in) }
        type(chat, "to bob")
        Host.waitUntil { sounds().wasResourcePlayed(R.raw.message_out) }
        // Only the message from the conversation that was not open produced a notification.
        assertEquals(1, notifications.allNotifications.size)
        third.disconnect()
    }

    @Test
    fun userDetailSheetShowsTheUserAndCallsClearsAndDeletes() {
        val home = home()
        val chat = openChat(home)
        send("old news")
        // Home also has to list the conversation, since deleting it is checked there at the end.
        Host.waitUntil { rows(chat) == listOf("old news") && "Bob User" in Host.visibleTexts(home) }
        var sheet = sheet(chat)
        Host.waitUntil { sheet.findViewById<TextView>(R.id.tv_last_seen).text == "Online" }
        assertEquals(listOf("Bob User", other.email), listOf(R.id.tv_name, R.id.tv_email).map { sheet.findViewById<TextView>(it).text.toString() })
        sheet.findViewById<View>(R.id.iv_call).performClick()
        val call = shadowOf(Host.app).nextStartedActivity
        assertEquals(MessiaCallActivity::class.java.name, call.component!!.className)
        assertEquals(other.id, call.getIntExtra("user_id", -1))

        // The sheet is opened again because the call click started another screen.
        sheet = sheet(chat)
        sheet.findViewById<View>(R.id.tv_clear_chat_history).performClick()
        Host.waitUntil { rows(chat).isEmpty() }
        sheet(chat).findViewById<View>(R.id.tv_delete_user_chat).performClick()
        // Deleting the chat finishes the screen at once; Home then drops the conversation.
        assertTrue(chat.isFinishing)
        Host.waitUntil { "Bob User" !in Host.visibleTexts(home) }
    }
}
