/*
 * Runs ExoPlayer through MainActivity against a local HTTP server that serves a fixed HLS
 * playlist. The tests cover duration, audio language choice, seeking, volume and finishing at the
 * end; a single freeze timer surviving a pause and start on a live stream; and the page being told
 * to wake up when a stream cannot be read.
 */
package ru.drarira.stblib;

import android.net.Uri;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import ru.drarira.stblib.Players.IPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerTest {
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which uri() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/vod.m3u8", exchange -> {
            byte[] body = Device.PLAYLIST.getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Uri uri(String path) {
        return Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    @Test
    public void playsAPlaylistOverHttpInTheDeviceLanguage() throws Exception {
        // Only PLAYER is stored; ShadowMediaPlayer media is not needed because ExoPlayer reads the
        // real playlist.
        Device.settings("Exo", null, null);
        MainActivity activity = Device.launch(uri("/vod.m3u8"), "video").get();
        IPlayer player = activity.player;
        SimpleExoPlayer engine = Device.field(player, "_mp");
        assertEquals(IPlayer.PlayerType.Exo, player.getType());
        // Two segments of 2.0 s give 4000 ms.
        assertEquals(4000, player.getDuration());
        // English is chosen even though French is listed first, because English is the device's
        // language.
        assertEquals("en", engine.getAudioFormat().language);
        Device.idle(1000);
        assertTrue(player.getCurrentPosition() >= 1000);

        // A one-element array lets the lambda set a result the test can read.
        boolean[] seeked = {false};
        player.setOnSeekCompleteListener(mp -> seeked[0] = true);
        player.seekTo(2000);
        Device.idle(0);
        assertTrue(seeked[0]);
        player.setVolume(50);
        // The 0 to 100 volume maps onto the engine's 0 to 1 scale, so 50 gives 0.5.
        assertEquals(0.5f, engine.getVolume(), 0);

        assertFalse(activity.isFinishing());
        // After the seek to 2000, another 2000 ms reaches the 4000 ms end, which fires completion
        // and finish.
        Device.idle(2000);
        assertTrue("finished once the media completed", activity.isFinishing());
    }

    @Test
    public void aResumedStreamKeepsOneFreezeTimer() throws Exception {
        // The freeze state is static, so entries left by earlier tests are cleared first.
        IPlayer.checkFreez.clear();
        Device.settings("Exo", null, null);
        // Removing the end tag turns the playlist into a live stream.
        IPlayer player = Device.launch(Device.file(Device.PLAYLIST.replace("#EXT-X-ENDLIST", "")), "stream").get().player;
        Device.idle(1000);
        player.pause();
        player.start();
        Device.idle(0);
        // Ten one-second samples of an unchanged position take at least about 8 s of real time
        // before the reload.
        assertTrue("ten one-second samples", Device.secondsToReload() >= 8);
        // A second timer added by start would have produced more than one reload.
        assertEquals(1, Device.reloads());
        player.release();
    }

    @Test
    public void anUnreadableStreamAsksThePageToReload() {
        Device.settings("Exo", null, null);
        MainActivity activity = Device.launch(uri("/missing.m3u8"), "stream").get();
        // The failure is reported once to the engine's listener and once to MainActivity's error
        // listener.
        assertEquals(1, ShadowLog.getLogsForTag("ExoPlayer: mediaListener").size());
        assertEquals(1, ShadowLog.getLogsForTag("MainActivity: onError").size());
        assertTrue(Device.lastJavascript(activity).contains("stb.onEvent('wakeup')"));
        activity.player.release();
    }
}
