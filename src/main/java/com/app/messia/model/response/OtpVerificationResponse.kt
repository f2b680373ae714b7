/*
 * A reply to OTP verification that carries the user, which may be null.
 */
package com.app.messia.model.response

import android.annotation.SuppressLint

import com.app.messia.model.bean.UserBean

@SuppressLint("ParcelCreator")
class OtpVerificationResponse(
    val result: UserBean?
) {
    companion object {
        val TAG: String? = OtpVerificationResponse::class.simpleName
    }
}
