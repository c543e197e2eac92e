/*
 * Stand-in for ExoPlayer 2.7 (HLS media source; a failed read also reaches its event listener), which no reachable registry serves: only what
 * Players/ExoPlayer calls, with the real signatures. See standin/MediaEngine.
 */
package com.google.android.exoplayer2.source.hls;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;

import standin.MediaEngine;

public final class HlsMediaSource implements MediaSource {
    private final Context context;
    private final Uri uri;
    private final Handler eventHandler;
    private final MediaSourceEventListener eventListener;

    private HlsMediaSource(Context context, Uri uri, Handler eventHandler, MediaSourceEventListener eventListener) {
        this.context = context;
        this.uri = uri;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    /**
     * Of the listener's callbacks, only onLoadError is ever sent, for a failed read; ExoPlayer's
     * HlsMediaSource also reports load start, completion and format changes.
     */
    @Override
    public void load(MediaEngine engine) throws IOException {
        try {
            engine.load(context, uri);
        } catch (IOException e) {
            long now = SystemClock.elapsedRealtime();
            if (eventHandler != null && eventListener != null)
                eventHandler.post(() -> eventListener.onLoadError(new DataSpec(uri), C.DATA_TYPE_MANIFEST,
                        C.TRACK_TYPE_UNKNOWN, null, C.SELECTION_REASON_UNKNOWN, null, C.TIME_UNSET, C.TIME_UNSET,
                        now, 0, 0, e, false));
            throw e;
        }
    }

    public static final class Factory {
        private final Context context;

        public Factory(DataSource.Factory dataSourceFactory) {
            context = ((DefaultDataSourceFactory) dataSourceFactory).context;
        }

        /**
         * This setter is ignored here, and so is setAllowChunklessPreparation, while ExoPlayer
         * applies both.
         */
        public Factory setExtractorFactory(HlsExtractorFactory extractorFactory) {
            return this;
        }

        public Factory setAllowChunklessPreparation(boolean allowChunklessPreparation) {
            return this;
        }

        public HlsMediaSource createMediaSource(Uri playlistUri, Handler eventHandler,
                                                MediaSourceEventListener eventListener) {
            return new HlsMediaSource(context, playlistUri, eventHandler, eventListener);
        }
    }
}
