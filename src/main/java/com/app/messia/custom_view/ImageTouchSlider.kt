/*
 * A layout that inflates a single image and lets the user drag it sideways with a finger, telling
 * an optional listener about each drag step. The view registers itself as the image's touch
 * listener. A press records the offset between the image's x and the finger, and each move
 * repositions the image so that offset stays the same. resetView snaps the image back to the
 * horizontal centre of the screen.
 */
package com.app.messia.custom_view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.app.messia.R
import com.app.messia.util.toPx

class ImageTouchSlider : RelativeLayout, View.OnTouchListener {

    /**
     * Offset from the finger's raw screen X to the image's x; set on each ACTION_DOWN and read on
     * each ACTION_MOVE.
     */
    private var dX = 0f;
    private var dy = 0;
    private lateinit var mContext: Context;
    private var mOnImageSliderChangedListener: OnImageSliderChangedListener? = null;

    interface OnImageSliderChangedListener {
        fun onChanged();
    }

    constructor(context: Context) : super(context) {
        mContext = context
        createView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mContext = context
        createView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        mContext = context
        createView()
    }



    /**
     * Relies on mContext, so every constructor assigns it before calling this. Inflating with
     * attachToRoot true adds the layout's content as children of this view, which is why
     * findViewById here finds the image.
     */
    private fun createView() {
        var layoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.custom_image_touch_slider, this ,true)
        findViewById<ImageView>(R.id.iv_slider).setOnTouchListener(this)

        Log.d(TAG, "density: " + resources.displayMetrics.density)
        Log.d(TAG, "densityDpi: " + resources.displayMetrics.densityDpi)
        Log.d(TAG, "scaledDensity: " + resources.displayMetrics.scaledDensity)
        Log.d(TAG, "widthPixels: " + resources.displayMetrics.widthPixels)
        Log.d(TAG, "heightPixels: " + resources.displayMetrics.heightPixels)
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        Log.d(TAG, "event.rawX : " + event.rawX)


        when(event.action) {
            (MotionEvent.ACTION_DOWN) -> {
                Log.i(TAG, "MotionEvent.ACTION_DOWN")
                // Example: image at x 100 and finger at raw x 150 give dX -50; a move to raw x 300
                // then places the image at 250.
                dX = view.x - event.rawX
            }
            (MotionEvent.ACTION_UP) -> {
                Log.i(TAG, "MotionEvent.ACTION_UP")
            }
            (MotionEvent.ACTION_MOVE) -> {
                Log.i(TAG, "MotionEvent.ACTION_MOVE")
                // The listener fires before the image moves, once per move event, even when the
                // position does not change.
                mOnImageSliderChangedListener?.onChanged()
                // A zero-duration animation sets the position at once; only x is set, so vertical
                // finger motion is ignored.
                view.animate()
                        .x(event.rawX + dX)
                        .setDuration(0)
                        .start()
            }
            else -> {
            }
        }

        // Consuming every event, DOWN included, is what keeps the following MOVE and UP events
        // coming to this listener.
        return true
    }

    fun setOnImageSliderChangedListener(listener: OnImageSliderChangedListener) {
        mOnImageSliderChangedListener = listener
    }

    fun resetView() {

        Log.d(TAG,  "" + (resources.displayMetrics.widthPixels / 2))
        Log.d(TAG,  "" + (findViewById<ImageView>(R.id.iv_slider).width / 2))

        // Moves the image back, centred on screen width: 1080 / 2 - 200 / 2 = 440. Integer
        // division; before layout the image width is 0.
        findViewById<ImageView>(R.id.iv_slider).animate()
                .x((resources.displayMetrics.widthPixels / 2 - findViewById<ImageView>(R.id.iv_slider).width / 2).toFloat())
                .setDuration(0)
                .start()
    }

    companion object {
        val TAG = "ImageTouchSlider"
        val horizontalPaddingInPx = 15.toPx
    }
}
