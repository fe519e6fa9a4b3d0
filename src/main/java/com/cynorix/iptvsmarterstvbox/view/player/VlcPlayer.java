/*
 * Wraps a LibVLC media player for an Android activity. Each startPlayback builds a new LibVLC
 * instance and MediaPlayer, attaches them to a video SurfaceView and a translucent subtitle
 * SurfaceView, and plays a URL made from a base, a channel index and an extension. Player events
 * pass through PlayerEventHandler into onStateChanged, which switches the loading, play and pause
 * overlays and, on error, schedules delayed restarts up to maxRetries. Swipes on the video box go
 * through GestureListener to change music volume or window brightness, and taps toggle the control
 * overlays. Views are looked up by id through the shared OverlayViews cursor, and track choices,
 * delays and the aspect mode are kept in SharedPreferences.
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
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.UrlUtils;
import com.titanium.tv.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

@SuppressWarnings({"unused", "FieldCanBeLocal", "deprecation"})
@SuppressLint("SetTextI18n")
public class VlcPlayer implements IVLCVout.Callback {
    // Static, so every instance shares these arrays and the last player to reach its first
    // non-retry Playing event overwrites them; they are filled after the automatic track choice is
    // made.
    public static MediaPlayer.TrackDescription[] audioTracks;
    public static MediaPlayer.TrackDescription[] subtitleTracks;
    private final Activity activity;
    private Handler idleHandler;
    private Runnable idleTask;
    // Runs on the main looper. Message 2 hides the controls only when controlsShown is true.
    // Message 4 hides the volume, brightness and fast-forward feedback boxes, and
    // scheduleOverlayHide posts it 500 ms after the finger lifts.
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    hideControls(false);
                    break;

                case 4:
                    overlays.findView(R.id.app_video_volume_box).hide();
                    overlays.findView(R.id.app_video_brightness_box).hide();
                    overlays.findView(R.id.app_video_fastForward_box).hide();
                    break;
            }
        }
    };
    public LibVLC libVlc;
    public IVLCVout vout;
    // Registered on the subtitle surface's holder in startPlayback, so the vout window size
    // follows that surface's size changes.
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            // Skips resizing until the first player has been created; vout is assigned in the same
            // startPlayback call as mediaPlayer.
            if (mediaPlayer != null) {
                vout.setWindowSize(width, height);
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
    SharedPreferences loginPrefs;
    SharedPreferences.Editor prefsEditor;
    public MediaPlayer mediaPlayer = null;
    // Created once with the object and attached to each new MediaPlayer that startPlayback builds,
    // so events from every stream reach the same handler.
    public MediaPlayer.EventListener eventListener = new PlayerEventHandler(this);
    // Plain int codes that only onStateChanged compares; they are not LibVLC event types.
    private int STATE_ERROR = -1;
    private int STATE_IDLE = 0;
    private int STATE_LOADING = 1;
    private int STATE_PLAYING = 2;
    private int STATE_PAUSED = 3;
    private int STATE_STOPPED = 4;
    private int STATE_ENDED = 5;
    private int currentState = STATE_IDLE;
    // Only stored and returned through setPosition and getPosition; nothing else in this class
    // reads it.
    public int position = 0;
    public boolean playOnStart = true;
    private int channelIndex;
    // Index into the six cases of applyAspectRatio (0 to 5); the default of 3 selects 16:9 and
    // matches the default read from the aspect_ratio preference.
    private int aspectIndex = 3;
    private boolean timeShown = false;
    private Handler hideHandler;
    private Handler retryHandler;
    private Handler aspectHandler;
    private OverlayViews overlays;
    // Auto-hide delay in milliseconds, used when the controls open after a pause or a tap.
    private int hideDelayMs = 7000;
    private boolean fullscreenShown;
    private String extension;
    private String url;
    private boolean focusPlayPause;
    private GestureDetector gestureDetector;
    private int screenWidth;
    private int maxVolume;
    private AudioManager audioManager;
    private float startBrightness = -1.0f;
    private int startVolume = -1;
    private SurfaceHolder holder;
    private TextView titleView;
    private SeekBar seekBar;
    private SurfaceView videoView;
    private SurfaceHolder surfaceHolder;
    private SurfaceView subtitleView;
    private View videoBox;
    private SharedPreferences autoStartPrefs;
    private SharedPreferences audioDelayPrefs, subtitleDelayPrefs;
    private SharedPreferences audioPrefs, subtitlePrefs;
    private SharedPreferences.Editor audioEditor, subtitleEditor;
    private boolean controlsShown;
    // Counts restarts after playback errors; Playing and Ended events reset it to 0. While
    // retrying is true, a Playing event restores the saved delays instead of choosing tracks; only
    // the give-up path in onStateChanged sets it back to false.
    public int retryCount = 0;
    private int maxRetries = 5;
    public boolean retrying = false;

    // Only stores the views and creates helpers; no LibVLC object exists until startPlayback. The
    // three Handlers bind to the calling thread's looper, so the object must be built on a thread
    // that has one, such as the UI thread.
    public VlcPlayer(final Activity activity, SurfaceView videoView, SurfaceHolder holder, TextView titleView, SeekBar seekBar, SurfaceView subTitleView) {
        this.videoView = videoView;
        this.holder = holder;
        this.titleView = titleView;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitleView = subTitleView;
        hideHandler = new Handler();
        retryHandler = new Handler();
        aspectHandler = new Handler();
        overlays = new OverlayViews(activity);
    }

    // The percent argument is the share of the video height swiped, positive upwards. The baseline
    // is read once per gesture, because scheduleOverlayHide sets it back to -1. Example: with the
    // window brightness unset (negative) the baseline becomes 0.5, and a 30 percent upward swipe
    // sets 0.8 and shows "80%".
    private void adjustBrightness(float percent) {
        if (startBrightness < 0) {
            startBrightness = activity.getWindow().getAttributes().screenBrightness;
            // A zero or negative window value means no explicit brightness has been set, so the
            // swipe starts from the middle.
            if (startBrightness <= 0.00f) startBrightness = 0.50f;
            if (startBrightness < 0.01f) startBrightness = 0.01f;
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + startBrightness + ",percent:" + percent);
        overlays.findView(R.id.app_video_volume_box).hide();
        overlays.findView(R.id.app_video_brightness_box).show();
        WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
        // Clamped to the range 0.01 to 1.0; the floor is 0.01 rather than 0, so a full downward
        // swipe dims the window without setting it to zero.
        lpa.screenBrightness = startBrightness + percent;
        if (lpa.screenBrightness > 1.0f) lpa.screenBrightness = 1.0f;
        else if (lpa.screenBrightness < 0.01f) lpa.screenBrightness = 0.01f;
        overlays.findView(R.id.app_video_brightness).setText(((int) (lpa.screenBrightness * 100)) + "%");
        activity.getWindow().setAttributes(lpa);
    }

    // Hides the sfView view and shows the status box with the message; hideLoadingAndStatus hides
    // the box again.
    public void showStatus(String message) {
        // Show the status text
        overlays.findView(R.id.sfView).hide();
        overlays.findView(R.id.app_video_status).show();
        overlays.findView(R.id.app_video_status_text).setText(message);
    }

    // The stream URI is plain concatenation: base "a/b/" with index 42 and extension "ts" gives
    // "a/b/42.ts". The Media is released right after setMedia because the player keeps its own
    // reference. Nothing happens when libVlc is null.
    private void playChannel(String url, int index, String extension) {
        if (libVlc != null) {
            Media media = new Media(libVlc, Uri.parse(url + index + "." + extension));
            mediaPlayer.setMedia(media);
            media.release();
            loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            aspectIndex = loginPrefs.getInt("aspect_ratio", 3);
            // Applied before play(), so the Fill and Fit Screen modes, which need a current video
            // track, return without changing anything if the player has none yet.
            applyAspectRatio(aspectIndex, false);
            mediaPlayer.play();
        }
    }

    // Works like adjustBrightness but in volume steps of the music stream: the baseline is read on
    // the first call of a gesture and the swipe fraction is scaled by maxVolume.
    // hideControls(true) runs first, so the control bars are always cleared before the volume box
    // is shown.
    private void adjustVolume(float percent) {
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume < 0) startVolume = 0;
        }

        hideControls(true);
        // i個單位的音量
        int i = (int) (percent * maxVolume) + startVolume;
        if (i > maxVolume) {
            i = maxVolume;
        } else if (i < 0) {
            i = 0;
        }
        // Flag 0 asks for no system volume UI, so only this class's own overlay shows the level.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
        int volumePercent = (int) (i * 1.0 / maxVolume * 100);
        String volumeText = volumePercent + "%";
        // A level of 0 shows the text "off" and the muted icon instead of "0%".
        if (volumePercent == 0) volumeText = "off";
        overlays.findView(R.id.app_video_volume_icon).setImageResource(volumePercent == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
        overlays.findView(R.id.app_video_brightness_box).hide();
        overlays.findView(R.id.app_video_volume_box).show();
        overlays.findView(R.id.app_video_volume).setText(volumeText).show();

    }

    private void onStateChanged(int state) {
        currentState = state;

        if (state == STATE_ERROR) {
            // Save current state for retry
            String savedUrl = url;
            int savedIndex = channelIndex;
            String savedExtension = extension;
            boolean savedFocusPlayPause = focusPlayPause;

            // Give up once the maximum number of retries is reached
            if (retryCount >= maxRetries) {
                // Gives up: clears the overlays, shows the small_problem message and releases the
                // player. retryCount stays at its limit here, because only Playing and Ended
                // events reset it.
                hideLoadingAndStatus();
                showStatus(activity.getResources().getString(R.string.small_problem));
                releasePlayer();
                retrying=false;
                return;
            }

            retrying = true;

            // Retry playback after a delay, on a handler that hiding the controls does not clear
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The counter is raised when the restart runs, not when it is scheduled, so
                    // the first toast reads "(1/5)".
                    retryCount++;
                    hideLoadingAndStatus();
                    UrlUtils.showToast(activity, activity.getResources().getString(R.string.play_back_error) + " (" + retryCount + "/" + maxRetries + ")");
                    // startPlayback starts with releasePlayer, which tears down the failed
                    // instance and also clears any other pending retries on retryHandler.
                    startPlayback(savedUrl, savedIndex, savedExtension, savedFocusPlayPause);
                }
            }, 3000);
        } else if (state == STATE_LOADING) {
            overlays.findView(R.id.app_video_loading).show();
        } else if (state == STATE_PLAYING) {
            // A successful start gives a later failure the full retry budget again.
            retryCount = 0;
            overlays.findView(R.id.exo_play).hide();
            overlays.findView(R.id.exo_pause).show();
            if (focusPlayPause) {
                overlays.findView(R.id.exo_pause).requestFocus();
            }
            overlays.findView(R.id.app_video_loading).hide();
        } else if (state == STATE_ENDED) {
            retryCount = 0;
            overlays.findView(R.id.exo_play).hide();
            overlays.findView(R.id.exo_pause).show();
            overlays.findView(R.id.app_video_loading).hide();
        } else if (state == STATE_PAUSED) {
            overlays.findView(R.id.exo_play).show();
            overlays.findView(R.id.exo_pause).hide();
            if (focusPlayPause) {
                overlays.findView(R.id.exo_play).requestFocus();
            }
            // Pausing also opens the controls, which hide on their own after hideDelayMs.
            showControls(hideDelayMs);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener() {
        videoBox = activity.findViewById(R.id.app_video_box);
        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new View.OnTouchListener() {

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                if (activity.findViewById(R.id.ll_layout_to_hide_1).getVisibility() != View.VISIBLE) {
                    if (event != null) {
                        if (gestureDetector.onTouchEvent(event)) return true;
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {

                            case MotionEvent.ACTION_UP:
                                // A finger lift ends a swipe: the feedback boxes go away shortly
                                // after, and the next swipe re-reads the volume and brightness
                                // baselines.
                                scheduleOverlayHide();


                                break;
                        }
                    }
                }
                return false;
            }
        });
    }

    // Removing message 4 before posting it again keeps only one hide pending, so it runs 500 ms
    // after the last lift.
    private void scheduleOverlayHide() {
        startVolume = -1;
        startBrightness = -1;
        uiHandler.removeMessages(4);
        uiHandler.sendEmptyMessageDelayed(4, 500);
    }

    // Besides the loading spinner and status box, it hides the progress views and every control
    // bar, and it cancels pending auto-hides through hideAllOverlays.
    private void hideLoadingAndStatus() {
        overlays.findView(R.id.app_video_loading).hide();
        overlays.findView(R.id.app_video_status).hide();
        setProgressMode(false);
        hideAllOverlays();
    }

    public Boolean isFocusPlayPause() {
        return this.focusPlayPause;
    }

    // The control bars appear only when ll_layout_to_hide_1 is GONE; INVISIBLE does not count. The
    // channel list and category views are shown and focused every time. Earlier auto-hide
    // runnables are not removed here, so the first one due runs hideAllOverlays, which cancels the
    // rest.
    public void showControls(int putTimeoutDelayMs) {
        Log.e("jdfhdghfjhfjk", "hvjkhkfjdgjfdvgl");
        if (activity.findViewById(R.id.ll_layout_to_hide_1).getVisibility() == View.GONE) {
            overlays.findView(R.id.app_video_top_box).show();
            overlays.findView(R.id.controls).show();
            overlays.findView(R.id.ll_seekbar_time).show();
        }
        if (!timeShown) {
            setProgressMode(true);
        }
        if (!fullscreenShown) {
            overlays.findView(R.id.app_video_fullscreen).show();
        }

        ListView listView = activity.findViewById(R.id.lv_ch);
        LinearLayout layout_categories_view = activity.findViewById(R.id.ll_categories_view);
        listView.setVisibility(View.VISIBLE);
        listView.setFocusable(true);
        listView.requestFocus();
        layout_categories_view.setVisibility(View.VISIBLE);
        // Auto-hide runs putTimeoutDelayMs after the call.
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // hide the controls overlay
                hideAllOverlays();

            }
        }, putTimeoutDelayMs);
        updatePlayPauseButtons();
    }

    private void updatePlayPauseButtons() {
        // Tests libVlc rather than mediaPlayer, since libVlc is the field that becomes null after
        // release. Focus moves to whichever button is now visible.
        if (libVlc != null && mediaPlayer.isPlaying()) {
            overlays.findView(R.id.exo_play).hide();
            overlays.findView(R.id.exo_pause).show().requestFocus();
        } else {
            overlays.findView(R.id.exo_pause).hide();
            overlays.findView(R.id.exo_play).show().requestFocus();
        }
    }

    // Scale 0 lets LibVLC fit the video to the window, and scale 1 shows it at its own pixel size.
    // An index outside 0 to 5 changes nothing, yet showText still shows the previous label.
    public void applyAspectRatio(int aspectIndex, boolean showText) {
        int screenW = activity.getWindow().getDecorView().getWidth();
        int screenH = activity.getWindow().getDecorView().getHeight();
        final LinearLayout textBox = activity.findViewById(R.id.ll_aspect_ratio);
        TextView aspectText = activity.findViewById(R.id.app_aspect_ratio_text);

        switch (aspectIndex) {
            case 0: // Best Fit
                aspectText.setText("Best fit");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;

            case 1: // Fill
                // Fill example: a 1920x1080 screen with a 720x576 track and a 16:15 sample aspect
                // gives videoW = 720 * 16 / 15 = 768. The video ratio is 1.33 and the screen ratio
                // 1.78, so the scale is 1920 / 768 = 2.5, and the 1440-pixel height is cropped to
                // 1080.
                Media.VideoTrack track1 = mediaPlayer.getCurrentVideoTrack();
                if (track1 != null) {
                    boolean rotated = (track1.orientation == Media.VideoTrack.Orientation.LeftBottom || track1.orientation == Media.VideoTrack.Orientation.RightTop);
                    int videoW = rotated ? track1.height : track1.width;
                    int videoH = rotated ? track1.width : track1.height;
                    // Integer math, so the corrected width is truncated; square pixels are left
                    // unchanged.
                    if (track1.sarNum != track1.sarDen)
                        videoW = videoW * track1.sarNum / track1.sarDen;

                    float videoRatio = (float) videoW / videoH;
                    float screenRatio = (float) screenW / screenH;

                    float scale = (screenRatio >= videoRatio)
                            ? (float) screenW / videoW
                            : (float) screenH / videoH;

                    aspectText.setText("Fill");
                    mediaPlayer.setScale(scale);
                    mediaPlayer.setAspectRatio(null);
                    break;
                }
                // With no current video track, this returns before the label box is shown.
                return;

            case 2: // Fit Screen
                Media.VideoTrack track2 = mediaPlayer.getCurrentVideoTrack();
                if (track2 != null) {
                    boolean rotated2 = (track2.orientation == Media.VideoTrack.Orientation.LeftBottom || track2.orientation == Media.VideoTrack.Orientation.RightTop);
                    aspectText.setText("Fit Screen");
                    mediaPlayer.setScale(0);
                    // Forcing the screen's own ratio stretches the picture to fill the window. A
                    // rotated track gets the swapped ratio, because LibVLC applies the ratio
                    // before rotating.
                    mediaPlayer.setAspectRatio(rotated2 ? screenH + ":" + screenW : screenW + ":" + screenH);
                    break;
                }
                return;

            case 3: // 16:9
                aspectText.setText("16:9");
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;

            case 4: // 4:3
                aspectText.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;

            case 5: // Centre
                aspectText.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(1);
                break;
        }

        if (showText) {
            textBox.setVisibility(View.VISIBLE);
            // Clearing earlier hides keeps the label on screen for 3 s after the last press, not
            // the first.
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(() -> textBox.setVisibility(View.GONE), 3000);
        }
    }


    public void setFocusPlayPause(Boolean focusPlayPause) {
        this.focusPlayPause = focusPlayPause;
    }

    public void setTitle(CharSequence title) {
        overlays.findView(R.id.app_video_title).setText(title);
    }

    // Each call fully rebuilds the pipeline: it releases the old player, creates LibVLC with RTSP
    // over TCP, HTTP reconnect and a 2000 ms network cache, attaches the video and subtitle
    // surfaces, then plays. An empty URL builds the player without playing. Any exception is
    // caught and shown as a toast, which leaves a partly built player.
    public void startPlayback(String streamURL, int index, String extension, boolean focusPlayPause) {
        releasePlayer();
        overlays.findView(R.id.sfView).show();
        try {
            this.channelIndex = index;
            this.extension = extension;
            this.url = streamURL;
            this.focusPlayPause = focusPlayPause;

            ArrayList<String> options = new ArrayList<>();

            options.add("--rtsp-tcp");
            options.add("--http-reconnect");
            options.add("--network-caching=2000");

            libVlc = new LibVLC(activity, options);
            holder.setKeepScreenOn(true);

            mediaPlayer = new MediaPlayer(libVlc);

            mediaPlayer.setEventListener(eventListener);
            surfaceHolder = subtitleView.getHolder();
            // The format is set twice; the later TRANSLUCENT setting is the one in effect. Media
            // overlay Z order places the subtitle surface above the video surface.
            surfaceHolder.setFormat(PixelFormat.RGBA_8888);
            subtitleView.setZOrderMediaOverlay(true);
            surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);


// Set surface callback for rendering the subtitles.
            surfaceHolder.addCallback(surfaceCallback);

            // Sets player to view
            vout = mediaPlayer.getVLCVout();
            vout.setVideoView(videoView);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The view may not be laid out yet and report 0x0; surfaceCallback updates the size
            // when the subtitle surface changes.
            vout.setWindowSize(videoView.getWidth(), videoView.getHeight());
            Log.d("NSTVlcPlayer", "sheight: " + videoView.getHeight() + " swidth: " + videoView.getWidth());
            Log.d("NSTVlcPlayer", "sheightT: " + displayMetrics.widthPixels + " swidthH: " + displayMetrics.heightPixels);
            vout.setSubtitlesView(subtitleView);
            vout.addCallback(this);
            vout.attachViews();


            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;

            Log.d("NSTVlcPlayer", "swidthHHHH: " + screenWidth);
            // 获取AudioManager引用
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // 最大音乐音量
            assert audioManager != null;
            // Kept for adjustVolume, which scales swipe fractions by it.
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);


            gestureDetector = new GestureDetector(activity, new GestureListener());
            setupTouchListener();

            // A null URL throws here and ends in the catch block.
            if (!streamURL.equals("")) {
                playChannel(streamURL, index, extension);
            }

        } catch (Exception ex) {

            ex.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayer", "Error creating player");
        }
        idleHandler = new Handler();
        idleTask = new Runnable() {
            @Override
            public void run() {
            }
        };
        idleHandler.postDelayed(idleTask, 3000);
    }

    public void hideControls(boolean force) {
        // Without force, it acts only while controlsShown is true; adjustVolume passes true to
        // clear the bars in any case.
        if (force || this.controlsShown) {
            setProgressMode(false);
            overlays.findView(R.id.app_video_top_box).hide();
            overlays.findView(R.id.controls).hide();
            overlays.findView(R.id.app_video_fullscreen).setInvisible();
            overlays.findView(R.id.ll_seekbar_time).hide();
            controlsShown = false;
            hideAllOverlays();
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    public void hideSystemUi() {
        // Sticky immersive mode: the bars return briefly on an edge swipe and hide again, and the
        // stable layout keeps the content from resizing.
        videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setProgressMode(boolean visible) {
        overlays.findView(R.id.app_video_currentTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        overlays.findView(R.id.app_video_endTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        overlays.findView(R.id.app_video_seekBar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // An inner class, so it calls onStateChanged and the mediaPlayer field directly.
    private class PlayerEventHandler implements MediaPlayer.EventListener {
        private WeakReference<VlcPlayer> ownerRef;

        PlayerEventHandler(VlcPlayer owner) {
            ownerRef = new WeakReference<>(owner);
        }

        public void handleEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    onStateChanged(STATE_LOADING);
                    break;
                case MediaPlayer.Event.Playing:
                    onStateChanged(STATE_PLAYING);
                    // A Buffering event routes to STATE_LOADING and shows the spinner; only
                    // Playing, EndReached or TimeChanged hide it again.
                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);
                    // On a first start it picks the first audio track whose id is not -1 (LibVLC
                    // lists id -1 as the disable entry) and saves it. If subtitle_active is on
                    // (the default) it does the same for subtitles; otherwise it disables them and
                    // saves -1. On a restart it only re-applies the saved delays, which are stored
                    // as strings, so a non-numeric value makes parseLong throw.
                    if (!retrying) {
                        MediaPlayer.TrackDescription[] audioTrack = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] subtitleTrack = mediaPlayer.getSpuTracks();

                        if (audioTrack != null) {
                            for (MediaPlayer.TrackDescription description : audioTrack) {

                                if (description.id != -1) {
                                    mediaPlayer.setAudioTrack(description.id);
                                    audioPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                                    audioEditor = audioPrefs.edit();
                                    audioEditor.putString("currentAudioTrack", String.valueOf(description.id));
                                    audioEditor.apply();
                                    break;
                                }
                            }
                        }

                        if (subtitleTrack != null) {
                            autoStartPrefs = activity.getSharedPreferences("auto_start", Context.MODE_PRIVATE);
                            if (autoStartPrefs.getBoolean("subtitle_active", true)) {
                                for (MediaPlayer.TrackDescription description : subtitleTrack) {

                                    if (description.id != -1) {
                                        mediaPlayer.setSpuTrack(description.id);
                                        subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                        subtitleEditor = subtitlePrefs.edit();
                                        subtitleEditor.putString("currentSubtitleTrack", String.valueOf(description.id));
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
                        audioTracks = mediaPlayer.getAudioTracks();
                        subtitleTracks = mediaPlayer.getSpuTracks();
                    } else {
                        audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        String audioDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                        mediaPlayer.setAudioDelay(Long.parseLong(audioDelay));

                        subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        String subtitleDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                        mediaPlayer.setSpuDelay(Long.parseLong(subtitleDelay));
                    }
                    break;

                // The end goes to the ended state, an error through the retry path.
                case MediaPlayer.Event.EndReached:
                    onStateChanged(STATE_ENDED);
                    break;
                case MediaPlayer.Event.EncounteredError:
                    onStateChanged(STATE_ERROR);
                    break;
                // Time updates also go to STATE_ENDED, so during playback that branch runs again
                // and again: it shows the pause button, hides the spinner and keeps retryCount at
                // 0.
                case MediaPlayer.Event.TimeChanged:
                    onStateChanged(STATE_ENDED);
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onEvent(VLCEvent event) {
            handleEvent((MediaPlayer.Event) event);
        }
    }

    // Fed by the touch listener; swipe handling is decided once per gesture from the first scroll
    // event.
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        //region fields
        private boolean adjustingVolume;
        private boolean horizontalScroll;
        private boolean downPending;
        // endregion

        public void hideOverlayControls(boolean force) {
            // Hides the same views as hideControls; controlsShown is cleared through
            // hideAllOverlays.
            if (force || controlsShown) {
                setProgressMode(false);
                overlays.findView(R.id.app_video_top_box).hide();
                overlays.findView(R.id.controls).hide();
                overlays.findView(R.id.app_video_fullscreen).setInvisible();
                overlays.findView(R.id.ll_seekbar_time).hide();
                hideAllOverlays();
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent mev) {

            // When controls are not marked shown, a tap closes the top box if it is visible and
            // otherwise opens the full controls; nothing happens while ll_layout_to_hide_1 is
            // visible. Returning true consumes the tap.
            if (controlsShown) {
                hideOverlayControls(false);
            } else {
                LinearLayout app_video_top_box = activity.findViewById(R.id.app_video_top_box);
                LinearLayout controls = activity.findViewById(R.id.controls);
                LinearLayout ll_seekbar_time = activity.findViewById(R.id.ll_seekbar_time);
                if (activity.findViewById(R.id.ll_layout_to_hide_1).getVisibility() != View.VISIBLE) {
                    if (app_video_top_box.getVisibility() == View.VISIBLE) {
                        app_video_top_box.setVisibility(View.GONE);
                        controls.setVisibility(View.GONE);
                        ll_seekbar_time.setVisibility(View.GONE);
                    } else {
                        showControls(hideDelayMs);
                    }
                }
            }

            return true;
        }


        @Override
        public boolean onDoubleTap(MotionEvent mev) {
            // Consumes double taps with no action, so the touch listener also returns true for
            // them.
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Marks a new gesture so the next onScroll fixes the axis and the screen side.
            downPending = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {


            boolean result = false;

            if (e1 == null || e2 == null) {
                return false;
            } else {

                float mOldX = e1.getX(), mOldY = e1.getY();
                float y = mOldY - e2.getY();
                float x = mOldX - e2.getX();

                if (downPending) {
                    // Axis and side are locked for the whole swipe. Example: screenWidth 1920 and
                    // a start at x 1200 (greater than 960) means volume. Horizontal swipes change
                    // nothing here.
                    horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                    adjustingVolume = e1.getX() > screenWidth * 0.5f;
                    downPending = false;
                }
                if (!horizontalScroll) {
                    // y is the total distance from the down point, not the last step, so percent
                    // is cumulative against the baseline read at the gesture's start: 270 px up on
                    // a 1080 px view is 0.25.
                    float percent = y / videoView.getHeight(); // slide up is positive
                    if (adjustingVolume) {
                        adjustVolume(percent);
                    } else {
                        adjustBrightness(percent);
                    }
                }


                result = super.onScroll(e1, e2, distanceX, distanceY);
            }

            return result;
        }

    }

    // A cursor over views: findView stores one current view and the chained calls act on it, so
    // each chain must begin with findView. An id not found leaves null and the calls do nothing.
    // setText acts only on a TextView and setImageResource only on an ImageView.
    class OverlayViews {

        private final Activity activity;

        private View view;


        public OverlayViews(Activity activity) {

            this.activity = activity;

        }

        public OverlayViews show() {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            return this;
        }

        public OverlayViews findView(int id) {
            this.view = activity.findViewById(id);
            return this;
        }

        public OverlayViews setText(CharSequence text) {
            if (view != null) {
                if (view instanceof TextView) {
                    ((TextView) view).setText(text);
                }
            }
            return this;
        }

        public OverlayViews requestFocus() {
            if (view != null) {
                view.requestFocus();
            }
            return this;
        }

        public OverlayViews setImageResource(int resId) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(resId);
            }
            return this;
        }

        public OverlayViews hide() {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            return this;
        }

        public OverlayViews setVisibility(int visibility) {
            if (view != null) {
                view.setVisibility(visibility);
            }
            return this;
        }

        public OverlayViews setInvisible() {
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
            return this;
        }
    }

    // Also cancels everything on hideHandler, that is every pending auto-hide.
    public void hideAllOverlays() {
        // Hides the top box, controls and seek bar row, but not the channel list or categories
        // that showControls opened.
        overlays.findView(R.id.app_video_top_box).hide();
        overlays.findView(R.id.controls).hide();

        overlays.findView(R.id.ll_seekbar_time).hide();
        controlsShown = false;

        // Remove any pending hide callbacks
        hideHandler.removeCallbacksAndMessages(null);


    }

    // Order matters: drop a pending retry, stop, detach the vout, release the player, then release
    // LibVLC. The libVlc null check makes repeated calls harmless; mediaPlayer keeps its released
    // reference, so callers check libVlc.
    public void releasePlayer() {
        if (libVlc != null) {
            retryHandler.removeCallbacksAndMessages(null);
            mediaPlayer.stop();

            // Then detach and release VLCVout
            IVLCVout vout = mediaPlayer.getVLCVout();
            // This local vout shadows the field; the callback is removed before detaching so no
            // surface events reach a player that is being released.
            vout.removeCallback(this);
            vout.detachViews();

            mediaPlayer.release();
            libVlc.release();
            libVlc = null;
        }
    }

    // Passes the value to LibVLC as a track id; it needs a player created by startPlayback.
    public void setAudioTrack(int trackIndex) {

        mediaPlayer.setAudioTrack(trackIndex);
    }

    // Called before each channel switch, so it also drops the old channel's pending retry.
    public void cancelHideCallbacks() {
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
            retryHandler.removeCallbacksAndMessages(null);

        }
    }

    public void setSubtitleTrack(int trackIndex) {
        // The subtitle surface is made visible even when the id is -1, which turns subtitles off.
        subtitleView.setVisibility(View.VISIBLE);

        mediaPlayer.setSpuTrack(trackIndex);
    }

    public int getPosition() {
        return position;
    }

    // Steps through the six modes and wraps from 5 back to 0 (Best fit). The index is saved before
    // applyAspectRatio runs, so it is kept even when Fill or Fit Screen return early for lack of a
    // video track.
    public void cycleAspectRatio() {
        aspectIndex++;
        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        prefsEditor = loginPrefs.edit();
        if (aspectIndex == 6) {
            aspectIndex = 0;
        }
        prefsEditor.putInt("aspect_ratio", aspectIndex);
        prefsEditor.apply();
        applyAspectRatio(aspectIndex, true);
    }

}
