/*
 * Runs a single voice-call screen: it either places an outgoing call to the user id in the launch
 * intent or handles an incoming CallInvite carried as a parcelable extra. handleCallIntent is the
 * hub; it loads the caller from Realm, refreshes the views, then with microphone permission either
 * calls Voice.call or reacts to the invite, and new intents and local broadcasts re-enter it after
 * replacing the activity's intent. The call state lives in activeCall, while the invite is re-read
 * from the current intent on every access. updateUi maps invite state, then call state, onto the
 * views and the call button's drawable and tag, and the Call.Listener callbacks re-run it. For a
 * pending invite the call button becomes a horizontal slider whose edges reject or answer;
 * otherwise a tap ends the call. Audio focus and audio mode are taken when the call connects and
 * restored when it fails or disconnects.
 */
package com.app.messia.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.SystemClock
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.AppCompatImageView
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.RelativeLayout
import com.app.messia.R
import com.app.messia.SoundPoolManager
import com.app.messia.custom_view.CustomTextView
import com.app.messia.custom_view.CustomTextViewBold
import com.app.messia.model.bean.UserBean
import com.app.messia.util.BundleUtils
import com.app.messia.util.EnumUtils
import com.app.messia.util.ImageUtils
import com.app.messia.util.PermissionUtils
import com.app.messia.util.PreferenceUtils
import com.app.messia.util.ServerSettings
import com.app.messia.util.SnackbarUtils
import com.app.messia.util.database.DatabaseReadUtils
import com.app.messia.util.toPx
import com.app.messia.util.identity
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.CallState
import com.twilio.voice.LogLevel
import com.twilio.voice.LogModule
import com.twilio.voice.Voice
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.RealmChangeListener
import io.realm.RealmObject
import java.util.HashMap

/**
 * Acts as its own touch listener for the call button and as the Call.Listener passed to Voice.call
 * and CallInvite.accept, so every call event lands back in this activity.
 */
class MessiaCallActivity : BaseTwillioActivity(), View.OnTouchListener, Call.Listener {

    private var userId: Int = -1
    /**
     * Offset between the button's x and the finger's raw x, taken on ACTION_DOWN so the button
     * keeps the same grab point while it is dragged.
     */
    private var dX = 0f
    private lateinit var notificationManager: NotificationManager
    /**
     * Audio mode read just before setAudioFocus(true) switches to communication mode, and written
     * back by setAudioFocus(false).
     */
    private var savedAudioMode: Int = AudioManager.MODE_INVALID
    /**
     * Pairs registration in onResume with unregistration in onPause, so the local receiver is
     * registered at most once at a time.
     */
    private var isReceiverRegistered: Boolean = false
    private lateinit var soundPoolManager: SoundPoolManager
    private var audioManager: AudioManager? = null
    /**
     * Call from Voice.call or from accepting the invite; disconnect() sets it to null, and a null
     * value makes the next disconnect() just close the screen.
     */
    private var activeCall: Call? = null
    /**
     * Set only on Android O and above, so that setAudioFocus(false) can abandon the same request
     * object it asked with.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    private var activeCallInvite: CallInvite? = null
    private var activeCallNotificationId: Int = 0
    private var userBean: UserBean? = null

    /**
     * Becomes ANSWERING or REJECTING once the slider reaches an edge; while it is not NONE,
     * onTouch only resets the slider, so one swipe triggers at most one action.
     */
    private var callAction = EnumUtils.CallAction.NONE

    /**
     * Target or caller id from the intent, -1 when absent; it drives both the Realm lookup and the
     * outgoing call's "to" value.
     */
    private val intentUserId: Int
        get() = BundleUtils.getIntentExtra(intent, "user_id", -1)

    /**
     * Read from the current intent on every access, so setIntent in onNewIntent or the broadcast
     * receiver changes which invite the whole screen acts on; a missing extra or one of another
     * type counts as no invite, which sends handleCallIntent down the outgoing path.
     */
    private val activeCallInviteEx: CallInvite?
        get() {
            val parcelableExtra = intent.getParcelableExtra<Parcelable>("INCOMING_CALL_INVITE")
            return if (parcelableExtra is CallInvite) {
                parcelableExtra
            } else null

        }

    /**
     * Id of the notification shown for the incoming call, cancelled once the invite is answered or
     * rejected; 0 when the extra is missing.
     */
    private val activeCallNotificationIdEx: Int
        get() = intent.getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0)

    /**
     * The layout must be set before init, because init ends in handleCallIntent, whose updateUi
     * and caller-detail code look up views.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messia_call)
        init()
        initControl()
    }

    override fun onNewIntent(intent: Intent?) {
        Log.d(TAG, "onNewIntent()")
        super.onNewIntent(intent)
        // Intents without an action are ignored; otherwise the intent is replaced before
        // handleCallIntent so that the getters read the new extras.
        if (intent != null && intent.action != null) {
            setIntent(intent)
            handleCallIntent()
        }
    }

    /**
     * Window flags let the screen show over the lock screen, wake the display and stay on.
     * handleCallIntent comes last because the incoming path uses soundPoolManager and the audio
     * setup done here.
     */
    private fun init() {
        Voice.setLogLevel(LogLevel.ALL)
        Voice.setModuleLogLevel(LogModule.PJSIP, LogLevel.ALL)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        soundPoolManager = SoundPoolManager.getInstance(this)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager?.isSpeakerphoneOn = false
        // Hardware volume keys adjust the voice-call stream while this screen is in front.
        volumeControlStream = AudioManager.STREAM_VOICE_CALL
        handleCallIntent()
    }

    /**
     * The order matters: caller details and UI first, so the screen is filled even when permission
     * is missing; the call is only started or ringing when RECORD_AUDIO is already granted.
     */
    private fun handleCallIntent() {
        Log.i(TAG, "handleCallIntent()")
        Log.d(TAG, "intent.action: " + intent.action)
        setUpCallerDetails()
        updateUi()
        if (PermissionUtils.checkPermissionForMicrophone(this)) {
            if (activeCallInviteEx == null) {
                makeOutgoingCall()
            } else {
                handleIncomingCallIntent()
            }
        } else {
            // No call starts here; onRequestPermissionsResult places the outgoing call on grant,
            // but it does not re-handle an incoming invite.
            requestPermissionForMicrophone()
        }
    }

    /**
     * Looks up the user for the intent's id; when found it renders once and adds a Realm listener
     * that re-renders on each change. onDestroy removes the listeners.
     */
    private fun setUpCallerDetails() {
        userBean = DatabaseReadUtils.getUserBean(this, realmInstance, intentUserId, false)
        val bean = userBean
        if (bean != null) {
            updateCallerDetails(bean)
            RealmObject.addChangeListener<UserBean>(bean, RealmChangeListener<UserBean> { userBean -> updateCallerDetails(userBean) })
        }
    }

    private fun updateCallerDetails(userBean: UserBean) {
        val ivUserImage = findViewById<ImageView>(R.id.iv_user_image)
        // Profile photo URL is the medium-size upload folder on ServerSettings.HOST followed by
        // the bean's profile_image value.
        val imageUrl = "http://${ServerSettings.HOST}/messia/public/uploads/profilePhoto/medium/" + userBean.profile_image
        ImageUtils.setImage(ivUserImage, true, false, false, true, 0, imageUrl, R.drawable.ic_placeholder_circular, R.drawable.ic_placeholder_circular)
        val tvName = findViewById<CustomTextViewBold>(R.id.tv_name)
        tvName.text = userBean.fullName
    }

    private fun initControl() {
        // The button gets both a touch and a click listener; onTouch hands ACTION_UP to
        // performClick only when no invite is pending, which is how the click listener runs.
        findViewById<AppCompatImageView>(R.id.iv_call_btn).setOnTouchListener(this)
        findViewById<AppCompatImageView>(R.id.iv_call_btn).setOnClickListener {
            Log.d(TAG, "iv_call_btn :: onCLickListner()")
            Log.d(TAG, "iv_call_btn.tag: " + findViewById<AppCompatImageView>(R.id.iv_call_btn).tag)
            // The tag holds the drawable id that updateUi last set. End-call and a still-unset tag
            // end the call, while the pick-call and REJECTED drawables make a tap do nothing.
            if (findViewById<AppCompatImageView>(R.id.iv_call_btn).tag == R.drawable.ic_end_call || findViewById<AppCompatImageView>(R.id.iv_call_btn).tag == null) {
                disconnect()
            }
        }
        findViewById<AppCompatImageView>(R.id.iv_mic).setOnClickListener { mute() }
        findViewById<AppCompatImageView>(R.id.iv_speaker).setOnClickListener { toggleSpeaker() }
    }

    /**
     * Without a call the screen simply finishes. With a call it plays the disconnect sound and
     * hangs up, and the screen then closes in onDisconnected; a second press in between finds null
     * and finishes at once.
     */
    private fun disconnect() {
        Log.d(TAG, "disconnect()")
        if (activeCall == null) {
            finish()
        } else {
            soundPoolManager.playDisconnect()
            activeCall?.disconnect()
            activeCall = null
        }
    }

    /**
     * The new mute flag is the inverse of the call's own isMuted, so the icon follows the SDK's
     * state; nothing happens without a call.
     */
    private fun mute() {
        if (activeCall != null) {
            val mute = !activeCall!!.isMuted
            activeCall!!.mute(mute)
            if (mute) {
                findViewById<AppCompatImageView>(R.id.iv_mic).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mic_off_black_24dp))
            } else {
                findViewById<AppCompatImageView>(R.id.iv_mic).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mic_black_24dp))
            }
        }
    }

    /**
     * Flips speakerphone from the manager's current state and shows the icon for the new state;
     * init turns it off at start.
     */
    private fun toggleSpeaker() {
        if (audioManager != null) {
            if (audioManager!!.isSpeakerphoneOn) {
                audioManager!!.isSpeakerphoneOn = false
                findViewById<AppCompatImageView>(R.id.iv_speaker).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_speaker_off_accent_24dp))
            } else {
                audioManager!!.isSpeakerphoneOn = true
                findViewById<AppCompatImageView>(R.id.iv_speaker).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_speaker_phone_accent_24dp))
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // The slider only applies while the invite in the intent is still PENDING; in every other
        // case touches fall through to the click path below.
        if (activeCallInviteEx?.getState() == CallInvite.State.PENDING) {
            if (callAction == EnumUtils.CallAction.NONE) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Example: button at x=40 and finger at rawX=100 give dX=-60; moving the
                        // finger to rawX=250 then places the button at x=190.
                        dX = view.x - event.rawX
                        findViewById<AppCompatImageView>(R.id.iv_reject_call).visibility = View.VISIBLE
                        findViewById<AppCompatImageView>(R.id.iv_accept_call).visibility = View.VISIBLE
                        findViewById<AppCompatImageView>(R.id.iv_mic).visibility = View.GONE
                        findViewById<AppCompatImageView>(R.id.iv_speaker).visibility = View.GONE
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Movement follows the finger unless the button is past the left margin
                        // and past the right margin at the same time. Example: if 16.toPx is 48,
                        // the screen 1080 wide and the button 200 wide, it rejects once x drops
                        // below 48 and answers once x exceeds 832.
                        if (view.x > 16.toPx || view.x + view.width < resources.displayMetrics.widthPixels - 16.toPx) {
                            findViewById<AppCompatImageView>(R.id.iv_call_btn).animate().x(event.rawX + dX).setDuration(0).start()
                        }
                        // Dragging to the left edge rejects the call, to the right edge answers it
                        if (view.x < 16.toPx) {
                            resetTranslation()
                            rejectCall()
                        } else if (view.x + view.width > resources.displayMetrics.widthPixels - 16.toPx) {
                            resetTranslation()
                            if (callAction == EnumUtils.CallAction.NONE) {
                                answerCall()
                            }
                        }
                    }
                    // Lifting the finger before either edge snaps the button back and hides the
                    // accept and reject hints.
                    MotionEvent.ACTION_UP -> resetTranslation()
                    else -> {
                    }
                }

            } else {
                // After an action is chosen, further touches only keep the button at its home
                // spot.
                resetTranslation()
            }
        } else {
            when (event.action) {
                // The click result is returned on ACTION_UP; all other events are consumed by the
                // return true below.
                MotionEvent.ACTION_UP -> return view.performClick()
                else -> {
                }
            }
        }
        return true
    }

    /**
     * animate().x to the view's layout left undoes the drag offset immediately (duration 0), and
     * the mic and speaker controls come back.
     */
    private fun resetTranslation() {
        findViewById<AppCompatImageView>(R.id.iv_reject_call).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.iv_accept_call).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.iv_mic).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.iv_speaker).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.iv_call_btn).animate().x(findViewById<AppCompatImageView>(R.id.iv_call_btn).left.toFloat()).setDuration(0).start()
    }

    /**
     * callAction is set first so later touch events stop triggering; updateUi still sees a PENDING
     * invite here, so the status text is then overwritten with the answering message.
     */
    private fun answerCall() {
        Log.i(TAG, "answerCall()")
        callAction = EnumUtils.CallAction.ANSWERING
        updateUi()
        findViewById<CustomTextView>(R.id.tv_status).visibility = View.VISIBLE
        findViewById<CustomTextView>(R.id.tv_status).text = getString(R.string.answer_call)
        if (PermissionUtils.checkPermissionForMicrophone(this)) {
            // accept runs on the io scheduler and reports to this activity as its Call.Listener.
            // The accepted call is kept, so ending the screen before it connects disconnects it.
            // The notification id comes from the intent extra and defaults to 0.
            Single.fromCallable<Any> {
                soundPoolManager.stopRinging()
                activeCall = activeCallInviteEx?.accept(this@MessiaCallActivity, this@MessiaCallActivity)
                notificationManager.cancel(activeCallNotificationIdEx)
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe()

        } else {
            requestPermissionForMicrophone()
        }
    }

    /**
     * Runs without the microphone check that answerCall has; ringing stops, the invite is rejected
     * and its notification is cancelled on the io scheduler, and the screen finishes on the main
     * thread afterwards.
     */
    private fun rejectCall() {
        Log.i(TAG, "rejectCall()")
        callAction = EnumUtils.CallAction.REJECTING
        updateUi()
        findViewById<CustomTextView>(R.id.tv_status).visibility = View.VISIBLE
        findViewById<CustomTextView>(R.id.tv_status).text = getString(R.string.rejecting_call)
        Single.fromCallable<Any> {
            soundPoolManager.stopRinging()
            activeCallInviteEx?.reject(this@MessiaCallActivity)
            notificationManager.cancel(activeCallNotificationIdEx)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { _ -> finish() }

    }

    /**
     * Places the call with the access token stored in preferences and a single "to" parameter
     * derived from the intent's user id; this activity is the listener, and updateUi then shows
     * the call's initial state.
     */
    private fun makeOutgoingCall() {
        Log.i(TAG, "makeOutgoingCall()")
        val connectOptionsParams = HashMap<String, String>()
        connectOptionsParams["to"] = intentUserId.identity()
        activeCall = Voice.call(this, PreferenceUtils.getTwillioAccessToken(this), connectOptionsParams, this)
        updateUi()
    }

    /**
     * Invite state is applied first and call state second, so when both match the call state
     * decides. Example: an ACCEPTED invite with a CONNECTED call ends with the status hidden and
     * the chronometer running. States with no branch leave the views as they were.
     */
    private fun updateUi() {
        Log.d(TAG, "activeCallInvite?.state: " + activeCallInviteEx?.getState())
        Log.d(TAG, "activeCall?.state: " + activeCall?.getState())
        when (activeCallInviteEx?.getState()) {
            CallInvite.State.PENDING -> {
                findViewById<CustomTextView>(R.id.tv_status).visibility = View.VISIBLE
                findViewById<CustomTextView>(R.id.tv_status).text = getString(R.string.incoming_call)
                findViewById<Chronometer>(R.id.chronometer).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.iv_reject_call).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.iv_accept_call).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.iv_mic).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.iv_speaker).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.iv_call_btn).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pick_call))
                // The click listener reads this tag to decide whether a tap ends the call.
                findViewById<AppCompatImageView>(R.id.iv_call_btn).tag = R.drawable.ic_pick_call
            }
            CallInvite.State.ACCEPTED -> {
                findViewById<CustomTextView>(R.id.tv_status).visibility = View.VISIBLE
                findViewById<CustomTextView>(R.id.tv_status).text = getString(R.string.connecting)
                findViewById<Chronometer>(R.id.chronometer).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.iv_reject_call).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.iv_accept_call).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.iv_mic).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.iv_speaker).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.iv_call_btn).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_end_call))
                findViewById<AppCompatImageView>(R.id.iv_call_btn).tag = R.drawable.ic_end_call
            }
            // A rejected invite gets a different end-call drawable, whose tag the click listener
            // does not treat as a hang-up.
            CallInvite.State.REJECTED -> {
                findViewById<CustomTextView>(R.id.tv_status).visibility = View.VISIBLE
                findViewById<CustomTextView>(R.id.tv_status).text = getString(R.string.disconnecting)
                findViewById<Chronometer>(R.id.chronometer).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.iv_reject_call).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.iv_accept_call).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.iv_mic).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.iv_speaker).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.iv_call_btn).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_call_end_white_24dp))
                findViewById<AppCompatImageView>(R.id.iv_call_btn).tag = R.drawable.ic_call_end_white_24dp
            }
            else -> {
            }
        }

        when (activeCall?.getState()) {
            CallState.CONNECTING -> {
                findViewById<CustomTextView>(R.id.tv_status).visibility = View.VISIBLE
                findViewById<CustomTextView>(R.id.tv_status).text = getString(R.string.connecting)
                findViewById<Chronometer>(R.id.chronometer).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.iv_reject_call).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.iv_accept_call).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.iv_mic).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.iv_speaker).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.iv_call_btn).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_end_call))
                findViewById<AppCompatImageView>(R.id.iv_call_btn).tag = R.drawable.ic_end_call
            }
            CallState.CONNECTED -> {
                findViewById<CustomTextView>(R.id.tv_status).visibility = View.GONE
                findViewById<CustomTextView>(R.id.tv_status).text = getString(R.string.connected)
                findViewById<Chronometer>(R.id.chronometer).visibility = View.VISIBLE
                // Base is reset to now each time updateUi sees CONNECTED, so any refresh during
                // the call restarts the timer from zero.
                findViewById<Chronometer>(R.id.chronometer).base = SystemClock.elapsedRealtime()
                findViewById<Chronometer>(R.id.chronometer).start()
                findViewById<AppCompatImageView>(R.id.iv_reject_call).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.iv_accept_call).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.iv_mic).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.iv_speaker).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.iv_call_btn).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_end_call))
                findViewById<AppCompatImageView>(R.id.iv_call_btn).tag = R.drawable.ic_end_call
            }
            CallState.DISCONNECTED -> {
                findViewById<CustomTextView>(R.id.tv_status).visibility = View.VISIBLE
                findViewById<CustomTextView>(R.id.tv_status).text = getString(R.string.disconnected)
                findViewById<Chronometer>(R.id.chronometer).visibility = View.GONE
                // Stopping the chronometer freezes the shown time; onDisconnected finishes the
                // screen right after this refresh.
                findViewById<Chronometer>(R.id.chronometer).stop()
                findViewById<AppCompatImageView>(R.id.iv_reject_call).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.iv_accept_call).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.iv_mic).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.iv_speaker).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.iv_call_btn).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_end_call))
                findViewById<AppCompatImageView>(R.id.iv_call_btn).tag = R.drawable.ic_end_call
            }
            else -> {
            }
        }
    }

    /**
     * When the system says a rationale should be shown, only a snackbar appears and no request is
     * made; otherwise the permission dialog opens with RC_PERM_MICROPHONE.
     */
    private fun requestPermissionForMicrophone() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            SnackbarUtils.show(findViewById<RelativeLayout>(R.id.rl_root), getString(R.string.error_microphone_perm_needed_allow_in_app_setting))
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), RC_PERM_MICROPHONE)
        }
    }

    /**
     * After the base class's handling, places an outgoing call when the intent carries no invite.
     */
    override fun onRegistered(accessToken: String, fcmToken: String) {
        super.onRegistered(accessToken, fcmToken)
        if (activeCallInviteEx == null) {
            makeOutgoingCall()
        }
    }

    /*
    * Call Listener
    * */
    override fun onConnectFailure(call: Call?, callException: CallException) {
        Log.e(TAG, "onConnectFailure(): " + callException.message)
        Log.e(TAG, "onConnectFailure(): " + callException.errorCode)
        // Audio is restored even though no focus was taken for a call that never connected.
        setAudioFocus(false)
        updateUi()

        // For these two error codes the stored token is cleared, its registered flag reset and a
        // new token requested; onRegistered then places the outgoing call again when no invite is
        // present.
        if (callException.errorCode == 20101 || callException.errorCode == 20104) {
            PreferenceUtils.setTwillioAccessToken(this, "")
            PreferenceUtils.setTwillioAccessTokenRegistered(this, false)
            retrieveTwillioAccessToken()
        }
    }

    /**
     * Focus and communication mode are taken only once media is connected, not while ringing or
     * connecting.
     */
    override fun onConnected(call: Call) {
        Log.i(TAG, "onConnected()")
        setAudioFocus(true)
        // For incoming calls activeCall is already the Call returned by accept; this is the same call.
        activeCall = call
        updateUi()
    }

    /**
     * The screen closes on every disconnect, whether the local user hung up or the other side did;
     * the exception is only logged and may be null.
     */
    override fun onDisconnected(call: Call?, callException: CallException?) {
        Log.e(TAG, "onDisconnected(): " + callException?.message)
        setAudioFocus(false)
        updateUi()
        finish()
    }

    @SuppressLint("NewApi")
    private fun setAudioFocus(setFocus: Boolean) {
        if (audioManager != null) {
            if (setFocus) {
                savedAudioMode = audioManager!!.mode
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val playbackAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                    // Transient gain with voice-communication and speech attributes; the focus
                    // change listener is empty, so focus losses during the call are not acted on.
                    val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(playbackAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(AudioManager.OnAudioFocusChangeListener { }).build()
                    audioFocusRequest = focusRequest
                    audioManager!!.requestAudioFocus(focusRequest)
                } else {
                    // Below Android O focus is requested with the stream-based API, with no
                    // listener.
                    audioManager!!.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                }
                // Switch to communication mode while the call holds audio focus
                audioManager!!.mode = AudioManager.MODE_IN_COMMUNICATION
            } else {
                audioManager!!.mode = savedAudioMode
                // Focus taken with a request object (Android O on) is released with that object.
                val focusRequest = audioFocusRequest
                if (focusRequest != null) audioManager!!.abandonAudioFocusRequest(focusRequest) else audioManager!!.abandonAudioFocus(null)
            }
        }
    }

    /**
     * A pending invite starts ringing. A cancelled one stops it and finishes the screen only when
     * no call exists, since a null activeCall makes getState null. Other states change nothing
     * here.
     */
    private fun handleIncomingCallIntent() {
        Log.i(TAG, "handleIncomingCallIntent()")
        when (activeCallInviteEx?.getState()) {
            CallInvite.State.PENDING -> soundPoolManager.playRinging()
            CallInvite.State.CANCELED -> {
                soundPoolManager.stopRinging()
                if (activeCall?.getState() == null) {
                    finish()
                }
            }
            else -> {
            }
        }

    }


    /**
     * Only a result holding exactly one granted permission counts as success, and it only starts
     * an outgoing call; denial shows a snackbar on the content view.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == RC_PERM_MICROPHONE) {
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (activeCallInviteEx == null) {
                    makeOutgoingCall()
                }
            } else {
                SnackbarUtils.show(findViewById<View>(android.R.id.content), R.string.error_perm_required_for_make_recieve_calls)
            }
        }
    }

    /**
     * Receives incoming-call broadcasts while the screen is resumed and treats them like
     * onNewIntent: the intent is replaced so the getters see the new invite, then handled again.
     */
    private val localBroadcastReciever = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            if (intent == null || intent.action == null) {
                return
            }
            setIntent(intent)
            handleCallIntent()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isReceiverRegistered) {
            // Only broadcasts with this action reach the receiver above.
            LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReciever, IntentFilter("com.app.messia.ACTION_FCM_INCOMING_CALL"))
            isReceiverRegistered = true
        }

    }

    override fun onPause() {
        super.onPause()
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReciever)
            isReceiverRegistered = false
        }
    }

    /**
     * Back does not close the screen directly during a call; it hangs up, and onDisconnected then
     * finishes.
     */
    override fun onBackPressed() {
        disconnect()
    }

    /**
     * Releases the sound pool and the caller's Realm listeners before the base class tears down.
     */
    override fun onDestroy() {
        soundPoolManager.release()
        val bean = userBean
        if (bean != null) {
            RealmObject.removeAllChangeListeners(bean)
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Used as the log tag for every Log call in this class.
         */
        var TAG: String? = MessiaCallActivity::class.simpleName
        /**
         * Request code that onRequestPermissionsResult matches to recognise the microphone
         * request.
         */
        const val RC_PERM_MICROPHONE = 101
    }
}
