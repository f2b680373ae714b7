/*
 * Uploads a message's media file, and an optional video thumbnail, to the server as one multipart
 * request, then records the returned server file names on the stored message. Callers queue work
 * through uploadFile, which packs the file paths and JIDs into intent extras. onHandleIntent reads
 * them back on the worker thread, builds text and file parts, and calls the long-timeout API
 * client synchronously. On a successful response with a body, the message matching stanzaId is
 * updated in a Realm transaction, and a local broadcast then asks for pending messages to be sent.
 * Any exception is logged and that work item ends.
 */
package com.app.messia.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import com.app.messia.connection.ApiService
import com.app.messia.model.bean.MessageBean
import com.app.messia.util.BundleUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.getAlphaNumericFileName
import com.app.messia.util.getMimeType

import io.realm.Realm

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * IntentService handles started intents one at a time on a single worker thread, so queued uploads
 * run in order, never in parallel.
 */
class UploadIntentService : IntentService(TAG) {
    companion object {
        val TAG = UploadIntentService::class.simpleName

        /**
         * The File objects travel as Serializable extras. thumb_file is added only when
         * videoThumbFilePath is non-null, and its presence later picks the thumbnail branch.
         */
        fun uploadFile(context: Context, message: MessageBean) {
            val intent = Intent(context, UploadIntentService::class.java)
            message.videoThumbFilePath?.let {
                intent.putExtra("thumb_file", File(it))
            }
            intent.putExtra("file", File(message.filePath))
            intent.putExtra("stanza_id", message.stanzaId)
            intent.putExtra("to_jid", message.toJid)
            intent.putExtra("from_jid", message.fromJid)
            context.startService(intent)
        }
    }

    /**
     * Built on first use. The timeouts are in seconds, so the 1800 s write timeout gives a large
     * body up to 30 minutes to send.
     */
    private val longRunningApiService: ApiService by lazy {
        ApiService.create(
            connectTimeoutInSec = 180,
            readTimeoutInSec = 300,
            writeTimeoutInSec = 1800
        )
    }

    override fun onCreate() {
        super.onCreate()

        Log.i(TAG, "onCreate()")

        // If the service is killed for some reason in between, start the service again.
        setIntentRedelivery(true)
    }

    override fun onHandleIntent(intent: Intent?) {

        if (intent == null) return

        Log.i(TAG, "onHandleIntent()")

        try {

            // If the file extra is missing, this cast throws, and the catch below logs it.
            val file = intent.getSerializableExtra("file") as File
            var videoThumbFile: File? = null
            intent.getSerializableExtra("thumb_file")?.let {
                // as? gives null for a value that is not a File, and the upload then goes ahead
                // without a thumbnail.
                videoThumbFile = it as? File
            }
            // An empty string is passed as the default for each JID and id extra.
            val stanzaId: String = BundleUtils.getIntentExtra(intent, "stanza_id", "")!!
            val toJid: String = BundleUtils.getIntentExtra(intent, "to_jid", "")!!
            val fromJid: String = BundleUtils.getIntentExtra(intent, "from_jid", "")!!

            val token: String = PreferenceUtils.getAccessToken(this)
            val toJidRB: RequestBody = RequestBody.create(MediaType.parse("text/plain"), toJid)
            val fromJidRB: RequestBody = RequestBody.create(MediaType.parse("text/plain"), fromJid)
            val requestBody: RequestBody = RequestBody.create(
                MediaType.parse(file.path.getMimeType() ?: "image/*"),
                file
            )
            // The form field is named getFile, and the part's filename is passed through
            // getAlphaNumericFileName.
            val filePart: MultipartBody.Part? =
                MultipartBody.Part.createFormData("getFile", file.name.getAlphaNumericFileName(), requestBody);


            // The if at the end of this let block makes the block's value Unit, which is never
            // null, so the run branch below runs only when there is no thumbnail.
            videoThumbFile?.let {
                val videoThumbRequestBody: RequestBody =
                    RequestBody.create(MediaType.parse("image/*"), it)
                val videoThumbPart: MultipartBody.Part? =
                    MultipartBody.Part.createFormData(
                        "thumbnail",
                        it.name.getAlphaNumericFileName(),
                        videoThumbRequestBody
                    );

                // upload file with thumbnail
                val response = longRunningApiService.uploadFile(
                    token,
                    fromJidRB,
                    toJidRB,
                    filePart,
                    videoThumbPart
                )
                    .execute()
                // execute() blocks this worker thread. Only a successful response with a non-null
                // body touches the database. Otherwise nothing is stored and no broadcast is sent.
                if (response.isSuccessful) {
                    response.body()?.run {
                        // use closes the Realm instance once the transaction and the broadcast are
                        // done.
                        Realm.getDefaultInstance().use { realm ->
                            realm.executeTransaction { r: Realm ->
                                val messageBean = checkNotNull(
                                    r.where(MessageBean::class.java)
                                        .equalTo("stanzaId", stanzaId)
                                        .findFirst()
                                )
                                // result is read from the response body, which is the receiver of
                                // run.
                                messageBean.serverFileName = result.filename
                                messageBean.videoThumbServerFileName = result.thumbnail
                                // The message is marked synced with its server file names, and
                                // committed, before the broadcast asks for pending messages to be sent.
                                messageBean.isSynced = true
                            }

                            // The broadcast is sent only after executeTransaction has returned.
                            val localBroadcastIntent =
                                Intent("com.app.messia.SEND_PENDING_MESSAGES")
                            LocalBroadcastManager.getInstance(this@UploadIntentService)
                                .sendBroadcast(localBroadcastIntent)
                        }
                    }
                }
            } ?: kotlin.run {

                // upload file without thumbnail
                val response =
                    longRunningApiService.uploadFile(token, fromJidRB, toJidRB, filePart, null)
                        .execute()
                // This is the same update path as above, but the request carries a null thumbnail
                // part.
                if (response.isSuccessful) {
                    response.body()?.run {
                        Realm.getDefaultInstance().use { realm ->
                            realm.executeTransaction { r: Realm ->
                                val messageBean = checkNotNull(
                                    r.where(MessageBean::class.java)
                                        .equalTo("stanzaId", stanzaId)
                                        .findFirst()
                                )
                                messageBean.serverFileName = result.filename
                                // The thumbnail server name is still copied from the result here,
                                // whatever value the server returns for it.
                                messageBean.videoThumbServerFileName = result.thumbnail
                                messageBean.isSynced = true
                            }

                            val localBroadcastIntent =
                                Intent("com.app.messia.SEND_PENDING_MESSAGES")
                            LocalBroadcastManager.getInstance(this@UploadIntentService)
                                .sendBroadcast(localBroadcastIntent)
                        }
                    }
                }
            }

        } catch (e: Exception) {
            // This also catches a failed checkNotNull lookup, which makes Realm cancel the
            // transaction. onHandleIntent then returns normally, so the intent is not handled
            // again.
            Log.e(TAG, "Error in uploading file : ${e.message}")
        }

    }


}
