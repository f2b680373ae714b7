package com.app.messia.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Window
import android.view.WindowManager

import com.app.messia.R
import com.app.messia.util.PreferenceUtils

class SplashActivity : BaseActivity() {

    companion object {
        var TAG: String? = SplashActivity::class.simpleName
    }

    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hide top status bar
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // requestWindowFeature must be called before content is set, so it comes ahead of
        // setContentView.
        setContentView(R.layout.activity_splash)

        startNextScreen()
    }

    private fun startNextScreen() {
        // After 2000 ms, routes by login state. Logged out goes to registration, logged in without
        // a first name goes to the profile, otherwise to home. The splash then closes, so back
        // does not return to it.
        handler.postDelayed({
            if (PreferenceUtils.isLoggedIn(this)) {
                if (PreferenceUtils.getFirstName(this).isEmpty()) {
                    startActivity(Intent(this, UserProfileActivity::class.java))
                } else {
                    startActivity(Intent(this, HomeActivity::class.java))
                }
            } else {
                startActivity(Intent(this, RegisterActivity::class.java))
            }
            finish()
        }, 2000)
    }

    override fun onDestroy() {
        // A splash left within the delay opens nothing afterwards
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

}
