/*
 * Full-screen live-channel player. It builds a stream base URL from the saved login preferences
 * and, in onResume, loads one of three channel lists: all live streams minus locked categories,
 * favourites, or a single category. The chosen stream goes to a VlcPlayerView. Channels change
 * through on-screen buttons, remote keys and typed channel numbers; each change moves the player
 * position, saves the stream id and list index in shared preferences, and refills the now/next
 * guide panel shortly after. The overlay controls appear on interaction and are hidden by a 7
 * second timer on overlayHandler, and a popup switches audio and subtitle tracks and shifts their
 * delays.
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
import android.widget.ImageView;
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
import com.cynorix.iptvsmarterstvbox.model.FavouriteEntry;
import com.cynorix.iptvsmarterstvbox.model.LiveStream;
import com.cynorix.iptvsmarterstvbox.model.database.CategoryRecord;
import com.cynorix.iptvsmarterstvbox.model.database.StreamDatabase;
import com.cynorix.iptvsmarterstvbox.model.database.StreamRepository;
import com.cynorix.iptvsmarterstvbox.model.epg.EpgEntry;
import com.cynorix.iptvsmarterstvbox.view.player.VlcPlayerView;
import com.squareup.picasso.Picasso;
import com.titanium.tv.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Several listener interfaces are implemented, but View.OnClickListener carries the real work
 * here. The surface and file chooser callbacks have empty bodies, and navigation selection returns
 * false.
 */
public class NSTVLCPlayerEPGActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback
{
    RelativeLayout settingsLayout, skyLayout;
    public RelativeLayout middleLayout;
    Toolbar toolbar;
    TextView statusText, noStreamText, noRecordText, displayText,
            noAudioTrackText, noSubtitleTrackText, audioDelayText, subtitleDelayText, seekOverlayText, channelJumpText;
    /**
     * Now/next guide labels, written by updateCurrentProgram, showNoProgram and
     * showLoadingProgram.
     */
    public TextView currentProgramText, currentTimeText, nextProgramText, nextTimeText;
    LinearLayout statusLayout, seekOverlayLayout, channelJumpLayout;
    public LinearLayout seekbarTimeLayout;
    public ImageView channelLogo;
    AppBarLayout appBar;
    ProgressBar progressBar, loader;
    RecyclerView recyclerView;
    /**
     * liveStreams holds the unfiltered result of loadAllLiveStreams. fallbackStreams is the
     * favourites list built by loadFavouriteChannels and stays empty when no favourite resolves to
     * a stream.
     */
    public ArrayList<LiveStream> liveStreams, fallbackStreams;
    private ArrayList<Category> streamCategories, allCategories, lockedCategories;

    /**
     * focusPlayPause is passed to every initPlayer call and to setFocusPlayPause in startPlayback
     * and onStop. channelChanging is set true by the next and prev buttons.
     */
    public boolean autoPlay = true, showControls = true, focusPlayPause = true, channelChanging = false, controlsEnabled = true;

    private SharedPreferences loginPrefs, epgPrefs, allowedFormatPrefs, playingVideoPrefs, playingPositionPrefs, subtitleTrackPrefs,
            audioTrackPrefs, audioDelayPrefs, subtitleDelayPrefs, openedVideoPrefs;
    /**
     * Stream id most recently sent to initPlayer, parsed from the stream's string id, so a
     * non-numeric id throws NumberFormatException at the switch.
     */
    public int currentVideoId;
    private SharedPreferences.Editor playingVideoEditor, playingPositionEditor, subtitleTrackEditor, audioTrackEditor, subtitleDelayEditor, audioDelayEditor;

    /**
     * allowedFormat comes from the allowedFormat preferences file and streamBaseUrl from
     * UrlUtils.formatUrl applied to the login-derived URL. Every initPlayer call receives both
     * together with a stream id.
     */
    public String allowedFormat, streamBaseUrl;


    public Context context;
    VlcPlayerView vlcPlayer;
    SurfaceView videoSurface, subtitlesSurface;

    SurfaceHolder surfaceHolder;
    SeekBar seekBar;
    public View playButton, pauseButton, nextButton, prevButton, ffwdButton, rewButton, listButton, aspectRatioButton, subtitleButton, audioButton;
    StreamDatabase streamDb;
    private StreamRepository streamRepository;
    /**
     * Read once in onCreate. Its pattern string builds timeFormat, which formats programme start
     * and stop times in the guide panel.
     */
    private static SharedPreferences timeFormatPrefs;
    private SimpleDateFormat timeFormat;
    private ArrayList<CategoryRecord> lockCategories;

    /**
     * Category ids whose lock status is "1". loadLockedCategoryIds appends to this list and
     * returns it, so the assignment in onCreate keeps the same instance.
     */
    private ArrayList<String> lockedCategoryIds = new ArrayList<>();
    /**
     * A channel number (the stream's num field), not a list index. It starts from the VIDEO_NUM
     * extra, is updated on every channel change, and is turned into a list index by
     * findStreamIndex when onResume replays it.
     */
    private int playingIndex = 0;

    public boolean noEpgAvailable = true;

    /**
     * Remote-control digits collect here until the 3 second numberInputHandler timeout reads the
     * number and empties the builder.
     */
    StringBuilder channelNumberInput = new StringBuilder();

    //Handlers
    Handler controlHandler, overlayHandler, idleHandler, videoSwitchHandler, numberInputHandler;

    /**
     * Recreated on each showSubtitleMenu call. The track listeners and a click on the popup's
     * backdrop dismiss it.
     */
    private PopupWindow subtitlePopup;

    Button browseSubtitleButton;

    //Filtered streams holders
    private ArrayList<LiveStream> filteredStreams, liveFilteredStreams, currentStreams, sortedFilteredStreams, searchResults, favoriteStreams, matchingStreams;

    public long hideDelay = 2500;

    /**
     * "0" selects all live streams and "-1" favourites; any other value is passed as a category id
     * to loadChannelsByCategory. onCreate sets it once from the OPENED_CAT_ID extra and onResume
     * reads it.
     */
    String categoryFilter = "";

    /**
     * Raw URL before UrlUtils.formatUrl, kept only to build streamBaseUrl in onCreate.
     */
    private String baseUrl = "";

    boolean debugMode = false;

    View subtitleDelayPlus, subtitleDelayMinus, audioDelayPlus, audioDelayMinus;

    boolean paused = false;

    /**
     * Reads every category's lock record and collects the ids whose lock status is the string "1".
     * A null result from the database leaves the list as it was. The ids go into the
     * lockedCategoryIds field rather than a new list, and that field is returned.
     */
    private ArrayList<String> loadLockedCategoryIds() {
        lockCategories = streamDb.getLockStatuses();

        if (lockCategories != null) {

            for (CategoryRecord catrec : lockCategories) {
                // Only the exact string "1" counts as locked. Any other status, such as "0",
                // leaves the category playable.
                if (catrec.getLockStatus().equals("1")) {
                    lockedCategoryIds.add(catrec.getCategoryId());
                }
            }
        }
        return lockedCategoryIds;
    }

    /**
     * Returns the streams whose category id matches none of the locked ids, keeping input order.
     * The shared filteredStreams field is cleared and reused, so the returned list is that field
     * and the next call overwrites it. Example: streams in categories 4, 7, 4 with locked ids
     * ["7"] give the two streams of category 4. Each stream needs a non-null category id, because
     * equals is called on it.
     */
    private ArrayList<LiveStream> filterStreams(ArrayList<LiveStream> streams, ArrayList<String> lockedCategoryIds) {
        filteredStreams.clear();
        for (LiveStream st : streams) {
            boolean locked = false;
            for (String catId : lockedCategoryIds) {
                if (st.getCategoryId().equals(catId)) {
                    locked = true;
                    break;
                }
            }
            if (!locked) filteredStreams.add(st);
        }
        return filteredStreams;
    }

    /**
     * Returns true as soon as any stream's category id equals any locked id. An empty stream list
     * or an empty id list gives false. The number-jump path uses it to refuse the whole match
     * whenever one of the matching streams is locked, even if others are not.
     */
    private boolean containsLockedStream(ArrayList<LiveStream> streams, ArrayList<String> lockedCategoryIds) {
        boolean locked = false;
        for (LiveStream st : streams) {
            for (String catId : lockedCategoryIds) {
                if (st.getCategoryId().equals(catId)) {
                    locked = true;
                    return locked;
                }
            }
        }
        return locked;
    }

    /**
     * Resets the guide panel when no airing programme qualifies. updateCurrentProgram calls it
     * whenever noEpgAvailable is still true at the end.
     */
    private void showNoProgram()
    {
        progressBar.setProgress(0);
        currentProgramText.setText("Now: No Program Found");
        currentTimeText.setText("");
        nextProgramText.setText("Next: No Program Found");
        nextTimeText.setText("");
    }

    /**
     * Placeholder shown at once on a channel switch, before the delayed or direct
     * updateCurrentProgram call fills in real data.
     */
    private void showLoadingProgram()
    {
        progressBar.setProgress(0);
        currentProgramText.setText("Now: Loading...");
        currentTimeText.setText("");
        nextProgramText.setText("Next: Loading...");
        nextTimeText.setText("");
    }

    /**
     * Posts hideControls 7000 ms later on overlayHandler. Callers run cancelHideControls first, so
     * only the latest timer is pending; an older timer left in place could hide the overlay early.
     */
    private void scheduleHideControls() {
        overlayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();


            }
        }, 7000);
    }

    /**
     * Clears every pending callback on overlayHandler. In the shown code only scheduleHideControls
     * posts to this handler, so this cancels just the hide timer.
     */
    private void cancelHideControls() {
        overlayHandler.removeCallbacksAndMessages(null);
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
     * Steps the player position back one list entry, wrapping from 0 to the last index of
     * currentStreams. Example: with 5 streams, position 0 becomes 4 and position 3 becomes 2. Only
     * the position moves; the caller reads it back and starts the stream.
     */
    private void previousChannel() {
        if (vlcPlayer.getPosition() == 0) {
            vlcPlayer.setPosition(currentStreams.size() - 1);
        } else {
            vlcPlayer.setPosition(vlcPlayer.getPosition() - 1);
        }
    }

    /**
     * Forward counterpart of previousChannel. With 5 streams, position 4 wraps to 0 and position 2
     * becomes 3.
     */
    private void nextChannel() {
        if (vlcPlayer.getPosition() == currentStreams.size() - 1) {
            vlcPlayer.setPosition(0);
        } else {
            vlcPlayer.setPosition(vlcPlayer.getPosition() + 1);
        }
    }

    /**
     * Turns a channel number into its index in streams by parsing each stream's num string. The
     * first match is returned, or 0 when no stream has that number, so an unknown number falls
     * back to the first channel. Example: nums "101", "102", "105" with position 105 give 2, and
     * position 103 gives 0. A num that is not an integer throws NumberFormatException.
     */
    public int findStreamIndex(ArrayList<LiveStream> streams, int position) {
        int index = 0;
        int max = streams.size();
        for (int i = 0; i < max; i++) {
            if (Integer.parseInt(streams.get(i).getNum()) == position) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Starts the channel with number position in streams, and does nothing for a null or empty
     * list. It saves the stream id and list index in preferences, starts playback and queues the
     * guide update 300 ms later. Any guide update still pending is cancelled first, so quick
     * switches only show the newest channel's guide.
     */
    private void playStreamAt(ArrayList<LiveStream> streams, int position) {
        if (streams != null && streams.size() > 0) {
            int index = findStreamIndex(streams, position);
            String streamName = streams.get(index).getName();
            String chNumber = streams.get(index).getNum();
            int videoId = Integer.parseInt(streams.get(index).getStreamId());
            final String epgChannelID = streams.get(index).getEpgChannelId();
            final String epgChannelLogo = streams.get(index).getLogo();

            // Keeps the player position equal to the list index, so next and prev step from this
            // channel.
            vlcPlayer.setPosition(index);

            if (playingVideoEditor != null) {
                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(streams.get(index).getStreamId()));
                playingVideoEditor.apply();

            }

            if (playingPositionEditor != null) {

                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                playingPositionEditor.apply();
            }

            currentVideoId = videoId;
            vlcPlayer.showStatus(chNumber + " - " + streamName);
            vlcPlayer.initPlayer(streamBaseUrl, videoId, allowedFormat, focusPlayPause);
            // Clears the player's retry state so the new stream starts with a fresh retry budget.
            vlcPlayer.retryCount = 0;
            vlcPlayer.retrying = false;
            // Drops a guide update queued for an earlier channel before queuing this one.
            videoSwitchHandler.removeCallbacksAndMessages(null);
            showLoadingProgram();
            videoSwitchHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCurrentProgram(epgChannelID, epgChannelLogo);

                }
            }, 300);
            // Hides the overlay after starting the stream. onResume then shows it again through
            // startPlayback.
            hideControls();


        }
    }

    /**
     * Queries the live streams of one category id. This path applies no locked-category filtering.
     * When streamDb is null, matchingStreams keeps its earlier value, which is null before any
     * query.
     */
    public void loadChannelsByCategory(String categoryId) {
        if (streamDb != null) {
            matchingStreams = streamDb.getStreamsByCategory(categoryId, "live");
        }

        currentStreams = matchingStreams;
    }

    /**
     * Switches a view between GONE and VISIBLE. An INVISIBLE view stays as it is.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {

    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
    }

    /**
     * Builds and shows a full-screen popup with one radio button per subtitle track and per audio
     * track, but only while the player exists and is playing; otherwise nothing happens. Track ids
     * saved in preferences pre-check the matching buttons. Checking another button saves its id,
     * switches the player's track and closes the popup 500 ms later. The plus and minus buttons
     * shift the audio or subtitle delay and refresh their labels.
     */
    private void showSubtitleMenu(Context context) {

        if (vlcPlayer != null) {
            if (vlcPlayer.mediaPlayer != null && vlcPlayer.libVlc != null) {
                if (vlcPlayer.mediaPlayer.isPlaying()) {
                    RadioButton radioButton;
                    RadioGroup subtitleGroup = findViewById(R.id.subtitle_radio_group);

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    assert inflater != null;
                    View popupView = inflater.inflate(R.layout.subtitle_layout, subtitleGroup);

                    subtitlePopup = new PopupWindow(context);
                    subtitlePopup.setContentView(popupView);

                    subtitlePopup.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                    subtitlePopup.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);

                    subtitlePopup.setFocusable(true);   //Set the window can obtain the focus
                    subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            if (vlcPlayer != null) {

                                vlcPlayer.hideSystemUi();
                            }
                        }
                    });

                    final RelativeLayout subtitleLayout = popupView.findViewById(R.id.rl_subtitle_layout);

                    subtitleGroup = popupView.findViewById(R.id.subtitle_radio_group);
                    final RadioGroup audioGroup = popupView.findViewById(R.id.audio_radio_group);
                    noAudioTrackText = popupView.findViewById(R.id.tv_no_audio_track);
                    noSubtitleTrackText = popupView.findViewById(R.id.tv_no_subtitle_track);
                    audioDelayPlus = popupView.findViewById(R.id.audio_delay_plus);
                    audioDelayText = popupView.findViewById(R.id.audio_delay_ms);
                    audioDelayMinus = popupView.findViewById(R.id.audio_delay_minus);

                    subtitleDelayPlus = popupView.findViewById(R.id.subtitle_delay_plus);
                    subtitleDelayText = popupView.findViewById(R.id.subtitle_delay_ms);
                    subtitleDelayMinus = popupView.findViewById(R.id.subtitle_delay_minus);

                    browseSubtitleButton = popupView.findViewById(R.id.bt_browse_subtitle);

                    // The last chosen track ids are stored as strings, each under a key equal to
                    // its preferences file name. With no saved id, no button is pre-checked.
                    subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", MODE_PRIVATE);
                    String subtitleTrack = subtitleTrackPrefs.getString("currentSubtitleTrack", "");
                    audioTrackPrefs = getSharedPreferences("currentAudioTrack", MODE_PRIVATE);
                    String audioTrack = audioTrackPrefs.getString("currentAudioTrack", "");

                    boolean subtitleFound = false, audioFound = false;

                    if (vlcPlayer != null) {
                        if (vlcPlayer.spuTracks != null) {
                            if (vlcPlayer.spuTracks.length > 0) {
                                for (int i = 0; i < vlcPlayer.spuTracks.length; i++) {
                                    subtitleFound = true;
                                    radioButton = new RadioButton(context);
                                    radioButton.setText(vlcPlayer.spuTracks[i].name);

                                    // Track id -1 ("disabled") gets a placeholder view id
                                    if (vlcPlayer.spuTracks[i].id == -1) {
                                        // A view id of -1 equals View.NO_ID, which a RadioGroup
                                        // cannot report as checked. The disabled track therefore
                                        // gets 111111, and the subtitle listener maps that value
                                        // back to -1.
                                        radioButton.setId(111111);
                                    } else {
                                        radioButton.setId(vlcPlayer.spuTracks[i].id);
                                    }


                                    radioButton.setTextSize(18);

                                    radioButton.setTextColor(getResources().getColor(R.color.black));

                                    radioButton.setPadding(20, 10, 0, 0);

                                    // Enlarges the button slightly while it has focus, which helps
                                    // with remote-control navigation.
                                    radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));


                                    // A button starts checked when its track id, written as a
                                    // string, equals the saved id. Real ids and the -1 entry
                                    // compare this way, because the sentinel view id is not what
                                    // gets compared.
                                    if (subtitleTrack != null) {
                                        if (subtitleTrack.equals(String.valueOf(vlcPlayer.spuTracks[i].id))) {
                                            radioButton.setChecked(true);
                                        }
                                    }

                                    subtitleGroup.addView(radioButton);

                                }
                            }
                        }
                    }

                    if (vlcPlayer != null) {
                        if (vlcPlayer.audioTracks != null) {
                            if (vlcPlayer.audioTracks.length > 0) {
                                for (int i = 0; i < vlcPlayer.audioTracks.length; i++) {
                                    audioFound = true;
                                    radioButton = new RadioButton(context);
                                    radioButton.setText(vlcPlayer.audioTracks[i].name);


                                    // Track id -1 ("disabled") gets a placeholder view id
                                    if (vlcPlayer.audioTracks[i].id == -1) {
                                        // Audio uses its own sentinel, 1111111, distinct from the
                                        // subtitle one. The audio listener checks for exactly this
                                        // value.
                                        radioButton.setId(1111111);
                                    } else {
                                        radioButton.setId(vlcPlayer.audioTracks[i].id);
                                    }


                                    radioButton.setTextColor(getResources().getColor(R.color.black));
                                    radioButton.setTextSize(18);

                                    radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));

                                    if (audioTrack != null) {
                                        if (audioTrack.equals(String.valueOf(vlcPlayer.audioTracks[i].id))) {
                                            radioButton.setChecked(true);
                                        }
                                    }

                                    audioGroup.addView(radioButton);
                                }
                            }
                        }
                    }

                    // The "no tracks" labels appear only when the player reported no tracks of
                    // that kind. The null checks cover a layout without these labels.
                    if (!subtitleFound) {
                        if (noSubtitleTrackText != null) {
                            noSubtitleTrackText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (noSubtitleTrackText != null) {
                            noSubtitleTrackText.setVisibility(View.GONE);
                        }
                    }

                    if (!audioFound) {
                        if (noAudioTrackText != null) {
                            noAudioTrackText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (noAudioTrackText != null) {
                            noAudioTrackText.setVisibility(View.GONE);
                        }
                    }


                    // Fills both delay labels from the player's current delays, and this also
                    // writes both values to preferences.
                    updateDelayLabel("audio");
                    updateDelayLabel("subtitle");

                    audioDelayPlus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each press shifts the delay by 50000 in libVLC's microsecond unit.
                            // updateDelayLabel divides by 1000 and appends ms, so one press shows
                            // as a 50 ms step.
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


                    // Checking a subtitle button saves its id, or -1 for the sentinel, and
                    // switches the track. Pre-checking happened before this listener was attached,
                    // so opening the menu does not fire it.
                    subtitleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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

                            // Keeps the popup open 500 ms after the change before closing it.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    subtitlePopup.dismiss();
                                }
                            }, 500);
                        }
                    });

                    // Same flow as the subtitle group, using the audio preferences key and the
                    // audio sentinel.
                    audioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    subtitlePopup.dismiss();
                                }
                            }, 500);
                        }
                    });


                    // A click on the popup's background layout closes the popup without changing
                    // any track.
                    subtitleLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            subtitlePopup.dismiss();
                        }
                    });

                    // Browse opens the file chooser only when the storage permission is already
                    // granted.
                    browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openFilePicker();
                        }
                    });


                    subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
                    // Shown centred over the window. The dismiss listener then hides the system UI
                    // again.
                    subtitlePopup.showAtLocation(popupView, Gravity.CENTER_HORIZONTAL, 0, 0);

                }
            }
        }

    }

    /**
     * Reads the current audio delay from the media player, adds delta (microseconds in libVLC) and
     * writes it back, then refreshes and saves the label. Example: 0 plus 50000 gives 50000, shown
     * as 50 ms; two minus presses from there give -50000, shown as -50 ms. The media player must
     * be non-null; the popup that calls this only opens while one is playing.
     */
    public void adjustAudioDelay(long delta) {
        long delay = vlcPlayer.mediaPlayer.getAudioDelay();
        delay += delta;
        vlcPlayer.mediaPlayer.setAudioDelay(delay);
        updateDelayLabel("audio");
    }

    /**
     * Subtitle counterpart of adjustAudioDelay, working on the SPU delay and the subtitle label.
     */
    public void adjustSubtitleDelay(long delta) {
        long delay = vlcPlayer.mediaPlayer.getSpuDelay();
        delay += delta;
        vlcPlayer.mediaPlayer.setSpuDelay(delay);
        updateDelayLabel("subtitle");
    }

    /**
     * For "audio" or "subtitle", shows the player's delay divided by 1000 with an ms suffix and
     * saves the raw value as a string in that track's delay preferences. The division is integer,
     * so 1999 shows as 1. Any other key sets both labels to 0 ms and touches neither the player
     * nor preferences. Example: an audio delay of -150000 shows -150 ms and saves "-150000".
     */
    private void updateDelayLabel(String track) {
        String trackDelay = "";

        if (track.equals("audio")) {
            trackDelay += vlcPlayer.mediaPlayer.getAudioDelay() / 1000;

            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();

            audioDelayText.setText(trackDelay + " ms");
        } else if (track.equals("subtitle")) {
            trackDelay += vlcPlayer.mediaPlayer.getSpuDelay() / 1000;

            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            subtitleDelayText.setText(trackDelay + " ms");
        } else {
            trackDelay += "0 ms";
            subtitleDelayText.setText(trackDelay);
            audioDelayText.setText(trackDelay);
        }
    }

    // Overridden methods
    @Override
    public void onBackPressed()
    {
        // Back first hides the overlay while it is showing. Only a press with the overlay hidden
        // leaves the screen.
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE)
        {
            hideControls();
        } else {
            super.onBackPressed();
            // Fade transition when leaving, matching the one set in onCreate.
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A window feature must be requested before content is set, so this call comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nst_vlc_player_full_epg);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

        // Initialize preferences
        context = this;
        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        // The guide preferences handle opens the same login preferences file. updateCurrentProgram
        // only checks that it is non-null.
        epgPrefs = context.getSharedPreferences("loginPrefs", MODE_PRIVATE);
        allowedFormatPrefs = context.getSharedPreferences("allowedFormat", MODE_PRIVATE);
        playingVideoPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        playingVideoEditor = playingVideoPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        playingPositionEditor = playingPositionPrefs.edit();
        openedVideoPrefs = context.getSharedPreferences("openedVideo", MODE_PRIVATE);


        // Gather login details
        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String port = loginPrefs.getString("serverPort", "");

        allowedFormat = allowedFormatPrefs.getString("allowedFormat", "");

        //Opened video details
        int openedVideo = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        // VIDEO_NUM is a channel number, not a list index. onResume resolves it with
        // findStreamIndex, and a number with no match falls back to the first channel.
        playingIndex = getIntent().getIntExtra("VIDEO_NUM", 0);
        int openedVideoCatId = getIntent().getIntExtra("OPENED_CAT_ID", 0);


        // Records the opened stream id. The next and prev buttons overwrite it with each new
        // channel.
        SharedPreferences.Editor openedVideoEditor = openedVideoPrefs.edit();

        openedVideoEditor.putInt("openedVideoID", openedVideo);
        openedVideoEditor.apply();


        // The base URL is http, host and port, then a live path with the username and password as
        // segments. UrlUtils.formatUrl post-processes it, and initPlayer receives the result
        // together with each stream id.
        baseUrl = "http://" + serverUrl + ":" + port + "/live/" + username + "/" + password + "/";
        streamBaseUrl = UrlUtils.formatUrl(baseUrl);

        // Initialize required classes and object instances
        streamDb = new StreamDatabase(this);
        streamRepository = new StreamRepository(context);
        controlHandler = new Handler();
        overlayHandler = new Handler();
        idleHandler = new Handler();
        videoSwitchHandler = new Handler();
        numberInputHandler = new Handler();


        //Initialize UI elements
        progressBar = findViewById(R.id.progressBar);
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        channelLogo = findViewById(R.id.iv_channel_logo);
        currentProgramText = findViewById(R.id.tv_current_program);
        currentTimeText = findViewById(R.id.tv_current_time);
        nextProgramText = findViewById(R.id.tv_next_program);
        nextTimeText = findViewById(R.id.tv_next_program_time);
        recyclerView = findViewById(R.id.my_recycler_view);
        loader = findViewById(R.id.pb_loader);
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
        subtitlesSurface = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);
        seekOverlayLayout = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);
        channelJumpLayout = findViewById(R.id.ll_channel_jumping);
        channelJumpText = findViewById(R.id.app_channel_jumping_text);

        //Initialize the View
        surfaceHolder = videoSurface.getHolder();
        // The player view gets the video surface and its holder, the subtitle surface, the status
        // text view and the seek bar. Every playback call in this file goes through it.
        vlcPlayer = new VlcPlayerView(this, videoSurface, surfaceHolder, displayText, seekBar, subtitlesSurface);


        toolbar.inflateMenu(R.menu.menu_search_only);

        // Gives the app bar focus at start so remote navigation begins there.
        appBar.requestFocusFromTouch();

        timeFormatPrefs = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormatPattern = timeFormatPrefs.getString("timeFormat", "");
        // The pattern comes from preferences, and SimpleDateFormat throws IllegalArgumentException
        // for an invalid one.
        timeFormat = new SimpleDateFormat(timeFormatPattern);

        // Next and prev get this listener here and again below. Setting the same listener twice
        // has no extra effect.
        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);

        playButton = findViewById(R.id.exo_play);
        if (playButton != null) playButton.setOnClickListener(this);

        pauseButton = findViewById(R.id.exo_pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        prevButton = findViewById(R.id.exo_prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        nextButton = findViewById(R.id.exo_next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ffwdButton = findViewById(R.id.exo_ffwd);
        if (ffwdButton != null) ffwdButton.setOnClickListener(this);

        rewButton = findViewById(R.id.exo_rew);
        if (rewButton != null) rewButton.setOnClickListener(this);


        listButton = findViewById(R.id.btn_list);
        if (listButton != null) listButton.setOnClickListener(this);

        aspectRatioButton = findViewById(R.id.btn_aspect_ratio);
        if (aspectRatioButton != null) aspectRatioButton.setOnClickListener(this);

        subtitleButton = findViewById(R.id.exo_subtitle);
        if (subtitleButton != null) subtitleButton.setOnClickListener(this);

        audioButton = findViewById(R.id.vlc_exo_audio);
        if (audioButton != null) audioButton.setOnClickListener(this);



        middleLayout = findViewById(R.id.middle);

        //Initialise arraylists for storing categories and streams
        streamCategories = new ArrayList<>();
        allCategories = new ArrayList<>();
        lockedCategories = new ArrayList<>();
        filteredStreams = new ArrayList<>();
        liveFilteredStreams = new ArrayList<>();
        currentStreams = new ArrayList<>();
        sortedFilteredStreams = new ArrayList<>();
        searchResults = new ArrayList<>();
        favoriteStreams = new ArrayList<>();

        // Locked ids are loaded before onResume builds any channel list, because
        // loadAllLiveStreams and the number jump filter with them.
        lockedCategoryIds = loadLockedCategoryIds();
        // Category extra 0 means all channels and -1 means favourites; any other value is treated
        // as a category id. All three branches store the number as text, so the split only
        // documents the special values.
        if (openedVideoCatId == 0) {
            categoryFilter = "0";

        } else if (openedVideoCatId == -1) {
            categoryFilter = "-1";
        } else {
            categoryFilter = String.valueOf(openedVideoCatId);
        }


    }

    @Override
    protected void onDestroy()
    {
        // Cancels a pending channel-number jump so it cannot run after the screen is gone, then
        // releases the player.
        super.onDestroy();
        numberInputHandler.removeCallbacksAndMessages(null);
        if (vlcPlayer != null)
        {
            vlcPlayer.releasePlayer();
        }
    }

    /**
     * Channel keys act on key down. They show the overlay, restart the hide timer and click prev
     * or next.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                // Showing the controls before the click matters, because onClick only changes the
                // channel while the controls view is visible.
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                break;

            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                break;

            default:
                // Other keys keep the default handling, which lets key up events reach onKeyUp.
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Handles remote keys on release. D-pad up and down change channel, left and right only
     * restart the hide timer, digits build a channel number, and media keys play, pause or seek.
     * isFirstPress is true when the release has a repeat count of 0.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int repeatCount = event.getRepeatCount();
        boolean isFirstPress = repeatCount == 0;
        switch (keyCode) {


            // Left and right leave visibility alone and only restart the 7 second timer, so moving
            // between visible buttons keeps them on screen.
            case KeyEvent.KEYCODE_DPAD_LEFT:

                cancelHideControls();

                scheduleHideControls();

                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:

                cancelHideControls();

                scheduleHideControls();

                break;

            // D-pad down maps to the previous channel and up to the next, through the same button
            // clicks as the channel keys.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                break;


            // Collect typed digits, then jump to that channel number after a pause
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:


                // Each digit cancels the pending jump, so the 3 second wait restarts from the
                // latest digit. Example: pressing 1, then 2 within 3 seconds, shows "12" and jumps
                // to channel 12 three seconds after the 2.
                numberInputHandler.removeCallbacksAndMessages(null);
                if (keyCode == KeyEvent.KEYCODE_0) {
                    channelNumberInput.append(0);
                } else if (keyCode == KeyEvent.KEYCODE_1) {
                    channelNumberInput.append(1);
                } else if (keyCode == KeyEvent.KEYCODE_2) {
                    channelNumberInput.append(2);
                } else if (keyCode == KeyEvent.KEYCODE_3) {
                    channelNumberInput.append(3);
                } else if (keyCode == KeyEvent.KEYCODE_4) {
                    channelNumberInput.append(4);
                } else if (keyCode == KeyEvent.KEYCODE_5) {
                    channelNumberInput.append(5);
                } else if (keyCode == KeyEvent.KEYCODE_6) {
                    channelNumberInput.append(6);
                } else if (keyCode == KeyEvent.KEYCODE_7) {
                    channelNumberInput.append(7);
                } else if (keyCode == KeyEvent.KEYCODE_8) {
                    channelNumberInput.append(8);
                } else if (keyCode == KeyEvent.KEYCODE_9) {
                    channelNumberInput.append(9);
                }
                // Shows the digits typed so far in the jump prompt.
                channelJumpText.setText(channelNumberInput.toString());
                channelJumpLayout.setVisibility(View.VISIBLE);
                numberInputHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 3 s after the last digit. It hides the prompt, looks up live
                        // streams with that number and empties the buffer before deciding what to
                        // do.
                        String searchQuery = channelNumberInput.toString();
                        channelJumpText.setText("");
                        channelJumpLayout.setVisibility(View.GONE);
                        // The lookup searches the whole live database by number, not only
                        // currentStreams.
                        ArrayList<LiveStream> channelMatch = streamDb.getStreamsByNumber(searchQuery, "live");
                        // Emptying the buffer here means the next digit starts a new number,
                        // whatever the outcome.
                        channelNumberInput.setLength(0);
                        // With no match, the not-found message shows for 1 second.
                        if (channelMatch == null || channelMatch.size() == 0)
                        {
                            channelJumpText.setText(getResources().getString(R.string.no_channel_found));
                            channelJumpLayout.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    channelJumpText.setText("");
                                    channelJumpLayout.setVisibility(View.GONE);
                                }
                            }, 1000);

                        } else if (streamDb.getLockCount() > 0 && channelMatch != null && lockedCategoryIds != null && containsLockedStream(channelMatch, lockedCategoryIds)) {
                            // A match in a locked category is reported as not found as well, so
                            // locked channels cannot be reached by number.
                            channelJumpText.setText(getResources().getString(R.string.no_channel_found));
                            channelJumpLayout.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    channelJumpText.setText("");
                                    channelJumpLayout.setVisibility(View.GONE);
                                }
                            }, 1000);
                        } else {
                            cancelHideControls();
                            showControls();
                            scheduleHideControls();
                            // When several streams share the number, the first match is played.
                            String videoId = channelMatch.get(0).getStreamId();
                            String videoTitle = channelMatch.get(0).getName();
                            String epgChannelID = channelMatch.get(0).getEpgChannelId();
                            String epgChannelLogo = channelMatch.get(0).getLogo();
                            playingIndex = Integer.parseInt(channelMatch.get(0).getNum());
                            // If the channel is not in currentStreams, findStreamIndex returns 0.
                            // The player position then points at the first list entry while the
                            // typed channel plays, and next or prev continue from that entry.
                            vlcPlayer.setPosition(findStreamIndex(currentStreams, playingIndex));
                            vlcPlayer.showStatus(searchQuery + " - " + videoTitle);
                            vlcPlayer.initPlayer(streamBaseUrl, Integer.parseInt(videoId), allowedFormat, focusPlayPause);
                            vlcPlayer.retryCount = 0;
                            vlcPlayer.retrying = false;
                            showLoadingProgram();
                            // Unlike the button switches, the guide is filled at once here,
                            // without the 300 ms delay.
                            updateCurrentProgram(epgChannelID, epgChannelLogo);
                            currentVideoId = Integer.parseInt(videoId);

                            if (playingVideoEditor != null) {
                                playingVideoEditor.putString("currentlyPlayingVideo", videoId);
                                playingVideoEditor.apply();

                            }

                            channelMatch.clear();
                        }

                    }
                }, 3000);
                break;


            // Rewind and step-back keys act by clicking the on-screen rewind button after showing
            // the overlay.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:

                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_rew).performClick();
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_ffwd).performClick();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Enter or centre only opens the overlay when it is hidden. It then focuses pause
                // if playing, or play otherwise.
                if (findViewById(R.id.app_video_top_box).getVisibility() != View.VISIBLE)
                {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) pauseButton.requestFocus();
                    else playButton.requestFocus();
                }

                break;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:

                // Toggle: a first press while not playing starts playback. Any other case with a
                // player, whether playing or a repeated press, pauses.
                if (isFirstPress && vlcPlayer.libVlc != null && !vlcPlayer.mediaPlayer.isPlaying()) {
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

                break;


            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Stop and pause keys only pause, and only on the first press while playing.
                if (isFirstPress && vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:


                // The play key only starts playback, and only on the first press while not
                // playing.
                if (isFirstPress && vlcPlayer.libVlc != null && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                }
                break;
            default:
                return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    @Override
    public void onClick(View v)
    {
        // Each button first checks whether the controls view is visible. If it is hidden, the
        // click only shows the overlay and restarts the hide timer, so a press while hidden never
        // triggers the button's action.
        switch (v.getId())
        {
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // Play needs both the media player and the library instance; without them the
                    // click only refreshes the overlay.
                    if (vlcPlayer.mediaPlayer != null && vlcPlayer.libVlc != null && playButton != null) {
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
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (vlcPlayer.mediaPlayer != null && vlcPlayer.libVlc != null && pauseButton != null) {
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

            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (vlcPlayer.mediaPlayer != null) {
                        nextButton.requestFocus();
                        // Cancels a pending delayed initPlayer so rapid presses start only the
                        // last channel chosen.
                        controlHandler.removeCallbacksAndMessages(null);
                        channelChanging = true;
                        // The position is advanced first and then read back as the target index.
                        nextChannel();
                        final int index = vlcPlayer.getPosition();

                        if (currentStreams != null && index <= currentStreams.size() - 1) {

                            final String streamName = currentStreams.get(index).getName();
                            String chNumber = currentStreams.get(index).getNum();
                            String videoId = currentStreams.get(index).getStreamId();
                            // playingIndex keeps the channel number so onResume replays this
                            // channel after a pause.
                            playingIndex = Integer.parseInt(chNumber);
                            vlcPlayer.showStatus(chNumber + " - " + streamName);
                            SharedPreferences.Editor openedVideoEditor = openedVideoPrefs.edit();

                            openedVideoEditor.putInt("openedVideoID", Integer.parseInt(videoId));
                            openedVideoEditor.apply();

                            // The status text shows at once, but playback starts 1500 ms later.
                            // Stepping quickly through channels therefore loads only the final
                            // one.
                            controlHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    vlcPlayer.initPlayer(streamBaseUrl, Integer.parseInt(currentStreams.get(index).getStreamId()), allowedFormat, focusPlayPause);
                                    vlcPlayer.retryCount = 0;
                                    vlcPlayer.retrying = false;
                                }
                            }, 1500);

                            // The guide update follows the same cancel and 300 ms repost pattern
                            // as playStreamAt.
                            videoSwitchHandler.removeCallbacksAndMessages(null);
                            showLoadingProgram();
                            videoSwitchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateCurrentProgram(currentStreams.get(index).getEpgChannelId(), currentStreams.get(index).getLogo());
                                }
                            }, 300);
                            // The preferences and currentVideoId are updated immediately, before
                            // the delayed initPlayer runs.
                            currentVideoId = Integer.parseInt(currentStreams.get(index).getStreamId());
                            if (playingVideoEditor != null) {
                                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(currentStreams.get(index).getStreamId()));
                                playingVideoEditor.apply();
                            }

                            if (playingPositionEditor != null) {
                                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                                playingPositionEditor.apply();
                            }
                        }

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
                        controlHandler.removeCallbacksAndMessages(null);
                        // Same flow as next, with the wrap going from the first entry to the last.
                        previousChannel();
                        channelChanging = true;
                        final int index = vlcPlayer.getPosition();

                        // This branch also rejects a negative index before reading from the list.
                        if (currentStreams != null && index >= 0 && index <= currentStreams.size() - 1) {

                            final String streamName = currentStreams.get(index).getName();
                            String chNumber = currentStreams.get(index).getNum();
                            String videoId = currentStreams.get(index).getStreamId();
                            playingIndex = Integer.parseInt(chNumber);
                            vlcPlayer.showStatus(chNumber + " - " + streamName);

                            SharedPreferences.Editor openedVideoEditor = openedVideoPrefs.edit();

                            openedVideoEditor.putInt("openedVideoID", Integer.parseInt(videoId));
                            openedVideoEditor.apply();

                            controlHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    vlcPlayer.initPlayer(streamBaseUrl, Integer.parseInt(currentStreams.get(index).getStreamId()), allowedFormat, focusPlayPause);
                                    vlcPlayer.retryCount = 0;
                                    vlcPlayer.retrying = false;
                                }
                            }, 1500);

                            videoSwitchHandler.removeCallbacksAndMessages(null);
                            showLoadingProgram();
                            videoSwitchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateCurrentProgram(currentStreams.get(index).getEpgChannelId(), currentStreams.get(index).getLogo());
                                }
                            }, 300);
                            currentVideoId = Integer.parseInt(currentStreams.get(index).getStreamId());
                            if (playingVideoEditor != null) {
                                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(currentStreams.get(index).getStreamId()));
                                playingVideoEditor.apply();
                            }

                            if (playingPositionEditor != null) {
                                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                                playingPositionEditor.apply();
                            }
                        }

                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            case R.id.vlc_exo_audio:
            // The audio and subtitle buttons open the same combined track popup.
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    showSubtitleMenu(context);
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // The aspect ratio only changes while a stream is playing.
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) vlcPlayer.toggleAspectRatio();
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }

                break;

            case R.id.btn_list:
                // The list button shows or hides the app bar and moves focus to it, whatever the
                // controls' visibility.
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;
        }
    }

    /**
     * Opens a file chooser at the external storage root, but only when read permission is already
     * granted. Otherwise checkStoragePermission starts the request and nothing opens until browse
     * is pressed again.
     */
    public void openFilePicker() {
        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(context)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .show(NSTVLCPlayerEPGActivity.this);
        }
    }


    /**
     * Makes the video surface fill its parent and hides the settings layout. It then passes
     * focusPlayPause to the player, shows the overlay with a new hide timer, and focuses pause or
     * play to match the player state. onResume calls it only when currentStreams is non-empty.
     */
    public void startPlayback() {
        vlcPlayer.hideSystemUi();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        FrameLayout.LayoutParams param;
        param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(param);

        settingsLayout.setVisibility(View.GONE);

        vlcPlayer.setFocusPlayPause(focusPlayPause);

        cancelHideControls();
        showControls();
        scheduleHideControls();

        // Focus follows the state: pause when already playing, play otherwise.
        if (vlcPlayer.mediaPlayer.isPlaying()) pauseButton.requestFocus();
        else playButton.requestFocus();

    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        return false;
    }

    /**
     * Cancels a pending delayed channel start and leaves the overlay visible with its timer. It
     * pauses playback and shows the play button. onResume then reloads the list and calls
     * playStreamAt, which starts the stream again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Stops a queued initPlayer from a recent next or prev so it cannot start while the screen
        // is in the background.
        controlHandler.removeCallbacksAndMessages(null);
        cancelHideControls();
        showControls();
        scheduleHideControls();
        if (vlcPlayer.mediaPlayer != null && vlcPlayer.libVlc != null) {
            if (pauseButton != null) {
                vlcPlayer.mediaPlayer.pause();
                showPlayButton();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (vlcPlayer != null) vlcPlayer.hideSystemUi();

        // "0" loads all live streams with locked categories removed.
        if (categoryFilter != null && !categoryFilter.equals("") && categoryFilter.equals("0")) {

            loadAllLiveStreams();
            if (currentStreams != null && currentStreams.size() != 0) {
                playStreamAt(currentStreams, playingIndex);
            } else {
                showNoChannels();
            }

        } else if (categoryFilter != null && !categoryFilter.equals("") && categoryFilter.equals("-1")) {
            // "-1" loads the favourites list.
            loadFavouriteChannels();
            if (currentStreams != null && currentStreams.size() != 0) {
                playStreamAt(currentStreams, playingIndex);
            } else {
                showNoChannels();
            }
        } else {
            // Any other value loads that single category without lock filtering.
            loadChannelsByCategory(categoryFilter);
            if (currentStreams != null && currentStreams.size() != 0 ) {
                playStreamAt(currentStreams, playingIndex);
            } else {
                showNoChannels();
            }
        }
        // Runs after playStreamAt, which hid the overlay, so the overlay comes back with a fresh 7
        // second timer and focus.
        if (currentStreams != null && currentStreams.size() != 0) startPlayback();
    }

    @Override
    protected void onStop()
    {
        // Passes the focus flag to the player before the screen stops.
        vlcPlayer.setFocusPlayPause(focusPlayPause);
        super.onStop();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    /**
     * The overlay is three views shown together. onBackPressed and Enter test app_video_top_box,
     * and onClick tests controls.
     */
    public void showControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the same three views that showControls shows.
     */
    public void hideControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * Category "0" requests every live stream. When any lock exists, locked categories are removed
     * through filterStreams, and currentStreams then refers to the shared filteredStreams list.
     * Without locks, currentStreams is the unfiltered query result.
     */
    public void loadAllLiveStreams() {
        int lockCount = streamDb.getLockCount();
        liveStreams = streamDb.getStreamsByCategory("0", "live");
        if (lockCount > 0 && liveStreams != null) {
            if (lockedCategoryIds != null) {
                liveFilteredStreams = filterStreams(liveStreams, lockedCategoryIds);
            }
            currentStreams = liveFilteredStreams;
        } else {
            currentStreams = liveStreams;
        }

    }

    /**
     * Starts from an empty list, so with no resolvable favourites currentStreams is empty and
     * onResume shows the no-channel message.
     */
    public void loadFavouriteChannels() {
        fallbackStreams = new ArrayList<>();
        loadFavouritesFromDb();
        currentStreams = fallbackStreams;
    }

    /**
     * Turns each live favourite into its stream by category id and stream id, and skips entries
     * with no stream. fallbackStreams is replaced only when at least one entry resolves.
     * getFavourites must return a list, since the loop iterates it directly.
     */
    public void loadFavouritesFromDb() {
        if (streamRepository != null) {
            ArrayList<FavouriteEntry> favourites = streamRepository.getFavourites("live");
            ArrayList<LiveStream> tempStreams = new ArrayList<LiveStream>();
            for (FavouriteEntry entry : favourites) {
                LiveStream stream = new StreamDatabase(context).getStreamByCategoryAndId(entry.getCategoryId(), String.valueOf(entry.getStreamId()));
                if (stream != null) {
                    tempStreams.add(stream);
                }
            }
            if (tempStreams != null && tempStreams.size() != 0) {

                fallbackStreams = tempStreams;
            }
        }
    }

    /**
     * Hides the overlay and the video surface and shows the status layout with the not-found text.
     */
    public void showNoChannels() {
        hideControls();
        videoSurface.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
    }

    /**
     * From API 23, READ_EXTERNAL_STORAGE must be granted at runtime. When it is not, the request
     * dialog starts with request code 1 and false is returned at once, because the answer arrives
     * later. Below API 23 the permission is taken as granted.
     */
    public boolean checkStoragePermission() {
        boolean isGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                isGranted = true;
            } else {
                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        } else {
            Log.v("TAG", "Permission is granted");
            isGranted = true;
        }

        return isGranted;
    }

    /**
     * Scans the channel's guide entries in order for one airing now and fills the now and next
     * panel from it and the entry after it. The progress bar gets the percentage remaining, not
     * the part covered. Example: airingProgress 30 sets progress 70. An entry with 0 covered is
     * skipped and the scan continues. 100 covered or an empty title stops the scan with
     * noEpgAvailable true, so showNoProgram runs.
     */
    @SuppressWarnings("deprecation")
    public void updateCurrentProgram(final String epgChannelID, String channelLogoUrl) {
        // Starts pessimistic. Only a qualifying airing entry clears the flag.
        noEpgAvailable = true;
        if (streamDb != null && epgPrefs != null) {
            // A null or empty EPG channel id skips the lookup, and the no-programme text is shown.
            if (epgChannelID != null && !epgChannelID.equals("")) {
                ArrayList<EpgEntry> epgList;
                epgList = streamDb.getEpgEntries(epgChannelID);

                if (epgList != null) {
                    for (int i = 0; i < epgList.size(); i++) {

                        String startStrTime = epgList.get(i).getStart();
                        String stopStrTime = epgList.get(i).getEnd();

                        String epgTitle = epgList.get(i).getTitle();

                        // toEpochMillis turns the stored start and end strings into times for
                        // isAiring and the time labels.
                        Long startLongTime = UrlUtils.toEpochMillis(startStrTime);
                        Long stopLongTime = UrlUtils.toEpochMillis(stopStrTime);

                        if (UrlUtils.isAiring(startLongTime, stopLongTime, this)) {

                            int percentageCovered = UrlUtils.airingProgress(startLongTime, stopLongTime, this);

                            // Covered 0 means the entry has not progressed, so the scan moves on
                            // to the next entry.
                            if (percentageCovered != 0) {
                                int percentageRemaining = 100 - percentageCovered;

                                if (percentageRemaining != 0 && epgTitle != null && !epgTitle.equals("")) {
                                    noEpgAvailable = false;
                                    progressBar.setProgress(percentageRemaining);
                                    currentProgramText.setText("Now: " + epgTitle);
                                    currentTimeText.setText(timeFormat.format(startLongTime) + " - " + timeFormat.format(stopLongTime));
                                    // The logo loads with a placeholder. With no URL, the
                                    // placeholder drawable is set directly, but only on API 21 and
                                    // up, where the theme-aware getDrawable exists.
                                    if (channelLogoUrl != null && !channelLogoUrl.equals("")) Picasso.with(context).load(channelLogoUrl).placeholder(R.drawable.logo_placeholder_white).into(channelLogo);
                                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) channelLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_placeholder_white, null));
                                    // The next line is filled only when another entry follows.
                                    // Otherwise it keeps the text from showLoadingProgram or from
                                    // an earlier channel.
                                    if (i + 1 < epgList.size()) {

                                        String nextStartStrTime = epgList.get(i + 1).getStart();
                                        String nextStopStrTime = epgList.get(i + 1).getEnd();

                                        String nextEpgTitle = epgList.get(i + 1).getTitle();

                                        Long nextStartLongTime = UrlUtils.toEpochMillis(nextStartStrTime);
                                        Long nextStopLongTime = UrlUtils.toEpochMillis(nextStopStrTime);
                                        nextTimeText.setText(timeFormat.format(nextStartLongTime) + " - " + timeFormat.format(nextStopLongTime));
                                        nextProgramText.setText("Next: " + nextEpgTitle);
                                    }

                                    break;
                                }
                                // Reached when the remaining part is 0 or the title is missing.
                                // The scan ends without filling the panel.
                                noEpgAvailable = true;
                                break;
                            }
                        }

                    }
                } else noEpgAvailable = true;

            } else noEpgAvailable = true;

        }

        if (noEpgAvailable) {
            showNoProgram();
        }
    }


    /**
     * Scales its view to 107% on focus and back to 100% on focus loss over 150 ms. X and Y use
     * separate animators started together.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {

        private final View targetView;

        public FocusScaleListener(View targetView) {
            this.targetView = targetView;
        }

        private void animateScaleX(float endValue) {
            ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(targetView, "scaleX", endValue);
            scaleAnimator.setDuration(150);
            scaleAnimator.start();
        }

        private void animateScaleY(float endValue) {
            ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(targetView, "scaleY", endValue);
            scaleAnimator.setDuration(150);
            scaleAnimator.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                // Logs the view's tag on focus.
                Log.e("id is", targetView.getTag() + "");
                animateScaleX(1.07f);
                animateScaleY(1.07f);
            } else {
                if (!hasFocus) {
                    animateScaleX(1.0f);
                    animateScaleY(1.0f);
                }
            }

        }
    }



}
