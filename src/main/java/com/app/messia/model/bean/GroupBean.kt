/*
 * Chat group stored in Realm and parsed by Gson, which also accepts the "members" key for users.
 * The deleted_members records are split by exit status into left and removed id lists. Those
 * lists, together with deleted_at, decide whether the user id from PreferenceUtils can chat and
 * whether a given user counts as a member. Each call rebuilds the lists from deleted_members.
 */
package com.app.messia.model.bean

import android.content.Context
import com.app.messia.util.EnumUtils
import com.app.messia.util.PreferenceUtils
import com.google.gson.annotations.SerializedName
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class GroupBean(
        @PrimaryKey @SerializedName("group_id") var id: String = "",
        @SerializedName("group_name") var name: String = "",
        @SerializedName("group_image") var imageUrl: String? = null,
        @SerializedName(value = "group_members", alternate = ["members"]) var users: RealmList<UserBean> = RealmList(),
        var messages: RealmList<MessageBean> = RealmList(),
        var adminId: Int = -1,
        @SerializedName("total_members") var membersCount : Int = 1,
        @SerializedName("deleted_at") var deleted_at: String? = null,
        @SerializedName("deleted_members") var deleted_members: RealmList<DeletedMember> = RealmList()
) : RealmModel {

    //Get deleted members who left
    fun memebersLeft() : List<Int> = deleted_members.filter {
        // exit_status stores an ordinal of UserGroupExitStatus, so reordering that enum changes
        // which records match; a null status never matches.
        it.exit_status != null && it.exit_status == EnumUtils.UserGroupExitStatus.LEAVE.ordinal
    }.map {
        it.id
    }

    //Get deleted members who was removed
    fun membersRemoved() : List<Int> = deleted_members.filter {
        // Uses the same ordinal match as memebersLeft, but against REMOVED.
        it.exit_status != null && it.exit_status == EnumUtils.UserGroupExitStatus.REMOVED.ordinal
    }.map {
        it.id
    }

    //Has Chat available
    fun isChatAvailable(context: Context) : Boolean = !(isChatUnavailable(context))

    //Has Chat unavailable
    fun isChatUnavailable(context: Context) : Boolean = isDeleted ||
            membersRemoved().contains(PreferenceUtils.getId(context)) ||
            memebersLeft().contains(PreferenceUtils.getId(context))

    //Check if user is a member of this group
    fun isMember(userId: Int) : Boolean = users.any {
        // Presence in users is not enough: for example, id 5 listed in users but also in
        // deleted_members with LEAVE gives false.
        it.id == userId
    } && !(memebersLeft().contains(userId) || membersRemoved().contains(userId))

    /**
     * Any non-empty deleted_at counts as deleted; both null and "" mean the group is live.
     */
    val isDeleted : Boolean get() = !deleted_at.isNullOrEmpty()
}
