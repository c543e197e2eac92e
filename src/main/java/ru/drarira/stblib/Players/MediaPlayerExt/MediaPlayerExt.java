package ru.drarira.stblib.Players.MediaPlayerExt;

import android.media.MediaPlayer;

/**
 * The media player of NativePlayerExt: android.media.MediaPlayer under the app's own name.
 */
public class MediaPlayerExt extends MediaPlayer {
}
