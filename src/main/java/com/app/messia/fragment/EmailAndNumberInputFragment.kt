/*
 * Collects either an email address or a mobile number with country code for registration, choosing
 * the form from the "is_to_email" argument. The toggle text flips that argument and detaches then
 * re-attaches the fragment, so the view is rebuilt and init() reads the new mode. A next arrow
 * validates input, disables the controls, and sends a createUser request on the io scheduler. The
 * result comes back on the main thread to a success handler that hands the response to
 * RegisterActivity, or to a failure handler that reports the error. The request's Disposable is
 * kept so onPause can cancel it, and onResume re-enables the controls.
 */
package com.app.messia.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.app.messia.R
import com.app.messia.activity.RegisterActivity
import com.app.messia.connection.ApiService
import com.app.messia.custom_view.CustomEditText
import com.app.messia.custom_view.CustomTextView
import com.app.messia.custom_view.CustomTextViewBold
import com.app.messia.model.response.CreateUserResponse
import com.app.messia.util.BundleUtils
import com.app.messia.util.EnumUtils
import com.app.messia.util.ErrorUtil
import com.app.messia.util.KeyboardUtils
import com.app.messia.util.SnackbarUtils
import com.app.messia.util.ValidationUtils
import com.google.firebase.iid.FirebaseInstanceId
import com.hbb20.CountryCodePicker

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class EmailAndNumberInputFragment : BaseFragment() {

    companion object {
        val TAG: String? = EmailAndNumberInputFragment::class.simpleName
        /**
         * The mode is stored under "is_to_email", the same key that init() and the toggle listener
         * read, so a rename must change all three places.
         */
        fun newInstance(isToEmail: Boolean): EmailAndNumberInputFragment {
            val bundle = Bundle()
            bundle.putBoolean("is_to_email", isToEmail)
            val fragment =
                EmailAndNumberInputFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Created on the first request and reused for later requests from this fragment instance.
     */
    private val mApiService: ApiService by lazy { ApiService.create() }
    /**
     * Each request overwrites this, so onPause can cancel only the most recent one.
     */
    private var mCreateUserDisposable: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_email_and_number_input, container, false)
    }

    /**
     * init() and initControl() use view!!, which is only set once onCreateView has returned, so
     * they run here and not earlier.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
        initControl()
    }

    private fun init() {
        // false is supplied as the fallback, so a fragment created without arguments opens in
        // mobile mode.
        val isToEmail = BundleUtils.getBundleExtra(
            arguments,
            "is_to_email",
            false
        )
        // Exactly one input group is visible, and the toggle label names the other mode; for
        // example, email mode shows "use mobile number instead".
        if (isToEmail) {
            view!!.findViewById<LinearLayout>(R.id.ll_email).visibility = View.VISIBLE
            view!!.findViewById<LinearLayout>(R.id.ll_mobile).visibility = View.GONE

            view!!.findViewById<CustomTextView>(R.id.tv_register_label).text =
                resources.getString(R.string.please_enter_email_address_to_register)
            view!!.findViewById<CustomTextViewBold>(R.id.tv_use_mobile_or_email_instead).text =
                resources.getString(R.string.use_mobile_number_instead)
        } else {
            view!!.findViewById<LinearLayout>(R.id.ll_email).visibility = View.GONE
            view!!.findViewById<LinearLayout>(R.id.ll_mobile).visibility = View.VISIBLE

            view!!.findViewById<CustomTextView>(R.id.tv_register_label).text =
                resources.getString(R.string.please_enter_mobile_number_to_register)
            view!!.findViewById<CustomTextViewBold>(R.id.tv_use_mobile_or_email_instead).text =
                resources.getString(R.string.use_email_instead)
        }
    }

    private fun initControl() {
        // Tapping the background outside the inputs dismisses the soft keyboard.
        view!!.findViewById<RelativeLayout>(R.id.rl_root).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                KeyboardUtils.hideKeyboard(context)
            }
        })

        view!!.findViewById<CustomTextViewBold>(R.id.tv_use_mobile_or_email_instead).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The flag is flipped in the existing arguments Bundle, which stays with the
                // fragment. Detaching and re-attaching then rebuilds the view so that init() runs
                // again and shows the other form.
                if (BundleUtils.getBundleExtra(
                        arguments,
                        "is_to_email",
                        false
                    )
                ) {
                    //email
                    arguments?.putBoolean("is_to_email", false)
                    // commit() is asynchronous, so the rebuild happens after this click handler
                    // has returned.
                    fragmentManager?.beginTransaction()
                        ?.detach(this@EmailAndNumberInputFragment)
                        ?.attach(this@EmailAndNumberInputFragment)
                        ?.commit()
                } else {
                    //mobile
                    arguments?.putBoolean("is_to_email", true)
                    fragmentManager?.beginTransaction()
                        ?.detach(this@EmailAndNumberInputFragment)
                        ?.attach(this@EmailAndNumberInputFragment)
                        ?.commit()
                }
            }
        })

        view!!.findViewById<ImageView>(R.id.iv_next_email).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                KeyboardUtils.hideKeyboard(context)

                // The listener parameter named view is the tapped arrow, so the snackbar is
                // anchored there; the fragment's own view is reached through
                // this@EmailAndNumberInputFragment.
                val email = this@EmailAndNumberInputFragment.view!!.findViewById<CustomEditText>(R.id.et_email).text.toString()
                // Blank or whitespace-only input shows enter_email_id, and non-blank input that
                // fails isValidEmail shows enter_valid_email. Only input that passes both checks
                // disables the UI and starts the request.
                if (email.trim().length == 0) {
                    SnackbarUtils.show(view, R.string.enter_email_id)
                    return
                }

                if (!ValidationUtils.isValidEmail(this@EmailAndNumberInputFragment.view!!.findViewById<CustomEditText>(R.id.et_email).text.toString().trim())) {
                    SnackbarUtils.show(view, R.string.enter_valid_email)
                    return
                }

                updateUi(false)
                callCreateUserApiViaEmail()
            }
        })

        view!!.findViewById<ImageView>(R.id.iv_next_mobile).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                KeyboardUtils.hideKeyboard(context)

                val mobileNo =
                    this@EmailAndNumberInputFragment.view!!.findViewById<CustomEditText>(R.id.et_mobile).text.toString()
                // The number is only checked for being non-blank. No format check is made, so any
                // non-blank text is sent after trimming.
                if (mobileNo.trim().length == 0) {
                    SnackbarUtils.show(view, R.string.enter_mobile_number)
                    return
                }
                updateUi(false)
                callCreateUserApiViaMobile()
            }
        })
    }

    /**
     * Toggles both forms, including the hidden one, plus the mode toggle, so the mode cannot
     * switch while a request is running. The progress bar is shown only while the controls are
     * disabled.
     */
    private fun updateUi(isEnable: Boolean) {
        if (isEnable) {
            view!!.findViewById<CustomEditText>(R.id.et_email).isEnabled = true
            view!!.findViewById<ImageView>(R.id.iv_next_email).isEnabled = true

            view!!.findViewById<CountryCodePicker>(R.id.ccp_country_code).isEnabled = true
            view!!.findViewById<CustomEditText>(R.id.et_mobile).isEnabled = true
            view!!.findViewById<ImageView>(R.id.iv_next_mobile).isEnabled = true

            view!!.findViewById<CustomTextViewBold>(R.id.tv_use_mobile_or_email_instead).isEnabled = true

            view!!.findViewById<ProgressBar>(R.id.main_progress_bar).visibility = View.GONE
        } else {
            view!!.findViewById<CustomEditText>(R.id.et_email).isEnabled = false
            view!!.findViewById<ImageView>(R.id.iv_next_email).isEnabled = false

            view!!.findViewById<CountryCodePicker>(R.id.ccp_country_code).isEnabled = false
            view!!.findViewById<CustomEditText>(R.id.et_mobile).isEnabled = false
            view!!.findViewById<ImageView>(R.id.iv_next_mobile).isEnabled = false

            view!!.findViewById<CustomTextViewBold>(R.id.tv_use_mobile_or_email_instead).isEnabled = false

            view!!.findViewById<ProgressBar>(R.id.main_progress_bar).visibility = View.VISIBLE
        }
    }

    private fun callCreateUserApiViaEmail() {
        // The email is read again from the field here rather than passed in from the click
        // handler. The device type is sent as the enum ordinal, so reordering DeviceType constants
        // changes the value sent. "n/a" is passed as the fallback when there is no Firebase token.
        mCreateUserDisposable =
            mApiService.createUser(
                EnumUtils.SignUpType.EMAIL.value,
                EnumUtils.DeviceType.ANDROID.ordinal,
                ValidationUtils.defaultIfNull(FirebaseInstanceId.getInstance().token, "n/a"),
                view!!.findViewById<CustomEditText>(R.id.et_email).text.toString().trim())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CreateUserResponse> {
                    override fun accept(createUserResponse: CreateUserResponse) {
                        onUserCreationSuccess(createUserResponse)
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(error: Throwable) {
                        onUserCreationFailure(error)
                    }
                })
    }

    private fun callCreateUserApiViaMobile() {
        // Same request with the MOBILE sign-up type plus two values: the trimmed number and the
        // picker's dialing code with a leading plus, such as "+44".
        mCreateUserDisposable =
            mApiService.createUser(
                EnumUtils.SignUpType.MOBILE.value,
                EnumUtils.DeviceType.ANDROID.ordinal,
                ValidationUtils.defaultIfNull(FirebaseInstanceId.getInstance().token, "n/a"),
                view!!.findViewById<CustomEditText>(R.id.et_mobile).text.toString().trim(),
                view!!.findViewById<CountryCodePicker>(R.id.ccp_country_code).selectedCountryCodeWithPlus
            )
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CreateUserResponse> {
                    override fun accept(createUserResponse: CreateUserResponse) {
                        onUserCreationSuccess(createUserResponse)
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(error: Throwable) {
                        onUserCreationFailure(error)
                    }
                })
    }

    /**
     * Returns without doing anything if the fragment is detached. The controls are re-enabled only
     * when the host is a RegisterActivity, which then shows the OTP step with this response.
     */
    private fun onUserCreationSuccess(createUserResponse: CreateUserResponse) {
        if (activity == null) {
            return
        }
        val activity: RegisterActivity? = activity as? RegisterActivity
        if (activity != null) {
            updateUi(true)
            activity.addEnterOTPFragment(createUserResponse)
        }
    }

    /**
     * isVisible is false when the fragment is hidden or not added, and then nothing is re-enabled
     * here; onResume restores the controls when the fragment returns.
     */
    private fun onUserCreationFailure(error: Throwable) {
        if (!isVisible) {
            return
        }
        updateUi(true)
        error.printStackTrace()
        val context = context
        val view = view
        // The error is reported only when both a context and a view are still available.
        if (context != null && view != null) {
            ErrorUtil.handlerGeneralError(context, view, error)
        }
    }

    /**
     * Disposing the pending request means neither the success nor the failure handler runs for it.
     * Controls disabled by updateUi(false) are then not re-enabled by either handler, so onResume
     * does it.
     */
    override fun onPause() {
        super.onPause()
        // The field is null until the first request, so the check covers a pause before any
        // submit.
        if (mCreateUserDisposable != null) {
            mCreateUserDisposable!!.dispose()
        }
    }

    /**
     * Runs on every resume, including the first display, where nothing was disabled. Enabling
     * already-enabled controls and hiding the progress bar again has no visible effect.
     */
    override fun onResume() {
        super.onResume()
        updateUi(true)
    }
}
