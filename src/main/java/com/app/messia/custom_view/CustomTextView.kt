package com.app.messia.custom_view

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.widget.TextView

import com.app.messia.R

/**
 * A text view in the regular font, or in the font file under assets/fonts/ named by customFont.
 */
class CustomTextView : AppCompatTextView {

    constructor(context: Context) : super(context) {
        setCustomFont(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setCustomFont(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        setCustomFont(context, attrs)
    }

}

/**
 * Sets the font file under assets/fonts/ that customFont names, else the regular font
 * (CustomTextView, CustomEditText).
 */
internal fun TextView.setCustomFont(ctx: Context, attrs: AttributeSet?) {
    val array = ctx.obtainStyledAttributes(attrs, R.styleable.CustomEditText)
    val customFont = array.getString(0) ?: "SF-SAN-FRANCISCO-REGULAR.ttf"
    array.recycle()
    typeface = Typeface.createFromAsset(ctx.assets, "fonts/$customFont")
}
