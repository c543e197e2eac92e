/*
 * Runs VLCPlayer through MainActivity on a local playlist file. The tests check audio track
 * choice, sizing the surface to 16:9 within the window, seek, volume after unmute, finishing at
 * the end, setting up again when a new surface arrives, and the page being told to wake up when a
 * stream cannot be read.
 */
package ru.drarira.stblib;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.videolan.libvlc.MediaPlayer;

import ru.drarira.stblib.Players.IPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VLCPlayerTest {

    @Test
    public void playsFittedToTheWindowInTheDeviceLanguage() throws Exception {
        Device.settings("VLC", null, null);
        MainActivity activity = Device.launch(Device.file(Device.PLAYLIST), "video").get();
        IPlayer player = activity.player;
        assertEquals(1, ShadowLog.getLogsForTag("VLCPlayer: VLC").stream().filter(l -> l.msg.contains("Vout")).count());
        // The English rendition is track 2.
        assertEquals("Track 2 - [en]", 2, player.getCurrentAudioTrack());

        View window = activity.getWindow().getDecorView();
        ViewGroup.LayoutParams size = Device.surface(activity).getLayoutParams();
        // The surface takes the largest 16:9 size that fits. For a 1920x1000 window, min(1920,
        // 1000*16/9=1777) gives 1777 wide, and 1777*9/16 gives 999 high with integer division.
        assertEquals(Math.min(window.getWidth(), window.getHeight() * 16 / 9), size.width);
        assertEquals(size.width * 9 / 16, size.height);

        Device.idle(1000);
        assertTrue("playing", player.getCurrentPosition() >= 1000);
        player.seekTo(3000);
        // The new position reads back at once, without the looper having to run.
        assertEquals(3000, player.getCurrentPosition());
        player.setMute(false);
        // Unmuting before any mute leaves the engine at volume 100.
        assertEquals("unmuted before any mute", 100, Device.<MediaPlayer>field(player, "_mp").getVolume());
        Device.idle(1000);
        // The seek to 3000 plus 1000 ms reaches the 4000 ms end, so completion finishes the
        // activity.
        assertTrue("completed", activity.isFinishing());
    }

    @Test
    public void aNewSurfacePlaysTheMediaAgain() throws Exception {
        Device.settings("VLC", null, null);
        MainActivity activity = Device.launch(Device.file(Device.PLAYLIST), "video").get();
        activity.surfaceCreated(Device.surface(activity).getHolder());
        Device.idle(1000);
        // Each surfaceCreated sets the player up again, which logs "created" once per surface.
        assertEquals(2, ShadowLog.getLogsForTag("VLCPlayer: LOG_VLC").stream().filter(l -> l.msg.contains("created")).count());
        assertTrue(activity.player.getCurrentPosition() >= 1000);
    }

    @Test
    public void anUnreadableStreamAsksThePageToReload() throws Exception {
        Device.settings("VLC", null, null);
        MainActivity activity = Device.launch(Uri.parse("file:///nonexistent/live.m3u8"), "stream").get();
        assertEquals(1, ShadowLog.getLogsForTag("MainActivity: onError").size());
        // The wake-up arrives within 300 ms of real time after the error.
        Device.run(300);
        assertTrue(Device.lastJavascript(activity).contains("wakeup"));
        activity.player.release();
    }
}
