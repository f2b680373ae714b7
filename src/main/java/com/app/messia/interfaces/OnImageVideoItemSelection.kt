/*
 * Callbacks for choosing whether to pick an image or a video.
 */
package com.app.messia.interfaces

interface OnImageVideoItemSelection {
    fun pickImage()
    fun pickVideo()
}
