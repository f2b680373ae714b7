// Stand-in for ExoPlayer 2.x (the served 2.14 and 2.19 lack the API VideoPlayerActivity calls): see ExtractorsFactory.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
