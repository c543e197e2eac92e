/*
 * Stand-in for ExoPlayer 2.7 (track selection; the mapping is only logged and answers null), which no reachable registry serves: only what
 * Players/ExoPlayer calls, with the real signatures. See standin/MediaEngine.
 */
package com.google.android.exoplayer2.trackselection;

public abstract class MappingTrackSelector extends TrackSelector {

    public static final class MappedTrackInfo {
    }

    /**
     * Always null, even after preparing.
     */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return null;
    }
}
