/*
 * Stand-in for ijkplayer's IjkMediaPlayer (its engine is native FFmpeg code and no reachable
 * registry serves it): only what Players/IJKPlayer calls, with the real signatures. It keeps its
 * options, reads the source, lists its tracks and plays on the clock of standin/MediaEngine; it
 * decodes and renders nothing.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.MediaEngine;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

/**
 * Wraps the MediaEngine clock with options, listeners and a track list; prepareAsync reads and
 * parses the source on the calling thread before posting onPrepared, unlike ijkplayer, whose
 * native engine prepares off the caller's thread.
 */
public final class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;

    /** what of MEDIA_ERROR_UNKNOWN, extra of MEDIA_ERROR_IO, as Android's MediaPlayer reports them. */
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;
    private static final int MEDIA_INFO_AUDIO_RENDERING_START = 10002;

    private final MediaEngine engine = new MediaEngine(this::ended);
    private final Map<String, Object> options = new HashMap<>();
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnSeekCompleteListener onSeekComplete;
    private OnErrorListener onError;
    private OnInfoListener onInfo;
    private Context context;
    private Uri uri;
    private IjkTrackInfo[] tracks = new IjkTrackInfo[0];
    private int selectedAudio = -1;
    private boolean renderingStarted;
    private float leftVolume = 1f, rightVolume = 1f;

    /**
     * Only stored in a map, whereas ijkplayer passes each option to its native FFmpeg engine.
     */
    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekComplete = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }

    public void setDataSource(Context context, Uri uri)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        this.context = context;
        this.uri = uri;
    }

    /**
     * The holder is ignored and nothing is drawn, unlike ijkplayer, which renders video onto this
     * surface.
     */
    public void setDisplay(SurfaceHolder sh) {
    }

    public void setLooping(boolean looping) {
        engine.looping = looping;
    }

    /** Reads the source, then OnPreparedListener; OnErrorListener(1, -1004) where it can't be read. */
    public void prepareAsync() throws IllegalStateException {
        if (uri == null) throw new IllegalStateException("no data source");
        try {
            engine.load(context, uri);
        } catch (IOException e) {
            engine.handler.post(() -> {
                if (onError != null) onError.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
            });
            return;
        }
        List<IjkTrackInfo> list = new ArrayList<>();
        if (engine.width > 0) list.add(new IjkTrackInfo(IjkTrackInfo.MEDIA_TRACK_TYPE_VIDEO, null));
        selectedAudio = engine.audioLanguages.isEmpty() ? -1 : list.size();
        for (String language : engine.audioLanguages)
            list.add(new IjkTrackInfo(IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO, language));
        tracks = list.toArray(new IjkTrackInfo[0]);
        renderingStarted = false;
        engine.handler.post(() -> {
            if (onPrepared != null) onPrepared.onPrepared(this);
        });
    }

    public void start() throws IllegalStateException {
        engine.play();
        // The audio rendering start is posted on the first start after prepareAsync, not when
        // audio output actually begins as in ijkplayer.
        if (renderingStarted) return;
        renderingStarted = true;
        engine.handler.post(() -> {
            if (onInfo != null) onInfo.onInfo(this, MEDIA_INFO_AUDIO_RENDERING_START, 0);
        });
    }

    private void ended() {
        if (onCompletion != null) onCompletion.onCompletion(this);
    }

    public void pause() throws IllegalStateException {
        engine.pause();
    }

    public void stop() throws IllegalStateException {
        engine.stop();
    }

    public void reset() {
        engine.stop();
        tracks = new IjkTrackInfo[0];
        selectedAudio = -1;
        uri = null;
    }

    public void release() {
        reset();
    }

    public boolean isPlaying() {
        return engine.isPlaying();
    }

    public void seekTo(long msec) throws IllegalStateException {
        engine.seek(msec);
        engine.handler.post(() -> {
            if (onSeekComplete != null) onSeekComplete.onSeekComplete(this);
        });
    }

    public long getCurrentPosition() {
        return engine.position();
    }

    /** 0 where the duration is unknown. */
    public long getDuration() {
        return Math.max(engine.duration, 0);
    }

    public void setSpeed(float speed) {
        engine.setSpeed(speed);
    }

    /**
     * Only stored here; ijkplayer applies these levels to its audio output.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
    }

    /**
     * Always null here; ijkplayer returns the stream and decoder metadata.
     */
    public MediaInfo getMediaInfo() {
        return null;
    }

    public IjkTrackInfo[] getTrackInfo() {
        return tracks;
    }

    /** The index in getTrackInfo of the selected track of that type, -1 where there is none. */
    public int getSelectedTrack(int trackType) {
        if (trackType == IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO) return selectedAudio;
        for (int i = 0; i < tracks.length; i++)
            if (tracks[i].getTrackType() == trackType) return i;
        return -1;
    }

    public void selectTrack(int track) {
        if (track >= 0 && track < tracks.length && tracks[track].getTrackType() == IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO)
            selectedAudio = track;
    }

    public void deselectTrack(int track) {
        if (track == selectedAudio) selectedAudio = -1;
    }
}
