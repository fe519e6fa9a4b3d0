/*
 * Stand-in for libVLC's MediaPlayer (a renderer with native libraries that do not load on a JVM):
 * only the members this app calls. It fetches and decodes nothing. play() reports Buffering then
 * Playing on the main looper (EncounteredError with no media); time, position, delays and the
 * selected tracks are kept as set; scale and aspect ratio change nothing, as no video is drawn.
 * It has no tracks unless a test gives some with giveTracks, and reaches no end or error unless a
 * test reports one. Once released it sends no event and, as the native player, refuses playback calls.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

public class MediaPlayer {
    public static class Event extends VLCEvent {
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int PositionChanged = 268;
        public static final int SeekableChanged = 269;
        public static final int Vout = 274;
        public static final int ESDeleted = 277;
        public static final int ESSelected = 278;

        public Event(int type) {
            super(type);
        }
    }

    public interface EventListener {
        default void onEvent(VLCEvent event) {
            onEvent((Event) event);
        }

        default void onEvent(Event event) {
            onEvent((VLCEvent) event);
        }
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static TrackDescription[] givenAudioTracks, givenSpuTracks;

    /** For tests: the tracks every player reports from now on (null: none). */
    public static void giveTracks(TrackDescription[] audio, TrackDescription[] spu) {
        givenAudioTracks = audio;
        givenSpuTracks = spu;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final IVLCVout vout = new Vout();
    private EventListener listener;
    private Media media;
    private boolean playing, released;
    private long time, audioDelay, spuDelay;
    private float position;
    private int audioTrack = -1, spuTrack = -1;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        live();
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        live();
        if (media == null) {
            send(Event.EncounteredError);
            return;
        }
        playing = true;
        send(Event.Buffering);
        send(Event.Playing);
    }

    public void pause() {
        live();
        playing = false;
    }

    public void stop() {
        live();
        playing = false;
        send(Event.Stopped);
    }

    public void release() {
        released = true;
        playing = false;
    }

    public boolean isReleased() {
        return released;
    }

    /** For tests: the native player reports this event (EndReached at the media's end, EncounteredError). */
    public void report(int type) {
        playing = false;
        send(type);
    }

    private void live() {
        if (released) {
            throw new IllegalStateException("can't get VLCObject instance");
        }
    }

    private void send(final int type) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !released) {
                    listener.onEvent((VLCEvent) new Event(type));
                }
            }
        });
    }

    public boolean isPlaying() {
        live();
        return playing;
    }

    public long getTime() {
        live();
        return time;
    }

    public void setTime(long time) {
        live();
        this.time = time;
    }

    public float getPosition() {
        live();
        return position;
    }

    public void setPosition(float position) {
        live();
        this.position = position;
    }

    public void setScale(float scale) {
    }

    public void setAspectRatio(String aspectRatio) {
    }

    public long getAudioDelay() {
        return audioDelay;
    }

    public boolean setAudioDelay(long delay) {
        audioDelay = delay;
        return true;
    }

    public long getSpuDelay() {
        return spuDelay;
    }

    public boolean setSpuDelay(long delay) {
        spuDelay = delay;
        return true;
    }

    public TrackDescription[] getAudioTracks() {
        return givenAudioTracks;
    }

    public TrackDescription[] getSpuTracks() {
        return givenSpuTracks;
    }

    public boolean setAudioTrack(int index) {
        audioTrack = index;
        return true;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public boolean setSpuTrack(int index) {
        spuTrack = index;
        return true;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    /** Nothing is decoded, so there is no current video track. */
    public Media.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    public void setVideoTrackEnabled(boolean enabled) {
    }

    public void setVideoTitleDisplay(int position, int timeout) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    private static class Vout implements IVLCVout {
        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        @Override
        public void setSubtitlesView(SurfaceView subtitlesSurfaceView) {
        }

        @Override
        public void setWindowSize(int width, int height) {
        }

        @Override
        public void attachViews() {
        }

        @Override
        public void detachViews() {
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }
    }
}
