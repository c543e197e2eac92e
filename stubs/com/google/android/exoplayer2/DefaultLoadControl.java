/*
 * Stand-in for ExoPlayer 2.7 (buffering control), which no reachable registry serves: only what
 * Players/ExoPlayer calls, with the real signatures. See standin/MediaEngine.
 */
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {
}
