/*
 * NativePlayer puts an Android MediaPlayer behind the IPlayer interface. Playback calls pass
 * through while the player exists, and its callbacks are turned into the IPlayer listeners. For
 * streams, an error starts a repeating timer task that calls reloadUrl with the web view on the
 * main thread until the next prepare cancels it. After prepare, a one-second freeze-check timer
 * may run. Call setWebView and setDataSource before prepareAsync, because the prepared callback
 * reads the stored web view and context.
 */
package ru.drarira.stblib.Players;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ru.drarira.stblib.MainActivity;

import static ru.drarira.stblib.Controller.Logs.consoleLog;
import static ru.drarira.stblib.MainActivity._paused;
import static ru.drarira.stblib.MainActivity.logPlayer;
import static ru.drarira.stblib.MainActivity.on_pause;

public class NativePlayer implements IPlayer {

    /**
     * Wrapped MediaPlayer.
     */
    private MediaPlayer _mp = new MediaPlayer();

    /**
     * Local completion listener.
     */
    private IPlayer.OnCompletionListener _onComplete = null;

    /**
     * Local error listener.
     */
    private IPlayer.OnErrorListener _onError = null;

    /**
     * Local prepared listener.
     */
    private IPlayer.OnPreparedListener _onPrepared = null;

    /**
     * Local seek complete listener.
     */
    private IPlayer.OnSeekCompleteListener _onSeeked = null;

    /**
     * Passed to reloadUrl and checkFreez; if it is null, audio-track locale selection is skipped
     * on prepare.
     */
    private WebView wv;

    /**
     * Saved by setDataSource and read by the prepared callback to load the SETTINGS preferences.
     */
    private Context context;

    /**
     * Saved by setDataSource and reused by setSubtitles as the timed-text source.
     */
    private Uri uri;

    /**
     * One timer for the object's life. Once release() cancels it, a java.util.Timer cannot
     * schedule again.
     */
    private final Timer reconnect = new Timer();
    /**
     * Recreated on each stream prepare; any earlier one is cancelled first so only one check runs.
     */
    private Timer freez = null;
    /**
     * Holds the current reconnect task so that a later error or a prepare can cancel it.
     */
    private TimerTask retry = null;

    public NativePlayer() {
        // Initialize
        if (MainActivity._mime.contains("stream"))
            _mp.setLooping(true);
        // Only a mime equal to "stream" reloads the URL; any other value, even one that merely
        // contains "stream", reports completion.
        _mp.setOnCompletionListener(mp -> {
            if (MainActivity._mime.equals("stream")) {
                reloadUrl(wv);
            } else {
                if (_onComplete != null) _onComplete.onCompleted(this);
            }
        });
        _mp.setOnInfoListener((mp, what, extra) -> {
            consoleLog(logPlayer, "NativePlayer: NativePlayer", "onInfo: (" + what + ", " + extra + ")");
            // Returning false marks the info as unhandled; it is only logged.
            return false;
        });
        _mp.setOnErrorListener((mp, what, extra) -> {
            consoleLog(logPlayer, "NativePlayer: NativePlayer", "onError: (" + what + ", " + extra + ")");

            // Because && binds tighter than ||, error 801 always starts reconnecting; other errors
            // start it only when playback has stopped and the app is not paused. The task fires
            // at once and then every 5000 ms until the next prepare or release() cancels it; a
            // later error replaces it.
            if (!_mp.isPlaying() && !on_pause && !_paused || what == 801) {
                if (retry != null) retry.cancel();
                retry = new TimerTask() {
                    @Override
                    public void run() {
                        // Timer tasks run on the timer's own thread, so the reload is posted to
                        // the main looper, where WebView calls must run.
                        new Handler(Looper.getMainLooper()).post(() -> reloadUrl(wv));
                    }
                };
                reconnect.schedule(retry, 0, 5000);
            }

            if (_onError != null) {
                // This result goes back to MediaPlayer. A false result makes MediaPlayer also call
                // the completion listener, which for a stream reloads the URL.
                return _onError.onError(this, what, extra);

            }
            return false;
        });
        _mp.setOnPreparedListener(mp -> {
            // The stream plays again: no more retries.
            if (retry != null) retry.cancel();
            if (_onPrepared != null) {
                _onPrepared.onPrepared(this);
                // Reached only when a prepared listener is set, like the freeze check below.
                if (wv != null) setAudioTracksLocale();
                // The freeze check needs mime exactly "stream" and CHECK_FREEZ, which defaults to
                // true when the setting is absent.
                if (MainActivity._mime.equals("stream") && context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getBoolean("CHECK_FREEZ", true)) {
                    consoleLog(logPlayer, "NativePlayer: setOnPreparedListener", "start check freez");
                    if (freez != null) freez.cancel();
                    freez = new Timer();
                    // The task first runs after 1000 ms and then every 1000 ms on the main thread,
                    // passing the current position to checkFreez. It cancels its own timer once
                    // the player or web view is gone.
                    freez.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (_mp != null && wv != null)
                                    checkFreez(_mp.getCurrentPosition(), wv);
                                else freez.cancel();
                            });
                        }
                    }, 1000, 1000);
                }
            }
        });
        _mp.setOnSeekCompleteListener(mp -> {
            if (_onSeeked != null) _onSeeked.onSeekCompleted(this);
        });
    }

    @Override
    public void pause() {
        consoleLog(logPlayer, "NativePlayer: NATPL", "pause()");
        if (_mp != null)
            _mp.pause();
    }

    @Override
    public void start() {
        if (_mp != null)
            _mp.start();
    }

    @Override
    public void stop() {
        if (_mp != null)
            _mp.stop();
    }

    @Override
    public int getDuration() {
        if (_mp != null)
            return _mp.getDuration();
        else
            return 0;
    }

    @Override
    public void seekTo(int time) {
        if (_mp != null)
            _mp.seekTo(time);
    }

    @Override
    public int getCurrentPosition() {
        if (_mp != null)
            return _mp.getCurrentPosition();
        return 0;
    }

    @Override
    public void reset() {
        if (_mp != null)
            _mp.reset();
    }

    @Override
    public void release() {
        if (_mp != null) {
            // The player is reset before release, then dropped, and both timers are stopped so
            // that no task touches it afterwards.
            _mp.reset();
            _mp.release();
            _mp = null;
            reconnect.cancel();
            if (freez != null) freez.cancel();
        }
    }

    @Override
    public void setOnCompletionListener(IPlayer.OnCompletionListener listener) {
        _onComplete = listener;
    }

    @Override
    public void setOnPreparedListener(IPlayer.OnPreparedListener listener) {
        _onPrepared = listener;
    }

    @Override
    public void setOnErrorListener(IPlayer.OnErrorListener listener) {
        _onError = listener;
    }

    @Override
    public void setOnSeekCompleteListener(IPlayer.OnSeekCompleteListener listener) {
        _onSeeked = listener;
    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
        if (_mp != null)
            _mp.setDisplay(surfaceHolder);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        // The context and uri below are stored even when the player is already released.
        consoleLog(logPlayer, "NativePlayer: NATPL", "setDataSource:|" + uri.toString() + "|");
        this.context = context;
        this.uri = uri;
        if (_mp != null) {
            _mp.setDataSource(context, uri);

            // Audio attributes must be set before prepare. API 21+ uses the legacy STREAM_MUSIC
            // attribute; older versions use the stream-type call.
            if (Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP)
                _mp.setAudioAttributes(new AudioAttributes
                        .Builder()
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build());
            else
                _mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

            _mp.setScreenOnWhilePlaying(true);
        }
    }

    @Override
    public void setSpeed(float speed) {
        if (_mp != null && Build.VERSION.SDK_INT >= VERSION_CODES.M) {
            // A speed outside 0 to 2 is ignored without notice, as is any speed below API 23.
            if (speed >= 0.0f && speed <= 2.0f) {
                _mp.setPlaybackParams(_mp.getPlaybackParams().setSpeed(speed));
            }
        }
    }

    @Override
    public void setVolume(float volume) {
        if (_mp != null) {
            // Volume is taken as a percentage: 50 becomes 0.5 on both channels. No clamping is
            // done here.
            volume /= 100;
            _mp.setVolume(volume, volume);
            consoleLog(logPlayer, "NativePlayer: Native: setVolume", String.valueOf(volume));
        }
    }

    @Override
    public void setMute(boolean mute) {
        // Unmuting restores full volume 1.0, not the level last given to setVolume.
        if (_mp != null)
            if (mute) _mp.setVolume(0.0f, 0.0f);
            else _mp.setVolume(1.0f, 1.0f);
    }

    private void setAudioTracksLocale() {
        // Any exception during lookup or selection is logged and swallowed, so the prepared
        // callback still finishes.
        try {
            if (_mp != null && Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
                consoleLog(logPlayer, "NativePlayer: setAudioTracksLocale()", "start find locale language for audiotrack: locale - " + Locale.getDefault().getLanguage());
                int i = findAudioTracksLocale(getAudioTracksLanguages());
                // The index returned by findAudioTracksLocale is increased by one, to the 1-based
                // number among the audio tracks, and mapped to its place in the full track list.
                _mp.selectTrack(findTrackIndexFor(++i, TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
            }
        } catch (Exception e) {
            consoleLog(logPlayer, "NativePlayer: setAudioTracksLocale()", "Error: " + e.getMessage());
        }
    }

    @Override
    public void prepareAsync() {
        if (_mp != null)
            _mp.prepareAsync();
    }

    @Override
    public PlayerType getType() {
        return PlayerType.Native;
    }

    /**
     * Set the web view.
     *
     * @param wv the web view
     */
    @Override
    public void setWebView(final WebView wv) {
        this.wv = wv;
    }

    @Override
    public ArrayList<String> getAudioTracksLanguages() {
        ArrayList<String> languages = new ArrayList<String>();
        // Below API 16 the list holds one empty string. On newer versions it is empty when there
        // are no audio tracks.
        if (_mp != null && Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
            TrackInfo[] trackInfo = _mp.getTrackInfo();
            for (TrackInfo info : trackInfo)
                if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    // Only the first space-separated word of the track language is kept.
                    languages.add(info.getLanguage().split(" ")[0]);
                    consoleLog(logPlayer, "NativePlayer: getAudioLanguages()", "track info: " + info.getLanguage());
                }
        } else languages.add("");
        consoleLog(logPlayer, "NativePlayer: getAudioLanguages()", "languages: " + languages);
        return languages;
    }

    @Override
    public int getCurrentAudioTrack() {
        int currentTrack = 0;
        if (_mp != null && Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            // On API 21+ this is an index into the full getTrackInfo list, or -1 when none is
            // selected, not the 1-based audio number that selectAudioTrack takes. Below API 21 the
            // result is 0.
            currentTrack = _mp.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        }
        consoleLog(logPlayer, "NativePlayer: getCurrentAudioTrack()", "current track index: " + currentTrack);
        return currentTrack;
    }

    @Override
    public void selectAudioTrack(final int index) {
        int track = findTrackIndexFor(index, TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        // -1: no such audio track and none selected.
        if (_mp != null && track != -1 && Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
            _mp.selectTrack(track);
            // The language is read from the full track list at the same mapped index.
            consoleLog(logPlayer, "NativePlayer: selectAudioTrack()", "select track: " + track + ", lang: " + _mp.getTrackInfo()[track].getLanguage());
        }
    }

    /**
     * Maps a 1-based number among the tracks of one type to that track's index in the full list.
     * For tracks [video, audio, audio] and index 2, the audio tracks count up at j=1 and j=2, so 2
     * is returned. An index of 0 or less never matches.
     */
    private int findTrackIndexFor(final int index, final int mediaTrackType) {
        int k = 0;
        if (_mp != null && Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            final TrackInfo[] trackInfo = _mp.getTrackInfo();
            int i = 0;
            for (int j = 0; j < trackInfo.length; ++j) {
                if (trackInfo[j].getTrackType() == mediaTrackType && ++i == index) {
                    return j;
                }
            }
            consoleLog(logPlayer, "NativePlayer: findTrackIndexFor", "not find index");
            // With no match, the currently selected track of that type is returned instead. Below
            // API 21 the method returns 0.
            k = _mp.getSelectedTrack(mediaTrackType);
        }
        return k;
    }

    @Override
    public void setSubtitles(Context context, int number) {
        if (_mp != null && Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            try {
                // The stored uri is added again as a teletext source on each call. A failure is
                // only logged, and selection then uses whatever tracks already exist.
                _mp.addTimedTextSource(context, uri, "application/text-dvb_teletext");
            } catch (Exception e) {
                consoleLog(logPlayer, "NativePlayer: setSubtitles", "error: " + e.getMessage());
            }
            // The number is 1-based among the timed-text tracks; -1 when there is none.
            int trackIndex = findTrackIndexFor(number, TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
            // The listener only logs each subtitle text; it renders nothing.
            _mp.setOnTimedTextListener((mp, text) -> {
                if (text != null)
                    consoleLog(logPlayer, "NativePlayer: onTimedText", "subtitle: " + text.getText());
                else
                    consoleLog(logPlayer, "NativePlayer: onTimedText", "subtitle: null");
            });
            if (trackIndex != -1) {
                _mp.selectTrack(trackIndex);
                consoleLog(logPlayer, "NativePlayer: setSubtitles()", "select track: " + _mp.getSelectedTrack(TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) + ", lang: " + _mp.getTrackInfo()[trackIndex].getLanguage());
            }
            // Logs the whole track list after selection so that the chosen index can be checked.
            consoleLog(logPlayer, "NativePlayer: setSubtitles()", "TRACKINFO" + Arrays.toString(_mp.getTrackInfo()));
        }
    }
}
