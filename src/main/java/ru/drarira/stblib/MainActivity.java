/*
 * Plays the media named by the launch intent through whichever IPlayer the "SETTINGS" preferences
 * choose, and lets the portal page run above it in a JavaScript-enabled WebView. onCreate reads
 * the intent type into the static _mime, builds the player and wires its listeners: prepared
 * starts playback, an error is logged, and completion finishes the activity. Nothing is loaded
 * until surfaceCreated hands the surface holder to the player, sets the data source and prepares
 * asynchronously. The play/pause key toggles the static _paused flag, lifecycle callbacks keep
 * on_pause current, and onDestroy releases the player.
 */
package ru.drarira.stblib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import ru.drarira.stblib.Players.ExoPlayer;
import ru.drarira.stblib.Players.IJKPlayer;
import ru.drarira.stblib.Players.IPlayer;
import ru.drarira.stblib.Players.NativePlayer;
import ru.drarira.stblib.Players.NativePlayerExt;
import ru.drarira.stblib.Players.VLCPlayer;

import static ru.drarira.stblib.Controller.Logs.consoleLog;

/**
 * Plays the media of its VIEW intent (data = URI, type = media type) on the SurfaceView, under the
 * portal's WebView, with the player named by "PLAYER" in the "SETTINGS" preferences.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback {

    /** The consoleLog switch of the players. */
    public static boolean logPlayer = true;
    /** The launch intent's type, "" when it has none; "stream" marks a live stream. */
    public static String _mime = "";
    /** True while the user has paused playback. */
    public static boolean _paused = false;
    /** True between onPause and onResume. */
    public static boolean on_pause = false;

    /** Package-private: the tests reach the player that the activity holds. */
    IPlayer player;
    private SurfaceView surfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        String type = getIntent().getType();
        // A missing type becomes "" so later string comparisons on _mime never see null.
        _mime = type != null ? type : "";
        // The static flag outlives an activity, so each launch starts unpaused even if a previous
        // activity ended paused.
        _paused = false;
        surfaceView = findViewById(R.id.surfaceView);
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        // A missing PLAYER key yields "", which createPlayer turns into the native player;
        // RENDER_MODE defaults to 1 and reaches only the IJK and VLC players.
        player = createPlayer(settings.getString("PLAYER", ""), settings.getInt("RENDER_MODE", 1));
        consoleLog(logPlayer, "MainActivity: onCreate", "player: " + player.getType() + ", mime: " + _mime);
        player.setWebView(webView);
        // Playback starts by itself once preparation completes, so the user never has to press
        // play for a new stream.
        player.setOnPreparedListener(IPlayer::start);
        player.setOnErrorListener((mp, what, extra) -> {
            consoleLog(logPlayer, "MainActivity: onError", "(" + what + ", " + extra + ")");
            return true;
        });
        // Reaching the end of the media closes the activity; ExoPlayerTest and VLCPlayerTest check
        // for this with isFinishing.
        player.setOnCompletionListener(mp -> finish());
        // The player gets no surface and no media until this callback's surfaceCreated runs.
        surfaceView.getHolder().addCallback(this);
    }

    /**
     * Maps the stored name to a player. valueOf only accepts the exact constant name, so "VLC"
     * builds a VLCPlayer but "vlc", "" or an unknown name falls back to NativePlayer, as does any
     * constant without its own case.
     */
    private IPlayer createPlayer(String name, int renderMode) {
        IPlayer.PlayerType type;
        try {
            type = IPlayer.PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            type = IPlayer.PlayerType.Native;
        }
        switch (type) {
            case EXT: return new NativePlayerExt();
            case Exo: return new ExoPlayer(this);
            case IJK: return new IJKPlayer(renderMode);
            case VLC: return new VLCPlayer(surfaceView, this, renderMode);
            default: return new NativePlayer();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The intent is read again on every call, so a later setIntent followed by a new
        // surfaceCreated plays the new media; RecoveryTest and VLCPlayerTest depend on this.
        Uri uri = getIntent().getData();
        // With no data the player is never prepared: one log line is written and the page stays as
        // it is.
        if (uri == null) {
            consoleLog(logPlayer, "MainActivity: surfaceCreated", "no media in the intent");
            return;
        }
        try {
            // The surface is attached before the source is set and preparation starts.
            player.setDisplay(holder);
            player.setDataSource(this, uri);
            player.prepareAsync();
            // ExoPlayer prepares paused and reports prepared only once it plays.
            if (player.getType() == IPlayer.PlayerType.Exo) player.start();
        } catch (Exception e) {
            // Any failure during setup is only logged; the activity stays open without playback.
            consoleLog(logPlayer, "MainActivity: surfaceCreated", "Error: " + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The flag is read before it flips. The first press sees false and pauses, then sets
        // _paused to true; the next press starts playback and clears it.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (_paused) player.start();
            else player.pause();
            _paused = !_paused;
            return true;
        }
        // Every other key goes to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // RecoveryTest shows that error retries are held back while this flag is true.
        on_pause = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        on_pause = false;
    }

    @Override
    protected void onDestroy() {
        // The player is released before the activity's own teardown.
        player.release();
        super.onDestroy();
    }
}
