/*
 * Shows and submits the user's profile form, either to create a profile or, when the launching
 * intent sets "is_to_edit", to edit one. Fields start from values in PreferenceUtils. A picked
 * photo goes through camera/storage permission, then the crop screen, then background compression,
 * which sets imageUri and imageFilePath for the later upload. Pressing done validates the form and
 * locks it while an RxJava request runs on the IO scheduler. The result comes back on the main
 * thread: success saves the returned profile and opens HomeActivity, failure unlocks the form and
 * reports the error.
 */
package com.app.messia.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.View

import com.app.messia.R
import com.app.messia.model.response.CreateProfileResponse
import com.app.messia.util.BundleUtils
import com.app.messia.util.EnumUtils
import com.app.messia.util.ErrorUtil
import com.app.messia.util.ImageUtils
import com.app.messia.util.KeyboardUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.SnackbarUtils
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_user_profile.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class UserProfileActivity : BaseXmppActivity() {

    /**
     * Path of the compressed copy of the cropped image, set by ImageHandlingTask. Create mode
     * requires it and uploads this file; it stays null until a compression succeeds.
     */
    private var imageFilePath: String? = null
    /**
     * Cropped image location from the crop screen. Edit mode uploads this file directly, and it is
     * also what the two image views display.
     */
    private var imageUri: Uri? = null
    /**
     * Shared by the create and edit calls, so only the most recent request is held and disposed in
     * onDestroy.
     */
    private var mCreateProfileDisposable: Disposable? = null

    companion object {
        var TAG: String? = UserProfileActivity::class.simpleName
        private const val RC_PERM_PICK_IMAGE = 201
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)

        init()
        initControl()
    }

    /**
     * Applies the sign-up lock before filling fields. The back button is shown only in edit mode,
     * so a new profile cannot be left that way.
     */
    private fun init() {
        updateUiForSignUpType()

        if (BundleUtils.getIntentExtra(intent, "is_to_edit", false)) {
            iv_back.visibility = View.VISIBLE
        }
        updateUiFromLocalData()
    }

    private fun updateUiFromLocalData() {
        ImageUtils.setImage(iv_user_image, isCircularImageView = true, diskCache = true, placeHolderImage = R.drawable.ic_placeholder_circular, errorImage = R.drawable.ic_placeholder_circular, imageUrl = PreferenceUtils.getCompleteSmallProfileUrl(this))
        ImageUtils.setImage(iv_header_bg, diskCache = true, placeHolderImage = R.drawable.bg_img, errorImage = R.drawable.bg_img, imageUrl = PreferenceUtils.getCompleteOriginalProfileUrl(this))
        et_first_name.setText(PreferenceUtils.getFirstName(this))
        et_last_name.setText(PreferenceUtils.getLastName(this))
        et_user_name.setText(PreferenceUtils.getUsername(this))
        // A stored value such as "+44" becomes 44 for the picker. An empty or non-numeric value
        // throws, and the catch leaves the picker's default country in place.
        val countryCode = PreferenceUtils.getCountryCode(this)
        try {
            // stored code starts with "+", the picker wants the bare number
            ccp_country_code.setCountryForPhoneCode(countryCode.substring(1, countryCode.length).toInt())
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
        et_mobile.setText(PreferenceUtils.getMobile(this))
        et_email.setText(PreferenceUtils.getEmail(this))
        et_land_line.setText(PreferenceUtils.getLandline(this))
        et_bio.setText(PreferenceUtils.getBio(this))
    }

    /**
     * Disables whichever field holds the identifier the user signed up with, so it cannot be
     * changed from here. Any other sign-up type leaves every field editable.
     */
    private fun updateUiForSignUpType() {
        when (PreferenceUtils.getSignUpType(this)) {
            EnumUtils.SignUpType.MOBILE.ordinal -> {
                et_mobile.isEnabled = false
                ccp_country_code.setCcpClickable(false)
            }
            EnumUtils.SignUpType.EMAIL.ordinal -> {
                et_email.isEnabled = false
            }
        }
    }

    private fun initControl() {
        iv_user_image.setOnClickListener {
            pickImage()
        }

        ll_root.setOnClickListener {
            KeyboardUtils.hideKeyboard(this)
        }

        // The form is locked before the request starts so it cannot be submitted twice. Only the
        // callbacks unlock it again.
        iv_done.setOnClickListener {
            KeyboardUtils.hideKeyboard(this)
            if (isValidDetails(it)) {
                updateUi(false)
                if (BundleUtils.getIntentExtra(intent, "is_to_edit", false)) {
                    callEditProfileApi()
                } else {
                    callCreateProfileApi()
                }
            }
        }

        iv_back.setOnClickListener {
            finish()
        }
    }

    /**
     * The image part is added only when a new photo was cropped this session, so the existing
     * server image can stay in place. Blank optional fields are sent as null. The country code is
     * sent only when a mobile number is present, so it is never sent without one.
     */
    private fun callEditProfileApi() {
        var imageToUpload: MultipartBody.Part? = null
        if (imageUri != null) { //if image is picked from gallery/camera
            val file = File(imageUri!!.path)
            val requestBody = RequestBody.create(MediaType.parse("image/*"), file)
            imageToUpload = MultipartBody.Part.createFormData("profile_image", file.name, requestBody)
        }

        mCreateProfileDisposable = apiService.editProfile(token = PreferenceUtils.getAccessToken(this),
                                                          profileImage = imageToUpload,
                                                          userId = RequestBody.create(MediaType.parse("text/plain"), PreferenceUtils.getId(this).toString()),
                                                          firstName = RequestBody.create(MediaType.parse("text/plain"), et_first_name.text.toString().trim()),
                                                          lastName = RequestBody.create(MediaType.parse("text/plain"), et_last_name.text.toString().trim()),
                                                          userName = if (et_user_name.text.toString().trim().isEmpty()) null else RequestBody.create(MediaType.parse("text/plain"), et_user_name.text.toString().trim()),
                                                          email = if (et_email.text.toString().trim().isEmpty()) null else RequestBody.create(MediaType.parse("text/plain"), et_email.text.toString().trim()),
                                                          countryCode = if (et_mobile.text.toString().trim().isEmpty()) null else RequestBody.create(MediaType.parse("text/plain"), ccp_country_code.selectedCountryCodeWithPlus),
                                                          mobile = if (et_mobile.text.toString().trim().isEmpty()) null else RequestBody.create(MediaType.parse("text/plain"), et_mobile.text.toString().trim()),
                                                          landLine = if (et_land_line.text.toString().trim().isEmpty()) null else RequestBody.create(MediaType.parse("text/plain"), et_land_line.text.toString().trim()),
                                                          bio = if (et_bio.text.toString().trim().isEmpty()) null else RequestBody.create(MediaType.parse("text/plain"), et_bio.text.toString().trim()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onUserProfileUpdationSuccess(it) }, { onUserProfileUpdationFailure(it) })
    }

    /**
     * Both camera and write-storage permission must already be granted to open the cropper.
     * Otherwise the request is made, and onRequestPermissionsResult continues the flow.
     */
    private fun pickImage() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            selectImage()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), RC_PERM_PICK_IMAGE)
        }
    }

    /**
     * Opens the crop screen with a fixed aspect ratio. Its result comes back through
     * onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private fun selectImage() {
        CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).setFixAspectRatio(true).start(this)
    }

    /**
     * Relies on isValidDetails having rejected a null imageFilePath in create mode, because the
     * profile image is a required part here. Other fields follow the same null-if-blank rules as
     * the edit call.
     */
    private fun callCreateProfileApi() {
        val file = File(imageFilePath)

        mCreateProfileDisposable = apiService.createProfile(token = PreferenceUtils.getAccessToken(this),
                                                            profileImage = MultipartBody.Part.createFormData("profile_image", file.name, RequestBody.create(MediaType.parse("image/*"), file)),
                                                            userId = RequestBody.create(MediaType.parse("text/plain"), PreferenceUtils.getId(this).toString()),
                                                            firstName = RequestBody.create(MediaType.parse("text/plain"), et_first_name.text.toString().trim()),
                                                            lastName = RequestBody.create(MediaType.parse("text/plain"), et_last_name.text.toString().trim()),
                                                            userName = if (et_user_name.text.toString().trim().isEmpty()) null else RequestBody.create(MediaType.parse("text/plain"), et_user_name.text.toString().trim()),
                                                            email = if (et_email.text.toString().trim().isEmpty()) null else RequestBody.create(MediaType.parse("text/plain"), et_email.text.toString().trim()),
                                                            countryCode = if (et_mobile.text.toString().trim().isEmpty()) null else RequestBody.create(MediaType.parse("text/plain"), ccp_country_code.selectedCountryCodeWithPlus),
                                                            mobile = if (et_mobile.text.toString().trim().isEmpty()) null else RequestBody.create(MediaType.parse("text/plain"), et_mobile.text.toString().trim()),
                                                            landLine = if (et_land_line.text.toString().trim().isEmpty()) null else RequestBody.create(MediaType.parse("text/plain"), et_land_line.text.toString().trim()),
                                                            bio = if (et_bio.text.toString().trim().isEmpty()) null else RequestBody.create(MediaType.parse("text/plain"), et_bio.text.toString().trim()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onUserProfileUpdationSuccess(it) }, { onUserProfileUpdationFailure(it) })
    }

    /**
     * Re-enables the form, stores the returned profile in preferences, then replaces this screen
     * with HomeActivity. Assigning intent overwrites this activity's own intent before it is
     * started.
     */
    private fun onUserProfileUpdationSuccess(createProfileResponse: CreateProfileResponse?) {
        updateUi(true)
        PreferenceUtils.updateUserProfilePref(this, createProfileResponse?.result)
        intent = Intent(this, HomeActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Unlocks the form so the user can correct it and retry, and passes the error to ErrorUtil,
     * anchored on the content root.
     */
    private fun onUserProfileUpdationFailure(error: Throwable?) {
        error?.printStackTrace()
        updateUi(true)
        ErrorUtil.handlerGeneralError(this, findViewById(android.R.id.content), error)
    }

    /**
     * Toggles every input, the back and done buttons, and the progress bar together. It calls
     * updateUiForSignUpType last, because enabling all fields would otherwise unlock the sign-up
     * identifier field again.
     */
    private fun updateUi(isEnable: Boolean) {
        iv_back.isEnabled = isEnable
        iv_done.isEnabled = isEnable
        et_first_name.isEnabled = isEnable
        et_last_name.isEnabled = isEnable
        et_user_name.isEnabled = isEnable
        ccp_country_code.isEnabled = isEnable
        et_mobile.isEnabled = isEnable
        et_email.isEnabled = isEnable
        et_land_line.isEnabled = isEnable
        et_bio.isEnabled = isEnable
        main_progress_bar.visibility = if (isEnable) View.GONE else View.VISIBLE

        updateUiForSignUpType()
    }

    /**
     * Runs checks in order and stops at the first failure with one snackbar. Last name is reported
     * only once first name is filled. Whitespace-only names count as empty.
     */
    private fun isValidDetails(view: View): Boolean {
        // check if image is added or not
        if (!BundleUtils.getIntentExtra(intent, "is_to_edit", false) && imageFilePath == null) {
            SnackbarUtils.show(view, R.string.please_upload_profile_picture)
            return false
        } else if (et_first_name.text.toString().trim().isEmpty()) {
            SnackbarUtils.show(view, R.string.please_enter_first_name)
            return false
        } else if (et_last_name.text.toString().trim().isEmpty()) {
            SnackbarUtils.show(view, R.string.please_enter_last_name)
            return false
        }
        return true
    }

    @SuppressLint("StaticFieldLeak")
    private inner class ImageHandlingTask : AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg params: Void): Boolean? {
            val uri = imageUri
            if (uri != null) {
                // A null result clears imageFilePath, so a failed compression also blocks
                // create-mode submission until another image is picked.
                imageFilePath = ImageUtils.compressImage(this@UserProfileActivity, uri.path)
                return imageFilePath != null
            }
            return false
        }

        override fun onPostExecute(result: Boolean?) {
            // The views are updated only on success, and they load imageUri rather than the
            // compressed file.
            if (result == true) {
                ImageUtils.setImage(iv_user_image, isCircularImageView = true, diskCache = true, placeHolderImage = R.drawable.ic_placeholder_circular, errorImage = R.drawable.ic_placeholder_circular, imageUrl = imageUri)
                ImageUtils.setImage(iv_header_bg, diskCache = true, placeHolderImage = R.drawable.bg_img, errorImage = R.drawable.bg_img, imageUrl = imageUri)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the cropper's results are handled here. A cancelled crop matches neither branch and
        // leaves the previous image and paths unchanged.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val result = CropImage.getActivityResult(data)
                    val uri = result.uri
                    // A missing URI is ignored, so the previous image choice remains in effect.
                    if (uri != null) {
                        imageUri = uri
                        Log.i(TAG, imageUri.toString())
                        ImageHandlingTask().execute()
                    }
                }
                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                    val result = CropImage.getActivityResult(data)
                    val exception = result.error
                    Log.e(TAG, exception.message)
                }
            }
        }
    }

    override fun onDestroy() {
        // A request still running must not touch this screen's views or open home from it.
        mCreateProfileDisposable?.dispose()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == RC_PERM_PICK_IMAGE) {
            // The length check guards against a shorter results array, such as an empty one. Both
            // grants are required, in the order they were requested in pickImage. Any denial shows
            // an explanatory snackbar instead of opening the cropper.
            if (grantResults.size >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                selectImage()
            } else {
                SnackbarUtils.show(findViewById(android.R.id.content), R.string.error_perm_required_for_update_profile_pic)
            }
        }
    }
}
