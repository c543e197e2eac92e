/*
 * Stand-in for ExoPlayer 2.7 (progressive media source; it reads, it decodes nothing), which no reachable registry serves: only what
 * Players/ExoPlayer calls, with the real signatures. See standin/MediaEngine.
 */
package com.google.android.exoplayer2.source;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;

import standin.MediaEngine;

public final class ExtractorMediaSource implements MediaSource {
    private final Context context;
    private final Uri uri;

    private ExtractorMediaSource(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public void load(MediaEngine engine) throws IOException {
        engine.load(context, uri);
    }

    public static final class Factory {
        private final Context context;

        public Factory(DataSource.Factory dataSourceFactory) {
            // Any other DataSource.Factory throws ClassCastException here; ExoPlayer accepts any.
            context = ((DefaultDataSourceFactory) dataSourceFactory).context;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(context, uri);
        }
    }
}
