/*
 * Base for the app's fragments: onCreate passes the arguments to BundleUtils.printBundleData,
 * onActivityCreated asks KeyboardUtils to hide the keyboard, and requireView gives a non-null
 * view.
 */
package com.app.messia.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View

import com.app.messia.util.BundleUtils
import com.app.messia.util.KeyboardUtils

abstract class BaseFragment : Fragment() {

    companion object {
        val TAG = BaseFragment::class.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // TAG here is always this base class's name, so subclasses that declare their own TAG
        // still log under it.
        BundleUtils.printBundleData(TAG, arguments)
    }

    // Support library 28's Fragment has no requireView().
    fun requireView(): View = view!!

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        KeyboardUtils.hideKeyboard(context)
    }

}
