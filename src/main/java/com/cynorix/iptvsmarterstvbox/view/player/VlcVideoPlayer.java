/*
 * Drives LibVLC playback for an Activity: startPlayback tears down any previous player, builds a
 * LibVLC instance and MediaPlayer, attaches the video and subtitle surfaces, starts the media, and
 * starts a one-second loop that updates the seek bar and time text. MediaPlayer events reach
 * onStateChanged through PlayerEventListener, which swaps the play, pause and loading views and,
 * on an error, schedules a restart after 3000 ms, up to maxRetries times. SharedPreferences carry
 * state between attempts and sessions: the chosen track IDs, the audio and subtitle delays, the
 * time to seek back to after a retry, and the aspect mode. Vertical drags on the video box change
 * volume or brightness. ViewHelper holds one view at a time, so findById must come before each
 * show, hide or setText call.
 */
package com.cynorix.iptvsmarterstvbox.view.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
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
import org.videolan.libvlc.VLCEvent;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.UrlUtils;
import com.titanium.tv.R;

/**
 * Registered as an IVLCVout callback in startPlayback and removed in releasePlayer; both callback
 * methods have empty bodies.
 */
public class VlcVideoPlayer implements IVLCVout.Callback {

    public MediaPlayer mediaPlayer = null; // VLC media player instance
    /**
     * Static, so every player instance shares it. It holds the track list taken on the last
     * Playing event that was not a retry.
     */
    public static MediaPlayer.TrackDescription[] audioTracks;
    /**
     * Filled together with audioTracks and under the same rule: only on a Playing event while not
     * restoring.
     */
    public static MediaPlayer.TrackDescription[] spuTracks;
    private SurfaceView subtitlesView;
    private SurfaceHolder subtitlesHolder;
    /**
     * Set in startPlayback; surfaceCallback pushes new window sizes to it only while mediaPlayer
     * is non-null.
     */
    public IVLCVout vlcVout;
    public LibVLC libVlc;
    private View videoBox;

    // Activity hosting the player
    private android.app.Activity activity;
    private SurfaceView videoSurface;

    private TextView timeText;
    private SeekBar seekBar;
    /**
     * Created once per player object and set on every new MediaPlayer that startPlayback builds,
     * so events from each rebuilt player reach the same listener.
     */
    public MediaPlayer.EventListener eventListener = new PlayerEventListener(this);

    // Gestures change volume (right side) and brightness (left side).
    private GestureDetector gestureDetector;
    private AudioManager audioManager;
    private SurfaceHolder surfaceHolder;
    /**
     * Read from STREAM_MUSIC in startPlayback; it scales the drag fraction into volume steps and
     * caps the new volume.
     */
    private int maxVolume;
    /**
     * Pixel width of the display. A drag that starts to the right of half this width controls
     * volume.
     */
    private int screenWidth;
    private Handler controlsHandler;
    /**
     * While false, showControls also shows the fullscreen button.
     */
    private boolean fullscreenHidden;
    private boolean keepTimeVisible;
    private int position = 0;
    public boolean playbackEnabled = true;
    private ViewHelper viewHelper;
    /**
     * Cleared by hideControls and hideControlsImmediately. hideControls(false), hideOverlay(false)
     * and onSingleTapUp act only on its current value.
     */
    private boolean controlsVisible;
    /**
     * When true, the Playing and Paused states move focus to whichever play or pause button is
     * visible. It is captured with the path for retries.
     */
    private boolean focusPlayPause;
    /**
     * Last path given to startPlayback; the error branch copies it so a retry replays the same
     * stream.
     */
    private String mediaPath;
    /**
     * Used only to hide the aspect label 3000 ms after it is shown.
     */
    private Handler aspectHandler;
    /**
     * Holds the delayed restart posted on an error; releasePlayer clears it.
     */
    private Handler retryHandler;

    /**
     * File and key are both "currentAudioTrack"; the ID is stored as a string when a Playing event
     * auto-selects a track.
     */
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences.Editor audioTrackEditor;
    /**
     * File and key are both "currentSubtitleTrack", written the same way as the audio track.
     */
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences.Editor subtitleTrackEditor;
    // seekTime
    private SharedPreferences seekTimePrefs;
    /**
     * The key "currentSeekTime" stores the playback time in milliseconds as a string, written just
     * before a retry and read by the progress loop.
     */
    private SharedPreferences.Editor seekTimeEditor;
    //Audio Delay
    private SharedPreferences audioDelayPrefs;
    //Subtitle Delay
    private SharedPreferences subtitleDelayPrefs;


    /**
     * Registered on the subtitles holder in startPlayback. A size change of that surface is
     * forwarded to vlcVout as the window size.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
            if (mediaPlayer != null) {
                vlcVout.setWindowSize(width, height);
                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);

            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceholder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceholder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
        }
    };
    /**
     * Plain instance ints compared with ==; state holds the last value passed to onStateChanged.
     */
    private int STATE_ERROR = -1;
    private int STATE_IDLE = 0;
    private int STATE_BUFFERING = 1;
    private int STATE_PLAYING = 2;
    private int STATE_PAUSED = 3;
    private int STATE_STOPPED = 4;
    private int STATE_ENDED = 5;
    private int state = STATE_IDLE;

    /**
     * Passed as the timeout argument to showControls on pause and on a tap.
     */
    private int controlsTimeout = 7000;
    /**
     * Reset to 0 on Playing and on the ended branch, and raised once per delayed retry. With
     * maxRetries at 5, the sixth error in a row finds 5 >= 5 and gives up.
     */
    public int retryCount = 0;
    private int maxRetries = 5;

    private Runnable startupRunnable;
    private Handler startupHandler;

    /**
     * A new Handler and Runnable are made on each startPlayback; releasePlayer removes the
     * runnable from the current handler.
     */
    private Handler progressHandler;
    private Runnable progressRunnable;

    /**
     * True from an error until the player gives up. While it is set, a Playing event restores the
     * saved delays instead of picking tracks, and the progress loop seeks back to the saved time.
     */
    public boolean isRestoring = false;
    /**
     * Public switch: when set, the next tick with media playing seeks to the saved time unless
     * that time is the string "0", and then clears the switch.
     */
    public boolean pendingSeek = false;
    /**
     * Limits the seek back after a retry to one per attempt; the error branch clears it before
     * scheduling the restart.
     */
    public boolean seekRestored = false;

    /**
     * -1 means no starting brightness has been captured for the current drag. ACTION_UP resets it,
     * so each drag starts again from the window's value.
     */
    private float brightness = -1;
    /**
     * -1 means no starting volume has been read for the current drag; hideGestureOverlays resets
     * it.
     */
    private int startVolume = -1;
    public boolean positionChanged = false;
    /**
     * Stays false until the progress loop can estimate a non-zero length; it is reset for each new
     * path.
     */
    public boolean seekBarMaxSet = false;
    /**
     * Indexes the cases of applyAspectRatio, 0 to 5. It is loaded from "aspect_ratio" in
     * loginPrefs and cycled by toggleAspectRatio.
     */
    private int aspectRatioMode = 3;
    SharedPreferences loginPrefs;
    SharedPreferences.Editor loginPrefsEditor;

    // Hides the controls (2) and the gesture overlays (4).
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    hideControls(false);
                    break;
                // Message 4 is posted by hideGestureOverlays 500 ms after the finger lifts, so the
                // volume and brightness boxes stay on screen briefly.
                case 4:
                    viewHelper.findById(R.id.app_video_volume_box).hide();
                    viewHelper.findById(R.id.app_video_brightness_box).hide();
                    viewHelper.findById(R.id.app_video_fastForward_box).hide();
                    break;

            }
        }
    };

    /**
     * No LibVLC is created here; startPlayback must run before any playback call. The Handlers
     * made without a Looper bind to the calling thread, so build this on the main thread.
     */
    public VlcVideoPlayer(android.app.Activity activity, SurfaceView videoSurface, SurfaceHolder surfaceHolder, TextView timeText, SeekBar seekBar, SurfaceView subtitlesView) {

        this.videoSurface = videoSurface;
        this.surfaceHolder = surfaceHolder;
        this.timeText = timeText;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitlesView = subtitlesView;
        controlsHandler = new Handler();
         aspectHandler = new Handler();
        retryHandler = new Handler();
        viewHelper = new ViewHelper(activity);
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }

    /**
     * Holds the player only through a WeakReference, so the listener that the native player keeps
     * does not keep the player object alive.
     */
    private class PlayerEventListener implements MediaPlayer.EventListener {
        private WeakReference<VlcVideoPlayer> outerRef;

        PlayerEventListener(VlcVideoPlayer player) {
            outerRef = new WeakReference<VlcVideoPlayer>(player);
        }

        @Override
        public void onEvent(VLCEvent event) {
            // Events given to a MediaPlayer.EventListener are MediaPlayer.Event instances, so the
            // cast matches what the player sends.
            handleEvent((MediaPlayer.Event) event);
        }

        public void handleEvent(MediaPlayer.Event event) {
            VlcVideoPlayer player = outerRef.get();

            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    player.onStateChanged(player.STATE_BUFFERING);
                    break;

                case MediaPlayer.Event.Playing:
                    player.onStateChanged(player.STATE_PLAYING);
                    player.mediaPlayer.setVideoTrackEnabled(true);
                    player.mediaPlayer.setVideoTitleDisplay(1, 0);
                    // A fresh stream picks the first audio and subtitle entries whose id is not -1
                    // and saves their IDs. A retry keeps the tracks and restores the delays
                    // instead.
                    if (!player.isRestoring) {
                        MediaPlayer.TrackDescription[] availableAudioTracks = player.mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] availableSpuTracks = player.mediaPlayer.getSpuTracks();
                        if (availableAudioTracks != null) {
                            for (MediaPlayer.TrackDescription track : availableAudioTracks) {
                                if (track.id != -1) {
                                    player.mediaPlayer.setAudioTrack(track.id); // Select the first available audio track
                                    // Store the selected track's ID in SharedPreferences
                                    player.audioTrackPrefs = player.activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                                    player.audioTrackEditor = player.audioTrackPrefs.edit();
                                    player.audioTrackEditor.putString("currentAudioTrack", String.valueOf(track.id));
                                    player.audioTrackEditor.apply();
                                    // Stops after the first usable track, so only one ID is saved.
                                    break;
                                }
                            }
                        }
                        if (availableSpuTracks != null) {
                            for (MediaPlayer.TrackDescription track : availableSpuTracks) {
                                if (track.id != -1) {
                                    // Turns on the first available subtitle track automatically,
                                    // just as the first audio track is chosen.
                                    player.mediaPlayer.setSpuTrack(track.id);
                                    // Store the selected track's ID in SharedPreferences
                                    player.subtitleTrackPrefs = player.activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                    player.subtitleTrackEditor = player.subtitleTrackPrefs.edit();
                                    player.subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(track.id));
                                    player.subtitleTrackEditor.apply();
                                    break;
                                }
                            }
                        }
                        // Read after selection, so the static arrays hold the list as it stands
                        // once the tracks are set.
                        audioTracks = player.mediaPlayer.getAudioTracks();
                        spuTracks = player.mediaPlayer.getSpuTracks();
                    }
                    else {

                        player.audioDelayPrefs = player.activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        String delayStr = player.audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                        // The stored value defaults to "0"; a non-numeric string here would make
                        // Long.parseLong throw inside the event handler.
                        long delayFromPref = Long.parseLong(delayStr);
                        player.mediaPlayer.setAudioDelay(delayFromPref);

                        player.subtitleDelayPrefs = player.activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        String subdelayStr = player.subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                        // Read the same way as the audio delay, from its own file and key.
                        long subdelayFromPref = Long.parseLong(subdelayStr);
                        player.mediaPlayer.setSpuDelay(subdelayFromPref);
                    }
                    break;
                // Reaching the end is the ended state; only an error goes through the retry path.
                case MediaPlayer.Event.EndReached:
                    player.onStateChanged(player.STATE_ENDED);
                    break;
                case MediaPlayer.Event.EncounteredError:
                    player.onStateChanged(player.STATE_ERROR);
                    break;
                case MediaPlayer.Event.TimeChanged:
                    // Each TimeChanged tick goes through the ended branch, which resets
                    // retryCount, shows the pause button and hides the loading view.
                    player.onStateChanged(player.STATE_ENDED);
                    break;
                case MediaPlayer.Event.PositionChanged:
                    // Only sets the flag; nothing in this listener clears it.
                    player.positionChanged = true;
                    Log.d("NSTVlcPlayerVod", "position changed");
                    break;
                case MediaPlayer.Event.SeekableChanged:
                    Log.e("NSTVlcPlayerVod", "seekable changed");
                    break;
                // The video output exists now, so fill and fit screen can read the video track.
                case MediaPlayer.Event.Vout:
                    player.applyAspectRatio(player.aspectRatioMode, false);
                    break;
            }
        }
    }


    private void onStateChanged(int newState) {
        // The stored state is updated before any view changes, for every value including those
        // with no branch.
        state = newState;

        if (newState == STATE_ERROR) {
            // Captured now so the delayed restart uses the path and focus flag in effect at the
            // time of the error.
            String path = mediaPath;
            boolean wasFocusPlayPause = focusPlayPause;

            // Gives up when the count reaches the limit. For example, after five retries
            // retryCount is 5, so the next error shows the error text and releases the player.
            if (retryCount >= maxRetries) {

                hideStatus();
                showStatusText(activity.getResources().getString(R.string.small_problem));
                // Releasing here also stops the progress loop and drops any queued retry.
                releasePlayer();
                isRestoring = false;
            } else {
                // Tells the next Playing event and the progress loop that this start is a retry,
                // so they restore delays and seek back.
                isRestoring = true;
                seekRestored = false;
                // This runnable sits on retryHandler, so hiding the controls within the 3000 ms
                // window does not remove it; releasePlayer does, for another stream or a stop.
                retryHandler.postDelayed(() -> {
                    retryCount++;

                    hideStatus();
                    // The old player is read before startPlayback releases it. The time in
                    // milliseconds is saved so the progress loop can seek the new player back to
                    // it.
                    long currentTime = mediaPlayer.getTime();
                    seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                    seekTimeEditor = seekTimePrefs.edit();
                    seekTimeEditor.putString("currentSeekTime", String.valueOf(currentTime));
                    seekTimeEditor.apply();
                    UrlUtils.showToast(activity, activity.getResources().getString(R.string.play_back_error) + " (" + retryCount + "/" + maxRetries + ")");
                    // startPlayback releases the old player first, so this rebuilds LibVLC from
                    // scratch with the captured path.
                    startPlayback(path, wasFocusPlayPause);

                }, 3000);
            }

        } else if (newState == STATE_BUFFERING) {

            viewHelper.findById(R.id.app_video_loading).show();


        } else if (newState == STATE_PLAYING) {

            // A successful start clears the error count, so a later error gets the full five
            // retries again.
            retryCount = 0;
            viewHelper.findById(R.id.exo_play).hide();
            viewHelper.findById(R.id.exo_pause).show();
            if (focusPlayPause) viewHelper.findById(R.id.exo_pause).focus();
            viewHelper.findById(R.id.app_video_loading).hide();


        } else if (newState == STATE_ENDED) {

            retryCount = 0;
            viewHelper.findById(R.id.exo_play).hide();
            viewHelper.findById(R.id.exo_pause).show();
            viewHelper.findById(R.id.app_video_loading).hide();

        } else if (newState == STATE_PAUSED) {

            viewHelper.findById(R.id.exo_play).show();
            viewHelper.findById(R.id.exo_pause).hide();
            if (focusPlayPause) viewHelper.findById(R.id.exo_play).focus();
            // Pausing brings the controls back so the play button can be reached.
            showControls(controlsTimeout);


        }

    }

    /**
     * Called on every startPlayback, replacing the previous touch listener on the video box.
     */
    private void initTouchListener() {
        videoBox = activity.findViewById(R.id.app_video_box);
        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event != null) {
                    // The gesture detector sees each event first; an event it consumes never
                    // reaches the ACTION_UP check.
                    if (gestureDetector.onTouchEvent(event))
                        return true;

                    // ACTION_MASK strips the pointer index bits, so ACTION_UP matches however many
                    // pointers there were.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            hideGestureOverlays();
                            break;
                    }
                }
                // Returning false lets the view's own click handling run too.
                return false;
            }
        });


    }

    private void hideGestureOverlays() {
        // Both -1 values make the next drag re-read the current volume and brightness, rather than
        // adding to stale values.
        startVolume = -1;
        brightness = -1f;
        // Removing first keeps a single pending hide, 500 ms after the latest lift.
        uiHandler.removeMessages(4);
        uiHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * Clears the loading and status views and closes the controls, including any pending timed
     * hide.
     */
    private void hideStatus() {
        viewHelper.findById(R.id.app_video_loading).hide();
        viewHelper.findById(R.id.app_video_status).hide();
        setTimeVisible(false);
        hideControlsImmediately();
    }


    private void showStatusText(String text) {
        // Hides sfView; startPlayback shows it again.
        viewHelper.findById(R.id.sfView).hide();
        viewHelper.findById(R.id.app_video_status).show();
        viewHelper.findById(R.id.app_video_status_text).setText(text);
    }
    private void updatePlayPauseButtons() {
        // A null libVlc means the player has been released, so the play button is shown without
        // querying mediaPlayer.
        if (libVlc != null && mediaPlayer.isPlaying()) {
            viewHelper.findById(R.id.exo_play).hide();
            viewHelper.findById(R.id.exo_pause).show();
            viewHelper.findById(R.id.exo_pause).focus(); // Focus on pause when playing
        } else {
            viewHelper.findById(R.id.exo_pause).hide();
            viewHelper.findById(R.id.exo_play).show();
            viewHelper.findById(R.id.exo_play).focus(); // Focus on play when paused
        }
    }


    @SuppressLint("InlinedApi")
    public void enterImmersiveMode() {
        // Sticky immersive flags keep the status and navigation bars hidden, letting them return
        // only briefly after a swipe.
        videoSurface.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Shows the top bar, the control row and the seek row, then queues hideControlsImmediately on
     * controlsHandler after 5000 ms. Each call queues another hide; hideControlsImmediately clears
     * them all.
     */
    public void showControls(int timeout) {

        viewHelper.findById(R.id.app_video_top_box).show();
        viewHelper.findById(R.id.controls).show();
        viewHelper.findById(R.id.ll_seekbar_time).show();
        if (!keepTimeVisible)
            setTimeVisible(true);
        if (!fullscreenHidden)
            viewHelper.findById(R.id.app_video_fullscreen).show();

        controlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControlsImmediately();
            }
        }, 5000);
        updatePlayPauseButtons();

    }

    public void applyAspectRatio(int aspectRatioMode, boolean showText) {
        // Get the screen dimensions
        int screenWidth = activity.getWindow().getDecorView().getWidth();
        int screenHeight = activity.getWindow().getDecorView().getHeight();

        LinearLayout ll_aspect_ratio = activity.findViewById(R.id.ll_aspect_ratio);
        TextView aspectRatioTextView = activity.findViewById(R.id.app_aspect_ratio_text);

        switch (aspectRatioMode) {
            case 0: // Best fit
                aspectRatioTextView.setText("Best fit");
                mediaPlayer.setAspectRatio(null);
                // In libVLC a scale of 0 means fit to the window, which the other fixed-ratio
                // modes also use.
                mediaPlayer.setScale(0.0F);
                break;
            case 1: // Fill
                Media.VideoTrack videoTrackFill = mediaPlayer.getCurrentVideoTrack();
                if (videoTrackFill != null) {
                    // A track rotated by 90 degrees has its width and height swapped before the
                    // ratios are compared.
                    boolean videoSwapped = videoTrackFill.orientation == Media.VideoTrack.Orientation.LeftBottom
                            || videoTrackFill.orientation == Media.VideoTrack.Orientation.RightTop;
                    int videoWidth = videoSwapped ? videoTrackFill.height : videoTrackFill.width;
                    int videoHeight = videoSwapped ? videoTrackFill.width : videoTrackFill.height;

                    // A non-square sample aspect widens the width. For example, 720 wide with SAR
                    // 16:15 becomes 768.
                    if (videoTrackFill.sarNum != videoTrackFill.sarDen)
                        videoWidth = videoWidth * videoTrackFill.sarNum / videoTrackFill.sarDen;

                    float screenAR = (float) screenWidth / (float) screenHeight;
                    float videoAR = (float) videoWidth / (float) videoHeight;

                    float scale;
                    // Scales by the side that makes the video cover the screen. On 1920x1080, a
                    // 640x480 video has ratio 1.33 <= 1.78, so scale is 1920/640 = 3.0 and the
                    // height is cropped.
                    if (screenAR >= videoAR)
                        scale = (float) screenWidth / (float) videoWidth;
                    else
                        scale = (float) screenHeight / (float) videoHeight;

                    aspectRatioTextView.setText("Fill");
                    mediaPlayer.setScale(scale);
                    mediaPlayer.setAspectRatio(null);
                    break;
                }
                // With no video track yet, the method returns before setting a label or showing
                // it; the Vout event applies the mode again.
                return;
            case 2: // Fit Screen
                Media.VideoTrack videoTrackFitScreen = mediaPlayer.getCurrentVideoTrack();
                if (videoTrackFitScreen != null) {
                    boolean videoSwapped = videoTrackFitScreen.orientation == Media.VideoTrack.Orientation.LeftBottom
                            || videoTrackFitScreen.orientation == Media.VideoTrack.Orientation.RightTop;

                    aspectRatioTextView.setText("Fit Screen");
                    mediaPlayer.setScale(0.0F);
                    // Forces the screen's own pixel ratio, for example "1920:1080", so the video
                    // is stretched to fill; the ratio is turned around for rotated video.
                    mediaPlayer.setAspectRatio(!videoSwapped ? screenWidth + ":" + screenHeight : screenHeight + ":" + screenWidth);
                    break;
                }
                return;
            case 3: // 16:9
                aspectRatioTextView.setText("16:9");
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0.0F);
                break;
            case 4: // 4:3
                aspectRatioTextView.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0.0F);
                break;
            case 5: // Original
                aspectRatioTextView.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                // A scale of 1.0 draws the video at its native pixel size.
                mediaPlayer.setScale(1.0F);
                break;
            default:
                break;
        }
        if(showText){
            ll_aspect_ratio.setVisibility(View.VISIBLE);
            // Removing earlier posts restarts the 3000 ms timer, so repeated toggles hide the
            // label 3 s after the last one.
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(() -> ll_aspect_ratio.setVisibility(View.GONE), 3000);
        }
    }

    /**
     * The Boolean is unboxed on assignment, so a null argument throws.
     */
    public void setFocusPlayPause(Boolean focusPlayPause) {
        this.focusPlayPause = focusPlayPause;
    }

    public void setTitle(CharSequence title) {
        viewHelper.findById(R.id.app_video_title).setText(title);
    }

    public void startPlayback(String videoPath, boolean focusPlayPause) {
        // Must run before progressHandler and progressRunnable are replaced below; otherwise the
        // old loop and any queued retry would keep running against a released player.
        releasePlayer();
        viewHelper.findById(R.id.sfView).show();
        try {
            mediaPath = videoPath;
            this.focusPlayPause = focusPlayPause;
            ArrayList<String> options = new ArrayList<String>();
            // RTSP over TCP, HTTP reconnection, a 2000 ms network cache and verbose logging for
            // the LibVLC instance.
            options.add("--rtsp-tcp");
            options.add("--http-reconnect");
            options.add("--network-caching=2000");
            options.add("-vvv");

            // Initialize LibVLC
            libVlc = new LibVLC(activity, options);
            surfaceHolder.setKeepScreenOn(true);
            // Initialize MediaPlayer using LibVLC instance
            mediaPlayer = new MediaPlayer(libVlc);
            // The same listener object is reused for each rebuilt player.
            mediaPlayer.setEventListener(eventListener);

            subtitlesHolder = subtitlesView.getHolder();
            subtitlesHolder.setFormat(PixelFormat.RGBA_8888);
            // Media overlay z-order places the subtitle surface above the video surface. The later
            // TRANSLUCENT format replaces RGBA_8888.
            subtitlesView.setZOrderMediaOverlay(true);
            subtitlesHolder.setFormat(PixelFormat.TRANSLUCENT);
            subtitlesHolder.addCallback(surfaceCallback);


            // Set the surface for video output using IVLCVout interface
            vlcVout = mediaPlayer.getVLCVout();

            // Both the video and subtitle views are set before attachViews; attaching first would
            // bind no subtitle surface.
            vlcVout.setVideoView(videoSurface);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Sizes are 0 if the surface is not laid out yet; surfaceCallback sends the real size
            // when the subtitle surface changes.
            vlcVout.setWindowSize(videoSurface.getWidth(), videoSurface.getHeight());

            Log.d("NSTVlcPlayerVod", "sheight: " + videoSurface.getHeight() + " swidth: " + videoSurface.getWidth());
            Log.d("NSTVlcPlayerVod", "sheightT: " + displayMetrics.widthPixels + " swidthH: " + displayMetrics.heightPixels);


            vlcVout.setSubtitlesView(subtitlesView);
            vlcVout.addCallback(this);
            vlcVout.attachViews();


            // Set up screen width for gestures
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // Taken from resource display metrics; the gesture listener splits volume from
            // brightness at half this width.
            screenWidth = metrics.widthPixels;
            Log.d("NSTVlcPlayerVod", "swidthHHHH: " + screenWidth);


            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // A new detector and GestureListener come with each start, so gesture fields restart
            // cleared.
            gestureDetector = new GestureDetector(activity, new GestureListener());
            initTouchListener();
            // An empty path builds the player but plays nothing; a null path throws here and lands
            // in the catch below.
            if (!videoPath.equals("")) {
                playMedia(videoPath);
                // Max 0 until the progress loop can estimate the length, and seekBarMaxSet false
                // lets it try again.
                this.seekBar.setMax(0);
                seekBarMaxSet = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayerVod", "Error creating player");
        }
        // Set up a runnable to update the seek bar progress
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // The body runs only while media plays, but the loop re-posts itself either way.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                    // Time 0 on a retry means the new stream started from the beginning, so it
                    // seeks once to the time saved before the restart.
                    if (!seekRestored && mediaPlayer.getTime() == 0 && isRestoring) {
                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        String seekTimeStr = seekTimePrefs.getString("currentSeekTime","0");
                        mediaPlayer.setTime(Long.parseLong(seekTimeStr));

                        seekRestored = true;
                    }

                    if (!seekBarMaxSet) {
                        // setMin exists only from API 26; the default minimum is 0 anyway.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            seekBar.setMin(0);
                        }
                        // Total length is derived as time / position. For example, 30000 ms at
                        // position 0.25 gives 120000 ms, which is 120 s. When this works out to 0,
                        // or the position is still 0, the maximum is left unset and tried again on
                        // the next tick.
                        int duration = (int) (mediaPlayer.getTime() / mediaPlayer.getPosition()) / 1000;
                        if (duration != 0 && mediaPlayer.getPosition() > 0) {
                            seekBar.setMax(duration);
                            seekBarMaxSet = true;
                        }
                    }
                    // Apply a pending seek to the saved position
                    if (pendingSeek) {
                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        String savedSeekTime = seekTimePrefs.getString("currentSeekTime", "0");
                        // "0" is the default and is treated as nothing saved, so there is no seek
                        // to the start.
                        if (!savedSeekTime.equals("0")) {
                            long seekTime = Long.parseLong(savedSeekTime);
                            mediaPlayer.setTime(seekTime);
                        }
                        pendingSeek = false;
                    }
                    long currentDuration = mediaPlayer.getTime();
                    // Same time / position estimate as the seek bar. For example, 90000 ms at 0.5
                    // gives 180000 ms and the text "01:30 / 03:00".
                    long totalDuration = mediaPlayer.getPosition() > 0 ? (long) (currentDuration / mediaPlayer.getPosition()) : 0;

                    int currentMinutes = (int) (currentDuration / (60 * 1000));
                    int currentSeconds = (int) ((currentDuration / 1000) % 60);

                    int totalMinutes = (int) (totalDuration / (60 * 1000));
                    int totalSeconds = (int) ((totalDuration / 1000) % 60);

                    String currentTime = String.format("%02d:%02d / %02d:%02d", currentMinutes, currentSeconds, totalMinutes, totalSeconds);
                    // Progress is in whole seconds to match the max set in seconds; 01:30 gives
                    // 90.
                    int currentSecondsDisplay = currentMinutes * 60 + currentSeconds;
                    seekBar.setProgress(currentSecondsDisplay);
                    timeText.setText(currentTime);

                }
                // Re-posted on every tick. Only releasePlayer removing the runnable stops the
                // loop.
                progressHandler.postDelayed(progressRunnable, 1000); // Repeat every second
            }
        };
        // First tick runs immediately instead of waiting a second.
        progressRunnable.run();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                Log.v("NEW POS", "pos is : " + pos);
                // User moves map to a fraction of the length. Progress 60 with max 120 sets
                // position 0.5. Progress 0 is ignored, and a null libVlc skips a released player.
                if (pos != 0 && fromUser && libVlc != null) mediaPlayer.setPosition((float) pos / seekBar.getMax());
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
        startupHandler = new Handler();
        startupRunnable = new Runnable() {
            @Override
            public void run() {

            }
        };
        // The runnable's body is empty, so this post has no effect when it runs.
        startupHandler.postDelayed(startupRunnable, 3000);
    }

    private void playMedia(String url) {
        if (libVlc != null) {
            // Create a new media instance
            Media media = new Media(libVlc, url);
            // Set the media to the media player
            mediaPlayer.setMedia(media);
            media.release();
            loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            // The aspect mode defaults to 3 (16:9). It is applied before play(), where modes 1 and
            // 2 find no video track yet, and again on the Vout event.
            aspectRatioMode = loginPrefs.getInt("aspect_ratio", 3);
            applyAspectRatio(aspectRatioMode, false);
            // Start playback
            mediaPlayer.play();
        }
    }


    /**
     * Percent is the drag distance from the touch-down point over the surface height, applied to
     * the volume at the start of the drag. Example: max 15, start 5, percent 0.2 gives delta 3,
     * volume 8 and the text "53%".
     */
    private void adjustVolume(float percent) {
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume < 0) startVolume = 0;
        }
        // Forces the controls off so they do not cover the volume box during the drag.
        hideControls(true);
        final int delta = (int) (percent * maxVolume);
        int newVolume = startVolume + delta;
        // Clamped to 0..maxVolume, so a long drag cannot overshoot.
        if (newVolume > maxVolume) newVolume = maxVolume;
        else if (newVolume < 0) newVolume = 0;
        // Flag 0 changes the volume without the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);

        final int vol = (int) (newVolume * 1.0 / maxVolume * 100);
        String text = vol + "%";
        // Zero shows "off" and the muted icon instead of "0%".
        if (vol == 0) text = "off";
        viewHelper.findById(R.id.app_video_volume_icon).setImage(vol == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
        viewHelper.findById(R.id.app_video_brightness_box).hide();
        viewHelper.findById(R.id.app_video_volume_box).show();
        viewHelper.findById(R.id.app_video_volume).setText(text).show();

    }


    private void adjustBrightness(float percent) {
        if (brightness < 0) {
            brightness = activity.getWindow().getAttributes().screenBrightness;
            // A negative window brightness, meaning follow the system setting, starts the drag at
            // 0.5; a tiny positive value is raised to 0.01.
            if (brightness <= 0.00f) brightness = 0.50f;
            else if (brightness < 0.01f) brightness = 0.01f;
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + brightness + ",percent:" + percent);
        viewHelper.findById(R.id.app_video_volume_box).hide();
        viewHelper.findById(R.id.app_video_brightness_box).show();
        WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
        // Start value plus drag fraction, kept within 0.01..1.0. Example: 0.5 plus 0.3 gives 0.8
        // and the text "80%".
        lpa.screenBrightness = brightness + percent;
        if (lpa.screenBrightness > 1.0f) lpa.screenBrightness = 1.0f;
        else if (lpa.screenBrightness < 0.01f) lpa.screenBrightness = 0.01f;
        viewHelper.findById(R.id.app_video_brightness).setText(((int) (lpa.screenBrightness * 100)) + "%");
        activity.getWindow().setAttributes(lpa);
    }

    /**
     * force hides them even when controlsVisible is already false. The timed message 2 passes
     * false.
     */
    public void hideControls(boolean force) {
        if (force || controlsVisible) {
            setTimeVisible(false);


            viewHelper.findById(R.id.app_video_top_box).hide();
            viewHelper.findById(R.id.controls).hide();
            // INVISIBLE keeps the fullscreen button's layout space, while the other rows collapse
            // with GONE.
            viewHelper.findById(R.id.app_video_fullscreen).makeInvisible();
            viewHelper.findById(R.id.ll_seekbar_time).hide();

            controlsVisible = false;
            // Also drops every pending timed hide on controlsHandler.
            hideControlsImmediately();

        }
    }

    /**
     * Removes every pending controlsHandler task, including the timed hides.
     */
    public void hideControlsImmediately(){

        viewHelper.findById(R.id.app_video_top_box).hide();
        viewHelper.findById(R.id.controls).hide();
        viewHelper.findById(R.id.ll_seekbar_time).hide();
        controlsVisible = false;
        controlsHandler.removeCallbacksAndMessages(null);
    }


    public void setPosition(int position) {
        this.position = position;
    }

    public void setTimeVisible(boolean visible) {
        // Three views change together: GONE removes them from layout, VISIBLE restores them.
        viewHelper.findById(R.id.app_video_currentTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewHelper.findById(R.id.app_video_endTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewHelper.findById(R.id.app_video_seekBar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getPosition() {
        return position;
    }

    public void setAudioTrack(int id) {
        // Changes the track on the live player only, without writing currentAudioTrack.
        mediaPlayer.setAudioTrack(id);
    }

    public void toggleAspectRatio() {
        // Cycles 0..5; from 5 the value becomes 6 and wraps to 0. The result is saved so the next
        // playMedia starts in this mode.
        aspectRatioMode++;

        // Get SharedPreferences and Editor
        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);

        loginPrefsEditor = loginPrefs.edit();
        if (aspectRatioMode == 6) {
            aspectRatioMode = 0;
        }
        loginPrefsEditor.putInt("aspect_ratio", aspectRatioMode);
        loginPrefsEditor.apply();
        // Apply the new aspect ratio mode and show the layout
        applyAspectRatio(aspectRatioMode, true);
    }

    public void setSubtitleTrack(int id) {
        // Makes the subtitle surface visible before the track switch, so the new track has a shown
        // surface.
        subtitlesView.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(id);
    }

    /**
     * Does nothing once libVlc is null, so repeated calls are harmless. Playback is stopped, the
     * views are detached and the MediaPlayer is released before the library; mediaPlayer keeps
     * its reference, which must not be used while libVlc is null. The progress loop ends and a
     * pending retry is dropped.
     */
    public void releasePlayer() {
        if (libVlc == null)
            return;
        mediaPlayer.stop();
        // The vout is taken from the player being released, not from the vlcVout field.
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
     * One-view cursor over the Activity. findById replaces the held view, so every chain must
     * start with it. Each action does nothing when the ID was not found; setText and setImage act
     * only on a TextView or ImageView.
     */
    class ViewHelper {
        private final android.app.Activity activity;
        private View view;

        public ViewHelper(android.app.Activity activity) {
            this.activity = activity;
        }

        public ViewHelper show() {
            if (view != null)
                view.setVisibility(View.VISIBLE);
            return this;
        }

        public ViewHelper findById(int id) {
            this.view = activity.findViewById(id);
            return this;
        }

        public ViewHelper setText(CharSequence text) {
            if (view != null && view instanceof TextView) {
                ((TextView) view).setText(text);
            }
            return this;
        }

        public ViewHelper focus() {
            if (view != null)
                view.requestFocus();
            return this;
        }

        public ViewHelper setImage(int resid) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(resid);
            }
            return this;
        }

        public ViewHelper hide() {
            if (view != null)
                view.setVisibility(View.GONE);
            return this;
        }

        public ViewHelper setVisibility(int visibility) {
            if (view != null)
                view.setVisibility(visibility);
            return this;
        }

        public ViewHelper makeInvisible() {
            if (view != null)
                view.setVisibility(View.INVISIBLE);
            return this;
        }
    }

    /**
     * onDown marks a new gesture. The first onScroll after it fixes the direction and the side for
     * the whole drag.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private boolean gestureStart;
        private boolean isVolumeGesture;
        private boolean isHorizontalScroll;

        /**
         * Same hiding as hideControls, using hideControlsImmediately to clear the flag and pending
         * hides.
         */
        public void hideOverlay(boolean force) {
            if (force || controlsVisible) {
                setTimeVisible(false);
                viewHelper.findById(R.id.app_video_top_box).hide();
                viewHelper.findById(R.id.controls).hide();
                viewHelper.findById(R.id.app_video_fullscreen).makeInvisible();
                viewHelper.findById(R.id.ll_seekbar_time).hide();
                hideControlsImmediately();
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            // Consumes double taps without acting on them.
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            gestureStart = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean ret = false;
            if (e1 == null || e2 == null) {
                ret = false;
            } else {
                float mOldX = e1.getX();
                // y grows as the finger moves up from the down point, so dragging up raises the
                // value. 540 px up on a 1080 px surface gives 0.5.
                float y = e1.getY() - e2.getY();
                float x = mOldX - e2.getX();
                if (gestureStart) {
                    // Set from the first scroll deltas only. A mostly horizontal drag changes
                    // nothing for its whole length.
                    isHorizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                    // Side is fixed by where the finger went down: right of the middle means
                    // volume, left means brightness.
                    isVolumeGesture = mOldX > screenWidth * 0.5f;
                    gestureStart = false;
                }
                if (!isHorizontalScroll) {
                    // Vertical scroll: volume on the right half, brightness on the left
                    float percent = y / videoSurface.getHeight();
                    if (isVolumeGesture) {
                        adjustVolume(percent);
                    } else {
                        adjustBrightness(percent);
                    }
                }
                ret = super.onScroll(e1, e2, distanceX, distanceY);
            }
            return ret;
        }


        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // With controlsVisible false, the top box's actual visibility decides between hiding
            // the three rows directly and showing the controls.
            if (controlsVisible) {
                hideOverlay(false);
            } else {
                LinearLayout topBox = activity.findViewById(R.id.app_video_top_box);
                LinearLayout controlsBox = activity.findViewById(R.id.controls);
                LinearLayout ll_seekbar_time = activity.findViewById(R.id.ll_seekbar_time);

                if (topBox.getVisibility() == View.VISIBLE) {
                    topBox.setVisibility(View.GONE);
                    controlsBox.setVisibility(View.GONE);
                    ll_seekbar_time.setVisibility(View.GONE);
                } else {
                    showControls(VlcVideoPlayer.this.controlsTimeout);
                }
            }
            return true;

        }
    }
}
