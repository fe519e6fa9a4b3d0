/*
 * Stand-in for libVLC (a renderer with native libraries that do not load on a JVM): only the
 * members this app calls. It decodes nothing; see MediaPlayer.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
