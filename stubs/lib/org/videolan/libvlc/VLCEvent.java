/*
 * Stand-in for libVLC (a renderer with native libraries that do not load on a JVM): only the
 * members this app calls. It decodes nothing; see MediaPlayer.
 */
package org.videolan.libvlc;

public class VLCEvent {
    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}
