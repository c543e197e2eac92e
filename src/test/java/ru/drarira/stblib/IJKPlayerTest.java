/*
 * Runs IJKPlayer through MainActivity with RENDER_MODE 0. The tests check the engine option this
 * produces, the audio track list and the choice of track, a reload when the periodic poll finds
 * playback stopped, a reload at start when there is no network, and one when the stream cannot be
 * read.
 */
package ru.drarira.stblib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Map;

import ru.drarira.stblib.Players.IPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IJKPlayerTest {

    private static MainActivity launch(Uri uri, String type) {
        Device.settings("IJK", null, null);
        RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", 0).edit().putInt("RENDER_MODE", 0).commit();
        return Device.launch(uri, type).get();
    }

    @Test
    public void playsInTheDeviceLanguageAndReloadsWhenPlaybackStops() throws Exception {
        // Adds a third audio rendition tagged "und", which is listed as "Audio 3".
        MainActivity activity = launch(Device.file(Device.PLAYLIST.replace("#EXT-X-STREAM-INF",
                "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"und\"\n#EXT-X-STREAM-INF")), "video");
        IPlayer player = activity.player;
        Map<String, Object> options = Device.field(Device.field(player, "_mp"), "options");
        assertEquals(0L, options.get("4:mediacodec"));
        assertEquals(Arrays.asList("fr", "en", "Audio 3"), player.getAudioTracksLanguages());
        // Index 2 counts the video track as 0, so French is 1 and English, the device language, is
        // 2.
        assertEquals("the second audio track, after the video", 2, player.getCurrentAudioTrack());
        Device.idle(1000);
        assertTrue("started", player.getCurrentPosition() >= 1000);
        assertEquals(1, ShadowLog.getLogsForTag("IJKPlayer: main").stream().filter(l -> l.msg.contains("10002")).count());
        // While the network is up and playback moves, nothing is run in the page.
        assertNull("the network is there", Device.lastJavascript(activity));

        player.pause();
        // The poll runs on the wall clock, so real time must pass for it to see the pause.
        Device.run(3600);
        assertTrue("the poll saw it not playing", Device.lastJavascript(activity).contains("wakeup"));
        activity.player.release();
    }

    @Test
    public void playbackWithoutNetworkReloads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connection is dropped before launch so the check made at start already sees it.
        shadowOf(cm.getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        MainActivity activity = launch(Device.file(Device.PLAYLIST), "video");
        assertTrue(Device.lastJavascript(activity).contains("wakeup"));
        activity.player.release();
    }

    @Test
    public void anUnreadableStreamAsksThePageToReload() throws Exception {
        MainActivity activity = launch(Uri.parse("file:///nonexistent/live.m3u8"), "stream");
        assertEquals(1, ShadowLog.getLogsForTag("MainActivity: onError").size());
        // The wake-up shows up within 300 ms of real time after the error.
        Device.run(300);
        assertTrue(Device.lastJavascript(activity).contains("wakeup"));
        activity.player.release();
    }
}
