/*
 * Plays recorded files, listed by UrlUtils.getRecordedFiles, in a VlcVideoPlayer, with on-screen
 * and remote-key controls for play/pause, previous/next, 10-second seek steps and aspect ratio,
 * plus a popup for choosing audio and subtitle tracks and their delays. onCreate binds the views,
 * builds the player and loads the file list. onResume starts playback of currentPath and shows the
 * controls. onStop saves the playback time under "currentSeekTime" and releases the player, so
 * every resume starts playback again. Most key handlers forward to onClick through performClick on
 * the control views, and most actions restart a 7-second timer on controlsHandler that hides the
 * controls again.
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
import android.view.ViewGroup;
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
import com.cynorix.iptvsmarterstvbox.model.Category;
import com.cynorix.iptvsmarterstvbox.model.LiveStream;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.UrlUtils;
import com.cynorix.iptvsmarterstvbox.view.player.VlcVideoPlayer;
import com.titanium.tv.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class NSTVLCPlayerRecordingActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {
    public Context context;
    public String currentPath;
    /**
     * Control views bound in onCreate. Each listener hookup there is null-checked, so a layout
     * without one of these views leaves that field null.
     */
    public View playButton, pauseButton, prevButton, nextButton, rewButton, ffwdButton, listButton, aspectRatioButton, subtitleButton, audioButton;
    public boolean autoHide = true;
    public long controlsTimeout = 2500;
    public boolean resumeEnabled = true;
    public boolean focusPlayPause = true;
    public boolean switchingFile = false;
    public boolean playing = true;
    public LinearLayout seekTimeLayout;
    boolean surfaceReady = false;
    VlcVideoPlayer vlcPlayer;
    SurfaceHolder surfaceHolder;
    SurfaceView videoSurface, subtitleSurface;
    LinearLayout statusLayout;
    TextView statusText;
    TextView displayText;
    SeekBar seekBar;
    /**
     * Holds every recorded file appended by loadFiles. After a non-empty load, fileList refers to
     * this same list object, not a copy.
     */
    ArrayList<File> scannedFiles = new ArrayList<File>();
    ProgressBar progressBar;
    StreamDatabase dbHelper;
    RecyclerView recyclerView;
    ProgressBar loaderProgressBar;
    Toolbar toolbar;
    TextView noStreamText, noRecordText;
    AppBarLayout appBar;
    public RelativeLayout middleLayout;
    RelativeLayout settingsLayout, skyLayout;
    TextView noAudioTrackText;
    TextView noSubtitleTrackText;
    View audioDelayPlusButton;
    View audioDelayMinusButton;
    TextView audioDelayText;
    View subtitleDelayPlusButton;
    View subtitleDelayMinusButton;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    LinearLayout seekOverlayLayout;
    TextView seekOverlayText;
    /**
     * trackHandler delays the start of a file chosen with previous/next; clearing it cancels a
     * start that has not run yet. controlsHandler holds the single pending auto-hide of the
     * controls.
     */
    Handler trackHandler, controlsHandler;
    private SharedPreferences.Editor audioTrackEditor, audioDelayEditor, subtitleDelayEditor;
    private SharedPreferences seekTimePrefs;
    private SharedPreferences.Editor seekTimeEditor;
    /**
     * seekHandler holds the pending 1-second delayed seek for fast-forward and rewind;
     * seekResetHandler holds the 3-second hiding of the seek overlay after that seek.
     */
    Handler seekResetHandler, seekHandler;
    private SharedPreferences loginPrefs;
    private SharedPreferences loginPrefsCopy;
    private SharedPreferences allowedFormatPrefs;
    private SharedPreferences playingVideoPrefs;
    private SharedPreferences playingPositionPrefs;
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SimpleDateFormat timeFormatter;
    /**
     * Static, so all instances of this activity share it, and each onCreate reassigns it.
     */
    private static SharedPreferences timeFormatPrefs;
    private ArrayList<Category> channelList;
    private ArrayList<File> fileList;
    private ArrayList<LiveStream> trackList;
    private ArrayList<LiveStream> audioTrackList;
    private ArrayList<LiveStream> subtitleTrackList;
    private SharedPreferences.Editor playingVideoEditor;
    private SharedPreferences.Editor playingPositionEditor;
    private PopupWindow trackPopup;
    private SharedPreferences.Editor subtitleTrackEditor;
    /**
     * Sum in milliseconds of the fast-forward (+10000) and rewind (-10000) presses that have not
     * been applied yet. It is applied as one seek and then reset to 0.
     */
    private int seekOverlayOffset = 0;
    /**
     * Index into fileList taken from the VIDEO_NUM extra (0 when absent). Previous and next update
     * it, and onResume passes it to playFile.
     */
    private int currentIndex = 0;

    /**
     * Builds a full-screen popup that lists the player's subtitle (spuTracks) and audio tracks as
     * radio buttons, and wires the delay buttons, the subtitle browse button and dismissal. It
     * does nothing unless the player, its libVlc and a playing media player all exist, so it can't
     * be opened while playback is paused. Each call inflates a new popup and overwrites trackPopup
     * and the delay view fields that updateDelayText writes to.
     */
    @SuppressLint("ResourceType")
    private void showTrackPopup(Context context) {

        if (vlcPlayer != null) {
            if (vlcPlayer.libVlc != null) {
                if (vlcPlayer.mediaPlayer.isPlaying()) {


                    // radioGroup is looked up in the activity layout. When it is null, inflate
                    // returns the new view tree on its own. Otherwise inflate attaches the tree to
                    // it and returns radioGroup, which then becomes the popup content.
                    RadioGroup radioGroup = findViewById(R.id.subtitle_radio_group);

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    assert inflater != null;
                    View popUpView = inflater.inflate(R.layout.subtitle_layout, radioGroup);

                    trackPopup = new PopupWindow(context);
                    trackPopup.setContentView(popUpView);
                    trackPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    trackPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                    // Focusable, so D-pad keys move between the popup's radio buttons and delay
                    // buttons instead of reaching the activity.
                    trackPopup.setFocusable(true);
                    // Runs on every way the popup closes (a track pick, a tap on the background
                    // layout, Back), and each time puts the player back into immersive mode.
                    trackPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            if (vlcPlayer != null) {
                                vlcPlayer.enterImmersiveMode();
                            }
                        }
                    });

                    RelativeLayout subtitleLayout = popUpView.findViewById(R.id.rl_subtitle_layout);
                    RadioGroup radioGroupSubtitle = popUpView.findViewById(R.id.subtitle_radio_group);
                    RadioGroup radioGroupAudio = popUpView.findViewById(R.id.audio_radio_group);

                    noAudioTrackText = popUpView.findViewById(R.id.tv_no_audio_track);
                    noSubtitleTrackText = popUpView.findViewById(R.id.tv_no_subtitle_track);

                    audioDelayPlusButton = popUpView.findViewById(R.id.audio_delay_plus);
                    audioDelayText = popUpView.findViewById(R.id.audio_delay_ms);
                    audioDelayMinusButton = popUpView.findViewById(R.id.audio_delay_minus);

                    subtitleDelayPlusButton = popUpView.findViewById(R.id.subtitle_delay_plus);
                    subtitleDelayText = popUpView.findViewById(R.id.subtitle_delay_ms);
                    subtitleDelayMinusButton = popUpView.findViewById(R.id.subtitle_delay_minus);

                    browseSubtitleButton = popUpView.findViewById(R.id.bt_browse_subtitle);

                    // Saved choices are stored as the track id in string form. The default ""
                    // matches no String.valueOf(id), so on first use no button is pre-checked.
                    subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                    String currentSubtitleTrack = subtitleTrackPrefs.getString("currentSubtitleTrack", "");

                    audioTrackPrefs = getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                    String currentAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");

                    // Both flags stay true when a track array is null or empty, which makes the
                    // matching "no track" label visible below.
                    boolean noSubtitleTracks = true;
                    boolean noAudioTracks = true;

                    if (vlcPlayer != null) {
                        if (vlcPlayer.spuTracks != null) {
                            if (vlcPlayer.spuTracks.length > 0) {
                                for (int i = 0; i < vlcPlayer.spuTracks.length; i++) {
                                    noSubtitleTracks = false;
                                    RadioButton radioButton = new RadioButton(context);
                                    radioButton.setText(vlcPlayer.spuTracks[i].name);
                                    // Track id -1 (disabled) gets a placeholder view id
                                    if (vlcPlayer.spuTracks[i].id == -1) {
                                        radioButton.setId(111111);
                                    } else {
                                        radioButton.setId(vlcPlayer.spuTracks[i].id);
                                    }
                                    radioButton.setTextSize(18);
                                    radioButton.setTextColor(getResources().getColor(R.color.black));
                                    radioButton.setPadding(20, 10, 0, 0);
                                    radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                                    // The button is checked before the change listener is attached
                                    // further down, so restoring the saved choice neither rewrites
                                    // the prefs nor switches the track.
                                    if (currentSubtitleTrack != null) {
                                        if (currentSubtitleTrack.equals(String.valueOf(vlcPlayer.spuTracks[i].id))) {
                                            radioButton.setChecked(true);
                                        }
                                    }
                                    radioGroupSubtitle.addView(radioButton);
                                }
                            }
                        }


                        if (vlcPlayer.audioTracks != null) {
                            if (vlcPlayer.audioTracks.length > 0) {
                                for (int i = 0; i < vlcPlayer.audioTracks.length; i++) {
                                    noAudioTracks = false;
                                    RadioButton radioButton = new RadioButton(context);
                                    radioButton.setText(vlcPlayer.audioTracks[i].name);
                                    // Track id -1 (disabled) gets a placeholder view id
                                    if (vlcPlayer.audioTracks[i].id == -1) {
                                        radioButton.setId(1111111);
                                    } else {
                                        radioButton.setId(vlcPlayer.audioTracks[i].id);
                                    }
                                    radioButton.setTextColor(getResources().getColor(R.color.black));
                                    radioButton.setTextSize(18);
                                    radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                                    if (currentAudioTrack != null) {
                                        if (currentAudioTrack.equals(String.valueOf(vlcPlayer.audioTracks[i].id))) {
                                            radioButton.setChecked(true);
                                        }
                                    }
                                    radioGroupAudio.addView(radioButton);
                                }
                            }
                        }
                    }

                    // Shows the "no subtitle track" label only when the subtitle loop added no
                    // buttons, and hides it otherwise.
                    if (noSubtitleTracks) {
                        if (noSubtitleTrackText != null) {
                            noSubtitleTrackText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (noSubtitleTrackText != null) {
                            noSubtitleTrackText.setVisibility(View.GONE);
                        }
                    }

                    if (noAudioTracks) {
                        if (noAudioTrackText != null) {
                            noAudioTrackText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (noAudioTrackText != null) {
                            noAudioTrackText.setVisibility(View.GONE);
                        }
                    }

                    // Fills both delay labels with the player's current delays. This also writes
                    // those values to their prefs files before any button is pressed.
                    updateDelayText("audio");
                    updateDelayText("subtitle");

                    // Each press changes the delay by 50000 raw units. updateDelayText shows the
                    // raw value divided by 1000 as "ms", so the label moves by 50 per press, e.g.
                    // 0 ms → 50 ms → 100 ms, and the minus button goes 0 ms → -50 ms.
                    audioDelayPlusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adjustAudioDelay(50000l);
                        }
                    });
                    audioDelayMinusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adjustAudioDelay(-50000l);
                        }
                    });
                    subtitleDelayPlusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adjustSubtitleDelay(50000l);
                        }
                    });
                    subtitleDelayMinusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adjustSubtitleDelay(-50000l);
                        }
                    });

                    // Saves the checked id as a string, which is the same form the pre-check
                    // compares, then switches the player's subtitle track. Checking the
                    // placeholder button saves "-1" and calls setSubtitleTrack(-1).
                    radioGroupSubtitle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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

                            // The dismissal runs 500 ms later on a new main-thread Handler. It
                            // isn't posted to trackHandler, so onStop doesn't cancel it.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    trackPopup.dismiss();
                                }
                            }, 500);
                        }
                    });

                    // Same flow as the subtitle listener, using the audio placeholder id and
                    // setAudioTrack. Picking a track saves its id string, e.g. "2", and dismisses
                    // the popup half a second later.
                    radioGroupAudio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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

                    // The outer layout fills the popup, so a tap on any area that isn't a button
                    // closes it.
                    subtitleLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            trackPopup.dismiss();
                        }
                    });

                    // Opens the file chooser, which first passes the storage permission check.
                    browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openFileBrowser();
                        }
                    });

                    trackPopup.setBackgroundDrawable(new BitmapDrawable());
                    // The popup is full-size, so centring it horizontally changes nothing.
                    trackPopup.showAtLocation(popUpView, Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }
        }
    }

    /**
     * For "audio" or "subtitle", reads the player's current delay, saves the raw value as a string
     * in that type's own prefs file, and shows it divided by 1000 with " ms" appended. Any other
     * type saves nothing and sets both labels to "0 ms". It writes to the popup's label fields, so
     * it needs showTrackPopup to have bound them first.
     */
    private void updateDelayText(String trackType) {
        if (trackType.equals("audio")) {
            // Division binds tighter than string concatenation, so the long is divided before it
            // becomes text, and the result is truncated toward zero: 75000 shows "75", 1999 shows
            // "1" and -75000 shows "-75".
            String delayText = "" + vlcPlayer.mediaPlayer.getAudioDelay() / 1000;

            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();

            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getAudioDelay()));

            audioDelayEditor.apply();

            delayText += " ms";
            audioDelayText.setText(delayText);
        } else if (trackType.equals("subtitle")) {
            String delayText = "" + vlcPlayer.mediaPlayer.getSpuDelay() / 1000;

            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();

            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getSpuDelay()));

            subtitleDelayEditor.apply();

            delayText += " ms";
            subtitleDelayText.setText(delayText);
        } else {
            String delayText = "" + "0" + " ms";
            subtitleDelayText.setText(delayText);
            audioDelayText.setText(delayText);
        }
    }


    /**
     * The index must be within files. The title comes from the entry at index, but playback
     * uses currentPath. That is the intent's VIDEO_PATH until prev or next replaces it.
     */
    private void playFile(ArrayList<File> files, int index) {
        if (files != null && files.size() > 0) {
            String fileTitle = files.get(index).getName();
            // Sets the player's position to this index, so a later previous or next steps from it.
            vlcPlayer.setPosition(index);
            vlcPlayer.setTitle(fileTitle);
            vlcPlayer.startPlayback(currentPath, focusPlayPause);
            // playFile sets pendingSeek to true; the previous/next paths in onClick set it to
            // false when they start a file.
            vlcPlayer.pendingSeek = true;
            vlcPlayer.seekBarMaxSet = false;
            vlcPlayer.retryCount = 0;
            vlcPlayer.isRestoring = false;
            // onResume calls refreshPlayer right after this, which shows the controls again with a
            // fresh hide timer.
            hideControls();
        }
    }

    /**
     * Binds the views and builds the player. Playback does not start here: it starts in onResume,
     * which runs after this.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before setContentView installs the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);

        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

        context = this;

        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);

        loginPrefsCopy = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);

        allowedFormatPrefs = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);

        playingVideoPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);

        playingVideoEditor = playingVideoPrefs.edit();

        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);

        playingPositionEditor = playingPositionPrefs.edit();

        // The intent gives both the list index and the path. currentPath is null when the
        // VIDEO_PATH extra is missing.
        currentIndex = getIntent().getIntExtra("VIDEO_NUM", 0);

        currentPath = getIntent().getStringExtra("VIDEO_PATH");

        dbHelper = new StreamDatabase(this);

        trackHandler = new Handler();
        controlsHandler = new Handler();
        seekResetHandler = new Handler();
        seekHandler = new Handler();

        progressBar = findViewById(R.id.progressBar);

        seekTimeLayout = findViewById(R.id.ll_seekbar_time);

        recyclerView = findViewById(R.id.my_recycler_view);
        loaderProgressBar = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBar = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        skyLayout = findViewById(R.id.rl_nst_player_sky_layout);
        seekBar = findViewById(R.id.vlcSeekbar);
        videoSurface = findViewById(R.id.sfView);
        statusLayout = findViewById(R.id.app_video_status);
        statusText = findViewById(R.id.app_video_status_text);
        subtitleSurface = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);

        seekOverlayLayout = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);

        surfaceHolder = videoSurface.getHolder();


        // The player receives the surfaces, the title text view and the seek bar it drives, so
        // those views must be found before this line.
        vlcPlayer = new VlcVideoPlayer(this, videoSurface, surfaceHolder, displayText, seekBar, subtitleSurface);

        toolbar.inflateMenu(R.menu.menu_search_only);

        appBar.requestFocusFromTouch();


        timeFormatPrefs = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormat = timeFormatPrefs.getString("timeFormat", "");
        timeFormatter = new SimpleDateFormat(timeFormat);

        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);

        playButton = findViewById(R.id.exo_play);
        // Each control is null-checked, so a layout without that view just gets no listener for
        // it.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = findViewById(R.id.exo_pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        prevButton = findViewById(R.id.exo_prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        nextButton = findViewById(R.id.exo_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ffwdButton = findViewById(R.id.exo_ffwd);
        if (ffwdButton != null) {
            ffwdButton.setOnClickListener(this);
        }

        rewButton = findViewById(R.id.exo_rew);
        if (rewButton != null) {
            rewButton.setOnClickListener(this);
        }

        listButton = findViewById(R.id.btn_list);
        if (listButton != null) {
            listButton.setOnClickListener(this);
        }

        aspectRatioButton = findViewById(R.id.btn_aspect_ratio);
        if (aspectRatioButton != null) {
            aspectRatioButton.setOnClickListener(this);
        }

        subtitleButton = findViewById(R.id.exo_subtitle);
        if (subtitleButton != null) {
            subtitleButton.setOnClickListener(this);
        }

        audioButton = findViewById(R.id.vlc_exo_audio);
        if (audioButton != null) {
            audioButton.setOnClickListener(this);
        }


        middleLayout = findViewById(R.id.middle);


        channelList = new ArrayList<>();

        fileList = new ArrayList<>();

        trackList = new ArrayList<>();

        audioTrackList = new ArrayList<>();

        subtitleTrackList = new ArrayList<>();


        // Fills fileList before onResume reads it. When no recordings are found, fileList stays
        // the empty list made above and onResume shows the "no channel" status.
        loadFiles();


        // Each new activity starts with the saved seek time reset to "0"; onStop later overwrites
        // it with the current playback time.
        seekTimePrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
        seekTimeEditor = seekTimePrefs.edit();
        seekTimeEditor.putString("currentSeekTime", "0");
        seekTimeEditor.apply();
    }


    /**
     * Releases the player when the activity is destroyed. onStop already releases it when libVlc
     * is non-null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vlcPlayer != null) {
            vlcPlayer.releasePlayer();
        }
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {

    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();
    }

    /**
     * Returns true when read access to external storage is held now. On API 23 and above without
     * the permission, it asks for it with request code 1 and returns false, so the caller does
     * nothing on that call.
     */
    public boolean checkStoragePermission() {
        boolean isGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                isGranted = true;
                Log.v("TAG", "Permission is granted");
            } else {

                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            isGranted = true;
            Log.v("TAG", "Permission is granted");
        }

        return isGranted;
    }


    /**
     * Shown when fileList is empty. It hides the video surface and the controls and puts the "no
     * channel found" text in the status area.
     */
    public void showNoChannel() {
        hideControls();
        videoSurface.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
    }

    /**
     * Reads the current audio delay, adds delta, writes it back and refreshes the label and prefs.
     * No bound is applied: from 0, two minus presses give -100000 raw, shown as "-100 ms".
     */
    public void adjustAudioDelay(long delta) {
        long delay = vlcPlayer.mediaPlayer.getAudioDelay();
        delay += delta;
        vlcPlayer.mediaPlayer.setAudioDelay(delay);
        updateDelayText("audio");
    }


    /**
     * Same as adjustAudioDelay, for the subtitle (spu) delay.
     */
    public void adjustSubtitleDelay(long delta) {
        long delay = vlcPlayer.mediaPlayer.getSpuDelay();
        delay += delta;
        vlcPlayer.mediaPlayer.setSpuDelay(delay);
        updateDelayText("subtitle");
    }

    /**
     * Appends every entry that getRecordedFiles returns to scannedFiles, then points fileList at
     * that list. Arrays.asList on a single File wraps that one element. A null or empty result
     * leaves fileList unchanged.
     */
    public void loadFiles() {
        File[] files = UrlUtils.getRecordedFiles();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                scannedFiles.addAll(Arrays.asList(files[i]));
            }
            fileList = scannedFiles;
        }
    }

    /**
     * The visibility of these views is the state that onClick, onKeyUp and onBackPressed check:
     * while the controls are hidden, a button press only reveals them.
     */
    public void showControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    public void hideControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * The chooser starts at the external storage root. It reports back through the FileCallback
     * methods this activity implements.
     */
    public void openFileBrowser() {
        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(context)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .show(this);
        }
    }

    /**
     * Makes the video surface fill its parent, hides the settings panel, shows the controls with a
     * fresh 7-second hide timer, and focuses pause while playing or play while paused.
     */
    public void refreshPlayer() {
        vlcPlayer.enterImmersiveMode();
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(layoutParams);


        settingsLayout.setVisibility(View.GONE);
        vlcPlayer.setFocusPlayPause(focusPlayPause);

        // Cancelling before scheduling keeps a single pending hide, so the controls stay up for 7
        // seconds from this call.
        cancelHideControls();
        showControls();
        scheduleHideControls();

        if (vlcPlayer.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }

    /**
     * The first Back while the top box is visible only hides the controls; the next Back leaves.
     * The saved seek time is reset to "0" on every Back, including the one that only hides the
     * controls.
     */
    @Override
    public void onBackPressed() {
        if (context != null) {
            seekTimePrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekTimeEditor = seekTimePrefs.edit();
            seekTimeEditor.putString("currentSeekTime", "0");
            seekTimeEditor.apply();
        }

        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
            return;
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    /**
     * Switches only between GONE and VISIBLE; a view that is INVISIBLE is left as it is.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }


    /**
     * Cancels any delayed previous/next start, then reads the playback time before releasing the
     * player, because the release would lose it. The time is saved as the string form of getTime.
     */
    @Override
    protected void onStop() {
        trackHandler.removeCallbacksAndMessages(null);
        if (vlcPlayer != null && vlcPlayer.libVlc != null) {
            long recordingTime = vlcPlayer.mediaPlayer.getTime();
            seekTimePrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekTimeEditor = seekTimePrefs.edit();
            seekTimeEditor.putString("currentSeekTime", String.valueOf(recordingTime));
            seekTimeEditor.apply();
            vlcPlayer.releasePlayer();
        }
        super.onStop();
    }

    /**
     * Because onStop releases the player, each resume calls playFile again with currentIndex and
     * currentPath. When fileList is empty it shows the "no channel" status instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (vlcPlayer != null) {
            vlcPlayer.enterImmersiveMode();
            if (fileList != null && fileList.size() != 0) {
                playFile(fileList, currentIndex);
                refreshPlayer();
            } else {
                showNoChannel();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Hides the controls 7000 ms after the call. Callers cancel first, so a press at 0 s and
     * another at 5 s hide them at 12 s.
     */
    private void scheduleHideControls() {
        controlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);
    }

    /**
     * Clears every callback on controlsHandler, which here is only the pending auto-hide.
     */
    private void cancelHideControls() {
        controlsHandler.removeCallbacksAndMessages(null);
    }

    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayButton() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only moves the player's position, wrapping from the first to the last file: with 3 files, 0
     * goes to 2 and 1 goes to 0. With an empty fileList, position 0 becomes -1. The caller reads
     * the position back and starts that file.
     */
    private void playPrevious() {
        int currentPosition = vlcPlayer.getPosition();
        if (currentPosition == 0) {
            vlcPlayer.setPosition(fileList.size() - 1);
        } else {
            vlcPlayer.setPosition(currentPosition - 1);
        }
    }

    /**
     * Wraps from the last to the first file: with 3 files, 2 goes to 0 and 0 goes to 1.
     */
    private void playNext() {
        int currentPosition = vlcPlayer.getPosition();

        if (currentPosition == fileList.size() - 1) {
            vlcPlayer.setPosition(0);
        } else {
            vlcPlayer.setPosition(currentPosition + 1);
        }

    }

    /**
     * For most buttons, a press while the controls view is hidden only shows the controls and
     * starts the hide timer; the action runs only on a press while they are visible. The list
     * button acts either way.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (vlcPlayer.libVlc != null && pauseButton != null) {
                        // Pauses, swaps the pause button for the play button, and moves focus onto
                        // it so that a second press resumes playback.
                        vlcPlayer.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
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
                    if (vlcPlayer.libVlc != null && playButton != null) {
                        vlcPlayer.mediaPlayer.play();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (vlcPlayer.mediaPlayer != null) {
                        prevButton.requestFocus();
                        // Clearing trackHandler first means quick repeated presses cancel the
                        // earlier starts. The title updates at once, but only the file shown last
                        // starts, 1500 ms after the last press.
                        trackHandler.removeCallbacksAndMessages(null);
                        playPrevious();
                        switchingFile = true;
                        int currentPosition = vlcPlayer.getPosition();
                        if (fileList != null) {
                            // The index comes from playPrevious or playNext, which wrap within
                            // fileList (an empty list gives -1). This check guards fileList.get
                            // against an index outside the list.
                            if (currentPosition >= 0 && currentPosition <= fileList.size() - 1) {
                                String fileTitle = fileList.get(currentPosition).getName();
                                currentIndex = currentPosition;
                                currentPath = fileList.get(currentPosition).getAbsolutePath();
                                vlcPlayer.setTitle(fileTitle);
                                // The runnable reads currentPath when it runs, not when it is
                                // posted, so it plays whichever file the latest press chose.
                                trackHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        vlcPlayer.startPlayback(currentPath, focusPlayPause);
                                        vlcPlayer.pendingSeek = false;
                                        vlcPlayer.seekBarMaxSet = false;
                                        vlcPlayer.retryCount = 0;
                                        vlcPlayer.isRestoring = false;
                                    }
                                }, 1500);
                            }
                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (vlcPlayer.mediaPlayer != null) {
                        nextButton.requestFocus();
                        trackHandler.removeCallbacksAndMessages(null);
                        switchingFile = true;
                        // After playNext, a non-empty fileList gives a position from 0 to size -
                        // 1, so the lookups below stay within the list.
                        playNext();
                        int currentPosition = vlcPlayer.getPosition();
                        if (fileList != null) {
                            if (currentPosition <= fileList.size() - 1) {
                                String fileTitle = fileList.get(currentPosition).getName();
                                currentIndex = currentPosition;
                                currentPath = fileList.get(currentPosition).getAbsolutePath();
                                vlcPlayer.setTitle(fileTitle);
                                trackHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        vlcPlayer.startPlayback(currentPath, focusPlayPause);
                                        vlcPlayer.pendingSeek = false;
                                        vlcPlayer.seekBarMaxSet = false;
                                        vlcPlayer.retryCount = 0;
                                        vlcPlayer.isRestoring = false;
                                    }
                                }, 1500);
                            }
                        }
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
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);

                        // Each press subtracts 10 seconds and cancels the pending seek, so three
                        // quick presses show "-30s" and apply a single seek one second after the
                        // last press.
                        seekOverlayOffset -= 10000;

                        if (seekOverlayOffset > 0) {
                            seekOverlayText.setText("+" + (seekOverlayOffset / 1000) + "s");
                        } else {
                            seekOverlayText.setText((seekOverlayOffset / 1000) + "s");
                        }
                        seekOverlayLayout.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // When the target isn't above zero, the seek goes to 0: at 25 s
                                // with an offset of -30 s, the target of -5 s becomes setTime(0).
                                if (vlcPlayer.libVlc != null && (vlcPlayer.mediaPlayer.getTime() + seekOverlayOffset) > 0) {
                                    vlcPlayer.mediaPlayer.setTime(vlcPlayer.mediaPlayer.getTime() + seekOverlayOffset);
                                } else if (vlcPlayer.libVlc != null) {
                                    vlcPlayer.mediaPlayer.setTime(0);
                                }
                                // The applied offset is cleared at once, so a press within the
                                // next 3 s starts a new one; the overlay hides 3 s after the seek.
                                seekOverlayOffset = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOverlayOffset = 0;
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
            case R.id.exo_ffwd:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);

                        // Each press adds 10 seconds, so two quick presses show "+20s" and seek 20
                        // seconds ahead one second after the last press. A press after some
                        // rewinds can bring the total back near zero, which is why both label
                        // forms are kept.
                        seekOverlayOffset += 10000;

                        if (seekOverlayOffset > 0) {
                            seekOverlayText.setText("+" + (seekOverlayOffset / 1000) + "s");
                        } else {
                            seekOverlayText.setText((seekOverlayOffset / 1000) + "s");
                        }
                        seekOverlayLayout.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (vlcPlayer.libVlc != null) {
                                    vlcPlayer.mediaPlayer.setTime(vlcPlayer.mediaPlayer.getTime() + seekOverlayOffset);
                                }
                                // Same reset as for rewind: the offset is cleared after the seek,
                                // and the overlay is hidden 3 seconds later unless another press
                                // comes first.
                                seekOverlayOffset = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOverlayOffset = 0;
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
            case R.id.btn_list:
                // Shows or hides the app bar whether or not the controls are visible, then gives
                // it focus.
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // Changes the aspect ratio only while playing; while paused, the press only
                    // keeps the controls visible.
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        vlcPlayer.toggleAspectRatio();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            // The audio and subtitle buttons open the same popup, which has both track lists.
            case R.id.vlc_exo_audio:
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    showTrackPopup(context);
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
        }
    }

    /**
     * Channel keys act on key down. Because showControls runs before performClick, onClick sees
     * the controls as visible and switches the file at once instead of only showing the controls.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_CHANNEL_UP: {
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                return true;
            }

            case KeyEvent.KEYCODE_CHANNEL_DOWN: {
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * D-pad up and down map to next and previous, and media fast-forward and rewind keys map to
     * the 10-second seek buttons; all act on key up. Each first shows the controls so that the
     * forwarded click acts at once.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // True when the release belongs to a press that did not auto-repeat. The play/pause/stop
        // branches act only on such a release.
        boolean firstDown = event.getRepeatCount() == 0;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: {
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD: {
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_ffwd).performClick();
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_DOWN: {
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                return true;
            }

            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD: {
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_rew).performClick();
                return true;
            }
            // Center or Enter while the top box is visible hides the controls. Otherwise it shows
            // them and focuses pause while playing or play while paused.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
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
            }

            // Left and right only restart the hide timer on key up. Their key-down events still
            // reach super.onKeyDown, so focus can move between the controls.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelHideControls();
                scheduleHideControls();
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelHideControls();
                scheduleHideControls();
                return true;

            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                // The key is consumed without action while no libVlc instance exists.
                if (vlcPlayer.libVlc == null) {
                    return true;
                }
                // Starts playback only when paused and the release is not a repeat; every other
                // case pauses. Focus moves to the button that reverses the action.
                if (firstDown && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();

                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();

                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                return true;
            }

            // Stop and pause keys only pause and leave the player loaded, and they do nothing
            // unless it is playing.
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                if (firstDown && vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();

                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                return true;
            }
            // Starts playback only when the player exists and is paused; otherwise the key is
            // consumed without action.
            case KeyEvent.KEYCODE_MEDIA_PLAY: {
                if (firstDown && vlcPlayer.libVlc != null && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();

                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                }
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Attached to each track radio button in the popup. It grows the focused button to 107% of its
     * size and returns it to 100% when it loses focus, animating both axes over 150 ms.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View vw;

        public FocusScaleListener(View view) {
            vw = view;
        }

        /**
         * Animates scaleX from its current value to size, so a focus change part-way through an
         * animation continues from where the view is.
         */
        private void animateScaleX(float size) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(vw, "scaleX", size);
            scaleX.setDuration(150);
            scaleX.start();
        }

        private void animateScaleY(float size) {
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(vw, "scaleY", size);
            scaleY.setDuration(150);
            scaleY.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Log.e("id is", "" + vw.getTag());
                animateScaleX(1.07f);
                animateScaleY(1.07f);

            } else if (!hasFocus) {
                animateScaleX(1f);
                animateScaleY(1f);
            }
        }
    }
}
