/*
 * Lets the user choose whether to register with a mobile number or an email address. Each button
 * hides the keyboard and then asks the hosting RegisterActivity to add the input fragment. The
 * email button passes true and the mobile button passes false. If the host is not a
 * RegisterActivity, the as? cast yields null and a tap only hides the keyboard.
 */
package com.app.messia.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.app.messia.R
import com.app.messia.activity.RegisterActivity
import com.app.messia.util.KeyboardUtils
import kotlinx.android.synthetic.main.fragment_register_with_fragment.*

class RegisterWithFragment : BaseFragment() {

    companion object {
        val TAG: String? = RegisterWithFragment::class.simpleName
        fun newInstance(): RegisterWithFragment {
            return RegisterWithFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register_with_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initControl()
    }

    private fun initControl() {
        btn_mobile_no.setOnClickListener {
            KeyboardUtils.hideKeyboard(context)
            ((context as? RegisterActivity)?.addEmailAndMobileInputFragment(false))
        }

        // Follows the same path as the mobile button, except that true selects email input.
        btn_email_address.setOnClickListener {
            KeyboardUtils.hideKeyboard(context)
            ((context as? RegisterActivity)?.addEmailAndMobileInputFragment(true))
        }
    }

}
