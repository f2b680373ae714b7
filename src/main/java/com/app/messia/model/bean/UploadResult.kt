/*
 * Describes an uploaded file: its url, filename and optional thumbnail.
 */
package com.app.messia.model.bean

data class UploadResult(
        val url: String,
        val filename: String,
        val thumbnail: String?
)
