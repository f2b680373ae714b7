/*
 * Loads images into ImageViews through Glide, and writes downscaled JPEG copies of image files.
 * The two data-binding adapters and setImage each return early unless isValidContextForGlide
 * accepts the view's context, and then build and start a Glide request. compressImage reads the
 * image bounds first, picks a power-of-two sample size, decodes the image, shrinks it to
 * MAX_IMAGE_SIDE and writes it to a file that FileUtil creates.
 */
package com.app.messia.util

import android.app.Activity
import android.content.Context
import android.databinding.BindingAdapter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.ImageView
import com.app.messia.GlideApp
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import java.io.FileOutputStream
import java.io.IOException

/**
 * With requireAll false, a layout may set any subset of these attributes, and the ones it leaves
 * unset arrive as null.
 */
@BindingAdapter(
    requireAll = false,
    value = ["roundCornerImageUrl", "placeholderRes", "errorRes"]
)
fun setRoundCornersImage(
    imageView: ImageView,
    roundCornerImageUrl: String?,
    placeholderRes: Drawable?,
    errorRes: Drawable?
) {
    if (!ImageUtils.isValidContextForGlide(imageView.context)) {
        return
    }
    GlideApp.with(imageView.context)
        .load(roundCornerImageUrl)
        .centerCrop()
        .placeholder(placeholderRes)
        .error(errorRes)
        .transform(RoundedCorners(5.toPx))
        .into(imageView)
}

@BindingAdapter(
    requireAll = false,
    value = ["imageDrawable", "placeholderRes", "errorRes"]
)
fun setImageDrawable(
    imageView: ImageView,
    imageDrawable: Drawable,
    placeholderRes: Drawable?,
    errorRes: Drawable?
) {
    if (!ImageUtils.isValidContextForGlide(imageView.context)) {
        return
    }
    GlideApp.with(imageView.context)
        .load(imageDrawable)
        .placeholder(placeholderRes)
        .error(errorRes)
        .into(imageView)
}

object ImageUtils {

    val TAG: String? = ImageUtils::class.simpleName

    /**
     * Glide must not start a load for an activity that is finishing or destroyed.
     */
    fun isValidContextForGlide(context: Context): Boolean {
        // A finishing or destroyed Activity is rejected. Any other Context, such as the
        // application context, passes.
        if (context is Activity) {
            return !context.isDestroyed && !context.isFinishing
        }
        return true
    }

    /**
     * Loads a URL, path or Uri. scaleImage centre-crops; a circular image wins over rounded corners
     * (cornerRadius in dp, 5 when not above 0); diskCache keeps the image in Glide's disk cache.
     */
    fun setImage(
        imageView: ImageView,
        scaleImage: Boolean = false,
        diskCache: Boolean = false,
        isRoundedCorner: Boolean = false,
        isCircularImageView: Boolean = false,
        cornerRadius: Int = 0,
        imageUrl: Any?,
        placeHolderImage: Int,
        errorImage: Int,
        crossFade: Boolean = false
    ) {
        if (!isValidContextForGlide(imageView.context)) {
            return
        }
        // Transformations run in list order, so CenterCrop is applied before the circle or corner
        // crop.
        val transformations = ArrayList<Transformation<Bitmap>>()
        if (scaleImage) transformations.add(CenterCrop())
        if (isCircularImageView) {
            transformations.add(CircleCrop())
        } else if (isRoundedCorner) {
            // A cornerRadius of 0 or less falls back to 5 before toPx is applied.
            transformations.add(RoundedCorners((if (cornerRadius > 0) cornerRadius else 5).toPx))
        }
        var request = GlideApp.with(imageView.context)
            .load(imageUrl)
            .placeholder(placeHolderImage)
            .error(errorImage)
            .diskCacheStrategy(if (diskCache) DiskCacheStrategy.AUTOMATIC else DiskCacheStrategy.NONE)
        // transforms is called only when something was added, so a plain load keeps Glide's
        // default handling.
        if (transformations.isNotEmpty()) request = request.transforms(*transformations.toTypedArray())
        if (crossFade) request = request.transition(DrawableTransitionOptions.withCrossFade())
        request.into(imageView)
    }

    /**
     * Writes a copy of the image at path, scaled down to at most MAX_IMAGE_SIDE px a side, as a
     * JPEG into a new image file. Returns that file's path, or null when the image cannot be read
     * or written.
     */
    fun compressImage(context: Context, path: String?): String? {
        if (path == null) return null
        // inJustDecodeBounds fills only outWidth and outHeight and allocates no pixels. An
        // unreadable file leaves them non-positive, and the next check then returns null.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sampleSize = 1
        // The sample size doubles while halving again still leaves the longest side at or above
        // the limit. For 4000x3000, 4000/2 = 2000 gives a size of 2, then 4000/4 = 1000 stops the
        // loop, so the decode is about 2000x1500.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_IMAGE_SIDE) sampleSize *= 2
        val decoded = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            ?: return null
        // The scale is capped at 1 so small images are never enlarged. For 2000x1500 the scale is
        // 1280/2000 = 0.64, giving 1280x960.
        val scale = Math.min(1f, MAX_IMAGE_SIDE.toFloat() / Math.max(decoded.width, decoded.height))
        val bitmap = if (scale < 1f) Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt(),
            (decoded.height * scale).toInt(), true) else decoded
        val outFile = FileUtil.createFile(context, EnumUtils.ContentType.IMAGE.ordinal,
            FileUtil.getUniqueFileName(EnumUtils.ContentType.IMAGE.ordinal)!!) ?: return null
        return try {
            // use closes the stream even when compress throws. JPEG quality is 80.
            FileOutputStream(outFile).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            outFile.path
        } catch (e: IOException) {
            Log.e(TAG, "compressImage: " + e.message)
            null
        }
    }

    /**
     * The limit in pixels for the longer side of the compressed image.
     */
    private const val MAX_IMAGE_SIDE = 1280
}
