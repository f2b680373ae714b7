package com.app.messia.util

import android.databinding.BindingAdapter
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.app.messia.GlideApp
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

/**
 * With requireAll = false, a layout may bind any subset of these attributes, and unset ones arrive
 * as null.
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
    // Returns before loading when the context is not valid for Glide, leaving the view unchanged.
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
