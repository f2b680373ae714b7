/*
 * A Parcelable logout reply, with the Parcelable code generated by @Parcelize from the message
 * property.
 */
package com.app.messia.model.response

import android.annotation.SuppressLint
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
class LogoutResponse(
    val message: String?
):Parcelable{
    companion object {
        val TAG: String? = LogoutResponse::class.simpleName
    }
}
