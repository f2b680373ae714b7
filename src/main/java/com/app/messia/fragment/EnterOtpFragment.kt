/*
 * Drives the one-time-code step of sign-up for either an email or a mobile account. newInstance
 * packs the sign-up type, email, mobile and country code into the arguments, and the getters read
 * them back on each access. The sign-up type picks the screen text and which verify or resend
 * request runs. An SMS receiver, registered only while resumed, can fill in the code. Each request
 * runs on the io scheduler and reports on the main thread; updateUi(false) locks the controls
 * before a request and the callbacks unlock them again. A successful check saves the user to
 * preferences and then opens the profile or home screen.
 */
package com.app.messia.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.telephony.SmsMessage
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.app.messia.R
import com.app.messia.activity.HomeActivity
import com.app.messia.activity.RegisterActivity
import com.app.messia.activity.UserProfileActivity
import com.app.messia.connection.ApiService
import com.app.messia.custom_view.CustomEditText
import com.app.messia.custom_view.CustomTextView
import com.app.messia.custom_view.CustomTextViewBold
import com.app.messia.model.response.CreateUserResponse
import com.app.messia.model.response.OtpVerificationResponse
import com.app.messia.util.BundleUtils
import com.app.messia.util.EnumUtils
import com.app.messia.util.ErrorUtil
import com.app.messia.util.KeyboardUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.SnackbarUtils
import com.app.messia.util.ToastUtils
import com.app.messia.util.ValidationUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The two subscription fields are the only mutable state; every other value comes from the
 * arguments Bundle or is looked up in the view each time.
 */
class EnterOtpFragment : BaseFragment() {

    companion object {
        val TAG: String? = EnterOtpFragment::class.simpleName
        /**
         * A null result or null field is stored as null, so the matching getter later returns
         * null, or 0 for the sign-up type.
         */
        fun newInstance(createUserResponse: CreateUserResponse): EnterOtpFragment {
            val args = Bundle()
            args.putSerializable("signup_type", createUserResponse.result?.signup_type)
            args.putSerializable("email", createUserResponse.result?.email)
            args.putSerializable("mobile_no", createUserResponse.result?.mobile)
            args.putSerializable("country_code", createUserResponse.result?.country_code)
            val fragment = EnterOtpFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Replaced on each resend click.
     */
    private var mResendOtpDisposable: Disposable? = null
    /**
     * Replaced on each verify attempt and disposed in onDestroyView.
     */
    private var mVerifyOtpDisposable: Disposable? = null
    /**
     * Built on first use, so a screen that never sends a request never creates the service.
     */
    private val apiService: ApiService by lazy { ApiService.create() }

    /**
     * Bundle.getInt returns 0 when the key is absent or holds null, so a missing type reads as 0.
     */
    private val signup_type: Int?
        get() = arguments?.getInt("signup_type")

    private val email: String?
        get() = arguments?.getString("email")

    private val mobile: String?
        get() = arguments?.getString("mobile_no")

    private val country_code: String?
        get() = arguments?.getString("country_code")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_enter_otp, container, false)
    }

    /**
     * Both setup calls use requireView, which works here because onCreateView has already returned
     * the inflated layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
        initControl()
    }

    private fun init() {
        // Only a value equal to EMAIL.ordinal counts as email; any other value, a missing one
        // included, gets the mobile wording.
        if (signup_type == EnumUtils.SignUpType.EMAIL.ordinal) {
            requireView().findViewById<CustomTextView>(R.id.tv_register_label).setText(resources.getString(R.string.please_enter_otp_recieved_on_your_registered_email))
            requireView().findViewById<CustomTextViewBold>(R.id.tv_chan_mobile_or_email).setText(resources.getString(R.string.change_email_id))
        } else {
            requireView().findViewById<CustomTextView>(R.id.tv_register_label).setText(resources.getString(R.string.please_enter_otp_recieved_on_your_registered_mobile_number))
            requireView().findViewById<CustomTextViewBold>(R.id.tv_chan_mobile_or_email).setText(resources.getString(R.string.change_mobile_number))
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered in onResume and removed in onPause, so an SMS only reaches the field while
        // the screen is in the foreground.
        activity?.registerReceiver(incomingSmsReceiver, IntentFilter("android.provider.Telephony.SMS_RECEIVED"))
    }

    override fun onPause() {
        super.onPause()
        // Each unregister matches the register from the same resume, which avoids the exception
        // Android throws for a receiver that was never registered.
        activity?.unregisterReceiver(incomingSmsReceiver)
    }

    /** A pending check ends with the view its answer is shown on, not when the app is briefly left. */
    override fun onDestroyView() {
        super.onDestroyView()
        mVerifyOtpDisposable?.dispose()
    }

    /* Fills the OTP field with the last six characters of an incoming SMS */
    private var incomingSmsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            BundleUtils.printIntentData(TAG, intent)
            // The exact, case-sensitive action check drops any other broadcast that reaches this
            // receiver.
            if (intent?.action.equals("android.provider.Telephony.SMS_RECEIVED", ignoreCase = false)) {
                val bundle: Bundle? = intent!!.extras
                if (bundle != null) {
                    // "pdus" holds one raw byte array for each part of the incoming message.
                    val sms = bundle["pdus"] as Array<*>
                    val msgs = arrayOfNulls<SmsMessage>(sms.size)
                    for (i in 0 until sms.size) {
                        // From Android M on, the "format" extra tells createFromPdu how to decode
                        // the PDU; older versions use the one-argument form.
                        msgs[i] = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) SmsMessage.createFromPdu(sms[i] as ByteArray, bundle["format"].toString()) else SmsMessage.createFromPdu(sms[i] as ByteArray)
                    }
                    if (msgs.size > -1) {
                        // Only the first part is read, so a code at the end of a later part is not
                        // picked up.
                        val smsBody = msgs[0]?.messageBody
                        // Takes the last six characters, for example a 19-character body gives
                        // indices 13 to 19; coerceAtLeast(0) makes a body shorter than six, say
                        // four characters, fill in whole instead of failing.
                        if (smsBody != null) {
                            (requireView().findViewById<CustomEditText>(R.id.et_otp)).setText(smsBody.subSequence((smsBody.length - 6).coerceAtLeast(0), smsBody.length))
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets up every listener on the inflated layout; it must run after the view exists.
     */
    private fun initControl() {
        /** on Click of Root View */
        requireView().findViewById<RelativeLayout>(R.id.rl_root).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                KeyboardUtils.hideKeyboard(context)
            }
        })

        /** on Click Resend OTP Text*/
        requireView().findViewById<CustomTextViewBold>(R.id.tv_resend).setOnClickListener(object : View.OnClickListener {
            // Locks the controls before the request; onOtpResendSuccess or onOtpResendFailure
            // unlocks them.
            override fun onClick(v: View?) {
                KeyboardUtils.hideKeyboard(context)
                updateUi(false)
                if (signup_type == EnumUtils.SignUpType.EMAIL.ordinal) {
                    callResendOtpApiForEmail()
                } else {
                    callResendOtpApiForMobile()
                }
            }
        })

        /** on Click Next Button */
        requireView().findViewById<ImageView>(R.id.iv_next).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                sendOtp()
            }
        })

        /** on Click Change_Diff_Mobile Text*/
        requireView().findViewById<CustomTextViewBold>(R.id.tv_chan_mobile_or_email).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The cast needs the host to be RegisterActivity and throws otherwise.
                context?.let {
                    if (signup_type == EnumUtils.SignUpType.EMAIL.ordinal) {
                        // The two pops remove this screen and the entry below it before the input
                        // screen is added again in email mode.
                        fragmentManager?.popBackStack()
                        fragmentManager?.popBackStack()
                        (it as RegisterActivity).addEmailAndMobileInputFragment(true)
                    } else {
                        fragmentManager?.popBackStack()
                        fragmentManager?.popBackStack()
                        (it as RegisterActivity).addEmailAndMobileInputFragment(false)
                    }
                }
            }
        })
        /** on OTP EditText Listener */
        requireView().findViewById<CustomEditText>(R.id.et_otp).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            // Returning true consumes only the Done action; any other action falls through to the
            // default handling.
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if ((actionId == EditorInfo.IME_ACTION_DONE)) {
                    sendOtp()
                    return true
                }
                return false
            }
        })
    }

    /** Send OTP */
    private fun sendOtp() {
        // The checks run in order: an empty field first, then the format check, so each case shows
        // its own message.
        if (requireView().findViewById<CustomEditText>(R.id.et_otp).text.toString().trim().length == 0) {
            SnackbarUtils.longSnackbar(requireView(), R.string.please_enter_otp)
        } else if (!ValidationUtils.isValidOtp(requireView().findViewById<CustomEditText>(R.id.et_otp).text.toString().trim())) {
            SnackbarUtils.longSnackbar(requireView(), R.string.invalid_otp)
        } else {
            // Locking before the call stops the code from being sent twice; the verify callbacks,
            // or the parse-failure branch, unlock the controls.
            updateUi(false)
            /* Verify Otp either as  email or as mobile */
            if (signup_type == EnumUtils.SignUpType.EMAIL.ordinal) {
                callVerifyOtpApiViaEmail()
            } else {
                callVerifyOtpApiViaMobile()
            }
        }
    }

    /**  Enable and Disable Views */
    private fun updateUi(isEnable: Boolean) {
        // Both branches touch the same four controls and the progress bar, so the screen is either
        // fully usable or fully busy.
        if (isEnable) {
            requireView().findViewById<CustomEditText>(R.id.et_otp).isEnabled = true
            requireView().findViewById<ImageView>(R.id.iv_next).isEnabled = true
            requireView().findViewById<CustomTextViewBold>(R.id.tv_resend).isEnabled = true
            requireView().findViewById<CustomTextViewBold>(R.id.tv_chan_mobile_or_email).isEnabled = true
            requireView().findViewById<ProgressBar>(R.id.main_progress_bar).visibility = View.GONE
        } else {
            requireView().findViewById<CustomEditText>(R.id.et_otp).isEnabled = false
            requireView().findViewById<ImageView>(R.id.iv_next).isEnabled = false
            requireView().findViewById<CustomTextViewBold>(R.id.tv_resend).isEnabled = false
            requireView().findViewById<CustomTextViewBold>(R.id.tv_chan_mobile_or_email).isEnabled = false
            requireView().findViewById<ProgressBar>(R.id.main_progress_bar).visibility = View.VISIBLE
        }
    }

    /** Call OTP Verification api as email */
    private fun callVerifyOtpApiViaEmail() {
        // emptyIfNull sends a non-null email even when the argument was missing.
        mVerifyOtpDisposable = apiService.otpVerification(EnumUtils.SignUpType.EMAIL.value, ValidationUtils.emptyIfNull(email), requireView().findViewById<CustomEditText>(R.id.et_otp).text.toString().trim()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ onOtpVerficationSuccess(it) }, { onOtpVerficationFailure(it) })
    }

    /** Call OTP Verification api via mobile*/
    private fun callVerifyOtpApiViaMobile() {
        try {
            // toLong throws NumberFormatException on a non-numeric mobile before any request is
            // made, so no subscription is created in that case.
            mVerifyOtpDisposable = apiService.otpVerification(EnumUtils.SignUpType.MOBILE.value, mobile?.toLong(), requireView().findViewById<CustomEditText>(R.id.et_otp).text.toString().trim()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ onOtpVerficationSuccess(it) }, { onOtpVerficationFailure(it) })
        } catch (e: java.lang.NumberFormatException) {
            // Unlocks the screen because no callback will come to do it.
            updateUi(true)
            SnackbarUtils.somethingWentWrong(requireView())
            e.printStackTrace()
        }
    }

    /** Call OTP Resend api for email*/
    private fun callResendOtpApiForEmail() {
        mResendOtpDisposable = apiService.resendOtp(EnumUtils.SignUpType.EMAIL.value, ValidationUtils.emptyIfNull(email)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ onOtpResendSuccess() }, { onOtpResendFailure(it) })
    }

    /** Call OTP Resend api for mobile*/
    private fun callResendOtpApiForMobile() {
        // A missing country code is sent as an empty string.
        mResendOtpDisposable = apiService.resendOtp(EnumUtils.SignUpType.MOBILE.value, mobile?.toLong(), country_code ?: "").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ onOtpResendSuccess() }, { onOtpResendFailure(it) })
    }

    /** On Success of OTP Verification response*/
    private fun onOtpVerficationSuccess(otpVerificationResponse: OtpVerificationResponse) {
        // Nothing happens if the fragment is already detached, since context is then null.
        context?.let {
            ToastUtils.show(it, getString(R.string.user_logged_in_success))
            updateUi(true)
            // The preferences are written before getFirstName reads them, so the check sees the
            // new user; an empty first name sends the user to the profile screen.
            PreferenceUtils.updateUserPref(it, otpVerificationResponse.result)
            /*if first name is empty go to profile screen*/
            if (PreferenceUtils.getFirstName(it).length == 0) {
                startActivity(Intent(context, UserProfileActivity::class.java))
            } else {
                startActivity(Intent(context, HomeActivity::class.java))
            }
            // Finishing the host means Back does not return to the sign-up screens.
            activity?.finish()
        }
    }

    /** On Failure of OTP Verification Response*/
    private fun onOtpVerficationFailure(error: Throwable?) {
        // A failure that arrives while the fragment is hidden is dropped, and the controls stay
        // locked.
        if (isVisible) {
            error?.printStackTrace()
            updateUi(true)
            // The elvis returns stop here if the context or view is gone before the error is
            // shown.
            ErrorUtil.handlerGeneralError(context ?: return, view ?: return, error)
        }
    }

    /** On Success of OTP Resend Response*/
    private fun onOtpResendSuccess() {
        // requireView throws if the view is destroyed before this callback arrives.
        SnackbarUtils.longSnackbar(requireView(), R.string.otp_resend_successfully)
        updateUi(true)
    }

    /** On Failure of OTP Resend Response*/
    private fun onOtpResendFailure(error: Throwable?) {
        // Follows the same rule as the verify failure: the error is shown only while the fragment
        // is visible.
        if (isVisible) {
            error?.printStackTrace()
            updateUi(true)
            ErrorUtil.handlerGeneralError(context ?: return, view ?: return, error)
        }
    }
}
