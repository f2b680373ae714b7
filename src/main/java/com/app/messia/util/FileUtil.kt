package com.app.messia.util

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.util.Locale

object FileUtil {

    val TAG: String? = FileUtil::class.simpleName

    /**
     * A file path for a file://, MediaStore or document content:// Uri. Content without a path
     * column is copied into the app's cache and that copy's path is returned. Null if unreadable.
     */
    fun getRealPath(context: Context, uri: Uri): String? {
        if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path
        if (ContentResolver.SCHEME_CONTENT != uri.scheme) return null
        var contentUri = uri
        var selection: String? = null
        var selectionArgs: Array<String>? = null
        if (DocumentsContract.isDocumentUri(context, uri)) {
            val parts = DocumentsContract.getDocumentId(uri).split(":")
            if (uri.authority == "com.android.externalstorage.documents" && parts.size == 2 && parts[0].equals("primary", true)) {
                return File(Environment.getExternalStorageDirectory(), parts[1]).path
            }
            if (uri.authority == "com.android.providers.media.documents" && parts.size == 2) {
                contentUri = when (parts[0]) {
                    "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    else -> uri
                }
                if (contentUri != uri) {
                    selection = "_id=?"
                    selectionArgs = arrayOf(parts[1])
                }
            }
        }
        try {
            context.contentResolver.query(contentUri, arrayOf(MediaStore.MediaColumns.DATA), selection, selectionArgs, null)?.use {
                val index = it.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (index >= 0 && it.moveToFirst() && it.getString(index) != null) return it.getString(index)
            }
        } catch (e: Exception) {
            Log.d(TAG, "no path column for $uri: ${e.message}")
        }
        return copyToCache(context, uri)
    }

    private fun copyToCache(context: Context, uri: Uri): String? {
        var name: String? = null
        try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) name = it.getString(0)
            }
            val input = context.contentResolver.openInputStream(uri) ?: return null
            val file = File(context.cacheDir, File(name ?: uri.lastPathSegment ?: "file").name)
            copyInputStreamToFile(file, input)
            return file.path
        } catch (e: Exception) {
            Log.e(TAG, "copyToCache: ${e.message}")
            return null
        }
    }

    /**
     * Saves a frame of the video at uri as a JPEG image file and returns its path, or null.
     */
    fun getThumbnailPath(context: Context, uri: Uri): String? {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            val frame = retriever.frameAtTime ?: return null
            val file = createFile(context, EnumUtils.ContentType.IMAGE.ordinal,
                    getUniqueFileName(EnumUtils.ContentType.IMAGE.ordinal)!!) ?: return null
            FileOutputStream(file).use { frame.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            return file.path
        } catch (e: Exception) {
            Log.e(TAG, "getThumbnailPath: ${e.message}")
            return null
        } finally {
            retriever.release()
        }
    }

    /**
     * The file fileName in the folder of its content type (e.g. "image") under the app's external
     * files folder, or its internal one when there is no external storage. Null for an unknown
     * content type or when the folder cannot be made.
     */
    fun createFile(context: Context, contentType: Int, fileName: String): File? {
        val type = EnumUtils.ContentType.values().getOrNull(contentType) ?: return null
        val folder = File(context.getExternalFilesDir(null) ?: context.filesDir, type.name.lowercase(Locale.US))
        if (!folder.isDirectory && !folder.mkdirs()) return null
        return File(folder, fileName)
    }

    /**
     * A new file name for a photo (IMG_<millis>.jpg) or a video (VID_<millis>.mp4); null for other types.
     */
    fun getUniqueFileName(contentType: Int): String? {
        return when (contentType) {
            EnumUtils.ContentType.IMAGE.ordinal -> "IMG_${System.currentTimeMillis()}.jpg"
            EnumUtils.ContentType.VIDEO.ordinal -> "VID_${System.currentTimeMillis()}.mp4"
            else -> null
        }
    }
}
