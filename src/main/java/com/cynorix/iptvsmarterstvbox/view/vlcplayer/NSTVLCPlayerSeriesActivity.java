/*
 * Plays the episodes of one series full screen through VlcPlayer2. It uses the episode list held
 * by the DataManager singleton and a stream base URL built from the login preferences. onCreate
 * wires views, handlers and click listeners, and onResume then finds the episode whose id came in
 * the intent, starts it and shows the on-screen controls. Button presses and remote keys end in
 * onClick, which reveals the controls, restarts their 7-second auto-hide on controlsHandler and
 * then acts on the player. The current episode id, list position, playback time, chosen tracks and
 * delays are each written to their own SharedPreferences file, and onStop saves the playback time
 * before releasing the player.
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
import android.util.DisplayMetrics;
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
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.UrlUtils;
import com.cynorix.iptvsmarterstvbox.model.Category;
import com.cynorix.iptvsmarterstvbox.model.DataManager;
import com.cynorix.iptvsmarterstvbox.model.LiveStream;
import com.cynorix.iptvsmarterstvbox.model.database.StreamDatabase;
import com.cynorix.iptvsmarterstvbox.model.database.StreamRepository;
import com.cynorix.iptvsmarterstvbox.model.pojo.Episode;
import com.cynorix.iptvsmarterstvbox.view.player.VlcPlayer2;
import com.titanium.tv.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NSTVLCPlayerSeriesActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {

    /**
     * Delays the actual play() after next/previous so that a burst of presses collapses into one
     * stream switch; onStop clears it.
     */
    Handler switchHandler;
    /**
     * Holds the pending auto-hide of the controls; cancelControlsHide empties it before each new
     * 7-second timer, so only the latest timer fires.
     */
    Handler controlsHandler;
    /**
     * Runs the 3-second timer that hides the seek overlay after an accumulated seek has been
     * applied.
     */
    Handler seekResetHandler;
    private StreamRepository streamHelper;
    private SimpleDateFormat timeFormat;
    /**
     * Static, so every instance of this activity shares it, and each onCreate reassigns it.
     */
    private static SharedPreferences timeFormatPrefs;


    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {
    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();

    }

    RecyclerView recyclerView;
    StreamDatabase dbHelper;
    public Context activityContext;
    TextView noStreamText;
    TextView noRecordText;
    ProgressBar progressBar;
    ProgressBar loaderProgressBar;
    LinearLayout statusLayout;
    TextView statusText;
    TextView displayText;

    private ArrayList<Category> seriesItems;
    private ArrayList<Category> seasonItems;
    private ArrayList<Category> episodeItems;
    private ArrayList<LiveStream> liveItems;
    private ArrayList<LiveStream> vodItems;
    private ArrayList<LiveStream> recentItems;
    private ArrayList<LiveStream> favouriteItems;
    private ArrayList<LiveStream> searchItems;
    Toolbar toolbar;
    AppBarLayout appBarLayout;
    RelativeLayout settingsLayout;
    RelativeLayout skyLayout;
    private SharedPreferences allowedFormatPrefs;
    private SharedPreferences currentlyPlayingPrefs;
    private SharedPreferences.Editor currentlyPlayingVideoEditor;
    private SharedPreferences positionPrefs;
    private SharedPreferences.Editor positionEditor;
    private SharedPreferences loginPrefs;
    private SharedPreferences loginPrefsFromContext;

    public String streamUrl;
    SeekBar seekBar;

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
    TextView noAudioTrackText;
    TextView noSubtitleTrackText;
    View audioDelayPlus;
    View audioDelayMinus;
    TextView audioDelayText;
    View subtitleDelayPlus;
    View subtitleDelayMinus;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    private PopupWindow subtitlePopup;
    private SharedPreferences.Editor subtitleTrackEditor, audioTrackEditor, subtitleDelayEditor, audioDelayEditor;
    private SharedPreferences subtitleTrackPrefs, audioTrackPrefs, audioDelayPrefs, subtitleDelayPrefs;
    public LinearLayout seekbarTimeLayout;
    public RelativeLayout middleLayout;
    LinearLayout seekOverlayLayout;
    TextView seekOverlayText;
    /**
     * Net seek in milliseconds from rewind/fast-forward presses that have not been applied yet;
     * each press adds -10000 or +10000, and the seekHandler runnable applies the sum and resets it
     * to 0.
     */
    private int seekOffsetMs = 0;
    /**
     * Debounces seeking: each press removes the pending runnable and posts a new one 1 second
     * later, so a burst of presses ends in a single setTime call.
     */
    Handler seekHandler;
    /**
     * How long the seek overlay stays on screen after the seek has been applied, in milliseconds.
     */
    private static final long SEEK_RESET_MS = 3000;

    public boolean autoPlayEnabled = true;
    public long seekStepMillis = 2500;
    public boolean keepAspectRatio = true;
    /**
     * Passed to every play() call and to setFocusPlayPause in restartPlayback.
     */
    public boolean focusPlayPause = true;

    boolean subtitleSelected = false;
    public int currentVideoId;
    /**
     * Set to true whenever next or previous is pressed.
     */
    public boolean pendingAdvance = false;
    public boolean autoHideControls = true;
    VlcPlayer2 vlcPlayer;


    SurfaceHolder surfaceHolder;

    SurfaceView videoSurface;
    SurfaceView subtitleSurface;
    /**
     * Numeric id of the last episode chosen with next/previous; onCreate seeds it from the
     * VIDEO_NUM extra.
     */
    private int videoNumber = 0;
    /**
     * Id of the episode to start from. It holds -1 until onCreate reads the OPENED_STREAM_ID
     * extra, and next/previous update it, so a later onResume restarts the last chosen episode.
     */
    private int openedStreamId = -1;
    private ArrayList<String> selectedNames = new ArrayList<>();
    /**
     * Episodes in play order. onCreate replaces this list with the one from DataManager, and the
     * player's position indexes it for next and previous.
     */
    private List<Episode> episodeList = new ArrayList<>();
    /**
     * Built in onCreate from the saved server, port and credentials under a series path segment.
     */
    private String seriesBaseUrl = "";
    private SharedPreferences seekTimePrefs;
    private SharedPreferences.Editor seekTimeEditor;

    /**
     * Linear search that returns the list index of the episode whose numeric id equals
     * openedStreamId. Each id must parse as an int, or Integer.parseInt throws
     * NumberFormatException. Example: with ids "11", "12", "13" and openedStreamId 13, the loop
     * returns 2.
     */
    private int findEpisodeIndex(List<Episode> episodes, int openedStreamId) {
        for (int i = 0; i < episodes.size(); i++) {
            int episodeId = Integer.parseInt(episodes.get(i).getId());
            if (episodeId == openedStreamId) {
                return i;
            }
        }
        // No match starts the first episode instead of failing; this also covers the defaults 0
        // and -1 unless an episode really has that id.
        return 0;
    }

    /**
     * Builds and shows a full-screen popup listing the player's subtitle and audio tracks as radio
     * buttons, with ±50 ms delay buttons for each and a subtitle file browser. It does nothing
     * unless the player and LibVLC exist and media is playing. Picking a track stores its id in
     * SharedPreferences, switches the player to it and closes the popup half a second later. Any
     * close puts the player back into fullscreen.
     */
    @SuppressLint("ResourceType")
    private void showSubtitleAudioPopup(Context mContext) {
        if (vlcPlayer == null || vlcPlayer.libVlc == null || !vlcPlayer.mediaPlayer.isPlaying())
            return;
        RadioGroup rgViewParent = findViewById(R.id.subtitle_radio_group);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        View popupView;
        popupView = inflater.inflate(R.layout.subtitle_layout, rgViewParent);
        subtitlePopup = new PopupWindow(mContext);
        subtitlePopup.setContentView(popupView);
        subtitlePopup.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        subtitlePopup.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        // Focusable, so the popup takes the remote's key events instead of the player underneath.
        subtitlePopup.setFocusable(true);

        subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (vlcPlayer != null) {
                    vlcPlayer.enterFullscreen();
                }
            }
        });


        RelativeLayout subtitleAudioLayout = popupView.findViewById(R.id.rl_subtitle_layout);
        RadioGroup subtitleRadioGroup = popupView.findViewById(R.id.subtitle_radio_group);
        RadioGroup audioRadioGroup = popupView.findViewById(R.id.audio_radio_group);
        noAudioTrackText = popupView.findViewById(R.id.tv_no_audio_track);
        noSubtitleTrackText = popupView.findViewById(R.id.tv_no_subtitle_track);
        audioDelayPlus = popupView.findViewById(R.id.audio_delay_plus);
        audioDelayText = popupView.findViewById(R.id.audio_delay_ms);
        audioDelayMinus = popupView.findViewById(R.id.audio_delay_minus);
        subtitleDelayPlus = popupView.findViewById(R.id.subtitle_delay_plus);
        subtitleDelayText = popupView.findViewById(R.id.subtitle_delay_ms);
        subtitleDelayMinus = popupView.findViewById(R.id.subtitle_delay_minus);
        browseSubtitleButton = popupView.findViewById(R.id.bt_browse_subtitle);

        subtitleTrackPrefs = this.getSharedPreferences("currentSubtitleTrack", MODE_PRIVATE);
        // Previously chosen subtitle track id, stored as text; when nothing was saved, no button
        // is pre-checked.
        String currentSubtitleTrack = subtitleTrackPrefs.getString("currentSubtitleTrack", "");

        audioTrackPrefs = this.getSharedPreferences("currentAudioTrack", MODE_PRIVATE);
        String currentAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");

        boolean noSubtitleTrack = true, noAudioTrack = true;

        RadioButton radioButton;
        if (vlcPlayer != null && VlcPlayer2.subtitleTracks != null && VlcPlayer2.subtitleTracks.length > 0) {
            for (int i = 0; i < VlcPlayer2.subtitleTracks.length; i++) {
                noSubtitleTrack = false;
                radioButton = new RadioButton(mContext);
                radioButton.setText(VlcPlayer2.subtitleTracks[i].name);
                // A RadioButton id of -1 equals View.NO_ID, which RadioGroup also reports as
                // "nothing checked". The track with id -1 therefore gets the placeholder 111111,
                // and the change listener maps it back to -1.
                if (VlcPlayer2.subtitleTracks[i].id == -1) {
                    radioButton.setId(111111);
                } else {
                    radioButton.setId(VlcPlayer2.subtitleTracks[i].id);
                }
                radioButton.setTextSize(18);
                radioButton.setTextColor(getResources().getColor(R.color.black));
                radioButton.setPadding(20, 10, 0, 0);
                radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                // Pre-checks the button whose track id matches the saved choice; the comparison is
                // on strings because the preference stores the id as text.
                if (currentSubtitleTrack != null && currentSubtitleTrack.equals(String.valueOf(VlcPlayer2.subtitleTracks[i].id))) {
                    radioButton.setChecked(true);
                }
                subtitleRadioGroup.addView(radioButton);
            }
        }

        if (vlcPlayer != null && VlcPlayer2.audioTracks != null && VlcPlayer2.audioTracks.length > 0) {
            for (int i = 0; i < VlcPlayer2.audioTracks.length; i++) {
                noAudioTrack = false;
                radioButton = new RadioButton(mContext);
                radioButton.setText(VlcPlayer2.audioTracks[i].name);
                // Same placeholder scheme as for subtitles, with the value 1111111 in the audio
                // group.
                if (VlcPlayer2.audioTracks[i].id == -1) {
                    radioButton.setId(1111111);
                } else {
                    radioButton.setId(VlcPlayer2.audioTracks[i].id);
                }
                radioButton.setTextColor(getResources().getColor(R.color.black));
                radioButton.setTextSize(18);
                radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                if (currentAudioTrack != null && currentAudioTrack.equals(String.valueOf(VlcPlayer2.audioTracks[i].id))) {
                    radioButton.setChecked(true);
                }
                audioRadioGroup.addView(radioButton);
            }
        }

        // The "no track" labels show only when the player reported no tracks of that kind; the
        // null checks cover a layout without these views.
        if (noSubtitleTrack) {
            if (noSubtitleTrackText != null)
                noSubtitleTrackText.setVisibility(View.VISIBLE);
        } else {
            if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.GONE);
            }
        }

        if (noAudioTrack) {
            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.GONE);
            }
        }

        // Fills both delay labels with the player's current delays before the user changes
        // anything; each call also saves the value.
        updateDelayText("audio");
        updateDelayText("subtitle");

        audioDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LibVLC delays are in microseconds, so 50000 moves audio 50 ms later and the
                // minus button moves it 50 ms earlier.
                adjustAudioDelay(50000);
            }
        });
        audioDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustAudioDelay(-50000);

            }
        });
        subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustSubtitleDelay(50000);

            }
        });
        subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustSubtitleDelay(-50000);

            }
        });

        // Saves the chosen id, or -1 for the placeholder, and switches the player's subtitle track
        // at once.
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

                // Dismisses after 500 ms, so the new checked state is visible briefly before the
                // popup closes.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        subtitlePopup.dismiss();
                    }
                }, 500);

            }
        });

        // Same as the subtitle listener but for audio, with the audio placeholder 1111111 mapped
        // back to -1.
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
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        subtitlePopup.dismiss();
                    }
                }, 500);

            }
        });

        // Tapping the popup's outer layout closes it, which also restores fullscreen through the
        // dismiss listener.
        subtitleAudioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subtitlePopup.dismiss();
            }
        });


        // Goes through the storage permission check; a chosen file arrives in onFileSelection.
        browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker();
            }
        });
        // Set background drawable
        subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
        subtitlePopup.showAtLocation(popupView, Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Shows one delay in milliseconds and saves the raw microsecond value. "audio" and "subtitle"
     * read getAudioDelay or getSpuDelay, divide by 1000 for the label, and store the undivided
     * value as a string in their own preferences file. Any other type sets both labels to "0 ms"
     * without touching the player. Example: an audio delay of 150000 µs gives the label "150 ms"
     * and stores "150000". The player and the popup's delay TextViews must already exist.
     */
    private void updateDelayText(String type) {
        if (type.equals("audio")) {
            // Long division truncates toward zero: -75000 shows "-75" and 1500 shows "1".
            String text = "" + (vlcPlayer.mediaPlayer.getAudioDelay() / 1000);


            audioDelayPrefs = this.getSharedPreferences("currentAudioTrackDelay", MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();

            text = text + " ms";

            audioDelayText.setText(text);
        } else if (type.equals("subtitle")) {
            String text = "";
            text += vlcPlayer.mediaPlayer.getSpuDelay() / 1000;

            subtitleDelayPrefs = this.getSharedPreferences("currentSubtitleTrackDelay", MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            text += " ms";
            subtitleDelayText.setText(text);
        } else {
            String text = "";
            text += "0 ms";
            subtitleDelayText.setText(text);
            audioDelayText.setText(text);
        }
    }

    /**
     * Starts the episode matched by openedStreamId, or the first one when none matches, and does
     * nothing for a null or empty list. The index becomes the player's position, the id and index
     * are saved, and the status line shows "id - title". play() receives the series base URL with
     * the episode's numeric id and stream type. The player flags are then reset and the controls
     * hidden.
     */
    private void playEpisode(List<Episode> episodes, int openedStreamId) {
        if (episodes != null && episodes.size() > 0) {
            int index = findEpisodeIndex(episodes, openedStreamId);
            String streamDisplayName = episodes.get(index).getTitle();
            String streamId = episodes.get(index).getId();
            int currentID = Integer.parseInt(episodes.get(index).getId());
            String streamType = episodes.get(index).getStreamType();
            vlcPlayer.setPosition(index);

            if (currentlyPlayingVideoEditor != null) {
                currentlyPlayingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(episodes.get(index).getId()));
                currentlyPlayingVideoEditor.apply();
            }

            if (positionEditor != null) {
                positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                positionEditor.apply();
            }

            currentVideoId = currentID;

            vlcPlayer.showStatus(streamId + " - " + streamDisplayName);
            vlcPlayer.play(streamUrl, currentID, streamType, focusPlayPause);


            // These flags are written after play() returns; this start path leaves seekPending
            // true, while the next/previous path sets it false.
            vlcPlayer.seekPending = true;
            vlcPlayer.durationKnown = false;
            vlcPlayer.retryCount = 0;
            vlcPlayer.restoring = false;

            hideControls();
        }
    }

    /**
     * Hides the controls after 7 seconds unless cancelControlsHide removes the callback first;
     * every caller in this class cancels before scheduling, so at most one timer is pending.
     */
    private void scheduleControlsHide() {
        controlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);
    }

    private void cancelControlsHide() {
        // A null token removes every callback and message on controlsHandler; this fits because
        // the handler is used only for the auto-hide.
        controlsHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Swaps the play/pause toggle to pause while media plays; showPlayButton does the reverse.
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
     * Moves the player's position back by one, wrapping from the first episode to the last.
     * Example: with 4 episodes, position 0 becomes 3. Only the index changes, and onClick starts
     * playback. With an empty list, position 0 becomes -1, which the range check in onClick
     * rejects.
     */
    private void selectPreviousEpisode() {
        int position = vlcPlayer.getPosition();
        if (position == 0) {
            vlcPlayer.setPosition(episodeList.size() - 1);
        } else {
            vlcPlayer.setPosition(position - 1);
        }

    }

    /**
     * Moves the position forward by one, wrapping from the last episode to the first. Example:
     * with 4 episodes, position 3 becomes 0 and position 1 becomes 2.
     */
    private void selectNextEpisode() {
        int position = vlcPlayer.getPosition();
        if (position == episodeList.size() - 1) {
            vlcPlayer.setPosition(0);
        } else {

            vlcPlayer.setPosition(position + 1);
        }
    }


    /**
     * Shifts audio by delta microseconds relative to the current delay, then refreshes and saves
     * the label; the popup's ±50000 buttons call it.
     */
    public void adjustAudioDelay(long delta) {
        long current = vlcPlayer.mediaPlayer.getAudioDelay();
        vlcPlayer.mediaPlayer.setAudioDelay(current + delta);
        updateDelayText("audio");
    }

    /**
     * On API 23 and later, checks READ_EXTERNAL_STORAGE at runtime. If the permission is missing,
     * it requests it with request code 1 and returns false, so openFilePicker has to be called
     * again once the user has granted it. Below API 23 the install-time grant is enough, so it
     * returns true.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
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
     * Enlarges a focused view by 7% over 150 ms and shrinks it back when focus leaves, so the
     * focused track stands out during remote navigation. X and Y scale with two separate animators
     * started together.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View view;

        public FocusScaleListener(View view) {
            this.view = view;
        }

        private void animateScaleX(float scale) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", scale);
            scaleX.setDuration(150);
            scaleX.start();
        }

        private void animateScaleY(float scale) {
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", scale);
            scaleY.setDuration(150);
            scaleY.start();
        }

        @Override
        @SuppressLint("ResourceType")
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Log.e("id is", "" + view.getTag());
                animateScaleX(1.07f);
                animateScaleY(1.07f);
            } else if (!hasFocus) {
                animateScaleX(1.0f);
                animateScaleY(1.0f);
            }
        }
    }

    /**
     * Replaces the video with a status message when there are no episodes; the controls are hidden
     * first so that only the message remains.
     */
    public void showNoChannel() {
        hideControls();
        videoSurface.setVisibility(View.GONE);

        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
    }


    /**
     * Same as adjustAudioDelay, but for the subtitle (SPU) delay in microseconds.
     */
    public void adjustSubtitleDelay(long delta) {
        long current = vlcPlayer.mediaPlayer.getSpuDelay();
        vlcPlayer.mediaPlayer.setSpuDelay(current + delta);
        updateDelayText("subtitle");

    }

    /**
     * The top box, the control row and the seek bar row are shown and hidden together. onClick
     * tests the control row, and back, centre and enter test the top box, so all three must stay
     * in step.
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
     * Opens a file chooser rooted at external storage only when the permission is already held;
     * the result comes back to this activity through the FileCallback methods.
     */
    public void openFilePicker() {
        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(activityContext)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .show(this);
        }
    }

    /**
     * Restores the playback screen after a resume. It enters fullscreen, stretches the surface to
     * match its parent, hides the settings panel, shows the controls with a fresh 7-second timer
     * and moves focus to the toggle that fits the current state.
     */
    public void restartPlayback() {

        vlcPlayer.enterFullscreen();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(params);

        settingsLayout.setVisibility(View.GONE);
        vlcPlayer.setFocusPlayPause(focusPlayPause);

        cancelControlsHide();
        showControls();
        scheduleControlsHide();

        // Focuses the button a centre press will most likely want next: pause while playing, play
        // otherwise.
        if (vlcPlayer.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }


    @Override
    public void onBackPressed() {

        // Leaving resets the saved playback time to 0 before the visibility check.
        if (activityContext != null) {
            seekTimePrefs = activityContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekTimeEditor = seekTimePrefs.edit();
            seekTimeEditor.putString("currentSeekTime", String.valueOf(0));
            seekTimeEditor.apply();
        }

        // Back first hides visible controls; only a press made while they are hidden leaves the
        // activity, with a fade.
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }


    }

    @Override
    public void onClick(View view) {

        // Every player button except the list button first checks the controls. When they are
        // hidden, the press only reveals them with a new 7-second timer, and the break inside the
        // if ends the case. When they are shown, the timer restarts and the button acts. On a
        // remote, the first press of any button therefore only brings up the controls.
        switch (view.getId()) {
            case R.id.exo_next:
                if (!(findViewById(R.id.controls).getVisibility() == View.VISIBLE)) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    break;
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                if (vlcPlayer.mediaPlayer != null) {
                    nextButton.requestFocus();
                    // Drops a switch still waiting from an earlier press, so only the last press
                    // in a 1.5-second burst starts playing.
                    switchHandler.removeCallbacksAndMessages(null);
                    pendingAdvance = true;
                    selectNextEpisode();
                    final int index = vlcPlayer.getPosition();
                    // selectNextEpisode yields 0 or position + 1 within range, so only the upper
                    // bound is checked; for an empty list, 0 <= -1 fails and nothing happens.
                    if (episodeList != null && index <= episodeList.size() - 1) {
                        String streamDisplayName = episodeList.get(index).getTitle();
                        String streamId = episodeList.get(index).getId();
                        videoNumber = Integer.parseInt(streamId);
                        openedStreamId = Integer.parseInt(streamId);
                        // The status updates at once while play waits 1500 ms. Example: three
                        // quick presses from position 1 show the episodes at positions 2, 3 and 4
                        // in turn, but only position 4 plays.
                        vlcPlayer.showStatus(streamId + " - " + streamDisplayName);
                        switchHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The index captured at press time picks the episode from the list
                                // when the delayed runnable runs.
                                vlcPlayer.play(streamUrl, Integer.parseInt(episodeList.get(index).getId()), episodeList.get(index).getStreamType(), focusPlayPause);
                                vlcPlayer.seekPending = false;
                                vlcPlayer.durationKnown = false;
                                vlcPlayer.retryCount = 0;
                                vlcPlayer.restoring = false;
                            }
                        }, 1500);

                        // Id and position are saved at press time, before the delayed play runs.
                        currentVideoId = Integer.parseInt(episodeList.get(index).getId());
                        if (currentlyPlayingVideoEditor != null) {
                            currentlyPlayingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(episodeList.get(index).getId()));
                            currentlyPlayingVideoEditor.apply();
                        }

                        if (positionEditor != null) {
                            positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                            positionEditor.apply();
                        }
                    }
                }
                break;

            case R.id.exo_prev:
                if (!(findViewById(R.id.controls).getVisibility() == View.VISIBLE)) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    break;
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                if (vlcPlayer.mediaPlayer != null) {
                    prevButton.requestFocus();
                    switchHandler.removeCallbacksAndMessages(null);
                    selectPreviousEpisode();
                    pendingAdvance = true;
                    final int index = vlcPlayer.getPosition();
                    // Here the index is also checked against 0, which catches the -1 that
                    // selectPreviousEpisode gives for an empty list.
                    if (episodeList != null && index >= 0 && index <= episodeList.size() - 1) {
                        String streamDisplayName = episodeList.get(index).getTitle();
                        String streamId = episodeList.get(index).getId();
                        videoNumber = Integer.parseInt(streamId);
                        openedStreamId = Integer.parseInt(streamId);
                        vlcPlayer.showStatus(streamId + " - " + streamDisplayName);
                        switchHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                vlcPlayer.play(streamUrl, Integer.parseInt(episodeList.get(index).getId()), episodeList.get(index).getStreamType(), focusPlayPause);
                                vlcPlayer.seekPending = false;
                                vlcPlayer.durationKnown = false;
                                vlcPlayer.retryCount = 0;
                                vlcPlayer.restoring = false;
                            }
                        }, 1500);
                        currentVideoId = Integer.parseInt(episodeList.get(index).getId());
                        if (currentlyPlayingVideoEditor != null) {
                            currentlyPlayingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(episodeList.get(index).getId()));
                            currentlyPlayingVideoEditor.apply();
                        }

                        if (positionEditor != null) {
                            positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                            positionEditor.apply();
                        }
                    }
                }
                break;

            case R.id.exo_play:
                if (!(findViewById(R.id.controls).getVisibility() == View.VISIBLE)) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    break;
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                // Resumes LibVLC and swaps to the pause button with focus on it, so the same
                // centre press toggles back.
                if (vlcPlayer.libVlc != null && playButton != null) {
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                }
                break;

            case R.id.exo_pause:
                if (!(findViewById(R.id.controls).getVisibility() == View.VISIBLE)) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    break;
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                if (vlcPlayer.libVlc != null && pauseButton != null) {
                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                break;

            case R.id.exo_rew:
                if (!(findViewById(R.id.controls).getVisibility() == View.VISIBLE)) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    break;
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                // Seeks only while playing. Each press subtracts 10 s from the pending offset and
                // shows it, so two presses show "-20s". One second after the last press the offset
                // is applied, clamped at 0: from 15 s, -20 s lands at 0.
                if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                    seekHandler.removeCallbacksAndMessages(null);
                    seekResetHandler.removeCallbacksAndMessages(null);
                    seekOffsetMs -= 10000;
                    if (seekOffsetMs > 0) {
                        // A positive offset needs an explicit "+", because negative numbers carry
                        // their own sign.
                        seekOverlayText.setText("+" + seekOffsetMs / 1000 + "s");
                    } else {
                        seekOverlayText.setText(seekOffsetMs / 1000 + "s");
                    }
                    seekOverlayLayout.setVisibility(View.VISIBLE);
                    seekHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.getTime() + seekOffsetMs > 0) {
                                vlcPlayer.mediaPlayer.setTime(vlcPlayer.mediaPlayer.getTime() + seekOffsetMs);
                            } else if (vlcPlayer.libVlc != null) {
                                vlcPlayer.mediaPlayer.setTime(0);
                            }
                            seekOffsetMs = 0;
                            seekResetHandler.removeCallbacksAndMessages(null);
                            // After applying the seek, keeps the overlay for 3 seconds, then hides
                            // it and zeroes the offset again.
                            seekResetHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    seekOffsetMs = 0;
                                    seekOverlayLayout.setVisibility(View.GONE);
                                }
                            }, SEEK_RESET_MS);
                        }
                    }, 1000);
                }
                break;

            case R.id.exo_ffwd:
                if (!(findViewById(R.id.controls).getVisibility() == View.VISIBLE)) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    break;
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                // Mirror of rewind that adds 10 s per press and applies the sum as the current
                // time plus the offset. Example: at 60 s, three quick presses show "+30s" and then
                // seek to 90 s.
                if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                    seekHandler.removeCallbacksAndMessages(null);
                    seekResetHandler.removeCallbacksAndMessages(null);
                    seekOffsetMs += 10000;
                    if (seekOffsetMs > 0) {
                        seekOverlayText.setText("+" + seekOffsetMs / 1000 + "s");
                    } else {
                        seekOverlayText.setText(seekOffsetMs / 1000 + "s");
                    }
                    seekOverlayLayout.setVisibility(View.VISIBLE);
                    seekHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (vlcPlayer.libVlc != null) {
                                long newTime = vlcPlayer.mediaPlayer.getTime() + seekOffsetMs;
                                vlcPlayer.mediaPlayer.setTime(newTime);
                            }
                            seekOffsetMs = 0;
                            seekResetHandler.removeCallbacksAndMessages(null);
                            seekResetHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    seekOffsetMs = 0;
                                    seekOverlayLayout.setVisibility(View.GONE);
                                }
                            }, SEEK_RESET_MS);
                        }
                    }, 1000);
                }
                break;


            // The audio and subtitle buttons open the same combined popup.
            case R.id.vlc_exo_audio:
            case R.id.exo_subtitle:
                if (!(findViewById(R.id.controls).getVisibility() == View.VISIBLE)) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    break;
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                showSubtitleAudioPopup(activityContext);
                break;

            // Toggles the app bar without touching the controls or their timer.
            case R.id.btn_list:
                if (appBarLayout != null) {
                    toggleView(appBarLayout);
                    appBarLayout.requestFocusFromTouch();
                }
                break;

            case R.id.btn_aspect_ratio:
                if (!(findViewById(R.id.controls).getVisibility() == View.VISIBLE)) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    break;
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                // The aspect ratio cycles only while media is playing.
                if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying())
                    vlcPlayer.cycleAspectRatio();
                break;

        }
    }

    /**
     * Flips between VISIBLE and GONE; an INVISIBLE view is left as it is.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) {
            // Show the view
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            // Hide the view
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The platform accepts window features only before content is set, so this must run before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);


        // activityContext is the activity itself, so loginPrefs and loginPrefsFromContext open the
        // same "loginPrefs" file.
        activityContext = this;
        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        loginPrefsFromContext = activityContext.getSharedPreferences("loginPrefs", MODE_PRIVATE);
        allowedFormatPrefs = activityContext.getSharedPreferences("allowedFormat", MODE_PRIVATE);
        currentlyPlayingPrefs = getSharedPreferences("currentlyPlayingVideo", MODE_PRIVATE);
        currentlyPlayingVideoEditor = currentlyPlayingPrefs.edit();

        positionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
        positionEditor = positionPrefs.edit();

        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");

        // Both extras default to 0 when absent; findEpisodeIndex then falls back to the first
        // episode unless an episode has id 0.
        openedStreamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        videoNumber = getIntent().getIntExtra("VIDEO_NUM", 0);
        getIntent().getStringExtra("STREAM_TYPE");
        getIntent().getStringExtra("VIDEO_TITLE");
        // onResume shows the no-channel message when this list is null or empty.
        episodeList = DataManager.getInstance().getEpisodeList();
        // The episode id and stream type are not part of this base; they go separately to play().
        seriesBaseUrl = "http://" + serverUrl + ":" + serverPort + "/series/" + username + "/" + password + "/";
        streamUrl = UrlUtils.formatUrl(seriesBaseUrl);

        dbHelper = new StreamDatabase(this);

        streamHelper = new StreamRepository(activityContext);

        progressBar = findViewById(R.id.progressBar);
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        recyclerView = findViewById(R.id.my_recycler_view);
        loaderProgressBar = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBarLayout = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        skyLayout = findViewById(R.id.rl_nst_player_sky_layout);
        seekBar = findViewById(R.id.vlcSeekbar);
        videoSurface = findViewById(R.id.sfView);

        // Handlers created here bind to the main thread's looper, so every posted runnable touches
        // views on the UI thread.
        switchHandler = new Handler();
        controlsHandler = new Handler();
        seekResetHandler = new Handler();
        seekHandler = new Handler();

        statusLayout = findViewById(R.id.app_video_status);
        statusText = findViewById(R.id.app_video_status_text);
        subtitleSurface = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);
        seekOverlayLayout = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);
        surfaceHolder = videoSurface.getHolder();
        // The player receives the surfaces, the status TextView and the seek bar and drives them
        // itself.
        vlcPlayer = new VlcPlayer2(this, videoSurface, surfaceHolder, displayText, seekBar, subtitleSurface);
        toolbar.inflateMenu(R.menu.menu_search_only);
        appBarLayout.requestFocusFromTouch();

        timeFormatPrefs = activityContext.getSharedPreferences("timeFormat", MODE_PRIVATE);
        String timeFormatValue = timeFormatPrefs.getString("timeFormat", "");
        // The pattern comes from the timeFormat preference.
        timeFormat = new SimpleDateFormat(timeFormatValue);

        nextButton = findViewById(R.id.exo_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        prevButton = findViewById(R.id.exo_prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        playButton = findViewById(R.id.exo_play);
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
        forwardButton = findViewById(R.id.exo_ffwd);
        if (forwardButton != null) {
            forwardButton.setOnClickListener(this);
        }
        rewindButton = findViewById(R.id.exo_rew);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(this);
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
        seriesItems = new ArrayList<>();
        seasonItems = new ArrayList<>();
        episodeItems = new ArrayList<>();
        liveItems = new ArrayList<>();
        vodItems = new ArrayList<>();
        recentItems = new ArrayList<>();
        favouriteItems = new ArrayList<>();
        searchItems = new ArrayList<>();

        // Each session starts with the saved playback time set to 0.
        seekTimePrefs = activityContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
        seekTimeEditor = seekTimePrefs.edit();
        seekTimeEditor.putString("currentSeekTime", String.valueOf(0));
        seekTimeEditor.apply();


    }

    @Override
    protected void onDestroy() {
        // Releases the player if it still exists after super has run.
        super.onDestroy();
        if (vlcPlayer != null) {
            vlcPlayer.releasePlayer();
        }
    }

    /**
     * Channel up and down switch episodes on key down. The controls are shown first so that the
     * performClick passes the hidden-controls check in onClick and really switches. Handled keys
     * return true to consume the event; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_prev).performClick();
                break;
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_next).performClick();
                break;

            default:
                result = super.onKeyDown(keyCode, event);
                return result;
        }
        return true;

    }

    /**
     * Most remote keys act on release. isFirstDown is true only when the event is not an
     * auto-repeat, which keeps held keys from toggling over and over.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;

        boolean isFirstDown = event.getRepeatCount() == 0;

        switch (keyCode) {

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // Media keys do nothing until LibVLC exists.
                if (vlcPlayer.libVlc == null) {
                    break;
                }
                // Toggle: the first event while paused plays; any other case, including a repeated
                // event, pauses.
                if (isFirstDown && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();

                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    vlcPlayer.mediaPlayer.pause();

                    showPlayButton();
                    playButton.requestFocus();
                }
                break;

            // Stop only pauses, and only on a first event while playing.
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (isFirstDown) {
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        cancelControlsHide();
                        showControls();
                        scheduleControlsHide();
                        vlcPlayer.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                // The rewind and forward keys reuse the button handlers, including the accumulated
                // 10-second steps and the 1-second debounce.
                findViewById(R.id.exo_rew).performClick();
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_ffwd).performClick();
                break;


            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (isFirstDown) {
                    if (vlcPlayer.libVlc != null && !vlcPlayer.mediaPlayer.isPlaying()) {
                        cancelControlsHide();
                        showControls();
                        scheduleControlsHide();
                        vlcPlayer.mediaPlayer.play();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (isFirstDown) {
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        cancelControlsHide();
                        showControls();
                        scheduleControlsHide();
                        vlcPlayer.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                }
                break;

            // Left and right only restart the hide timer, so focus can move across the controls
            // without them vanishing.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelControlsHide();
                scheduleControlsHide();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelControlsHide();
                scheduleControlsHide();
                break;
            // Up and down step episodes the same way as the channel keys, showing the controls
            // first so the click takes effect.
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_next).performClick();
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_prev).performClick();
                break;
            // Centre and Enter toggle: they hide the controls if shown, or else show them and
            // focus pause or play depending on the state.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                break;
            case KeyEvent.KEYCODE_ENTER:
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                break;

            default:
                // Unhandled keys go to the superclass, and its result is returned.
                result = super.onKeyUp(keyCode, event);
                break;
        }

        return result;
    }

    /**
     * Returns false for every item, so no drawer item is shown as selected and nothing happens.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Each resume re-enters fullscreen and starts the episode for openedStreamId from the
        // beginning, so returning after onStop replays the last chosen episode; with no episodes
        // it shows a message instead.
        super.onResume();
        if (vlcPlayer != null) {
            vlcPlayer.enterFullscreen();
            if (episodeList == null || episodeList.size() == 0) {
                showNoChannel();
            } else {

                playEpisode(episodeList, openedStreamId);
                restartPlayback();
            }
        }
    }

    @Override
    protected void onStop() {
        // Cancels a pending delayed switch so it cannot call play after the player is released.
        switchHandler.removeCallbacksAndMessages(null);
        if (vlcPlayer != null && vlcPlayer.libVlc != null) {
            // Saves the current playback time in milliseconds as a string under currentSeekTime,
            // then releases the player.
            long currentSeekTimeInMillisecond = vlcPlayer.mediaPlayer.getTime();
            seekTimePrefs = activityContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekTimeEditor = seekTimePrefs.edit();
            seekTimeEditor.putString("currentSeekTime", String.valueOf(currentSeekTimeInMillisecond));
            seekTimeEditor.apply();
            vlcPlayer.releasePlayer();
        }
        super.onStop();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing after super discards the state super just saved, so nothing is restored when
        // the activity is recreated.
        outState.clear();

    }

    /**
     * The surface callbacks do no work here; the holder goes to VlcPlayer2 in onCreate.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

}
