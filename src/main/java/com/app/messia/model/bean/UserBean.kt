/*
 * Describes a user that Realm stores and Gson reads from JSON, where fields marked @Ignore are
 * kept in memory only and never written to Realm. Computed strings join the name and phone parts,
 * and updateValues copies profile fields in from another instance.
 */
package com.app.messia.model.bean

import com.google.gson.annotations.SerializedName

import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class UserBean constructor(
    @SerializedName(value = "id", alternate = ["user_id"])
    @PrimaryKey var id: Int = -1,
    var email: String? = null,
    var country_code: String? = null,
    var mobile: String? = null,
    @Ignore var signup_type: Int? = null,
    @Ignore var device_token: String? = null,
    @Ignore var access_token: String? = null,
    @Ignore var verification_otp: String? = null,
    @Ignore var sound_settings: Int = 0,
    @Ignore var notification_settings: Int = 0,
    var first_name: String? = null,
    var last_name: String? = null,
    var username: String? = null,
    var landline: String? = null,
    var bio: String? = null,
    var profile_image: String? = null,
    var messages: RealmList<MessageBean> = RealmList(),
    @Ignore var admin_status: Int = 0
) : RealmModel {
    /**
     * Null parts become empty, so first_name "Ann" with a null last_name yields "Ann ", and two
     * nulls yield a single space.
     */
    val fullName: String
        get() = "${first_name ?: ""} ${last_name ?: ""}"
    val completeMobileNo: String
        get() = "${country_code ?: ""} ${mobile ?: ""}"

    fun updateValues(userBean: UserBean) {
        country_code = userBean.country_code
        first_name = userBean.first_name
        last_name = userBean.last_name
        email = userBean.email
        mobile = userBean.mobile
        bio = userBean.bio
        username = userBean.username
        landline = userBean.landline
        profile_image = userBean.profile_image
    }
}
