/*
 * A reply to an OTP resend whose message may be null, with data-class equality.
 */
package com.app.messia.model.response

data class ResendOtpResponse(
    val message: String?
) {
    companion object {
        val TAG: String? = ResendOtpResponse::class.simpleName
    }
}
