/*
 * Normalises nullable values and checks email and OTP input. The text "null", in any case, is
 * treated like a real null.
 */
package com.app.messia.util

object ValidationUtils {
    val TAG: String? = ValidationUtils::class.simpleName

    fun emptyIfNull(string: String?): String {
        return if (string == null || string.equals("null", true)) "" else string
    }

    fun defaultIfNull(string: String?, defaultValue: String): String {
        return if (string == null || string.equals("null", true)) defaultValue else string
    }

    fun defaultIfNull(value: Long?, defaultValue: Long): Long {
        return value ?: defaultValue
    }


    /**
     * Lengths outside 3 to 265 are rejected before the regex runs.
     */
    fun isValidEmail(email: String): Boolean
            = if (email.length < 3 || email.length > 265)
        false
    else
        (email matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$".toRegex()))

    /**
     * Accepts any string of exactly six characters.
     */
    fun isValidOtp(otp: String): Boolean {
        return if (otp.length == 6)
            true
        else
            false
    }


}
