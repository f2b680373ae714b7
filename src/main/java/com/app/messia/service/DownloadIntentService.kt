/*
 * Downloads a message's media from the server into a local file and records where it was saved on
 * the stored MessageBean. Callers go through downloadFile, which picks the server folder from the
 * content type and packs the stanza id, URL, file name and content type into an Intent.
 * onHandleIntent then runs on the IntentService worker thread, one intent at a time. It rejects
 * file names with path parts, asks FileUtil for a target file and copies the stream into it. In
 * one Realm transaction it then marks the matching message as synced and stores the file path.
 * Failures are only logged.
 */
package com.app.messia.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.util.Log

import com.app.messia.model.bean.MessageBean
import com.app.messia.util.BundleUtils
import com.app.messia.util.EnumUtils
import com.app.messia.util.FileUtil
import com.app.messia.util.ServerSettings
import com.app.messia.util.copyInputStreamToFile

import io.realm.Realm

import java.io.File
import java.net.URL

import kotlin.io.use

class DownloadIntentService : IntentService(TAG) {

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate()")
        // Asks the system to redeliver the intent if the process dies before onHandleIntent
        // returns, so an interrupted download is started again.
        setIntentRedelivery(true)
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) return
        Log.i(TAG, "onHandleIntent()")

        val stanzaId = BundleUtils.getIntentExtra(intent, KEY_STANZA_ID, "")!!
        val fileURL = BundleUtils.getIntentExtra(intent, KEY_FILE_URL, "")!!
        val serverFileName = BundleUtils.getIntentExtra(intent, KEY_SERVER_FILE_NAME, "")!!
        val contentType = BundleUtils.getIntentExtra(intent, KEY_CONTENT_TYPE, -1)

        val plainFileName = File(serverFileName).name
        // Only a bare name gets through. "photo.jpg" passes, but "a/photo.jpg" gives the name
        // "photo.jpg", which differs from the input and ends the call, as do "." and "..". This
        // way no separator or parent reference reaches createFile.
        if (plainFileName != serverFileName || plainFileName == "." || plainFileName == "..") return

        val file = FileUtil.createFile(this, contentType, serverFileName)
        // A null file from createFile means nothing is downloaded.
        file?.let {
            try {
                // use closes the Realm instance even when the copy or the transaction throws.
                Realm.getDefaultInstance().use { realm ->
                    val input = URL(fileURL).openConnection().getInputStream()
                    copyInputStreamToFile(it, input)
                    // The record is updated only after the copy returns. If no message has this
                    // stanzaId, the file stays on disk but nothing is marked.
                    realm.executeTransaction { _realm ->
                        _realm.where(MessageBean::class.java).equalTo("stanzaId", stanzaId)
                            .findFirst()?.apply {
                                isSynced = true
                                filePath = file.absoluteFile.toString()
                            }
                    }
                }
            } catch (e: Exception) {
                // Any failure is logged and dropped, and the intent is not retried here.
                Log.e(TAG, "Error in downloading file : ${e.message}")
            }
        }
    }


    companion object {
        val TAG: String? = DownloadIntentService::class.simpleName
        private const val KEY_STANZA_ID = "stanza_id"
        private const val KEY_FILE_URL = "file_url"
        private const val KEY_SERVER_FILE_NAME = "server_file_name"
        private const val KEY_CONTENT_TYPE = "content_type"

        /**
         * Only the IMAGE, AUDIO, VIDEO and CONTACT content types start a download, and any other
         * value does nothing. Images and contact files are fetched from the same original-images
         * folder.
         */
        fun downloadFile(context: Context, messageBean: MessageBean) {
            when (messageBean.contentType) {
                EnumUtils.ContentType.IMAGE.ordinal -> {
                    val intent = Intent(context, DownloadIntentService::class.java)
                    intent.putExtra(KEY_STANZA_ID, messageBean.stanzaId)
                    intent.putExtra(
                        KEY_FILE_URL,
                        "https://${ServerSettings.HOST}/messia/public/uploads/uploadFile/images/original/" + messageBean.serverFileName
                    )
                    intent.putExtra(KEY_SERVER_FILE_NAME, messageBean.serverFileName)
                    intent.putExtra(KEY_CONTENT_TYPE, messageBean.contentType)
                    context.startService(intent)
                }
                EnumUtils.ContentType.AUDIO.ordinal -> {
                    val intent = Intent(context, DownloadIntentService::class.java)
                    intent.putExtra(KEY_STANZA_ID, messageBean.stanzaId)
                    intent.putExtra(
                        KEY_FILE_URL, "https://${ServerSettings.HOST}/messia/public/uploads/uploadFile/audios/" + messageBean.serverFileName
                    )
                    intent.putExtra(KEY_SERVER_FILE_NAME, messageBean.serverFileName)
                    intent.putExtra(KEY_CONTENT_TYPE, messageBean.contentType)
                    context.startService(intent)
                }
                EnumUtils.ContentType.VIDEO.ordinal -> {
                    val intent = Intent(context, DownloadIntentService::class.java)
                    intent.putExtra(KEY_STANZA_ID, messageBean.stanzaId)
                    intent.putExtra(
                        KEY_FILE_URL, "https://${ServerSettings.HOST}/messia/public/uploads/uploadFile/videos/" + messageBean.serverFileName
                    )
                    intent.putExtra(KEY_SERVER_FILE_NAME, messageBean.serverFileName)
                    intent.putExtra(KEY_CONTENT_TYPE, messageBean.contentType)
                    context.startService(intent)
                }
                EnumUtils.ContentType.CONTACT.ordinal -> {
                    // Unlike the other branches, a contact starts a download only when
                    // serverFileName is non-null.
                    messageBean.serverFileName?.let {
                        val intent = Intent(context, DownloadIntentService::class.java)
                        intent.putExtra(KEY_STANZA_ID, messageBean.stanzaId)
                        intent.putExtra(
                            KEY_FILE_URL,
                            "https://${ServerSettings.HOST}/messia/public/uploads/uploadFile/images/original/" + messageBean.serverFileName
                        )
                        intent.putExtra(KEY_SERVER_FILE_NAME, messageBean.serverFileName)
                        intent.putExtra(KEY_CONTENT_TYPE, messageBean.contentType)
                        context.startService(intent)
                    }
                }
            }
        }
    }

}
