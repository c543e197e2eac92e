/*
 * Stand-in for ExoPlayer 2.7 (player factory), which no reachable registry serves: only what
 * Players/ExoPlayer calls, with the real signatures. See standin/MediaEngine.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    /**
     * Ignores renderersFactory and loadControl, unlike ExoPlayer.
     */
    public static SimpleExoPlayer newSimpleInstance(RenderersFactory renderersFactory, TrackSelector trackSelector,
                                                    LoadControl loadControl) {
        return new SimpleExoPlayer(trackSelector);
    }
}
