/*
 * Pairs an image resource id with a message, and turns that id into a drawable only when asked.
 */
package com.app.messia.model.bean

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat

data class NoDataBean(
    val imageResId: Int,
    val message: String
) {
    fun getImageDrawable(context: Context): Drawable? {
        return ContextCompat.getDrawable(context, imageResId)
    }
}
