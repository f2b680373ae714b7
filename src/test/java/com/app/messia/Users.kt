package com.app.messia

import com.app.messia.connection.ApiService
import com.app.messia.model.bean.UserBean
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.ServerSettings
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.SASLAuthentication
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import java.io.File
import java.net.InetAddress

/**
 * Users on the servers of the run (backend stand-in and prosody), made through the backend's own
 * endpoints, and the other side of a chat as a plain Smack client (the host's part: another phone).
 */
object Users {

    private val api by lazy { ApiService.create() }

    /** The outbox where the backend stand-in "sends" its OTPs (servers/servers.sh). */
    val outbox = File(System.getProperty("messia.outbox", "target/servers/outbox.txt"))

    fun uniqueEmail() = "u${System.nanoTime()}@example.com"

    /** The newest OTP sent to the address (an e-mail, or the country code and mobile number). */
    fun otp(address: String): String =
        outbox.readLines().last { it.startsWith("$address ") }.substringAfter(' ').trim()

    /** A user verified through the backend, with a profile when a first name is given. */
    fun signUp(email: String = uniqueEmail(), firstName: String? = "Test", lastName: String = "User"): UserBean {
        api.createUser("0", 1, "device", email).blockingFirst()
        val user = api.otpVerification("0", email, otp(email)).blockingFirst().result!!
        if (firstName == null) return user
        val photo = MultipartBody.Part.createFormData("profile_image", "me.png",
            RequestBody.create(MediaType.parse("image/png"), byteArrayOf(1, 2, 3)))
        val profile = api.createProfile(user.access_token!!, photo, text(user.id.toString()), text(firstName),
            text(lastName), null, text(email), null, null, null, null).blockingFirst().result!!
        profile.access_token = user.access_token
        return profile
    }

    /** Stores the user as the app does after its OTP check and profile. */
    fun logIn(user: UserBean) {
        PreferenceUtils.updateUserPref(Host.app, user)
        PreferenceUtils.updateUserProfilePref(Host.app, user)
    }

    /** The other side: a plain Smack client logged in as the user. */
    fun xmpp(user: UserBean): XMPPTCPConnection {
        SASLAuthentication.unBlacklistSASLMechanism("PLAIN")
        val config = XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain(ServerSettings.HOST)
            .setHostAddress(InetAddress.getByName(ServerSettings.HOST))
            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
            .setResource("other")
            .build()
        val connection = XMPPTCPConnection(config)
        connection.connect().login(user.id.toString(), user.access_token)
        return connection
    }

    private fun text(value: String) = RequestBody.create(MediaType.parse("text/plain"), value)
}
