/*
 * Exposes a MediaPlayerExt through the IPlayer interface. Most calls are forwarded only while the
 * player exists, and after release() they do nothing or return 0. Player callbacks are passed on
 * to the listeners stored by the setters, with two additions. A qualifying error starts a reload
 * of the web view every 5 seconds on the main thread, and the next prepare cancels it. For the
 * "stream" mime, a prepare starts a once-a-second checkFreez call with the current position.
 * setDataSource and setWebView must run before prepareAsync, because the prepare handler reads the
 * context, uri and web view they store.
 */
package ru.drarira.stblib.Players;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.media.PlaybackParams;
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

import ru.drarira.stblib.Controller.Logs;
import ru.drarira.stblib.MainActivity;
import ru.drarira.stblib.Players.MediaPlayerExt.MediaPlayerExt;

public class NativePlayerExt implements IPlayer {

    //Объект собственного медиаплеера для nativeplayer
    private MediaPlayerExt _mp;
    /**
     * Stored by setDataSource. For the "stream" mime, the prepare handler reads preferences
     * through it, so it has to be set before prepareAsync.
     */
    private Context context;
    /**
     * Kept so that setSubtitles can add the same source again as a timed-text source.
     */
    private Uri uri;
    private OnCompletionListener _onComplete;
    private OnErrorListener _onError;
    private OnPreparedListener _onPrepared;
    private OnSeekCompleteListener _onSeeked;
    /**
     * Passed to reloadUrl and checkFreez. While it is null, the prepare handler skips
     * audio-language selection, and a running freeze timer cancels itself.
     */
    private WebView wv;
    /**
     * One timer for the whole instance, shared by every reload task and cancelled only in
     * release().
     */
    private final Timer reconnect = new Timer();
    /**
     * Replaced on each prepare for streams, so only the newest timer keeps sampling the position.
     */
    private Timer freez;
    /**
     * The reload task currently scheduled on reconnect. It is cancelled on prepare or replaced by
     * the next qualifying error.
     */
    private TimerTask retry;

    public NativePlayerExt() {
        _mp = new MediaPlayerExt();

        // Looping is switched on for any mime that contains "stream", while the completion and
        // prepare handlers below test for exactly "stream".
        if (MainActivity._mime.contains("stream")) {
            _mp.setLooping(true);
        }
        //Внутренняя реализация колбека onCompletion
        //Анонимный интерфейсный класс вызываемый при завершении проигрывания
        _mp.setOnCompletionListener(mediaPlayer -> {
            // For a plain stream, reaching the end reloads the URL in the web view instead of
            // telling the completion listener.
            if (MainActivity._mime.equals("stream")) {
                reloadUrl(wv);
            } else {
                if (_onComplete != null) _onComplete.onCompleted(NativePlayerExt.this);
            }
        });

        //Внутренняя реализация колбека onInfo
        _mp.setOnInfoListener((mediaPlayer, what, extra) -> {
            Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: NativePlayer", "onInfo: (" + what + ", " + extra + ")");
            // Returning false leaves the info event unhandled, so this handler only logs it.
            return false;
        });


        //Внутренняя реализация колбека onError
        //Если колбек существует - то и в самом ПО он должен быть вызван
        _mp.setOnErrorListener((mediaPlayer, what, extra) -> {
            Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: NativePlayer", "onError: (" + what + ", " + extra + ")");

                // Reconnect when the error arrives while nothing is playing and the app is not
                // paused, or when the code is 801 regardless of state. A qualifying error replaces
                // the running 5-second reload task, which the next prepare or release() cancels.
                if ((!_mp.isPlaying() && !MainActivity.on_pause && !MainActivity._paused) || what == 801) {
                    if (retry != null) retry.cancel();
                    retry = new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the timer's background thread, and this post moves
                            // reloadUrl onto the main thread where the WebView lives.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                reloadUrl(wv);
                            });
                        }
                    };
                    // A delay of 0 and a period of 5000 ms: the first reload happens at once, then
                    // again every 5 seconds until cancelled.
                    reconnect.schedule(retry, 0, 5000);
                }
            // The error listener's return value becomes the answer given to the player about
            // whether the error was handled; with no listener, the answer is false.
            if (_onError != null) return _onError.onError(NativePlayerExt.this, what, extra);
            return false;
        });

        //Внутренняя реализация колбека onPrepared
        //Если колбек существует - то и в самом ПО он должен быть вызван
        _mp.setOnPreparedListener(mediaPlayer -> {
            // The stream plays again: no more retries.
            if (retry != null) retry.cancel();
            // Language selection and the freeze check sit inside this test, so they run only when
            // an onPrepared listener has been set.
            if (_onPrepared != null) {
                _onPrepared.onPrepared(NativePlayerExt.this);
                if (wv != null) setAudioTracksLocale();
                // Preference "CHECK_FREEZ" defaults to true, so the check runs unless the setting
                // was stored as false.
                if (MainActivity._mime.equals("stream") && context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getBoolean("CHECK_FREEZ", true)) {
                    Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: setOnPreparedListener","start check freez");
                    // A new timer is created on every prepare and the earlier one is cancelled, so
                    // one timer samples the player and release() stops it.
                    if (freez != null) freez.cancel();
                    freez = new Timer();
                    // Starts after 1000 ms and repeats every 1000 ms. Each tick hops to the main
                    // thread before it reads the position.
                    freez.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                // Once release() has nulled _mp, or if no web view is set, the
                                // tick cancels its own timer instead of checking.
                                if (_mp != null && wv != null)
                                    checkFreez(_mp.getCurrentPosition(), wv);
                                else
                                    freez.cancel();
                                });
                        }
                        }, 1000, 1000);

                }
            }

        });

        //Внутренняя реализация колбека onSeekComplete
        //Если колбек существует - то и в самом ПО он должен быть вызван
        _mp.setOnSeekCompleteListener(mediaPlayer -> {
            if (_onSeeked != null)
                _onSeeked.onSeekCompleted(NativePlayerExt.this);
        });
    }

    //штатно
    @Override
    public void pause() {
        Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: NATPL", "pause()");
        if (_mp != null) _mp.pause();
    }

    @Override
    public void start() {
        if (_mp != null) _mp.start();
    }

    @Override
    public void stop() {
        if (_mp != null) _mp.stop();
    }

    @Override
    public int getDuration() {
        if (_mp != null) return _mp.getDuration();
        return 0;
    }

    @Override
    public void seekTo(int millis) {
        if (_mp != null) _mp.seekTo(millis);
    }

    @Override
    public int getCurrentPosition() {
        if (_mp != null) return _mp.getCurrentPosition();
        return 0;
    }

    @Override
    public void reset() {
        if (_mp != null) _mp.reset();
    }

    @Override
    public void release() {
        // Guarded by _mp, so a second release() does nothing. Reset runs before release, and
        // nulling _mp turns the forwarding methods into no-ops.
        if (_mp != null) {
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
    public void setDisplay(SurfaceHolder sh) {
        if (_mp != null) _mp.setDisplay(sh);
    }

    //штатно
    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        // The uri is logged through toString before anything else, so it must not be null.
        Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: NATPL", "setDataSource:|" + uri.toString() + "|");
        // Context and uri are stored even after release(), when _mp is null and nothing is
        // forwarded.
        this.context = context;
        this.uri = uri;
        if (_mp != null) {
            _mp.setDataSource(context, uri);
            // Both branches route audio to the music stream: through AudioAttributes on API 21 and
            // up, through the older stream-type call below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                _mp.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
            } else {
                _mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            _mp.setScreenOnWhilePlaying(true);
        }
    }

    @Override
    public void setSpeed(float speed) {
        // Speeds outside 0 to 2, or any call below API 23, are ignored without a message. For
        // example, setSpeed(2.5f) leaves the speed unchanged.
        if (_mp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && speed >= 0 && speed <= 2) {
            PlaybackParams playbackParams = _mp.getPlaybackParams();
            playbackParams.setSpeed(speed);
            _mp.setPlaybackParams(playbackParams);
        }
    }

    @Override
    public void setVolume(float volume) {
        if (_mp != null) {
            // Takes a 0–100 scale and applies it to both channels. For example, 50 becomes 0.5
            // left and right.
            _mp.setVolume(volume / 100f, volume / 100f);
            Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: Native: setVolume", String.valueOf(volume/100f));
        }
    }

    @Override
    public void setMute(boolean mute) {
        if (_mp != null) {
            // Unmuting sets full volume 1.0, not the level from setVolume. After setVolume(40),
            // unmute plays at 100.
            if (mute)
                _mp.setVolume(0f,0f);
            else {
                _mp.setVolume(1f,1f);
            }
        }
    }

    /**
     * Called from the prepare handler. Any exception is caught and logged, so a failed lookup
     * leaves the player's default audio track in place.
     */
    private void setAudioTracksLocale() {
        try {
            if (_mp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: setAudioTracksLocale()", "start find locale language for audiotrack: locale - " + Locale.getDefault().getLanguage());
                // The index found in the language list is shifted by one, to the 1-based number
                // among the audio tracks, and mapped into the full track list. For example, with
                // track info [video, audio-en, audio-ru], list position 1 ("ru") becomes track
                // index 2.
                int currentAudioTrack = findTrackIndexFor(findAudioTracksLocale(getAudioTracksLanguages()) + 1, TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
                _mp.selectTrack(currentAudioTrack);
            }
        } catch (Exception e) {
            Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: setAudioTracksLocale()", "Error: " + e.getMessage());
        }
    }

    //штатно
    @Override
    public void prepareAsync() {
        if (_mp != null) _mp.prepareAsync();
    }

    @Override
    public PlayerType getType() {
        return PlayerType.Native;
    }

    @Override
    public void setWebView(WebView wv) {
        this.wv = wv;
    }

    @Override
    public ArrayList<String> getAudioTracksLanguages() {
        ArrayList<String> languages = new ArrayList<String>();

        // Without a player, or below API 16, the list holds one empty string rather than being
        // empty.
        if (_mp == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            languages.add("");
            Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: getAudioLanguages()", "languages: " + languages);
            return languages;
        }

        MediaPlayer.TrackInfo[] trackInfo = _mp.getTrackInfo();
        for (MediaPlayer.TrackInfo info : trackInfo) {
            if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                // Keeps only the text before the first space. For example, a language reported as
                // "eng stereo" is stored as "eng".
                languages.add(info.getLanguage().split(" ")[0]);
                Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: getAudioLanguages()", "track info: " + info.getLanguage());
            }
        }
        Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: getAudioLanguages()", "languages: " + languages);
        return languages;
    }

    @Override
    public int getCurrentAudioTrack() {
        // Stays 0 below API 21. Otherwise it is an index into the full track list, or -1 with no
        // audio selected, not the 1-based audio number that selectAudioTrack takes.
        int currentTrack = 0;
        if (_mp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            currentTrack = _mp.getSelectedTrack(TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        }
        Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: getCurrentAudioTrack()", "current track index: " + currentTrack);
        return currentTrack;
    }

    @Override
    public void selectAudioTrack(int number) {
        // The number counts audio tracks from 1.
        int trackIndex = findTrackIndexFor(number, TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        // -1: no such audio track and none selected.
        if (_mp != null && trackIndex != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            _mp.selectTrack(trackIndex);
            // The language is looked up again through getTrackInfo, using the same index that was
            // just selected.
            Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: selectAudioTrack()", "select track: " + trackIndex + ", " + "lang: " + _mp.getTrackInfo()[trackIndex].getLanguage());
        }
    }

    /**
     * Walks the full track list, counting only tracks of trackType, and returns the list index of
     * the index-th one. For example, with [video, audio, timedtext, audio] and index 2 for audio,
     * the count reaches 2 at i = 3, so it returns 3. When the index is 0, negative or past the
     * count, it returns the track of that type that is already selected. Below API 21 it returns
     * 0.
     */
    private int findTrackIndexFor(int index, int trackType) {
        if (_mp == null || Build.VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) {
            return 0;
        }

        int trackCount = 0;
        TrackInfo[] trackInfo = _mp.getTrackInfo();

        for (int i = 0; i < trackInfo.length; i++) {
            if (trackInfo[i].getTrackType() != trackType) continue;

            ++trackCount;

            if (trackCount == index) {
                return i;
            }
        }
        Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: findTrackIndexFor", "not find index");
        return _mp.getSelectedTrack(trackType);
    }

    @Override
    public void setSubtitles(Context context, int number) {
        if (_mp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // The playback uri itself is added with a teletext mime. A failure is only logged,
                // and selection then goes on with the existing tracks.
                _mp.addTimedTextSource(context, uri, "application/text-dvb_teletext");
            } catch (Exception e) {
                Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: setSubtitles", "error: " + e.getMessage());
            }

            // The number is 1-based among the timed-text tracks; -1 when there is none.
            int trackIndex = findTrackIndexFor(number, TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);

            // Received subtitle text is only logged and is not drawn anywhere.
            _mp.setOnTimedTextListener((mp, text) -> {
                if (text != null) {
                    Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: onTimedText", "subtitle: " + text.getText());
                } else {
                    Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: onTimedText", "subtitle: null");
                }
            });

            // With -1, the timed-text selection is left as it was.
            if (trackIndex != -1) {
                _mp.selectTrack(trackIndex);
                Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: setSubtitles()", "select track: " + _mp.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) + ", " + "lang: " + _mp.getTrackInfo()[trackIndex].getLanguage());
            }
            // The whole track list is logged after the selection, whether or not a track was
            // chosen.
            Logs.consoleLog(MainActivity.logPlayer, "NativePlayerExt: setSubtitles()", "TRACKINFO" + Arrays.toString(_mp.getTrackInfo()));
        }
    }

}
