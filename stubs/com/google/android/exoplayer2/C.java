/*
 * Stand-in for ExoPlayer 2.7 (constants), which no reachable registry serves: only what
 * Players/ExoPlayer calls, with the real signatures. See standin/MediaEngine.
 */
package com.google.android.exoplayer2;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int INDEX_UNSET = -1;
    public static final int DATA_TYPE_MANIFEST = 4;
    public static final int TRACK_TYPE_UNKNOWN = -1;
    public static final int SELECTION_REASON_UNKNOWN = 0;

    private C() {
    }
}
