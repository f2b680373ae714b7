/*
 * A Glide bitmap transformation that centre-crops an image into a square whose side is the shorter
 * requested side, then rounds its corners. transform scales the source to cover that square and
 * draws a rounded mask. It then draws the source through an SRC_IN paint, so only pixels inside
 * the mask remain. Bitmaps for the output and for any format conversion are taken from the pool.
 * equals, hashCode and updateDiskCacheKey all derive from one fixed identity, so Glide treats
 * every instance as the same transformation when caching.
 */
package com.app.messia.custom_view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF

import com.app.messia.util.toPx
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

import java.security.MessageDigest

class RoundEdgesTransformation : BitmapTransformation() {

    private val CIRCLE_CROP_PAINT_FLAGS = Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG
    private val CIRCLE_CROP_SHAPE_PAINT = Paint(CIRCLE_CROP_PAINT_FLAGS)
    /**
     * Part of ID, so changing it changes the disk cache key, and results cached under the old key
     * are no longer reused.
     */
    private val VERSION = 1
    private val ID = "com.app.messia.custom_view.RoundEdgesTransformation" + VERSION
    private val ID_BYTES = ID.toByteArray(Key.CHARSET)

    private val CIRCLE_CROP_BITMAP_PAINT: Paint = Paint(CIRCLE_CROP_PAINT_FLAGS)

    init {
        CIRCLE_CROP_BITMAP_PAINT.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    }
    override fun transform(pool: BitmapPool, inBitmap: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val minEdge = Math.min(outWidth, outHeight)

        val widthScale = minEdge / inBitmap.width.toFloat()
        val heightScale = minEdge / inBitmap.height.toFloat();
        // The larger scale makes the image cover the square on both axes, and the overflow is
        // centred and cut off. Example: a 400x200 source for a 200x100 target gives minEdge 100
        // and scales 0.25 and 0.5. With 0.5 the image is drawn 200x100 at left -50, top 0.
        val maxScale = Math.max(widthScale, heightScale)

        val scaledWidth = maxScale * inBitmap.width
        val scaledHeight = maxScale * inBitmap.height
        val left = (minEdge - scaledWidth) / 2
        val top = (minEdge - scaledHeight) / 2

        val targetRect = RectF(left, top, left + scaledWidth, top + scaledHeight);

        val toTransform = getAlphaSafeBitmap(pool, inBitmap)
        // The result ignores the requested aspect ratio and is always minEdge square.
        val result = pool.get(minEdge, minEdge, Bitmap.Config.ARGB_8888)
        result.setHasAlpha(true)

        val canvas = Canvas(result)

        val redPaint = Paint().apply {
            color = Color.RED
        }

        val greenPaint = Paint().apply {
            color = Color.GREEN
        }

        val bluePaint = Paint().apply {
            color = Color.BLUE
        }

        val yellowPaint = Paint().apply {
            color = Color.YELLOW
        }

        // The rounded square (5dp corners, as the app's other rounded images), then the image
        // scaled into it; SRC_IN keeps the image inside the shape.
        canvas.drawRoundRect(RectF(0f, 0f, minEdge.toFloat(), minEdge.toFloat()), 5.toPx.toFloat(), 5.toPx.toFloat(), CIRCLE_CROP_SHAPE_PAINT)
        canvas.drawBitmap(toTransform, null, targetRect, CIRCLE_CROP_BITMAP_PAINT)

        // Detaches the canvas from result so the returned bitmap is not left bound to it.
        clear(canvas)

        // Only a converted copy goes back to the pool; the caller still owns inBitmap.
        if (toTransform != inBitmap) {
            pool.put(toTransform)
        }

        return result
    }

    private fun getAlphaSafeBitmap(pool: BitmapPool, maybeAlphaSafe: Bitmap): Bitmap {
        // Only ARGB_8888 sources are used as they are. Others are copied into a pooled ARGB_8888
        // bitmap of the same size, so the drawn image has an alpha channel for SRC_IN to work
        // with.
        if (Bitmap.Config.ARGB_8888 == maybeAlphaSafe.config) {
            return maybeAlphaSafe
        }
        val argbBitmap = pool.get(maybeAlphaSafe.width, maybeAlphaSafe.height, Bitmap.Config.ARGB_8888)
        Canvas(argbBitmap).drawBitmap(maybeAlphaSafe, 0f, 0f, null)
        return argbBitmap
    }

    private fun clear(canvas: Canvas) {
        canvas.setBitmap(null)
    }

    override fun equals(other: Any?): Boolean {
        // Every instance equals every other, which matches hashCode returning the same value from
        // ID for all of them.
        return other is RoundEdgesTransformation
    }

    override fun hashCode(): Int {
        return ID.hashCode()
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
    }

    fun getId(): String {
        return "com.example.myapp.RoundEdgesTransformation"
    }
}
