/*
 * Wraps an IjkMediaPlayer behind the IPlayer interface and adds self-recovery for live streams.
 * The constructor fixes the decoder options. setDataSource supplies the context that the prepare
 * and info callbacks read later. setWebView gives reloadUrl a page to signal. Several paths end in
 * reloadUrl: a 3.5 s poll for stalled playback, a repeating retry after errors, completion and
 * some info events of stream content, and a per-second freeze check that starts once a stream is
 * prepared. The global flags MainActivity._mime, on_pause and _paused decide which of these paths
 * run.
 */
package ru.drarira.stblib.Players;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ru.drarira.stblib.Controller.Controller;
import ru.drarira.stblib.Controller.Logs;
import ru.drarira.stblib.MainActivity;
import ru.drarira.stblib.R;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

/**
 * Two timers are used. The reconnect timer carries the polling from setWebView and the retry task
 * of the last error. The freez timer samples playback position for stream content. Both are
 * cancelled in release().
 */
public class IJKPlayer implements IPlayer {
    /**
     * Once it is cancelled in release(), any further schedule on this Timer throws
     * IllegalStateException.
     */
    private final Timer reconnect = new Timer();
    /**
     * Created anew on each stream prepare; stays null until the first one.
     */
    private Timer freez = null;
    /**
     * Holds the repeating error-retry task so that a later error or a prepare can cancel it.
     */
    private TimerTask retry = null;
    /**
     * Set only by setDataSource. The prepare listener, the info listener and the language names
     * all read it, so setDataSource must run before preparing.
     */
    private Context _ctx;
    private final IjkMediaPlayer _mp = new IjkMediaPlayer();
    /**
     * The page that reloadUrl signals. While it is null, reloads do nothing and the freeze sampler
     * stops itself.
     */
    private WebView wv;

    public void setSpeed(float speed) {
        // Only speeds in (0, 2] reach the player; any other value is ignored and not logged.
        if (speed > 0 && speed <= 2) {
            _mp.setSpeed(speed);
            Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: setSpeed", Float.toString(speed));
        }
    }
    public void setVolume(float volume) {
        // Callers pass a 0–100 scale, so 50 becomes 0.5 for both channels.
        volume = volume / 100;
        _mp.setVolume(volume, volume);
        Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: setVolume", Float.toString(volume));
    }
    public void setMute(boolean mute) {
        if (_mp != null) {
            // Unmuting restores full volume 1.0, not the level last set by setVolume.
            if (mute) _mp.setVolume(0, 0);
            else _mp.setVolume(1, 1);
        }
    }
    public void pause() {
        _mp.pause();
    }
    public void start() {
        try {
            _mp.start();
        } catch (Exception exception) {
            Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: start error", exception.getMessage());
        }
        // Logged whether or not start() threw.
        Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: start", String.valueOf(_mp.getMediaInfo()));
    }
    public void stop() {
        _mp.stop();
    }
    public int getCurrentPosition() {
        // The library returns a long; the cast to int matches the IPlayer signature.
        return (int) _mp.getCurrentPosition();
    }
    public int getDuration() {
        return (int) _mp.getDuration();
    }
    public void seekTo(int position) {
        _mp.seekTo(position);
    }
    public void reset() {
        _mp.reset();
    }
    public void release() {
        _mp.release();
        reconnect.cancel();
        if (freez != null) {
            freez.cancel();
        }
    }

    public void setOnCompletionListener(IPlayer.OnCompletionListener listener) {
        _mp.setOnCompletionListener(mp -> {
            // For stream content, an end of media is treated as a drop: the page is signalled to
            // reload, and the caller's listener is never told of completion.
            if (MainActivity._mime.equals("stream")) {
                reloadUrl(wv);
            }
            else {
                if (listener != null) {
                    listener.onCompleted(this);
                }
            }
        });
    }
    public void setOnPreparedListener(IPlayer.OnPreparedListener listener) {
        _mp.setOnPreparedListener(mp -> {
            // The caller is notified before track selection and freeze checking begin.
            listener.onPrepared(this);
            // The stream plays again: no more retries.
            if (retry != null) retry.cancel();
            if (wv != null) {
                setAudioTracksLocale();
            }
            if (MainActivity._mime.equals("stream")) {
                // Needs _ctx from setDataSource. The freeze check is on unless CHECK_FREEZ is
                // stored as false.
                SharedPreferences sp = _ctx.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
                if (sp.getBoolean("CHECK_FREEZ", true)) {
                    Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: setOnPreparedListener", "start check freez");
                    // Each prepare replaces the previous sampler, so only one runs at a time.
                    if (freez != null) freez.cancel();
                    freez = new Timer();
                    freez.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Sampling is posted to the main thread, so checkFreez and reloadUrl
                            // run there and not on the timer thread.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if  (wv != null) {
                                    checkFreez(_mp.getCurrentPosition(), wv);
                                }
                                else {
                                    // With no page to signal, the sampler cancels its own timer
                                    // until the next prepare.
                                    freez.cancel();
                                }
                            });
                        }
                    }, 1000, 1000);
                }
            }
        });
    }
    public void setOnErrorListener(IPlayer.OnErrorListener listener) {
        _mp.setOnErrorListener((mp, what, extra) -> {
            Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: setOnErrorListener", "onError: (" + what + ", " + extra + ")");
            // A retry is scheduled when playback stopped without a user pause, or whenever what is
            // 801. It repeats every 5 s until the next prepare or release() cancels it. Each such
            // error replaces the repeating task.
            if ((!_mp.isPlaying() && !MainActivity.on_pause && !MainActivity._paused) || what == 801) {
                if (retry != null) retry.cancel();
                retry = new TimerTask() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            reloadUrl(wv);
                        });
                    }
                };
                // The first reload is posted at once, with no delay.
                reconnect.schedule(retry, 0, 5000);
            }
            // The caller's listener runs after any retry is scheduled, and its result is returned
            // to the player unchanged.
            return listener.onError(this,what, extra);
        });
    }
    public void setOnSeekCompleteListener(IPlayer.OnSeekCompleteListener listener) {
        _mp.setOnSeekCompleteListener(mp -> listener.onSeekCompleted(this));
    }
    public void setDisplay(SurfaceHolder holder) {
        _mp.setDisplay(holder);
    }
    public void setDataSource(Context context, Uri uri) {
        // The context is kept even if the call fails. The failure is only logged, so callers never
        // see the IOException that IPlayer declares.
        _ctx = context;
        try {
            _mp.setDataSource(context, uri);
        } catch (Exception e) {
            Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: setDataSource", e.getMessage());
        }
    }
    public void setSubtitles(Context context, int number) {
        // NOT SUPPORTED FOR IJK PLAYER
    }
    public void prepareAsync() {
        try {
            _mp.prepareAsync();
        }  catch (Exception e) {
            Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: prepareAsync", e.getMessage());
        }
    }
    public PlayerType getType() {
        return PlayerType.IJK;
    }
    public void setWebView(WebView wv) {
        this.wv = wv;
        // Each call adds one more polling task. It first runs after 3.5 s and then every 3.5 s,
        // posting a reload whenever playback has stopped without a user pause.
        reconnect.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!_mp.isPlaying() && !MainActivity.on_pause && !MainActivity._paused) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        reloadUrl(wv);
                    });
                }
            }
        }, 3500, 3500);
    }

    public IJKPlayer(int renderer) {
        // This uses contains, while the listeners use equals. So any _mime containing "stream"
        // loops, but only exactly "stream" gets completion reloads and freeze checks.
        if (MainActivity._mime.contains("stream")) {
            _mp.setLooping(true);
        }
        // The renderer value is passed straight through as the mediacodec option, so renderer 1
        // sets mediacodec=1. Renderer 2 leaves that option unset.
        if (renderer != 2) {
            _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", renderer);
        }
        Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: main", "setRenderMode mode = " + renderer);
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "vf0", "yadif"); // Фильтр деинтерлейсинга
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1); // Способ декодирования видео. (1 - всё видео / 0 - только HEVC)
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 2000000); // Время для входного анализа содержимого. [0-10000000]
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "auto_convert", 1); // Автоматическое преобразование видео. (1 - преобразовать / 0 - не производить конвертацию)
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0); // Использовать OpenSL ES для вывода звука
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1); // Drop frames when cpu is too slow. (0 - off / 1 - auto / 2 - on / 5 - max)
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0); // Запускаем воспроизведение видео автоматически. (0 - отключить / 1 - включить)
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48); // Пропустить фильтр петли. (-16 - auto / 0 - off / 1 - non-ref / 4 - default / 16 - partial / 48 - non-intra / 64 - all)
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1); // Enable to seek to exact same position instead of nearest key-frame. (0 - off / 1 - on)
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"sync", "video"); // Синхронизация по видео
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "android_version", android.os.Build.VERSION.SDK_INT); // Версия Android
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", 10000000); // Время на ошибку
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "reconnect", 10); // Авто переподключение при обрыве стрима
        // A reload follows the event what 702 with extra 1, and also any info event that arrives
        // while Controller reports no network. Returning false leaves the event unhandled.
        _mp.setOnInfoListener((mp, what, extra) -> {
            Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: main", "onInfo: what: " + what + ", extra: " + extra);
            if (what == 702 && extra == 1) reloadUrl(wv);
            if (!Controller.isNetworkAvailable(_ctx)) reloadUrl(wv);
            return false;
        });
    }
    /**
     * Returns true as soon as any entry from getAllNetworkInfo is CONNECTED. Returns false when no
     * connectivity service is available.
     */
    private boolean isNetworkAvailable() {
        boolean isAvailable = false;
        ConnectivityManager mConnectivityManager = (ConnectivityManager) _ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager != null) {
            NetworkInfo[] infos = mConnectivityManager.getAllNetworkInfo();

            for (NetworkInfo mInfo : infos) {
                if (mInfo.getState() == NetworkInfo.State.CONNECTED) {
                    isAvailable = true;
                    break;
                }
            }
        }
        return isAvailable;
    }
    private void setAudioTracksLocale() {
        // Below Jelly Bean, no track is selected at all.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: setAudioTracksLocale()", "locale language: " + Locale.getDefault().getLanguage());
            try {
                // selectAudioTrack takes a 1-based audio index; the finder's is 0-based.
                selectAudioTrack(findAudioTracksLocale(getAudioTracksLanguages()) + 1);
            } catch (Exception e) {
                Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: setAudioTracksLocale()", "Error: " + e.getMessage());
            }
        }
    }
    /**
     * Returns one entry per audio track, in track order, holding the first word of its language
     * tag. An "und" tag becomes the resource name plus the absolute track index: tracks [video,
     * audio "und", audio "eng stereo"] give [name1, "eng"]. Below Jelly Bean the list is one empty
     * string.
     */
    public ArrayList<String> getAudioTracksLanguages() {
        ArrayList<String> languages = new ArrayList<>();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            IjkTrackInfo[] tracks = _mp.getTrackInfo();

            for (int i = 0; i < tracks.length; i++) {
                if (tracks[i].getTrackType() == IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    if (tracks[i].getLanguage().split(" ")[0].equalsIgnoreCase("und")) {
                        languages.add(_ctx.getResources().getString(R.string.name_audio_language) + i);
                    } else {
                        languages.add(tracks[i].getLanguage().split(" ")[0]);
                    }
                    Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: getAudioLanguages()", "track info: " + tracks[i].getLanguage());
                }
            }
        } else
            languages.add("");
        Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: getAudioLanguages()", "languages: " + languages);
        return languages;
    }
    public int getCurrentAudioTrack() {
        // This is the index used with getTrackInfo(), not the 1-based audio number that
        // selectAudioTrack takes.
        int audioTrackPos = _mp.getSelectedTrack(IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: getCurrentAudioTrack()", "current track index: " + audioTrackPos);
        return audioTrackPos;
    }
    public void selectAudioTrack(int number) {
        // The number is 1-based among audio tracks. A number out of range falls back to the
        // currently selected track.
        int audioTrackPos = findTrackIndexFor(number, IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        // The current audio track is deselected before the new one is selected. If the number was
        // out of range, both calls refer to the same track.
        _mp.deselectTrack(_mp.getSelectedTrack(IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO));
        _mp.selectTrack(audioTrackPos);
        IjkTrackInfo[] tracks = _mp.getTrackInfo();
        Logs.consoleLog(MainActivity.logPlayer, "IJKPlayer: selectAudioTrack()", "select track: " + audioTrackPos + ", lang: " + tracks[audioTrackPos].getLanguage());
    }
    // Returns the absolute index of the targetTrackIndex-th (1-based) track of the given type
    private int findTrackIndexFor(int targetTrackIndex, int trackType) {
        IjkTrackInfo[] tracks = _mp.getTrackInfo();
        int currentTrackIndex = 0;

        // Only tracks of the requested type are counted: with tracks [video, audio, audio] and
        // target 2, the count reaches 2 at index 2, and 2 is returned.
        for (int index = 0; index < tracks.length; index++) {
            if (tracks[index].getTrackType() == trackType) {
                currentTrackIndex++;
                if (currentTrackIndex == targetTrackIndex) {
                    return index;
                }
            }
        }

        return _mp.getSelectedTrack(trackType);
    }
}
