/*
 * Stand-in for libVLC 3.x's Media (libVLC can't run on a JVM): the URI to play, its decoder
 * choice and, once the stand-in MediaPlayer has read it, its duration.
 */
package org.videolan.libvlc;

import android.content.Context;
import android.net.Uri;

public class Media {
    final Context context;
    final Uri uri;
    long duration = -1;
    boolean hwDecoderEnabled, hwDecoderForced;

    public Media(LibVLC libVLC, Uri uri) {
        this.context = libVLC.context;
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
        hwDecoderForced = force;
    }

    /** In ms, -1 where unknown. */
    public long getDuration() {
        return duration;
    }

    /** The stand-in holds no native instance. */
    public void release() {
    }
}
