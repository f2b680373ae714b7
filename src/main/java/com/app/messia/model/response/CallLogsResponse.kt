/*
 * Wraps the list of call records, which may be null.
 */
package com.app.messia.model.response

import com.app.messia.model.bean.CallBean

data class CallLogsResponse(
    val calls: List<CallBean>?
)
