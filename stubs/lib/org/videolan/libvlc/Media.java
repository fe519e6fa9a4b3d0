/*
 * Stand-in for libVLC (a renderer with native libraries that do not load on a JVM): only the
 * members this app calls. A Media only records what it was made from.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Media(LibVLC libVLC, String path) {
        this(libVLC, Uri.fromFile(new java.io.File(path)));
    }

    /** The player that it was set on keeps its own reference. */
    public void release() {
    }

    public Uri getUri() {
        return uri;
    }

    public static class VideoTrack {
        public static final class Orientation {
            public static final int LeftBottom = 5;
            public static final int RightTop = 6;
        }

        public int width;
        public int height;
        public int sarNum;
        public int sarDen;
        public int orientation;
    }
}
