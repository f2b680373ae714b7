/*
 * Refreshes the current user's groups from the API, mirrors them into Realm and reports a status
 * back to the caller. fetchUserGroups parcels a ResultReceiver under "result_reciever" and starts
 * the service. onHandleIntent runs the request synchronously on the worker thread. In a single
 * transaction it upserts each GroupBean, its member UserBeans and a ConversationBean that shares
 * the group's id. The receiver is read back under the same key and always gets result code 0, with
 * the outcome carried in the bundle's "status" entry. Unauthorized responses log the user out.
 */
package com.app.messia.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log
import com.app.messia.connection.ApiService
import com.app.messia.model.bean.ConversationBean
import com.app.messia.model.bean.GroupBean
import com.app.messia.model.bean.UserBean
import com.app.messia.model.response.UserGroupsResponse
import com.app.messia.util.EnumUtils
import com.app.messia.util.ErrorUtil
import com.app.messia.util.PreferenceUtils
import io.realm.Realm
import java.net.HttpURLConnection
import kotlin.io.use

class FetchUserGroupIntentService : IntentService(TAG) {

    private val apiService: ApiService by lazy {
        ApiService.create()
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate()")
        setIntentRedelivery(true)
    }

    companion object {

        val TAG: String? = FetchUserGroupIntentService::class.simpleName

        fun fetchUserGroups(applicationContext: Context, resultReceiver: ResultReceiver) {
            val intent = Intent(applicationContext, FetchUserGroupIntentService::class.java)
            intent.putExtra("result_reciever", resultReceiver)
            applicationContext.startService(intent)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        Log.i(TAG, "onHandleIntent()")
        // Stays FAILURE unless the request succeeds and its groups are stored.
        var status = EnumUtils.Status.FAILURE
        try {
            val response = apiService.getUserGroups(PreferenceUtils.getAccessToken(this)).execute()
            if (response.isSuccessful) {
                val userGroupsResponse: UserGroupsResponse? = response.body()
                if (userGroupsResponse != null) {
                    Realm.getDefaultInstance().use {
                        // If any step throws, executeTransaction cancels the whole write, so no
                        // group is half-stored and the outer catch leaves status as FAILURE.
                        it.executeTransaction { realm ->
                            userGroupsResponse.result?.forEach { bean ->
                                var groupBean = realm.where(GroupBean::class.java).equalTo("id", bean.id).findFirst()
                                if (groupBean == null) {
                                    groupBean = realm.createObject(GroupBean::class.java, bean.id)
                                }
                                groupBean.name = bean.name
                                groupBean.imageUrl = bean.imageUrl
                                groupBean.membersCount = bean.membersCount
                                groupBean.deleted_at = bean.deleted_at
                                // Deletes the old deleted_members entries from Realm itself rather
                                // than only unlinking them, so replaced entries are not left
                                // behind as orphans.
                                groupBean.deleted_members.deleteAllFromRealm()
                                groupBean.deleted_members.addAll(bean.deleted_members)
                                groupBean.adminId = bean.adminId
                                // clear() only unlinks the members. The UserBean rows stay because
                                // other groups may reference them, and the loop below reuses them
                                // by id.
                                groupBean.users.clear()
                                bean.users.forEach { user ->
                                    val userBean = realm.where(UserBean::class.java).equalTo("id", user.id).findFirst()
                                            ?: realm.createObject(UserBean::class.java, user.id)
                                    userBean.updateValues(user)
                                    groupBean.users.add(userBean)
                                }

                                // The conversation uses the group's id as its key, which ties one
                                // group conversation to each group. Its type is stored as the enum
                                // ordinal, so reordering ChatType changes what stored values mean.
                                var conversationBean = realm.where(ConversationBean::class.java).equalTo("id", bean.id).findFirst()
                                if (conversationBean == null) {
                                    conversationBean = realm.createObject(ConversationBean::class.java, bean.id)
                                }
                                conversationBean.groupBean = groupBean
                                conversationBean.type = EnumUtils.ChatType.GROUP.ordinal

                            }
                        }
                    }
                }
                status = EnumUtils.Status.SUCCESS
            } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                ErrorUtil.logout(this)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in fetching user groups : ${e.message}")
        }

        // Reporting happens after the try so the receiver also hears about failures; with a null
        // intent nothing is sent.
        if (intent != null) {
            val receiver = intent.getParcelableExtra<ResultReceiver>("result_reciever")
            if (receiver != null) {
                val data = Bundle()
                data.putSerializable("status", status)
                receiver.send(0, data)
            }
        }
    }
}
