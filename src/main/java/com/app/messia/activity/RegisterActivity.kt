/*
 * Hosts the registration flow in one container. It starts with RegisterWithFragment, and the email
 * or number input step and the OTP step can then be pushed on top. Each step is added over the
 * previous one and put on the back stack, so back returns one step at a time. On the first screen,
 * two presses within two seconds are needed to close.
 */
package com.app.messia.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log

import com.app.messia.R
import com.app.messia.fragment.EmailAndNumberInputFragment
import com.app.messia.fragment.EnterOtpFragment
import com.app.messia.fragment.RegisterWithFragment
import com.app.messia.model.response.CreateUserResponse
import com.app.messia.util.ToastUtils
import com.app.messia.util.database.DatabaseDeleteUtils

class RegisterActivity : AppCompatActivity() {

    companion object {
        val TAG: String? = RegisterActivity::class.simpleName
    }

    /**
     * Time of the last back press that showed the exit toast. Starting at 0 makes the first press
     * always show the toast.
     */
    private var mBackPressedTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Clear all tables in database
        DatabaseDeleteUtils.clearAllTables()

        // After recreation the fragment manager restores the fragments, and adding another here
        // would stack a duplicate.
        if (savedInstanceState == null) {
            addRegisterWithFragment()
        }
    }

    private fun addRegisterWithFragment() {
        supportFragmentManager
                .beginTransaction()
                .add(R.id.fl_main, RegisterWithFragment.newInstance())
                .addToBackStack(RegisterWithFragment.TAG)
                .commit()
    }

    fun addEmailAndMobileInputFragment(isToEmail: Boolean) {
        supportFragmentManager
                .beginTransaction()
                .add(R.id.fl_main, EmailAndNumberInputFragment.newInstance(isToEmail))
                .addToBackStack(EmailAndNumberInputFragment.TAG)
                .commit()
    }

    fun addEnterOTPFragment(createUserResponse: CreateUserResponse) {
        supportFragmentManager
                .beginTransaction()
                .add(R.id.fl_main, EnterOtpFragment.newInstance(createUserResponse))
                .addToBackStack(EnterOtpFragment.TAG)
                .commit()
    }


    override fun onBackPressed() {
        Log.i(TAG,"onBackPressed" + supportFragmentManager.backStackEntryCount)
        // Back is intercepted only when the first screen is on top. Otherwise it would pop that
        // back stack entry and leave the container empty.
        if (supportFragmentManager.findFragmentById(R.id.fl_main) is RegisterWithFragment) {
            closeActivityWithDoubleClick()
        } else {
            super.onBackPressed()
        }
    }

    private fun closeActivityWithDoubleClick() {
        // For example, a press at 10000 ms stores 10000. A press at 11500 finishes, because 12000
        // is greater than 11500. A press at 12500 instead shows the toast again and stores 12500.
        if (mBackPressedTime + 2000 > System.currentTimeMillis()) {
            finish()
        } else {
            ToastUtils.show(applicationContext, getString(R.string.message_double_tap_to_exit))
            mBackPressedTime = System.currentTimeMillis()
        }
    }

}
