/*
 * Plays a network video stream through LibVLC inside an activity, with on-screen controls, a seek
 * bar with a time label, an aspect-ratio label and swipe gestures for volume and brightness.
 * play() releases any previous player, builds a new LibVLC instance and MediaPlayer, attaches the
 * video and subtitle surfaces, starts the stream and starts a once-a-second progress loop that
 * drives the seek bar and time text. VLC events reach PlayerEventListener, which maps them to
 * integer state codes for onStateChanged; on error that method saves the current position and
 * schedules a fresh play() after 3 s, up to maxRetries times. Shared preferences carry values
 * across these restarts: the saved seek position, the aspect mode, the chosen audio and subtitle
 * tracks and their delays. ControlView looks up one view by id and then changes it, so each of its
 * call chains starts with findView. releasePlayer runs at the start of every play() and is where
 * the progress loop and any pending retry are cancelled.
 */
package com.cynorix.iptvsmarterstvbox.view.player;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import org.videolan.libvlc.VLCEvent;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.UrlUtils;
import com.titanium.tv.R;

public class VideoPlayer implements IVLCVout.Callback
{
    private View videoBox;
    /**
     * Filled from the player on a Playing event that is not part of a retry; static, so the last
     * lists fetched are shared by every VideoPlayer instance.
     */
    public static MediaPlayer.TrackDescription[] audioTracks;
    public static MediaPlayer.TrackDescription[] spuTracks;
    /**
     * Created once in the constructor and attached to every MediaPlayer that play() builds.
     */
    public MediaPlayer.EventListener eventListener;

    SharedPreferences loginPrefs;
    SharedPreferences.Editor loginPrefsEditor;
    private SharedPreferences audioPrefs;
    private SharedPreferences.Editor audioEditor;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences audioDelayPrefs;
    /**
     * Both are recreated on each play(); releasePlayer removes the runnable from the handler that
     * was current before the next play() replaces them.
     */
    private Handler progressHandler;
    private Runnable progressRunnable;

    public SeekBar seekBar;
    private SharedPreferences.Editor subtitleEditor;
    private SurfaceHolder surfaceHolder;
    public IVLCVout vlcVout;
    private SharedPreferences autoStartPrefs;
    private SharedPreferences subtitlePrefs;
    /**
     * Seek bar maximum in seconds, derived from durationMinutes times 60, so "90" gives 5400;
     * stays 0 until a usable duration has been applied.
     */
    private int durationSeconds;
    private SharedPreferences seekPrefs;
    private SharedPreferences.Editor seekEditor;
    /**
     * Runs on the main looper; used to hide the volume and brightness boxes a short time after a
     * finger lifts.
     */
    private Handler messageHandler;
    /**
     * Holds the pending error retry; it is separate from controlsHandler so hiding the controls
     * cannot cancel a retry.
     */
    private Handler retryHandler;
    /**
     * releasePlayer releases this player but leaves the reference in place, so code that must know
     * whether a player is live checks libVlc instead.
     */
    public MediaPlayer mediaPlayer = null;
    private int lastState;
    private int statePlaying;
    private int stateEnded;
    private int currentState;
    /**
     * Set true when an error schedules a retry and false only when the retries run out; while
     * true, a Playing event restores the saved audio and subtitle delays instead of choosing
     * tracks, and the progress loop restores the saved position.
     */
    public boolean retrying;
    private int maxRetries;
    /**
     * Keeps the progress loop from restoring the saved position more than once per retry;
     * onStateChanged clears it when a retry is scheduled.
     */
    public boolean seekApplied;
    private int controlsTimeoutMs;
    private AudioManager audioManager;
    public boolean vlcStopped;
    private Handler aspectHandler;



    /**
     * Only stores the views and sets defaults; no LibVLC object exists until play() is called.
     */
    public VideoPlayer(Activity activity, SurfaceView videoView, SurfaceHolder videoHolder, TextView timeText,
                       SeekBar seekbar, SurfaceView subtitleView) {

        this.videoView = videoView;
        this.videoHolder = videoHolder;
        this.timeText = timeText;
        this.seekBar = seekbar;
        this.activity = activity;
        this.subtitleView = subtitleView;
        // The listener is created here rather than in play() so one instance serves every player
        // built later.
        this.eventListener = new PlayerEventListener(this);
        this.messageHandler = new MessageHandler();
        this.lastState = 0;

        this.enabled = true;
        this.timeTextShown = false;

        // The no-argument Handler constructor binds to the calling thread's looper, so this object
        // has to be built on a thread with a looper, normally the main thread.
        this.controlsHandler = new Handler();
        this.retryHandler = new Handler();
        // Passed to showControls as its auto-hide delay.
        this.controlsTimeoutMs = 7000;
        // State codes used by onStateChanged: error -1, idle 0, buffering 1, playing 2, paused 3,
        // ended 5.
        this.stateError = -1;
        this.stateIdle = 0;
        this.stateBuffering = 1;
        this.statePlaying = 2;
        this.statePaused = 3;
        this.stateUnused = 4;
        this.stateEnded = 5;
        this.currentState = stateIdle;
        this.retryCount = 0;
        this.maxRetries = 5;
        this.retrying = false;
        // When set, the next progress tick during playback jumps to the position saved under
        // "currentSeekTime" and then clears the flag.
        this.seekOnNextTick = false;
        this.seekApplied = false;
        // A value of -1 means no baseline has been captured for the current swipe; the adjust
        // methods read the real level on the first step and onTouchReleased sets -1 again.
        this.initialBrightness = -1;
        this.initialVolume = -1;
        this.vlcStopped = false;
        this.durationApplied = false;
        this.durationSeconds = 0;
        // Mode 3 is 16:9 in setAspectRatio; playStream replaces it with the value saved under
        // "aspect_ratio".
        this.aspectMode = 3;
        this.aspectHandler = new Handler();
        // The control wrapper only keeps the activity, so each lookup is made fresh against the
        // current layout.
        this.controls = new ControlView(this.activity);
    }

    private Handler hideHandler;
    private Runnable hideRunnable;
    private Handler controlsHandler;
    public LibVLC libVlc;

    public boolean enabled;
    private boolean timeTextShown;
    private int stateError;
    private int stateIdle;
    private int stateBuffering;
    private int statePaused;
    private int stateUnused;
    /**
     * Counts retries that have run; reset to 0 on the playing and ended states so a later failure
     * gets the full budget again.
     */
    public int retryCount;
    public boolean seekOnNextTick;
    private float initialBrightness;
    private int initialVolume;
    /**
     * Cleared by play() whenever a non-empty URL is started, so the progress loop reapplies the
     * duration for the new stream.
     */
    public boolean durationApplied;
    /**
     * Index 0 to 5 into the setAspectRatio switch; cycleAspectRatio wraps it back to 0 after 5.
     */
    private int aspectMode;
    private SurfaceView videoView;
    private SurfaceHolder videoHolder;
    private TextView timeText;
    private Activity activity;
    private ControlView controls;
    private SurfaceView subtitleView;

    /**
     * The URL parts, focus flag and duration are kept so a scheduled retry can call play() again
     * with the same values.
     */
    private String streamUrl;
    private int streamId;
    private String streamExtension;
    private boolean focusPlayPause;
    private String durationMinutes;
    private GestureDetector gestureDetector;
    /**
     * Taken from the display metrics in play() and used to decide which half of the screen a swipe
     * started on.
     */
    private int screenWidth;
    /**
     * Maximum of the music stream, read once per play(); adjustVolume scales swipe fractions by
     * it.
     */
    private int maxVolume;
    private boolean controlsShown;
    private boolean fullscreenShown;

    /**
     * Registered on the subtitle surface holder; when that surface changes size the new size is
     * passed to the VLC output so rendering matches the surface.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // vlcVout is assigned in play() shortly after mediaPlayer, so a non-null player means
            // the output is available.
            if(mediaPlayer != null) {
                vlcVout.setWindowSize(width,height);
                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: "+width+" height: "+height);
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
     * percent is the fraction of the video view height swiped since touch-down, positive upward;
     * it is added to the brightness captured at the start of the swipe. Example: baseline 0.5 and
     * a swipe of 0.3 give 0.8, shown as "80%".
     */
    private void adjustBrightness(float percent) {
        // The baseline is read only on the first step of a swipe, so later steps add their
        // cumulative fraction to the same starting level instead of compounding.
        if (initialBrightness < 0) {
            initialBrightness = this.activity.getWindow().getAttributes().screenBrightness;
            // A window brightness of -1 means the window follows the system setting; that case and
            // 0 are treated as a mid-level baseline of 0.5.
            if (initialBrightness <= 0f) {
                initialBrightness = 0.5f;
            } else if (initialBrightness < 0.01f) {
                initialBrightness = 0.01f;
            }
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + initialBrightness + ",percent:" + percent);
        // Only one of the volume and brightness boxes is shown at a time.
        controls.findView(R.id.app_video_volume_box).hide();
        controls.findView(R.id.app_video_brightness_box).show();
        WindowManager.LayoutParams attributes = this.activity.getWindow().getAttributes();
        // The result is clamped to 0.01..1; e.g. baseline 0.2 with a swipe of -0.5 gives -0.3 and
        // is raised to 0.01, shown as "1%".
        attributes.screenBrightness = initialBrightness + percent;
        if (attributes.screenBrightness > 1f) {
            attributes.screenBrightness = 1f;
        } else if (attributes.screenBrightness < 0.01f) {
            attributes.screenBrightness = 0.01f;
        }
        controls.findView(R.id.app_video_brightness).setText((int) (attributes.screenBrightness * 100) + "%");
        this.activity.getWindow().setAttributes(attributes);
    }

    /**
     * Hides the view with id sfView and replaces it with the status box showing the given text, as
     * used when retries are exhausted.
     */
    public void showStatusText(String text) {

        controls.findView(R.id.sfView).hide();
        controls.findView(R.id.app_video_status).show();
        controls.findView(R.id.app_video_status_text).setText(text);
    }

    // Build a VLC media object with the stream info and start playback
    private void playStream(String url, int id, String ext) {
        // Does nothing once libVlc is null, so after releasePlayer no media is loaded.
        if (libVlc != null) {
            Media media;
            // The media address is the base URL followed directly by the id, a dot and the
            // extension, so base "…/movie/" with id 42 and extension "mkv" gives "…/movie/42.mkv".
            media = new Media(libVlc, Uri.parse(url + id + "." + ext));

            this.mediaPlayer.setMedia(media);
            // The local Media reference is released right after being handed to the player,
            // following LibVLC's reference-counting pattern.
            media.release();
            loginPrefs = this.activity.getSharedPreferences("loginPrefs", Activity.MODE_PRIVATE);
            // The saved mode is applied before play() without showing the label; modes 1 and 2
            // need a current video track and leave settings unchanged if the player reports none
            // yet.
            this.aspectMode = loginPrefs.getInt("aspect_ratio", 3);
            setAspectRatio(this.aspectMode, false);
            mediaPlayer.play();
        }
    }

    /**
     * Like adjustBrightness, the swipe fraction is applied to a baseline captured at the start of
     * the swipe. Example: maxVolume 15, baseline 5 and a swipe of 0.4 give delta 6 and volume 11,
     * shown as "73%".
     */
    private void adjustVolume(float percent) {
        if (initialVolume == -1) {
            this.initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (initialVolume < 0) {
                initialVolume = 0;
            }
        }

        hideControls(true);

        // The fraction is truncated to whole volume steps, so with maxVolume 15 a swipe of 0.05
        // gives delta 0 and the volume does not change.
        int delta = (int) (percent * maxVolume);
        int newVolumeToSet = initialVolume + delta;
        if (newVolumeToSet > maxVolume) {
            newVolumeToSet = maxVolume;
        } else if (newVolumeToSet < 0) {
            newVolumeToSet = 0;
        }
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolumeToSet, 0);

        // Integer truncation means a non-zero volume can still read low, e.g. 1 of 15 gives "6%";
        // only a volume of exactly 0 shows "off" and the muted icon.
        int newVolumeAsPercentage = (int) ((newVolumeToSet * 1.0) / maxVolume * 100);
        String stringToShow;
        if (newVolumeAsPercentage == 0) {
            stringToShow = "off";
        } else {
            stringToShow = newVolumeAsPercentage + "%";
        }
        controls.findView(R.id.app_video_volume_icon).setImageResource((newVolumeAsPercentage == 0) ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
        controls.findView(R.id.app_video_brightness_box).hide();
        controls.findView(R.id.app_video_volume_box).show();
        controls.findView(R.id.app_video_volume).setText(stringToShow).show();
    }

    // State provided is received from the vlc event listener, rather than
    // internality derived
    private void onStateChanged(int state) {

        this.currentState = state;

        // On error the stream parameters are copied into finals so the delayed retry replays the
        // same stream. With maxRetries 5 the toasts read (1/5) through (5/5); the error after the
        // fifth retry finds retryCount equal to 5 and gives up.
        if (state == this.stateError) {
            final String url = streamUrl;
            final int id = streamId;
            final String ext = streamExtension;
            final boolean focusPlayPause = this.focusPlayPause;

            if (this.retryCount >= this.maxRetries) {
                hideLoadingAndStatus();
                showStatusText(this.activity.getResources().getString(R.string.small_problem));
                // Giving up releases the player and clears retrying, so a later manual play()
                // picks tracks normally again.
                releasePlayer();
                this.retrying = false;
                return;
            }

            this.retrying = true;
            // Cleared so the progress loop of the replacement player restores the saved position
            // once.
            this.seekApplied = false;
            // The retry is posted on retryHandler, which only releasePlayer clears, so hiding the
            // controls during these 3 s does not drop it; a new stream or leaving the screen does.
            this.retryHandler.postDelayed(
                    new Runnable() {
                        public void run() {
                            VideoPlayer.this.retryCount++;
                            hideLoadingAndStatus();
                            // The position is read from the failed player before play() releases
                            // it, and stored as a string under "currentSeekTime".
                            long currentPosition = VideoPlayer.this.mediaPlayer.getTime();
                            seekPrefs = VideoPlayer.this.activity.getSharedPreferences("currentSeekTime", Activity.MODE_PRIVATE);
                            seekEditor = seekPrefs.edit();
                            seekEditor.putString("currentSeekTime", String.valueOf(currentPosition));
                            seekEditor.apply();
                            UrlUtils.showToast(VideoPlayer.this.activity,VideoPlayer.this.activity.getResources().getString(R.string.play_back_error)+"("+retryCount+"/"+maxRetries+ ")");
                            // play() releases the failed player first, then builds a new LibVLC
                            // instance and player for the same stream.
                            play(url, id, ext, focusPlayPause, durationMinutes);
                        }
                    }, 3000);
        } else if (state == this.stateBuffering) {
            // The spinner shown here is hidden by the playing and ended states or by
            // hideLoadingAndStatus.
            controls.findView(R.id.app_video_loading).show();
        } else if (state == this.statePlaying) {
            // A successful start resets the count, so five errors in a row are needed before
            // giving up.
            retryCount = 0;
            controls.findView(R.id.exo_play).hide();
            controls.findView(R.id.exo_pause).show();
            // With focusPlayPause set, focus goes to the visible button for remote control use.
            if (this.focusPlayPause) {
                controls.findView(R.id.exo_pause).requestFocus();
            }
            controls.findView(R.id.app_video_loading).hide();
        } else if (state == this.stateEnded) {
            retryCount = 0;
            controls.findView(R.id.exo_play).hide();
            controls.findView(R.id.exo_pause).show();
            controls.findView(R.id.app_video_loading).hide();
        } else if (state == this.statePaused) {
            controls.findView(R.id.exo_play).show();
            controls.findView(R.id.exo_pause).hide();
            if (this.focusPlayPause) {
                controls.findView(R.id.exo_play).requestFocus();
            }
            // Pausing shows the controls, which hide themselves after controlsTimeoutMs.
            showControls(controlsTimeoutMs);
        }
    }

    /**
     * Called on every play(), replacing any previous listener on the video box with one tied to
     * the new gesture detector.
     */
    private void setupTouchListener() {
        videoBox = this.activity.findViewById(R.id.app_video_box);
        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View view, final MotionEvent motionevent) {
                if (motionevent != null) {
                    // Scrolls and taps the detector consumes stop here; a finger lift it does not
                    // consume falls through to the ACTION_UP case and ends the swipe.
                    if (gestureDetector.onTouchEvent(motionevent)) {
                        return true;
                    }
                    switch (motionevent.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            onTouchReleased();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Resetting both baselines makes the next swipe start from the level in effect at that time.
     */
    private void onTouchReleased() {
        initialVolume = -1;
        initialBrightness = -1;

        // Removing the earlier message first means repeated lifts restart the 500 ms delay instead
        // of stacking several hides.
        messageHandler.removeMessages(MessageHandler.HIDE_VOLUME_STUFF);
        messageHandler.sendEmptyMessageDelayed(MessageHandler.HIDE_VOLUME_STUFF, 500);
    }

    /**
     * Used before a retry or a status message so no stale spinner, status text or controls stay on
     * screen.
     */
    private void hideLoadingAndStatus() {
        controls.findView(R.id.app_video_loading).hide();
        controls.findView(R.id.app_video_status).hide();
        setTimeVisible(false);
        hideControlsNow();
    }

    /**
     * Needs a created mediaPlayer; once it is released (libVlc null) the play button shows. Focus
     * moves to the visible button so remote navigation lands on it.
     */
    private void updatePlayPauseButtons() {
        if (libVlc != null && mediaPlayer.isPlaying()) {
            controls.findView(R.id.exo_play).hide();
            controls.findView(R.id.exo_pause).show();
            controls.findView(R.id.exo_pause).requestFocus();
        } else {
            controls.findView(R.id.exo_pause).hide();
            controls.findView(R.id.exo_play).show();
            controls.findView(R.id.exo_play).requestFocus();
        }
    }

    /**
     * Immersive sticky mode keeps the status and navigation bars hidden; an edge swipe shows them
     * only for a moment.
     */
    @SuppressLint("InlinedApi")
    public void hideSystemUi() {
        videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Each call posts another auto-hide after timeoutms. hideControlsNow removes all of them.
     */
    public void showControls(int timeoutms) {
        Log.e("jdfhdghfjhfjk","hvjkhkfjdgjfdvgl");
        controls.findView(R.id.app_video_top_box).show();
        controls.findView(R.id.controls).show();
        controls.findView(R.id.ll_seekbar_time).show();

        // timeTextShown is never changed within this class, so the time views are always made
        // visible here.
        if (!timeTextShown)
            setTimeVisible(true);

        if (!fullscreenShown) {
            controls.findView(R.id.app_video_fullscreen).show();
        }
        // Each posted runnable calls hideControlsNow, which clears every pending hide at once.
        controlsHandler.postDelayed(new Runnable() {
            public void run() {
                hideControlsNow();
            }
        }, timeoutms);
        updatePlayPauseButtons();
    }

    /**
     * The window's decor view size is the reference box for the Fill and Fit Screen modes. Values
     * outside 0..5 leave the player unchanged but still show the label when asked.
     */
    public void setAspectRatio(int aspectRatio, final boolean showAspectLayout) {
        View box = this.activity.getWindow().getDecorView();
        int boxW = box.getWidth();
        int boxH = box.getHeight();

            int videoWidth;
            int videoHeight;
            final LinearLayout aspectRatioBox = this.activity.findViewById(R.id.ll_aspect_ratio);
            final TextView aspectRatioText = this.activity.findViewById(R.id.app_aspect_ratio_text);
            switch (aspectRatio) {
                // With no forced ratio and scale 0, VLC fits the video to the window keeping its
                // own aspect ratio.
                case 0:
                    aspectRatioText.setText("Best fit");
                    mediaPlayer.setAspectRatio(null);
                    mediaPlayer.setScale(0);
                    break;
                case 1:
                    Media.VideoTrack vtrack = mediaPlayer.getCurrentVideoTrack();
                    if (vtrack == null)
                        return;
                    // A video rotated by 90 degrees has its width and height swapped before the
                    // fill scale is computed.
                    final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;
                    if (videoSwapped) {
                        videoWidth = vtrack.height;
                        videoHeight = vtrack.width;
                    } else {
                        videoWidth = vtrack.width;
                        videoHeight = vtrack.height;
                    }

                    // Non-square sample aspect ratios widen or narrow the width first; e.g. width
                    // 720 with 4:3 samples becomes 960.
                    if (vtrack.sarNum != vtrack.sarDen)
                        videoWidth = videoWidth * vtrack.sarNum / vtrack.sarDen;

                    float scale;
                    // The scale fills the window and crops the overflow. Example: box 1920x1080
                    // and video 1440x1080 give box ratio 1.78 against video ratio 1.33, so scale
                    // is 1920/1440 = 1.33 and the video height overflows.
                    if ((float) boxW / boxH >= (float) videoWidth / videoHeight) {
                        scale = boxW / (float) videoWidth;
                    } else {
                        scale = boxH / (float) videoHeight;
                    }
                    aspectRatioText.setText("Fill");
                    mediaPlayer.setScale(scale);
                    mediaPlayer.setAspectRatio(null);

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
                    // Scale 1 draws the video at its native pixel size in the centre of the
                    // window.
                    mediaPlayer.setScale(1);
                    break;
                case 2:
                    final Media.VideoTrack vt = mediaPlayer.getCurrentVideoTrack();
                    if (vt == null)
                        return;
                    final boolean swapped = vt.orientation == Media.VideoTrack.Orientation.LeftBottom || vt.orientation == Media.VideoTrack.Orientation.RightTop;

                    aspectRatioText.setText("Fit Screen");
                    mediaPlayer.setScale(0);
                    // Forcing the window's own ratio stretches the video to cover the screen, e.g.
                    // "1920:1080"; for a rotated video the ratio is swapped.
                    mediaPlayer.setAspectRatio((!swapped) ? "" + boxW + ":" + boxH : "" + boxH + ":" + boxW);
                    break;
            }
            // Pending hides are removed first, so cycling quickly keeps the label visible until 3
            // s after the last change.
            if (showAspectLayout) {
                aspectRatioBox.setVisibility(View.VISIBLE);
                this.aspectHandler.removeCallbacksAndMessages(null);
                this.aspectHandler.postDelayed(new Runnable() {
                    public void run() {
                        aspectRatioBox.setVisibility(View.GONE);
                    }
                }, 3000);
            }

    }

    /**
     * Only read by onStateChanged; play() overwrites it with its own argument.
     */
    public void setFocusPlayPause(Boolean focusPlayPause) {
        this.focusPlayPause = focusPlayPause;
    }

    public void setTitle(CharSequence title) {
        controls.findView(R.id.app_video_title).setText(title);
    }

    /**
     * Order: release the old player, store the stream parameters, build LibVLC and the player,
     * attach the surfaces, set up gestures, start the stream, then start the progress loop and
     * seek listener. An exception while building shows a toast, and the loop and listener are
     * still installed.
     */
    public void play(String url, int id, String ext, boolean focusPlayPause, String duration) {
        releasePlayer();
        final ArrayList<String> args = new ArrayList<String>();
        controls.findView(R.id.sfView).show();
        try {
            this.streamId = id;
            this.streamExtension = ext;
            this.streamUrl = url;
            this.focusPlayPause = focusPlayPause;
            this.durationMinutes = duration;
            // VLC options: RTSP over TCP, reconnect on HTTP stream drops, and 2000 ms of network
            // buffering.
            args.add("--rtsp-tcp");
            args.add("--http-reconnect");
            args.add("--network-caching=2000");
            libVlc = new LibVLC(this.activity, args);
            // Keeps the screen awake for as long as the video surface is shown.
            videoHolder.setKeepScreenOn(true);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);

            surfaceHolder = subtitleView.getHolder();

            surfaceHolder.setFormat(PixelFormat.RGBA_8888);

            // The subtitle surface is placed above the video surface and made transparent so only
            // the subtitles cover the picture.
            subtitleView.setZOrderMediaOverlay(true);
            surfaceHolder.setFormat(PixelFormat.TRANSPARENT);

            surfaceHolder.addCallback(surfaceCallback);

            // Both views are registered on the same VLC output, then attachViews connects them;
            // surfaceChanged later updates the size given here.
            vlcVout = mediaPlayer.getVLCVout();

            vlcVout.setVideoView(videoView);
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            vlcVout.setWindowSize(videoView.getWidth(),videoView.getHeight());
            Log.d("NSTVlcPlayerVod","sheight: "+videoView.getHeight()+" swidth: "+videoView.getWidth());
            Log.d("NSTVlcPlayerVod","sheightT: "+displayMetrics.widthPixels+" swidthH: "+displayMetrics.heightPixels);
            vlcVout.setSubtitlesView(subtitleView);

            vlcVout.addCallback(this);

            vlcVout.attachViews();

            this.screenWidth = this.activity.getResources().getDisplayMetrics().widthPixels;
            Log.d("NSTVlcPlayerVod","swidthHHHH: "+screenWidth);
            this.audioManager = (AudioManager) this.activity.getSystemService(Activity.AUDIO_SERVICE);
            assert this.audioManager != null;
            this.maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Gesture detection is rebuilt on each play() together with the touch listener on the
            // video box.
            this.gestureDetector = new GestureDetector(this.activity, new GestureHandler());
            this.setupTouchListener();


            // With an empty URL the player is built but no media is set, so nothing plays and the
            // seek bar keeps its old range.
            if (!url.equals(""))
            {
                playStream(url, id, ext);
                // The maximum stays 0 until the progress loop learns the duration, which also
                // keeps user seeks from dividing by it.
                seekBar.setMax(0);
                durationApplied = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayerVod", "Error creating player");
        }

        // A new handler per play(); releasePlayer has already removed the previous loop from the
        // old handler.
        this.progressHandler = new Handler();

        this.progressRunnable = new Runnable() {

            @Override
            public void run() {

                // Nothing is updated while the player is paused, buffering or released, but the
                // loop keeps rescheduling itself.
                if (mediaPlayer != null && mediaPlayer.isPlaying())
                {
                    // After a retry the new player starts at time 0, so the saved position is
                    // applied on the first playing tick. seekApplied makes this happen at most
                    // once per retry.
                    if (seekApplied == false && mediaPlayer.getTime() == 0 && retrying)
                    {
                        seekPrefs = VideoPlayer.this.activity.getSharedPreferences("currentSeekTime", Activity.MODE_PRIVATE);
                        String getVar = seekPrefs.getString("currentSeekTime", "0");
                        if(!getVar.equals("0")) {
                            mediaPlayer.setTime(Long.parseLong(getVar));
                        }
                        seekApplied = true;
                    }

                    // The duration is applied once per stream; "" or "0" leave the maximum at 0
                    // and the check repeats on every tick. setMin exists only from Android O.
                    if (!durationApplied) {
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            seekBar.setMin(0);
                        }
                        if (!durationMinutes.equals("") && !durationMinutes.equals("0")) {
                            durationSeconds = Integer.parseInt(durationMinutes) * 60;
                            if (durationSeconds != 0) {
                                seekBar.setMax(durationSeconds);
                            }
                            durationApplied = true;
                        }
                    }

                    if (seekOnNextTick) {
                        seekPrefs = VideoPlayer.this.activity.getSharedPreferences("currentSeekTime", Activity.MODE_PRIVATE);
                        String getVar = seekPrefs.getString("currentSeekTime", "0");
                        if(!getVar.equals("0")) {
                            mediaPlayer.setTime(Long.parseLong(getVar));
                        }
                        seekOnNextTick = false;
                    }

                    long currentPosition = mediaPlayer.getTime();
                    // The local durationMinutes and durationSeconds declared below shadow the
                    // fields of the same names for the rest of this block.
                    long durationMillis = durationSeconds * 1000;

                    // Minutes are not wrapped into hours. Example: position 3725000 ms with a 5400
                    // s duration gives "62:05 / 90:00" and progress 3725.
                    int currentMinutes = (int) (currentPosition / (1000 * 60));
                    int currentSeconds = (int) ((currentPosition / 1000) % 60);
                    int durationMinutes = (int) (durationMillis / (1000 * 60));
                    int durationSeconds = (int) ((durationMillis / 1000) % 60);

                    String formattedTime = String.format("%02d:%02d / %02d:%02d", currentMinutes, currentSeconds, durationMinutes, durationSeconds);

                    // Progress is in seconds to match the maximum; this programmatic change
                    // reaches onProgressChanged with fromUser false, so it never seeks.
                    seekBar.setProgress((currentMinutes * 60) + currentSeconds);

                    timeText.setText(formattedTime);
                }

                // Post this Runnable again to be executed after the next interval.
                progressHandler.postDelayed(progressRunnable, 1000); // 1000 milliseconds (1 second) interval
            }
        };

        // The first tick runs immediately; each tick then posts the next one a second later.
        progressRunnable.run();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Only user drags seek. setPosition takes a 0..1 fraction of the media length, so
            // progress 2700 of max 5400 gives 0.5. While max is still 0 the bar clamps progress to
            // 0, so the progress != 0 check keeps a zero max out of the division.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (progress != 0) {
                    if (fromUser) { // user manually change position
                        mediaPlayer.setPosition((float) progress / seekBar.getMax()); // set play head at a position relative to the original video length

                    }

                }
            }
        });

        hideHandler = new Handler();

        hideRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };

        hideHandler.postDelayed(hideRunnable, 3000); // 3000 milliseconds (3 seconds)
    }

    /**
     * hideFast forces the hide even when controlsShown is false. The fullscreen button becomes
     * invisible rather than gone, so it keeps its layout space, and hideControlsNow then clears
     * every pending auto-hide.
     */
    public void hideControls(boolean hideFast) {
        if (hideFast || controlsShown) {
            setTimeVisible(false);
            controls.findView(R.id.app_video_top_box).hide();
            controls.findView(R.id.controls).hide();
            controls.findView(R.id.app_video_fullscreen).makeInvisible();
            controls.findView(R.id.ll_seekbar_time).hide();
            controlsShown = false;
            hideControlsNow();
        }
    }

    /**
     * Clears every pending auto-hide on controlsHandler. A scheduled error retry is on
     * retryHandler and stays.
     */
    public void hideControlsNow() {
        controls.findView(R.id.app_video_top_box).hide();
        controls.findView(R.id.controls).hide();
        controls.findView(R.id.ll_seekbar_time).hide();
        controlsShown = false;
        controlsHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Passes the id straight to the player, so it needs a created mediaPlayer; values come from
     * the TrackDescription ids in audioTracks.
     */
    public void setAudioTrack(int index) {
        mediaPlayer.setAudioTrack(index);
    }

    /**
     * Switches the current time, end time and seek bar views between VISIBLE and GONE together.
     */
    public void setTimeVisible(boolean visible) {
        this.controls.findView(R.id.app_video_currentTime).setVisibilityValue(visible ? View.VISIBLE : View.GONE);
        this.controls.findView(R.id.app_video_endTime).setVisibilityValue(visible ? View.VISIBLE : View.GONE);
        this.controls.findView(R.id.app_video_seekBar).setVisibilityValue(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Steps through the modes in the order 3, 4, 5, 0, 1, 2 from the default, saves the new mode
     * so the next playStream restores it, and shows the label.
     */
    public void cycleAspectRatio() {
        this.aspectMode++;
        loginPrefs = this.activity.getSharedPreferences("loginPrefs", Activity.MODE_PRIVATE);
        loginPrefsEditor = loginPrefs.edit();

        if (this.aspectMode == 6) {
            this.aspectMode = 0;
        }
        loginPrefsEditor.putInt("aspect_ratio", this.aspectMode);
        loginPrefsEditor.apply();
        setAspectRatio(this.aspectMode, true);

    }

    /**
     * The subtitle surface is made visible before the track changes; id -1 turns subtitles off in
     * VLC, as the Playing handler does when they are disabled.
     */
    public void setSubtitleTrack(int index) {
        subtitleView.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(index);
    }

    /**
     * Both surface callbacks are required by IVLCVout.Callback and do no work here.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {
    }

    /**
     * Returns immediately when no LibVLC instance exists, so play() can call it unconditionally.
     * The progress loop and a pending retry are removed first. The order is then stop, detach the
     * views, release the player, then release the library. mediaPlayer keeps its old, released
     * reference, so the guard checks libVlc.
     */
    public void releasePlayer() {

        if (libVlc == null)
            return;
        progressHandler.removeCallbacks(progressRunnable);
        retryHandler.removeCallbacksAndMessages(null);
        mediaPlayer.stop();
        final IVLCVout vout = mediaPlayer.getVLCVout();
        vout.removeCallback(this);
        vout.detachViews();
        mediaPlayer.release();
        libVlc.release();
        libVlc = null;


    }

    /**
     * Works as a cursor: findView stores the view for the given id in hostView and each later call
     * in the chain acts on it. If the id is not in the current layout, hostView is null and the
     * following calls do nothing.
     */
    class ControlView {
        private final Activity activity;
        private View hostView;

        public ControlView(Activity a) {
            this.activity = a;
        }

        public ControlView show() {
            if (this.hostView != null) this.hostView.setVisibility(View.VISIBLE);
            return this;
        }

        /**
         * Each call does a fresh lookup and replaces the previous target, so a chain always acts
         * on the last id found.
         */
        public ControlView findView(int resId) {
            this.hostView = activity.findViewById(resId);
            return this;
        }

        public ControlView setText(CharSequence text) {
            // Text is set only when the target is a TextView; other view types are left unchanged.
            if (this.hostView != null && this.hostView instanceof TextView) {
                ((TextView) this.hostView).setText(text);
            }
            return this;
        }

        public ControlView requestFocus() {
            if (this.hostView != null) this.hostView.requestFocus();
            return this;
        }

        public ControlView setImageResource(int res) {
            if (this.hostView instanceof ImageView) ((ImageView) this.hostView).setImageResource(res);
            return this;
        }

        public ControlView hide() {
            if (this.hostView != null) this.hostView.setVisibility(View.GONE);
            return this;
        }

        public ControlView setVisibilityValue(int value) {
            if (this.hostView != null) this.hostView.setVisibility(value);
            return this;
        }

        public ControlView makeInvisible() {
            if (this.hostView != null) this.hostView.setVisibility(View.INVISIBLE);
            return this;
        }


    }

    /**
     * Each gesture is classified once, on its first scroll step: horizontal or vertical by the
     * dominant axis, and left or right by where it started. Only vertical scrolls change anything
     * here.
     */
    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        private boolean horizontalScroll = false;
        private boolean firstScroll = false;
        private boolean startedOnRightHalf = false;

        /**
         * Returning true consumes double taps so they do not reach the touch listener's release
         * handling.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        /**
         * Same view changes as hideControls, but it relies on hideControlsNow to clear
         * controlsShown.
         */
        public void hideControlsIfVisible(boolean hideQuickly) {
            if (hideQuickly || controlsShown) {
                setTimeVisible(false);
                controls.findView(R.id.app_video_top_box).hide();
                controls.findView(R.id.controls).hide();
                controls.findView(R.id.app_video_fullscreen).makeInvisible();
                controls.findView(R.id.ll_seekbar_time).hide();
                hideControlsNow();
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Marks the start of a new gesture so the next scroll step reclassifies it.
            firstScroll = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean handled;
            if (e1 != null && e2 != null) {

                // Distances are measured from the touch-down event, not the previous step, so the
                // fraction is cumulative; the adjust methods add it to the baseline captured at
                // the start.
                float yDistance = e1.getY() - e2.getY();
                float xDistance = e1.getX() - e2.getX();

                // Only the first step's deltas decide the direction, so a swipe that later bends
                // keeps its original kind.
                if (firstScroll) {
                    horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                    startedOnRightHalf = e1.getX() > screenWidth * 0.5f;
                    firstScroll = false;
                }

                // Vertical swipes: right half changes volume, left half brightness
                if (!horizontalScroll) {
                    // Example: swiping up 270 px on a 1080 px view gives 0.25, which adds a
                    // quarter of the full range to volume or brightness.
                    float percent = yDistance / videoView.getHeight();
                    if (startedOnRightHalf) {
                        adjustVolume(percent);
                    } else {
                        adjustBrightness(percent);
                    }
                }

                handled = super.onScroll(e1, e2, distanceX, distanceY);
            } else {
                handled = false;
            }

            return handled;
        }

        /**
         * Taps toggle the controls: if the top box is showing, the three bars are hidden directly,
         * which leaves any pending auto-hide in place; otherwise showControls shows them with the
         * usual timeout.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (controlsShown) {
                hideControlsIfVisible(false);
            } else {
                LinearLayout llTopBox = activity.findViewById(R.id.app_video_top_box);

                LinearLayout llControls = activity.findViewById(R.id.controls);
                LinearLayout ll_seekbar_time = activity.findViewById(R.id.ll_seekbar_time);
                if (llTopBox.getVisibility() == View.VISIBLE) {
                    llTopBox.setVisibility(View.GONE);
                    llControls.setVisibility(View.GONE);
                    ll_seekbar_time.setVisibility(View.GONE);

                } else {
                    showControls(controlsTimeoutMs);
                }
            }
            return true;
        }
    }

    /**
     * Bound to the main looper so hide messages run on the UI thread whatever thread sent them.
     */
    private class MessageHandler extends Handler {

        /**
         * Sent by onTouchReleased; the handler hides the volume, brightness and fast-forward boxes
         * together.
         */
        public static final int HIDE_VOLUME_STUFF = 4;

        MessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_VOLUME_STUFF:
                    controls.findView(R.id.app_video_volume_box).hide();
                    controls.findView(R.id.app_video_brightness_box).hide();
                    controls.findView(R.id.app_video_fastForward_box).hide();
                    break;
                // Message 2 hides the controls only when controlsShown is true, since hideFast is
                // false.
                case 2:
                    hideControls(false);
                    break;
            }
        }
    }

    /**
     * Turns VLC player events into the state codes handled by onStateChanged and, on playback
     * start, applies track choices or saved delays.
     */
    private class PlayerEventListener implements MediaPlayer.EventListener {
        private WeakReference<VideoPlayer> owner;

        PlayerEventListener(VideoPlayer owner) {
            this.owner = new WeakReference<VideoPlayer>(owner);
        }

        @Override
        public void onEvent(VLCEvent event) {
            this.handleEvent((MediaPlayer.Event) event);
        }

        /**
         * Events of types not listed in the switch are ignored.
         */
        public void handleEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    onStateChanged(stateBuffering);
                    break;
                case MediaPlayer.Event.Playing:
                    onStateChanged(statePlaying);
                    // These settings are reapplied on every Playing event, including after a pause
                    // or a retry.
                    mediaPlayer.setVideoTrackEnabled(true);

                    mediaPlayer.setVideoTitleDisplay(1,0);
                    
                    // Track choices are made only on a fresh start; during a retry the new player
                    // keeps its defaults and only the saved delays are restored.
                    if (!retrying)
                    {
                        MediaPlayer.TrackDescription[] audioTrackDescriptions = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] spuTrackDescriptions = mediaPlayer.getSpuTracks();
                        if(audioTrackDescriptions != null)
                        {
                            for (MediaPlayer.TrackDescription trackDescription : audioTrackDescriptions) {
                                // Entries with id -1 stand for VLC's "disable" choice, so the
                                // first real track is selected and its id saved under
                                // "currentAudioTrack".
                                if (trackDescription.id != -1) {
                                    mediaPlayer.setAudioTrack(trackDescription.id);
                                    audioPrefs = VideoPlayer.this.activity.getSharedPreferences("currentAudioTrack", Activity.MODE_PRIVATE);
                                    audioEditor = audioPrefs.edit();
                                    audioEditor.putString("currentAudioTrack", String.valueOf(trackDescription.id));
                                    audioEditor.apply();

                                    break;
                                }
                            }
                        }

                        // Subtitles default to on when "subtitle_active" has never been saved;
                        // with no subtitle list at all neither branch runs.
                        if (spuTrackDescriptions != null) {
                            autoStartPrefs = VideoPlayer.this.activity.getSharedPreferences("auto_start", Activity.MODE_PRIVATE);
                            boolean subtitleActive = autoStartPrefs.getBoolean("subtitle_active", true);
                            if (subtitleActive) {
                                for (MediaPlayer.TrackDescription trackDescription : spuTrackDescriptions) {
                                    if (trackDescription.id != -1) {
                                        mediaPlayer.setSpuTrack(trackDescription.id);
                                        subtitlePrefs = VideoPlayer.this.activity.getSharedPreferences("currentSubtitleTrack", Activity.MODE_PRIVATE);
                                        subtitleEditor = subtitlePrefs.edit();
                                        subtitleEditor.putString("currentSubtitleTrack", String.valueOf(trackDescription.id));
                                        subtitleEditor.apply();
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                // With subtitles switched off the disable id -1 is applied and
                                // stored, so the saved choice reads "-1".
                                mediaPlayer.setSpuTrack(-1);
                                subtitlePrefs = VideoPlayer.this.activity.getSharedPreferences("currentSubtitleTrack", Activity.MODE_PRIVATE);
                                subtitleEditor = subtitlePrefs.edit();
                                subtitleEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                                subtitleEditor.apply();
                            }
                        }


                        // The lists are published in the static fields after the choices above
                        // have been applied.
                        audioTracks = mediaPlayer.getAudioTracks();
                        spuTracks = mediaPlayer.getSpuTracks();

                    }
                    else
                    {
                        // Delays are stored as strings and default to "0"; a stored value that is
                        // not a number makes parseLong throw here.
                        audioDelayPrefs = VideoPlayer.this.activity.getSharedPreferences("currentAudioTrackDelay", Activity.MODE_PRIVATE);
                        String audioDelayFetched = audioDelayPrefs.getString("currentAudioTrackDelay", "0");

                        mediaPlayer.setAudioDelay(Long.parseLong(audioDelayFetched));

                        subtitleDelayPrefs = VideoPlayer.this.activity.getSharedPreferences("currentSubtitleTrackDelay", Activity.MODE_PRIVATE);
                        String subtitleDelayFetched = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");

                        mediaPlayer.setSpuDelay(Long.parseLong(subtitleDelayFetched));

                    }
                    break;
                // End of media goes through the ended state, which resets the retry count and
                // hides the spinner.
                case MediaPlayer.Event.EndReached:
                    onStateChanged(stateEnded);
                    break;
                case MediaPlayer.Event.EncounteredError:
                    onStateChanged(stateError);
                    break;
                case MediaPlayer.Event.TimeChanged:
                    onStateChanged(stateEnded);
                    break;
                case MediaPlayer.Event.PositionChanged:
                    vlcStopped = true;
                    break;
            }

        }

    }

}
