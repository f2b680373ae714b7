/*
 * A button that, when built from layout attributes, loads a typeface from the app's "fonts/"
 * assets folder, named by the first attribute of the CustomEditText styleable. On every
 * construction it also drops the right-hand compound drawable when the text is empty. Each
 * constructor calls init first, and only the two constructors that take attributes apply the font.
 */
package com.app.messia.custom_view

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet
import android.util.Log

import com.app.messia.R

class CustomButton : AppCompatButton {
    constructor(context: Context) : super(context){
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
        setCustomFont(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
        setCustomFont(context, attrs)
    }

    internal fun init() {
        handleClearButton()
    }

    private fun setCustomFont(ctx: Context, attrs: AttributeSet) {
        val array = ctx.obtainStyledAttributes(attrs, R.styleable.CustomEditText)
        // Index 0 is the styleable's first attribute; an unset value gives null, which
        // setCustomFont rejects.
        val customFont = array.getString(0)
        setCustomFont(ctx, customFont)
        array.recycle()
    }

    /**
     * Returns false and leaves the typeface unchanged when the asset is null (the !! throws inside
     * the try) or cannot be loaded; returns true once it is applied.
     */
    fun setCustomFont(ctx: Context, asset: String?): Boolean {
        var tf: Typeface

        try {
            tf = Typeface.createFromAsset(ctx.assets, "fonts/" + asset!!)
        } catch (e: Exception) {
            Log.e("TAG", "Could not get typeface: " + e.message)
            return false
        }

        typeface = tf
        return true
    }

    internal fun handleClearButton() {
        // Compound drawables come as left, top, right, bottom, so index 2 is set to null while the
        // other three are kept.
        if (this.text.toString() == "") {
            setCompoundDrawables(this.compoundDrawables[0],
                    this.compoundDrawables[1], null,
                    this.compoundDrawables[3])
        }
    }
}
