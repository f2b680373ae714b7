// Stand-in for ExoPlayer 2.x (the served 2.14 and 2.19 lack the API VideoPlayerActivity calls): see BandwidthMeter.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {
}
