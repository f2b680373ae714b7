/*
 * Turns job tags into job instances for JobManager. Only SelfDestructJob's tag is recognised, and
 * returning null tells JobManager this creator cannot handle any other tag.
 */
package com.app.messia

import android.util.Log

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class SelfDestructJobCreator : JobCreator {


    override fun create(tag: String): Job? {
        Log.i(TAG, "create()")

        when (tag) {
            SelfDestructJob.TAG -> return SelfDestructJob()
            else -> return null
        }
    }

    companion object {
        val TAG: String = "SelfDestructJobCreator"
    }
}
