/*
 * Drives the app's voice calls under Robolectric against the test backends. Each test signs users
 * up, logs one in through Host, and feeds Twilio-style push intents into
 * MessiaFirebaseMessagingService to make the app ring. The helpers build on one another: home
 * reaches HomeActivity once the call-invite registration flag is set, ringing adds the mic
 * permission and an incoming push, and drag answers or rejects a call by sliding the call button.
 * Results are read from the screens, the shadowed NotificationManager and AudioManager, and the
 * call log fetched from the Twilio API stub.
 */
package com.app.messia

import android.Manifest.permission.RECORD_AUDIO
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.SoundPool
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.app.messia.activity.ChatActivity
import com.app.messia.activity.HomeActivity
import com.app.messia.activity.MessiaCallActivity
import com.app.messia.connection.ApiService
import com.app.messia.fragment.UserDetailFrag
import com.app.messia.model.bean.UserBean
import com.app.messia.service.MessiaFirebaseMessagingService
import com.app.messia.util.FormatUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.ServerSettings
import com.app.messia.util.clientIdentity
import com.google.firebase.messaging.FirebaseMessagingService
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/** Voice registration, placing and receiving a call, the call log. */
@RunWith(RobolectricTestRunner::class)
class CallTest {

    /**
     * JUnit runs this after each test, whether it passed or failed, so what Host set up is reset
     * before the next test.
     */
    @After
    fun tearDown() = Host.reset()

    private val app get() = Host.app
    /**
     * This is a getter, not a stored value, so each check inside a waitUntil lambda reads the
     * preference again.
     */
    private val registered get() = PreferenceUtils.isTwillioAccessTokenRegistered(app)
    /**
     * Read anew on each access, so a count taken after a cancellation reflects notifications that
     * are gone.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** The app's start up to HomeActivity, registered for call invites. */
    private fun home(user: UserBean): HomeActivity {
        // Logging in comes before startLoggedIn so that the app starts as a logged-in user.
        Users.logIn(user)
        val home = Host.startLoggedIn() as HomeActivity
        // Runs the services that the start queued; registration for call invites cannot finish
        // until they have run.
        Host.runStartedServices()
        Host.waitUntil { registered }
        return home
    }

    /** Twilio's push, delivered as the push service delivers it. */
    private fun push(type: String, sid: String, from: UserBean, to: UserBean) {
        // Mimics what the push service hands on: the messaging-event action, "from" set to twilio,
        // and twi_* extras with the message type, the call sid, and both parties' client
        // identities built from their user ids.
        val intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("from", "twilio")
            .putExtra("twi_message_type", type).putExtra("twi_call_sid", sid)
            .putExtra("twi_from", clientIdentity(from.id)).putExtra("twi_to", clientIdentity(to.id))
        // startCommand(0, 1) delivers the intent with no flags and start id 1, as a fresh start
        // would.
        Robolectric.buildService(MessiaFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    private fun drag(call: MessiaCallActivity, toX: Float) {
        // Idling first lets the call button be laid out; before layout its width would be 0 and
        // the touch point would be off-centre.
        Host.idle()
        val button = call.findViewById<View>(R.id.iv_call_btn)
        val x = button.x + button.width / 2
        // The drag starts at the button's horizontal centre. Callers pass toX 310f to drag right
        // and 10f to drag left.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10f, 0))
        // Two moves to the same point, each followed by 100 ms of idling, give the screen time to
        // act on the drag.
        repeat(2) {
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, 10f, 0))
            Host.idle(100)
        }
    }

    /** My home with the mic allowed, then a call from the caller pushed to it: the call's sid. */
    private fun ringing(caller: UserBean, me: UserBean): String {
        home(me)
        // The mic permission is granted before the push arrives, so the call screen it opens
        // already has it.
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        // A fresh "CA"-prefixed random sid lets a test pick out its own call in a log that also
        // holds other calls.
        val sid = "CA" + UUID.randomUUID()
        push("twilio.voice.call", sid, caller, me)
        return sid
    }

    /**
     * A blocking fetch of the user's incoming-call log from the Twilio stub. The two !! make the
     * test fail at once if there is no body or no calls list.
     */
    private fun callLog(user: UserBean) = ApiService.create(ServerSettings.TWILIO_API)
        .getAllIncomingCallLogs(clientIdentity(user.id)).execute().body()!!.calls!!

    private fun text(call: MessiaCallActivity, id: Int) = call.findViewById<TextView>(id).text.toString()

    @Test
    fun registersForCallInvitesAgainOnANewTokenAndAfterARefusedOne() {
        val user = Users.signUp()
        // A stored token that the voice service refuses (20101) at the start is dropped and a new one fetched.
        Users.logIn(user)
        // A token that the voice service will refuse, stored before the start so that the app
        // meets it first.
        PreferenceUtils.setTwillioAccessToken(app, "stale")
        Host.startLoggedIn()
        Host.idle()
        Host.runStartedServices()
        Host.waitUntil { registered }
        // The refused token was replaced by the stub's token for this user; for user id 7 the
        // expected value is "stub-token:user_7".
        assertEquals("stub-token:user_${user.id}", PreferenceUtils.getTwillioAccessToken(app))

        // A new FCM token reaches the messaging service as the push service hands it on: the app registers again.
        PreferenceUtils.setTwillioAccessTokenRegistered(app, false)
        val newToken = Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "new")
        Robolectric.buildService(MessiaFirebaseMessagingService::class.java, newToken).create().startCommand(0, 1)
        Host.idle()
        Host.runStartedServices()
        Host.waitUntil { registered }
    }

    @Test
    fun placesACallFromTheChatAsksForTheMicMutesSwitchesTheSpeakerAndHangsUp() {
        val other = Users.signUp(firstName = "Callee")
        val me = Users.signUp()
        val home = home(me)
        home.findViewById<View>(R.id.iv_toolbar_search).performClick()
        home.findViewById<EditText>(R.id.searchTextView).setText(other.email)
        val users = home.findViewById<RecyclerView>(R.id.rv_users)
        // Search results arrive asynchronously; the first row is clicked only once it exists.
        Host.waitUntil { users.childCount > 0 }
        users.getChildAt(0).performClick()
        val chat = Host.next() as ChatActivity

        chat.findViewById<View>(R.id.iv_user).performClick()
        Host.idle()
        (chat.supportFragmentManager.findFragmentByTag(UserDetailFrag.TAG) as UserDetailFrag)
            .requireView().findViewById<View>(R.id.iv_call).performClick()
        // nextStartedActivity takes this intent off Robolectric's queue of started activities, so
        // only its user_id is checked here.
        assertEquals(other.id, shadowOf(app).nextStartedActivity.getIntExtra("user_id", -1))
        shadowOf(chat).clickMenuItem(R.id.action_call)
        val call = Host.next() as MessiaCallActivity
        assertEquals("Callee User", text(call, R.id.tv_name))
        // Robolectric records the permission request but shows no dialog, so the request is
        // checked here and the answer is delivered by hand below.
        assertArrayEquals(arrayOf(RECORD_AUDIO), shadowOf(call).lastRequestedPermission.requestedPermissions)

        shadowOf(app).grantPermissions(RECORD_AUDIO)
        call.onRequestPermissionsResult(MessiaCallActivity.RC_PERM_MICROPHONE, arrayOf(RECORD_AUDIO),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The status reads "connecting" just after the grant and before any idling; once idled,
        // the chronometer replaces it.
        assertEquals(app.getString(R.string.connecting), text(call, R.id.tv_status))
        Host.idle()
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.chronometer).visibility)
        assertEquals(View.GONE, call.findViewById<View>(R.id.tv_status).visibility)

        val mic = call.findViewById<ImageView>(R.id.iv_mic)
        mic.performClick()
        assertEquals(R.drawable.ic_mic_off_black_24dp, shadowOf(mic.drawable).createdFromResId)
        // A second click has to restore the mic icon, so the mute is a toggle and not a one-way
        // switch.
        mic.performClick()
        assertEquals(R.drawable.ic_mic_black_24dp, shadowOf(mic.drawable).createdFromResId)
        call.findViewById<View>(R.id.iv_speaker).performClick()
        assertTrue(app.getSystemService(AudioManager::class.java).isSpeakerphoneOn)

        call.findViewById<View>(R.id.iv_call_btn).performClick()
        Host.waitUntil { call.isFinishing }
        // single() fails unless the callee's log holds exactly one call, which must come from this
        // user and be completed.
        val record = callLog(other).single()
        assertEquals(clientIdentity(me.id), record.from)
        assertEquals("completed", record.status)
        // the audio focus taken for the call is given back
        val focus = shadowOf(app.getSystemService(AudioManager::class.java))
        // assertSame requires the very request object that was taken to be the one abandoned, not
        // an equal copy.
        assertSame(focus.lastAudioFocusRequest.audioFocusRequest!!, focus.lastAbandonedAudioFocusRequest)
    }

    @Test
    fun incomingCallRingsAndIsAnsweredByDraggingRight() {
        val caller = Users.signUp(firstName = "Caller")
        val me = Users.signUp()
        val sid = ringing(caller, me)
        // The push alone posts one notification, before any screen has been idled.
        assertEquals(1, notifications.size)
        val call = Host.next() as MessiaCallActivity
        assertEquals(app.getString(R.string.incoming_call), text(call, R.id.tv_status))
        Host.runStartedServices()
        // The caller's name is filled in asynchronously after the started services run.
        Host.waitUntil { text(call, R.id.tv_name) == "Caller User" }
        // The device has loaded the ringing sound.
        val pool = SoundPoolManager::class.java.getDeclaredField("soundPool")
            .apply { isAccessible = true }.get(SoundPoolManager.getInstance(app)) as SoundPool
        // Reporting the ringing sound as loaded is what lets the app play it, which the next
        // assert checks.
        shadowOf(pool).notifyResourceLoaded(R.raw.ringing, true)
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.ringing))

        drag(call, 310f)
        // Answering shows the chronometer and removes the incoming-call notification; both are
        // needed before the call is hung up.
        Host.waitUntil { call.findViewById<View>(R.id.chronometer).visibility == View.VISIBLE && notifications.isEmpty() }
        call.findViewById<View>(R.id.iv_call_btn).performClick()
        Host.waitUntil { call.isFinishing }
        assertEquals("completed", callLog(me).single { it.sid == sid }.status)
    }

    @Test
    fun anAnsweredCallEndedBeforeItConnectsIsHungUp() {
        val caller = Users.signUp()
        val me = Users.signUp()
        val sid = ringing(caller, me)
        val call = Host.next() as MessiaCallActivity
        Host.idle()
        // dragged right to answer; accepted (its notification goes), back is pressed before the screen hears it connect
        val button = call.findViewById<View>(R.id.iv_call_btn)
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, button.x + button.width / 2, 10f, 0))
        // The move comes straight after the down event, with no idling in between, so that back
        // can be pressed before the screen hears that the call connected.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 310f, 10f, 0))
        val end = System.currentTimeMillis() + 15000
        // Polls for up to 15 s until the notification is gone, which marks the call as accepted.
        while (notifications.isNotEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
        call.onBackPressed()
        // A call that was accepted but never reached connect must be logged as canceled.
        Host.waitUntil { call.isFinishing && callLog(me).any { it.sid == sid && it.status == "canceled" } }
    }

    @Test
    fun draggingLeftRejectsAndACancelledInviteCloses() {
        val caller = Users.signUp()
        val me = Users.signUp()
        val sid = ringing(caller, me)
        val rejected = Host.next() as MessiaCallActivity
        // Dragging left to x = 10 rejects the call; the caller's side then logs it as busy.
        drag(rejected, 10f)
        Host.waitUntil { rejected.isFinishing }
        Host.waitUntil { callLog(me).any { it.sid == sid && it.status == "busy" } }

        val sid2 = "CA" + UUID.randomUUID()
        push("twilio.voice.call", sid2, caller, me)
        val cancelled = Host.next() as MessiaCallActivity
        // The cancel push carries the same sid as the invite it withdraws.
        push("twilio.voice.cancel", sid2, caller, me)
        Host.idle()
        assertTrue(cancelled.isFinishing)
        // The cancel also removes the ringing notification, so none are left.
        assertEquals(0, notifications.size)
    }

    @Test
    fun callLogListsCallsNewestFirstAndCallsBack() {
        val other = Users.signUp(firstName = "Other")
        val me = Users.signUp()
        val home = home(me)
        // Switching to Home and back to Calls makes the list load again. Each click is followed by
        // 300 ms of idling, and the services it starts are run.
        fun showCalls(): RecyclerView {
            home.findViewById<View>(R.id.ll_home).performClick()
            Host.idle(300)
            home.findViewById<View>(R.id.ll_calls).performClick()
            Host.idle(300)
            Host.runStartedServices()
            return home.findViewById(R.id.rv_calls)
        }
        showCalls()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.item_no_data).visibility)
        assertTrue(Host.visibleTexts(home).contains(app.getString(R.string.no_call_logs_found)))

        // Twilio's records: an answered call from the other user an hour ago, a call to them now.
        fun record(from: UserBean, to: UserBean, status: String, start: Long) {
            val form = FormBody.Builder().add("Sid", "CA" + UUID.randomUUID()).add("From", clientIdentity(from.id))
                .add("To", clientIdentity(to.id)).add("Status", status).add("Duration", "0")
                .add("StartTime", SimpleDateFormat(FormatUtils.RFC_2822, Locale.US).format(Date(start))).build()
            OkHttpClient().newCall(Request.Builder().url(ServerSettings.TWILIO_API + "2010-04-01/Accounts/stub/Calls.json")
                .post(form).build()).execute().close()
        }
        // Started 3600000 ms earlier, which is one hour before the canceled call that follows.
        record(other, me, "completed", System.currentTimeMillis() - 3600000)
        record(me, other, "canceled", System.currentTimeMillis())
        val rows = showCalls()
        // Both rows must exist and both must show the other user's name; the started services are
        // run on each check so the names can be looked up.
        Host.waitUntil { Host.runStartedServices(); rows.childCount == 2 && Host.visibleTexts(home).count { it == "Other User" } == 2 }
        val icons = (0..1).map {
            shadowOf(rows.getChildAt(it).findViewById<TextView>(R.id.tv_time).compoundDrawablesRelative[0]).createdFromResId
        }
        // Newest first: row 0 is the outgoing call made now and row 1 is the incoming call from an
        // hour ago.
        assertEquals(listOf(R.drawable.ic_call_outgoing, R.drawable.ic_call_incoming), icons)

        // Tapping the incoming call's row calls its sender back.
        rows.getChildAt(1).performClick()
        val back = shadowOf(app).nextStartedActivity
        assertEquals(MessiaCallActivity::class.java.name, back.component!!.className)
        assertEquals(other.id, back.getIntExtra("user_id", -1))
    }
}
