/*
 * Defines the common contract for the app's player back ends, together with shared recovery
 * helpers. Implementations supply the playback, listener and audio-track methods. The default
 * methods pick an audio track by device language, tell the page in a WebView to reload, and detect
 * frozen playback from sampled positions. The freeze samples live in one interface constant, so
 * every implementation and instance feeds the same list.
 */
package ru.drarira.stblib.Players;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.drarira.stblib.Controller.Logs;
import ru.drarira.stblib.MainActivity;

public interface IPlayer {

    /**
     * Implementations report one of these from getType().
     */
    enum PlayerType {
        Native,
        IJK,
        Exo,
        VLC,
        EXT
    }
    interface OnCompletionListener {
        void onCompleted(IPlayer mp);
    }
    interface OnPreparedListener {
        void onPrepared(IPlayer mp);
    }
    interface OnSeekCompleteListener {
        void onSeekCompleted(IPlayer mp);
    }
    interface OnErrorListener {
        boolean onError(IPlayer mp, int what, int extra);
    }
    void setSpeed(float speed);
    void setVolume(float volume);
    void setMute(boolean mute);
    void pause();
    void start();
    void stop();
    int getCurrentPosition();
    int getDuration();
    void seekTo(int pos);
    void setDisplay(SurfaceHolder surfaceHolder);
    void reset();
    void release();
    void setDataSource(Context context, Uri uri) throws IOException;
    void setSubtitles(Context context, int number);
    void prepareAsync();
    void setOnCompletionListener(OnCompletionListener listener);
    void setOnPreparedListener(OnPreparedListener listener);
    void setOnSeekCompleteListener(OnSeekCompleteListener listener);
    void setOnErrorListener(OnErrorListener listener);
    void setWebView(WebView wv);
    PlayerType getType();

    /**
     * Подбор дорожки audio для языка
     * @param languages - список языков
     * @return индекс найденого языка
     */
    default int findAudioTracksLocale(ArrayList<String> languages) {
        // Matching is by case-insensitive substring, so entries such as "rus" or "russian" match
        // the device language "ru".
        String defLang = Locale.getDefault().getLanguage().toLowerCase();
        Log.d("findAudioTracksLocale", "Start: " + languages + ", defLang: " + defLang);

        String lang;
        // finalTrack starts at 0, so the first track is chosen when nothing matches.
        int track_ru = -1, track_be = -1, track_uk = -1, finalTrack = 0;

        for (int i = 0; i < languages.size(); i++) {
            lang = languages.get(i).toLowerCase();
            if (lang.contains(defLang)) {
                Log.d("findAudioTracksLocale", "Result: " + i + ", language: " + languages.get(i));
                return i;
            }
            // These record the last track containing each code, because later matches overwrite
            // earlier ones.
            if (lang.contains("ru")) track_ru = i;
            if (lang.contains("be")) track_be = i;
            if (lang.contains("uk")) track_uk = i;

            Log.d("findAudioTracksLocale", "[" + i + "] - track_ru=" + track_ru + ", track_be=" + track_be + ", track_uk=" + track_uk);
        }

        // Without a direct match, a ru, be or uk device tries the other two languages in a fixed
        // order. For device "ru" with ["eng", "ukr"], nothing contains "ru", track_uk is 1, and 1
        // is returned.
        switch (defLang) {
            case "ru":
                if (track_be != -1) { finalTrack = track_be; break; }
                if (track_uk != -1) { finalTrack = track_uk; }
                break;
            case "be":
                if (track_ru != -1) { finalTrack = track_ru; break; }
                if (track_uk != -1) { finalTrack = track_uk; }
                break;
            case "uk":
                if (track_ru != -1) { finalTrack = track_ru; break; }
                if (track_be != -1) { finalTrack = track_be; }
                break;
        }

        Log.d("findAudioTracksLocale", "Result: " + finalTrack + ", language: " + languages.get(finalTrack));
        return finalTrack;
    }
    /**
     * Получение списка дорожек audio
     * @return список языков
     */
    ArrayList<String> getAudioTracksLanguages();
    /**
     * Получение номера текущей дорожки audio
     * @return номер текущей дорожки audio
     */
    int getCurrentAudioTrack();

    /**
     * Установка дорожки audio
     * @param id - id языка
     */
    void selectAudioTrack(int id);
    default void reloadUrl(WebView wv) {
        Logs.consoleLog(MainActivity.logPlayer, "Controller: reloadUrl", "reloadUrl");
        // evaluateJavascript exists only from KitKat on, so older devices get no reload. A null
        // page is ignored as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (wv != null) {
                // The page's stb object receives 'sleep' and then 'wakeup', in that order.
                wv.evaluateJavascript("javascript:(function() {stb.onEvent('sleep');})()", null);
                wv.evaluateJavascript("javascript:(function() {stb.onEvent('wakeup');})()", null);
            }
        }
    }
    /**
     * Interface fields are implicitly public static final, so this single list is shared by all
     * IPlayer instances.
     */
    List<Long> checkFreez = new ArrayList<>();
    default void checkFreez(long currentPosition, WebView wv) {
        boolean allEqual = false;
        checkFreez.add(currentPosition);
        // With one-second samples, 10 equal positions mean about 10 s with no progress. Unless all
        // ten are equal and not 0 (0: playback not started), the oldest sample is dropped, so the
        // list keeps a window of the last ten samples.
        if (checkFreez.size() == 10) {
            // Ten samples of 5000 give a frequency of 10, so allEqual holds and a reload follows.
            // Ten samples of 0 drop the oldest sample instead.
            allEqual = Collections.frequency(checkFreez, checkFreez.get(0)) == checkFreez.size();
            if (!allEqual || checkFreez.get(0) == 0) {
                checkFreez.remove(0);
                allEqual = false;
            }
        }
        if (allEqual) {
            Logs.consoleLog(MainActivity.logPlayer, "Controller: checkFreez()", "checkFreez=" + Arrays.toString(checkFreez.toArray()) + ", allEqual=" + allEqual);
            // The list is cleared before the reload, so ten fresh samples are needed before the
            // next freeze can be detected.
            checkFreez.clear();
            Logs.consoleLog(MainActivity.logPlayer, "Controller: checkFreez()", "checkFreez=" + Arrays.toString(checkFreez.toArray()) + ", allEqual=" + allEqual);
            reloadUrl(wv);
            Logs.consoleLog(MainActivity.logPlayer, "Controller: checkFreez()", "checkFreez=" + Arrays.toString(checkFreez.toArray()) + ", allEqual=" + allEqual);
        }
    }
}
