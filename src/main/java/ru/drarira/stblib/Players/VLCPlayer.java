/*
 * Wraps a libVLC media player behind the app's IPlayer interface and renders it into a given
 * SurfaceView. Callers set a surface holder with setDisplay, then call setDataSource, which tears
 * down any previous native instance and builds a new LibVLC and player, then call prepareAsync or
 * start to play. Native events are turned into the IPlayer listener callbacks, with the first
 * video output treated as "prepared". After an error while the app is active, a shared timer keeps
 * reloading the attached WebView until video output returns. Video layout events resize the
 * surface to fit the window at the video's aspect ratio.
 */
package ru.drarira.stblib.Players;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import ru.drarira.stblib.Controller.Logs;
import ru.drarira.stblib.MainActivity;

public class VLCPlayer implements IPlayer, IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener {

    private MediaPlayer _mp = null;
    private LibVLC libvlc = null;
    private IPlayer.OnCompletionListener _onComplete = null;
    private IPlayer.OnErrorListener _onError = null;
    private IPlayer.OnPreparedListener _onPrepared = null;
    private IPlayer.OnSeekCompleteListener _onSeeked = null;

    private final SurfaceView mSurface;
    private SurfaceHolder holder;
    private final Activity act;
    /**
     * Last video size reported by libVLC; releasePlayer resets both to zero.
     */
    private int mVideoHeight, mVideoWidth;
    private WebView wv;
    /**
     * One timer serves the whole object life; release cancels it, and a cancelled java.util.Timer
     * accepts no new tasks.
     */
    private final Timer reconnect = new Timer();
    /**
     * Current periodic reconnect task, replaced on each qualifying error and cancelled on the Vout
     * event.
     */
    private TimerTask retry = null;
    private int current_volume = 100;
    /**
     * 1 enables hardware decoding for each new media; any other value passes it as disabled with
     * the force flag set.
     */
    private final int renderMode;

    public VLCPlayer(SurfaceView surfaceView, Activity activity, int renderMode) {
        this.act = activity;
        this.mSurface = surfaceView;
        this.renderMode = renderMode;
    }

    private void createPlayer(final Context ctx, Uri uri) {
        // Any earlier instance is torn down first, so a new data source never leaves two native
        // players writing to the same surface. The holder just given by setDisplay stays.
        final SurfaceHolder sh = holder;
        releasePlayer();
        holder = sh;
        try {
            // Options are fixed per LibVLC instance, so they are rebuilt for every data source;
            // caching values are in milliseconds (150 for network, 2000 for files).
            ArrayList<String> options = new ArrayList<>();


            options.add("--aout=opensles");
            options.add("--audio-time-stretch");
            options.add("-vvv");
            options.add("--http-reconnect");
            options.add("--rtsp-tcp");
            options.add("--rtsp-http");
            options.add("--rtsp-mcast");
            options.add("--network-caching=150");
            options.add("--clock-jitter=0");
            options.add("--clock-synchro=0");
            options.add("--verbose=2");
            options.add("--drop-late-frames");
            options.add("--skip-frames");
            options.add("--repeat");
            options.add("--file-caching=2000");

            // A substring match, so any mime containing "stream" adds input repeats, while the
            // freeze check below needs the mime to equal "stream" exactly.
            if (MainActivity._mime.contains("stream")) {
                Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: LOG_VLC", "LOOP");
                options.add("--input-repeat=2");
            }



            // Any exception from here on, including a null holder when setDisplay was not called,
            // is caught and only logged, so setDataSource returns normally.
            libvlc = new LibVLC(ctx, options);
            holder.setKeepScreenOn(true);
            // Create media player
            _mp = new MediaPlayer(libvlc);
            final IVLCVout vlcVout = _mp.getVLCVout();
            // Views are detached, sized to the window's decor view, bound to the holder's surface
            // and reattached with this object as layout listener, so onNewVideoLayout drives
            // setSize.
            vlcVout.detachViews();
            vlcVout.setWindowSize(act.getWindow().getDecorView().getWidth(), act.getWindow().getDecorView().getHeight());
            vlcVout.setVideoSurface(holder.getSurface(), holder);
            vlcVout.setVideoView(mSurface);
            vlcVout.addCallback(this);
            vlcVout.attachViews(this);
            // Create a new media object and give it to the MediaPlayer
            final Media m = new Media(libvlc, uri);
            if (renderMode == 1) {
                m.setHWDecoderEnabled(true, false);
            } else {
                m.setHWDecoderEnabled(false, true);
            }
            Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: LOG_VLC", "setRenderMode: mode = " + renderMode);
            // The player keeps its own reference to the media, so the local one can be released
            // right away.
            _mp.setMedia(m);
            m.release();
            // A fixed 16:9 aspect ratio is forced on the output regardless of the source.
            _mp.setAspectRatio("16:9");

            // Each event type is checked in its own branch; the callbacks run on libVLC's event
            // delivery, not necessarily the UI thread.
            _mp.setEventListener(new MediaPlayer.EventListener() {
                @Override
                public void onEvent(MediaPlayer.Event event) {
                    if (event.type == MediaPlayer.Event.ESAdded) {
                        Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: VLC", "onEvent: ESAdded");
                        // Locale-based audio selection happens only on API 19 and up and only once
                        // a WebView is attached.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && wv != null) {
                            setAudioTracksLocale();
                        }
                    }
                    if (event.type == MediaPlayer.Event.EndReached) {
                        Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: VLC", "onEvent: EndReached");
                        if (_onComplete != null)
                            _onComplete.onCompleted(VLCPlayer.this);
                    }
                    // A change in seekability is what gets reported as a completed seek.
                    if (event.type == MediaPlayer.Event.SeekableChanged) {
                        Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: VLC", "onEvent: SeekableChanged");
                        if (_onSeeked != null)
                            _onSeeked.onSeekCompleted(VLCPlayer.this);
                    }
                    if (event.type == MediaPlayer.Event.EncounteredError) {
                        Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: VLC", "onEvent: EncounteredError");
                        // Retrying is scheduled only when playback has stopped and the app is
                        // neither paused nor in its paused state. Each error replaces the task,
                        // which repeats every 5000 ms starting at once until video output starts
                        // again or release() cancels the timer.
                        if (!_mp.isPlaying() && !MainActivity.on_pause && !MainActivity._paused) {
                            // Retry loading the page URL every 5 seconds on the main thread
                            if (retry != null) retry.cancel();
                            retry = new TimerTask() {
                                @Override
                                public void run() {
                                    // The timer thread posts to the main looper because WebView
                                    // calls must run on the UI thread.
                                    new Handler(
                                            Looper.getMainLooper())
                                            .post(() ->
                                                    reloadUrl(wv));
                                }
                            };
                            reconnect.schedule(retry, 0, 5000);
                        }
                        // Errors always reach the listener with codes 0 and 0, whether or not a
                        // retry was scheduled.
                        if (_onError != null)
                            _onError.onError(VLCPlayer.this, 0, 0);
                    }
                    if (event.type == MediaPlayer.Event.TimeChanged && MainActivity._mime.equals("stream")) {
                        if (_mp != null && wv != null) {
                            // Preferences are read on every TimeChanged event; the freeze check is
                            // on unless CHECK_FREEZ is stored as false.
                            SharedPreferences sPref = ctx.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
                            if (sPref.getBoolean("CHECK_FREEZ", true)) {
                                checkFreez(_mp.getTime(), wv);
                            }
                        }
                    }
                    // Video output starting is the signal for readiness, and it also stops any
                    // reconnect loop.
                    if (event.type == MediaPlayer.Event.Vout) {
                        Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: VLC", "onEvent: Vout (onPrepared)");
                        if (retry != null) retry.cancel();
                        if (_onPrepared != null)
                            _onPrepared.onPrepared(VLCPlayer.this);
                    }
                }
            });
            Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: LOG_VLC", "Player is created!");
        } catch (Exception e) {
            Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: LOG_VLC", "Error: " + e.getMessage());
        }
    }

    @Override
    public void setSpeed(float speed) {
        // Rates outside 0 to 2 inclusive are ignored silently, e.g. 2.5 leaves the current rate in
        // place.
        if (speed >= 0 && speed <= 2) {
            _mp.setRate(speed);
        }
    }

    @Override
    public void setVolume(float volume) {
        if (_mp != null) {
            // The float is truncated, so 55.9 becomes 55.
            _mp.setVolume((int) volume);
        }

    }

    @Override
    public void setMute(boolean mute) {
        if (_mp != null) {
            if (mute) {
                if (_mp.getVolume() != 0) {
                    // The level is saved only when it is not already zero, so muting twice keeps
                    // the original level. Unmuting restores current_volume, which is full volume
                    // (100) if mute was never applied.
                    current_volume = _mp.getVolume();
                    _mp.setVolume(0);
                }
            } else {
                // Unmuting always writes current_volume, even when the player was never muted.
                _mp.setVolume(current_volume);
            }
        }
    }

    /**
     * Fits the video inside the window while keeping its aspect ratio, letterboxing or
     * pillarboxing the surface.
     */
    private void setSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // Sizes whose product is 0 or 1 (e.g. 0x0 or 1x1) are stored but no layout is done.
        if (mVideoWidth * mVideoHeight <= 1) {
            return;
        }
        if (holder == null || mSurface == null) {
            return;
        }

        int w = act.getWindow().getDecorView().getWidth();
        int h = act.getWindow().getDecorView().getHeight();

        boolean isPortrait = act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Width and height are swapped when they disagree with the reported orientation, so the
        // longer side follows it.
        if (w > h && isPortrait || w < h && !isPortrait) {
            int i = w;
            w = h;
            h = i;
        }

        float windowAspectRatio = w / (float) h;
        float videoAspectRatio = mVideoWidth / (float) mVideoHeight;
        // Example: window 1920x1080 (1.78) and video 1440x1080 (1.33) gives w = 1080 * 1.33 =
        // 1440, h = 1080; a 1920x800 video (2.4) instead gives h = 1920 / 2.4 = 800.
        if (windowAspectRatio < videoAspectRatio) {
            h = (int) (w / videoAspectRatio);
        } else {
            w = (int) (h * videoAspectRatio);
        }

        // The surface buffer stays at the native video size while the view layout scales it.
        holder.setFixedSize(mVideoWidth, mVideoHeight);

        ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
        lp.width = w;
        lp.height = h;
        mSurface.setLayoutParams(lp);
        mSurface.invalidate();

    }

    /**
     * Returns early when no LibVLC exists, so repeated stop, reset or release calls do nothing.
     */
    private void releasePlayer() {
        if (libvlc == null)
            return;
        // Playback stops and the vout callback and views are removed before the player, and then
        // LibVLC, are released.
        _mp.stop();
        final IVLCVout vlcVout = _mp.getVLCVout();
        vlcVout.removeCallback(this);
        vlcVout.detachViews();
        _mp.release();
        // Clearing the holder means setDisplay must run again before another data source, except
        // inside createPlayer, which keeps it.
        holder = null;
        libvlc.release();
        libvlc = null;
        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    /**
     * Needs a created player; these methods do not check for one.
     */
    public void pause() {
        _mp.pause();
        Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: VLC", "pause()");
    }

    public void start() {
        _mp.play();
        Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: VLC", "start()");
    }

    public void stop() {
        releasePlayer();
    }

    /**
     * libVLC reports milliseconds as a long, narrowed here to int.
     */
    public int getDuration() {
        return (int) _mp.getMedia().getDuration();
    }

    public void seekTo(int position) {
        _mp.setTime(position);
    }

    public int getCurrentPosition() {
        return (int) _mp.getTime();
    }

    public void reset() {
        releasePlayer();
    }

    /**
     * Unlike stop and reset, also ends the reconnect timer for good.
     */
    public void release() {
        releasePlayer();
        reconnect.cancel();
    }

    public void setOnCompletionListener(IPlayer.OnCompletionListener completionListener) {
        _onComplete = completionListener;
    }

    public void setOnPreparedListener(IPlayer.OnPreparedListener preparedListener) {
        _onPrepared = preparedListener;
    }

    public void setOnErrorListener(IPlayer.OnErrorListener errorListener) {
        _onError = errorListener;
    }

    public void setOnSeekCompleteListener(IPlayer.OnSeekCompleteListener seekCompleteListener) {
        _onSeeked = seekCompleteListener;
    }

    /**
     * Must precede setDataSource, which reads this holder when building the output.
     */
    public void setDisplay(SurfaceHolder sh) {
        holder = sh;
    }

    public void setDataSource(Context ctx, Uri uri) {
        Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: LOG_VLC", "setDataSource:|" + uri.toString() + "|");
        createPlayer(ctx, uri);
    }

    /**
     * Only starts playback; readiness is reported later through the Vout event.
     */
    public void prepareAsync() {
        _mp.play();
        Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: LOG_VLC", "prepareAsync");
    }

    public IPlayer.PlayerType getType() {
        return PlayerType.VLC;
    }

    /**
     * The WebView is reloaded on retries, passed to freeze checks and gates locale audio
     * selection.
     */
    public void setWebView(WebView wv) {
        this.wv = wv;
    }

    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // Zero-sized layouts are ignored before the state is touched.
        if (width * height == 0)
            return;
        mVideoWidth = width;
        mVideoHeight = height;
        Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: LOG_VLC", "width: " + width + "height: " + height);
        setSize(mVideoWidth, mVideoHeight);
    }

    /**
     * Required by IVLCVout.Callback; surface lifecycle needs no handling here.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }

    /**
     * The language list skips the "Disable" entry, so the position found by findAudioTracksLocale
     * is shifted by one before it is passed to setAudioTrack.
     */
    private void setAudioTracksLocale() {
        try {
            if (_mp != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: setAudioTracksLocale()", "start find locale language for audiotrack: locale - " + Locale.getDefault().getLanguage());
                    _mp.setAudioTrack(findAudioTracksLocale(getAudioTracksLanguages()) + 1);
                }
            }
        } catch (Exception e) {
            Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: setAudioTracksLocale()", "Error: " + e.getMessage());
        }
    }

    /**
     * Expects each name other than "Disable" to carry a language in brackets; the text between the
     * first '[' and the first ']' is kept, e.g. "Track 1 - [English]" gives "English".
     */
    @Override
    public ArrayList<String> getAudioTracksLanguages() {
        ArrayList<String> languages = new ArrayList<>();
        for (MediaPlayer.TrackDescription t : _mp.getAudioTracks()) {
            if (!t.name.equals("Disable"))
                languages.add(t.name.substring(t.name.indexOf('[') + 1, t.name.indexOf(']')));
        }
        Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: getAudioLanguages()", "languages: " + languages);
        return languages;
    }

    @Override
    public int getCurrentAudioTrack() {
        // Returns libVLC's own value without conversion.
        int cur = _mp.getAudioTrack();
        Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: getCurrentAudioTrack()", "current track index: " + cur);
        return cur;
    }

    @Override
    public void selectAudioTrack(int index) {
        // Out-of-range indexes fall back to 1, which is the first track after "Disable" when
        // that entry is present. Negative values are not checked and would make the array lookup
        // in the log line throw.
        if (index > _mp.getAudioTracksCount() - 1)
            index = 1;
        _mp.setAudioTrack(index);
        Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: selectAudioTrack()", "select track: " + index + ", lang: " + _mp.getAudioTracks()[index].name);
    }

    @Override
    public void setSubtitles(Context ctx, int number) {

        // Only logs the current subtitle track, delay and count; no subtitle setting is changed.
        Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: setSubtitles()", "getSpuTrack: " + _mp.getSpuTrack());
        Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: setSubtitles()", "getSpuDelay: " + _mp.getSpuDelay());
        Logs.consoleLog(MainActivity.logPlayer, "VLCPlayer: setSubtitles()", "getSpuTracksCount: " + _mp.getSpuTracksCount());

    }
}
