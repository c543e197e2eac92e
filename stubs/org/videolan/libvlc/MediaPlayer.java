/*
 * Stand-in for libVLC 3.x's MediaPlayer: the real one is Android native code and can't run on a
 * JVM. Only what Players/VLCPlayer calls, with the real signatures. It reads the media, reports
 * its events, audio tracks and video size and plays on the clock of standin/MediaEngine; it
 * decodes and renders nothing.
 */
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.MediaEngine;

public class MediaPlayer {

    public static class Event {
        public static final int Playing = 0x104;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int SeekableChanged = 0x10d;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final String INPUT_REPEAT = "--input-repeat=";

    private final LibVLC libVLC;
    private final MediaEngine engine = new MediaEngine(this::ended);
    private final Vout vout = new Vout();
    private final Runnable tick = this::tick;
    private Media media;
    private EventListener listener;
    private boolean loaded;
    private int repeats;
    private int volume = 100;
    private int audioTrack = -1;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
        loaded = false;
    }

    public Media getMedia() {
        return media;
    }

    /**
     * The aspect ratio is ignored here, while libVLC would change the displayed aspect.
     */
    public void setAspectRatio(String aspect) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the media the first time (EncounteredError where it can't be read; else ESAdded, then
     * Vout), then plays; nothing while it already plays.
     */
    public void play() {
        if (media == null || engine.isPlaying()) return;
        if (!loaded) {
            try {
                // Unlike libVLC, whose play returns at once and opens the media on its own thread,
                // this stub reads the media here on the calling thread.
                engine.load(media.context, media.uri);
            } catch (IOException e) {
                send(Event.EncounteredError);
                return;
            }
            loaded = true;
            media.duration = engine.duration;
            audioTrack = engine.audioLanguages.isEmpty() ? -1 : 1;
            repeats = 0;
            for (String option : libVLC.options)
                if (option.startsWith(INPUT_REPEAT)) repeats = Integer.parseInt(option.substring(INPUT_REPEAT.length()));
            send(Event.ESAdded);
            send(Event.Vout);
            vout.layout(engine.width, engine.height);
        }
        engine.play();
        send(Event.Playing);
        engine.handler.removeCallbacks(tick);
        engine.handler.postDelayed(tick, 1000);
    }

    private void tick() {
        if (!engine.isPlaying()) return;
        send(Event.TimeChanged);
        engine.handler.postDelayed(tick, 1000);
    }

    /** "--input-repeat=N" starts the media over N times before it ends. */
    private void ended() {
        if (repeats > 0) {
            repeats--;
            engine.seek(0);
            engine.play();
            return;
        }
        loaded = false;
        send(Event.EndReached);
    }

    private void send(int type) {
        engine.handler.post(() -> {
            if (listener != null) listener.onEvent(new Event(type));
        });
    }

    /**
     * This stub sends no Paused event, unlike libVLC.
     */
    public void pause() {
        engine.pause();
    }

    /**
     * This stub sends no Stopped event, unlike libVLC.
     */
    public void stop() {
        engine.stop();
        loaded = false;
    }

    /** Stops and drops the listener; the stand-in holds no native instance. */
    public void release() {
        stop();
        listener = null;
    }

    public boolean isPlaying() {
        return engine.isPlaying();
    }

    /** In ms. */
    public long getTime() {
        return engine.position();
    }

    public void setTime(long time) {
        engine.seek(time);
    }

    /** In ms, -1 where unknown. */
    public long getLength() {
        return loaded ? engine.duration : -1;
    }

    /** The fraction 0..1 of the length played. */
    public float getPosition() {
        return getLength() > 0 ? engine.position() / (float) engine.duration : 0f;
    }

    public void setRate(float rate) {
        engine.setSpeed(rate);
    }

    /**
     * The volume is only stored and the call always answers 0; unlike libVLC, the level never
     * reaches an audio output.
     */
    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public int getVolume() {
        return volume;
    }

    /** "Disable" (id -1), then "Track N - [language]" (id N); null where the media has no audio track. */
    public TrackDescription[] getAudioTracks() {
        List<String> languages = engine.audioLanguages;
        if (!loaded || languages.isEmpty()) return null;
        TrackDescription[] tracks = new TrackDescription[languages.size() + 1];
        tracks[0] = new TrackDescription(-1, "Disable");
        for (int i = 1; i < tracks.length; i++) {
            String language = languages.get(i - 1);
            tracks[i] = new TrackDescription(i, language == null ? "Track " + i : "Track " + i + " - [" + language + "]");
        }
        return tracks;
    }

    public int getAudioTracksCount() {
        TrackDescription[] tracks = getAudioTracks();
        return tracks == null ? 0 : tracks.length;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public boolean setAudioTrack(int index) {
        if (index != -1 && (index < 1 || index >= getAudioTracksCount())) return false;
        audioTrack = index;
        return true;
    }

    /** The stand-in's media carry no subtitles. */
    public int getSpuTrack() {
        return -1;
    }

    public long getSpuDelay() {
        return 0;
    }

    public int getSpuTracksCount() {
        return 0;
    }

    private final class Vout implements IVLCVout {
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private OnNewVideoLayoutListener layoutListener;
        private boolean attached;

        /**
         * setVideoView, setVideoSurface and setWindowSize do nothing here, while libVLC's vout
         * binds its output to the given view or surface and size.
         */
        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        @Override
        public void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder) {
        }

        @Override
        public void setWindowSize(int width, int height) {
        }

        @Override
        public void attachViews() {
            attachViews(null);
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            layoutListener = onNewVideoLayoutListener;
            attached = true;
            engine.handler.post(() -> {
                for (Callback callback : callbacks) callback.onSurfacesCreated(this);
            });
        }

        @Override
        public void detachViews() {
            if (!attached) return;
            attached = false;
            layoutListener = null;
            engine.handler.post(() -> {
                for (Callback callback : callbacks) callback.onSurfacesDestroyed(this);
            });
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        /** Tells the layout listener the video size, where the media gives one. */
        void layout(int width, int height) {
            OnNewVideoLayoutListener listener = layoutListener;
            // The visible size always equals the full size and the aspect is fixed at 1:1, where
            // libVLC passes the stream's own cropping and sample aspect ratio.
            if (width > 0 && listener != null)
                engine.handler.post(() -> listener.onNewVideoLayout(this, width, height, width, height, 1, 1));
        }
    }
}
