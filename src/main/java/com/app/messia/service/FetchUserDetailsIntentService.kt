/*
 * Fetches one user's details from the API and upserts them into Realm, off the main thread.
 * fetchUserDetails puts the id under "user_id" and starts the service. onHandleIntent reads that
 * key back and calls getUserDetails synchronously with the stored access token. In one transaction
 * it then finds or creates the UserBean keyed by the returned id and copies the values into it. An
 * unauthorized response logs the user out, and any other failure is only logged.
 */
package com.app.messia.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.util.Log
import com.app.messia.connection.ApiService
import com.app.messia.model.bean.UserBean
import com.app.messia.model.response.UserDetailsReponse
import com.app.messia.util.BundleUtils
import com.app.messia.util.ErrorUtil
import com.app.messia.util.PreferenceUtils
import io.realm.Realm
import java.net.HttpURLConnection
import kotlin.io.use

open class FetchUserDetailsIntentService : IntentService(TAG) {

    private val apiService: ApiService by lazy {
        ApiService.create()
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate()")
        // With redelivery on, an intent whose handling is cut off by the process dying is
        // delivered again, so the fetch runs again.
        setIntentRedelivery(true)
    }

    companion object {
        val TAG: String? = FetchUserDetailsIntentService::class.simpleName
        fun fetchUserDetails(context: Context, userId: Int) {
            // -1 is also the fallback that onHandleIntent reads back, so it stands for no user.
            if (userId == -1) {
                return
            }
            val intent = Intent(context, FetchUserDetailsIntentService::class.java)
            intent.putExtra("user_id", userId)
            context.startService(intent)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        try {
            val userId: Int = BundleUtils.getIntentExtra(intent, "user_id", -1)
            // execute() blocks, which is allowed here because onHandleIntent runs on the service's
            // worker thread.
            val response = apiService.getUserDetails(PreferenceUtils.getAccessToken(this), userId).execute()
            if (response.isSuccessful) {
                val reponse: UserDetailsReponse = response.body() ?: return
                Realm.getDefaultInstance().use { realm ->
                    try {
                        realm.executeTransaction {
                            // The row is keyed by the id in the response rather than the requested
                            // id, so repeated fetches update the same row.
                            var userBean = it.where(UserBean::class.java).equalTo("id", reponse.result.id).findFirst()
                            if (userBean == null) {
                                userBean = it.createObject(UserBean::class.java, reponse.result.id)
                            }
                            userBean.updateValues(reponse.result)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error in fetching user details : ${e.message}")
                    }
                }
            } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                ErrorUtil.logout(this)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in fetching user details: ${e.message}")
        }
    }
}
