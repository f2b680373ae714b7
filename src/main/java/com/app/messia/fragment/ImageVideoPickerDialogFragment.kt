/*
 * A dialog with two choices, image or video, that reports the tapped choice to the hosting
 * activity. onAttach keeps the host as the OnImageVideoItemSelection listener only when the host
 * is a ChatActivity. Otherwise the listener stays null and a tap just closes the dialog. onStart
 * sizes the window and clears its background. onActivityCreated wires the two rows, and each row
 * calls its listener method before dismissing.
 */
package com.app.messia.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.app.messia.R
import com.app.messia.activity.ChatActivity
import com.app.messia.interfaces.OnImageVideoItemSelection
import com.app.messia.util.toPx
import kotlinx.android.synthetic.main.fragment_image_video_picker_dialog.*

class ImageVideoPickerDialogFragment : BaseDialogFragment() {

    // Null unless the host is a ChatActivity; both click handlers call it through ?. and dismiss
    // either way.
    private var onImageVideoItemSelectionListner: OnImageVideoItemSelection? = null

    companion object {
        val TAG: String? = ImageVideoPickerDialogFragment::class.simpleName

        fun newInstance(): ImageVideoPickerDialogFragment {
            return ImageVideoPickerDialogFragment()
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The assignment compiles only because ChatActivity is an OnImageVideoItemSelection, so
        // the activity itself receives the callbacks.
        if (context is ChatActivity){
            onImageVideoItemSelectionListner = context
        }
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists by onStart, so its size is set here: 300 converted by toPx
        // for width, height wrapping content.
        dialog.window.setLayout(300.toPx, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A transparent window background leaves only the layout's own drawing visible around the
        // content.
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_image_video_picker_dialog, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initControl()
    }

    private fun initControl() {
        ll_image.setOnClickListener {
            Log.d(TAG, "onImageVideoItemSelectionListner: $onImageVideoItemSelectionListner")
            // The listener is called before dismiss, while the dialog is still attached.
            onImageVideoItemSelectionListner?.pickImage()
            dismiss()
        }

        ll_video.setOnClickListener {
            onImageVideoItemSelectionListner?.pickVideo()
            dismiss()
        }
    }
}
