package ru.drarira.stblib;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * The start, with Robolectric as the device: plays -Dplay.uri (type -Dplay.type) with the player
 * -Dplay.player for -Dplay.seconds, then prints the app's log and what it ran in the WebView.
 * -Dplay.duration (ms) is the media's length that ShadowMediaPlayer, the native players' device,
 * can't read from the media itself.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {

    @Test
    public void play() throws InterruptedException {
        // play.uri is required, because Uri.parse throws on null.
        Uri uri = Uri.parse(System.getProperty("play.uri"));
        String player = System.getProperty("play.player", "Native");
        // Registered whatever the player, though only the native players read it; prepare delay is
        // 100 ms.
        Device.settings(player, uri, new MediaInfo(Integer.getInteger("play.duration", 60000), 100));
        MainActivity activity = Device.launch(uri, System.getProperty("play.type")).get();
        // Real time, so the app's wall-clock timers run as well.
        Device.run(1000L * Integer.getInteger("play.seconds", 5));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) System.out.println(item.tag + ": " + item.msg);
        System.out.println("WebView ran: " + Device.lastJavascript(activity));
        System.out.println("finishing: " + activity.isFinishing());
    }
}
