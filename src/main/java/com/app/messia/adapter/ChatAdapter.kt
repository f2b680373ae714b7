/*
 * Feeds a live Realm list of messages into a RecyclerView. Each row's view type picks a layout and
 * a holder class, and the row is bound through ChatViewHolder.bind and its per-content overrides.
 * Holders call back into the adapter for shared work: the single MediaPlayer and the position it
 * plays, opening or downloading documents, the photo and video previews, and image loading.
 * Whenever localPath finds a message's file on disk, that file is used instead of the server's
 * uploads folder. onStop releases the player; it also runs when playback completes or another row
 * starts playing.
 */
package com.app.messia.adapter

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.provider.ContactsContract
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.app.messia.R
import com.app.messia.activity.PhotoPreviewActivity
import com.app.messia.activity.VideoPlayerActivity
import com.app.messia.model.bean.MessageBean
import com.app.messia.service.DownloadIntentService
import com.app.messia.util.DateUtils
import com.app.messia.util.EnumUtils
import com.app.messia.util.ImageUtils
import com.app.messia.util.ServerSettings
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults
import java.io.File

/**
 * Rows of one chat. The view type is the content type, plus RECIEVER for incoming messages, or INFO.
 * One audio message plays at a time, in the row.
 */
class ChatAdapter(val context: Context, messages: RealmResults<MessageBean>?, autoUpdate: Boolean) :
    RealmRecyclerViewAdapter<MessageBean, RecyclerView.ViewHolder>(messages, autoUpdate) {

    companion object {
        val TAG = ChatAdapter::class.simpleName
        /**
         * Offset added to the content type of incoming rows; any view type at or above it picks
         * the receiver layout.
         */
        const val RECIEVER = 100
        /**
         * View type of info rows: content type ordinals are never negative and incoming types
         * start at 100, so -1 never collides.
         */
        const val INFO = -1
        /**
         * Base of the server's uploads; a folder such as "audios/" plus the server file name is
         * appended to it.
         */
        private val UPLOADS = "https://${ServerSettings.HOST}/messia/public/uploads/uploadFile/"
    }

    /**
     * Only one player exists; playingPosition is the adapter position it belongs to, or -1 when
     * there is none.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var playingPosition = -1

    override fun getItemViewType(position: Int): Int {
        val message = getItem(position)!!
        // For example, an incoming message of content type 2 gets 102 and an outgoing one gets 2;
        // an info row gets -1 whatever its content, because that check comes first.
        return when {
            message.isInfoType -> INFO
            message.isIncoming(context) -> RECIEVER + message.contentType
            else -> message.contentType
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The layout follows only the direction of the message; the holder chosen below adds the
        // content-specific binding.
        val layout = when {
            viewType == INFO -> R.layout.item_chat_info
            viewType >= RECIEVER -> R.layout.item_chat_reciever
            else -> R.layout.item_chat_sender
        }
        val view = LayoutInflater.from(context).inflate(layout, parent, false)
        // A content type without a branch of its own falls to the catch-all text holders: anything
        // from RECIEVER up becomes a receiver text row, the rest a sender text row.
        return when (viewType) {
            INFO -> InfoViewHolder(view, this)
            EnumUtils.ContentType.IMAGE.ordinal -> SenderImageViewHolder(view, this)
            EnumUtils.ContentType.VIDEO.ordinal -> SenderVideoViewHolder(view, this)
            EnumUtils.ContentType.AUDIO.ordinal -> SenderAudioViewHolder(view, this)
            EnumUtils.ContentType.DOCUMENT.ordinal -> SenderDocumentViewHolder(view, this)
            EnumUtils.ContentType.LOCATION.ordinal -> SenderLocationViewHolder(view, this)
            EnumUtils.ContentType.CONTACT.ordinal -> SenderContactViewHolder(view, this)
            RECIEVER + EnumUtils.ContentType.IMAGE.ordinal -> RecieverImageViewHolder(view, this)
            RECIEVER + EnumUtils.ContentType.VIDEO.ordinal -> RecieverVideoViewHolder(view, this)
            RECIEVER + EnumUtils.ContentType.AUDIO.ordinal -> RecieverAudioViewHolder(view, this)
            RECIEVER + EnumUtils.ContentType.DOCUMENT.ordinal -> RecieverDocumentViewHolder(view, this)
            RECIEVER + EnumUtils.ContentType.LOCATION.ordinal -> RecieverLocationViewHolder(view, this)
            RECIEVER + EnumUtils.ContentType.CONTACT.ordinal -> RecieverContactViewHolder(view, this)
            in RECIEVER..Int.MAX_VALUE -> RecieverTextViewHolder(view, this)
            else -> SenderTextViewHolder(view, this)
        }
    }

    /**
     * Every holder created above extends ChatViewHolder, so the cast holds.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ChatViewHolder).bind(getItem(position)!!)
    }

    fun onStop() {
        mediaPlayer?.release()
        mediaPlayer = null
        // notifyItemChanged only schedules a rebind, so by the time the old row binds again,
        // playingPosition is -1 and the row shows play.
        if (playingPosition != -1) notifyItemChanged(playingPosition)
        playingPosition = -1
    }

    // A tap on the playing row pauses or resumes it; a tap on another row stops the first and plays this one.
    fun toggleMediaPlayer(position: Int, holder: AudioViewHolder, message: MessageBean) {
        val player = mediaPlayer
        // On the same row with a live player, the tap only pauses or resumes, and the button
        // follows the new state at once.
        if (player != null && position == playingPosition) {
            if (player.isPlaying) player.pause() else player.start()
            holder.showPlaying(player.isPlaying)
            return
        }
        // Otherwise the old player is released and its row refreshed before the new one takes over
        // this position.
        onStop()
        playingPosition = position
        mediaPlayer = MediaPlayer().apply {
            // Plays the file on disk if it still exists, else the audio at the uploads URL.
            setDataSource(localPath(message) ?: UPLOADS + "audios/" + message.serverFileName)
            // Preparing is asynchronous; the player starts only once it is ready, and the row then
            // rebinds to show pause.
            setOnPreparedListener {
                it.start()
                notifyItemChanged(position)
            }
            // At the end the player is released and the row goes back to showing play.
            setOnCompletionListener { onStop() }
            prepareAsync()
        }
    }

    /**
     * True only for the current row while sound is actually coming out; a paused player counts as
     * not playing.
     */
    fun isPlaying(position: Int) = position == playingPosition && mediaPlayer?.isPlaying == true

    // The sender's document opens through the picked content URI, a downloaded one through the FileProvider.
    fun viewDocument(message: MessageBean) {
        // Without a contentUri, message.filePath must be set; the provider authority is the
        // package name plus ".provider".
        val uri = if (message.contentUri != null) Uri.parse(message.contentUri)
        else FileProvider.getUriForFile(context, context.packageName + ".provider", File(message.filePath))
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, message.fileMimeType)
        // The flag lets the viewing app read a content URI that belongs to another app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }

    // Opens a downloaded document, else downloads it; the row then shows it as downloaded.
    fun downloadDocument(message: MessageBean) {
        if (localPath(message) != null) {
            viewDocument(message)
            return
        }
        // The service gets the message's stanza id, the document URL under "documents/", and the
        // server file name and content type.
        val intent = Intent(context.applicationContext, DownloadIntentService::class.java)
        intent.putExtra("stanza_id", message.stanzaId)
        intent.putExtra("file_url", UPLOADS + "documents/" + message.serverFileName)
        intent.putExtra("server_file_name", message.serverFileName)
        intent.putExtra("content_type", message.contentType)
        context.applicationContext.startService(intent)
    }

    fun viewPhotoPreviewActivity(view: View, message: MessageBean) {
        startPreview(Intent(view.context, PhotoPreviewActivity::class.java), message, "images/original/")
    }

    fun viewVideoPreviewActivity(view: View, message: MessageBean) {
        startPreview(Intent(view.context, VideoPlayerActivity::class.java), message, "videos/")
    }

    // Both activities take file_url only when file_path comes back null, so file_path is put even when null.
    private fun startPreview(intent: Intent, message: MessageBean, folder: String) {
        val path = localPath(message)
        intent.putExtra("file_path", path)
        if (path == null) intent.putExtra("file_url", UPLOADS + folder + message.serverFileName)
        context.startActivity(intent)
    }

    /**
     * A path that no longer exists on disk counts as none, so callers fall back to the server
     * copy.
     */
    private fun localPath(message: MessageBean): String? = message.filePath?.takeIf { File(it).exists() }

    private fun setImage(view: ImageView, source: String?) {
        // Made visible here because bind hides the image on every rebind; the grey image icon
        // shows while loading and on error.
        view.visibility = View.VISIBLE
        ImageUtils.setImage(imageView = view, scaleImage = true, isRoundedCorner = true, imageUrl = source,
            placeHolderImage = R.drawable.ic_image_grey_24dp, errorImage = R.drawable.ic_image_grey_24dp)
    }

    /** Binds what every row shows: the content, time, state ticks and, in groups, the sender's name. */
    open class ChatViewHolder(itemView: View, val adapter: ChatAdapter) : RecyclerView.ViewHolder(itemView) {
        /**
         * iv_media and tv_action exist only in some layouts, hence nullable; showImage and
         * showAction may be used only by rows whose layout has them.
         */
        val ivMedia: ImageView? = itemView.findViewById(R.id.iv_media)
        val tvAction: TextView? = itemView.findViewById(R.id.tv_action)
        val tvContent: TextView = itemView.findViewById(R.id.tv_content)

        open fun bind(message: MessageBean) {
            val context = adapter.context
            tvContent.text = message.getFormattedContent(context)
            // Recycled holders may still carry a previous row's image or button, so both start
            // hidden and subclasses show them again.
            ivMedia?.visibility = View.GONE
            tvAction?.visibility = View.GONE
            itemView.findViewById<TextView>(R.id.tv_time)?.text = DateUtils.getFormattedTime(context, message.timestamp)
            itemView.findViewById<TextView>(R.id.tv_state)?.let {
                // PENDING shows an ellipsis, SEND one tick, and any other state two ticks; the
                // ticks turn blue once the message is seen.
                it.text = when (message.messageState) {
                    EnumUtils.MessageState.PENDING.ordinal -> "\u2026"
                    EnumUtils.MessageState.SEND.ordinal -> "\u2713"
                    else -> "\u2713\u2713"
                }
                it.setTextColor(ContextCompat.getColor(context,
                    if (message.isSeen) R.color.text_color_blue else R.color.text_black))
            }
            itemView.findViewById<TextView>(R.id.tv_sender_name)?.let {
                val name = message.fromUser?.fullName
                // Only group chats name the sender, and only when the user's full name is known.
                it.visibility = if (message.chatType == EnumUtils.ChatType.GROUP && name != null) View.VISIBLE else View.GONE
                it.text = name
            }
        }

        fun showImage(source: String?) = adapter.setImage(ivMedia!!, source)

        fun showAction(text: Int) {
            tvAction!!.visibility = View.VISIBLE
            tvAction.setText(text)
        }
    }

    /**
     * Info and text rows need only the common binding.
     */
    class InfoViewHolder(itemView: View, adapter: ChatAdapter) : ChatViewHolder(itemView, adapter)

    class SenderTextViewHolder(itemView: View, adapter: ChatAdapter) : ChatViewHolder(itemView, adapter)

    class RecieverTextViewHolder(itemView: View, adapter: ChatAdapter) : ChatViewHolder(itemView, adapter)

    class SenderImageViewHolder(itemView: View, adapter: ChatAdapter) : ChatViewHolder(itemView, adapter) {
        override fun bind(message: MessageBean) {
            super.bind(message)
            // An outgoing image shows its stored file path as it is.
            showImage(message.filePath)
            ivMedia!!.setOnClickListener(SenderImageClickListener(message, this))
        }
    }

    class RecieverImageViewHolder(itemView: View, adapter: ChatAdapter) : ChatViewHolder(itemView, adapter) {
        override fun bind(message: MessageBean) {
            super.bind(message)
            // A stored file path is used without localPath's existence check; without one, the
            // original on the server is shown.
            showImage(message.filePath ?: UPLOADS + "images/original/" + message.serverFileName)
            ivMedia!!.setOnClickListener(RecieverImageClickListener(message, this))
        }
    }

    class SenderVideoViewHolder(itemView: View, adapter: ChatAdapter) : ChatViewHolder(itemView, adapter) {
        override fun bind(message: MessageBean) {
            super.bind(message)
            // An outgoing video shows its local thumbnail file.
            showImage(message.videoThumbFilePath)
            showAction(R.string.chat_play)
            // A single listener serves both the thumbnail and the play label.
            val listener = SenderVideoClickListener(message, this)
            ivMedia!!.setOnClickListener(listener)
            tvAction!!.setOnClickListener(listener)
        }
    }

    class RecieverVideoViewHolder(itemView: View, adapter: ChatAdapter) : ChatViewHolder(itemView, adapter) {
        override fun bind(message: MessageBean) {
            super.bind(message)
            // With no thumbnail name on the server, the source passed on is null.
            showImage(message.videoThumbServerFileName?.let { UPLOADS + "images/original/" + it })
            showAction(R.string.chat_play)
            val listener = RecieverVideoClickListener(message, this)
            ivMedia!!.setOnClickListener(listener)
            tvAction!!.setOnClickListener(listener)
        }
    }

    /** Both audio rows: a play/pause button that follows the adapter's player. */
    abstract class AudioViewHolder(itemView: View, adapter: ChatAdapter) : ChatViewHolder(itemView, adapter) {
        override fun bind(message: MessageBean) {
            super.bind(message)
            // Audio rows show the file name, or the message content when there is no file name.
            tvContent.text = message.fileName ?: message.content
            // Asking the adapter keeps pause on the playing row when it rebinds after scrolling.
            showPlaying(adapter.isPlaying(adapterPosition))
        }

        fun showPlaying(playing: Boolean) = showAction(if (playing) R.string.chat_pause else R.string.chat_play)
    }

    class SenderAudioViewHolder(itemView: View, adapter: ChatAdapter) : AudioViewHolder(itemView, adapter) {
        override fun bind(message: MessageBean) {
            super.bind(message)
            // The position is taken at bind time and handed to the listener along with the message
            // and holder.
            tvAction!!.setOnClickListener(SenderAudioClickListener(message, this, adapterPosition))
        }
    }

    class RecieverAudioViewHolder(itemView: View, adapter: ChatAdapter) : AudioViewHolder(itemView, adapter) {
        override fun bind(message: MessageBean) {
            super.bind(message)
            tvAction!!.setOnClickListener(RecieverAudioClickListener(message, this, adapterPosition))
        }
    }

    class SenderDocumentViewHolder(itemView: View, adapter: ChatAdapter) : ChatViewHolder(itemView, adapter) {
        override fun bind(message: MessageBean) {
            super.bind(message)
            tvContent.text = message.fileName ?: message.content
            // The sender's document is already on the phone, so its button always reads open.
            showAction(R.string.chat_open)
            tvAction!!.setOnClickListener(SenderDocumentClickListener(message, this))
        }
    }

    class RecieverDocumentViewHolder(itemView: View, adapter: ChatAdapter) : ChatViewHolder(itemView, adapter) {
        override fun bind(message: MessageBean) {
            super.bind(message)
            tvContent.text = message.fileName ?: message.content
            // The button reads open when the downloaded file is on disk, else download.
            showAction(if (adapter.localPath(message) != null) R.string.chat_open else R.string.chat_download)
            tvAction!!.setOnClickListener(RecieverDocumentClickListener(message, this))
        }
    }

    /** A location row shows its coordinates, cleared when the row is recycled (ChatRecyclerListener). */
    abstract class LocationViewHolder(itemView: View, adapter: ChatAdapter) : ChatViewHolder(itemView, adapter) {
        override fun bind(message: MessageBean) {
            super.bind(message)
            // Coordinates print as latitude, comma, longitude, e.g. "12.5, 77.6".
            tvContent.text = "${message.latitude}, ${message.longitude}"
        }

        fun clearView() {
            tvContent.text = null
        }
    }

    class SenderLocationViewHolder(itemView: View, adapter: ChatAdapter) : LocationViewHolder(itemView, adapter)

    class RecieverLocationViewHolder(itemView: View, adapter: ChatAdapter) : LocationViewHolder(itemView, adapter)

    class SenderContactViewHolder(itemView: View, adapter: ChatAdapter) : ChatViewHolder(itemView, adapter) {
        override fun bind(message: MessageBean) {
            super.bind(message)
            tvContent.text = contactText(message)
            // Only a contact with a picture file shows an image.
            if (message.filePath != null) showImage(message.filePath)
            itemView.setOnClickListener(SenderContactClickListener(message, this))
        }

        fun viewContact(uri: Uri) {
            adapter.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    class RecieverContactViewHolder(itemView: View, adapter: ChatAdapter) : ChatViewHolder(itemView, adapter) {
        override fun bind(message: MessageBean) {
            super.bind(message)
            tvContent.text = contactText(message)
            // A received contact shows an image only when the server holds one; a stored path
            // still takes precedence over the URL.
            if (message.serverFileName != null) showImage(message.filePath ?: UPLOADS + "images/original/" + message.serverFileName)
            itemView.setOnClickListener(RecieverContactClickListener(message, this))
        }

        // The phone's contacts app takes the name and number to save.
        fun insertContact(messageBean: MessageBean) {
            // The contacts app gets a raw-contact insert prefilled with the display name and the
            // joined number.
            val intent = Intent(ContactsContract.Intents.Insert.ACTION)
            intent.type = ContactsContract.RawContacts.CONTENT_TYPE
            intent.putExtra(ContactsContract.Intents.Insert.NAME, messageBean.contactDisplayName)
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, contactNumber(messageBean))
            adapter.context.startActivity(intent)
        }
    }
}

/**
 * A missing part counts as empty: code "44" with mobile "5550100" gives "445550100", and with both
 * missing the result is an empty string.
 */
private fun contactNumber(message: MessageBean) = (message.contactCountryCode ?: "") + (message.contactMobile ?: "")

/**
 * The name goes on the first line and the number on the second; with neither, only the line break
 * is left.
 */
private fun contactText(message: MessageBean) = "${message.contactDisplayName ?: ""}\n${contactNumber(message)}"
