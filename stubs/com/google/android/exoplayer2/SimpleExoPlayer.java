/*
 * Stand-in for ExoPlayer 2.7 (the player), which no reachable registry serves: only what
 * Players/ExoPlayer calls, with the real signatures. It reads the source, reports its audio tracks
 * and plays on the clock of standin/MediaEngine; it decodes and renders nothing.
 */
package com.google.android.exoplayer2;

import android.view.SurfaceHolder;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.MediaEngine;

public class SimpleExoPlayer implements Player {
    private final MediaEngine engine = new MediaEngine(this::ended);
    private final TrackSelector trackSelector;
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private float volume = 1f;
    private TrackGroupArray trackGroups = new TrackGroupArray();

    SimpleExoPlayer(TrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /** Reads the source as a loader would: after what the caller does next, so events keep their order. */
    public void prepare(MediaSource mediaSource) {
        state = STATE_BUFFERING;
        engine.handler.post(() -> {
            try {
                mediaSource.load(engine);
                engine.handler.post(this::prepared);
            } catch (IOException e) {
                state = STATE_IDLE;
                engine.handler.post(() -> {
                    for (Player.EventListener l : listeners) l.onPlayerError(ExoPlaybackException.createForSource(e));
                });
            }
        });
    }

    private void prepared() {
        TrackGroup[] groups = new TrackGroup[engine.audioLanguages.size()];
        for (int i = 0; i < groups.length; i++)
            groups[i] = new TrackGroup(new Format(String.valueOf(i + 1), "audio/mp4a-latm", engine.audioLanguages.get(i)));
        trackGroups = new TrackGroupArray(groups);
        state = STATE_READY;
        if (playWhenReady) engine.play();
        for (Player.EventListener l : listeners) l.onTimelineChanged(Timeline.EMPTY, null, TIMELINE_CHANGE_REASON_PREPARED);
        for (Player.EventListener l : listeners) l.onTracksChanged(trackGroups, new TrackSelectionArray());
        for (Player.EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
    }

    private void ended() {
        state = STATE_ENDED;
        for (Player.EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        if (state == STATE_READY) {
            if (playWhenReady) engine.play();
            else engine.pause();
        }
        int playbackState = state;
        engine.handler.post(() -> {
            for (Player.EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, playbackState);
        });
    }

    /**
     * Unlike ExoPlayer, which also calls onRepeatModeChanged, this stub only sets looping, so
     * REPEAT_MODE_ONE and REPEAT_MODE_ALL both loop the one source.
     */
    public void setRepeatMode(int repeatMode) {
        engine.looping = repeatMode != REPEAT_MODE_OFF;
    }

    public void seekTo(long positionMs) {
        engine.seek(positionMs);
        engine.handler.post(() -> {
            for (Player.EventListener l : listeners) l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
            for (Player.EventListener l : listeners) l.onSeekProcessed();
        });
    }

    public long getCurrentPosition() {
        return engine.position();
    }

    public long getDuration() {
        return engine.duration < 0 ? C.TIME_UNSET : engine.duration;
    }

    /** The stand-in reads the whole source when it prepares. */
    public int getBufferedPercentage() {
        // ExoPlayer reports the share actually buffered, but this stub gives 100 once ready with a
        // known positive duration, else 0.
        return state >= STATE_READY && engine.duration > 0 ? 100 : 0;
    }

    public TrackGroupArray getCurrentTrackGroups() {
        return trackGroups;
    }

    /** The track of the selector's preferred audio language, else the first one; null where there is none. */
    public Format getAudioFormat() {
        if (trackGroups.length == 0) return null;
        String language = trackSelector instanceof DefaultTrackSelector
                ? ((DefaultTrackSelector) trackSelector).getParameters().preferredAudioLanguage : null;
        for (int i = 0; i < trackGroups.length; i++) {
            Format format = trackGroups.get(i).getFormat(0);
            if (format.language != null && format.language.equals(language)) return format;
        }
        return trackGroups.get(0).getFormat(0);
    }

    /**
     * This stub always returns null because it reports no video track, while ExoPlayer gives the
     * playing video's format.
     */
    public Format getVideoFormat() {
        return null;
    }

    public AudioAttributes getAudioAttributes() {
        return null;
    }

    public DecoderCounters getAudioDecoderCounters() {
        return null;
    }

    public DecoderCounters getVideoDecoderCounters() {
        return null;
    }

    public Player.VideoComponent getVideoComponent() {
        return null;
    }

    public boolean isPlayingAd() {
        return false;
    }

    /**
     * The volume is only stored; unlike ExoPlayer, it never reaches an audio output.
     */
    public void setVolume(float audioVolume) {
        volume = audioVolume;
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Only the speed is used: the pitch is ignored and no onPlaybackParametersChanged event
     * follows, unlike ExoPlayer.
     */
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        engine.setSpeed(playbackParameters.speed);
    }

    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
    }

    public void stop() {
        engine.stop();
        state = STATE_IDLE;
    }

    public void release() {
        stop();
        listeners.clear();
    }
}
