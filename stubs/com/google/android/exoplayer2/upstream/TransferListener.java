// Stand-in for ExoPlayer 2.x (the served 2.14 and 2.19 lack the API VideoPlayerActivity calls): MediaPlayer does
// the transfers, so a transfer listener is only a type.
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
}
