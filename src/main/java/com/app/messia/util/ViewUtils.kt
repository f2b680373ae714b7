/*
 * Converts between dp and pixels using the system display density, and wraps an EditText with
 * margins as an AlertDialog's view.
 */
package com.app.messia.util

import android.content.res.Resources
import android.support.v7.app.AlertDialog
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout

object ViewUtils {

    val TAG: String? = ViewUtils::class.simpleName

}

/**
 * The result is truncated, so at density 2.0 10.toPx is 20, and at density 1.5 10.toDp is 6 rather
 * than 6.67.
 */
val Int.toPx: Int get() = (this * Resources.getSystem().displayMetrics.density).toInt()

val Int.toDp: Int get() = (this / Resources.getSystem().displayMetrics.density).toInt()

val Float.toPx: Int get() = (this * Resources.getSystem().displayMetrics.density).toInt()

fun AlertDialog.Builder.setEditText(editText: EditText) : AlertDialog.Builder {
    val container = FrameLayout(context)
    container.addView(editText)
    val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
    // Half of 16 converted to pixels gives 8 dp, or 16 px at density 2.0, while the side margins
    // below stay as raw pixels.
    params.topMargin = 16f.div(2).toPx
    params.leftMargin = 48
    params.rightMargin = 48
    container.layoutParams = params

    // The outer FrameLayout gives the container a FrameLayout parent, which is what applies its
    // FrameLayout.LayoutParams margins.
    val wrapper = FrameLayout(context)
    wrapper.addView(container)
    this.setView(wrapper)
    return this
}
