// Stand-in for ExoPlayer 2.x (the served 2.14 and 2.19 lack the API VideoPlayerActivity calls): a media source
// sets its media on the player's MediaPlayer.
package com.google.android.exoplayer2.source;

import android.media.MediaPlayer;

import java.io.IOException;

public interface MediaSource {
    void prepareSource(MediaPlayer player) throws IOException;
}
