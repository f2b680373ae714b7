/*
 * Shows a settings screen with two switches, for sound and notifications, and links that open help
 * pages. The switches start from stored preferences, and each toggle sends one setting to the
 * server through the host activity's API service. A successful reply is written back to
 * preferences and to the switches. While a request runs, a progress bar shows and the window
 * ignores touches. A failed request is passed to a shared error handler.
 */
package com.app.messia.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.ProgressBar
import com.app.messia.R
import com.app.messia.activity.HomeActivity
import com.app.messia.activity.HtmlActivity
import com.app.messia.custom_view.CustomTextViewBold
import com.app.messia.model.response.UpdateSettingResponse
import com.app.messia.util.EnumUtils
import com.app.messia.util.ErrorUtil
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.toBoolean
import com.app.messia.util.toInt
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Serves as both the click listener for the text links and the checked-change listener for both
 * switches, so each callback branches on the view id.
 */
class SettingFragment : BaseFragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    companion object {
        val TAG = SettingFragment::class.simpleName

        fun newInstance(): SettingFragment {
            return SettingFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    /**
     * init must run before initControl: the stored values are put on the switches before their
     * listeners are attached, so restoring state does not send a request.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
        initControl()
    }

    /**
     * If context is null, both switches keep the checked state from the layout.
     */
    fun init() {
        context?.let {
            view!!.findViewById<SwitchCompat>(R.id.switch_sound).isChecked = PreferenceUtils.isSoundEnabled(it)
            view!!.findViewById<SwitchCompat>(R.id.switch_notification).isChecked = PreferenceUtils.isNotificationEnabled(it)
        }
    }

    fun initControl() {
        view!!.findViewById<CustomTextViewBold>(R.id.tv_contact_us).setOnClickListener(this)
        view!!.findViewById<CustomTextViewBold>(R.id.tv_privacy_policy).setOnClickListener(this)
        view!!.findViewById<CustomTextViewBold>(R.id.tv_messia_faqs).setOnClickListener(this)
        view!!.findViewById<SwitchCompat>(R.id.switch_sound).setOnCheckedChangeListener(this)
        view!!.findViewById<SwitchCompat>(R.id.switch_notification).setOnCheckedChangeListener(this)

    }

    /**
     * FAQs and privacy policy each open HtmlActivity with a page type under the "html_page_type"
     * extra; the contact-us branch has no action.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.tv_contact_us -> {
            }

            R.id.tv_messia_faqs -> {

                val intent = Intent(context, HtmlActivity::class.java)
                intent.putExtra("html_page_type", EnumUtils.HtmlPageType.MESSIA_FAQS)
                startActivity(intent)
            }

            R.id.tv_privacy_policy -> {
                val intent = Intent(context, HtmlActivity::class.java)
                intent.putExtra("html_page_type", EnumUtils.HtmlPageType.PRICACY_POLICIES)
                startActivity(intent)
            }
        }
    }

    /**
     * The switch id picks which setting type and value are sent; isChecked becomes an Int through
     * toInt before it goes to the API.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id) {
            R.id.switch_sound -> {
                // A request is sent only when the host is a HomeActivity; otherwise the switch
                // moves but nothing is sent or stored. doOnNext and doOnError handle the reply; the
                // empty consumers only keep an error from going on as unhandled.
                context?.let {
                    ((context as? HomeActivity)?.apiService?.updateSetting(
                            PreferenceUtils.getAccessToken(it), EnumUtils.SettingType.SOUND.value, isChecked.toInt())
                            ?.subscribeOn(Schedulers.io())
                            ?.observeOn(AndroidSchedulers.mainThread())
                            ?.doOnSubscribe { updateUi(false) }
                            ?.doOnNext { onUpdateSettingSuccess(it) }
                            ?.doOnError { onUpdateSettingFailure(it) }
                            ?.doOnTerminate { updateUi(true) }
                            ?.subscribe({}, {}))
                }

            }
            R.id.switch_notification -> {
                context?.let {
                    // The sound setting is left at its default so only the notification setting is sent
                    ((context as? HomeActivity)?.apiService?.updateSetting(
                            PreferenceUtils.getAccessToken(it), EnumUtils.SettingType.NOTIFICATION.value,
                            notification_settings = isChecked.toInt())
                            ?.subscribeOn(Schedulers.io())
                            ?.observeOn(AndroidSchedulers.mainThread())
                            ?.doOnSubscribe { updateUi(false) }
                            ?.doOnNext { onUpdateSettingSuccess(it) }
                            ?.doOnError { onUpdateSettingFailure(it) }
                            ?.doOnTerminate { updateUi(true) }
                            ?.subscribe({}, {}))
                }
            }

        }

    }

    /**
     * Only fields that are non-null in the reply are applied. Each listener is removed while
     * isChecked is set, then added back, so the change does not call onCheckedChanged and send
     * another request. Example: the switch is on, and the reply has sound_settings 0. That value
     * is stored, the switch turns off, and nothing new is sent.
     */
    private fun onUpdateSettingSuccess(updateSettingResponse: UpdateSettingResponse) {

        context?.let {
            updateSettingResponse.result.sound_settings?.let {
                PreferenceUtils.setSoundEnabled(context!!, it)
                view!!.findViewById<SwitchCompat>(R.id.switch_sound).setOnCheckedChangeListener(null)
                view!!.findViewById<SwitchCompat>(R.id.switch_sound).isChecked = it.toBoolean()
                view!!.findViewById<SwitchCompat>(R.id.switch_sound).setOnCheckedChangeListener(this)
            }

            updateSettingResponse.result.notification_settings?.let {
                PreferenceUtils.setNotificationEnabled(context!!, it)
                view!!.findViewById<SwitchCompat>(R.id.switch_notification).setOnCheckedChangeListener(null)
                view!!.findViewById<SwitchCompat>(R.id.switch_notification).isChecked = it.toBoolean()
                view!!.findViewById<SwitchCompat>(R.id.switch_notification).setOnCheckedChangeListener(this)
            }

        }

    }

    /**
     * The context is cast to Activity so that its root content view can be given to the error
     * handler.
     */
    private fun onUpdateSettingFailure(throwable: Throwable) {
        context?.let {
            ErrorUtil.handlerGeneralError(it, (it as Activity).findViewById(android.R.id.content), throwable)
        }
    }


    /**
     * Runs from doOnSubscribe with false and from doOnTerminate with true, so each request shows
     * and then hides the progress bar. doOnTerminate fires on both success and error, so touches
     * are turned back on either way. FLAG_NOT_TOUCHABLE blocks input to the whole window, not just
     * this fragment, until it is cleared. Nothing is done when the fragment has no activity.
     */
    fun updateUi(isEnable: Boolean) {
        activity?.let {
            if (!isEnable) {
                view!!.findViewById<ProgressBar>(R.id.main_progress_bar).visibility = View.VISIBLE
                it.window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            } else {
                view!!.findViewById<ProgressBar>(R.id.main_progress_bar).visibility = View.GONE
                it.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        }
    }
}
