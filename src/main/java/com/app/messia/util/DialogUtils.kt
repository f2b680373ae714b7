/*
 * Shows a cancellable attachment chooser and forwards the user's pick to the given listener. Each
 * of the six option rows closes the dialog and then calls the matching listener method, so the
 * dialog is already closing when the listener runs.
 */
package com.app.messia.util

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import com.app.messia.R
import com.app.messia.interfaces.OnAttachmentItemClickListener

/**
 * Class used holds util methods for dialogs
 */
object DialogUtils {

    val TAG = DialogUtils::class.simpleName

    /****
     * method for show attachment dialog
     * @param context : object of context
     * @param attachmentItemClickListener : object of OnAttachmentItemClickListener
     ****/
    fun showAttachmentDialog(context: Context, attachmentItemClickListener: OnAttachmentItemClickListener) {

        val dialog = Dialog(context)

        // The layout must be set before the findViewById calls below, which look up its rows.
        dialog.setContentView(R.layout.dialog_attachement)

        dialog.setCancelable(true)
        // Back or a tap outside closes the dialog without calling any listener method.
        dialog.setCanceledOnTouchOutside(true)

        // A transparent window background leaves only the layout's own drawing visible around the
        // content.
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.show()

        dialog.findViewById<TextView>(R.id.tv_documents).setOnClickListener {

            dialog.dismiss()

            attachmentItemClickListener.pickDocument()
        }

        dialog.findViewById<TextView>(R.id.tv_camera).setOnClickListener {

            dialog.dismiss()

            attachmentItemClickListener.pickFromCamera()
        }

        dialog.findViewById<TextView>(R.id.tv_gallery).setOnClickListener {

            dialog.dismiss()

            attachmentItemClickListener.pickFromGallery()
        }

        dialog.findViewById<TextView>(R.id.tv_audio).setOnClickListener {

            dialog.dismiss()

            attachmentItemClickListener.pickAudio()
        }

        dialog.findViewById<TextView>(R.id.tv_location).setOnClickListener {

            dialog.dismiss()

            attachmentItemClickListener.pickLocation()
        }

        dialog.findViewById<TextView>(R.id.tv_contacts).setOnClickListener {

            dialog.dismiss()

            attachmentItemClickListener.pickContact()
        }
    }
}
