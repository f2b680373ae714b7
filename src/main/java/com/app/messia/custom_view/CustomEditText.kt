package com.app.messia.custom_view

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet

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
}
