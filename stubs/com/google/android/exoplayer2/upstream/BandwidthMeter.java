// Stand-in for ExoPlayer 2.x (the served 2.14 and 2.19 lack the API VideoPlayerActivity calls): MediaPlayer
// adapts to the bandwidth itself, so a bandwidth meter is only a type.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
