/*
 * Base for the app's bottom sheet dialogs: onCreate passes the fragment arguments to
 * BundleUtils.printBundleData, and requireView returns the current view or throws when there is
 * none.
 */
package com.app.messia.fragment

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.View

import com.app.messia.util.BundleUtils

abstract class BaseBottomSheetDialogFragment : BottomSheetDialogFragment() {

    companion object {
        val TAG = BaseBottomSheetDialogFragment::class.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BundleUtils.printBundleData(TAG, arguments)
    }

    // Support library 28's Fragment has no requireView().
    fun requireView(): View = view!!

}
