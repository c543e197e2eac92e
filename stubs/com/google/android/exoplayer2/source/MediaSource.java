/*
 * Stand-in for ExoPlayer 2.7 (media source), which no reachable registry serves: only what
 * Players/ExoPlayer calls, with the real signatures. See standin/MediaEngine.
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

import standin.MediaEngine;

public interface MediaSource {
    /** Stand-in only: reads this source into the engine that plays it. */
    void load(MediaEngine engine) throws IOException;
}
