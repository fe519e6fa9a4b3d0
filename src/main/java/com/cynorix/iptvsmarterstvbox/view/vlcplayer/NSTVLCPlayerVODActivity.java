/*
 * Plays movie streams full-screen through a VlcPlayer2 wrapper. The stream base URL is built from
 * the login preferences, and the movie list comes from StreamDatabase, filtered into a playlist.
 * onCreate binds the views, handlers and click listeners and loads the playlist. onResume starts
 * the entry whose number matches videoNumber, and onStop saves the playback time and releases the
 * player. On-screen buttons go through onClick, and most remote keys forward to those same buttons
 * with performClick. A popup chooses audio and subtitle tracks and shifts their delays, and the
 * choices are kept in SharedPreferences. Four Handlers keep the delayed work apart: track
 * switching, control hiding, seek accumulation and seek overlay reset.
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
import com.cynorix.iptvsmarterstvbox.model.Category;
import com.cynorix.iptvsmarterstvbox.model.LiveStream;
import com.cynorix.iptvsmarterstvbox.model.database.StreamDatabase;
import com.cynorix.iptvsmarterstvbox.model.database.StreamRepository;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.UrlUtils;
import com.cynorix.iptvsmarterstvbox.view.player.VlcPlayer2;
import com.titanium.tv.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NSTVLCPlayerVODActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {
    /**
     * Holds the "timeFormat" preferences, read in onCreate to build timeFormatter; being static,
     * the reference is shared by every instance of this activity.
     */
    private static SharedPreferences timeFormatPrefs;

    /**
     * Most playback calls first check that vlcPlayer.libVlc is non-null and treat null as "no
     * player ready"; mediaPlayer is then used directly.
     */
    VlcPlayer2 vlcPlayer;
    SurfaceHolder surfaceHolder;
    SurfaceView videoSurface;
    SurfaceView subtitlesSurface;
    LinearLayout videoStatusLayout;
    TextView videoStatusText;
    TextView displayText;
    SeekBar vlcSeekBar;
    ProgressBar progressBar;
    StreamDatabase dbHelper;
    RecyclerView recyclerView;
    ProgressBar loaderProgressBar;

    Toolbar toolbar;

    TextView noStreamText;
    TextView noRecordText;


    AppBarLayout appBarLayout;

    RelativeLayout settingsLayout;
    RelativeLayout skyLayout;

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
    public View playButton;
    public View pauseButton;
    public View nextButton;
    public View prevButton;
    public View rewindButton;
    public View fastForwardButton;
    public View listButton;
    public View aspectRatioButton;
    public View subtitleButton;
    public View audioButton;
    public LinearLayout seekTimeLayout;
    public RelativeLayout middleLayout;
    public Context appContext;
    /**
     * Base movie URL after UrlUtils.formatUrl; every vlcPlayer.play call passes it together with a
     * stream id and a file extension.
     */
    public String streamUrl;
    /**
     * Raw result of the database query for category "0" and type "movie", before any lock
     * filtering.
     */
    public ArrayList<LiveStream> movieList;
    /**
     * Stream id of the entry most recently chosen by playVideoAt or by the next/previous buttons.
     */
    public int currentVideoId;
    public boolean autoPlayEnabled = true;
    public long overlayDelayMs = 2500;
    public boolean loopPlaylist = true;
    public boolean focusPlayPause = true;
    /**
     * Set to true by the next and previous buttons when a title switch starts.
     */
    public boolean trackChanging = false;
    public boolean seekInProgress = true;
    boolean subtitlesVisible = false;
    /**
     * Delays the actual play call after next/previous so rapid presses only start the last chosen
     * title; onStop clears it.
     */
    Handler trackSwitchHandler;
    /**
     * Runs the 7-second auto-hide of the controls; cancelControlsHide empties it so that at most
     * one hide is queued.
     */
    Handler controlsHideHandler;
    /**
     * Hides the seek overlay 3 seconds after an accumulated seek has been applied.
     */
    Handler seekResetHandler;
    /**
     * Applies the accumulated seekOffset 1 second after the last rewind or fast-forward press.
     */
    Handler seekHandler;
    private SharedPreferences loginPrefs;
    private SharedPreferences allowedFormatPrefs;
    private SimpleDateFormat timeFormatter;
    private SharedPreferences loginPrefsAlt;
    private SharedPreferences currentVideoPrefs;
    /**
     * Created once in onCreate and reused; playVideoAt and the next/previous handlers write the
     * current stream id through it.
     */
    private SharedPreferences.Editor currentVideoEditor;
    private SharedPreferences currentVideoPositionPrefs;
    /**
     * Companion editor that stores the playlist index of the current title as a string.
     */
    private SharedPreferences.Editor currentVideoPositionEditor;
    private PopupWindow subtitlePopup;
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences.Editor audioDelayEditor;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences.Editor subtitleDelayEditor;
    private SharedPreferences seekTimePrefs;
    private SharedPreferences.Editor seekTimeEditor;
    private StreamRepository streamRepository;
    /**
     * Milliseconds added up by rewind (minus 10000) and fast-forward (plus 10000) presses; it is
     * reset to 0 once the seek runs.
     */
    private int seekOffset = 0;
    /**
     * The "num" value of the entry to play. It starts from the VIDEO_NUM extra and is updated by
     * next/previous, so a later onResume replays the last chosen title.
     */
    private int videoNumber = 0;
    /**
     * Category ids whose movies are dropped when the database reports locks; the list starts
     * empty.
     */
    private ArrayList<String> filterIds = new ArrayList<>();
    private String baseUrl = "";
    private ArrayList<Category> channelList;
    private ArrayList<Category> recordList;
    private ArrayList<Category> favoriteChannels;
    /**
     * filterExcluded appends into this list and returns it, so its contents build up across calls
     * rather than starting fresh.
     */
    private ArrayList<LiveStream> filteredItems;
    private ArrayList<LiveStream> searchResults;
    /**
     * The list that onResume and the next/previous buttons play from; vlcPlayer.getPosition and
     * setPosition hold an index into it.
     */
    private ArrayList<LiveStream> playlist;

    private ArrayList<LiveStream> recentItems;
    private ArrayList<LiveStream> favoriteItems;
    private ArrayList<LiveStream> pendingItems;

    /**
     * Appends every item of source whose category id matches none of excludeIds, keeping source
     * order. Example: with excludeIds ["5"] and items in categories 3, 5, 7, the items from 3 and
     * 7 are added. An empty excludeIds keeps every item. An item with a null category id throws
     * NullPointerException at the equals call once excludeIds has any entry.
     */
    private ArrayList<LiveStream> filterExcluded(ArrayList<LiveStream> source, ArrayList<String> excludeIds) {
        for (LiveStream item : source) {
            boolean hasExcluded = false;
            for (String id : excludeIds) {
                // The loop keeps scanning after a match; the flag only ever goes from false to
                // true, so the result is the same.
                if (item.getCategoryId().equals(id)) {
                    hasExcluded = true;
                }
            }
            if (!hasExcluded) {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }

    /**
     * Builds and shows the track popup only when a player exists and is playing; otherwise the
     * call does nothing. The delay buttons and labels are looked up here, so updateDelayLabel,
     * adjustAudioDelay and adjustSubtitleDelay depend on these views and need the popup to have
     * been built at least once. Each call creates a fresh PopupWindow and reassigns those fields.
     */
    @SuppressLint("ResourceType")
    private void showTrackPopup(Context context) {
        if (!(vlcPlayer == null || vlcPlayer.libVlc == null) && vlcPlayer.mediaPlayer.isPlaying()) {
            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.subtitle_radio_group);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            assert inflater != null;
            View popupView = inflater.inflate(R.layout.subtitle_layout, radioGroup);
            subtitlePopup = new PopupWindow(context);
            subtitlePopup.setContentView(popupView);
            subtitlePopup.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
            subtitlePopup.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
            subtitlePopup.setFocusable(true);
            // Closing the popup, by any route, puts the player back into fullscreen.
            subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (vlcPlayer != null) {
                        vlcPlayer.enterFullscreen();
                    }
                }
            });
            RelativeLayout subtitleLayout = (RelativeLayout) popupView.findViewById(R.id.rl_subtitle_layout);
            RadioGroup subGroup = (RadioGroup) popupView.findViewById(R.id.subtitle_radio_group);
            RadioGroup audioGroup = (RadioGroup) popupView.findViewById(R.id.audio_radio_group);
            noAudioTrackText = (TextView) popupView.findViewById(R.id.tv_no_audio_track);
            noSubtitleTrackText = (TextView) popupView.findViewById(R.id.tv_no_subtitle_track);
            audioDelayPlusButton = popupView.findViewById(R.id.audio_delay_plus);
            audioDelayText = (TextView) popupView.findViewById(R.id.audio_delay_ms);
            audioDelayMinusButton = popupView.findViewById(R.id.audio_delay_minus);
            subtitleDelayPlusButton = popupView.findViewById(R.id.subtitle_delay_plus);
            subtitleDelayText = (TextView) popupView.findViewById(R.id.subtitle_delay_ms);
            subtitleDelayMinusButton = popupView.findViewById(R.id.subtitle_delay_minus);
            browseSubtitleButton = (Button) popupView.findViewById(R.id.bt_browse_subtitle);
            // The saved selection is the track id stored as a string; it decides which radio
            // button starts checked.
            subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", MODE_PRIVATE);
            String currentSubtitle = subtitleTrackPrefs.getString("currentSubtitleTrack", "");
            audioTrackPrefs = getSharedPreferences("currentAudioTrack", MODE_PRIVATE);
            String currentAudio = audioTrackPrefs.getString("currentAudioTrack", "");
            boolean hasSubtitles = false;
            boolean hasAudio = false;
            int i;
            // Each subtitle track becomes a RadioButton whose view id is the track id, so the
            // checked-change listener gets the track id back directly.
            if (!(vlcPlayer == null || vlcPlayer.subtitleTracks == null || vlcPlayer.subtitleTracks.length <= 0)) {
                for (i = 0;  i < vlcPlayer.subtitleTracks.length; i++) {
                    hasSubtitles = true;
                    RadioButton subBtn = new RadioButton(context);
                    subBtn.setText(vlcPlayer.subtitleTracks[i].name);
                    // A track id of -1 gets a fixed placeholder view id instead
                    if (vlcPlayer.subtitleTracks[i].id == -1) {
                        subBtn.setId(111111);
                    } else {
                        subBtn.setId(vlcPlayer.subtitleTracks[i].id);
                    }
                    subBtn.setTextSize(18.0f);
                    subBtn.setTextColor(getResources().getColor(R.color.black));
                    subBtn.setPadding(20, 10, 0, 0);
                    // Grows the button slightly while it has focus, so D-pad navigation shows
                    // which track is highlighted.
                    subBtn.setOnFocusChangeListener(new FocusScaleListener(subBtn));
                    // A button is checked when the saved string equals its track id; for example,
                    // a saved "2" checks the track with id 2. A saved "-1" matches a track whose
                    // id is -1, which is the track carrying the placeholder view id.
                    if (!(currentSubtitle == null || !currentSubtitle.equals(String.valueOf(vlcPlayer.subtitleTracks[i].id)))) {
                        subBtn.setChecked(true);
                    }
                    subGroup.addView(subBtn);
                }
            }
            if (!(vlcPlayer == null || vlcPlayer.audioTracks == null || vlcPlayer.audioTracks.length <= 0)) {
                for (i = 0; i < vlcPlayer.audioTracks.length; i++) {
                    hasAudio = true;
                    RadioButton audioBtn = new RadioButton(context);
                    audioBtn.setText(vlcPlayer.audioTracks[i].name);
                    // The audio placeholder id differs from the subtitle one, and each group's
                    // listener maps only its own placeholder back to -1.
                    if (vlcPlayer.audioTracks[i].id == -1) {
                        audioBtn.setId(1111111);
                    } else {
                        audioBtn.setId(vlcPlayer.audioTracks[i].id);
                    }
                    audioBtn.setTextColor(getResources().getColor(R.color.black));
                    audioBtn.setTextSize(18.0f);
                    audioBtn.setOnFocusChangeListener(new FocusScaleListener(audioBtn));
                    if (!(currentAudio == null || !currentAudio.equals(String.valueOf(vlcPlayer.audioTracks[i].id)))) {
                        audioBtn.setChecked(true);
                    }
                    audioGroup.addView(audioBtn);
                }
            }
            // Shows the "no track" label for an empty list and hides it when there are tracks; a
            // missing label view is skipped.
            if (!hasSubtitles) {
                if (noSubtitleTrackText != null) {
                    noSubtitleTrackText.setVisibility(View.VISIBLE);
                }
            } else if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.GONE);
            }
            if (!hasAudio) {
                if (noAudioTrackText != null) {
                    noAudioTrackText.setVisibility(View.VISIBLE);
                }
            } else if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.GONE);
            }
            // Fills both delay labels from the player's current delays before any button press;
            // this also writes those delays to preferences.
            updateDelayLabel("audio");
            updateDelayLabel("subtitle");
            // Each press shifts the delay by 50000 in the player's units. The label divides by
            // 1000 and shows ms, so one press moves it by 50; two plus presses from 0 show "100
            // ms".
            audioDelayPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adjustAudioDelay(50000);
                }
            });
            audioDelayMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adjustAudioDelay(-50000);
                }
            });
            subtitleDelayPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adjustSubtitleDelay(50000);
                }
            });
            subtitleDelayMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adjustSubtitleDelay(-50000);
                }
            });
            // Saves the choice first and then applies it to the player. The popup closes 500 ms
            // later, so the new check mark stays visible for that time.
            subGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    subtitleTrackEditor = subtitleTrackPrefs.edit();
                    // The placeholder view id stands for track id -1, so -1 is what is stored and
                    // passed to the player.
                    if (checkedId == 111111) {
                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                        vlcPlayer.setSubtitleTrack(-1);
                    } else {
                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                        vlcPlayer.setSubtitleTrack(checkedId);
                    }
                    subtitleTrackEditor.apply();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            subtitlePopup.dismiss();
                        }
                    }, 500);
                }
            });
            // Works the same way as the subtitle listener, using the audio preference key and the
            // audio placeholder id.
            audioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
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
                            subtitlePopup.dismiss();
                        }
                    }, 500);
                }
            });
            // Tapping the popup's outer layout closes it, and the dismiss listener then restores
            // fullscreen.
            subtitleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    subtitlePopup.dismiss();
                }
            });
            browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFileBrowser();
                }
            });
            subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
            // The popup was sized to MATCH_PARENT above, so it covers the screen; it is anchored
            // horizontally centred.
            subtitlePopup.showAtLocation(popupView, Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * Reads the player's current delay, stores the raw value as a string and shows it divided by
     * 1000 with " ms". Example: an audio delay of 150000 is stored as "150000" and shown as "150
     * ms"; -25000 shows "-25 ms" by integer division. Any other type string resets both labels to
     * "0 ms" without touching the player. It needs the popup's label views to exist.
     */
    private void updateDelayLabel(String type) {
        if (type.equals("audio")) {
            String delay = "" + vlcPlayer.mediaPlayer.getAudioDelay() / 1000;
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            audioDelayText.setText(delay + " ms");
        } else if (type.equals("subtitle")) {
            String delay = "" + vlcPlayer.mediaPlayer.getSpuDelay() / 1000;
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            subtitleDelayText.setText(delay + " ms");
        } else {
            String delay = "0 ms";
            subtitleDelayText.setText(delay);
            audioDelayText.setText(delay);
        }
    }

    /**
     * Plays the entry whose num equals videoNumber, falling back to index 0 when none matches.
     * Example: with nums 4, 7, 9 and videoNumber 7, index 1 plays. It records that index in
     * vlcPlayer so next/previous step from it, and persists the stream id and index. It starts
     * playback, then sets seekPending to true, unlike the next/previous path, which sets it to
     * false.
     */
    private void playVideoAt(ArrayList<LiveStream> videoList, int videoNumber) {
        // A null or empty list does nothing; onResume handles that case separately with
        // showNoChannelFound.
        if (videoList != null && videoList.size() > 0) {
            int videoPosition = findIndexByNum(videoList, videoNumber);
            String videoName = videoList.get(videoPosition).getName();
            String videoNum = videoList.get(videoPosition).getNum();
            // The stream id is stored as text; a value that is not numeric makes parseInt throw
            // NumberFormatException.
            int streamId = Integer.parseInt(videoList.get(videoPosition).getStreamId());
            String videoFormat = videoList.get(videoPosition).getExtension();
            vlcPlayer.setPosition(videoPosition);
            if (currentVideoEditor != null) {
                currentVideoEditor.putString("currentlyPlayingVideo", String.valueOf(videoList.get(videoPosition).getStreamId()));
                currentVideoEditor.apply();
            }
            if (currentVideoPositionEditor != null) {
                currentVideoPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(videoPosition));
                currentVideoPositionEditor.apply();
            }
            currentVideoId = streamId;
            vlcPlayer.showStatus(videoNum + " - " + videoName);
            vlcPlayer.play(streamUrl, streamId, videoFormat, focusPlayPause);
            vlcPlayer.seekPending = true;
            vlcPlayer.durationKnown = false;
            vlcPlayer.retryCount = 0;
            vlcPlayer.restoring = false;
            // Controls are hidden here, but onResume calls startPlayback straight after this, and
            // that shows them again with a fresh timer.
            hideControls();
        }
    }

    /**
     * Queues a hide 7 seconds out. Callers cancel first; otherwise an older queued hide could
     * close the controls before 7 seconds had passed since the latest action.
     */
    private void scheduleControlsHide() {
        controlsHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);
    }

    /**
     * A null token removes every pending callback and message on this handler, not just one
     * runnable.
     */
    private void cancelControlsHide() {
        controlsHideHandler.removeCallbacksAndMessages(null);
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
     * Only moves vlcPlayer's index back by one, wrapping from the first entry to the last; it does
     * not start playback. Example: with 5 entries, index 0 becomes 4.
     */
    private void playPrevious() {
        int position = vlcPlayer.getPosition();
        if (position == 0) {
            vlcPlayer.setPosition(playlist.size() - 1);
        } else {
            vlcPlayer.setPosition(position - 1);
        }
    }

    /**
     * Only moves the index forward by one, wrapping from the last entry to the first. Example:
     * with 5 entries, index 4 becomes 0; the caller starts playback later.
     */
    private void playNext() {
        int position = vlcPlayer.getPosition();
        if (position == playlist.size() - 1) {
            vlcPlayer.setPosition(0);
        } else {
            vlcPlayer.setPosition(position + 1);
        }
    }

    /**
     * Linear search comparing each entry's num, parsed as an int, against num. It returns the
     * first matching index, or 0 when nothing matches or the list is empty. A non-numeric num
     * throws NumberFormatException.
     */
    public int findIndexByNum(ArrayList<LiveStream> videoList, int num) {
        int i = 0;
        while (i < videoList.size()) {
            if (Integer.parseInt(videoList.get(i).getNum()) == num) {
                return i;
            }
            i++;
        }
        return 0;
    }

    /**
     * The shift is relative to the current delay, so repeated presses add up; the label and the
     * stored preference are refreshed afterwards.
     */
    public void adjustAudioDelay(long delay) {
        vlcPlayer.mediaPlayer.setAudioDelay(vlcPlayer.mediaPlayer.getAudioDelay() + delay);
        updateDelayLabel("audio");
    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {
    }

    /**
     * Below Android M, the permission granted at install is enough. From M on, a missing grant
     * triggers a runtime request with request code 1 and returns false, so openFileBrowser does
     * nothing on that call.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.v("TAG", "Permission is granted");
            return true;
        } else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.v("TAG", "Permission is granted");
            return true;
        } else {
            Log.v("TAG", "Permission is revoked");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            return false;
        }
    }

    /**
     * Shown when the playlist is null or empty. It hides the video surface and controls and puts
     * the "no channel found" text in the status area.
     */
    public void showNoChannelFound() {
        hideControls();
        videoSurface.setVisibility(View.GONE);
        videoStatusLayout.setVisibility(View.VISIBLE);
        videoStatusText.setText(getResources().getString(R.string.no_channel_found));
    }

    /**
     * Shifts the subtitle (SPU) delay relative to its current value, then refreshes the subtitle
     * label and its stored preference.
     */
    public void adjustSubtitleDelay(long delay) {
        vlcPlayer.mediaPlayer.setSpuDelay(vlcPlayer.mediaPlayer.getSpuDelay() + delay);
        updateDelayLabel("subtitle");
    }

    /**
     * Loads movies and picks the playlist. With no locks reported, or a null query result, the raw
     * list is used; a null list makes onResume show the no-channel message. Otherwise the playlist
     * comes from filterExcluded. With filterIds empty, every movie passes that filter.
     */
    public void loadMovieList() {
        int count = dbHelper.getLockCount();
        movieList = dbHelper.getStreamsByCategory("0", "movie");
        if (count <= 0 || movieList == null) {
            playlist = movieList;
            return;
        }
        if (filterIds != null) {
            searchResults = filterExcluded(movieList, filterIds);
        }
        // If filterIds were null, searchResults would stay the list it held before, initially the
        // empty one from onCreate.
        playlist = searchResults;
    }

    /**
     * The top box's visibility is what onBackPressed and the center/enter key test to decide
     * whether the controls are showing.
     */
    public void showControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the same three views that showControls reveals.
     */
    public void hideControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * Opens the file chooser at the root of external storage, but only when the read permission is
     * already granted; selection results arrive in onFileSelection.
     */
    public void openFileBrowser() {
        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(appContext).initialPath(Environment.getExternalStorageDirectory().getAbsolutePath()).tag("optional-identifier").show(this);
        }
    }

    /**
     * Forces fullscreen and stretches the video surface to fill its parent. It also hides the
     * settings panel, shows the controls with a fresh 7-second timer, and focuses pause if media
     * is playing or play otherwise, so the center key acts on the matching button. Play and pause
     * button visibility is not switched here.
     */
    public void startPlayback() {
        vlcPlayer.enterFullscreen();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        FrameLayout.LayoutParams videoviewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(videoviewParams);
        settingsLayout.setVisibility(View.GONE);
        vlcPlayer.setFocusPlayPause(focusPlayPause);
        cancelControlsHide();
        showControls();
        scheduleControlsHide();
        if (vlcPlayer.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }

    /**
     * The saved seek time is reset to "0" on every back press, including one that only hides the
     * controls. When controls are showing, the first press hides them and the next press leaves
     * the activity.
     */
    @Override
    public void onBackPressed() {
        if (appContext != null) {
            seekTimePrefs = appContext.getSharedPreferences("currentSeekTime", MODE_PRIVATE);
            seekTimeEditor = seekTimePrefs.edit();
            seekTimeEditor.putString("currentSeekTime", "0");
            seekTimeEditor.apply();
        }
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
            return;
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
    }

    /**
     * Most buttons follow one pattern. While the controls are hidden, a press only reveals them
     * and restarts the hide timer. While they are visible, the press restarts the timer and then
     * does its action.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        vlcPlayer.cycleAspectRatio();
                        return;
                    }
                    return;
                }
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                return;
            // Shows or hides the app bar with the list toolbar and gives it focus; no action
            // happens when the bar is absent.
            case R.id.btn_list:
                if (appBarLayout != null) {
                    toggleView(appBarLayout);
                    appBarLayout.requestFocusFromTouch();
                    return;
                }
                return;
            case R.id.exo_ffwd:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        // Repeated presses add up; the seek runs once they pause for a second
                        seekHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);
                        // Three quick presses give 30000, shown as "+30s"; the seek runs 1 second
                        // after the last press.
                        seekOffset += 10000;
                        // Negative values already carry their own minus sign, so only positive
                        // values get a "+".
                        if (seekOffset > 0) {
                            seekOverlayText.setText("+" + (seekOffset / 1000) + "s");
                        } else {
                            seekOverlayText.setText((seekOffset / 1000) + "s");
                        }
                        seekOverlayLayout.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (vlcPlayer.libVlc != null) {
                                    // The forward seek is applied relative to the current time at
                                    // the moment it runs, with no clamp against the duration.
                                    vlcPlayer.mediaPlayer.setTime(vlcPlayer.mediaPlayer.getTime() + seekOffset);
                                }
                                // The offset is cleared as soon as the seek is applied; the
                                // overlay stays for 3 more seconds, and the reset runnable clears
                                // the offset again.
                                seekOffset = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOffset = 0;
                                        seekOverlayLayout.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                        return;
                    }
                    return;
                }
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                return;
            // playNext moves the index straight away and shows the new title, but the stream only
            // starts 1.5 seconds later, and each press cancels the pending start. Example: from
            // index 2 of 5, three quick presses go 2, 3, 4, 0, and only the title at index 0
            // plays.
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        nextButton.requestFocus();
                        trackSwitchHandler.removeCallbacksAndMessages(null);
                        trackChanging = true;
                        playNext();
                        int position = vlcPlayer.getPosition();
                        String videoName;
                        String videoNum;
                        // Guards the index against the playlist size; the runnable below captures
                        // this position, so later presses do not change which title it plays.
                        if (playlist != null && position <= playlist.size() - 1) {
                            videoName = playlist.get(position).getName();
                            videoNum = playlist.get(position).getNum();
                            // Recording the num lets onResume replay this title after the activity
                            // stops and returns.
                            videoNumber = Integer.parseInt(videoNum);
                            vlcPlayer.showStatus(videoNum + " - " + videoName);
                            trackSwitchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    vlcPlayer.play(streamUrl, Integer.parseInt(playlist.get(position).getStreamId()), playlist.get(position).getExtension(), focusPlayPause);
                                    vlcPlayer.seekPending = false;
                                    vlcPlayer.durationKnown = false;
                                    vlcPlayer.retryCount = 0;
                                    vlcPlayer.restoring = false;
                                }
                            }, 1500);
                            // The id and preferences are updated at once, about 1.5 seconds before
                            // the delayed play runs.
                            currentVideoId = Integer.parseInt(playlist.get(position).getStreamId());
                            if (currentVideoEditor != null) {
                                currentVideoEditor.putString("currentlyPlayingVideo", String.valueOf(playlist.get(position).getStreamId()));
                                currentVideoEditor.apply();
                            }
                            if (currentVideoPositionEditor != null) {
                                currentVideoPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(position));
                                currentVideoPositionEditor.apply();
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                return;
            // Pauses the player, swaps the visible button to play and moves focus to it, so a
            // second center press resumes playback.
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (!(vlcPlayer.libVlc == null || pauseButton == null)) {
                        vlcPlayer.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                        return;
                    }
                    return;
                }
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                return;
            // Resumes the player, swaps the visible button to pause and focuses it.
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (!(vlcPlayer.libVlc == null || playButton == null)) {
                        vlcPlayer.mediaPlayer.play();
                        showPauseButton();
                        pauseButton.requestFocus();
                        return;
                    }
                    return;
                }
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                return;
            // Mirrors the next button with playPrevious, also checking that the index is not
            // negative before reading the playlist.
            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        prevButton.requestFocus();
                        trackSwitchHandler.removeCallbacksAndMessages(null);
                        playPrevious();
                        trackChanging = true;
                        int position = vlcPlayer.getPosition();
                        if (playlist != null && position >= 0 && position <= playlist.size() - 1) {
                            String videoName = playlist.get(position).getName();
                            String videoNum = playlist.get(position).getNum();
                            videoNumber = Integer.parseInt(videoNum);
                            vlcPlayer.showStatus(videoNum + " - " + videoName);
                            trackSwitchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    vlcPlayer.play(streamUrl, Integer.parseInt(playlist.get(position).getStreamId()), playlist.get(position).getExtension(), focusPlayPause);
                                    vlcPlayer.seekPending = false;
                                    vlcPlayer.durationKnown = false;
                                    vlcPlayer.retryCount = 0;
                                    vlcPlayer.restoring = false;
                                }
                            }, 1500);
                            currentVideoId = Integer.parseInt(playlist.get(position).getStreamId());
                            if (currentVideoEditor != null) {
                                currentVideoEditor.putString("currentlyPlayingVideo", String.valueOf(playlist.get(position).getStreamId()));
                                currentVideoEditor.apply();
                            }
                            if (currentVideoPositionEditor != null) {
                                currentVideoPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(position));
                                currentVideoPositionEditor.apply();
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                return;
            // Two quick presses give -20000, shown as "-20s"; the seek runs 1 second after the
            // last press.
            case R.id.exo_rew:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);
                        seekOffset -= 10000;
                        if (seekOffset > 0) {
                            seekOverlayText.setText("+" + (seekOffset / 1000) + "s");
                        } else {
                            seekOverlayText.setText((seekOffset / 1000) + "s");
                        }
                        seekOverlayLayout.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A seek that would land before 0 is clamped. Example: at time
                                // 5000 with offset -20000, the sum is negative, so setTime(0)
                                // runs.
                                if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.getTime() + seekOffset > 0) {
                                    vlcPlayer.mediaPlayer.setTime(vlcPlayer.mediaPlayer.getTime() + seekOffset);
                                } else if (vlcPlayer.libVlc != null) {
                                    vlcPlayer.mediaPlayer.setTime(0);
                                }
                                seekOffset = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOffset = 0;
                                        seekOverlayLayout.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                        return;
                    }
                    return;
                }
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                return;
            // Both buttons open the same combined popup, which lists audio and subtitle tracks
            // together.
            case R.id.vlc_exo_audio:
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    showTrackPopup(appContext);
                    return;
                }
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                return;
            default:
                return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * requestWindowFeature must run before content is set, so it comes ahead of setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        appContext = this;
        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        loginPrefsAlt = appContext.getSharedPreferences("loginPrefs", MODE_PRIVATE);
        allowedFormatPrefs = appContext.getSharedPreferences("allowedFormat", MODE_PRIVATE);
        currentVideoPrefs = getSharedPreferences("currentlyPlayingVideo", MODE_PRIVATE);
        // The editors are created once here and reused by playVideoAt and the next/previous
        // handlers, which only apply them when non-null.
        currentVideoEditor = currentVideoPrefs.edit();
        currentVideoPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
        currentVideoPositionEditor = currentVideoPositionPrefs.edit();
        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");
        getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        // A missing VIDEO_NUM extra gives 0; when no entry has num 0, findIndexByNum falls back to
        // the first entry.
        videoNumber = getIntent().getIntExtra("VIDEO_NUM", 0);
        getIntent().getStringExtra("STREAM_TYPE");
        getIntent().getStringExtra("VIDEO_TITLE");
        baseUrl = "http://"
                + serverUrl
                + ":"
                + serverPort
                + "/movie/"
                + username
                + "/"
                + password
                + "/";
        streamUrl = UrlUtils.formatUrl(baseUrl);
        dbHelper = new StreamDatabase(this);
        streamRepository = new StreamRepository(appContext);
        // Each Handler is created on the UI thread here, so every runnable posted to it also runs
        // on that thread and may touch views.
        trackSwitchHandler = new Handler();
        controlsHideHandler = new Handler();
        seekResetHandler = new Handler();
        seekHandler = new Handler();


        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        seekTimeLayout = (LinearLayout) findViewById(R.id.ll_seekbar_time);
        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        loaderProgressBar = (ProgressBar) findViewById(R.id.pb_loader);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        noStreamText = (TextView) findViewById(R.id.tv_noStream);
        noRecordText = (TextView) findViewById(R.id.tv_no_record_found);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar_toolbar);
        settingsLayout = (RelativeLayout) findViewById(R.id.rl_settings);
        skyLayout = (RelativeLayout) findViewById(R.id.rl_nst_player_sky_layout);
        vlcSeekBar = (SeekBar) findViewById(R.id.vlcSeekbar);
        videoSurface = (SurfaceView) findViewById(R.id.sfView);
        videoStatusLayout = (LinearLayout) findViewById(R.id.app_video_status);
        videoStatusText = (TextView) findViewById(R.id.app_video_status_text);
        subtitlesSurface = (SurfaceView) findViewById(R.id.subtitles_surface);
        displayText = (TextView) findViewById(R.id.txtDisplay);
        seekOverlayLayout = (LinearLayout) findViewById(R.id.ll_seek_overlay);
        seekOverlayText = (TextView) findViewById(R.id.tv_seek_overlay);
        surfaceHolder = videoSurface.getHolder();
        // The player wrapper receives the surfaces, the display text and the seek bar, so those
        // views must be found before this line.
        vlcPlayer = new VlcPlayer2(this, videoSurface, surfaceHolder, displayText, vlcSeekBar, subtitlesSurface);
        toolbar.inflateMenu(R.menu.menu_search_only);
        appBarLayout.requestFocusFromTouch();
        timeFormatPrefs = appContext.getSharedPreferences("timeFormat", MODE_PRIVATE);
        String timeFormat = timeFormatPrefs.getString("timeFormat", "");
        // The pattern for timeFormatter is taken as stored in preferences.
        timeFormatter = new SimpleDateFormat(timeFormat);
        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);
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
        fastForwardButton = findViewById(R.id.exo_ffwd);
        if (fastForwardButton != null) {
            fastForwardButton.setOnClickListener(this);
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
        middleLayout = (RelativeLayout) findViewById(R.id.middle);
        // The lists must exist before loadMovieList, because filterExcluded appends into
        // filteredItems.
        channelList = new ArrayList<>();
        recordList = new ArrayList<>();
        favoriteChannels = new ArrayList<>();
        filteredItems = new ArrayList<>();
        searchResults = new ArrayList<>();
        playlist = new ArrayList<>();
        recentItems = new ArrayList<>();
        favoriteItems = new ArrayList<>();
        pendingItems = new ArrayList<>();
        loadMovieList();

        // The saved seek time is reset to "0" each time the activity is created.
        seekTimePrefs = appContext.getSharedPreferences("currentSeekTime", MODE_PRIVATE);
        seekTimeEditor = seekTimePrefs.edit();
        seekTimeEditor.putString("currentSeekTime", "0");
        seekTimeEditor.apply();
    }

    /**
     * onStop also releases the player, so this call handles the case where the player still exists
     * at destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vlcPlayer != null) {
            vlcPlayer.releasePlayer();
        }
    }

    /**
     * Channel keys act on key down. Showing the controls first matters: onClick only performs next
     * or previous when the controls are already visible.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_next).performClick();
                return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_prev).performClick();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Handles most remote keys on release. D-pad up and down act as next and previous, showing the
     * controls first so performClick takes effect.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A key-up with a repeat count above zero counts as a repeat; the play/pause cases use
        // this.
        boolean notRepeat = event.getRepeatCount() == 0;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_next).performClick();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_prev).performClick();
                return true;
            // Left and right only push back the auto-hide timer and do not reveal hidden controls.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelControlsHide();
                scheduleControlsHide();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelControlsHide();
                scheduleControlsHide();
                return true;
            // Center and Enter hide the controls when they show. Otherwise they reveal them and
            // focus pause or play to match the player's state.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                    return true;
                }
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                    pauseButton.requestFocus();
                    return true;
                }
                playButton.requestFocus();
                return true;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            // Toggles playback. A non-repeat press while paused plays; every other case, including
            // a repeated event, pauses.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (vlcPlayer.libVlc == null) {
                    return true;
                }
                if (notRepeat && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                    return true;
                }
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                vlcPlayer.mediaPlayer.pause();
                showPlayButton();
                playButton.requestFocus();
                return true;
            // Stop and pause keys only pause, and only on a non-repeat press while media is
            // playing.
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (notRepeat && vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                return true;
            // Routes to the rewind button after showing the controls, so onClick runs the
            // accumulated seek rather than just revealing the controls.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_rew).performClick();
                return true;
            // Routes to the fast-forward button in the same way.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_ffwd).performClick();
                return true;
            // Plays only when media is paused, the player exists and the press is not a repeat.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (notRepeat && vlcPlayer.libVlc != null && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                }
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Returning false means the navigation item is not shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Each resume replays the entry named by videoNumber, because onStop released the player. An
     * empty or null playlist shows the no-channel message instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (vlcPlayer != null) {
            vlcPlayer.enterFullscreen();
            if (playlist == null || playlist.size() == 0) {
                showNoChannelFound();
            } else {
                playVideoAt(playlist, videoNumber);
                startPlayback();
            }
        }
    }

    /**
     * Cancels any pending delayed title switch, so it cannot call play after the player is
     * released here. It then stores the current time as a millisecond string and releases the
     * player.
     */
    @Override
    protected void onStop() {
        trackSwitchHandler.removeCallbacksAndMessages(null);
        if (vlcPlayer != null && vlcPlayer.libVlc != null) {
            long time = vlcPlayer.mediaPlayer.getTime();
            seekTimePrefs = appContext.getSharedPreferences("currentSeekTime", MODE_PRIVATE);
            seekTimeEditor = seekTimePrefs.edit();
            seekTimeEditor.putString("currentSeekTime", String.valueOf(time));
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
     * Toggles only between GONE and VISIBLE; a view that is INVISIBLE is left unchanged.
     */
    public void toggleView(View viewToggle) {
        if (viewToggle.getVisibility() == View.GONE) {
            viewToggle.setVisibility(View.VISIBLE);
        } else if (viewToggle.getVisibility() == View.VISIBLE) {
            viewToggle.setVisibility(View.GONE);
        }
    }

    /**
     * Focus listener for the track radio buttons: it scales a button to 107% over 150 ms when it
     * gains focus and back to 100% when it loses focus.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View focusedView;

        public FocusScaleListener(View focusedView) {
            this.focusedView = focusedView;
        }

        /**
         * The X and Y animators are separate and start one after another, so they run at the same
         * time.
         */
        private void animateScaleX(float scale) {
            ObjectAnimator scaleDown = ObjectAnimator.ofFloat(focusedView, "scaleX", scale);
            scaleDown.setDuration(150);
            scaleDown.start();
        }

        private void animateScaleY(float scale) {
            ObjectAnimator scaleDown = ObjectAnimator.ofFloat(focusedView, "scaleY", scale);
            scaleDown.setDuration(150);
            scaleDown.start();
        }

        @Override
        @SuppressLint("ResourceType")
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Logs the view's tag each time the view gains focus.
                Log.e("id is", "" + focusedView.getTag());
                animateScaleX(1.07f);
                animateScaleY(1.07f);
                return;
            }else if (!hasFocus) {
                animateScaleX(1.0f);
                animateScaleY(1.0f);
            }
        }
    }
}
