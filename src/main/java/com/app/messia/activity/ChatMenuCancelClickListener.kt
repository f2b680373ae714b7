/*
 * Handles a dialog button click without taking any action.
 */
package com.app.messia.activity

import android.content.DialogInterface

internal object ChatMenuCancelClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
