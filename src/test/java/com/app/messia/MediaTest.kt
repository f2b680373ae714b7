/*
 * Robolectric tests that drive the one-to-one chat screen against a second live account: a fresh
 * user opens the chat with `other`, whose own XMPP connection feeds every incoming message into
 * `inbox`. Each test attaches media through the attachment dialog, grants the permission request,
 * answers the picker, runs the started upload services and checks both the stored MessageBean and
 * the stanza `other` got. `echo` then sends that stanza back, so the receiver rows can be tapped.
 * `openChat` (or the group test) must run first to set `otherXmpp`, and `tearDown` disconnects it
 * before `Host.reset` clears screens, services and Realm.
 */
package com.app.messia

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.ContactsContract
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.app.messia.activity.ChatActivity
import com.app.messia.activity.PhotoPreviewActivity
import com.app.messia.activity.VideoPlayerActivity
import com.app.messia.adapter.ChatAdapter
import com.app.messia.connection.ApiService
import com.app.messia.fragment.ImageVideoPickerDialogFragment
import com.app.messia.model.bean.MessageBean
import com.app.messia.model.bean.UserBean
import com.app.messia.service.XmppChatService
import com.app.messia.util.EnumUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.XmppUtils
import io.realm.Realm
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Media in a one-to-one chat: picked, uploaded and sent; received, downloaded and shown; rows tapped. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own counterpart
     * account.
     */
    private val other: UserBean = Users.signUp()
    /**
     * Set only by `openChat` or by the group test, which is why `tearDown` checks `isInitialized`
     * before disconnecting.
     */
    private lateinit var otherXmpp: XMPPTCPConnection
    /**
     * Filled by the incoming-message listener that `openChat` registers and drained one message at
     * a time by `received`.
     */
    private val inbox = LinkedBlockingQueue<Message>()

    @After
    fun tearDown() {
        // Disconnecting before the reset means `other` cannot send into the next test's freshly
        // cleared Realm.
        if (::otherXmpp.isInitialized) otherXmpp.disconnect()
        Host.reset()
    }

    @Test
    fun cameraImageIsUploadedSentReceivedDownloadedAndPreviewed() {
        val chat = openChat()
        deviceStorage()
        attach(chat, R.id.tv_camera)
        grant(chat)
        pickerItem(chat, R.id.ll_image)
        // The camera was started for a result, and its intent carries the EXTRA_OUTPUT uri the app
        // wants the photo written to.
        val camera = shadowOf(chat).nextStartedActivityForResult
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The uri path begins with "/external/". Stripping that prefix maps it into the shadow
        // external storage root set by `deviceStorage`. The 100 bytes written here are what the
        // downloaded copy is later checked against.
        File(Environment.getExternalStorageDirectory(), output.path!!.removePrefix("/external/")).writeBytes(ByteArray(100))
        // The result intent is empty, so the app has to use the output uri it kept when it started
        // the camera.
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        val sent = message { it.contentType == EnumUtils.ContentType.IMAGE.ordinal }
        // The message is stored as PENDING before any upload runs. Only after the services run
        // does it become synced with a server file name.
        assertEquals(EnumUtils.MessageState.PENDING.ordinal, sent.messageState)
        // This runs the upload service. `runStartedServices` skips XmppChatService, which is
        // already bound.
        Host.runStartedServices()
        val got = received()
        val name = message { it.stanzaId == sent.stanzaId && it.isSynced }.serverFileName!!
        assertEquals(name, got.getBody("server_file_name"))
        // A tap on the sender's own image previews the local file rather than a download.
        rowOf<ChatAdapter.SenderImageViewHolder>(chat).ivMedia!!.performClick()
        assertEquals(sent.filePath, (Host.next() as PhotoPreviewActivity).intent.getStringExtra("file_path"))

        val echo = echo(got)
        val row = rowOf<ChatAdapter.RecieverImageViewHolder>(chat)
        row.ivMedia!!.performClick()
        // Before any download, a tap on the received image opens it by URL, and that URL ends with
        // the server file name.
        assertTrue(shadowOf(Host.app).nextStartedActivity.getStringExtra("file_url")!!.endsWith("/$name"))
        Host.runStartedServices()
        Host.waitUntil { message { it.stanzaId == echo }.isSynced }
        // After the download service runs, the local copy holds the same 100 bytes the camera
        // wrote.
        assertEquals(100L, File(message { it.stanzaId == echo }.filePath!!).length())
        row.ivMedia!!.performClick()
        assertEquals(message { it.stanzaId == echo }.filePath, shadowOf(Host.app).nextStartedActivity.getStringExtra("file_path"))
    }

    @Test
    fun cameraImageTakenWhileTheChatIsRecreatedIsSent() {
        val chat = openChat()
        deviceStorage()
        attach(chat, R.id.tv_camera)
        grant(chat)
        pickerItem(chat, R.id.ll_image)
        val output = shadowOf(chat).nextStartedActivityForResult.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(Environment.getExternalStorageDirectory(), output.path!!.removePrefix("/external/")).writeBytes(ByteArray(100))
        // the system recreates the chat while the camera is in front, then hands the camera's result to the new one
        val recreated = Host.controller(chat).recreate().get()
        // The result goes straight to the recreated instance by request code. The image is only
        // sent if the new instance still knows where the camera wrote.
        shadowOf(recreated).callOnActivityResult(ChatActivity.RC_PICK_IMAGE_FROM_CAMERA, Activity.RESULT_OK, Intent())
        message { it.contentType == EnumUtils.ContentType.IMAGE.ordinal }
        Host.runStartedServices()
        assertEquals(EnumUtils.ContentType.IMAGE.ordinal.toString(), received().getBody("content_type"))
    }

    @Test
    fun videoGetsAThumbnailIsSentUnder50MbAndPlaysFromItsFileOrUrl() {
        val chat = openChat()
        val picked = file("clip.mp4", 1000)
        // 52428801 is 50 × 1024 × 1024 + 1 bytes, one byte past the size the test name treats as
        // the limit. `setLength` sizes the file without writing that much data.
        val big = File(Host.app.cacheDir, "big.mp4").apply { RandomAccessFile(this, "rw").use { it.setLength(52428801L) } }
        // The big video goes first and must be refused. The small one then goes through and
        // becomes the only VIDEO row.
        for (video in listOf(big, picked)) {
            // A frame registered at time 1 lets thumbnail extraction on each file return an 8×8
            // bitmap.
            ShadowMediaMetadataRetriever.addFrame(Host.app, Uri.fromFile(video), 1L, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
            attach(chat, R.id.tv_gallery)
            // The permission prompt appears only on the first pass, so granting on the second pass
            // would find nothing new.
            if (video == big) grant(chat)
            pickerItem(chat, R.id.ll_video)
            pick(chat, Uri.fromFile(video))
            // The big file must end in the size-error toast and the small one in the compressing
            // toast. The toast text is the only sign of which branch ran.
            Host.waitUntil { ShadowToast.getTextOfLatestToast() == chat.getString(if (video == big) R.string.error_video_size else R.string.compressing_video) }
        }
        val sent = message { it.contentType == EnumUtils.ContentType.VIDEO.ordinal }
        assertEquals(picked.length(), File(sent.filePath!!).length())
        assertTrue(File(sent.videoThumbFilePath!!).length() > 0)
        Host.runStartedServices()
        val got = received()
        val synced = message { it.stanzaId == sent.stanzaId && it.isSynced }
        assertEquals(synced.videoThumbServerFileName!!, got.getBody("server_thumbnail_file_name"))
        // Exactly one stored video shows that the oversized pick left no message behind.
        assertEquals(1, Realm.getDefaultInstance().use { it.where(MessageBean::class.java).equalTo("contentType", EnumUtils.ContentType.VIDEO.ordinal).findAll().size })
        rowOf<ChatAdapter.SenderVideoViewHolder>(chat).tvAction!!.performClick()
        assertEquals(sent.filePath, (Host.next() as VideoPlayerActivity).intent.getStringExtra("file_path"))

        echo(got)
        val row = rowOf<ChatAdapter.RecieverVideoViewHolder>(chat)
        assertEquals(View.VISIBLE, row.ivMedia!!.visibility)
        row.ivMedia!!.performClick()
        val player = Host.next() as VideoPlayerActivity
        // A received video that has not been downloaded plays from its URL. The player gets a
        // `file_path` extra that is present but null, along with `file_url`.
        assertTrue(player.intent.hasExtra("file_path") && player.intent.getStringExtra("file_path") == null)
        assertTrue(player.intent.getStringExtra("file_url")!!.endsWith("/" + synced.serverFileName))
    }

    @Test
    fun audioIsSentAndAReceivedOneIsDownloadedAndPlaysAndPausesInItsRow() {
        val chat = openChat()
        attach(chat, R.id.tv_audio)
        grant(chat)
        // Audio goes straight to the picker, without the image/video picker fragment.
        pick(chat, Uri.fromFile(file("song.mp3", 300)))
        Host.runStartedServices()
        val got = received()
        assertEquals(EnumUtils.ContentType.AUDIO.ordinal.toString(), got.getBody("content_type"))

        val echo = echo(got)
        val row = rowOf<ChatAdapter.RecieverAudioViewHolder>(chat)
        // A received audio is downloaded without a tap: the services started on receipt fetch the
        // 300 bytes.
        Host.runStartedServices()
        val path = message { it.stanzaId == echo && it.isSynced }.filePath!!
        assertEquals(300L, File(path).length())
        // This registers a 5000 ms duration with zero preparation delay for the downloaded path,
        // so the shadow MediaPlayer can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(5000, 0))
        row.tvAction!!.performClick()
        // The row is looked up again instead of reusing `row`, so each check reads whichever
        // holder is bound after the play state changes.
        Host.waitUntil { rowOf<ChatAdapter.RecieverAudioViewHolder>(chat).tvAction!!.text == chat.getString(R.string.chat_pause) }
        rowOf<ChatAdapter.RecieverAudioViewHolder>(chat).tvAction!!.performClick()
        assertEquals(chat.getString(R.string.chat_play), rowOf<ChatAdapter.RecieverAudioViewHolder>(chat).tvAction!!.text)
    }

    @Test
    fun documentIsSentAndAReceivedOneIsDownloadedAndOpened() {
        val chat = openChat()
        deviceStorage()
        // The app's document pick intent resolves only if some activity matches
        // ACTION_OPEN_DOCUMENT with the openable and default categories for any type, so one is
        // registered here.
        val viewer = ComponentName("com.android.documentsui", "Picker")
        shadowOf(Host.app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(Host.app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE); addCategory(Intent.CATEGORY_DEFAULT); addDataType("*/*") })
        attach(chat, R.id.tv_documents)
        grant(chat)
        val picked = Uri.fromFile(file("notes.pdf", 200))
        pick(chat, picked)
        Host.runStartedServices()
        val got = received()
        // The mime type in the stanza is derived from the picked file's ".pdf" name.
        assertEquals("application/pdf", got.getBody("mime_type"))
        rowOf<ChatAdapter.SenderDocumentViewHolder>(chat).tvAction!!.performClick()
        assertEquals(picked, shadowOf(Host.app).nextStartedActivity.data)

        val echo = echo(got)
        val row = rowOf<ChatAdapter.RecieverDocumentViewHolder>(chat)
        // A received document first offers Download. It switches to Open only once the file is
        // synced locally.
        assertEquals(chat.getString(R.string.chat_download), row.tvAction!!.text)
        row.tvAction!!.performClick()
        Host.runStartedServices()
        Host.waitUntil { message { it.stanzaId == echo }.isSynced && rowOf<ChatAdapter.RecieverDocumentViewHolder>(chat).tvAction!!.text == chat.getString(R.string.chat_open) }
        rowOf<ChatAdapter.RecieverDocumentViewHolder>(chat).tvAction!!.performClick()
        val view = shadowOf(Host.app).nextStartedActivity
        assertEquals("application/pdf", view.type)
        // The view intent carries a FileProvider uri for the downloaded file, which is why
        // `deviceStorage` reset FileProvider's cached roots.
        assertEquals(FileProvider.getUriForFile(Host.app, "com.app.messia.provider", File(message { it.stanzaId == echo }.filePath!!)), view.data)
    }

    @Test
    fun pickedPlaceIsSentAtOnceAndShownOnBothSides() {
        val chat = openChat()
        attach(chat, R.id.tv_location)
        val started = shadowOf(chat).nextStartedActivityForResult
        // The location picker runs as a real activity, so its own fields and button produce the
        // result.
        val picker = Host.start(started.intent)
        // The picker's fields are found by position: children 1 and 2 are latitude and longitude,
        // and child 3 submits.
        val fields = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (fields.getChildAt(1) as EditText).setText("48.8584")
        (fields.getChildAt(2) as EditText).setText("2.2945")
        fields.getChildAt(3).performClick()
        // The picker's own result code and intent are handed back to the chat that started it.
        shadowOf(chat).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        val got = received()
        assertEquals(listOf("48.8584", "2.2945"), listOf(got.getBody("latitude"), got.getBody("longitude")))
        // The row shows the two coordinates joined by ", ", exactly as they were typed.
        assertEquals("48.8584, 2.2945", rowOf<ChatAdapter.SenderLocationViewHolder>(chat).tvContent.text.toString())
        echo(got)
        assertEquals("48.8584, 2.2945", rowOf<ChatAdapter.RecieverLocationViewHolder>(chat).tvContent.text.toString())
    }

    @Test
    fun pickedContactIsSentWithOrWithoutPhotoAndOpensOrIsInsertedFromItsRow() {
        val chat = openChat()
        val photo = Uri.fromFile(file("ann.jpg", 50)).toString()
        // A contacts provider for the test answers every query with one row built from the
        // requested projection. Any column it does not know comes back null through the map
        // lookup.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
            override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
                MatrixCursor(projection).apply {
                    // The contact id comes from the first selection argument when there is one,
                    // otherwise from the uri's last segment, so both lookup styles return the same
                    // contact.
                    val id = args?.get(0) ?: uri.lastPathSegment
                    addRow(projection!!.map { mapOf(ContactsContract.Contacts._ID to id, ContactsContract.Contacts.DISPLAY_NAME to "Ann $id",
                        ContactsContract.Contacts.HAS_PHONE_NUMBER to 1, ContactsContract.CommonDataKinds.Phone.NUMBER to "+1 650-253-000$id",
                        ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI to photo.takeIf { id == "2" })[it] })
                }
        })
        // Contact 1 has no photo and contact 2 has one, so the upload path is covered both with
        // and without a file.
        val sent = (1..2).map { id ->
            attach(chat, R.id.tv_contacts)
            if (id == 1) grant(chat)
            pick(chat, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "$id"))
            // The test waits until the contact is stored before running services, so the upload
            // for this pick is already queued.
            message { it.contactDisplayName == "Ann $id" }
            Host.runStartedServices()
            val got = received()
            // For id 2, "+1 650-253-0002" is split into country code "+1" and the digits
            // "6502530002".
            assertEquals(listOf("Ann $id", "+1", "650253000$id"), listOf("contactDisplayName", "country_code", "mobile_no").map { got.getBody(it) })
            // A server file name appears only when a photo was uploaded, which is true for contact
            // 2 only.
            assertEquals(id == 2, got.getBody("server_file_name") != null)
            got
        }
        // `rowOf` takes the last sender contact row, contact 2, and tapping it opens that
        // contact's uri.
        rowOf<ChatAdapter.SenderContactViewHolder>(chat).itemView.performClick()
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "2"), shadowOf(Host.app).nextStartedActivity.data)
        echo(sent[0])
        rowOf<ChatAdapter.RecieverContactViewHolder>(chat).itemView.performClick()
        val insert = shadowOf(Host.app).nextStartedActivity
        // Tapping a received contact opens an insert intent. Its phone is the country code and
        // digits joined back together: "+16502530001".
        assertEquals(listOf("Ann 1", "+16502530001"), listOf(ContactsContract.Intents.Insert.NAME, ContactsContract.Intents.Insert.PHONE).map { insert.getStringExtra(it) })
    }

    @Test
    fun pendingGroupMediaAreDownloadedWhenTheGroupChatOpens() {
        // This test does not use `openChat`. It logs in its own user and sets `otherXmpp` itself,
        // so `tearDown` still disconnects it.
        val me = Users.signUp()
        Users.logIn(me)
        otherXmpp = Users.xmpp(other)
        // A nanoTime suffix keeps the group id unique across runs against the same server.
        val groupId = "trip${System.nanoTime()}"
        val room = MultiUserChatManager.getInstanceFor(otherXmpp).getMultiUserChat(JidCreate.entityBareFrom(XmppUtils.getGroupJid(groupId)))
        room.create(Resourcepart.from(other.id.toString())).makeInstant()
        val api = ApiService.create()
        api.createGroup(other.access_token!!, text(groupId), text("Trip"), text("[${me.id}]"), null).blockingFirst()
        val photo = file("view.jpg", 80)
        // The photo is uploaded as `other` before the app logs in, so the server file exists when
        // the group message names it.
        val upload = api.uploadFile(other.access_token!!, text(XmppUtils.getJid(other.id)), text(room.room.toString()),
            MultipartBody.Part.createFormData("getFile", photo.name, RequestBody.create(MediaType.parse("image/jpeg"), photo)), null).execute()
        val home = Host.startLoggedIn()
        Host.waitUntil { XmppChatService.connectionState == EnumUtils.ConnectionState.AUTHENTICATED }
        Host.runStartedServices()
        // The group message is sent only once the logged-in user has joined the room; otherwise it
        // would miss the message.
        Host.waitUntil { room.occupants.any { it.resourceOrEmpty.toString() == me.id.toString() } }
        // The message carries only metadata and the uploaded server file name. The receiver must
        // download the bytes itself.
        room.sendMessage(Message().apply {
            body = "Image"
            mapOf("content_type" to "${EnumUtils.ContentType.IMAGE.ordinal}", "timestamp" to "1", "server_file_name" to upload.body()!!.result.filename,
                "file_name" to photo.name, "mime_type" to "image/jpeg").forEach { (key, value) -> addBody(key, value) }
        })
        val stanzaId = message { it.contentType == EnumUtils.ContentType.IMAGE.ordinal }.stanzaId
        // Services started on receipt are discarded, so any download that follows must come from
        // opening the group chat.
        shadowOf(Host.app).clearStartedServices()
        val list = home.findViewById<RecyclerView>(R.id.rv_home)
        Host.waitUntil { list.childCount > 0 }
        list.getChildAt(0).performClick()
        assertEquals(groupId, (Host.next() as ChatActivity).intent.getStringExtra("group_id"))
        Host.runStartedServices()
        // The synced message's local file holds the 80 uploaded bytes.
        assertEquals(80L, File(message { it.stanzaId == stanzaId && it.isSynced }.filePath!!).length())
    }

    /** A fresh user logged in, at Home, who opens the chat with [other] through the user search. */
    private fun openChat(): ChatActivity {
        Users.logIn(Users.signUp())
        otherXmpp = Users.xmpp(other)
        // The listener is added before the app logs in, so no message sent by the app can arrive
        // before it exists.
        ChatManager.getInstanceFor(otherXmpp).addIncomingListener { _, message, _ -> inbox.add(message) }
        val home = Host.startLoggedIn()
        // The user search runs only after the chat service has authenticated.
        Host.waitUntil { XmppChatService.connectionState == EnumUtils.ConnectionState.AUTHENTICATED }
        home.findViewById<View>(R.id.iv_toolbar_search).performClick()
        home.findViewById<EditText>(R.id.searchTextView).setText(other.email)
        val users = home.findViewById<RecyclerView>(R.id.rv_users)
        Host.waitUntil { users.childCount > 0 }
        users.getChildAt(0).performClick()
        return Host.next() as ChatActivity
    }

    /** As on a device: app files lie under external storage, and FileProvider's roots are this process's. */
    private fun deviceStorage() {
        // `getExternalFilesDir(null)` is <root>/Android/data/<package>/files, so three parents
        // give the storage root. FileProvider's static `sCache` is then cleared so its path roots
        // are read again from this root.
        ShadowEnvironment.setExternalStorageDirectory(Host.app.getExternalFilesDir(null)!!.parentFile!!.parentFile!!.parentFile!!.toPath())
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun attach(chat: ChatActivity, item: Int) {
        chat.findViewById<View>(R.id.iv_attachment).performClick()
        // Each attachment choice is a view in the dialog that the attachment button just opened.
        ShadowDialog.getLatestDialog().findViewById<View>(item).performClick()
    }

    /** The user allows what the app asked for. */
    private fun grant(activity: Activity) {
        // The test grants exactly the permissions the activity last requested.
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(Host.app).grantPermissions(*request.requestedPermissions)
        // A zero-filled IntArray means every result is PERMISSION_GRANTED, since that constant is
        // 0.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size))
    }

    private fun pickerItem(chat: ChatActivity, item: Int) {
        // The image/video choice lives in the picker fragment found by its TAG, which must already
        // be showing.
        chat.supportFragmentManager.findFragmentByTag(ImageVideoPickerDialogFragment.TAG)!!.view!!
            .findViewById<View>(item).performClick()
    }

    /** The picker the app started (gallery, audio, document or contact) returns the uri. */
    private fun pick(chat: ChatActivity, uri: Uri) {
        val started = shadowOf(chat).nextStartedActivityForResult
        // Gallery, audio, document and contact pickers all return the chosen item as the result's
        // data uri.
        shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun text(value: String) = RequestBody.create(MediaType.parse("text/plain"), value)

    /**
     * Each byte is its index, wrapping after 127 to -128, so files of different sizes also differ
     * in content.
     */
    private fun file(name: String, size: Int) =
        File(Host.app.cacheDir, name).apply { writeBytes(ByteArray(size) { it.toByte() }) }

    /** The newest stored message that matches, once there is one. */
    private fun message(match: (MessageBean) -> Boolean): MessageBean {
        var found: MessageBean? = null
        Host.waitUntil {
            // The query repeats on every `waitUntil` pass until a match exists. It fails with
            // "timed out" after the 15-second default.
            found = Realm.getDefaultInstance().use { realm -> realm.where(MessageBean::class.java).findAll().lastOrNull(match) }
            found != null
        }
        return found!!
    }

    /** The next chat message the other side receives. */
    private fun received(): Message {
        var message: Message? = null
        // Each pass waits up to 10 ms for a message. Any message that is not of type chat is
        // dropped, and polling goes on.
        Host.waitUntil { message = inbox.poll(10, TimeUnit.MILLISECONDS); message?.type == Message.Type.chat }
        return message!!
    }

    /** The other side sends the same content back; returns its stanza id. */
    private fun echo(message: Message): String {
        // The reply is addressed to the logged-in user's jid, read from preferences.
        val reply = Message(JidCreate.entityBareFrom(XmppUtils.getJid(PreferenceUtils.getId(Host.app))), Message.Type.chat)
        // The "echo" prefix keeps the reply's stanza id distinct from the original's, since both
        // end up in the same Realm.
        reply.stanzaId = "echo" + message.stanzaId
        reply.body = message.body
        // Copying every extra body language carries over fields such as content_type and
        // server_file_name, so the app sees the same media.
        message.bodyLanguages.forEach { reply.addBody(it, message.getBody(it)) }
        otherXmpp.sendStanza(reply)
        return reply.stanzaId
    }

    private inline fun <reified T : RecyclerView.ViewHolder> rowOf(chat: ChatActivity): T {
        val list = chat.findViewById<RecyclerView>(R.id.rv_chat)
        var row: T? = null
        Host.waitUntil {
            // This takes the last attached row whose view holder is of type T, and waits until
            // such a row is bound.
            row = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.filterIsInstance<T>().lastOrNull()
            row != null
        }
        return row!!
    }
}
