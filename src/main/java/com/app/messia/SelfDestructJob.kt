/*
 * Schedules and runs the timed deletion of secret messages. scheduleJob queues an exact one-shot
 * job tagged SelfDestructJob that carries the message's stanza id. When the job fires, JobManager
 * builds it through SelfDestructJobCreator, and onRunJob marks every stored MessageBean with that
 * id as deleted.
 */
package com.app.messia

import android.util.Log

import com.app.messia.model.bean.MessageBean
import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat

import io.realm.Realm

import java.util.concurrent.TimeUnit

class SelfDestructJob : Job() {

    override fun onRunJob(params: Params): Job.Result {
        Log.i(TAG, "onRunJob()")

        val bundle = params.extras
        Realm.getDefaultInstance().use {
            it.executeTransactionAsync { realm ->
                val messageBeans = realm.where(MessageBean::class.java)
                        .equalTo("stanzaId", bundle.getString("stanza_id", ""))
                        .findAll()
                for (bean in messageBeans) {
                    // Rows are flagged rather than removed from Realm.
                    bean.isDeleted = true
                }
            }
        }
        return Result.SUCCESS
    }

    companion object {
        val TAG = "SelfDestructJob"

        fun scheduleJob(messageBean: MessageBean) {
            try {
                if (messageBean.isSecret && !messageBean.isInfoType) {
                    val extras = PersistableBundleCompat()
                    extras.putString("stanza_id", messageBean.stanzaId)
                    // Converts seconds to milliseconds, so 30 becomes 30000; zero or negative
                    // times give a delay below 1, and no job is queued.
                    val delay = TimeUnit.SECONDS.toMillis(messageBean.selfDestructTimeInSec.toLong())
                    if (delay < 1) return

                    JobRequest.Builder(TAG).setExact(delay)
                            .setExtras(extras)
                            .build()
                            .schedule()
                }
            } catch (e: Exception) {
                // Scheduling failures are logged and swallowed, so callers never see them.
                Log.e(TAG, "Exception in scheduling job : " + e.message)
            }
        }
    }
}
