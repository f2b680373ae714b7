/*
 * Starts a group deletion when a dialog button is clicked: it calls the activity's
 * updateUi(false), then sends the delete request on the IO scheduler. DeleteGroupSuccessConsumer
 * and DeleteGroupErrorConsumer pass the outcome back to ChatActivity on the main thread.
 */
package com.app.messia.activity

import android.content.DialogInterface

import com.app.messia.util.PreferenceUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal class DeleteGroupClickListener (val activity: ChatActivity)
    : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.updateUi(false)
        // The subscription is stored on the activity's field, replacing any earlier one.
        activity.deleteGroupDisposable = activity.apiService
                .deleteGroup(PreferenceUtils.getAccessToken(activity), activity.getGroupId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        DeleteGroupSuccessConsumer(this),
                        DeleteGroupErrorConsumer(this)
                )
    }
}
