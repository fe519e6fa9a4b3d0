/*
 * Wraps a LibVLC media player bound to an activity's video and subtitle surfaces, plays one stream
 * at a time built from a prefix, a numeric id and an extension, and drives an on-screen overlay of
 * controls, status text, and volume and brightness boxes. play() releases any previous player,
 * builds a new LibVLC and MediaPlayer, attaches the surfaces, starts the stream and starts a
 * once-per-second loop that updates the seek bar and time text. LibVLC events reach PlayerEvents,
 * which turns them into state changes through handleState; on an error, handleState schedules
 * reloads of the same stream and resumes at a time saved in shared preferences. Vertical drags on
 * the video box change volume on the right half and window brightness on the left, and taps toggle
 * the controls. The aspect mode, chosen tracks, seek time and track delays are kept in several
 * shared preference files.
 */
package com.cynorix.iptvsmarterstvbox.view.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.UrlUtils;
import com.titanium.tv.R;

/**
 * Implements the video-output callback only so it can be registered in play and removed in
 * releasePlayer; both of its surface callbacks are empty.
 */
public class VlcPlayer2 implements IVLCVout.Callback {

    private SurfaceView surfaceView, subtitleView;
    private ViewWrapper overlay;
    private SurfaceHolder surfaceHolder, subtitleHolder;
    private Activity activity;
    public LibVLC libVlc;
    /**
     * Null until the first play(); each play replaces it, and after releasePlayer the field still
     * points at the released player, so several methods guard on libVlc instead of on this field.
     */
    public MediaPlayer mediaPlayer = null;
    /**
     * Created once and attached to every new MediaPlayer in play, so its handlers always act on
     * whichever player the field currently holds.
     */
    public MediaPlayer.EventListener eventListener = new PlayerEvents(this);
    public IVLCVout vlcVout;
    private int position = 0;
    private View videoBox;
    private GestureDetector gestureDetector;
    private Handler hideHandler;
    private Runnable idleRunnable, progressRunnable;
    private SeekBar seekBar;
    private int screenWidth;
    /**
     * Filled on the Playing event of a play that is not a retry; being static, they are shared by
     * all instances and outlive releasePlayer.
     */
    public static MediaPlayer.TrackDescription[] audioTracks, subtitleTracks;
    public boolean ready = true;
    private boolean controlsVisible, timeVisible = false;
    private int controlsTimeout = 7000;
    private AudioManager audioManager;
    private int maxVolume;
    /**
     * State codes passed to handleState; only error, buffering, playing, paused and ended have
     * branches there, so idle and stopped just set the field.
     */
    private int stateError = -1, stateIdle = 0, stateBuffering = 1, statePlaying = 2, statePaused = 3, stateStopped = 4, stateEnded = 5;
    private int state = stateIdle;
    /**
     * Raised once per scheduled retry and reset to 0 by the Playing and Ended states; retries stop
     * once it reaches maxRetries.
     */
    public int retryCount = 0;
    private int maxRetries = 5;
    /**
     * Set when an error schedules a retry and cleared only when retries run out; while true, the
     * Playing handler reapplies saved delays instead of choosing tracks, and the progress loop may
     * seek back to the saved time.
     */
    public boolean restoring = false;
    /**
     * When set by a caller, the next progress tick seeks to the saved "currentSeekTime" unless it
     * is "0", then clears the flag.
     */
    public boolean seekPending = false;
    /**
     * Limits the post-retry seek to once per retry; cleared whenever a retry is scheduled.
     */
    public boolean seekRestored = false;
    /**
     * -1 means no gesture is under way; the first scroll of a gesture captures the current window
     * brightness, later scrolls add their offset to that start value, and resetGestureValues puts
     * it back to -1.
     */
    private float brightness = -1;
    /**
     * Same scheme as brightness, for the music stream volume.
     */
    private int baseVolume = -1;
    public boolean positionChanged = false;
    /**
     * False until the progress loop has estimated the duration and set the seek bar maximum; play
     * resets it when it starts a URL.
     */
    public boolean durationKnown = false;
    private TextView timeText;
    private Handler progressHandler;
    /**
     * The last stream arguments given to play; the error handler copies them so a retry reloads
     * the same stream.
     */
    private String streamPrefix;
    private int streamId;
    private String streamExtension;
    private boolean focusPlayPause;
    private SharedPreferences subtitlePrefs, audioPrefs, subtitleDelayPrefs, audioDelayPrefs, seekPrefs, autoStartPrefs;
    private SharedPreferences.Editor subtitleEditor, audioEditor, seekEditor;
    /**
     * Aspect mode 0 to 5 for setAspectRatio, default 3 (16:9); loaded from "loginPrefs" in playUrl
     * and saved by cycleAspectRatio.
     */
    private int aspectRatio = 3;
    SharedPreferences loginPrefs;
    SharedPreferences.Editor loginEditor;
    /**
     * uiHandler holds the controls' auto-hide and aspectHandler the aspect label's hide; each is
     * cleared wholesale with removeCallbacksAndMessages(null), so they are kept apart from each
     * other.
     */
    private Handler uiHandler, aspectHandler, retryHandler;
    /**
     * When true, showControls leaves the fullscreen button as it is instead of showing it.
     */
    private boolean fullscreenLocked;

    /**
     * Only stores the views and creates the handlers; no player exists until play(). The handlers
     * use the constructing thread's looper, so this must run on a thread that has one, such as the
     * main thread.
     */
    public VlcPlayer2(Activity activity, SurfaceView surfaceView, SurfaceHolder videoHolder, TextView timeText, SeekBar seekBar, SurfaceView subtitleView) {
        this.surfaceView = surfaceView;
        this.surfaceHolder = videoHolder;
        this.timeText = timeText;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitleView = subtitleView;
        this.uiHandler = new Handler();
        this.aspectHandler = new Handler();
        this.retryHandler = new Handler();
        this.overlay = new ViewWrapper(activity);
    }

    /**
     * Sets window brightness to the gesture's start value plus percent, clamped to 0.01..1. A
     * window value of 0 or below (negative means the system default) starts from 0.5, and a tiny
     * positive value is raised to 0.01. Example: start 0.5, percent 0.3 gives 0.8, shown as "80%";
     * percent -0.7 gives -0.2, clamped to 0.01 and shown as "1%".
     */
    private void adjustBrightness(float percent) {
        if (brightness < 0) {
            brightness = activity.getWindow().getAttributes().screenBrightness;
            if (brightness <= 0.00f) {
                brightness = 0.50f;
            } else if (brightness < 0.01f) {
                brightness = 0.01f;
            }
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + brightness + ",percent:" + percent);

        // Only one gesture box is shown at a time; adjustVolume does the reverse.
        overlay.findView(R.id.app_video_volume_box).hide();

        overlay.findView(R.id.app_video_brightness_box).show();
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.screenBrightness = brightness + percent;
        if (layoutParams.screenBrightness > 1.0f) {
            layoutParams.screenBrightness = 1.0f;
        } else if (layoutParams.screenBrightness < 0.01f) {
            layoutParams.screenBrightness = 0.01f;
        }
        overlay.findView(R.id.app_video_brightness).setText(((int) (layoutParams.screenBrightness * 100)) + "%");
        // The change takes effect only once the edited attributes are pushed back to the window.
        activity.getWindow().setAttributes(layoutParams);
    }

    /**
     * Replaces the video area with a status message; play shows sfView again on the next start.
     */
    public void showStatus(String text) {
        overlay.findView(R.id.sfView).hide();
        overlay.findView(R.id.app_video_status).show();
        overlay.findView(R.id.app_video_status_text).setText(text);
    }

    /**
     * Builds the URL as prefix, id, ".", extension; e.g. prefix "p/", id 42, ext "mkv" gives
     * "p/42.mkv". The stored aspect mode is applied before play(), and again on the Vout event,
     * once fill and fit screen can read the video track. Does nothing when libVlc is null.
     */
    private void playUrl(String streamPrefix, int streamId, String streamExtension) {
        if (libVlc != null) {
            final Media media = new Media(libVlc,
                    Uri.parse(streamPrefix + streamId + "." + streamExtension));
            // Only the local Media reference is released; it was handed to the player first.
            mediaPlayer.setMedia(media);
            media.release();
            loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            this.aspectRatio = loginPrefs.getInt("aspect_ratio", 3);
            // Modes 1 and 2 return early here because no video track exists yet; the Vout event
            // applies them later.
            setAspectRatio(this.aspectRatio, false);

            mediaPlayer.play();
        }
    }

    /**
     * Sets the music stream to the gesture's start volume plus percent of maxVolume, clamped to
     * 0..maxVolume. Example: max 15, start 5, percent 0.4 gives 5 + 6 = 11, shown as "73%";
     * percent -0.5 gives 5 + (int) -7.5 = -2, clamped to 0 and shown as "off".
     */
    private void adjustVolume(float percent) {

        if (baseVolume == -1) {
            baseVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (baseVolume < 0) baseVolume = 0;
        }
        // Forces the controls hidden while the volume is being dragged.
        hideControls(true);
        int targetVolume = baseVolume + (int) (percent * maxVolume);
        if (targetVolume > maxVolume) {
            targetVolume = maxVolume;
        } else if (targetVolume < 0) {
            targetVolume = 0;
        }
        // Flag 0 asks for no system volume panel, so only the overlay box shows the level.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
        int volumeInPercentage = (int) (targetVolume * 1.0 / maxVolume * 100);
        String volumeText = volumeInPercentage + "%";
        if (volumeInPercentage == 0) {
            volumeText = "off";
        }
        overlay.findView(R.id.app_video_volume_icon).setImageResource(volumeInPercentage == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
        overlay.findView(R.id.app_video_brightness_box).hide();
        overlay.findView(R.id.app_video_volume_box).show();
        overlay.findView(R.id.app_video_volume).setText(volumeText).show();
    }

    /**
     * Records the new state, then updates the overlay for it; an error either schedules a retry or
     * gives up and shows a status message.
     */
    private void handleState(int newState) {
        this.state = newState;

        if (newState == stateError) {

            // Copy current values
            final String currentStreamPrefix = this.streamPrefix;
            // Held as finals so the delayed runnable can replay these exact values.
            final int currentStreamId = this.streamId;
            final String currentStreamExtension = this.streamExtension;
            final boolean currentFocusPlayPause = this.focusPlayPause;

            // Check for retries
            if (this.retryCount < this.maxRetries) {

                // Tells the Playing handler and the progress loop that the next start is a retry.
                this.restoring = true;
                this.seekRestored = false;
                // On a handler of its own, so hiding the controls does not drop the retry;
                // releasePlayer drops it when another stream starts or the screen stops.
                retryHandler.postDelayed(new Runnable() {
                    public void run() {
                        // Increase retry count
                        retryCount = retryCount + 1;

                        hideStatusOverlay();

                        // Store current seek time
                        long currentSeekTime = mediaPlayer.getTime();
                        // Stored as a string under "currentSeekTime"; the progress loop parses it
                        // back once the new player reports time 0.
                        seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        seekEditor = seekPrefs.edit();
                        seekEditor.putString("currentSeekTime", String.valueOf(currentSeekTime));
                        seekEditor.apply();

                        // Reload with same values
                        UrlUtils.showToast(activity, activity.getResources().getString(R.string.play_back_error) + " (" + retryCount + "/" + maxRetries + ")");
                        // Builds a fresh LibVLC and MediaPlayer rather than reusing the failed
                        // ones.
                        play(currentStreamPrefix, currentStreamId, currentStreamExtension, currentFocusPlayPause);
                    }
                }, 3000);

            } else {

                hideStatusOverlay();
                // Retries are used up: the status message replaces the video and the player is
                // released.
                showStatus(activity.getResources().getString(R.string.small_problem));
                releasePlayer();
                // Cleared so that a later manual play chooses tracks as on a first start.
                this.restoring = false;
            }


        } else if (newState == stateBuffering) {

            // Show buffer view
            overlay.findView(R.id.app_video_loading).show();

        } else if (newState == statePlaying) {

            // Reset retry count
            retryCount = 0;

            // Update playback button states
            overlay.findView(R.id.exo_play).hide();
            overlay.findView(R.id.exo_pause).show();
            if (focusPlayPause) {
                overlay.findView(R.id.exo_pause).requestFocus();
            }

            // Hide buffer
            overlay.findView(R.id.app_video_loading).hide();

        } else if (newState == stateEnded) {

            // Reset retry count
            retryCount = 0;

            // Update playback button states
            overlay.findView(R.id.exo_play).hide();
            overlay.findView(R.id.exo_pause).show();

            // Hide buffer
            overlay.findView(R.id.app_video_loading).hide();

        } else if (newState == statePaused) {

            // Update playback button states
            overlay.findView(R.id.exo_play).show();
            overlay.findView(R.id.exo_pause).hide();
            // While focusPlayPause is set, focus moves to the visible button.
            if (focusPlayPause) {
                overlay.findView(R.id.exo_play).requestFocus();
            }

            // Show controls
            showControls(controlsTimeout);
        }
    }

    /**
     * Called on every play and replaces the previous listener. Touches go to gestureDetector
     * first; an event it consumes ends there. A drag's ACTION_UP is not reported as handled
     * (onScroll returns the default), so it reaches resetGestureValues, while a tap's ACTION_UP is
     * consumed by onSingleTapUp. Returning false lets the view's own click handling run.
     */
    private void setupTouchListener() {
        videoBox = activity.findViewById(R.id.app_video_box);
        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event == null) {
                    return false;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }

                // Masking drops the pointer index bits, so multi-touch action codes still compare
                // equal.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        resetGestureValues();
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Clears the gesture start values so the next gesture reads them again, and hides the gesture
     * boxes 500 ms later; removing a pending message first restarts that wait on each release.
     */
    private void resetGestureValues() {
        baseVolume = -1;
        brightness = -1;
        mainHandler.removeMessages(MSG_HIDE_GESTURE_UI);
        mainHandler.sendEmptyMessageDelayed(MSG_HIDE_GESTURE_UI, 500);
    }

    /**
     * Clears the loading and status boxes, time widgets and controls; run before each retry.
     */
    private void hideStatusOverlay() {
        overlay.findView(R.id.app_video_loading).hide();
        overlay.findView(R.id.app_video_status).hide();
        setTimeDisplay(false);
        hideControlsImmediately();
    }

    /**
     * Shows pause while playing and play otherwise, and moves focus to whichever is shown; the
     * libVlc check keeps a released player from being queried.
     */
    private void updatePlayPauseButton() {
        if (libVlc != null && mediaPlayer.isPlaying()) {
            // Update playback button states
            overlay.findView(R.id.exo_play).hide();
            overlay.findView(R.id.exo_pause).show();
            overlay.findView(R.id.exo_pause).requestFocus();
        } else {
            // Update playback button states
            overlay.findView(R.id.exo_pause).hide();
            overlay.findView(R.id.exo_play).show();
            overlay.findView(R.id.exo_play).requestFocus();
        }
    }

    /**
     * IMMERSIVE_STICKY keeps the bars hidden again after a swipe reveals them for a moment.
     */
    @SuppressLint("InlinedApi")
    public void enterFullscreen() {
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide buttons bar
                | View.SYSTEM_UI_FLAG_LOW_PROFILE;

        surfaceView.setSystemUiVisibility(uiOptions);


    }

    /**
     * Shows the top bar, controls, seek row and time widgets, and the fullscreen button unless
     * locked, then schedules a hide after 5000 ms on uiHandler. Earlier pending hides are not
     * removed; the first to run calls hideControlsImmediately, which clears the rest.
     */
    public void showControls(int timeout) {
        overlay.findView(R.id.app_video_top_box).show();
        overlay.findView(R.id.controls).show();
        overlay.findView(R.id.ll_seekbar_time).show();
        if (!timeVisible) {
            setTimeDisplay(true);
        }
        if (!fullscreenLocked) {
            overlay.findView(R.id.app_video_fullscreen).show();
        }


        uiHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                hideControlsImmediately();
            }
        }, 5000);
        updatePlayPauseButton();
    }

    /**
     * Applies aspect mode 0 to 5 to the player. The decor view size is 0 before layout. Modes 1
     * and 2 need the current video track and return without touching the label or showing it when
     * there is none. Any other mode changes only the label's visibility.
     */
    public void setAspectRatio(int mode, boolean showLabel) {
        int screenWidth = activity.getWindow().getDecorView().getWidth();
        int screenHeight = activity.getWindow().getDecorView().getHeight();
        final LinearLayout aspectRatioLayout = (LinearLayout) activity.findViewById(R.id.ll_aspect_ratio);
        TextView aspectRatioText = (TextView) activity.findViewById(R.id.app_aspect_ratio_text);
        switch (mode) {
            case 0:
                aspectRatioText.setText("Best fit");
                mediaPlayer.setAspectRatio(null);
                // In LibVLC a scale of 0 means fit to the window.
                mediaPlayer.setScale(0);
                break;
            case 1:
                Media.VideoTrack vt = mediaPlayer.getCurrentVideoTrack();
                if (vt == null) {
                    return;
                }
                // These two orientations are 90-degree rotations, so width and height swap on
                // screen.
                boolean videoSwapped = vt.orientation == Media.VideoTrack.Orientation.LeftBottom || vt.orientation == Media.VideoTrack.Orientation.RightTop;
                int videoWidth = videoSwapped ? vt.height : vt.width;
                int videoHeight = videoSwapped ? vt.width : vt.height;
                // Applies the sample aspect ratio; for example 720x576 with SAR 16:15 becomes 768
                // wide.
                if (vt.sarNum != vt.sarDen)
                    videoWidth = videoWidth * vt.sarNum / vt.sarDen;

                float videoRatio = videoWidth / (float) videoHeight;
                float screenRatio = screenWidth / (float) screenHeight;
                float scale;
                // Example: 1280x720 video on a 1920x1200 screen gives a video ratio of 1.78
                // against 1.6, so scale = 1200 / 720 = 1.67; the height fills and the width of
                // about 2133 is cropped.
                if (screenRatio >= videoRatio)
                    scale = screenWidth / (float) videoWidth; // horizontal
                else
                    scale = screenHeight / (float) videoHeight; // vertical

                aspectRatioText.setText("Fill");
                mediaPlayer.setScale(scale);
                mediaPlayer.setAspectRatio(null);
                break;


            case 2:
                Media.VideoTrack vt2 = mediaPlayer.getCurrentVideoTrack();
                if (vt2 == null) {
                    return;
                }
                boolean videoSwapped2 = vt2.orientation == Media.VideoTrack.Orientation.LeftBottom || vt2.orientation == Media.VideoTrack.Orientation.RightTop;

                aspectRatioText.setText("Fit Screen");
                mediaPlayer.setScale(0);
                // Forces the screen's own ratio, such as "1920:1080", so the picture is stretched
                // to fill without cropping; the ratio is flipped for rotated video.
                mediaPlayer.setAspectRatio(!videoSwapped2 ? ("" + screenWidth + ":" + screenHeight)
                        : ("" + screenHeight + ":" + screenWidth));
                break;
            case 3:
                aspectRatioText.setText("16:9");
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;
            case 4:
                aspectRatioText.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;
            case 5:
                aspectRatioText.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                // Scale 1 shows the video at native size, one video pixel per screen pixel.
                mediaPlayer.setScale(1);
                break;
        }
        if (showLabel) {
            aspectRatioLayout.setVisibility(View.VISIBLE);
            // Hide helper
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    aspectRatioLayout.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }

    /**
     * Unboxed into the field, so null must not be passed; play overwrites it.
     */
    public void setFocusPlayPause(Boolean focusPlayPause) {
        this.focusPlayPause = focusPlayPause;
    }

    public void setTitle(CharSequence title) {
        overlay.findView(R.id.app_video_title).setText(title);
    }

    /**
     * Safe to call repeatedly because it starts by releasing any current player. Setup errors are
     * caught and shown as a toast; the progress loop, seek listener and idle timer below are
     * installed either way.
     */
    public void play(final String streamPrefix, final int streamId, final String streamExtension, final boolean focusPlayPause) {
        releasePlayer();
        overlay.findView(R.id.sfView).show();
        try {
            this.streamId = streamId;
            this.streamExtension = streamExtension;
            this.streamPrefix = streamPrefix;
            this.focusPlayPause = focusPlayPause;
            final ArrayList<String> args = new ArrayList<String>();
            // RTSP over TCP, HTTP reconnection, a 2000 ms network cache and verbose logging.
            args.add("--rtsp-tcp");
            args.add("--http-reconnect");
            args.add("--network-caching=2000");
            args.add("-vvv");
            libVlc = new LibVLC(activity, args);
            surfaceHolder.setKeepScreenOn(true);

            mediaPlayer = new MediaPlayer(libVlc);
            // Set event listener
            mediaPlayer.setEventListener(eventListener);

            subtitleHolder = subtitleView.getHolder();
            subtitleHolder.setFormat(PixelFormat.RGBA_8888);
            // Draws the subtitle surface above the video surface.
            subtitleView.setZOrderMediaOverlay(true);

            // The later format call replaces the RGBA_8888 one just made.
            subtitleHolder.setFormat(PixelFormat.TRANSLUCENT);
            // Keeps the video output's window size in step with the subtitle surface's size.
            subtitleHolder.addCallback(surfaceCallback);


            vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setVideoView(surfaceView);


            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);


            // The surface is 0x0 if it has not been laid out yet; surfaceCallback updates the size
            // when it changes.
            vlcVout.setWindowSize(surfaceView.getWidth(), surfaceView.getHeight());
            Log.d("NSTVlcPlayerVod", "sheight: " + surfaceView.getHeight() + " swidth: " + surfaceView.getWidth());
            Log.d("NSTVlcPlayerVod", "sheightT: " + displaymetrics.widthPixels + " swidthH: " + displaymetrics.heightPixels);

            vlcVout.setSubtitlesView(subtitleView);
            vlcVout.addCallback(this);
            vlcVout.attachViews();
            // Read by GestureHandler to split touches into left and right halves.
            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            Log.d("NSTVlcPlayerVod", "swidthHHHH: " + screenWidth);

            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            gestureDetector = new GestureDetector(this.activity, new VlcPlayer2.GestureHandler());
            setupTouchListener();


            // An empty prefix builds the player but plays nothing; a null prefix throws here and
            // ends up in the catch below.
            if (!streamPrefix.equals("")) {
                playUrl(streamPrefix, streamId, streamExtension);
                // The seek bar stays at maximum 0 until the progress loop estimates the duration.
                seekBar.setMax(0);
                durationKnown = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayerVod", "Error creating player");

        }
        progressHandler = new Handler();
        // Runs every 1000 ms, reposting itself even when nothing is playing, until releasePlayer
        // removes it; each play creates a new handler and runnable.
        progressRunnable =
                new Runnable() {
                    @Override
                    public void run() {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            // Resume to correct position
                            if (!seekRestored && mediaPlayer.getTime() == 0 && restoring) {
                                seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                                String oldTime = seekPrefs.getString("currentSeekTime", "0");
                                mediaPlayer.setTime(Long.parseLong(oldTime));
                                seekRestored = true;
                            }

                            if (!durationKnown) {

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    seekBar.setMin(0);
                                }
                                // Duration estimate in seconds, from elapsed time over fractional
                                // position. Example: 30 000 ms at position 0.05 gives 600 000 ms,
                                // so the seek bar maximum becomes 600. A position of 0 (a live
                                // stream, or the first seconds) gives no estimate yet.
                                int length = (int) (mediaPlayer.getTime() / mediaPlayer.getPosition()) / 1000;

                                if (length != 0 && mediaPlayer.getPosition() > 0) {
                                    seekBar.setMax(length);
                                    durationKnown = true;
                                }
                            }

                            if (seekPending) {
                                seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                                String oldTime = seekPrefs.getString("currentSeekTime", "0");
                                if (!oldTime.equals("0")) {
                                    mediaPlayer.setTime(Long.parseLong(oldTime));
                                }
                                seekPending = false;
                            }

                            long time = mediaPlayer.getTime();
                            // Total length in ms, derived the same way as the estimate above;
                            // example: 90 000 ms at position 0.25 gives 360 000 ms, shown as
                            // "01:30 / 06:00".
                            double temp = mediaPlayer.getPosition() > 0 ? time / mediaPlayer.getPosition() : 0;
                            long length = (long) temp;

                            int elapsedMinutes = (int) (time / (60 * 1000));
                            int elapsedSeconds = (int) ((time / 1000) % 60);

                            int totalMinutes = (int) (length / (60 * 1000));
                            int totalSeconds = (int) ((length / 1000) % 60);

                            String elapsedText = String.format("%02d:%02d / %02d:%02d", elapsedMinutes, elapsedSeconds, totalMinutes, totalSeconds);

                            // Progress in seconds, matching the seek bar maximum set in seconds.
                            seekBar.setProgress((elapsedMinutes * 60) + elapsedSeconds);
                            timeText.setText(elapsedText);
                        }
                        progressHandler.postDelayed(progressRunnable, 1000);
                    }
                };

        // Runs the first tick at once instead of after a second.
        progressRunnable.run();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.v("NEW POS", "pos is : " + progress);
                // Only user drags seek, so the loop's own setProgress calls do not seek back;
                // example: 150 of a maximum 600 gives position 0.25. Progress 0 is ignored.
                if (progress != 0 && fromUser && libVlc != null) {
                    float newPos = (float) progress / (float) seekBar.getMax();
                    mediaPlayer.setPosition(newPos);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.e("onStartTrackingTouch", "pos is : " + seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("onStopTrackingTouch", "pos is : " + seekBar);
            }
        });

        hideHandler = new Handler();

        idleRunnable = new Runnable() {
            @Override
            public void run() {

            }
        };
        hideHandler.postDelayed(idleRunnable, 3000);


    }

    /**
     * Returns early when the controls are already hidden, unless force is set.
     */
    public void hideControls(boolean force) {

        if (!controlsVisible && !force) {
            return;
        }
        setTimeDisplay(false);
        overlay.findView(R.id.app_video_top_box).hide();
        overlay.findView(R.id.controls).hide();

        // Invisible rather than gone, so the button keeps its layout space.
        overlay.findView(R.id.app_video_fullscreen).makeInvisible();
        overlay.findView(R.id.ll_seekbar_time).hide();

        controlsVisible = false;

        hideControlsImmediately();
    }

    /**
     * Removing every uiHandler callback also cancels the auto-hides that showControls scheduled.
     */
    public void hideControlsImmediately() {
        // Hide possibly still visible buttons
        overlay.findView(R.id.app_video_top_box).hide();
        overlay.findView(R.id.controls).hide();
        overlay.findView(R.id.ll_seekbar_time).hide();
        controlsVisible = false;

        // Remove callbacks
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Stored for callers only; no other member here reads it.
     */
    public void setPosition(int position) {
        this.position = position;
    }


    /**
     * Required by the callback interface; no work is done when surfaces are created or destroyed.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }


    /**
     * GONE rather than INVISIBLE, so the time widgets give up their space.
     */
    public void setTimeDisplay(boolean show) {

        overlay.findView(R.id.app_video_currentTime).setVisibility(show ? View.VISIBLE : View.GONE);
        overlay.findView(R.id.app_video_endTime).setVisibility(show ? View.VISIBLE : View.GONE);
        overlay.findView(R.id.app_video_seekBar).setVisibility(show ? View.VISIBLE : View.GONE);

    }

    public int getPosition() {
        return position;
    }

    /**
     * Needs a live player, so call it only after play() and before releasePlayer.
     */
    public void setAudioTrack(final int trackID) {
        mediaPlayer.setAudioTrack(trackID);
    }


    /**
     * Steps through modes 0 to 5 and wraps; example: 5 becomes 6, which is reset to 0 ("Best
     * fit"). The new mode is saved before it is applied, even when modes 1 and 2 return early for
     * lack of a video track.
     */
    public void cycleAspectRatio() {
        aspectRatio++;
        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginEditor = loginPrefs.edit();
        if (aspectRatio == 6) {
            aspectRatio = 0;
        }
        loginEditor.putInt("aspect_ratio", aspectRatio);
        loginEditor.apply();
        setAspectRatio(aspectRatio, true);
    }


    /**
     * Makes the subtitle surface visible before switching the subtitle track.
     */
    public void setSubtitleTrack(final int trackID) {
        subtitleView.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(trackID);
    }

    /**
     * Registered on the subtitle holder; it resizes the video output from the last play() only
     * while mediaPlayer is set.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            if (mediaPlayer != null) {
                vlcVout.setWindowSize(width, height);
                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
        }
    };


    /**
     * Returns early when libVlc is null, so repeated calls do nothing. Stops playback, detaches
     * the views and releases the MediaPlayer before LibVLC; mediaPlayer keeps its reference, which
     * must not be used while libVlc is null. Also ends the progress loop and drops a pending retry.
     */
    public void releasePlayer() {
        if (libVlc == null)
            return;
        mediaPlayer.stop();
        final IVLCVout vout = mediaPlayer.getVLCVout();
        vout.removeCallback(this);
        vout.detachViews();
        mediaPlayer.release();
        libVlc.release();
        libVlc = null;
        progressHandler.removeCallbacks(progressRunnable);
        retryHandler.removeCallbacksAndMessages(null);

    }

    /**
     * Maps LibVLC player events to handleState calls, track setup and aspect updates on the outer
     * player.
     */
    private class PlayerEvents implements MediaPlayer.EventListener {
        private WeakReference<VlcPlayer2> mOwner;

        PlayerEvents(VlcPlayer2 owner) {
            mOwner = new WeakReference<VlcPlayer2>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    handleState(stateBuffering);
                    break;
                case MediaPlayer.Event.Playing:
                    handleState(statePlaying);
                    // Enable video track
                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);

                    // On a first start, the first audio track whose id is not -1 is selected and
                    // saved, and likewise the first subtitle track when the "subtitle_active"
                    // preference (default true) allows it; otherwise subtitles are set to -1 and
                    // -1 is saved.
                    if (!restoring) {
                        MediaPlayer.TrackDescription[] availableAudioTracks = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] availableSubtitleTracks = mediaPlayer.getSpuTracks();

                        if (availableAudioTracks != null) {
                            for (MediaPlayer.TrackDescription track : availableAudioTracks) {

                                if (track.id != -1) {

                                    mediaPlayer.setAudioTrack(track.id);
                                    audioPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                                    audioEditor = audioPrefs.edit();
                                    audioEditor.putString("currentAudioTrack", String.valueOf(track.id));
                                    audioEditor.apply();

                                    break;
                                }
                            }
                        }


                        if (availableSubtitleTracks != null) {
                            autoStartPrefs = activity.getSharedPreferences("auto_start", Context.MODE_PRIVATE);
                            if (autoStartPrefs.getBoolean("subtitle_active", true)) {
                                for (MediaPlayer.TrackDescription track : availableSubtitleTracks) {


                                    if (track.id != -1) {
                                        mediaPlayer.setSpuTrack(track.id);
                                        subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                        subtitleEditor = subtitlePrefs.edit();
                                        subtitleEditor.putString("currentSubtitleTrack", String.valueOf(track.id));
                                        subtitleEditor.apply();

                                        break;
                                    }
                                }
                            } else {
                                mediaPlayer.setSpuTrack(-1);
                                subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                subtitleEditor = subtitlePrefs.edit();
                                subtitleEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                                subtitleEditor.apply();
                            }

                        }
                        // Exposed statically for other classes to list the available tracks.
                        audioTracks = mediaPlayer.getAudioTracks();
                        subtitleTracks = mediaPlayer.getSpuTracks();

                    } else {
                        // Set previous track delay
                        audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        String audioTrackDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                        // Saved delays are strings; a non-numeric value throws from parseLong.
                        mediaPlayer.setAudioDelay(Long.parseLong(audioTrackDelay));
                        subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        String subtitleTrackDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                        mediaPlayer.setSpuDelay(Long.parseLong(subtitleTrackDelay));
                    }
                    break;
                case MediaPlayer.Event.Stopped:
                    Log.d("NSTVlcPlayerVod", "stopped");
                    break;
                // The end of the stream is the ended state; decoder errors go through the error
                // path, which schedules a retry while retries remain.
                case MediaPlayer.Event.EndReached:
                    handleState(stateEnded);
                    break;
                case MediaPlayer.Event.EncounteredError:
                    handleState(stateError);
                    break;
                case MediaPlayer.Event.TimeChanged:
                    handleState(stateEnded);
                    break;
                case MediaPlayer.Event.PositionChanged:
                    positionChanged = true;
                    Log.d("NSTVlcPlayerVod", "position changed");
                    break;
                case MediaPlayer.Event.SeekableChanged:
                    Log.e("NSTVlcPlayerVod", "seekable changed");
                    break;
                case MediaPlayer.Event.Vout:
                    Log.d("NSTVlcPlayerVod", "vout changed");
                    // Reapplies the stored mode now that the video track can be read.
                    setAspectRatio(aspectRatio, false);
                    break;
                case MediaPlayer.Event.ESDeleted:
                    Log.d("NSTVlcPlayerVod", "ESDeleted");
                    break;
                case MediaPlayer.Event.ESSelected:
                    Log.d("NSTVlcPlayerVod", "ESSelected");
                    break;
                default:

                    break;
            }
        }
    }

    /**
     * Decides a gesture's direction once, on the first scroll after onDown, from that scroll's
     * deltas. Vertical drags change volume on the right half of the screen and brightness on the
     * left; horizontal drags do nothing.
     */
    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        private boolean isHorizontal;
        private boolean isRightSide;
        private boolean downPending;

        /**
         * Hides the same views as hideControls; force skips the visibility check.
         */
        public void hideOverlay(boolean force) {
            if (force || controlsVisible) {
                setTimeDisplay(false);
                overlay.findView(R.id.app_video_top_box).hide();
                overlay.findView(R.id.controls).hide();
                overlay.findView(R.id.app_video_fullscreen).makeInvisible();
                overlay.findView(R.id.ll_seekbar_time).hide();

                hideControlsImmediately();
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            downPending = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent downEvent, MotionEvent currentEvent, float distanceX, float distanceY) {


            if (downEvent == null || currentEvent == null) {
                return false;
            }

            // Positive when the finger moves up, which raises the level. Example: a 300 px upward
            // drag on a 1080 px surface gives about 0.28, taking brightness from 0.5 to 0.78,
            // shown as "77%".
            float deltaY = downEvent.getY() - currentEvent.getY();

            if (downPending) {

                isHorizontal = Math.abs(distanceX) >= Math.abs(distanceY);
                // Compared against the display width read in play(), not the width of the surface.
                isRightSide = downEvent.getX() > screenWidth * .5f;
                downPending = false;
            }
            if (!this.isHorizontal) {
                // Volume or brightness
                float percent = deltaY / surfaceView.getHeight();
                if (this.isRightSide) {
                    adjustVolume(percent);
                } else {
                    adjustBrightness(percent);
                }
            }

            return super.onScroll(downEvent, currentEvent, distanceX, distanceY);

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (controlsVisible) {
                hideOverlay(false);
            } else {
                LinearLayout topBarLayout = (LinearLayout) activity.findViewById(R.id.app_video_top_box);
                LinearLayout controlLayout = (LinearLayout) activity.findViewById(R.id.controls);
                LinearLayout llSeekBar = (LinearLayout) activity.findViewById(R.id.ll_seekbar_time);
                if (topBarLayout.getVisibility() == View.VISIBLE) {
                    topBarLayout.setVisibility(View.GONE);
                    controlLayout.setVisibility(View.GONE);
                    llSeekBar.setVisibility(View.GONE);
                } else {
                    showControls(controlsTimeout);
                }
            }
            return true;
        }
    }

    /**
     * Fluent helper for operating on a view looked up by id.
     */
    class ViewWrapper {

        private View view;
        private final Activity activity;


        public ViewWrapper(Activity activity) {
            this.activity = activity;
        }

        public ViewWrapper show() {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            return this;
        }

        public ViewWrapper findView(int id) {
            view = activity.findViewById(id);
            return this;
        }

        public ViewWrapper setText(CharSequence text) {
            if (view != null && view instanceof TextView) {
                ((TextView) view).setText(text);
            }
            return this;
        }

        public ViewWrapper requestFocus() {
            if (view != null)
                view.requestFocus();
            return this;
        }

        public ViewWrapper setImageResource(int res) {
            // instanceof is false for null, so a missing view is skipped.
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(res);
            }
            return this;
        }

        public ViewWrapper hide() {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            return this;
        }

        public ViewWrapper setVisibility(int res) {
            if (view != null) {
                view.setVisibility(res);
            }
            return this;
        }

        public ViewWrapper makeInvisible() {
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
            return this;
        }
    }

    // Handler messages
    private static final int MSG_HIDE_CONTROLS = 2;
    private static final int MSG_HIDE_GESTURE_UI = 4;
    /**
     * Bound to the main looper, so the delayed gesture-box hide runs on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_CONTROLS:
                    hideControls(false);
                    break;
                case MSG_HIDE_GESTURE_UI:
                    // Sent 500 ms after a gesture ends; hides all three gesture boxes together.
                    overlay.findView(R.id.app_video_volume_box).hide();
                    overlay.findView(R.id.app_video_brightness_box).hide();
                    overlay.findView(R.id.app_video_fastForward_box).hide();
                    break;
            }
        }
    };
}
