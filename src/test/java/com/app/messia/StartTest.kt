package com.app.messia

import android.content.Intent
import com.app.messia.activity.HomeActivity
import com.app.messia.activity.RegisterActivity
import com.app.messia.activity.UserProfileActivity
import com.app.messia.fragment.RegisterWithFragment
import com.app.messia.service.XmppChatService
import com.app.messia.util.EnumUtils
import com.app.messia.util.PreferenceUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start (SplashActivity's routing) and the XMPP login through XmppChatService. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @After
    fun tearDown() = Host.reset()

    @Test
    fun nobodyLoggedInGoesToRegistrationAfterTheSplash() {
        val splash = Host.launch()
        Host.idle(1900)
        assertNull(shadowOf(Host.app).peekNextStartedActivity())
        Host.idle(100)
        // back from the next screen does not return to the splash
        assertTrue(splash.isFinishing)
        val register = Host.next() as RegisterActivity
        assertTrue(register.supportFragmentManager.findFragmentById(R.id.fl_main) is RegisterWithFragment)
    }

    @Test
    fun storedUserGoesHomeOrToTheProfile() {
        val user = Users.signUp(firstName = null)
        Users.logIn(user)
        Host.launch()
        Host.idle(2000)
        assertEquals(UserProfileActivity::class.java.name, shadowOf(Host.app).nextStartedActivity.component!!.className)

        Users.logIn(Users.signUp())
        Host.launch()
        Host.idle(2000)
        assertEquals(HomeActivity::class.java.name, shadowOf(Host.app).nextStartedActivity.component!!.className)
    }

    @Test
    fun verifiedUserLogsInToXmppAndAWrongTokenDoesNot() {
        val user = Users.signUp()
        Users.logIn(user)
        Host.bindXmppChatService()
        Host.waitUntil { XmppChatService.connectionState == EnumUtils.ConnectionState.AUTHENTICATED }
        Host.reset()

        user.access_token = "wrong"
        Users.logIn(user)
        Host.bindXmppChatService()
        Thread.sleep(3000)
        Host.idle()
        assertEquals(EnumUtils.ConnectionState.DISCONNECTED, XmppChatService.connectionState)
    }

    @Test
    fun aRefusedTokenLogsOutToRegistration() {
        val user = Users.signUp()
        user.access_token = "revoked"
        Users.logIn(user)
        Host.startLoggedIn()
        // FetchUserDetailsIntentService gets the backend's 401 and logs out from its own context
        Host.runStartedServices()
        val intent = Host.opened(RegisterActivity::class.java)
        assertFalse(PreferenceUtils.isLoggedIn(Host.app))
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
