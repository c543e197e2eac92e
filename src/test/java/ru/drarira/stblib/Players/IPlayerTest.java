/*
 * Unit-tests two methods of IPlayer on a NativePlayer with no media. findAudioTracksLocale picks a
 * track for the default locale with set fallbacks, and checkFreez runs the page's wake-up script
 * once enough samples show a non-zero position standing still.
 */
package ru.drarira.stblib.Players;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IPlayerTest {
    /**
     * A NativePlayer that is never given media; only IPlayer's own methods are called on it.
     */
    private final IPlayer player = new NativePlayer();

    private int find(String language, String... tracks) {
        // The default locale is changed for the whole JVM, so the test restores it in finally.
        Locale.setDefault(new Locale(language));
        return player.findAudioTracksLocale(new ArrayList<>(Arrays.asList(tracks)));
    }

    @Test
    public void findAudioTracksLocaleMatchesThenFallsBack() {
        Locale was = Locale.getDefault();
        try {
            // "en" is found inside "eng", so a tag only has to contain the language.
            assertEquals("the language anywhere in a tag", 1, find("en", "rus", "eng"));
            assertEquals("no match", 0, find("en", "fre", "ger"));
            // Russian falls back to "bel" ahead of "ukr": with eng, bel, ukr it returns 1, and
            // with eng, ukr it also returns 1.
            assertEquals(1, find("ru", "eng", "bel", "ukr"));
            assertEquals(1, find("ru", "eng", "ukr"));
            // Belarusian prefers "rus" over "ukr"; Ukrainian, below, prefers "rus" over "bel".
            assertEquals(2, find("be", "eng", "ukr", "rus"));
            assertEquals(1, find("be", "eng", "ukr"));
            assertEquals(2, find("uk", "eng", "bel", "rus"));
            assertEquals(1, find("uk", "eng", "bel"));
        } finally {
            Locale.setDefault(was);
        }
    }

    private String sample(WebView wv, long... positions) {
        for (long position : positions) player.checkFreez(position, wv);
        return shadowOf(wv).getLastEvaluatedJavascript();
    }

    @Test
    public void checkFreezReloadsAfterTenEqualSamplesInAWindow() {
        // checkFreez is static state shared across players and tests, so it is cleared before each
        // scenario.
        IPlayer.checkFreez.clear();
        WebView zeros = new WebView(RuntimeEnvironment.getApplication());
        // Eleven samples of position 0 never count as a freeze.
        assertNull("not started", sample(zeros, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        IPlayer.checkFreez.clear();
        WebView frozen = new WebView(RuntimeEnvironment.getApplication());
        // Nine equal non-zero samples do nothing; the tenth runs the wake-up script.
        assertNull(sample(frozen, 7, 7, 7, 7, 7, 7, 7, 7, 7));
        assertEquals("javascript:(function() {stb.onEvent('wakeup');})()", sample(frozen, 7));
        WebView later = new WebView(RuntimeEnvironment.getApplication());
        // Earlier progress does not count toward the ten: 4000 appears nine times here, and the
        // next sample is the tenth.
        assertNull(sample(later, 1000, 2000, 3000, 4000, 4000, 4000, 4000, 4000, 4000, 4000, 4000, 4000));
        assertEquals("a freeze after progress", shadowOf(frozen).getLastEvaluatedJavascript(), sample(later, 4000));
    }
}
