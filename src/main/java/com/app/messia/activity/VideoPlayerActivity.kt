/*
 * Plays one video with ExoPlayer, taken from a local path or URL passed in the launching intent.
 * onCreate sets up the shared bandwidth meter and data source factory once. The player itself is
 * built by initializePlayer and torn down by releasePlayer, and the lifecycle callbacks call them
 * in pairs. Which pair runs depends on the SDK level: onStart/onStop above M, onResume/onPause at
 * or below it. The autoplay flag outlives each player, so playback keeps its paused or playing
 * state across a rebuild.
 */
package com.app.messia.activity

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.app.messia.R
import com.app.messia.util.BundleUtils
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelection
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.util.Util

class VideoPlayerActivity : BaseXmppActivity(), View.OnClickListener {
    /**
     * Becomes the player's playWhenReady. It starts true in onCreate, and releasePlayer saves the
     * player's current value into it, so a user pause survives a stop and restart.
     */
    private var mShouldAutoPlay: Boolean = false
    private lateinit var mBandwidthMeter: BandwidthMeter
    private var mSimpleExoPlayer: SimpleExoPlayer? = null
    private lateinit var mMediaDataSourceFactory: DataSource.Factory
    private var mDefaultTrackSelector: DefaultTrackSelector? = null
    private lateinit var mWindow: Timeline.Window

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        mShouldAutoPlay = true
        mBandwidthMeter = DefaultBandwidthMeter()
        // The same bandwidth meter is both the transfer listener here and the input to adaptive
        // track selection in initializePlayer, so bytes read through this factory feed track
        // choice.
        mMediaDataSourceFactory = DefaultDataSourceFactory(this,
            Util.getUserAgent(this, getString(R.string.app_name)), mBandwidthMeter as TransferListener<in DataSource>)
        mWindow = Timeline.Window()

        initControl()
    }

    private fun initControl() {
        val imgView : ImageView = findViewById(R.id.iv_back)
        imgView.setOnClickListener(this)
    }

    /**
     * Builds a fresh player and track selector on every call, so each call must be matched by
     * releasePlayer before the next one.
     */
    private fun initializePlayer() {
        findViewById<SimpleExoPlayerView>(R.id.player_view).requestFocus()
        val videoTrackSelectionFactory: TrackSelection.Factory = AdaptiveTrackSelection.Factory(mBandwidthMeter)
        mDefaultTrackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
        mSimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(this, mDefaultTrackSelector)
        val playerView : SimpleExoPlayerView = findViewById(R.id.player_view)
        playerView.player = mSimpleExoPlayer
        mSimpleExoPlayer!!.playWhenReady = mShouldAutoPlay

        val extractorsFactory: ExtractorsFactory = DefaultExtractorsFactory()
        val videoSource : MediaSource
        // The path extra defaults to null and the URL extra to an empty string; the null default
        // on the path is what the choice below tests.
        val videoPath = BundleUtils.getIntentExtra<String?>(intent,"file_path",null)
        val videoUrl = BundleUtils.getIntentExtra(intent,"file_url","")
        // A non-null path wins even when empty. The URL is used only when the path extra is
        // missing or null.
        val uri = Uri.parse( if ( videoPath == null ){ videoUrl} else {videoPath})
        // Passing null for the handler and listener means no load events from this source are
        // reported.
        videoSource = ExtractorMediaSource(uri, mMediaDataSourceFactory, extractorsFactory, null, null)
        mSimpleExoPlayer!!.prepare(videoSource)
    }

    private fun releasePlayer() {
        if (mSimpleExoPlayer != null) {
            // The flag is read before release because the player can't be queried afterwards.
            mShouldAutoPlay = mSimpleExoPlayer!!.playWhenReady
            mSimpleExoPlayer!!.release()
            mSimpleExoPlayer = null
            mDefaultTrackSelector = null
        }
    }

    override fun onStart() {
        super.onStart()
        // Above M the player lives from onStart to onStop; at or below M it lives only from
        // onResume to onPause.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            initializePlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        // Above M the null check skips rebuilding when onStart already made a player; at or below
        // M a player is always built here.
        if (Util.SDK_INT <= Build.VERSION_CODES.M || mSimpleExoPlayer == null) {
            initializePlayer()
        }
    }

    override fun onPause() {
        super.onPause()
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer()
        }
    }

    override fun onClick(v: View) {
        when(v.id){
            // Tapping the back icon behaves like the system back button.
            R.id.iv_back -> onBackPressed()
        }
    }
}
