/*
 * A data class pairing a non-null message with the returned SettingBean.
 */
package com.app.messia.model.response

import com.app.messia.model.bean.SettingBean

data class UpdateSettingResponse(
    val message: String,
    val result: SettingBean
)
