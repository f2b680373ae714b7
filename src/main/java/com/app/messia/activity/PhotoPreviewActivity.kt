/*
 * Shows an image full screen and, for group images, lets the user crop a new picture and upload it
 * as the group photo. The image first comes from the launching intent's file path or URL. The
 * upload item checks permissions and then opens the cropper, whose result arrives in
 * onActivityResult. ImageHandlingTask compresses the cropped file off the main thread, then on the
 * main thread shows it, sends it with the group id and name to editGroup and saves the returned
 * group to the database. While the request runs, updateUi shows the progress bar and disables the
 * upload item, and onDestroy disposes any pending request.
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
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.app.messia.R
import com.app.messia.util.BundleUtils
import com.app.messia.util.EnumUtils
import com.app.messia.util.ErrorUtil
import com.app.messia.util.ImageUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.SnackbarUtils
import com.app.messia.util.database.DatabaseCreateUtils
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_photo_preview.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class PhotoPreviewActivity : BaseXmppActivity() {

    companion object {
        val TAG = "PhotoPreviewActivity"
        /**
         * Sent with the permission request and matched in onRequestPermissionsResult to tell this
         * request apart.
         */
        const val RC_PERM_PICK_IMAGE = 101
    }

    /**
     * Set only after a successful crop with a non-null URI, and read by ImageHandlingTask.
     */
    private var imageUri: Uri? = null
    /**
     * Written by doInBackground and read by onPostExecute, which runs after it.
     */
    private var imageFilePath: String? = null
    /**
     * Kept so onDestroy can dispose the request and its callbacks do not touch views after the
     * activity is gone.
     */
    private var editGroupDisposable: Disposable? = null
    /**
     * Assigned in onCreateOptionsMenu, so updateUi must not run before the menu is inflated.
     */
    private lateinit var menuItemUploadImage: MenuItem

    /**
     * Returns -1 when the extra is missing, and no enum ordinal is negative, so the group upload
     * item stays untouched.
     */
    fun getImageType() = intent.getIntExtra("image_type", -1)

    /**
     * An empty string stands in for a missing id, so the API still receives a text part.
     */
    internal fun getGroupId() = intent.getStringExtra("group_id") ?: ""

    private fun getGroupName() = intent.getStringExtra("group_name") ?: ""

    private fun isGroupDeleted() = intent.getBooleanExtra("is_deleted", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_preview)
        BundleUtils.printIntentData(TAG, intent)
        Log.d(TAG, "imageType: ${getImageType()}")

        init()
        initControl()
    }

    private fun init() {
        setSupportActionBar(toolbar)

        // A local file path wins over a remote URL when both extras are present.
        val imagePath = intent.getStringExtra("file_path")
                ?: intent.getStringExtra("file_url")

        ImageUtils.setImage(iv_photo, imageUrl = imagePath, placeHolderImage = R.drawable.ic_image_grey_24dp, errorImage = R.drawable.ic_image_grey_24dp)
    }

    private fun initControl() {
        toolbar.setNavigationOnClickListener { finish() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Log.i(TAG, "onCreateOptionsMenu()")
        menuInflater.inflate(R.menu.menu_activity_photo_preview, menu)

        menuItemUploadImage = menu.findItem(R.id.action_upload_image)
        Log.d(TAG, "imageType: ${getImageType()}")
        // Compares with the enum ordinal, so the caller must pass ImageType.GROUP.ordinal as an
        // int extra.
        if (getImageType() == EnumUtils.ImageType.GROUP.ordinal) {
            menuItemUploadImage.isVisible = true
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_upload_image -> {

                // A deleted group is refused before any permission prompt or cropper opens.
                if (isGroupDeleted()) {
                    SnackbarUtils.show(fl_root, getString(R.string.group_unavailable))
                    return true
                }

                pickImage()
            }
        }

        // Every item is reported as handled, including ones this method does not match.
        return true
    }

    private fun pickImage() {
        // Both permissions must already be granted, and if either is missing both are requested
        // together.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            selectImage()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), RC_PERM_PICK_IMAGE)
        }
    }

    private fun selectImage() {
        // Locks the crop frame's aspect ratio, and the result returns to onActivityResult under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity().setGuidelines(CropImageView.Guidelines.ON)
                .setFixAspectRatio(true)
                .start(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled crop matches neither branch and leaves the current image and state
        // unchanged.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val result = CropImage.getActivityResult(data)
                val uri = result.uri
                if (uri != null) {
                    imageUri = uri
                    Log.i(TAG, imageUri.toString())
                    ImageHandlingTask().execute()
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val result = CropImage.getActivityResult(data)
                val error = result.error
                Log.e(TAG, error.message)
            }
        }

    }

    @SuppressLint("StaticFieldLeak")
    inner class ImageHandlingTask : AsyncTask<Void, Void, Boolean>() {
        /**
         * Runs off the main thread. It succeeds only when there is a cropped URI and compression
         * returns a path.
         */
        override fun doInBackground(vararg params: Void): Boolean? {
            imageUri?.let {
                val srcFile = it.path
                imageFilePath = ImageUtils.compressImage(this@PhotoPreviewActivity, srcFile)

                return imageFilePath != null
            } ?: return false
        }

        override fun onPostExecute(result: Boolean?) {
            // A false or null result skips both the preview update and the upload.
            if (result == true) {
                // Load image
                ImageUtils.setImage(iv_photo, imageUrl = imageUri, placeHolderImage = R.drawable.ic_image_grey_24dp, errorImage = R.drawable.ic_image_grey_24dp)
                // Prepare image
                var imagePart: MultipartBody.Part? = null
                if (imageUri != null) {

                    // Non-null here because a true result means compression returned a path.
                    val file = File(imageFilePath!!)

                    val requestFile = RequestBody.create(MediaType.parse("image/*"), file)
                    imagePart = MultipartBody.Part.createFormData("group_image", file.name, requestFile)
                }

                // Call API
                updateUi(false)
                // Disables the UI before subscribing. Both the success and the error callback
                // re-enable it, so the upload item is never left disabled after the call ends.
                editGroupDisposable = apiService.editGroup(PreferenceUtils.getAccessToken(this@PhotoPreviewActivity), RequestBody.create(MediaType.parse("text/plain"), getGroupId()), RequestBody.create(MediaType.parse("text/plain"), getGroupName()), imagePart)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ groupDetailResposne ->
                            updateUi(true)
                            // Puts the known group id on the result before saving, so the database
                            // row keeps this group's id.
                            groupDetailResposne?.result?.id = getGroupId()
                            // Save group to DB
                            groupDetailResposne?.apply { DatabaseCreateUtils.saveGroup(groupDetailResposne.result) }
                        }, {
                            updateUi(true)
                            ErrorUtil.handlerGeneralError(this@PhotoPreviewActivity, fl_root, it)
                        })

            }
        }
    }

    internal fun updateUi(isEnable: Boolean) {
        main_progress_bar.visibility = if (isEnable) View.GONE else View.VISIBLE
        menuItemUploadImage.isEnabled = isEnable
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == RC_PERM_PICK_IMAGE) {
            // The indexes follow the order of the request array (camera first, then storage). A
            // shorter or empty result counts as denied.
            if (grantResults.size >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                selectImage()
            } else {
                // 1 or 2 permissions was/were denied
                SnackbarUtils.show(findViewById(android.R.id.content), R.string.error_perm_required_for_update_image)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing after super ends the request, so its callbacks do not run against a destroyed
        // activity.
        editGroupDisposable?.dispose()
    }

}
