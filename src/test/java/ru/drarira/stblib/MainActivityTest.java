/*
 * Drives MainActivity with ShadowMediaPlayer media behind the native players. The tests cover
 * automatic start after preparation, the play/pause key freezing and resuming the position, the
 * on_pause flag following the lifecycle, choosing NativePlayerExt from the settings with an empty
 * type, and a launch with no media that plays nothing.
 */
package ru.drarira.stblib;

import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import ru.drarira.stblib.Players.IPlayer;
import ru.drarira.stblib.Players.NativePlayerExt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The address is never fetched; ShadowMediaPlayer serves the MediaInfo that Device.settings
     * registers for it.
     */
    private static final Uri MEDIA = Uri.parse("http://127.0.0.1/film.mp4");

    private static void press(MainActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    }

    @Test
    public void playsThroughNativePlayerAndPausesOnTheKey() {
        // A null player name leaves PLAYER absent, so the native player is the one chosen; the
        // media lasts 60000 ms and takes 10 ms to prepare.
        Device.settings(null, MEDIA, new MediaInfo(60000, 10));
        ActivityController<MainActivity> controller = Device.launch(MEDIA, "video");
        MainActivity activity = controller.get();
        Device.idle(1000);
        IPlayer player = activity.player;
        assertEquals(IPlayer.PlayerType.Native, player.getType());
        assertEquals("video", MainActivity._mime);
        // A position above 0 after 1 s shows the prepared listener called start.
        assertTrue("started once prepared", player.getCurrentPosition() > 0);

        press(activity);
        assertTrue(MainActivity._paused);
        int held = player.getCurrentPosition();
        Device.idle(1000);
        // While paused, a full second of looper time leaves the position unchanged.
        assertEquals(held, player.getCurrentPosition());
        press(activity);
        assertFalse(MainActivity._paused);
        Device.idle(1000);
        assertTrue(player.getCurrentPosition() > held);

        controller.pause();
        assertTrue(MainActivity.on_pause);
        controller.resume();
        assertFalse(MainActivity.on_pause);
        // destroy runs onDestroy, which releases the player.
        controller.pause().stop().destroy();
    }

    @Test
    public void playsThroughNativePlayerExtWhenSet() {
        Device.settings("EXT", MEDIA, new MediaInfo(60000, 10));
        MainActivity activity = Device.launch(MEDIA, null).get();
        Device.idle(1000);
        assertTrue(activity.player instanceof NativePlayerExt);
        // A launch with a null type leaves _mime as "".
        assertEquals("", MainActivity._mime);
        assertTrue(activity.player.getCurrentPosition() > 0);
    }

    @Test
    public void aLaunchWithoutMediaPlaysNothing() {
        Device.settings(null, null, null);
        MainActivity activity = Device.launch(null, null).get();
        Device.idle(1000);
        assertEquals(0, activity.player.getCurrentPosition());
        // The only log entry under that tag is the one saying the intent has no media.
        assertEquals(1, ShadowLog.getLogsForTag("MainActivity: surfaceCreated").size());
        assertNull(Device.lastJavascript(activity));
    }
}
