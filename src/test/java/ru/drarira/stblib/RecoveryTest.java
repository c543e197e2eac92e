/*
 * Exercises live-stream recovery on the native player with ShadowMediaPlayer errors and positions.
 * A helper counts page reloads after an error under each combination of on_pause and _paused.
 * Other tests show each of the five players stops retrying once a restarted stream plays, and that
 * a frozen position causes one reload unless CHECK_FREEZ is false.
 */
package ru.drarira.stblib;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import ru.drarira.stblib.Players.IPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Live stream recovery on the native player: errors, retries held back by the pause flags, freezes. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    private static final Uri STREAM = Uri.parse("http://127.0.0.1/live.ts");

    /** Plays a stream whose engine reports what at 500 ms; the number of page reloads after waitMs. */
    private static int reloadsAfterError(boolean onPause, boolean paused, int what, long waitMs) throws Exception {
        // Preparation takes no time, so playback starts as soon as the surface is created.
        MediaInfo media = new MediaInfo(60000, 0);
        media.scheduleErrorAtOffset(500, what, 0);
        Device.settings("Native", STREAM, media);
        ActivityController<MainActivity> controller = Device.launch(STREAM, "stream");
        // Pausing the controller runs onPause, which sets on_pause.
        if (onPause) controller.pause();
        MainActivity._paused = paused;
        // Log lines from setup are dropped, so the count returned covers only reloads after the
        // error.
        ShadowLog.clear();
        Device.idle(500);
        // Retries run on the wall clock, so real time has to pass.
        Device.run(waitMs);
        controller.get().player.release();
        // _paused is static and would otherwise leak into the next call.
        MainActivity._paused = false;
        return Device.reloads();
    }

    @Test
    public void errorsRetryUnlessPausedButAlwaysOn801() throws Exception {
        // An error of kind 1 with neither flag set reloads at once and again 5 s later, so 5200 ms
        // shows two reloads.
        assertEquals("at once and after 5 s", 2, reloadsAfterError(false, false, 1, 5200));
        // Either flag on its own holds back the retry.
        assertEquals(0, reloadsAfterError(true, false, 1, 300));
        assertEquals(0, reloadsAfterError(false, true, 1, 300));
        // Kind 801 reloads once even with both flags set.
        assertEquals(1, reloadsAfterError(true, true, 801, 300));
    }

    @Test
    public void eachPlayerStopsRetryingOnceTheStreamPlaysAgain() throws Exception {
        // Nothing exists at this path, so every player fails; the native players also get the
        // failing MediaInfo for it.
        Uri missing = Uri.parse("file:///nonexistent/live.m3u8");
        Uri live = Device.file(Device.PLAYLIST.replace("#EXT-X-ENDLIST", ""));
        MediaInfo failing = new MediaInfo(60000, 0);
        failing.scheduleErrorAtOffset(500, 1, 0);
        // Working media is registered for the live file, for when the native players are pointed
        // at it later.
        Device.settings(null, live, new MediaInfo(60000, 0));
        List<MainActivity> activities = new ArrayList<>();
        for (String name : new String[] {"Native", "EXT", "Exo", "IJK", "VLC"}) {
            Device.settings(name, missing, failing);
            activities.add(Device.launch(missing, "stream").get());
        }
        Device.idle(500);
        Device.run(300);
        for (MainActivity activity : activities) {
            assertTrue(activity.player.getType() + " retried", Device.lastJavascript(activity).contains("wakeup"));
            // The page starts the stream again, and now it plays.
            activity.setIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(live, "stream"));
            activity.player.reset();
            activity.surfaceCreated(Device.surface(activity).getHolder());
        }
        Device.idle(1000);
        for (MainActivity activity : activities) assertTrue(activity.player.getCurrentPosition() > 0);
        ShadowLog.clear();
        // 5500 ms is longer than the 5 s retry interval seen above, so any retry still pending
        // would appear.
        Device.run(5500);
        int reloads = Device.reloads();
        for (MainActivity activity : activities) activity.player.release();
        assertEquals("no retry once playing", 0, reloads);
    }

    @Test
    public void aFrozenStreamReloadsUnlessCheckFreezIsOff() throws Exception {
        IPlayer.checkFreez.clear();
        Device.settings("Native", STREAM, new MediaInfo(60000, 0));
        MainActivity activity = Device.launch(STREAM, "stream").get();
        Device.idle(1000);
        ShadowLog.clear();
        // The reload waits for about ten one-second samples of an unchanged position.
        assertTrue("after about ten seconds", Device.secondsToReload() >= 8);
        assertEquals("the position stood still for ten samples", 1, Device.reloads());
        activity.player.release();

        // Turning CHECK_FREEZ off before the second launch is the only change between the two
        // runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", 0).edit().putBoolean("CHECK_FREEZ", false).commit();
        IPlayer player = Device.launch(STREAM, "stream").get().player;
        Device.idle(100);
        assertTrue("playing", player.getCurrentPosition() > 0);
        player.release();
        // With CHECK_FREEZ false, nothing is logged under NativePlayer's setOnPreparedListener
        // tag.
        assertTrue(ShadowLog.getLogsForTag("NativePlayer: setOnPreparedListener").isEmpty());
    }
}
