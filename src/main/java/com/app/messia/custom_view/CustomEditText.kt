package com.app.messia.custom_view

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet

import com.app.messia.R

/**
 * An edit text in the regular font, or in the font file under assets/fonts/ named by customFont.
 */
class CustomEditText : AppCompatEditText {

    constructor(context: Context) : super(context) {
        setCustomFont(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setCustomFont(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        setCustomFont(context, attrs)
    }

    private fun setCustomFont(ctx: Context, attrs: AttributeSet?) {
        val array = ctx.obtainStyledAttributes(attrs, R.styleable.CustomEditText)
        val customFont = array.getString(0) ?: "SF-SAN-FRANCISCO-REGULAR.ttf"
        array.recycle()
        typeface = Typeface.createFromAsset(ctx.assets, "fonts/$customFont")
    }
}
