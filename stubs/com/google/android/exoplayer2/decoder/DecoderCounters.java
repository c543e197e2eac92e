/*
 * Stand-in for ExoPlayer 2.7 (decoder counters), which no reachable registry serves: only what
 * Players/ExoPlayer calls, with the real signatures. See standin/MediaEngine.
 */
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
}
