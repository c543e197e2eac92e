/*
 * Stand-in for ijkplayer's IjkTrackInfo (no reachable registry serves ijkplayer): a track's type
 * and language, as IjkMediaPlayer.getTrackInfo lists them.
 */
package tv.danmaku.ijk.media.player.misc;

public class IjkTrackInfo {
    /**
     * Lacks ijkplayer's timed-text, subtitle and metadata types.
     */
    public static final int MEDIA_TRACK_TYPE_UNKNOWN = 0;
    public static final int MEDIA_TRACK_TYPE_VIDEO = 1;
    public static final int MEDIA_TRACK_TYPE_AUDIO = 2;

    private final int trackType;
    private final String language;

    /** Stand-in only: the real one is made from the engine's stream metadata. */
    public IjkTrackInfo(int trackType, String language) {
        this.trackType = trackType;
        this.language = language;
    }

    public int getTrackType() {
        return trackType;
    }

    /** "und" where the stream names no language. */
    public String getLanguage() {
        return language == null || language.isEmpty() ? "und" : language;
    }

    @Override
    public String toString() {
        return "IjkTrackInfo{" + trackType + ", " + getLanguage() + "}";
    }
}
