/*
 * Adapts a SimpleExoPlayer to the IPlayer interface and keeps playback going by reloading the
 * source. setDataSource builds an HLS or extractor source, prepareAsync prepares it paused, and
 * start sets playWhenReady, after which the player listener forwards READY, ENDED, error and seek
 * events to the IPlayer listeners. Recovery runs on two timers whose tasks post onto the main
 * looper: after a player error a task calls reloadUrl every 5 seconds, and for the "stream" mime a
 * freeze timer passes the position to checkFreez every second. It reads the shared flags _mime,
 * _paused and on_pause from MainActivity, and release stops the player and both timers.
 */
package ru.drarira.stblib.Players;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import static ru.drarira.stblib.Controller.Logs.consoleLog;
import static ru.drarira.stblib.MainActivity._mime;
import static ru.drarira.stblib.MainActivity._paused;
import static ru.drarira.stblib.MainActivity.logPlayer;
import static ru.drarira.stblib.MainActivity.on_pause;

public class ExoPlayer implements IPlayer {

    /**
     * Null until setWebView is called; while it is null the READY handler skips
     * setAudioTracksLocale and a running freeze timer cancels itself.
     */
    private WebView wv;
    /**
     * Set by setDataSource and kept across stop and reset, so prepareAsync can prepare the same
     * source again.
     */
    private MediaSource _videoSource = null;
    private final SimpleExoPlayer _mp;

    private IPlayer.OnCompletionListener _onComplete = null;
    private IPlayer.OnErrorListener _onError = null;
    private IPlayer.OnPreparedListener _onPrepared = null;
    private IPlayer.OnSeekCompleteListener _onSeeked = null;

    private boolean _seeking = false;


    private final HlsMediaSource.Factory _hlsFactory;
    private final ExtractorMediaSource.Factory _extractFactory;
    private final DefaultTrackSelector trackSelector;
    /**
     * One timer for the object's whole life that runs the retry task; a java.util.Timer cannot
     * schedule again once cancelled, so release ends retries for good.
     */
    private final Timer reconnect = new Timer();
    /**
     * Replaced by a new timer on each READY of a stream; null until the first one.
     */
    private Timer freez = null;
    /**
     * The repeating reload task from the last player error, cancelled when playback is READY again
     * or when a newer error replaces it.
     */
    private TimerTask retry = null;

    /**
     * Holds the last non-zero volume so that unmuting can put it back.
     */
    private float current_volume = 1f;

    public ExoPlayer(Context ctx) {

        // Both source factories share this data source factory and its user agent.
        final DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(ctx, Util.getUserAgent(ctx, "app"), null);
        final DefaultHlsExtractorFactory extractorFactory = new DefaultHlsExtractorFactory();

        // Chunkless preparation lets an HLS source prepare from its playlist without first loading
        // media segments, where the playlist gives enough format information.
        this._hlsFactory = new HlsMediaSource.Factory(dataSourceFactory).setExtractorFactory(extractorFactory).setAllowChunklessPreparation(true);
        this._extractFactory = new ExtractorMediaSource.Factory(dataSourceFactory);
        // The player below and setAudioTracksLocale share this one selector.
        this.trackSelector = new DefaultTrackSelector();

        final DefaultLoadControl loadControl = new DefaultLoadControl();
        // Extension renderers are used when available, with the built-in renderers preferred.
        int extensionMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;

        final RenderersFactory rendererFactory = new DefaultRenderersFactory(ctx, null, extensionMode);

        this._mp = ExoPlayerFactory.newSimpleInstance(rendererFactory, this.trackSelector, loadControl);
        // _mime is read once here: any value containing "stream" makes the player repeat the
        // current item, while the checks in the listener need it to equal "stream" exactly.
        if(_mime.contains ("stream")) {
            _mp.setRepeatMode(Player.REPEAT_MODE_ONE);
        }
        this._mp.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                consoleLog(logPlayer, "ExoPlayer: main", "onPlayerStateChanged: plb event:"+playWhenReady + " "+playbackState);
                consoleLog(logPlayer, "ExoPlayer: main", "onPlayerStateChanged: BufferedPercentage:"+ _mp.getBufferedPercentage());

                // Events while paused are ignored, and prepareAsync sets playWhenReady to false,
                // so onPrepared first fires only after start() once the player is READY.
                if (! playWhenReady) {
                    return;
                }
                // For the exact "stream" mime an ended source is reloaded through reloadUrl and
                // handling falls through to the READY check, which cannot match; for other mimes
                // the completion listener ends the handling.
                if (playbackState == Player.STATE_ENDED) {
                    if(_mime.equals("stream")) {
                        reloadUrl(wv);
                    } else if (_onComplete != null) {
                        _onComplete.onCompleted(ExoPlayer.this);
                        return;
                    }
                }

                // Runs on every READY with playWhenReady, so each resume after buffering calls
                // onPrepared again and, for streams, restarts the freeze timer.
                if (playbackState == Player.STATE_READY && _onPrepared != null) {
                    consoleLog(logPlayer, "ExoPlayer: main", "onPlayerStateChanged: Audio: " +  _mp.getAudioFormat() + ", Video: " + _mp.getVideoFormat());
                    consoleLog(logPlayer, "ExoPlayer: main", "onPlayerStateChanged AUDIO INFO: getAudioAttributes: "+  _mp.getAudioAttributes() +
                            ", getAudioFormat: " +  _mp.getAudioFormat() + ", getAudioDecoderCounters:" +  _mp.getAudioDecoderCounters());
                    consoleLog(logPlayer, "ExoPlayer: main", "onPlayerStateChanged VIDEO INFO: getVideoComponent: "+  _mp.getVideoComponent() +
                            ", getVideoFormat: " +  _mp.getVideoFormat() + ", getVideoDecoderCounters:" +  _mp.getVideoDecoderCounters());
                    _onPrepared.onPrepared(ExoPlayer.this);
                    // The stream plays again: no more retries.
                    if (retry != null) retry.cancel();

                    if(wv != null) {
                        setAudioTracksLocale();
                    }

                    // The freeze check runs only for the exact "stream" mime and only if the
                    // SETTINGS preference CHECK_FREEZ is true, which is also its value when unset.
                    if (_mime.equals("stream")) {
                        SharedPreferences sharedPreferences = ctx.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
                        if (sharedPreferences.getBoolean("CHECK_FREEZ", true)) {
                            consoleLog(logPlayer, "ExoPlayer: main", "start check freez");
                            // A running freeze timer is cancelled first, so only one samples the
                            // player and release stops it.
                            if (freez != null) freez.cancel();
                            freez = new Timer();
                            // First sample after one second, then one each second; the timer
                            // thread only posts, and the player's position is read on the main
                            // looper.
                            freez.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        if (wv != null) {
                                            checkFreez(_mp.getCurrentPosition(), wv);
                                        } else {
                                            // With no web view to report to, the timer stops
                                            // itself until the next READY creates another.
                                            freez.cancel();
                                        }
                                    });
                                }
                            }, 1000, 1000);
                        }
                    }
                }
            }
            /**
             * Called when the current loop mode changes.
             *
             * @param repeatMode The repeat mode. One of {@link Player#REPEAT_MODE_OFF}, {@link
             *     Player#REPEAT_MODE_ONE} or {@link Player#REPEAT_MODE_ALL}.
             */
            @Override
            public void onRepeatModeChanged(int repeatMode){
                consoleLog(logPlayer, "ExoPlayer: main", "onRepeatModeChanged:"+ repeatMode);
            }

            /**
             * Called when the shuffle mode has been set on the player.
             *
             * @param shuffleModeEnabled Whether shuffling is enabled.
             */
            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                consoleLog(logPlayer, "ExoPlayer: main", "onShuffleModeEnabledChanged:"+ shuffleModeEnabled);
            }

            // Acts only when an error listener is set: it reports the error type and renderer
            // index, then stores in the static position the larger of the current position and
            // MPposition, so current 0 with MPposition 120000 gives 120000.
            public void onPlayerError(final ExoPlaybackException error) {
                if (_onError != null) {
                    consoleLog(logPlayer, "ExoPlayer: main", "error type:"+error.type+"; error render index: "+error.rendererIndex);
                    _onError.onError(ExoPlayer.this, error.type, error.rendererIndex);

                    position = _mp.getCurrentPosition();

                    if (position < MPposition) {
                        position = MPposition;
                    }
                    consoleLog(logPlayer, "ExoPlayer: main", "position: " + position + "(" + convertDate(position) + ")");

                    // No retry is started while an ad is playing.
                    if (!_mp.isPlayingAd()) {
                        // No retry is scheduled while the app is paused. Each error replaces the
                        // 5-second task on the reconnect timer; playing again or release ends it.
                        if (!on_pause && !_paused) {
                            // retry the source every 5 seconds until the task is cancelled
                            if (retry != null) retry.cancel();
                            retry = new TimerTask() {
                                                   @Override
                                                   public void run() {
                                                       new Handler(Looper.getMainLooper()).post(()->{reloadUrl(wv);});}
                                               };
                            // Delay 0 and period 5000: the first reload runs at once, then one
                            // every 5 seconds, each posted to the main looper.
                            reconnect.schedule(retry,
                                    0, 5000
                            );

                        }
                    }
                }
            }
            @Override
            public void onPositionDiscontinuity(int reason) {
                consoleLog(logPlayer, "ExoPlayer: main", "onPositionDiscontinuity:"+reason);
                // seekTo sets _seeking, so the first discontinuity after it is reported once as
                // seek completion, and later ones, such as repeats, are only logged.
                if (_seeking) {
                    _seeking = false;
                    if (_onSeeked != null) {
                        _onSeeked.onSeekCompleted(ExoPlayer.this);
                    }
                }
            }
            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                consoleLog(logPlayer, "ExoPlayer: main","onPlaybackParametersChanged:"+ playbackParameters );
            }

            @Override
            public void onSeekProcessed() {
                consoleLog(logPlayer, "ExoPlayer: main", "onSeekProcessed");
            }
        });
    }

    /**
     * Static, so shared by every ExoPlayer instance; position is the position saved on the last
     * error, and MPposition is its lower bound there.
     */
    public static long MPposition;
    public static long position;

    /**
     * Formats a millisecond value as an instant after the epoch, in the device's time zone with a
     * 12-hour clock; a playback position of 90000 reads as 90 seconds past the epoch, not as a
     * duration.
     */
    public static String convertDate(long timestamp){
        return DateFormat.format("dd/MM/yyyy hh:mm:ss", timestamp).toString();
    }

    @Override
    public void setSpeed(float speed) {
        // Only speeds above 0 and up to 2 are applied, with pitch kept at 1; any other value is
        // ignored without an error.
        if (speed > 0 && speed <= 2) {
            this._mp.setPlaybackParameters(new PlaybackParameters(speed, 1));
        }
    }

    @Override
    public void setVolume(float volume) {
        if(_mp != null) {
            // Takes volume on a 0-100 scale; the float division maps 50 to 0.5 on the player's 0-1
            // scale.
            this._mp.setVolume(volume / 100);
        }
    }

    @Override
    public void setMute(boolean mute) {
        if(_mp != null) {
            if (mute) {
                // Muting an already silent player keeps the saved volume, so a second mute does
                // not overwrite it with 0.
                if (_mp.getVolume() != 0) {
                    // current_volume is on the player's 0-1 scale; unmuting before any mute
                    // restores full volume.
                    current_volume = _mp.getVolume();
                    _mp.setVolume(0);
                }
            } else {
                _mp.setVolume(current_volume);
            }
        }
    }

    @Override
    public void pause(){
        this._mp.setPlayWhenReady(false);
        consoleLog(logPlayer, "ExoPlayer: pause", "pause()");
    }

    @Override
    public void start (){
        this._mp.setPlayWhenReady(true);
        consoleLog(logPlayer, "ExoPlayer: start", "start()");
    }

    @Override
    public void stop(){
        this._mp.stop();
    }

    @Override
    public int getDuration() {  return ( int)this._mp.getDuration(); }

    @Override
    public void seekTo(int msec) {
        // _seeking is set before the seek so that the discontinuity it causes is reported to the
        // seek listener; curr is read first only for the log.
        this._seeking = true;
        long curr = this._mp.getCurrentPosition();
        this._mp.seekTo(msec);
        consoleLog(logPlayer, "ExoPlayer: seekTo", "from: " + convertDate(curr) + ", to: " + convertDate(msec));
    }

    @Override
    public int getCurrentPosition(){ return ( int)this._mp.getCurrentPosition(); }

    @Override
    public void reset(){
        // Same as stop: the player drops its media, while _videoSource stays so prepareAsync can
        // reuse it.
        this._mp.stop(); }

    @Override
    public void release() {
        // Releases the player and stops both timers; because reconnect cannot be restarted, the
        // object is not reused after release.
        this._mp.release();
        reconnect.cancel();

        if(freez != null) {
            freez.cancel();
        }
    }

    @Override
    public void setOnCompletionListener(final IPlayer.OnCompletionListener listener) { this._onComplete = listener; }

    @Override
    public void setOnPreparedListener(final IPlayer.OnPreparedListener listener) { this._onPrepared = listener; }

    @Override
    public void setOnErrorListener(final IPlayer.OnErrorListener listener) { this._onError = listener; }

    @Override
    public void setOnSeekCompleteListener(final IPlayer.OnSeekCompleteListener listener) { this._onSeeked = listener; }

    @Override
    public void setDisplay(final SurfaceHolder surface_holder) { this._mp.setVideoSurfaceHolder(surface_holder); }

    @Override
    public void setDataSource(final Context ctx, final Uri path) {
        // An http or https URI whose last path segment contains "m3u", such as index.m3u8, becomes
        // an HLS source reporting to mediaListener; every other URI becomes an extractor source
        // with no listener. Any exception, such as a URI with no scheme, is only logged and leaves
        // _videoSource as it was.
        try{
            // The no-argument Handler binds to the calling thread's looper, where mediaListener
            // callbacks are delivered.
            Handler mainHandler = new Handler();
            consoleLog(logPlayer, "ExoPlayer: setDataSource", "setDS: " + path);
            if (path.getScheme().equals("http") || path.getScheme().equals("https")) {
                if(path.getLastPathSegment()!=null && path.getLastPathSegment().contains("m3u")) {
                    consoleLog(logPlayer, "ExoPlayer: setDataSource", "setDS HLS: " + path);
                    _videoSource = _hlsFactory.createMediaSource(path, mainHandler, mediaListener);
                } else {
                    consoleLog(logPlayer, "ExoPlayer: setDataSource", "setDS not HLS: " + path);
                    _videoSource = _extractFactory.createMediaSource(path);
                }
            } else {
                consoleLog(logPlayer, "ExoPlayer: setDataSource", "setDS not http/https: " + path);
                _videoSource = _extractFactory.createMediaSource(path);
            }
        } catch (final Exception e) {
            consoleLog(logPlayer, "ExoPlayer: setDataSource", "setDS Error: " + path);
        }
    }

    /**
     * Attached only to HLS sources; each failed playlist or segment load calls reloadUrl with the
     * web view right away, while the other callbacks only log or do nothing.
     */
    public MediaSourceEventListener mediaListener = new MediaSourceEventListener() {
        @Override
        public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
        }
        @Override
        public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {

        }
        @Override
        public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {

        }

        @Override
        public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {
            consoleLog(logPlayer, "ExoPlayer: mediaListener", "onLoadError - " + error.getMessage());
            reloadUrl(wv);
        }

        @Override
        public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
            consoleLog(logPlayer, "ExoPlayer: mediaListener", "onUpstreamDiscarded - trackType=" + trackType + ", mediaStartTimeMs=" + Long.toString(mediaStartTimeMs) + ", mediaEndTimeMs=" + Long.toString(mediaEndTimeMs));
        }

        @Override
        public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
            consoleLog(logPlayer, "ExoPlayer: mediaListener", "onDownstreamFormatChanged - trackType=" + trackType + ", trackFormat=" + trackFormat + ", trackSelectionReason=" + trackSelectionReason  + ", trackSelectionData=" + trackSelectionData  + ", mediaTimeMs=" + Long.toString(mediaTimeMs));
        }
    };

    @Override
    public void prepareAsync() {
        consoleLog(logPlayer, "ExoPlayer: prepareAsync", "start");
        // Does nothing until setDataSource has built a source; preparing paused means playback and
        // onPrepared wait for start().
        if (this._videoSource != null) {
            this._mp.setPlayWhenReady(false);
            this._mp.prepare(this._videoSource);
        }
    }

    /**
     * Sets the preferred audio language on the shared selector to the entry of
     * getAudioTracksLanguages at the index findAudioTracksLocale picks from that list. It runs on
     * JELLY_BEAN and above only, and any exception, such as an index out of range, is only logged.
     */
    private void setAudioTracksLocale(){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && this._mp != null) {
                consoleLog(logPlayer, "ExoPlayer: setAudioTracksLocale", "start find locale language for audiotrack: locale - " + Locale.getDefault().getLanguage() );
                this.trackSelector.setParameters(this.trackSelector.getParameters()
                        .buildUpon()
                        .setPreferredAudioLanguage(this.getAudioTracksLanguages().get(findAudioTracksLocale(getAudioTracksLanguages()))).build());
            }
        } catch (final Exception ex) {
            consoleLog(logPlayer, "ExoPlayer: setAudioTracksLocale", "Error: " + ex);
        }
    }

    @Override
    public IPlayer.PlayerType getType() {
        return IPlayer.PlayerType.Exo;
    }

    @Override
    public void setWebView(WebView webView) {
        this.wv = webView;
    }

    @Override
    public ArrayList<String> getAudioTracksLanguages() {
        consoleLog(logPlayer, "ExoPlayer: getAudioTracksLanguages", "getAudioTracksLanguages: start");
        final ArrayList<String> languages = new ArrayList<String>();
        try {
            for(int i =0 ; i < _mp.getCurrentTrackGroups().length; i++) {
                String audioTrack = _mp.getCurrentTrackGroups().get(i).getFormat(0).sampleMimeType;
                String audioTrackLang = _mp.getCurrentTrackGroups().get(i).getFormat(0).language;
                String audioTrackID = _mp.getCurrentTrackGroups().get(i).getFormat(0).id;
                consoleLog(logPlayer, "ExoPlayer: getAudioTracksLanguages", "track["+i+"] format:"+audioTrack + ", lang: "+audioTrackLang+ ", id: "+audioTrackID);
                System.out.println(_mp.getCurrentTrackGroups().get(i).getFormat(0));
                // A group with no sampleMimeType, such as metadata, is skipped.
                if (audioTrack != null&&audioTrack.contains("audio")&&audioTrackID != null&&audioTrackLang != null) {
                    languages.add(audioTrackLang);
                }
            }
        }catch (final Exception exception){
            consoleLog(logPlayer, "ExoPlayer: getAudioTracksLanguages","Error: "+exception.getMessage());
        }

        if(languages.isEmpty()) {
            languages.add("und");
        }
        consoleLog(logPlayer, "ExoPlayer: getAudioTracksLanguages", "languages: " + languages);
        return languages;
    }

    @Override
    public void setSubtitles(Context context, int number) {

    }

    @Override
    public void selectAudioTrack(int index) {
        final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = this.trackSelector.getCurrentMappedTrackInfo();
        consoleLog(logPlayer, "ExoPlayer: selectAudioTrack", "mappedTrackInfo: "+mappedTrackInfo);
    }

    @Override
    public int getCurrentAudioTrack() {
        return 0;
    }

}
