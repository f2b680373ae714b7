// Stand-in for ExoPlayer 2.x (the served 2.14 and 2.19 lack the API VideoPlayerActivity calls): a player on
// android.media.MediaPlayer: prepare loads the media source, playWhenReady starts or pauses, release frees it.
// SimpleExoPlayerView hands it the surface to draw on.
package com.google.android.exoplayer2;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;

public class SimpleExoPlayer {

    private static final String TAG = "SimpleExoPlayer";
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playWhenReady;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener;

    SimpleExoPlayer() {
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        applyPlayWhenReady();
    }

    public void prepare(MediaSource mediaSource) {
        // Here a prepare call after release builds a fresh MediaPlayer, unlike ExoPlayer, where a
        // released player must not be used again.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
        mediaPlayer.setOnPreparedListener(player -> {
            prepared = true;
            applyPlayWhenReady();
        });
        mediaPlayer.setOnErrorListener((player, what, extra) -> {
            Log.e(TAG, "playback error " + what + "/" + extra);
            return false;
        });
        try {
            mediaSource.prepareSource(mediaPlayer);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot load the media: " + e);
        }
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
        }
    }

    /** Null detaches the surface. */
    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        if (mediaPlayer != null) mediaPlayer.setDisplay(surfaceHolder);
    }

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        videoSizeListener = listener;
        if (mediaPlayer != null) mediaPlayer.setOnVideoSizeChangedListener(listener);
    }

    private void applyPlayWhenReady() {
        if (mediaPlayer == null || !prepared) return;
        if (playWhenReady && !mediaPlayer.isPlaying()) mediaPlayer.start();
        else if (!playWhenReady && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }
}
