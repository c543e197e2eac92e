/*
 * Checks NativePlayer's controls against the ShadowMediaPlayer behind its _mp field: duration,
 * seek with its completion callback, volume and mute. It also checks that subtitle and audio-track
 * requests on media that has none leave both native players playing.
 */
package ru.drarira.stblib;

import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import ru.drarira.stblib.Players.IPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerTest {

    @Test
    public void controlsReachTheEngine() throws Exception {
        Uri media = Uri.parse("http://127.0.0.1/film.mp4");
        Device.settings("Native", media, new MediaInfo(60000, 10));
        IPlayer player = Device.launch(media, "video").get().player;
        Device.idle(100);
        // The engine is read from the player's private _mp field so its channel volumes can be
        // checked.
        ShadowMediaPlayer engine = shadowOf((MediaPlayer) Device.field(player, "_mp"));
        assertEquals(60000, player.getDuration());

        boolean[] seeked = {false};
        // The listener is given the IPlayer itself, not the engine inside it.
        player.setOnSeekCompleteListener(mp -> seeked[0] = mp == player);
        player.seekTo(30000);
        Device.idle(100);
        assertTrue(seeked[0]);
        assertTrue(player.getCurrentPosition() >= 30000);

        // Volume 50 becomes 0.5 on both channels.
        player.setVolume(50);
        assertEquals(0.5f, engine.getLeftVolume(), 0);
        assertEquals(0.5f, engine.getRightVolume(), 0);
        player.setMute(true);
        assertEquals(0f, engine.getLeftVolume(), 0);
        player.setMute(false);
        // Unmuting gives full volume, 1, rather than the 0.5 set before the mute.
        assertEquals(1f, engine.getRightVolume(), 0);
    }

    @Test
    public void subtitlesAndAudioTracksThatTheMediaLacksAreLeftAlone() {
        Uri media = Uri.parse("http://127.0.0.1/film.mp4");
        // The same media, with no subtitle or audio tracks, is tried on both NativePlayer and
        // NativePlayerExt.
        for (String name : new String[] {"Native", "EXT"}) {
            Device.settings(name, media, new MediaInfo(60000, 10));
            IPlayer player = Device.launch(media, "video").get().player;
            Device.idle(100);
            player.setSubtitles(RuntimeEnvironment.getApplication(), 1);
            player.selectAudioTrack(1);
            int position = player.getCurrentPosition();
            Device.idle(1000);
            assertTrue(name + " plays on", player.getCurrentPosition() > position);
        }
    }
}
