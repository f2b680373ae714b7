package com.app.messia.handler

import android.content.Context
import android.content.Intent
import com.app.messia.activity.MessiaCallActivity

/**
 * The call log row's handler (item_call binding): a tap calls that user back.
 */
class CallAdaterHandler(val context: Context) {

    fun onClickItemView(otherUserId: Int) {
        val intent = Intent(context, MessiaCallActivity::class.java)
        intent.putExtra("user_id", otherUserId)
        context.startActivity(intent)
    }
}
