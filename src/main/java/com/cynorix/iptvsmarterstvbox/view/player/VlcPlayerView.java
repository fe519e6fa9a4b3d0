/*
 * Wraps a LibVLC player around an activity's video and subtitle surfaces and its overlay views,
 * playing a URL built from a base, a numeric id and an extension. initPlayer releases any earlier
 * engine, builds a new LibVLC and MediaPlayer, attaches the surfaces, wires touch gestures and
 * starts playback. PlayerEventListener feeds player events into onStateChanged, which toggles the
 * loading, play and pause views and, on error, schedules up to maxRetries delayed re-runs of
 * initPlayer before giving up with a status message. Vertical drags on the video box change volume
 * or brightness and taps toggle the control overlay, while several Handlers delay the hiding of
 * overlays. Track choices, delays, the playback time and the aspect-ratio mode are stored in or
 * read from SharedPreferences.
 */
package com.cynorix.iptvsmarterstvbox.view.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.UrlUtils;
import com.titanium.tv.R;

/**
 * initPlayer registers this object as the IVLCVout callback and releasePlayer removes it; both
 * callback methods at the end are empty.
 */
public class VlcPlayerView implements IVLCVout.Callback {

    /**
     * A null libVlc means no engine is live; releasePlayer and updatePlayPauseButton test it
     * rather than mediaPlayer.
     */
    public LibVLC libVlc;
    public IVLCVout vlcVout;
    public MediaPlayer mediaPlayer = null;

    /**
     * One listener instance is kept and set on each new MediaPlayer that initPlayer creates.
     */
    public MediaPlayer.EventListener eventListener = new PlayerEventListener(this);

    /**
     * When true, onStateChanged moves focus to whichever of the play or pause buttons it makes
     * visible.
     */
    private boolean focusPlayPause;

    /**
     * These preference fields are fetched again from the activity before each use, so they hold no
     * state between calls.
     */
    private SharedPreferences subtitleTrackPrefs, audioTrackPrefs, subtitleDelayPrefs, audioDelayPrefs, seekTimePrefs;
    private SharedPreferences.Editor subtitleTrackEditor, audioTrackEditor, seekTimeEditor;
    private SharedPreferences autoStartPrefs;
    SharedPreferences loginPrefs;
    SharedPreferences.Editor loginPrefsEditor;

    private ViewBinder viewBinder;
    private Activity activity;
    private View videoBox;

    private Handler delayHandler;
    private Handler retryHandler;
    /**
     * The stream parts are kept so a scheduled retry can rebuild the same URL.
     */
    private int streamId;
    private String streamBase;
    private String streamExtension;
    /**
     * Read by hideControls, hideOverlay and onSingleTapUp; hideControls and
     * hideControlsImmediately set it to false.
     */
    private boolean controlsShown;
    private boolean fullscreenAllowed;


    private SurfaceHolder subtitleHolder;
    private SurfaceView videoSurface;

    private SurfaceHolder videoHolder;
    private SurfaceView subtitleSurface;
    private TextView timeTextView;
    private SeekBar seekBar;
    private AudioManager audioManager;
    private GestureDetector gestureDetector;
    /**
     * screenWidth splits the screen into left and right halves for drags, and maxVolume is the top
     * of the music stream's volume index range.
     */
    private int screenWidth, maxVolume;

    private int position = 0;
    public boolean autoPlay = true;
    /**
     * While false, showControls also shows the current time, end time and seek bar.
     */
    private boolean seekBarEnabled = false;
    /**
     * Auto-hide delay in milliseconds that is passed to showControls.
     */
    private int controlsHideDelay = 7000;

    /**
     * State codes passed to onStateChanged, which stores the most recent one in currentState.
     */
    private int STATE_ERROR = -1;
    private int STATE_IDLE = 0;
    private int STATE_LOADING = 1;
    private int STATE_PLAYING = 2;
    private int STATE_PAUSED = 3;
    private int STATE_STOPPED = 4;
    private int STATE_ENDED = 5;
    private int currentState = STATE_IDLE;

    /**
     * retryCount counts retries since the last successful play; onStateChanged resets it on the
     * playing and ended states.
     */
    public int retryCount = 0;
    private int maxRetries = 5;
    /**
     * Set when a retry is scheduled; while true, the Playing event restores the saved delays
     * instead of choosing tracks again.
     */
    public boolean retrying = false;
    public boolean initialised = false;

    private Handler hideHandler;
    private Runnable hideRunnable;

    /**
     * A value of -1 means the starting level has not been captured for the current drag;
     * resetOverlayBoxes sets both back to -1 on finger lift, so each drag works relative to the
     * level at its start.
     */
    private float brightness = -1;
    private int initialVolume = -1;
    /**
     * Runs on the main looper. Message 2 hides the controls if they are shown, and message 4 hides
     * the volume, brightness and fast-forward boxes; resetOverlayBoxes sends message 4.
     */
    private Handler controlsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    hideControls(false);
                    break;
                case 4:
                    viewBinder.findView(R.id.app_video_volume_box).hide();
                    viewBinder.findView(R.id.app_video_brightness_box).hide();
                    viewBinder.findView(R.id.app_video_fastForward_box).hide();
                    break;
            }
        }
    };

    /**
     * Becomes true on the first PositionChanged event.
     */
    public boolean hasBuffered = false;

    /**
     * Static, so the latest track lists are shared by every instance; they are filled on a Playing
     * event that is not part of a retry.
     */
    public static MediaPlayer.TrackDescription[] audioTracks, spuTracks;
    /**
     * Values 0 to 5 select the cases in applyAspectRatio; 3 (16:9) is the start value and also the
     * default when no preference is saved.
     */
    private int aspectRatioMode = 3;

    /**
     * Hides the aspect-ratio overlay 3000 ms after the last change.
     */
    private Handler aspectHandler;

    /**
     * initPlayer adds this callback to the subtitle surface holder, and only surfaceChanged acts,
     * passing the new size to the video output.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format,
                                   int width, int height) {

            if(mediaPlayer != null) {
                vlcVout.setWindowSize(width, height);
                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);
            }
        }
    };

    /**
     * The constructor only stores views and creates handlers; no player exists until initPlayer
     * runs.
     */
    public VlcPlayerView(Activity activity, SurfaceView videoSurface, SurfaceHolder videoHolder, TextView timeTextView, SeekBar seekBar, SurfaceView subtitleSurface) {
        this.videoSurface = videoSurface;
        this.videoHolder = videoHolder;
        this.timeTextView = timeTextView;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitleSurface = subtitleSurface;
        // A Handler built without a Looper binds to the constructing thread's Looper, so the
        // constructor must run on a thread that has one.
        delayHandler = new Handler();
        retryHandler = new Handler();
        aspectHandler = new Handler();
        viewBinder = new ViewBinder(activity);
    }

    /**
     * A fluent helper that holds one current view: findView replaces it and every other method
     * acts on it, doing nothing when the lookup found no view.
     */
    class ViewBinder {
        private final Activity host;
        private View currentView;

        public ViewBinder(Activity activity) {
            this.host = activity;
        }

        public ViewBinder show() {
            if (currentView != null) {
                currentView.setVisibility(View.VISIBLE);
            }

            return this;
        }

        /**
         * A null lookup result is stored too, so the following chained calls do nothing instead of
         * acting on the previous view.
         */
        public ViewBinder findView(int id) {
            currentView = host.findViewById(id);

            return this;
        }

        public ViewBinder setText(CharSequence text) {
            if (currentView == null || !(currentView instanceof TextView)) {
                return this;
            }

            ((TextView) currentView).setText(text);
            return this;
        }

        public ViewBinder requestFocus() {
            if (currentView != null) {
                currentView.requestFocus();
            }

            return this;
        }

        public ViewBinder setImageResource(int resId) {
            if (currentView instanceof ImageView) {
                ((ImageView) currentView).setImageResource(resId);
            }

            return this;
        }

        public ViewBinder hide() {
            if (currentView != null) {
                currentView.setVisibility(View.GONE);
            }

            return this;
        }

        public ViewBinder setVisibility(int visibility) {
            if (currentView != null) {
                currentView.setVisibility(visibility);
            }

            return this;
        }

        public ViewBinder makeInvisible() {
            if (currentView != null) {
                currentView.setVisibility(View.INVISIBLE);
            }

            return this;
        }
    }

    /**
     * initPlayer hands this listener to a new GestureDetector, and setupTouchListener forwards the
     * video box's touch events to that detector.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private boolean horizontalScroll;
        private boolean onRightHalf;

        private boolean scrollStarted;


        /**
         * Hides the same views as hideControls; controlsShown is cleared through
         * hideControlsImmediately.
         */
        public void hideOverlay(boolean force) {
            if (force || controlsShown) {
                setTimeVisible(false);
                viewBinder.findView(R.id.app_video_top_box).hide();
                viewBinder.findView(R.id.controls).hide();
                viewBinder.findView(R.id.app_video_fullscreen).makeInvisible();
                viewBinder.findView(R.id.ll_seekbar_time).hide();
                hideControlsImmediately();
            }
        }

        /**
         * Consumes double taps without any action, so the touch listener returns true for them.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {

            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Marks a new gesture so the next onScroll fixes its direction and screen half once.
            scrollStarted = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // result stays false, so the method reports the event as not handled
            // when either event is null.
            boolean result = false;
            if (e1 != null && e2 != null) {
                float x = e1.getX();
                // y is the total upward travel from the first touch, not the step since the last
                // call; e.g. a 270 px upward drag on a 1080 px tall surface later gives percent
                // 0.25.
                float y = e1.getY() - e2.getY();
                float dx = x - e2.getX();
                if (scrollStarted) {
                    // horizontalScroll is true when horizontal movement dominates.
                    // Volume and brightness change only when it is false, meaning the first
                    // movement of the gesture was mainly vertical. Direction and side are fixed
                    // once per gesture, because onDown sets scrollStarted.
                    horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                    onRightHalf = x > screenWidth * 0.5f;
                    scrollStarted = false;
                }
                if (!horizontalScroll) {
                    // Right half of the screen changes volume, left half changes brightness
                    float percent = (y / videoSurface.getHeight());
                    // Because percent is cumulative and the adjusters add it to the level captured
                    // at the gesture's start, repeated onScroll calls do not compound.
                    if (onRightHalf) {
                        adjustVolume(percent);
                    } else {
                        adjustBrightness(percent);
                    }
                }

                // The SimpleOnGestureListener default returns false, so scrolls are reported as
                // not handled.
                result = super.onScroll(e1, e2, distanceX, distanceY);
            }
            return result;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap hides the overlay when controlsShown is set; otherwise it hides the three
            // layouts if the top box is already visible, or shows the controls with auto-hide.
            if (controlsShown) {
                hideOverlay(false);
            } else {
                AppBarLayout toolbar = activity.findViewById(R.id.appbar_toolbar);
                LinearLayout topBoxLayout = activity.findViewById(R.id.app_video_top_box);
                LinearLayout controlsLayout = activity.findViewById(R.id.controls);
                LinearLayout ll_seekbar_time = activity.findViewById(R.id.ll_seekbar_time);
                if (topBoxLayout.getVisibility() == View.VISIBLE) {
                    topBoxLayout.setVisibility(View.GONE);
                    controlsLayout.setVisibility(View.GONE);
                    ll_seekbar_time.setVisibility(View.GONE);
                } else {
                    showControls(controlsHideDelay);
                }
            }

            return true;
        }
    }

    /**
     * Set on each MediaPlayer by initPlayer; it maps libVLC events to onStateChanged calls and
     * reads the outer fields directly.
     */
    private class PlayerEventListener implements MediaPlayer.EventListener {
        private WeakReference<VlcPlayerView> ownerRef;

        PlayerEventListener(VlcPlayerView owner) {
            ownerRef = new WeakReference<>(owner);
        }


        public void handleEvent(MediaPlayer.Event event) {

            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    onStateChanged(STATE_LOADING);
                    break;
                case MediaPlayer.Event.Playing:
                    onStateChanged(STATE_PLAYING);
                    // Video output is enabled again on each Playing event.
                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);
                    // On a fresh start the first audio track whose id is not -1 is selected, -1
                    // being libVLC's disable entry; with tracks [-1, 1, 2] it selects 1 and saves
                    // "1" as a string.
                    if (!retrying) {
                        MediaPlayer.TrackDescription[] streamAudioTracks = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] streamSpuTracks = mediaPlayer.getSpuTracks();
                        if (streamAudioTracks != null) {
                            for (MediaPlayer.TrackDescription audioTrack : streamAudioTracks) {
                                if (audioTrack.id != -1) {
                                    mediaPlayer.setAudioTrack(audioTrack.id);
                                    audioTrackPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                                    audioTrackEditor = audioTrackPrefs.edit();
                                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(audioTrack.id));
                                    audioTrackEditor.apply();
                                    break;
                                }
                            }
                        }
                        if (streamSpuTracks != null) {
                            autoStartPrefs = activity.getSharedPreferences("auto_start", Context.MODE_PRIVATE);
                            // With no saved value the default is true, so the first real subtitle
                            // track is turned on.
                            if (autoStartPrefs.getBoolean("subtitle_active", true)) {
                                for (MediaPlayer.TrackDescription subtitleTrack : streamSpuTracks) {
                                    if (subtitleTrack.id != -1) {
                                        mediaPlayer.setSpuTrack(subtitleTrack.id);
                                        subtitleTrackPrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                        subtitleTrackEditor = subtitleTrackPrefs.edit();
                                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(subtitleTrack.id));
                                        subtitleTrackEditor.apply();
                                        break;
                                    }
                                }
                            } else {
                                // Subtitles are turned off with id -1, and "-1" is saved as the
                                // current track.
                                mediaPlayer.setSpuTrack(-1);
                                subtitleTrackPrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                subtitleTrackEditor = subtitleTrackPrefs.edit();
                                subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                                subtitleTrackEditor.apply();
                            }
                        }
                        // Lists are read after the selection so the static copies match the
                        // player.
                        audioTracks = mediaPlayer.getAudioTracks();
                        spuTracks = mediaPlayer.getSpuTracks();
                    } else {
                        // On a retry, the saved audio and subtitle delays are read as strings and
                        // handed as-is to the player; Long.parseLong throws on a value that is not
                        // a whole number.
                        audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        String audioDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                        mediaPlayer.setAudioDelay(Long.parseLong(audioDelay));
                        subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        String subtitleDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                        mediaPlayer.setSpuDelay(Long.parseLong(subtitleDelay));
                    }
                    break;
                case MediaPlayer.Event.EndReached:
                    onStateChanged(STATE_ENDED);
                    break;
                case MediaPlayer.Event.EncounteredError:
                    onStateChanged(STATE_ERROR);
                    break;
                case MediaPlayer.Event.TimeChanged:
                    onStateChanged(STATE_ENDED);
                    break;
                case MediaPlayer.Event.PositionChanged:
                    hasBuffered = true;
                    break;
            }
        }

        @Override
        public void onEvent(VLCEvent event) {
            // The cast assumes every event given to a MediaPlayer listener is a MediaPlayer.Event.
            handleEvent((MediaPlayer.Event) event);

        }
    }

    /**
     * Sets this window's brightness to the level at the drag's start plus percent, clamped to
     * 0.01..1.0; e.g. an unset window (-1) starts at 0.50, a 0.25 drag gives 0.75 and shows "75%",
     * and a 0.7 drag clamps to 1.0.
     */
    private void adjustBrightness(float percent) {
        if (brightness < 0) {
            brightness = activity.getWindow().getAttributes().screenBrightness;
            // A negative window value means no override is set, so the middle level 0.50 is used
            // as the base; tiny positive values are raised to 0.01.
            if (brightness <= 0.00f) {
                brightness = 0.50f;
            } else if (brightness < 0.01f) {
                brightness = 0.01f;
            }
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + brightness + ",percent:" + percent);
        viewBinder.findView(R.id.app_video_volume_box).hide();
        viewBinder.findView(R.id.app_video_brightness_box).show();
        WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
        // The clamp keeps the floor at 0.01 so the screen never goes fully dark.
        lpa.screenBrightness = brightness + percent;
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.01f;
        }
        viewBinder.findView(R.id.app_video_brightness).setText(((int) (lpa.screenBrightness * 100)) + "%");
        // The brightness override applies to this window only, not to the system setting.
        activity.getWindow().setAttributes(lpa);
    }

    @SuppressLint("InlinedApi")
    public void hideSystemUi() {
        videoSurface.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }


    /**
     * Each call posts another auto-hide; the first to run clears the rest through
     * hideControlsImmediately, so the earliest pending deadline wins.
     */
    public void showControls(int delay) {
        Log.e("jdfhdghfjhfjk", "hvjkhkfjdgjfdvgl");
        viewBinder.findView(R.id.app_video_top_box).show();
        viewBinder.findView(R.id.controls).show();
        viewBinder.findView(R.id.ll_seekbar_time).show();
        if (!seekBarEnabled) {
            setTimeVisible(true);
        }
        if (!fullscreenAllowed) {
            viewBinder.findView(R.id.app_video_fullscreen).show();
        }

        // The controls hide after delay ms through delayHandler.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControlsImmediately();
            }
        }, delay);

        // Syncs the play and pause buttons with the player and moves focus to the visible one.
        updatePlayPauseButton();
    }

    /**
     * Needs a live mediaPlayer. Modes 1 and 2 return early, without the overlay, when no video
     * track is known yet, and a mode outside 0..5 changes nothing on the player but still shows
     * the overlay if asked.
     */
    public void applyAspectRatio(int mode, boolean showOverlay) {
        int mWidth = this.activity.getWindow().getDecorView().getWidth();
        int mHeight = this.activity.getWindow().getDecorView().getHeight();
        LinearLayout llTrackOverlay = this.activity.findViewById(R.id.ll_aspect_ratio);
        TextView textView = this.activity.findViewById(R.id.app_aspect_ratio_text);

        switch (mode) {

            case 0:
                textView.setText("Best fit");
                // A null ratio with scale 0 lets libVLC fit the video to the window itself.
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0.0F);
                break;
            case 1:
                Media.VideoTrack videoTrack1 = mediaPlayer.getCurrentVideoTrack();
                if (videoTrack1 == null) {
                    return;
                }
                boolean videoSwapped1 = videoTrack1.orientation == Media.VideoTrack.Orientation.LeftBottom || videoTrack1.orientation == Media.VideoTrack.Orientation.RightTop;

                int videoWidth = videoSwapped1 ? videoTrack1.height : videoTrack1.width;
                int videoHeight = videoSwapped1 ? videoTrack1.width : videoTrack1.height;
                // Non-square pixels are folded into the width; e.g. 720x576 with a sample aspect
                // ratio of 16:15 becomes 768 wide.
                if (videoTrack1.sarNum != videoTrack1.sarDen) {
                    videoWidth = videoTrack1.sarNum * videoWidth / videoTrack1.sarDen;
                }
                // Scale so the video covers the whole window, cropping the overflowing side
                float fillScale = (float) mWidth / mHeight >= (float) videoWidth / videoHeight
                        ? (float) mWidth / videoWidth
                        : (float) mHeight / videoHeight;
                // E.g. a 1920x1080 window (ratio 1.78) and a 1440x1080 video (ratio 1.33): the
                // window is wider, so the scale is 1920/1440 = 1.33 and the top and bottom are
                // cropped.
                textView.setText("Fill");
                mediaPlayer.setScale(fillScale);
                mediaPlayer.setAspectRatio(null);
                break;
            case 2:
                Media.VideoTrack videoTrack = mediaPlayer.getCurrentVideoTrack();
                if (videoTrack == null) {
                    return;
                }
                boolean videoSwapped = videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom || videoTrack.orientation == Media.VideoTrack.Orientation.RightTop;

                // For a rotated track the window ratio is given inverted, so after rotation the
                // video is stretched to the window's shape.
                if (videoSwapped) {
                    textView.setText("Fit Screen");
                    mediaPlayer.setScale(0);
                    mediaPlayer.setAspectRatio(mHeight + ":" + mWidth);
                } else {
                    textView.setText("Fit Screen");
                    mediaPlayer.setScale(0);
                    mediaPlayer.setAspectRatio(mWidth + ":" + mHeight);
                }
                break;
            case 3:
                textView.setText("16:9");
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;
            case 4:
                textView.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;
            case 5:
                textView.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                // Scale 1 shows the video at its native pixel size, centred.
                mediaPlayer.setScale(1);
                break;
        }

        if (showOverlay) {
            llTrackOverlay.setVisibility(View.VISIBLE);
            // Cancelling the earlier hide keeps the overlay up for 3000 ms after the latest
            // change.
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    llTrackOverlay.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }

    public void setFocusPlayPause(Boolean focusPlayPause) {
        this.focusPlayPause = focusPlayPause;
    }

    public void setTitle(CharSequence title) {
        viewBinder.findView(R.id.app_video_title).setText(title);
    }

    /**
     * The order is: release the old engine, create the engine and player, set the listener, attach
     * the surfaces, set up gestures, then play. Any exception during setup is caught and reported
     * with a toast, which can leave a partly built player.
     */
    public void initPlayer(String base, int id, String extension, boolean focusPlayPause) {
        releasePlayer();
        viewBinder.findView(R.id.sfView).show();
        try {
            streamId = id;
            streamExtension = extension;
            streamBase = base;
            this.focusPlayPause = focusPlayPause;
            final ArrayList<String> args = new ArrayList<String>();
            // Options: RTSP over TCP, reconnect on dropped HTTP streams, and a 2000 ms network
            // cache.
            args.add("--rtsp-tcp");
            args.add("--http-reconnect");
            args.add("--network-caching=2000");
            libVlc = new LibVLC(activity, args);
            // The screen stays on while this surface is shown.
            videoHolder.setKeepScreenOn(true);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);

            subtitleHolder = subtitleSurface.getHolder();
            // setZOrderMediaOverlay places the subtitle surface above the video surface, and the
            // later TRANSPARENT format is the one in effect, so the video shows through.
            subtitleHolder.setFormat(PixelFormat.RGBA_8888);
            subtitleSurface.setZOrderMediaOverlay(true);
            subtitleHolder.setFormat(PixelFormat.TRANSPARENT);
            subtitleHolder.addCallback(surfaceCallback);
            vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setVideoView(videoSurface);


            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Uses the surface's current size, which is 0 before layout; surfaceChanged on the
            // subtitle holder updates it later.
            vlcVout.setWindowSize(videoSurface.getWidth(), videoSurface.getHeight());
            Log.d("NSTVlcPlayerVod","sheight: "+videoSurface.getHeight()+" swidth: "+videoSurface.getWidth());
            Log.d("NSTVlcPlayerVod","sheightT: "+dm.widthPixels+" swidthH: "+dm.heightPixels);
            vlcVout.setSubtitlesView(subtitleSurface);

            // The callback is registered before the views are attached, so this object receives
            // the surface notifications.
            vlcVout.addCallback(this);
            vlcVout.attachViews();

            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            Log.d("NSTVlcPlayerVod","swidthHHHH: "+screenWidth);
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // A new detector and touch listener are installed on each init, replacing the previous
            // ones.
            gestureDetector = new GestureDetector(activity, new GestureListener());
            setupTouchListener();

            // An empty base builds the player without loading media; a null base throws here and
            // ends in the catch block.
            if (!base.equals("")) {
                playStream(base, id, extension);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayerVod", "Error creating player");
        }

        hideHandler = new Handler();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        hideHandler.postDelayed(hideRunnable, 3000);
    }

    /**
     * force ignores controlsShown; adjustVolume passes true so the overlay is cleared during a
     * volume drag.
     */
    public void hideControls(boolean force) {

        if (force || controlsShown) {
            setTimeVisible(false);
            viewBinder.findView(R.id.app_video_top_box).hide();
            viewBinder.findView(R.id.controls).hide();
            viewBinder.findView(R.id.app_video_fullscreen).makeInvisible();
            viewBinder.findView(R.id.ll_seekbar_time).hide();
            controlsShown = false;
            hideControlsImmediately();
        }
    }

    public void hideControlsImmediately() {
        viewBinder.findView(R.id.app_video_top_box).hide();
        viewBinder.findView(R.id.controls).hide();
        viewBinder.findView(R.id.ll_seekbar_time).hide();
        controlsShown = false;

        // Clears every pending auto-hide. The retry posted in onStateChanged is on retryHandler and
        // stays.
        delayHandler.removeCallbacksAndMessages(null);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Shows or hides the current time, end time and seek bar together.
     */
    public void setTimeVisible(boolean visible) {
        viewBinder.findView(R.id.app_video_currentTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewBinder.findView(R.id.app_video_endTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewBinder.findView(R.id.app_video_seekBar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getPosition() {
        return position;
    }

    /**
     * Valid only after initPlayer has created mediaPlayer.
     */
    public void setAudioTrack(int id) {
        mediaPlayer.setAudioTrack(id);
    }

    /**
     * Cycles 0..5 and wraps, e.g. 5 becomes 6 and then 0; the new mode is saved under
     * "aspect_ratio" before it is applied with the overlay shown.
     */
    public void toggleAspectRatio() {
        aspectRatioMode++;
        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsEditor = loginPrefs.edit();
        if (aspectRatioMode == 6) {
            aspectRatioMode = 0;
        }
        loginPrefsEditor.putInt("aspect_ratio", aspectRatioMode);
        loginPrefsEditor.apply();

        applyAspectRatio(aspectRatioMode, true);
    }

    /**
     * The subtitle surface is made visible before the track changes; libVLC treats id -1 as no
     * subtitles.
     */
    public void setSubtitleTrack(int id) {
        subtitleSurface.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(id);
    }

    /**
     * The URL is base + id + "." + extension with no separator added, so base ending in "/" with
     * id 42 and extension "mkv" ends in "/42.mkv".
     */
    private void playStream(String base, int id, String extension) {
        if (libVlc != null) {
            Media media = new Media(libVlc, Uri.parse(base + id + "." + extension));
            mediaPlayer.setMedia(media);
            // The local Media is released right after setMedia because the player keeps its own
            // reference.
            media.release();
            loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            // The saved mode is applied without the overlay before play; modes 1 and 2 do nothing
            // at this point if no video track is known yet.
            aspectRatioMode = loginPrefs.getInt("aspect_ratio", 3);
            applyAspectRatio(aspectRatioMode, false);
            mediaPlayer.play();

        }
    }

    /**
     * Sets the music volume to the level at the drag's start plus percent of maxVolume, clamped to
     * 0..maxVolume; e.g. maxVolume 15, start 5 and percent 0.25 give (int)3.75 + 5 = 8, shown as
     * "53%".
     */
    private void adjustVolume(float percent) {
        if (initialVolume == -1) {
            initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (initialVolume < 0) {
                initialVolume = 0;
            }
        }
        hideControls(true);

        // The cast truncates toward zero, so a downward drag of -0.5 gives -7 + 5 = -2, clamped to
        // 0 and shown as "off" with the muted icon.
        int index = (int) (percent * maxVolume) + initialVolume;
        if (index > maxVolume) {
            index = maxVolume;
        } else if (index < 0) {
            index = 0;
        }
        // Flags 0 means the system volume panel is not shown; the overlay boxes show the level
        // instead.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        int volumePercent = (int) ((index * 1.0 / maxVolume * 100));
        String volumeText = volumePercent + "%";
        if (volumePercent == 0) {
            volumeText = "off";
        }
        viewBinder.findView(R.id.app_video_volume_icon)
                .setImageResource(volumePercent == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
        viewBinder.findView(R.id.app_video_brightness_box).hide();
        viewBinder.findView(R.id.app_video_volume_box).show();
        viewBinder.findView(R.id.app_video_volume).setText(volumeText).show();
    }

    public void releasePlayer() {
        // Only libVlc is cleared, and mediaPlayer keeps its old, released reference. A pending
        // retry is dropped, and the callback is removed and the views are detached before the
        // player and the engine are released.
        if (libVlc != null) {
            retryHandler.removeCallbacksAndMessages(null);
            mediaPlayer.stop();
            final IVLCVout vout = mediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            mediaPlayer.release();
            libVlc.release();
            libVlc = null;
        }
    }


    /**
     * Stores the state, then updates the views; only the error state schedules work.
     */
    private void onStateChanged(int state) {
        this.currentState = state;
        if (state == STATE_ERROR) {
            // Snapshots the stream so the delayed retry replays this stream even if the fields
            // change before it runs.
            final String currentBase = streamBase;
            final int currentId = streamId;
            final String currentExtension = streamExtension;
            final boolean currentFocusPlayPause = focusPlayPause;

            // retryCount rises only when a retry runs, so with maxRetries 5 the sixth error in a
            // row (count 5) releases the player and shows the status message.
            if (retryCount >= maxRetries) {
                hideLoadingAndStatus();
                showStatus(activity.getResources().getString(R.string.small_problem));
                releasePlayer();
                retrying = false;
            } else {
                // Retry playback after a delay, keeping the current position
                retrying = true;
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryCount++;
                        hideLoadingAndStatus();

                        // The playback time in milliseconds is saved as a string under
                        // "currentSeekTime" before the player is rebuilt.
                        long position = mediaPlayer.getTime();
                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        seekTimeEditor = seekTimePrefs.edit();
                        seekTimeEditor.putString("currentSeekTime", String.valueOf(position));
                        seekTimeEditor.apply();

                        UrlUtils.showToast(activity, activity.getResources().getString(R.string.play_back_error) + "(" + retryCount + "/" + maxRetries + ")");
                        // initPlayer releases the failed player first and then starts the same
                        // stream again.
                        initPlayer(currentBase, currentId, currentExtension, currentFocusPlayPause);
                    }
                }, 3000);
            }
        } else if (state == STATE_LOADING) {
            viewBinder.findView(R.id.app_video_loading).show();
        } else if (state == STATE_PLAYING) {
            // A successful play resets the retry budget.
            retryCount = 0;
            viewBinder.findView(R.id.exo_play).hide();
            viewBinder.findView(R.id.exo_pause).show();
            if (focusPlayPause) viewBinder.findView(R.id.exo_pause).requestFocus();
            viewBinder.findView(R.id.app_video_loading).hide();
        } else if (state == STATE_ENDED) {
            retryCount = 0;
            viewBinder.findView(R.id.exo_play).hide();
            viewBinder.findView(R.id.exo_pause).show();
            viewBinder.findView(R.id.app_video_loading).hide();
        } else if (state == STATE_PAUSED) {
            viewBinder.findView(R.id.exo_play).show();
            viewBinder.findView(R.id.exo_pause).hide();
            if (focusPlayPause) viewBinder.findView(R.id.exo_play).requestFocus();
            // Pausing shows the controls with the usual auto-hide delay.
            showControls(controlsHideDelay);
        }
    }

    /**
     * Each touch goes to the gesture detector first, and only events it does not consume reach the
     * switch.
     */
    private void setupTouchListener() {
        videoBox = activity.findViewById(R.id.app_video_box);
        // Being clickable lets the view's own onTouchEvent claim ACTION_DOWN when the listener
        // returns false, so the move and up events of the drag still arrive here.
        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event != null) {
                    // A tap or double tap is consumed here, so ACTION_UP reaches the switch at the
                    // end of a drag.
                    if (gestureDetector.onTouchEvent(event))
                        return true;

                    // ACTION_MASK removes the pointer index bits before comparing the action.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            resetOverlayBoxes();
                            break;
                    }
                }
                // Returning false hands the event on to the view's own touch handling.
                return false;
            }
        });
    }

    /**
     * Clears the captured start levels so the next drag captures them again, and hides the volume
     * and brightness boxes 500 ms after lift, replacing any earlier pending hide.
     */
    private void resetOverlayBoxes() {
        initialVolume = -1;
        brightness = -1;
        controlsHandler.removeMessages(4);
        controlsHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * Clears the loading and status views and every control overlay before a retry or a final
     * failure message.
     */
    private void hideLoadingAndStatus() {
        viewBinder.findView(R.id.app_video_loading).hide();
        viewBinder.findView(R.id.app_video_status).hide();
        setTimeVisible(false);
        hideControlsImmediately();
    }

    /**
     * Focus moves to whichever button is visible, so D-pad navigation lands on it. This needs
     * mediaPlayer to be non-null; once it is released (libVlc null) the play button shows.
     */
    private void updatePlayPauseButton() {
        if (libVlc != null && mediaPlayer.isPlaying()) {
            viewBinder.findView(R.id.exo_play).hide();
            viewBinder.findView(R.id.exo_pause).show();
            viewBinder.findView(R.id.exo_pause).requestFocus();
        } else {
            viewBinder.findView(R.id.exo_pause).hide();
            viewBinder.findView(R.id.exo_play).show();
            viewBinder.findView(R.id.exo_play).requestFocus();
        }
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
    }

    /**
     * The status text replaces the sfView view, which initPlayer shows again.
     */
    public void showStatus(String status) {
        viewBinder.findView(R.id.sfView).hide();
        viewBinder.findView(R.id.app_video_status).show();
        viewBinder.findView(R.id.app_video_status_text).setText(status);
    }
}
