// Stand-in for ExoPlayer 2.x (the served 2.14 and 2.19 lack the API VideoPlayerActivity calls): only the Window
// holder that the activity makes.
package com.google.android.exoplayer2;

public abstract class Timeline {

    public static final class Window {
    }
}
