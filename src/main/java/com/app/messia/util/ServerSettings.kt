package com.app.messia.util

/**
 * The one place that names the servers: the backend/XMPP host and Twilio's REST API base. Java system
 * properties messia.server.host and messia.twilio.api point them elsewhere (tests and runs: this machine).
 */
object ServerSettings {
    val HOST: String = System.getProperty("messia.server.host", "203.0.113.10")
    val TWILIO_API: String = System.getProperty("messia.twilio.api", "https://api.twilio.com/")
}
