// Stand-in for ExoPlayer 2.x (the served 2.14 and 2.19 lack the API VideoPlayerActivity calls): opens file,
// content and http(s) Uris on the MediaPlayer, sending the given user agent.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.util.Collections;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener<? super DataSource> listener) {
        this.context = context.getApplicationContext();
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return (player, uri) -> player.setDataSource(context, uri, Collections.singletonMap("User-Agent", userAgent));
    }
}
