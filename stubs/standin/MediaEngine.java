/*
 * Stand-in, not a real media engine: the part that the ExoPlayer, ijkplayer and libVLC stand-ins in
 * stubs/ share. It reads the source (file and content URIs through the ContentResolver, http(s)
 * through java.net), takes what an HLS playlist says (audio tracks, video size, duration) and keeps
 * a playback clock on SystemClock.uptimeMillis(); it decodes nothing.
 */
package standin;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaEngine {

    private static final Pattern LANGUAGE = Pattern.compile("LANGUAGE=\"?([^\",]*)");
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

    /** Posts this engine's events on the main looper. */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The language of each audio track, in order; null where the source names none. */
    public final List<String> audioLanguages = new ArrayList<>();
    public int width, height;
    /** In ms; -1 where unknown (a live playlist or any other source). */
    public long duration = -1;
    /** Starts over at the duration instead of ending. */
    public boolean looping;

    private final Runnable ended;
    private boolean playing;
    private long base, since;
    private float speed = 1f;
    private final Runnable end = this::reachEnd;

    /** ended runs on the main looper when the media reaches a known duration and doesn't loop. */
    public MediaEngine(Runnable ended) {
        this.ended = ended;
    }

    /** Holds the clock at 0, then reads the source; an IOException where it can't be read. */
    public void load(Context context, Uri uri) throws IOException {
        playing = false;
        restartClock(0);
        try {
            parse(read(context, uri));
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    private static String read(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        InputStream in = "http".equals(scheme) || "https".equals(scheme)
                ? new URL(uri.toString()).openStream()
                : context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("can't open " + uri);
        try (InputStream stream = in) {
            return new String(stream.readNBytes(1 << 20), StandardCharsets.UTF_8);
        }
    }

    private void parse(String text) {
        audioLanguages.clear();
        width = height = 0;
        duration = -1;
        if (!text.startsWith("#EXTM3U")) return;
        double seconds = 0;
        boolean ended = false;
        for (String line : text.split("\r?\n")) {
            if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=AUDIO")) {
                Matcher m = LANGUAGE.matcher(line);
                audioLanguages.add(m.find() ? m.group(1) : null);
            } else if (line.startsWith("#EXT-X-STREAM-INF:") && width == 0) {
                Matcher m = RESOLUTION.matcher(line);
                if (m.find()) {
                    width = Integer.parseInt(m.group(1));
                    height = Integer.parseInt(m.group(2));
                }
            } else if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                ended = true;
            }
        }
        if (ended) duration = Math.round(seconds * 1000);
    }

    public boolean isPlaying() {
        return playing;
    }

    /** The position in ms. */
    public long position() {
        long position = playing ? base + (long) ((SystemClock.uptimeMillis() - since) * speed) : base;
        return duration >= 0 ? Math.min(position, duration) : position;
    }

    public void play() {
        if (playing) return;
        playing = true;
        restartClock(base);
    }

    public void pause() {
        base = position();
        playing = false;
        handler.removeCallbacks(end);
    }

    public void seek(long ms) {
        restartClock(ms);
    }

    public void setSpeed(float speed) {
        long from = position();
        this.speed = speed;
        restartClock(from);
    }

    /** Holds the clock at 0 and drops every event not yet delivered. */
    public void stop() {
        playing = false;
        base = 0;
        handler.removeCallbacksAndMessages(null);
    }

    private void restartClock(long from) {
        base = from;
        since = SystemClock.uptimeMillis();
        handler.removeCallbacks(end);
        if (playing && duration >= 0 && speed > 0)
            handler.postDelayed(end, (long) Math.max(0, (duration - from) / speed));
    }

    private void reachEnd() {
        if (looping) {
            restartClock(0);
            return;
        }
        base = duration;
        playing = false;
        ended.run();
    }
}
