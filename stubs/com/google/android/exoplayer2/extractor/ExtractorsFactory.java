// Stand-in for ExoPlayer 2.x (the served 2.14 and 2.19 lack the API VideoPlayerActivity calls): MediaPlayer does
// the demuxing, so the extractors factory is only a type.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
