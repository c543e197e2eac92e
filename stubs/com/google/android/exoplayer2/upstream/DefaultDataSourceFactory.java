/*
 * Stand-in for ExoPlayer 2.7 (data source factory; the sources read through its context), which no reachable registry serves: only what
 * Players/ExoPlayer calls, with the real signatures. See standin/MediaEngine.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    /** Stand-in only: what the media sources read through. */
    public final Context context;

    /**
     * userAgent and listener are ignored here.
     */
    public DefaultDataSourceFactory(Context context, String userAgent,
                                    TransferListener<? super DataSource> listener) {
        this.context = context;
    }
}
