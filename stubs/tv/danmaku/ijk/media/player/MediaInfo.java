/*
 * Stand-in for ijkplayer's MediaInfo (no reachable registry serves ijkplayer): the stand-in has no
 * decoder to describe, so IjkMediaPlayer.getMediaInfo answers null.
 */
package tv.danmaku.ijk.media.player;

/**
 * Empty, unlike ijkplayer's.
 */
public class MediaInfo {
}
