/*
 * Plays a timeshift archive stream full screen. onCreate reads login and format preferences plus
 * intent extras, builds a timeshift URL from server, port, credentials, stop time and start time,
 * and wraps the video and subtitle surfaces in a VideoPlayer. onResume starts playback; onStop
 * saves the current time under "currentSeekTime" and releases the player. Most click and
 * remote-key handlers follow one pattern: cancel the pending hide, show the controls, schedule a
 * hide after 7 seconds, then act on the media player. A popup lists the subtitle and audio tracks,
 * stores the chosen track ids and delays in SharedPreferences, and shifts delays in fixed steps.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.cynorix.iptvsmarterstvbox.model.database.StreamDatabase;
import com.cynorix.iptvsmarterstvbox.model.database.StreamRepository;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.UrlUtils;
import com.cynorix.iptvsmarterstvbox.view.player.VideoPlayer;
import com.titanium.tv.R;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * Full-screen player screen that is also its own click, navigation-item, surface and file-chooser
 * listener. The surface callbacks and both file-chooser callbacks have empty bodies, and
 * onNavigationItemSelected returns false. Playback state lives in the VideoPlayer field; this
 * class only drives it through its mediaPlayer, libVlc and seekBar members and its helper methods.
 */
public class NSTVLCPlayerArchiveActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {

    public boolean controlsVisible = true;
    public long overlayDelayMs = 2500;
    LinearLayout appVideoStatusLayout;
    TextView appVideoStatusText;
    TextView displayText;
    SeekBar seekBar;
    ProgressBar progressBar;
    Handler mainHandler;
    StreamDatabase dbHelper;
    RecyclerView recyclerView;
    ProgressBar loaderBar;
    Toolbar toolbar;
    TextView noStreamText;
    TextView noRecordText;
    AppBarLayout appBarLayout;
    RelativeLayout settingsLayout;
    RelativeLayout skyLayout;
    TextView noAudioTrackText;
    TextView noSubtitleTrackText;
    View audioDelayPlus, audioDelayMinus;
    TextView audioDelayText;
    View subtitleDelayPlus, subtitleDelayMinus;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    LinearLayout seekOverlayLayout;
    TextView seekOverlayText;
    public Context activityContext;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences.Editor audioDelayEditor;
    private SharedPreferences seekTimePrefs;
    private SharedPreferences.Editor seekTimeEditor;
    /**
     * Carries only the delayed hideControls runnable; cancelHideControls clears every message on
     * it, so at most one hide is pending after each schedule.
     */
    Handler controlsHandler;
    /**
     * Clears the seek overlay 3 s after a seek is applied; every fast-forward or rewind press
     * cancels it so the overlay stays up while presses continue.
     */
    Handler seekResetHandler;
    /**
     * Holds the pending seek, which is posted 1 s after the latest fast-forward or rewind press; a
     * new press cancels it and posts a new one, so the press offsets add up.
     */
    Handler seekOverlayHandler;
    private SharedPreferences loginPrefs;
    private SharedPreferences loginPrefsAlt;
    private SharedPreferences formatPrefs;
    private SharedPreferences playingVideoPrefs;
    private SharedPreferences playingPositionPrefs;
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SimpleDateFormat timeFormat;
    private StreamRepository streamDbHelper;
    private SharedPreferences.Editor playingVideoEditor;
    private SharedPreferences.Editor playingPositionEditor;
    private PopupWindow trackPopup;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences.Editor subtitleDelayEditor;
    /**
     * Timeshift URL built in onCreate, after UrlUtils.formatUrl; it is handed to vlcPlayer.play on
     * every onResume.
     */
    public String streamUrl;
    public View playButton;
    public View pauseButton;
    public View nextButton;
    public View prevButton;
    public View rewindButton;
    public View forwardButton;
    public View listButton;
    public View aspectRatioButton;
    public View subtitleButton;
    public View audioButton;
    public LinearLayout seekbarTimeLayout;
    public RelativeLayout middleLayout;
    private static SharedPreferences timeFormatPrefs;
    /**
     * Taken from the "OPENED_STREAM_ID" intent extra, 0 when the extra is absent, and passed to
     * play with the URL.
     */
    public int streamId;
    VideoPlayer vlcPlayer;
    SurfaceHolder surfaceHolder;
    SurfaceView videoSurface;
    SurfaceView subtitleSurface;
    public boolean keepScreenOn = true;
    /**
     * Passed both to play and to setFocusPlayPause, so one flag governs the start and the focus
     * hint.
     */
    public boolean autoPlay = true;
    public boolean fullscreen = false;
    public boolean showSubtitles = true;
    boolean surfaceReady = false;
    /**
     * Pending jump in milliseconds. Each fast-forward press adds 10000 and each rewind press
     * subtracts 10000. It returns to 0 once the delayed seek runs and again when the overlay
     * hides.
     */
    private int seekOffsetMs = 0;
    /**
     * The "VIDEO_NUM" extra, 0 by default; it only appears in the status text as "num - title".
     */
    private int videoNum = 0;
    private String allowedFormat = "";
    /**
     * The "STREAM_STOP_TIME" extra. It is placed in the URL before the start time and is also
     * passed to play as its own argument.
     */
    private String stopTime = "";
    private String timeshiftUrl = "";

    /**
     * Does nothing unless the player, its media player and its library are all non-null and media
     * is playing. It fills a full-screen, focusable popup with one RadioButton per subtitle track
     * and one per audio track, taken from VideoPlayer's static arrays. The button whose id matches
     * the stored track id starts checked. Delay buttons and radio groups are wired here. Choosing
     * a track stores its id, applies it to the player and closes the popup 500 ms later.
     */
    @SuppressLint("ResourceType")
    private void showTrackPopup(Context context) {
        if (vlcPlayer != null && vlcPlayer.mediaPlayer != null && vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {

            RadioGroup subtitleTrackRL = findViewById(R.id.subtitle_radio_group);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            assert inflater != null;
            View customView = inflater.inflate(R.layout.subtitle_layout, subtitleTrackRL);
            trackPopup = new PopupWindow(context);
            trackPopup.setContentView(customView);
            trackPopup.setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
            trackPopup.setHeight(FrameLayout.LayoutParams.MATCH_PARENT);
            trackPopup.setFocusable(true);
            // However the popup closes (after a track choice, a tap on the outer layout or back),
            // the player's hideSystemUi runs again.
            trackPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (vlcPlayer != null) {
                        vlcPlayer.hideSystemUi();
                    }
                }
            });
            RelativeLayout subtitleRL = customView.findViewById(R.id.rl_subtitle_layout);

            RadioGroup subtitleRadioGroup = customView.findViewById(R.id.subtitle_radio_group);
            RadioGroup audioRadioGroup = customView.findViewById(R.id.audio_radio_group);
            noAudioTrackText = customView.findViewById(R.id.tv_no_audio_track);
            noSubtitleTrackText = customView.findViewById(R.id.tv_no_subtitle_track);
            audioDelayPlus = customView.findViewById(R.id.audio_delay_plus);
            audioDelayText = customView.findViewById(R.id.audio_delay_ms);
            audioDelayMinus = customView.findViewById(R.id.audio_delay_minus);
            subtitleDelayPlus = customView.findViewById(R.id.subtitle_delay_plus);
            subtitleDelayText = customView.findViewById(R.id.subtitle_delay_ms);
            subtitleDelayMinus = customView.findViewById(R.id.subtitle_delay_minus);
            browseSubtitleButton = customView.findViewById(R.id.bt_browse_subtitle);
            // Track ids are stored as strings. With nothing stored, the "" default equals no
            // String.valueOf(id), so no button starts checked.
            subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", MODE_PRIVATE);
            String currentSubtitleTrackString = subtitleTrackPrefs.getString("currentSubtitleTrack", "");
            audioTrackPrefs = getSharedPreferences("currentAudioTrack", MODE_PRIVATE);
            String currentAudioTrackString = audioTrackPrefs.getString("currentAudioTrack", "");

            // Set by the first loop pass, so it means at least one subtitle track exists, not that
            // one is checked; it decides whether the "no subtitle track" label shows.
            boolean subtitleHasSelected = false;
            if (vlcPlayer != null && VideoPlayer.spuTracks != null && VideoPlayer.spuTracks.length > 0) {
                for (int i = 0; i < VideoPlayer.spuTracks.length; i++) {
                    subtitleHasSelected = true;
                    RadioButton rbSubtitle = new RadioButton(context);
                    rbSubtitle.setText(VideoPlayer.spuTracks[i].name);
                    // the "disabled" track id -1 is not a usable view id
                    if (VideoPlayer.spuTracks[i].id == -1) {
                        // The listener below maps this id back to -1. Example: a track with id -1
                        // gets view id 111111, and checking it stores "-1" and calls
                        // setSubtitleTrack(-1).
                        rbSubtitle.setId(111111);
                    } else {
                        rbSubtitle.setId(VideoPlayer.spuTracks[i].id);
                    }
                    rbSubtitle.setTextSize(18);
                    rbSubtitle.setTextColor(getResources().getColor(R.color.black));
                    rbSubtitle.setPadding(20, 10, 0, 0);
                    rbSubtitle.setOnFocusChangeListener(new FocusScaleListener(rbSubtitle));
                    // A stored "-1" matches the track whose id is -1, so the disabled entry can
                    // start checked even though its view id is 111111.
                    if (currentSubtitleTrackString != null && currentSubtitleTrackString.equals(String.valueOf(VideoPlayer.spuTracks[i].id))) {
                        rbSubtitle.setChecked(true);
                    }
                    subtitleRadioGroup.addView(rbSubtitle);
                }
            }

            boolean audioHasSelected = false;
            if (vlcPlayer != null && VideoPlayer.audioTracks != null && VideoPlayer.audioTracks.length > 0) {
                for (int i = 0; i < VideoPlayer.audioTracks.length; i++) {
                    audioHasSelected = true;
                    RadioButton rbAudioTrack = new RadioButton(context);
                    rbAudioTrack.setText(VideoPlayer.audioTracks[i].name);
                    // Audio uses 1111111 (seven ones), apart from the subtitle value 111111; the
                    // audio listener tests this same constant.
                    if (VideoPlayer.audioTracks[i].id == -1) {
                        rbAudioTrack.setId(1111111);
                    } else {
                        rbAudioTrack.setId(VideoPlayer.audioTracks[i].id);
                    }
                    rbAudioTrack.setTextColor(getResources().getColor(R.color.black));
                    rbAudioTrack.setTextSize(18);
                    rbAudioTrack.setOnFocusChangeListener(new FocusScaleListener(rbAudioTrack));
                    if (currentAudioTrackString != null && currentAudioTrackString.equals(String.valueOf(VideoPlayer.audioTracks[i].id))) {
                        rbAudioTrack.setChecked(true);
                    }
                    audioRadioGroup.addView(rbAudioTrack);
                }
            }

            // The null checks cover a popup layout without these labels. Otherwise exactly one
            // state applies: label visible when there are no tracks, gone when there is at least
            // one.
            if (!subtitleHasSelected) {
                if (noSubtitleTrackText != null) {
                    noSubtitleTrackText.setVisibility(View.VISIBLE);
                }
            } else {
                if (noSubtitleTrackText != null) {
                    noSubtitleTrackText.setVisibility(View.GONE);
                }
            }

            if (!audioHasSelected) {
                if (noAudioTrackText != null) {
                    noAudioTrackText.setVisibility(View.VISIBLE);
                }
            } else {
                if (noAudioTrackText != null) {
                    noAudioTrackText.setVisibility(View.GONE);
                }
            }

            // Both labels are refreshed from the player's current delays, and those raw values are
            // saved to preferences before any button is pressed.
            updateDelayDisplay("audio");
            updateDelayDisplay("subtitle");

            audioDelayPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each press shifts the delay by 50000 raw units. The label shows the value
                    // divided by 1000, so it moves by 50. Example: from 0, two presses give 100000
                    // and the label "100 ms".
                    shiftAudioDelay(50 * 1000);
                }
            });
            audioDelayMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shiftAudioDelay(-50 * 1000);
                }
            });
            subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shiftSubtitleDelay(50 * 1000);
                }
            });
            subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shiftSubtitleDelay(-50 * 1000);
                }
            });

            // checkedId is the view id set above, so it equals the track id except for the 111111
            // value. The choice is saved with apply, which writes in the background, before the
            // player switches track.
            subtitleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    subtitleTrackEditor = subtitleTrackPrefs.edit();
                    if (checkedId == 111111) {
                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                        vlcPlayer.setSubtitleTrack(-1);
                    } else {
                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                        vlcPlayer.setSubtitleTrack(checkedId);
                    }
                    subtitleTrackEditor.apply();
                    // The close is delayed, so the new check mark stays visible for half a second.
                    // The Handler is created on the UI thread, so dismiss runs there too.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            trackPopup.dismiss();
                        }
                    }, 500);
                }
            });
            audioRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    audioTrackEditor = audioTrackPrefs.edit();
                    if (checkedId == 1111111) {
                        audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                        vlcPlayer.setAudioTrack(-1);
                    } else {
                        audioTrackEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                        vlcPlayer.setAudioTrack(checkedId);
                    }
                    audioTrackEditor.apply();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            trackPopup.dismiss();
                        }
                    }, 500);
                }
            });

            // A tap on the outer layout of the popup closes it without changing any track.
            subtitleRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackPopup.dismiss();
                }
            });

            // Opens the storage file chooser through showFolderChooser, which first checks read
            // permission and may only ask for it.
            browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFolderChooser();
                }
            });

            // A non-null background lets PopupWindow dismiss on outside touches and back on older
            // platform versions; the empty BitmapDrawable draws nothing.
            trackPopup.setBackgroundDrawable(new BitmapDrawable());
            trackPopup.showAtLocation(customView, Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * "audio" reads the audio delay and "subtitle" reads the subtitle delay. Either one shows the
     * value divided by 1000 plus " ms" and saves the raw value as a string under its own
     * preference file. Any other argument sets both labels to "0 ms" and leaves the player and
     * preferences alone. The delay TextViews are bound only in showTrackPopup, so this must run
     * after the popup is built.
     */
    private void updateDelayDisplay(String which) {
        if (which.equals("audio")) {
            // Long division truncates toward zero. Example: 75000 shows "75 ms" and -1500 shows
            // "-1 ms".
            String delayText = "" + vlcPlayer.mediaPlayer.getAudioDelay() / 1000;
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();

            audioDelayText.setText(delayText + " ms");
        } else if (which.equals("subtitle")) {
            String delayText = "" + vlcPlayer.mediaPlayer.getSpuDelay() / 1000;
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();

            subtitleDelayText.setText(delayText + " ms");
        } else {
            String delayText = "" + "0 ms";
            subtitleDelayText.setText(delayText);
            audioDelayText.setText(delayText);
        }
    }

    /**
     * Callers run cancelHideControls first, so this is the only hide pending; it fires 7000 ms
     * after the latest interaction.
     */
    private void scheduleHideControls() {
        controlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);
    }

    private void cancelHideControls() {
        // A null token removes every callback and message on controlsHandler, including the posted
        // hide.
        controlsHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Shown while playing, so exactly one of the pause and play buttons is visible and reflects
     * the action a press will take.
     */
    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayButton() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Adds delta to the player's audio delay with no bounds, then refreshes the label and the
     * saved value. A negative delta moves the delay back by the same amount.
     */
    public void shiftAudioDelay(long delta) {
        long current = vlcPlayer.mediaPlayer.getAudioDelay();
        current = current + delta;
        vlcPlayer.mediaPlayer.setAudioDelay(current);
        updateDelayDisplay("audio");
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {
    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File folder) {
    }

    /**
     * On API 23 and later, returns true only when read access is already granted. Otherwise it
     * requests the permission with request code 1 and returns false at once without waiting, so
     * the chooser opens only on a later call once access has been granted. Earlier versions grant
     * the permission at install, so they return true.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PackageManager.PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Log.v("TAG", "Permission is granted");
                return true;
            } else {
                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            Log.v("TAG", "Permission is granted");
            return true;
        }
    }

    /**
     * Looks up the three views by id on each call. onBackPressed and the Enter handling treat the
     * top box's visibility as "controls shown".
     */
    public void showControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    /**
     * Mirrors shiftAudioDelay for the subtitle delay: it adds delta with no bounds and refreshes
     * the subtitle label and the saved value.
     */
    public void shiftSubtitleDelay(long delta) {
        long current = vlcPlayer.mediaPlayer.getSpuDelay();
        current = current + delta;
        vlcPlayer.mediaPlayer.setSpuDelay(current);
        updateDelayDisplay("subtitle");
    }

    public void hideControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * Opens only when checkStoragePermission returns true. The chooser starts at the external
     * storage root and reports back through onFileSelection and onFileChooserDismissed on this
     * activity.
     */
    public void showFolderChooser() {
        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(activityContext)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .show(this);
        }
    }

    /**
     * Called at the end of onResume. It hides system UI, stretches the video surface to fill its
     * parent, hides the settings panel, shows the controls with the 7-second hide, and focuses
     * pause when media is playing or play otherwise, so a center press acts on the visible button.
     */
    public void resumePlayback() {
        vlcPlayer.hideSystemUi();
        int height = FrameLayout.LayoutParams.MATCH_PARENT;
        int width = FrameLayout.LayoutParams.MATCH_PARENT;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        videoSurface.setLayoutParams(params);
        settingsLayout.setVisibility(View.GONE);
        vlcPlayer.setFocusPlayPause(autoPlay);
        cancelHideControls();
        showControls();
        scheduleHideControls();
        if (vlcPlayer.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }

    @Override
    public void onBackPressed() {
        // First back press only hides visible controls. A back press with the controls hidden
        // leaves the screen with the fade animation.
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    /**
     * The play, pause, aspect-ratio, seek and track buttons act only when the controls row is
     * already visible. When it is hidden, a click just reveals the controls and restarts the hide
     * timer. The key handlers call showControls before performClick, so a remote key passes this
     * check and acts on the first press.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // The guard returns after the controls are shown and the hide is scheduled, so
                    // a missing player still refreshes the overlay.
                    if (vlcPlayer.mediaPlayer == null || vlcPlayer.libVlc == null || pauseButton == null) {
                        return;
                    }
                    // After pausing, the buttons swap and focus moves to play, so the next center
                    // press resumes.
                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (vlcPlayer.mediaPlayer == null || vlcPlayer.libVlc == null || playButton == null) {
                        return;
                    }
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            // Next and previous only refresh the controls timer; no stream change happens here,
            // though channel and D-pad up/down keys are routed to these buttons.
            case R.id.exo_next:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                break;
            case R.id.exo_prev:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                break;
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // The aspect ratio cycles only while media is playing; otherwise the press
                    // just keeps the controls up.
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        vlcPlayer.cycleAspectRatio();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            // Toggles the app bar whether or not the controls are visible, then pulls focus into
            // it.
            case R.id.btn_list:
                if (appBarLayout != null) {
                    toggleView(appBarLayout);
                    appBarLayout.requestFocusFromTouch();
                }
                break;
            case R.id.exo_ffwd:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // Each press while playing cancels the pending seek and overlay reset, adds 10
                    // s, relabels the overlay and reposts the seek for 1 s later. Example: three
                    // quick presses give 30000 and "+30s", and one seek runs 1 s after the third
                    // press.
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        seekOverlayHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);
                        seekOffsetMs = seekOffsetMs + 10000;
                        // Negative values already carry their minus sign, so only positive ones
                        // get "+". Zero, for example after one rewind and one forward, shows "0s".
                        if (seekOffsetMs > 0) {
                            seekOverlayText.setText("+" + seekOffsetMs / 1000 + "s");
                        } else {
                            seekOverlayText.setText(seekOffsetMs / 1000 + "s");
                        }
                        seekOverlayLayout.setVisibility(View.VISIBLE);
                        seekOverlayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The offset in whole seconds is added to the seek bar progress,
                                // and the result divided by the bar maximum becomes the playback
                                // position. Example: progress 600, max 3600 and +30000 give seekTo
                                // 630 and position 0.175. A seekTo of 0 or less jumps to position
                                // 0.
                                int seekTo = (vlcPlayer.seekBar.getProgress()) + ((seekOffsetMs / 1000));
                                if (vlcPlayer.libVlc != null && seekTo > 0) {
                                    vlcPlayer.mediaPlayer.setPosition(((float) seekTo / (float) vlcPlayer.seekBar.getMax()));
                                } else if (vlcPlayer.libVlc != null) {
                                    vlcPlayer.mediaPlayer.setPosition(0f);
                                }
                                // The offset is cleared as soon as the seek is applied, so a press
                                // during the next 3 s starts from zero. The reset runnable then
                                // hides the overlay.
                                seekOffsetMs = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOffsetMs = 0;
                                        seekOverlayLayout.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.exo_rew:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // Mirror of fast-forward: each press subtracts 10 s. Example: from progress 5,
                    // one press gives seekTo -5, so the position goes to 0.
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        seekOverlayHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);
                        seekOffsetMs = seekOffsetMs - 10000;
                        if (seekOffsetMs > 0) {
                            seekOverlayText.setText("+" + seekOffsetMs / 1000 + "s");
                        } else {
                            seekOverlayText.setText(seekOffsetMs / 1000 + "s");
                        }
                        seekOverlayLayout.setVisibility(View.VISIBLE);
                        seekOverlayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int seekTo = (vlcPlayer.seekBar.getProgress()) + ((seekOffsetMs / 1000));
                                if (vlcPlayer.libVlc != null && seekTo > 0) {
                                    vlcPlayer.mediaPlayer.setPosition(((float) seekTo / (float) vlcPlayer.seekBar.getMax()));
                                } else if (vlcPlayer.libVlc != null) {
                                    vlcPlayer.mediaPlayer.setPosition(0f);
                                }
                                seekOffsetMs = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOffsetMs = 0;
                                        seekOverlayLayout.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            // The audio and subtitle buttons open the same popup, which holds both track lists and
            // both delay controls.
            case R.id.vlc_exo_audio:
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    showTrackPopup(activityContext);
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is added, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        activityContext = NSTVLCPlayerArchiveActivity.this;
        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        loginPrefsAlt = activityContext.getSharedPreferences("loginPrefs", MODE_PRIVATE);
        formatPrefs = activityContext.getSharedPreferences("allowedFormat", MODE_PRIVATE);
        playingVideoPrefs = getSharedPreferences("currentlyPlayingVideo", MODE_PRIVATE);
        playingVideoEditor = playingVideoPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
        playingPositionEditor = playingPositionPrefs.edit();
        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        allowedFormat = formatPrefs.getString("allowedFormat", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");
        // Missing int extras fall back to 0. Missing string extras are null and go into the URL
        // and status text as "null".
        int openedStreamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        videoNum = getIntent().getIntExtra("VIDEO_NUM", 0);
        String videoTitle = getIntent().getStringExtra("VIDEO_TITLE");
        String chkStartTime = getIntent().getStringExtra("STREAM_START_TIME");
        stopTime = getIntent().getStringExtra("STREAM_STOP_TIME");
        timeshiftUrl = "http://" + serverUrl + ":" + serverPort + "/timeshift/" + username + "/" + password + "/" + stopTime + "/" + chkStartTime + "/";
        streamUrl = UrlUtils.formatUrl(timeshiftUrl);
        dbHelper = new StreamDatabase(this);
        streamDbHelper = new StreamRepository(activityContext);
        // Created on the UI thread, so all four handlers post their runnables to the main looper
        // and may touch views.
        mainHandler = new Handler();
        controlsHandler = new Handler();
        seekResetHandler = new Handler();
        seekOverlayHandler = new Handler();
        progressBar = findViewById(R.id.progressBar);
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        recyclerView = findViewById(R.id.my_recycler_view);
        loaderBar = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBarLayout = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        skyLayout = findViewById(R.id.rl_nst_player_sky_layout);
        seekBar = findViewById(R.id.vlcSeekbar);
        videoSurface = findViewById(R.id.sfView);
        appVideoStatusLayout = findViewById(R.id.app_video_status);
        appVideoStatusText = findViewById(R.id.app_video_status_text);
        subtitleSurface = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);
        seekOverlayLayout = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);
        surfaceHolder = videoSurface.getHolder();
        // The player receives the video and subtitle surfaces, the display TextView and the seek
        // bar. Later seek arithmetic reads vlcPlayer.seekBar, not this class's field.
        vlcPlayer = new VideoPlayer(NSTVLCPlayerArchiveActivity.this, videoSurface, surfaceHolder, displayText, seekBar, subtitleSurface);
        toolbar.inflateMenu(R.menu.menu_search_only);
        appBarLayout.requestFocusFromTouch();
        timeFormatPrefs = activityContext.getSharedPreferences("timeFormat", MODE_PRIVATE);
        String timeFormatString = timeFormatPrefs.getString("timeFormat", "");
        // The stored pattern goes straight to SimpleDateFormat, which throws
        // IllegalArgumentException in onCreate if it rejects the pattern.
        timeFormat = new SimpleDateFormat(timeFormatString);
        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);
        // Each button is bound only when the layout holds it; otherwise its field stays null.
        if (findViewById(R.id.exo_play) != null) {
            playButton = findViewById(R.id.exo_play);
            playButton.setOnClickListener(this);
        }
        if (findViewById(R.id.exo_pause) != null) {
            pauseButton = findViewById(R.id.exo_pause);
            pauseButton.setOnClickListener(this);
        }
        if (findViewById(R.id.exo_prev) != null) {
            prevButton = findViewById(R.id.exo_prev);
            prevButton.setOnClickListener(this);
        }
        if (findViewById(R.id.exo_next) != null) {
            nextButton = findViewById(R.id.exo_next);
            nextButton.setOnClickListener(this);
        }
        if (findViewById(R.id.exo_ffwd) != null) {
            forwardButton = findViewById(R.id.exo_ffwd);
            forwardButton.setOnClickListener(this);
        }
        if (findViewById(R.id.exo_rew) != null) {
            rewindButton = findViewById(R.id.exo_rew);
            rewindButton.setOnClickListener(this);
        }
        if (findViewById(R.id.btn_list) != null) {
            listButton = findViewById(R.id.btn_list);
            listButton.setOnClickListener(this);
        }
        if (findViewById(R.id.btn_aspect_ratio) != null) {
            aspectRatioButton = findViewById(R.id.btn_aspect_ratio);
            aspectRatioButton.setOnClickListener(this);
        }
        if (findViewById(R.id.exo_subtitle) != null) {
            subtitleButton = findViewById(R.id.exo_subtitle);
            subtitleButton.setOnClickListener(this);
        }
        if (findViewById(R.id.vlc_exo_audio) != null) {
            audioButton = findViewById(R.id.vlc_exo_audio);
            audioButton.setOnClickListener(this);
        }
        middleLayout = findViewById(R.id.middle);
        streamId = openedStreamId;
        // The status line reads "videoNum - title", for example "3 - News" for VIDEO_NUM 3.
        vlcPlayer.showStatusText(videoNum + " - " + videoTitle);
        // Resets the saved seek time to "0" on every creation; onStop later overwrites it with the
        // player's current time.
        seekTimePrefs = activityContext.getSharedPreferences("currentSeekTime", MODE_PRIVATE);
        seekTimeEditor = seekTimePrefs.edit();
        seekTimeEditor.putString("currentSeekTime", "0");
        seekTimeEditor.apply();
    }

    @Override
    protected void onDestroy() {
        // Releases the player if one exists, even though onStop may already have called
        // releasePlayer.
        super.onDestroy();
        if (vlcPlayer != null) {
            vlcPlayer.releasePlayer();
        }
    }

    /**
     * Channel up and down reveal the controls and click next or previous. They return true, so
     * these keys never reach the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Most keys act on key-up. isFirstRepeatUp is true only when the event's repeat count is 0,
     * and it gates the play, pause and stop transitions below.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isFirstRepeatUp = event.getRepeatCount() == 0;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                return true;
            // Left and right only restart the 7-second timer without showing the controls, so
            // moving focus between buttons keeps visible controls from hiding.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelHideControls();
                scheduleHideControls();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelHideControls();
                scheduleHideControls();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Enter or center toggles the controls. When it shows them, it focuses pause while
                // playing or play otherwise, matching showPauseButton and showPlayButton.
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Toggle: when paused and the repeat count is 0, playback starts and pause takes
                // focus. Any other case with the library present pauses and focuses play.
                if (isFirstRepeatUp && vlcPlayer.libVlc != null && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                } else if (vlcPlayer.libVlc != null) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Stop is treated like pause: the media player is paused, never stopped. When
                // media is not playing, the key is consumed and nothing happens.
                if (isFirstRepeatUp && vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                // Controls are shown first so the rewind click passes its visibility check. Each
                // key-up adds -10 s to the pending offset, just as a button press does.
                findViewById(R.id.exo_rew).performClick();
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_ffwd).performClick();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // Only starts playback; if media is already playing, the key is consumed with no
                // effect.
                if (isFirstRepeatUp && vlcPlayer.libVlc != null && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                }
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Returning false leaves any navigation item unmarked as selected.
        return false;
    }

    @Override
    protected void onPause() {
        // Only defers to the superclass; playback keeps running until onStop releases the player.
        super.onPause();
    }

    @Override
    protected void onResume() {
        // onStop releases the player, so each return to the foreground calls play with the same
        // URL, id, format, autoPlay and stopTime and resets the player's seek, duration and retry
        // fields. hideControls then resumePlayback leaves the controls shown with the 7-second
        // hide.
        super.onResume();
        if (vlcPlayer != null) {
            vlcPlayer.hideSystemUi();
            vlcPlayer.play(streamUrl, streamId, allowedFormat, autoPlay, stopTime);
            vlcPlayer.seekOnNextTick = true;
            vlcPlayer.durationApplied = false;
            vlcPlayer.retryCount = 0;
            vlcPlayer.retrying = false;
            hideControls();
            resumePlayback();
        }
    }

    @Override
    protected void onStop() {
        // Runs only when libVlc is non-null. It saves the media player's current time as a string
        // under "currentSeekTime", then releases the player before super.onStop.
        if (vlcPlayer != null && vlcPlayer.libVlc != null) {
            long current = vlcPlayer.mediaPlayer.getTime();
            seekTimePrefs = activityContext.getSharedPreferences("currentSeekTime", MODE_PRIVATE);
            seekTimeEditor = seekTimePrefs.edit();
            seekTimeEditor.putString("currentSeekTime", String.valueOf(current));
            seekTimeEditor.apply();
            vlcPlayer.releasePlayer();
        }
        super.onStop();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Switches a view between GONE and VISIBLE; an INVISIBLE view stays unchanged.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Focus feedback for the track radio buttons: the focused button grows to 1.07 times its size
     * on both axes over 150 ms and returns to 1.0 when it loses focus. Separate animators drive
     * the X and Y scale.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View targetView;

        public FocusScaleListener(View view) {
            targetView = view;
        }

        private void animateScaleX(float scaleX) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(targetView, "scaleX", scaleX);
            animator.setDuration(150);
            animator.start();
        }

        private void animateScaleY(float scaleY) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(targetView, "scaleY", scaleY);
            animator.setDuration(150);
            animator.start();
        }

        @Override
        @SuppressLint("ResourceType")
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                // Logs the target view's tag, which prints "null" for the radio buttons built in
                // showTrackPopup because they get no tag there.
                Log.e("id is", targetView.getTag() + "");
                animateScaleX(1.07f);
                animateScaleY(1.07f);
            } else if (!hasFocus) {
                animateScaleX(1.0f);
                animateScaleY(1.0f);
            }
        }
    }
}
