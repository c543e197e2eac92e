/*
 * Stand-in for ijkplayer's IMediaPlayer (its engine is native FFmpeg code and no reachable registry
 * serves it): the listener interfaces that Players/IJKPlayer hands to IjkMediaPlayer.
 */
package tv.danmaku.ijk.media.player;

/**
 * Only the listeners; ijkplayer's also declares player methods.
 */
public interface IMediaPlayer {
    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }
}
