/*
 * Drives the real registration and profile screens through Host, with accounts and OTPs taken from
 * Users. Each step of sign-up is a fragment stacked in fl_main, so the helpers read views from the
 * top fragment. A tap gives the main looper 400 ms of time to run. waitUntil covers steps that
 * need a server reply. The SMS test builds a raw PDU so that the app's own SMS receiver gets the
 * OTP. After every test, Host.reset clears screens, services and stored data.
 */
package com.app.messia

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.app.messia.activity.HomeActivity
import com.app.messia.activity.RegisterActivity
import com.app.messia.activity.UserProfileActivity
import com.app.messia.fragment.EmailAndNumberInputFragment
import com.app.messia.fragment.EnterOtpFragment
import com.app.messia.fragment.RegisterWithFragment
import com.app.messia.util.PreferenceUtils
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Sign-up by e-mail or phone, the OTP check, and creating and editing the profile. */
@RunWith(RobolectricTestRunner::class)
class SignUpTest {

    /**
     * Runs after every test, so that one test's screens, services and queued Realm writes never
     * reach the next test.
     */
    @After
    fun tearDown() = Host.reset()

    /**
     * The launcher is the splash. After 2 s of looper time it has asked for the next screen, which
     * next() starts. The cast fails if that screen is not RegisterActivity.
     */
    private fun register(): RegisterActivity {
        Host.launch()
        Host.idle(2000)
        return Host.next() as RegisterActivity
    }

    /**
     * The fragment now in fl_main. Each sign-up step replaces it, so its type names the current
     * step.
     */
    private fun RegisterActivity.top() = supportFragmentManager.findFragmentById(R.id.fl_main)!!

    /** A view of the screen on top (the steps are stacked in one frame). */
    private fun <T : View> RegisterActivity.v(id: Int): T = top().view!!.findViewById(id)

    /**
     * The 400 ms of looper time after the click lets posted work and fragment transactions finish
     * before the caller asserts.
     */
    private fun Activity.tap(view: View) {
        view.performClick()
        Host.idle(400)
    }

    /**
     * True only if the string is in the texts currently shown in this activity's window. Hidden
     * views and blank texts don't count.
     */
    private fun Activity.shows(res: Int) = Host.visibleTexts(this).contains(getString(res))

    /**
     * The wait is needed because the OTP step appears only after the server answers, which one
     * idle may not cover.
     */
    private fun RegisterActivity.submitEmail(email: String) {
        v<EditText>(R.id.et_email).setText(email)
        tap(v(R.id.iv_next_email))
        Host.waitUntil { top() is EnterOtpFragment }
    }

    /**
     * This does not wait, because callers check the outcome themselves. A wrong OTP keeps the
     * screen open, and a right one opens another activity.
     */
    private fun RegisterActivity.enterOtp(otp: String) {
        v<EditText>(R.id.et_otp).setText(otp)
        tap(v(R.id.iv_next))
    }

    /** A photo, not the placeholder (a bitmap too) shown till then. */
    private fun photoShown(view: ImageView, placeholder: Int) = view.drawable.let {
        (it is BitmapDrawable || it is TransitionDrawable) && shadowOf(it).createdFromResId != placeholder
    }

    /** A GSM SMS-DELIVER PDU with a 7-bit body, as the radio hands it over. */
    private fun pdu(body: String): ByteArray {
        // Each character takes 7 bits, so the body needs the ceiling of 7n/8 bytes. For example, 8
        // characters give (56 + 7) / 8 = 7 bytes.
        val ud = ByteArray((body.length * 7 + 7) / 8)
        // Bit b of character i goes to overall bit i*7+b, packed from the lowest bit up. For
        // example, bit 0 of character 1 lands in bit 7 of byte 0, and its bit 1 lands in bit 0 of
        // byte 1. Only bits 0 to 6 of each character code are copied.
        for (i in body.indices) for (b in 0 until 7)
            if (body[i].code shr b and 1 == 1) (i * 7 + b).let { ud[it / 8] = (ud[it / 8].toInt() or (1 shl it % 8)).toByte() }
        // no SMSC, SMS-DELIVER, sender "1234", PID, DCS 7-bit, timestamp, body length in septets
        val head = intArrayOf(0, 4, 4, 0x81, 0x21, 0x43, 0, 0, 0x52, 0x10, 0x11, 0x21, 0x43, 0x65, 0, body.length)
        // The header goes first, then the packed body. The header's last byte counts characters,
        // not bytes.
        return head.map { it.toByte() }.toByteArray() + ud
    }

    /**
     * A user who already signed up enters by e-mail. Resending must issue a new code, and only
     * that new code is entered. Login then stores the name, e-mail, an access token and the
     * current Firebase token, and closes registration.
     */
    @Test
    fun emailSignUpOfAKnownUserVerifiesTheResentOtpAndGoesHome() {
        val email = Users.uniqueEmail()
        Users.signUp(email, firstName = "Ann")
        val register = register()
        register.tap(register.v(R.id.btn_email_address))
        register.submitEmail(email)
        assertTrue(register.shows(R.string.please_enter_otp_recieved_on_your_registered_email))

        val first = Users.otp(email)
        register.tap(register.v(R.id.tv_resend))
        Host.waitUntil { register.shows(R.string.otp_resend_successfully) }
        // The code read before the resend must differ from the one read after it, which shows that
        // the resend replaced it.
        assertNotEquals(first, Users.otp(email))
        register.enterOtp(Users.otp(email))
        Host.opened(HomeActivity::class.java)
        assertEquals("Ann", PreferenceUtils.getFirstName(Host.app))
        assertEquals(email, PreferenceUtils.getEmail(Host.app))
        assertTrue(PreferenceUtils.getAccessToken(Host.app).isNotEmpty())
        assertEquals(FirebaseInstanceId.getInstance().token, PreferenceUtils.getDeviceToken(Host.app))
        assertTrue(register.isFinishing)
    }

    /**
     * RECEIVE_SMS is granted before launch so the app can read the incoming SMS. The last 8 digits
     * of nanoTime give a new number each run. The OTP is looked up by country code plus number.
     */
    @Test
    fun phoneSignUpTakesTheOtpFromTheSmsAndOpensTheProfile() {
        shadowOf(Host.app).grantPermissions(Manifest.permission.RECEIVE_SMS)
        val register = register()
        register.tap(register.v(R.id.btn_mobile_no))
        val mobile = "55" + System.nanoTime().toString().takeLast(8)
        val code = register.v<TextView>(R.id.ccp_country_code).text.toString()
        register.v<EditText>(R.id.et_mobile).setText(mobile)
        register.tap(register.v(R.id.iv_next_mobile))
        Host.waitUntil { register.top() is EnterOtpFragment }
        assertTrue(register.shows(R.string.please_enter_otp_recieved_on_your_registered_mobile_number))

        // This broadcast imitates the radio: a pdus array with format "3gpp", sent with the
        // RECEIVE_SMS permission. The body puts text before the code, so the field holding exactly
        // the OTP shows that the app takes out only the code.
        Host.app.sendBroadcast(Intent("android.provider.Telephony.SMS_RECEIVED")
            .putExtra("pdus", arrayOf<Any>(pdu("Your code: " + Users.otp(code + mobile))))
            .putExtra("format", "3gpp"), Manifest.permission.RECEIVE_SMS)
        Host.idle()
        assertEquals(Users.otp(code + mobile), register.v<EditText>(R.id.et_otp).text.toString())
        register.tap(register.v(R.id.iv_next))
        Host.opened(UserProfileActivity::class.java)
        assertEquals(mobile, PreferenceUtils.getMobile(Host.app))
        assertEquals(code, PreferenceUtils.getCountryCode(Host.app))
        // A phone sign-up is stored as sign-up type 1.
        assertEquals(1, PreferenceUtils.getSignUpType(Host.app))
    }

    /**
     * The switch link toggles between the ll_mobile and ll_email inputs. From the OTP step,
     * tv_chan_mobile_or_email goes back to input with e-mail still chosen, and the back stack then
     * holds two entries.
     */
    @Test
    fun inputSwitchesAndTheOtpScreenGoesBackToIt() {
        val register = register()
        register.tap(register.v(R.id.btn_email_address))
        register.tap(register.v(R.id.tv_use_mobile_or_email_instead))
        assertEquals(View.VISIBLE, register.v<View>(R.id.ll_mobile).visibility)
        assertEquals(View.GONE, register.v<View>(R.id.ll_email).visibility)
        register.tap(register.v(R.id.tv_use_mobile_or_email_instead))
        assertEquals(View.VISIBLE, register.v<View>(R.id.ll_email).visibility)

        register.submitEmail(Users.uniqueEmail())
        register.tap(register.v(R.id.tv_chan_mobile_or_email))
        assertTrue(register.top() is EmailAndNumberInputFragment)
        assertEquals(View.VISIBLE, register.v<View>(R.id.ll_email).visibility)
        assertEquals(2, register.supportFragmentManager.backStackEntryCount)
    }

    /**
     * Empty and malformed e-mail and an empty mobile number are caught locally, and so are an
     * empty OTP and a 5-digit OTP. A 6-digit wrong code reaches the server: progress shows while
     * the request runs, then the server's message appears and no activity starts.
     */
    @Test
    fun wrongInputAndAWrongOtpShowTheirMessages() {
        val register = register()
        register.tap(register.v(R.id.btn_email_address))
        register.tap(register.v(R.id.iv_next_email))
        assertTrue(register.shows(R.string.enter_email_id))
        register.v<EditText>(R.id.et_email).setText("a@b")
        register.tap(register.v(R.id.iv_next_email))
        assertTrue(register.shows(R.string.enter_valid_email))
        register.tap(register.v(R.id.tv_use_mobile_or_email_instead))
        register.tap(register.v(R.id.iv_next_mobile))
        assertTrue(register.shows(R.string.enter_mobile_number))
        register.tap(register.v(R.id.tv_use_mobile_or_email_instead))

        register.submitEmail(Users.uniqueEmail())
        register.enterOtp("")
        assertTrue(register.shows(R.string.please_enter_otp))
        register.enterOtp("12345")
        assertTrue(register.shows(R.string.invalid_otp))
        Host.idle(3000)
        register.v<EditText>(R.id.et_otp).setText("000000")
        // This clicks without tap() so the progress bar is checked before the looper runs the
        // reply.
        register.v<View>(R.id.iv_next).performClick()
        assertEquals(View.VISIBLE, register.v<View>(R.id.main_progress_bar).visibility)
        Host.waitUntil { register.v<View>(R.id.main_progress_bar).visibility == View.GONE }
        assertTrue(Host.visibleTexts(register).contains("Invalid OTP"))
        assertNull(shadowOf(Host.app).peekNextStartedActivity())
    }

    /**
     * The e-mail is sent and the app is left before any reply comes. On return the send button is
     * enabled again with no progress shown, and sending again still reaches the OTP step.
     */
    @Test
    fun emailSentWhileTheAppIsLeftCanBeSentAgainOnReturn() {
        val register = register()
        register.tap(register.v(R.id.btn_email_address))
        register.v<EditText>(R.id.et_email).setText(Users.uniqueEmail())
        register.v<View>(R.id.iv_next_email).performClick()
        Host.leaveAndReturn(register)
        assertTrue(register.v<View>(R.id.iv_next_email).isEnabled)
        assertEquals(View.GONE, register.v<View>(R.id.main_progress_bar).visibility)
        register.tap(register.v(R.id.iv_next_email))
        Host.waitUntil { register.top() is EnterOtpFragment }
    }

    /**
     * The right OTP is submitted and the app is left at once. The profile screen is still
     * requested on return, which opened() waits for. A new e-mail leads to the profile, not home.
     */
    @Test
    fun otpCheckedWhileTheAppIsLeftOpensTheProfileOnReturn() {
        val email = Users.uniqueEmail()
        val register = register()
        register.tap(register.v(R.id.btn_email_address))
        register.submitEmail(email)
        register.v<EditText>(R.id.et_otp).setText(Users.otp(email))
        register.v<View>(R.id.iv_next).performClick()
        Host.leaveAndReturn(register)
        Host.opened(UserProfileActivity::class.java)
    }

    /**
     * A stored user with no first name starts at the profile screen. Saving needs a photo, then a
     * first name, then a last name, checked in that order. The photo comes through the camera
     * permission, the crop screen and a picked PNG. Home then shows the saved name and the photo.
     */
    @Test
    fun newProfileWithACroppedPhotoIsSavedAndShownAtHome() {
        Users.logIn(Users.signUp(firstName = null))
        val profile = Host.startLoggedIn() as UserProfileActivity
        val done = profile.findViewById<View>(R.id.iv_done)
        profile.tap(done)
        assertTrue(profile.shows(R.string.please_upload_profile_picture))

        profile.tap(profile.findViewById(R.id.iv_user_image))
        // The permission request is recorded as an activity start, which the next assertion takes
        // from the queue before next() looks for the crop screen.
        val asked = shadowOf(profile).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0])
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(Host.app).nextStartedActivity.action)
        shadowOf(Host.app).grantPermissions(*asked.requestedPermissions)
        // Two results, both PERMISSION_GRANTED (0), one for each requested permission.
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        val crop = Host.next()!!
        val picked = File(Host.app.cacheDir, "picked.png")
        picked.outputStream().use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The crop screen's own request is answered with a file Uri to an 80×60 PNG. Then the
        // crop's result is passed back to the profile as its answer.
        shadowOf(crop).receiveResult(shadowOf(Host.app).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertTrue(crop.isFinishing)
        shadowOf(profile).receiveResult(crop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        Host.waitUntil { photoShown(profile.findViewById(R.id.iv_user_image), R.drawable.ic_placeholder_circular) }

        profile.tap(done)
        assertTrue(profile.shows(R.string.please_enter_first_name))
        profile.findViewById<EditText>(R.id.et_first_name).setText("Bea")
        profile.tap(done)
        assertTrue(profile.shows(R.string.please_enter_last_name))
        profile.findViewById<EditText>(R.id.et_last_name).setText("Cole")
        profile.tap(done)
        val home = Host.start(Host.opened(HomeActivity::class.java))
        assertTrue(PreferenceUtils.getProfilePic(Host.app).isNotEmpty())
        assertEquals("Bea Cole", home.findViewById<TextView>(R.id.tv_user_name).text.toString())
        Host.waitUntil { photoShown(home.findViewById(R.id.iv_user_image), R.drawable.ic_sidebar_placeholder) }
    }

    /**
     * A stored user with a first name starts at home. Editing shows the saved name, and after a
     * change of first name only, home shows it with the account's unchanged last name.
     */
    @Test
    fun editedNameIsSavedAndShownAtHome() {
        Users.logIn(Users.signUp(firstName = "Dan"))
        val home = Host.startLoggedIn() as HomeActivity
        home.tap(home.findViewById(R.id.iv_edit))
        val profile = Host.next() as UserProfileActivity
        assertEquals("Dan", profile.findViewById<EditText>(R.id.et_first_name).text.toString())
        profile.findViewById<EditText>(R.id.et_first_name).setText("Eve")
        profile.tap(profile.findViewById(R.id.iv_done))
        val next = Host.start(Host.opened(HomeActivity::class.java))
        assertEquals("Eve", PreferenceUtils.getFirstName(Host.app))
        assertEquals("Eve User", next.findViewById<TextView>(R.id.tv_user_name).text.toString())
    }

    /**
     * The first back shows the double-tap toast and keeps the activity open. A second back, with
     * no looper time between the two presses, finishes it.
     */
    @Test
    fun backTwiceOnTheFirstStepLeaves() {
        val register = register()
        assertTrue(register.top() is RegisterWithFragment)
        register.onBackPressed()
        assertEquals(register.getString(R.string.message_double_tap_to_exit), ShadowToast.getTextOfLatestToast())
        assertTrue(!register.isFinishing)
        register.onBackPressed()
        assertTrue(register.isFinishing)
    }
}
