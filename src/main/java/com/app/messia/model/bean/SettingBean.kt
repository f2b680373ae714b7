/*
 * Carries sound and notification settings as nullable integer values.
 */
package com.app.messia.model.bean

data class SettingBean(
        val sound_settings: Int?,
        val notification_settings: Int?
)
