/*
 * Stand-in for libVLC 3.x's LibVLC: the real one loads Android native libraries and exits the
 * process where they don't load, so it can't run on a JVM. It keeps the context and the options
 * that the stand-in MediaPlayer reads ("--input-repeat=N").
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final Context context;
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = new ArrayList<>(options);
    }

    /** The stand-in holds no native instance. */
    public void release() {
    }
}
