/*
 * A text view that always renders in a bold typeface loaded from the root of the app's assets.
 * Each of the three constructors repeats the same load, so every instance creates its own Typeface
 * object rather than sharing one.
 */
package com.app.messia.custom_view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Typeface
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

class CustomTextViewBold : AppCompatTextView {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val typeface = Typeface.createFromAsset(context.assets, "SF-SAN-FRANCISCO-BOLD.ttf")
        setTypeface(typeface)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        val typeface = Typeface.createFromAsset(context.assets, "SF-SAN-FRANCISCO-BOLD.ttf")
        setTypeface(typeface)
    }

    constructor(context: Context) : super(context) {
        val typeface = Typeface.createFromAsset(context.assets, "SF-SAN-FRANCISCO-BOLD.ttf")
        setTypeface(typeface)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }
}
