/*
 * Loads four sounds into a SoundPool and plays them on request through the one instance that
 * getInstance hands out. Loading is asynchronous. Ringing therefore keeps two flags: playing,
 * which records the request, and ringingLoaded, which records that the sample is ready. The load
 * listener and playRinging both check these flags, and whichever runs second starts the looping
 * stream.
 */
package com.app.messia

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool

/**
 * Plays the short sounds of res/raw: message in/out, the ringing loop of a call and its end.
 * One instance for the app until release().
 */
class SoundPoolManager private constructor(context: Context) {

    /**
     * At most two streams sound at once, and this SoundPool constructor is deprecated on newer API
     * levels, hence the suppression.
     */
    @Suppress("DEPRECATION")
    private val soundPool = SoundPool(2, AudioManager.STREAM_NOTIFICATION, 0)
    private val messageInId = soundPool.load(context, R.raw.message_in, 1)
    private val messageOutId = soundPool.load(context, R.raw.message_out, 1)
    private val ringingId = soundPool.load(context, R.raw.ringing, 1)
    private val disconnectId = soundPool.load(context, R.raw.disconnect, 1)

    private var ringingLoaded = false
    private var playing = false
    /**
     * Stream id of the current ringing loop: stop needs this handle, not the sample id ringingId.
     */
    private var ringingStreamId = 0

    init {
        // Ringing asked for before its sound was loaded starts once the load completes.
        soundPool.setOnLoadCompleteListener { _, sampleId, status ->
            if (sampleId == ringingId && status == 0) {
                ringingLoaded = true
                if (playing) {
                    ringingStreamId = soundPool.play(ringingId, 1f, 1f, 1, -1, 1f)
                }
            }
        }
    }

    fun playMessageSoundIn() {
        soundPool.play(messageInId, 1f, 1f, 1, 0, 1f)
    }

    fun playMessageSoundOut() {
        soundPool.play(messageOutId, 1f, 1f, 1, 0, 1f)
    }

    fun playRinging() {
        // Repeated calls while ringing start no second loop.
        if (playing) return
        playing = true
        if (ringingLoaded) {
            // Loop -1 repeats until stopped; if the sample is still loading, the load listener
            // starts it instead.
            ringingStreamId = soundPool.play(ringingId, 1f, 1f, 1, -1, 1f)
        }
    }

    fun stopRinging() {
        if (!playing) return
        playing = false
        soundPool.stop(ringingStreamId)
    }

    fun playDisconnect() {
        soundPool.play(disconnectId, 1f, 1f, 1, 0, 1f)
    }

    fun release() {
        soundPool.release()
        // Clearing instance lets the next getInstance build a fresh pool, since a released pool
        // can no longer play.
        instance = null
    }

    companion object {
        private var instance: SoundPoolManager? = null

        fun getInstance(context: Context): SoundPoolManager {
            // Passing the application context keeps the long-lived instance from holding on to an
            // activity.
            return instance ?: SoundPoolManager(context.applicationContext).also { instance = it }
        }
    }
}
