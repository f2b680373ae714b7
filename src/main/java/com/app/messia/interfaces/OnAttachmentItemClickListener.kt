/*
 * Callbacks for picking an attachment, one per source.
 */
package com.app.messia.interfaces

interface OnAttachmentItemClickListener {
    fun pickDocument()
    fun pickAudio()
    fun pickLocation()
    fun pickContact()
    fun pickFromGallery()
    fun pickFromCamera()

}
