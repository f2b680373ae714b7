/*
 * Fetches the signed-in user's incoming and outgoing call logs from the Twilio API and stores them
 * in Realm, linking each call to user records. onHandleIntent makes two blocking requests in turn,
 * inbound then outbound. It passes each successful body to updateDatabase with the matching
 * direction string. updateDatabase runs one Realm transaction per direction. In it, each kept call
 * gets a timestamp, a direction and both user records, creating any record that is missing, before
 * it is upserted. A user-details fetch is started for any other party whose record has no first
 * name.
 */
package com.app.messia.service

import android.app.IntentService
import android.content.Intent
import android.util.Log

import com.app.messia.connection.ApiService
import com.app.messia.model.bean.UserBean
import com.app.messia.model.response.CallLogsResponse
import com.app.messia.util.EnumUtils.CallDirection
import com.app.messia.util.FormatUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.ServerSettings
import com.app.messia.util.Utils
import com.app.messia.util.clientIdentity

import io.realm.Realm

import retrofit2.Response

/**
 * Runs each intent on IntentService's single worker thread, one after another, which is why the
 * blocking execute() calls below are allowed.
 */
open class FetchCallLogsIntentService : IntentService(TAG) {

    /**
     * Built on first use and pointed at the TWILIO_API base URL, not the default one that
     * ApiService.create() uses elsewhere.
     */
    private val twilioApiService: ApiService by lazy {
        ApiService.create(ServerSettings.TWILIO_API)
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate()")

        // If the process dies while onHandleIntent is running, the system restarts the service and
        // delivers the same intent again, so the fetch is retried.
        setIntentRedelivery(true)
    }

    /**
     * The intent's contents are never read; every delivery refetches both directions in full.
     */
    override fun onHandleIntent(intent: Intent?) {

        try {

            // execute() blocks and throws on network errors, jumping straight to the catch, so a
            // failed inbound request also skips the outbound one.
            var incomingCallResponse: Response<CallLogsResponse>? =
                twilioApiService.getAllIncomingCallLogs(clientIdentity(PreferenceUtils.getId(this)))
                    .execute()

            // Non-2xx responses are turned into null so that only a successful body reaches
            // updateDatabase; a null body on a 2xx response is also skipped.
            if (incomingCallResponse?.isSuccessful == false) {
                incomingCallResponse = null
            }

            incomingCallResponse?.body()?.apply {
                updateDatabase(this, CallDirection.INBOUND.value)
            }

            var outgoingCallResponse: Response<CallLogsResponse>? =
                twilioApiService.getAllOutgoingCallLogs(
                    from = clientIdentity(PreferenceUtils.getId(this))
                ).execute()

            if (outgoingCallResponse?.isSuccessful == false) {
                outgoingCallResponse = null
            }

            outgoingCallResponse?.body()?.apply {
                updateDatabase(this, CallDirection.OUTBOUND.value)
            }

        } catch (e: Exception) {
            // Failures are only logged; no caller is told about them.
            Log.e(TAG, "Error in fetching call logs : ${e.message}")
        }
    }

    /**
     * callDirection must equal the INBOUND or OUTBOUND value; any other string matches no branch,
     * and only the own-user record can be created.
     */
    private fun updateDatabase(callLogsResponse: CallLogsResponse, callDirection: String) {
        // use() closes the Realm instance when the block ends, including when an exception was
        // caught inside it.
        Realm.getDefaultInstance().use { realm ->
            try {
                // executeTransaction commits when the block returns normally and cancels on an
                // exception, so one failing call discards the whole batch for this direction.
                realm.executeTransaction { tmpRealm ->

                    val calls = callLogsResponse.calls

                    if (calls != null) {
                        // The own-user record is looked up by the stored id and created if
                        // missing, so every saved call can point at it.
                        var ownUserBean = tmpRealm.where(UserBean::class.java)
                            .equalTo("id", PreferenceUtils.getId(this)).findFirst()

                        if (ownUserBean == null) {
                            ownUserBean = tmpRealm.createObject(
                                UserBean::class.java,
                                PreferenceUtils.getId(this)
                            )
                        }

                        when (callDirection) {
                            CallDirection.INBOUND.value -> {
                                // Keep only calls with valid, non-test identities on both ends
                                calls.filter {
                                    // Matching is by substring, not equality: any identity that
                                    // contains "-1" or "quick_start" anywhere is dropped, as is
                                    // any empty one.
                                    it.to.isNotEmpty()
                                            && it.from.isNotEmpty()
                                            && !it.to.contains("-1")
                                            && !it.from.contains("-1")
                                            && !it.to.contains("quick_start")
                                            && !it.from.contains("quick_start")
                                }.forEach {

                                    it.timestamp = FormatUtils.getTimeStamp(it.date_created)
                                    it.direction = CallDirection.INBOUND.value
                                    // For inbound calls the signed-in user is the receiver, and
                                    // the caller is resolved from it.from below.
                                    it.toUserBean = ownUserBean

                                    // The other party's id is taken from the raw identity by
                                    // Utils.getUserId; if that id has no record, a stub is created
                                    // with only its id set.
                                    var fromUserBean =
                                        tmpRealm.where(UserBean::class.java).equalTo(
                                            "id",
                                            Utils.getUserId(it.from)
                                        ).findFirst()

                                    if (fromUserBean == null) {
                                        fromUserBean = tmpRealm.createObject(
                                            UserBean::class.java,
                                            Utils.getUserId(it.from)
                                        )
                                    }

                                    // A new stub always has a null first_name, so it triggers a
                                    // details fetch. An existing record that was never filled in
                                    // triggers the fetch again on every sync.
                                    if (fromUserBean.first_name == null)
                                        FetchUserDetailsIntentService.fetchUserDetails(
                                            this,
                                            Utils.getUserId(it.from)
                                        )

                                    it.fromUserBean = fromUserBean
                                    // copyToRealmOrUpdate replaces any stored call with the same
                                    // primary key, so refetching a call updates it instead of
                                    // adding a duplicate.
                                    tmpRealm.copyToRealmOrUpdate(it)
                                }
                            }

                            // Mirrors the inbound branch with the roles swapped: the signed-in
                            // user is the caller, and the other party comes from it.to.
                            CallDirection.OUTBOUND.value -> {
                                // Keep only calls with valid, non-test identities on both ends
                                calls.filter {
                                    it.to.isNotEmpty()
                                            && it.from.isNotEmpty()
                                            && !it.to.contains("-1")
                                            && !it.from.contains("-1")
                                            && !it.to.contains("quick_start")
                                            && !it.from.contains("quick_start")
                                }.forEach {

                                    it.timestamp = FormatUtils.getTimeStamp(it.date_created)
                                    it.direction = CallDirection.OUTBOUND.value
                                    it.fromUserBean = ownUserBean

                                    var toUser =
                                        tmpRealm.where(UserBean::class.java).equalTo(
                                            "id",
                                            Utils.getUserId(it.to)
                                        ).findFirst()

                                    if (toUser == null) {
                                        toUser = tmpRealm.createObject(
                                            UserBean::class.java,
                                            Utils.getUserId(it.to)
                                        )
                                    }

                                    if (toUser.first_name == null)
                                        FetchUserDetailsIntentService.fetchUserDetails(
                                            this,
                                            Utils.getUserId(it.to)
                                        )

                                    it.toUserBean = toUser
                                    tmpRealm.copyToRealmOrUpdate(it)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Reached after the transaction has been cancelled; nothing from this batch is
                // kept.
                Log.e(TAG, "updateDatabase(): ${e.message}")
                e.printStackTrace()
            }
        }
    }

    companion object {

        /**
         * Used both as the worker thread name passed to IntentService and as the log tag.
         */
        val TAG = FetchCallLogsIntentService::class.simpleName
    }
}
