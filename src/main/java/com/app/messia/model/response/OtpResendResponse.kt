/*
 * A reply to an OTP resend, with a message declared non-null.
 */
package com.app.messia.model.response

data class OtpResendResponse(
    val message: String
)
