/*
 * A parcelable reply holding one nullable message, with the parceling code generated by @Parcelize
 * and the lint check on CREATOR suppressed.
 */
package com.app.messia.model.response

import android.annotation.SuppressLint
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
class UpdateDeviceTokenResponse(
    val message: String?
) : Parcelable {
    companion object {
        val TAG: String? = UpdateDeviceTokenResponse::class.simpleName
    }
}
