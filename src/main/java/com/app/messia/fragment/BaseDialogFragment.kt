/*
 * Base dialog fragment whose only added behaviour is passing its arguments, tagged with this base
 * class's TAG, to BundleUtils.printBundleData in onCreate.
 */
package com.app.messia.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment

import com.app.messia.util.BundleUtils

abstract class BaseDialogFragment : DialogFragment() {

    companion object {
        val TAG = BaseDialogFragment::class.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BundleUtils.printBundleData(TAG, arguments)
    }

}
