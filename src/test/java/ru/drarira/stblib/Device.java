package ru.drarira.stblib;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The device's part, for the tests and the start example: settings, media, launch, surface and time. */
public final class Device {
    private Device() {
    }

    /** Stores PLAYER in SETTINGS (null: absent) and tells ShadowMediaPlayer the media (null: none). */
    public static void settings(String player, Uri uri, ShadowMediaPlayer.MediaInfo media) {
        // commit, not apply, so the value is written before launch. A null player removes the key,
        // which gives the native default.
        RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", 0).edit().putString("PLAYER", player).commit();
        // ShadowMediaPlayer rejects a data source it has no MediaInfo for, so the media must be
        // registered before launch.
        if (media != null) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), media);
    }

    /** Launches MainActivity with a VIEW intent and creates its surface. */
    public static ActivityController<MainActivity> launch(Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface(controller.get())).getFakeSurfaceHolder();
        // Robolectric never creates the surface itself, so the callbacks are called here by hand.
        // This is where MainActivity hands the media to the player.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        // Runs what the surface callbacks posted to the main looper.
        idle(0);
        return controller;
    }

    public static SurfaceView surface(MainActivity activity) {
        return activity.findViewById(R.id.surfaceView);
    }

    public static String lastJavascript(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastEvaluatedJavascript();
    }

    /** Moves the main looper's clock by ms, running what falls due. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the app run for ms of real time (its timers run on the wall clock), moving the main looper along. */
    public static void run(long ms) throws InterruptedException {
        // Steps are 100 ms each, so ms rounds up: run(250) sleeps and idles for 300 ms.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            idle(100);
        }
    }

    /** How often the page was asked to reload. */
    public static int reloads() {
        return ShadowLog.getLogsForTag("Controller: reloadUrl").size();
    }

    /** Real seconds until the next reload (12 at most), with the main looper's clock held. */
    public static double secondsToReload() throws InterruptedException {
        int before = reloads();
        long start = System.nanoTime();
        // The 12e9 ns cap means a reload that never comes returns about 12 instead of hanging.
        while (reloads() == before && System.nanoTime() - start < 12e9) {
            Thread.sleep(50);
            // idle() runs only tasks already due, so the looper's clock stays where it was.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (System.nanoTime() - start) / 1e9;
    }

    /** A playlist with audio tracks in French and English (the device's language), 1280x720, 4 s long. */
    public static final String PLAYLIST = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"fr\",NAME=\"French\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"en\",NAME=\"English\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720,AUDIO=\"a\"\n"
            + "#EXTINF:2.0,\na.ts\n#EXTINF:2.0,\nb.ts\n#EXT-X-ENDLIST\n";

    /** A file holding the text, as a file URI. */
    public static Uri file(String text) throws IOException {
        File file = File.createTempFile("media", ".m3u8");
        // The temporary file is removed when the test JVM exits.
        file.deleteOnExit();
        Files.writeString(file.toPath(), text);
        return Uri.fromFile(file);
    }

    /** A private field of the app's own code, such as a player's engine. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the owner's own class, so a field declared in a
        // superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
