/*
 * Runs a live TV player screen with a channel list, category paging, now/next info and a four-slot
 * programme guide, and plays the chosen channel through a VlcPlayer controller. onCreate binds the
 * views, builds the live base URL from saved login values, and assembles the navigable category
 * list: All at index 0, Favourites at 1, an optional Uncategorised entry last, and locked
 * categories removed. onResume then loads the selected category's channels and starts the channel
 * at channelPosition. Most channel changes (list click, next/previous buttons, D-pad, typed
 * numbers) set the controller position, start playback, refresh now/next and the guide through
 * handler posts, and save the stream id to preferences. Fullscreen hides the surrounding layouts,
 * and a handler hides the on-screen controls again after 7 seconds.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppState;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.UrlUtils;
import com.cynorix.iptvsmarterstvbox.model.Category;
import com.cynorix.iptvsmarterstvbox.model.FavouriteEntry;
import com.cynorix.iptvsmarterstvbox.model.LiveStream;
import com.cynorix.iptvsmarterstvbox.model.database.CategoryRecord;
import com.cynorix.iptvsmarterstvbox.model.database.StreamDatabase;
import com.cynorix.iptvsmarterstvbox.model.database.StreamRepository;
import com.cynorix.iptvsmarterstvbox.model.epg.EpgEntry;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.SettingsActivity;
import com.cynorix.iptvsmarterstvbox.view.adapter.ChannelListAdapter;
import com.cynorix.iptvsmarterstvbox.view.player.VlcPlayer;
import com.squareup.picasso.Picasso;
import com.titanium.tv.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class NSTVLCPlayerSkyActivity extends
        AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        SurfaceHolder.Callback,View.OnClickListener ,FileChooserDialog.FileCallback
{

    /**
     * Preferences holding the download state; read only when the recording menu item is chosen, to
     * decide between queuing a download and starting one.
     */
    private static SharedPreferences downloadStatusPrefs;
    /**
     * Supplies the pattern string for timeFormatter in onCreate; every guide and now/next time
     * range is formatted with that pattern.
     */
    private static SharedPreferences timeFormatPrefs;

    boolean hasLoaded = false;
    @BindView(R.id.rl_toolbar)
    RelativeLayout rlToolbar;
    /**
     * Live base URL built in onCreate from the saved server, port and credentials and passed
     * through UrlUtils.formatUrl. Every startPlayback call and every download in this class
     * receives it together with a stream id.
     */
    public String streamUrl;
    Toolbar toolbar;
    /**
     * Cleared when D-pad up is released while the toolbar has focus, and set again on D-pad down
     * outside fullscreen. While false, D-pad left and right do nothing, so moving through toolbar
     * items does not also change the category.
     */
    boolean categoryNavEnabled=true;
    /**
     * Set by resetSearch so the next query-change callback from the toolbar search is swallowed
     * instead of filtering the channel list; that listener clears it again at once.
     */
    boolean suppressSearch=false;

    SearchView searchView;

    VlcPlayer playerController;


    TextView noStreamText,noRecordText;
    /**
     * Records whether setChannelList showed the empty-list message, so resetSearch leaves that
     * message visible instead of hiding it.
     */
    boolean noRecordShown = false;

    public boolean controlsEnabled = true;
    public long overlayTimeoutMs= 2500L;
    public boolean autoHideEnabled = true;
    private String streamBaseUrl = "";


    /**
     * Number of live streams in category "-2". It is -1 until onCreate counts them, and only a
     * positive count appends the Uncategorised entry at the end of the category list.
     */
    int uncategorizedCount = -1;

    /**
     * Index into navigableCategories of the category shown. previousCategory and nextCategory wrap
     * it at both ends, and index 0 is the All entry in both list-building branches of onCreate.
     */
    private int categoryIndex = 0;


    StreamDatabase database;
    private SimpleDateFormat timeFormatter;
    public Context context;
    /**
     * Categories read from the database. In the branch of onCreate without locks, All and
     * Favourites are inserted in front and this same list becomes navigableCategories.
     */
    private ArrayList<Category> categories;
    /**
     * Filled by filterCategories, which appends each category whose id is not locked and returns
     * this same list; onCreate then inserts All and Favourites at positions 0 and 1.
     */
    private ArrayList<Category> visibleCategories;
    private ArrayList<Category> unlockedCategories;
    /**
     * List that category paging steps through. It refers to the same object as either categories
     * or the filtered visibleCategories, so a change to one shows in the other.
     */
    private ArrayList<Category> navigableCategories;
    private ArrayList<Category> extraCategories;
    /**
     * Every live stream of category "0" as last read by loadAllChannels, before locked categories
     * are removed.
     */
    public ArrayList<LiveStream> liveStreams;
    /**
     * Accumulator that filterChannelsByCategory appends to and returns; each load method clears it
     * first, so earlier results do not pile up.
     */
    private ArrayList<LiveStream> filteredStreams;
    /**
     * Holds the result of filterChannelsByCategory, which is the filteredStreams object itself,
     * not a copy.
     */
    private ArrayList<LiveStream> categoryFilteredStreams;
    /**
     * Channel list currently shown and navigated; positions from the player controller index into
     * it. Each load method rebinds it to another list object (liveStreams, the filtered list,
     * favouriteStreams or selectedStreams), so clearing it clears whichever of those it last
     * pointed at.
     */
    private ArrayList<LiveStream> visibleStreams;
    private ArrayList<LiveStream> hiddenStreams;
    /**
     * Streams resolved from saved "live" favourites by loadFavouriteStreams; loadFavourites starts
     * it as a new empty list each time.
     */
    public ArrayList<LiveStream> favouriteStreams;
    /**
     * Streams of selectedCategoryId as read by loadCategoryChannels.
     */
    private ArrayList<LiveStream> selectedStreams;
    private ArrayList<LiveStream> pendingStreams;
    private ArrayList<LiveStream> emptyStreams;
    private ArrayList<CategoryRecord> categoryRecords;
    private ArrayList<FavouriteEntry> filteredFavourites;
    /**
     * Ids of categories whose stored lock status is "1". loadLockedCategoryIds appends to this
     * list and returns it; the filters only test membership, so repeated ids do not change their
     * results.
     */
    private ArrayList<String> lockedCategoryIds=new ArrayList<>();


        /**
         * Recreated on every setChannelList call. Its getItems list, which the search filter can
         * narrow, is the one that the click, long-click and selection listeners index by position.
         */
        ChannelListAdapter channelAdapter;
    public ListView channelListView;
    public RelativeLayout categoriesLayout;
    public RelativeLayout middleLayout;
    private AppCompatImageView categoryBackButton, categoryFwdButton;
        RecyclerView recyclerView;
        ProgressBar channelLoader;
    ProgressBar epgProgressBar;
    public EditText searchEditText;
    public ImageView channelLogo;
    public TextView currentProgramText, currentTimeText, nextProgramText, nextProgramTimeText;
    public LinearLayout seekbarTimeLayout;

    public String currentStreamName;
    public int currentStreamId;


    TextView epg1Program, epg2Program, epg3Program, epg4Program;


    TextView dateText, timeText;
    TextView videoWidthText,videoHeightText,videoMarginText;

    TextView noAudioTrackText;

    TextView audioDelayText;

    View audioDelayPlusView;

    View audioDelayMinusView;

    TextView noSubtitleTrackText;

    Button browseSubtitleButton;

    TextView subtitleDelayText;

    View subtitleDelayPlusView;

    View subtitleDelayMinusView;

    /**
     * switchHandler delays playback 1500 ms after next or previous, hideHandler hides the controls
     * after 7000 ms, epgHandler loads the guide boxes after 500 ms, playHandler refreshes now/next
     * after 300 ms, and numberHandler waits 3000 ms after the last digit before jumping. Most
     * paths clear a handler's callbacks before posting to it, so during rapid input only the
     * latest request runs.
     */
    Handler switchHandler, hideHandler, epgHandler,playHandler,numberHandler;

    /**
     * Runs ClockUpdater for the whole life of the activity; onDestroy interrupts it so its loop
     * ends.
     */
    Thread clockThread;

    /**
     * jumpLayout and jumpText show the digits typed so far; jumpChannelNumber holds the completed
     * number once the 3 second wait ends.
     */
    LinearLayout jumpLayout;
    TextView jumpText;
    String jumpChannelNumber;

    /**
     * Set together with jumpPending after a successful number jump, so restoreLayout selects the
     * jumped channel by its number instead of the saved list position.
     */
    public boolean jumpByNumber = false;

    RelativeLayout settingsLayout,skyLayout;
    LinearLayout hideLayout1;
    LinearLayout hideLayout4;

    RelativeLayout hideLayout5;

    RelativeLayout hideLayout6;

    RelativeLayout footerLayout;

    RelativeLayout videoBoxLayout;




    /**
     * Recomputed on each updateNowNext call. It stays true unless a currently airing entry with a
     * nonzero remaining share and a non-empty title is found, and when true the not-found text is
     * shown.
     */
    public boolean noEpgAvailable = true;


    /**
     * True after toggleFullscreen and false after restoreLayout. It decides whether digits,
     * channel keys, D-pad and Enter switch channels or page categories, and startPlayback receives
     * it.
     */
    public boolean fullscreenMode = false;
    /**
     * Set by the next and previous buttons and by a number jump. On leaving fullscreen,
     * restoreLayout then reloads the All or Favourites list and reselects the channel before
     * clearing it.
     */
    public boolean jumpPending = false;
    TextView epg1Date, epg2Date, epg3Date, epg4Date;

    LinearLayout epg1Box, epg2Box, epg3Box, epg4Box, noGuideLayout,epgLoaderLayout;
    public boolean listReady = true;
    ProgressBar listLoader;

    /**
     * Stream container format read from the "allowedFormat" preferences; it is passed to every
     * startPlayback call and to the download calls.
     */
    public  String allowedFormat;
    private SharedPreferences allowedFormatPrefs;
    /**
     * Each track id and each delay is kept in its own preferences file under a key equal to the
     * file name.
     */
    private SharedPreferences subtitleTrackPrefs,audioTrackPrefs;
    private SharedPreferences audioDelayPrefs,subtitleDelayPrefs;
    private SharedPreferences.Editor subtitleTrackEditor,audioTrackEditor,audioDelayEditor,subtitleDelayEditor;
    /**
     * "0" means All, "-1" Favourites, "-2" the Uncategorised entry, and any other value a database
     * category id; onResume, restoreLayout and the paging methods branch on it.
     */
    String selectedCategoryId = "";
    String selectedCategoryName = "";
    /**
     * Index that playChannelAt plays from visibleStreams. Other paths derive it from a channel
     * number, searching either visibleStreams or the selected category's database list with
     * indexOfChannel.
     */
    private int channelPosition = 0;
    /**
     * Digits typed in fullscreen, appended in onKeyUp; it is emptied once the 3 second wait ends
     * and the lookup runs.
     */
    StringBuilder numberInput = new StringBuilder();

    public View playButton, pauseButton, nextButton, prevButton, listButton, aspectButton, subtitleButton, audioButton;

    /**
     * The current stream id and list position are stored in two separate preference files on each
     * channel change; restoreLayout reads the position back to reselect the list row.
     */
    private SharedPreferences playingPrefs;
    private SharedPreferences playingPositionPrefs;
    private SharedPreferences.Editor playingEditor;
    private SharedPreferences.Editor positionEditor;

    /**
     * Set by playChannelAt so that the next item-selected callback of the channel list is ignored
     * once, instead of reloading the guide for the row that merely received focus.
     */
    private Boolean skipSelection = false;
    Menu optionsMenu;
    MenuItem menuItem;

    SurfaceView subtitleSurface;
    LinearLayout statusLayout;
    TextView statusText;


    /**
     * Builds a full-screen popup listing the controller's subtitle and audio tracks as radio
     * buttons, with plus and minus steppers for audio and subtitle delay. It does nothing unless
     * media is playing. The pre-checked button is the one whose id matches the id stored in
     * preferences, and choosing a track applies it to the player, stores it and closes the popup
     * 500 ms later.
     */
    @SuppressLint("ResourceType")
    private void showTrackPopup(Context context) {
        if((playerController != null) && (playerController.mediaPlayer != null) && (playerController.libVlc != null) && (playerController.mediaPlayer.isPlaying())){
            RadioGroup subtitleRadioGroup = (RadioGroup) findViewById(R.id.subtitle_radio_group);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert inflater != null;
            View popupView = inflater.inflate(R.layout.subtitle_layout, subtitleRadioGroup);
            subtitlePopup = new PopupWindow(context);
            subtitlePopup.setContentView(popupView);

            subtitlePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            subtitlePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            subtitlePopup.setFocusable(true);
            // Closing the popup asks the controller to hide the system UI again.
            subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if(playerController != null){
                        playerController.hideSystemUi();
                    }
                }
            });

            RelativeLayout subtitleLayout = (RelativeLayout) popupView.findViewById(R.id.rl_subtitle_layout);
            RadioGroup subtitleGroup = (RadioGroup) popupView.findViewById(R.id.subtitle_radio_group);
            RadioGroup audioGroup = (RadioGroup) popupView.findViewById(R.id.audio_radio_group);
            noAudioTrackText = (TextView) popupView.findViewById(R.id.tv_no_audio_track);
            noSubtitleTrackText = (TextView) popupView.findViewById(R.id.tv_no_subtitle_track);
            audioDelayPlusView = popupView.findViewById(R.id.audio_delay_plus);
            audioDelayText = (TextView) popupView.findViewById(R.id.audio_delay_ms);
            audioDelayMinusView = popupView.findViewById(R.id.audio_delay_minus);
            subtitleDelayPlusView = popupView.findViewById(R.id.subtitle_delay_plus);
            subtitleDelayText = (TextView) popupView.findViewById(R.id.subtitle_delay_ms);
            subtitleDelayMinusView = popupView.findViewById(R.id.subtitle_delay_minus);
            browseSubtitleButton = (Button) popupView.findViewById(R.id.bt_browse_subtitle);

            String current_subtitle_track = "";
            String current_audio_track = "";

            // Stored ids are strings, so "-1" in preferences matches the track whose id is -1
            // through the String.valueOf comparison below.
            subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack",MODE_PRIVATE);
            current_subtitle_track = subtitleTrackPrefs.getString("currentSubtitleTrack","");

            audioTrackPrefs = getSharedPreferences("currentAudioTrack",MODE_PRIVATE);
            current_audio_track = audioTrackPrefs.getString("currentAudioTrack","");

            boolean subtitle_tracks_present = false;
            boolean audio_tracks_present = false;

            if( (playerController != null) && (playerController.subtitleTracks != null) && (playerController.subtitleTracks.length > 0) ){

                for (int i = 0; i < playerController.subtitleTracks.length; i++) {
                    subtitle_tracks_present = true;
                    RadioButton subtitle_track = new RadioButton(context);
                    subtitle_track.setText(playerController.subtitleTracks[i].name);
                    // A track id of -1 equals View.NO_ID and cannot serve as a view id, and a
                    // RadioGroup reports -1 when nothing is checked. It is therefore replaced by
                    // the sentinel 111111, which the checked-change listener maps back to -1.
                    if(playerController.subtitleTracks[i].id == -1){
                        subtitle_track.setId(111111);
                    } else {
                        subtitle_track.setId(playerController.subtitleTracks[i].id);
                    }
                    subtitle_track.setTextSize(18);
                    subtitle_track.setTextColor(getResources().getColor(R.color.black));
                    subtitle_track.setPadding(10, 10, 15, 10);
                    subtitle_track.setOnFocusChangeListener(new FocusScaleListener(subtitle_track));
                    // Marks the button whose id matches the stored track, so reopening the popup
                    // shows the last choice as checked.
                    if((current_subtitle_track != null) && (current_subtitle_track.equals(String.valueOf(playerController.subtitleTracks[i].id)))){
                        subtitle_track.setChecked(true);
                    }

                    subtitleGroup.addView(subtitle_track);
                }
            }

            if( (playerController != null) && (playerController.audioTracks != null) && (playerController.audioTracks.length > 0) ){

                for (int i = 0; i < playerController.audioTracks.length; i++) {
                    audio_tracks_present = true;
                    RadioButton audio_track = new RadioButton(context);
                    audio_track.setText(playerController.audioTracks[i].name);
                    // Audio uses the different sentinel 1111111 (seven ones) for the -1 track, and
                    // its listener maps it back to -1 the same way.
                    if(playerController.audioTracks[i].id == -1){
                        audio_track.setId(1111111);
                    } else {
                        audio_track.setId(playerController.audioTracks[i].id);
                    }
                    audio_track.setTextColor(getResources().getColor(R.color.black));
                    audio_track.setTextSize(18);
                    audio_track.setPadding(10, 10, 15, 10);
                    audio_track.setOnFocusChangeListener(new FocusScaleListener(audio_track));
                    if((current_audio_track != null) && (current_audio_track.equals(String.valueOf(playerController.audioTracks[i].id)))){
                        audio_track.setChecked(true);
                    }

                    audioGroup.addView(audio_track);
                }
            }

            // When a group received no buttons, its "no track" label is shown in place of the
            // empty group.
            if(subtitle_tracks_present == false){
                if(noSubtitleTrackText != null){
                    noSubtitleTrackText.setVisibility(View.VISIBLE);
                }
            } else {
                if(noSubtitleTrackText != null){
                    noSubtitleTrackText.setVisibility(View.GONE);
                }
            }

            if(audio_tracks_present == false){
                if(noAudioTrackText != null){
                    noAudioTrackText.setVisibility(View.VISIBLE);
                }
            } else {
                if(noAudioTrackText != null){
                    noAudioTrackText.setVisibility(View.GONE);
                }
            }

            // Writes the player's current delays to preferences and to the two labels before any
            // stepper is pressed; the labels must exist before updateDelayLabel touches them.
            updateDelayLabel("audio");
            updateDelayLabel("subtitle");

            // Each press shifts the delay by 50000 in the player's units. updateDelayLabel divides
            // by 1000, so one press changes the label by 50 ms, e.g. from "0 ms" to "50 ms".
            audioDelayPlusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustAudioDelay(50000);
                }
            });

            audioDelayMinusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustAudioDelay(-50000);
                }
            });

            subtitleDelayPlusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustSubtitleDelay(50000);
                }
            });

            subtitleDelayMinusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustSubtitleDelay(-50000);
                }
            });

            // Persists the checked id (with the sentinel mapped back to -1), applies it to the
            // controller, then dismisses the popup after 500 ms.
            subtitleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    subtitleTrackEditor = subtitleTrackPrefs.edit();
                    if(checkedId == 111111){
                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                        playerController.setSubtitleTrack(-1);
                    } else {
                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                        playerController.setSubtitleTrack(checkedId);
                    }
                    subtitleTrackEditor.apply();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            subtitlePopup.dismiss();
                        }
                    }, 500);
                }
            });

            // Same flow for audio as for subtitles: persist the id, set the track on the
            // controller, close after 500 ms.
            audioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    audioTrackEditor = audioTrackPrefs.edit();
                    if (checkedId == 1111111) {
                        audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                        playerController.setAudioTrack(-1);
                    } else {
                        audioTrackEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                        playerController.setAudioTrack(checkedId);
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

            // A tap on the popup's outer layout closes it without changing any track.
            subtitleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subtitlePopup.dismiss();
                }
            });

            // Opens the storage file chooser; it opens only when the read-storage permission is
            // already granted.
            browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSubtitleBrowser();
                }
            });

            subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
            subtitlePopup.showAtLocation(popupView, Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * Fills the four guide boxes for an EPG channel id. It first hides every box, the no-guide
     * layout and the loader, then finds the first entry that UrlUtils.isAiring reports as current
     * and shows it and up to three following entries. Example: with six entries and the third
     * airing, boxes 1 to 4 show entries 3 to 6; if the fifth is airing, only boxes 1 and 2 appear.
     * If nothing airs, every box stays hidden.
     */
    private void loadEpgForStream(String streamName) {
        epg1Box.setVisibility(View.GONE);
        epg2Box.setVisibility(View.GONE);
        epg3Box.setVisibility(View.GONE);
        epg4Box.setVisibility(View.GONE);
        noGuideLayout.setVisibility(View.GONE);
        // Hiding the loader here ends the loading state that callers show just before posting this
        // method.
        epgLoaderLayout.setVisibility(View.GONE);

        // An empty or missing EPG id leaves the guide area blank after the hiding above.
        if (streamName == null || streamName.equals("")) {
            return;
        }

        if(database != null){
            ArrayList<EpgEntry> epgEntries = database.getEpgEntries(streamName);

            if(epgEntries != null){
                for(int i = 0; i < epgEntries.size(); i++) {
                    String event_start = epgEntries.get(i).getStart();
                    String event_end = epgEntries.get(i).getEnd();
                    String event_title = epgEntries.get(i).getTitle();

                    // Entry start and end strings are turned into epoch milliseconds so
                    // timeFormatter can render them and UrlUtils.isAiring can compare them.
                    Long start_time = UrlUtils.toEpochMillis(event_start);
                    Long end_time = UrlUtils.toEpochMillis(event_end);

                    boolean isAiring = UrlUtils.isAiring(start_time, end_time, context);

                    if(isAiring == true) {

                        epg1Date.setText(timeFormatter.format(start_time) + " - " + timeFormatter.format(end_time));
                        epg1Program.setText(event_title);
                        epg1Program.setSelected(true);
                        epg1Box.setVisibility(View.VISIBLE);

                        // Each following slot is filled only if the list reaches that far past the
                        // airing entry, so short lists simply leave later boxes hidden.
                        if (i + 1 < epgEntries.size()) {
                            String event_start_next = epgEntries.get(i+1).getStart();
                            String event_end_next = epgEntries.get(i+1).getEnd();
                            String event_title_next = epgEntries.get(i+1).getTitle();

                            Long start_time_next = UrlUtils.toEpochMillis(event_start_next);
                            Long end_time_next = UrlUtils.toEpochMillis(event_end_next);

                            epg2Date.setText(timeFormatter.format(start_time_next) + " - " + timeFormatter.format(end_time_next));
                            epg2Program.setText(event_title_next);
                            epg2Program.setSelected(true);
                            epg2Box.setVisibility(View.VISIBLE);

                        }

                        if (i + 2 < epgEntries.size()) {
                            String event_start_next = epgEntries.get(i+2).getStart();
                            String event_end_next = epgEntries.get(i+2).getEnd();
                            String event_title_next = epgEntries.get(i+2).getTitle();

                            Long start_time_next = UrlUtils.toEpochMillis(event_start_next);
                            Long end_time_next = UrlUtils.toEpochMillis(event_end_next);

                            epg3Date.setText(timeFormatter.format(start_time_next) + " - " + timeFormatter.format(end_time_next));
                            epg3Program.setText(event_title_next);
                            epg3Program.setSelected(true);
                            epg3Box.setVisibility(View.VISIBLE);

                        }

                        if (i + 3 < epgEntries.size()) {
                            String event_start_next = epgEntries.get(i+3).getStart();
                            String event_end_next = epgEntries.get(i+3).getEnd();
                            String event_title_next = epgEntries.get(i+3).getTitle();

                            Long start_time_next = UrlUtils.toEpochMillis(event_start_next);
                            Long end_time_next = UrlUtils.toEpochMillis(event_end_next);

                            epg4Date.setText(timeFormatter.format(start_time_next) + " - " + timeFormatter.format(end_time_next));
                            epg4Program.setText(event_title_next);
                            epg4Program.setSelected(true);
                            epg4Box.setVisibility(View.VISIBLE);

                        }

                        // Only the first airing entry is used; later matches are never considered.
                        break;
                    }
                }
            }
        }
    }

    private PopupWindow subtitlePopup;
    private TextView playerOverlayInfo;

    /**
     * Saves a favourite of type "live" through the repository, refreshes the adapter and shows a
     * toast with the channel name. Nothing happens unless the context, adapter and repository all
     * exist.
     */
    private void addToFavourites(String categoryId, int streamId, String name) {
        if(context != null && channelAdapter != null && liveStreamStore != null) {
            FavouriteEntry favouriteEntry = new FavouriteEntry();
            favouriteEntry.setCategoryId(categoryId);
            favouriteEntry.setStreamId(streamId);
            liveStreamStore.addFavourite(favouriteEntry, "live");
            channelAdapter.notifyDataSetChanged();
            UrlUtils.showToast(context, name + getResources().getString(R.string.add_fav));
        }
    }

    /**
     * Removes the favourite by stream id and category id for type "live", then refreshes the
     * adapter and shows a toast; the same three preconditions as addToFavourites apply.
     */
    private void removeFromFavourites(String categoryId, int streamId, String name) {
        if(context != null && channelAdapter != null && liveStreamStore != null) {
            liveStreamStore.removeFavourite(streamId, categoryId, "live");
            channelAdapter.notifyDataSetChanged();
            UrlUtils.showToast(context, name + getResources().getString(R.string.rem_fav));
        }
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {
    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
    }

    /**
     * Focus listener attached to each track radio button. On gaining focus it logs the view's tag
     * and sets the checkbox selector background; on losing focus it animates scaleX and scaleY
     * back to 1 over 150 ms.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {

        private final View target;

        public FocusScaleListener(View target) {
            this.target = target;
        }

        private void animateScaleX(float targetScale) {
            ObjectAnimator scaleAnimation = ObjectAnimator.ofFloat(target, "scaleX", targetScale);
            scaleAnimation.setDuration(150);
            scaleAnimation.start();
        }

        private void animateScaleY(float targetScale) {
            ObjectAnimator scaleAnimation = ObjectAnimator.ofFloat(target, "scaleY", targetScale);
            scaleAnimation.setDuration(150);
            scaleAnimation.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                Log.e("id is", ""+target.getTag());

                v.setBackground(getResources().getDrawable(R.drawable.selector_checkbox));

            } else if (!hasFocus) {
                animateScaleX(1f);
                animateScaleY(1f);

            }
        }
    }

    /**
     * Reads the player's audio or subtitle (SPU) delay, stores the raw value as a string in its
     * own preferences file, and shows the value divided by 1000 with an "ms" suffix, e.g. a raw
     * 150000 shows "150 ms". Any other option string sets both labels to "0 ms" and leaves the
     * player alone. The popup labels must already be bound.
     */
    private void updateDelayLabel(String delay_option){
        if(delay_option.equals("audio")){
            String current_audio_delay = "" + playerController.mediaPlayer.getAudioDelay()/1000L;
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay",MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(playerController.mediaPlayer.getAudioDelay()) );
            audioDelayEditor.apply();
            String current_delay_format = current_audio_delay + " ms";
            audioDelayText.setText(current_delay_format);
        } else if(delay_option.equals("subtitle")){
            String current_subtitle_delay = "" + playerController.mediaPlayer.getSpuDelay()/1000L;
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay",MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(playerController.mediaPlayer.getSpuDelay()) );
            subtitleDelayEditor.apply();
            String current_delay_format = current_subtitle_delay + " ms";
            subtitleDelayText.setText(current_delay_format);
        } else {
            String current_delay_format = "0 ms";
            subtitleDelayText.setText(current_delay_format);
            audioDelayText.setText(current_delay_format);
        }
    }

    /**
     * Plays the entry at channelPosition in the given list. It parses its number and stream id,
     * moves the controller position, saves id and position, marks a stream active, shows "number -
     * name", starts playback, then posts now/next after 300 ms and the guide after 500 ms.
     * channelPosition must lie within the list, and Integer.parseInt throws if the number or id is
     * not numeric.
     */
    private void playChannelAt(final ArrayList<LiveStream> visibleStreams) {
        if (visibleStreams != null && visibleStreams.size() > 0) {
            int num = Integer.parseInt(visibleStreams.get(channelPosition).getNum());
            String name = visibleStreams.get(channelPosition).getName();
            int streamId = Integer.parseInt(visibleStreams.get(channelPosition).getStreamId());
            final String epgStreamName = visibleStreams.get(channelPosition).getEpgChannelId();
            final String channelLogoUrl = visibleStreams.get(channelPosition).getLogo();

            playerController.setPosition(channelPosition);
            if(playingEditor != null){
                playingEditor.putString("currentlyPlayingVideo",String.valueOf(visibleStreams.get(channelPosition).getStreamId()));
                playingEditor.apply();
            }
            if(positionEditor != null){
                positionEditor.putString("currentlyPlayingVideoPosition",String.valueOf(channelPosition));
                positionEditor.apply();
            }

            currentStreamId = streamId;
            currentStreamName = epgStreamName;
            // The shared active flag lets toggleFullscreen act and restoreLayout reattach the
            // video-box click listener.
            AppState.streamActive = true;

            playerController.showStatus(num+" - "+name);

            // The controller's focus flag, saved in onStop and by the fullscreen toggles, carries
            // the fullscreen state across a stop and resume; the result equals isFocusPlayPause()
            // in both branches.
            if(playerController.isFocusPlayPause()){
                fullscreenMode = playerController.isFocusPlayPause();
            } else {
                fullscreenMode = false;
            }

            playerController.cancelHideCallbacks();

            playerController.startPlayback(streamUrl, streamId, allowedFormat, fullscreenMode);

            // Resetting the controller's retry counters gives the new channel a fresh retry state
            // instead of inheriting the previous channel's attempts.
            playerController.retryCount = 0;
            playerController.retrying = false;

            // Dropping pending now/next posts keeps a slower earlier channel from overwriting the
            // footer after this one.
            playHandler.removeCallbacksAndMessages(null);
            showEpgLoading();
            playHandler.postDelayed(new Runnable() {
                public void run() {
                    updateNowNext(epgStreamName, channelLogoUrl);
                }
            }, 300);

            epgLoaderLayout.setVisibility(View.VISIBLE);
            epgHandler.postDelayed(new Runnable() {
                public void run() {
                    loadEpgForStream(currentStreamName);
                }
            }, 500);

            if (channelListView != null) {
                channelListView.requestFocus();
            }

            // Focusing the list just above may fire an item selection; skipping it once keeps the
            // guide posted here from being replaced.
            skipSelection = true;

            hideControls();
        }
    }

    /**
     * Linear search for the first stream whose number equals channelNumber. It returns 0 when none
     * matches, so a missing number selects the first row. Example: numbers [5, 7, 9] with 7 give
     * 1, with 8 give 0. A non-numeric number field throws NumberFormatException.
     */
    public int indexOfChannel(ArrayList<LiveStream> streams, int channelNumber) {
        for (int i = 0; i < streams.size(); i++) {
            int num = Integer.parseInt(streams.get(i).getNum());
            if (num == channelNumber) {
                return i;
            }
        }
        return 0;
    }

    /**
     * True as soon as any stream belongs to any listed category; the number jump uses it to refuse
     * channels in locked categories.
     */
    private boolean containsLockedStream(ArrayList<LiveStream> streams, ArrayList<String> categoryIds) {
        for (LiveStream stream : streams) {
            for (String catId : categoryIds) {
                if (stream.getCategoryId().equals(catId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Appends every category whose id is not in categoryIds to the visibleCategories field and
     * returns that field, so the result and visibleCategories are one list. Example: categories A,
     * B, C with B locked add A and C.
     */
    private ArrayList<Category> filterCategories(ArrayList<Category> categories, ArrayList<String> categoryIds) {
        for (Category category : categories) {
            boolean found = false;

            for (String catId : categoryIds) {
                if (category.getId().equals(catId)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                visibleCategories.add(category);
            }
        }
        return visibleCategories;
    }

    /**
     * Builds a fresh list of favourites whose category id is not in categoryIds; unlike the other
     * two filters it does not reuse a field's earlier contents.
     */
    private ArrayList<FavouriteEntry> filterFavouritesByCategory(ArrayList<FavouriteEntry> favourites, ArrayList<String> categoryIds) {
        filteredFavourites = new ArrayList<>();

        for (FavouriteEntry favourite : favourites) {
            boolean found = false;

            for (String catId : categoryIds) {
                if (favourite.getCategoryId().equals(catId)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                filteredFavourites.add(favourite);
            }
        }
        return filteredFavourites;
    }

    /**
     * Appends each stream outside the given categories to the filteredStreams field and returns
     * that field; callers clear filteredStreams first so each result holds only the current pass.
     */
    private ArrayList<LiveStream> filterChannelsByCategory(ArrayList<LiveStream> liveStreams, ArrayList<String> categoryIds) {

        for (LiveStream channel : liveStreams) {
            boolean found = false;

            for (String catId : categoryIds) {
                if (channel.getCategoryId().equals(catId)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                filteredStreams.add(channel);
            }
        }
        return filteredStreams;
    }

    private StreamRepository liveStreamStore;

    /**
     * Resets the progress bar and shows loading text in the now and next fields; the
     * channel-change paths call it just before posting updateNowNext.
     */
    private void showEpgLoading() {
        epgProgressBar.setProgress(0);
        currentProgramText.setText(getResources().getString(R.string.now_loading));
        currentTimeText.setText("");
        nextProgramText.setText(getResources().getString(R.string.next_loading));
        nextProgramTimeText.setText("");

    }

    /**
     * Shown by updateNowNext whenever no usable airing programme was found; the progress bar is
     * zeroed as well.
     */
    private void showEpgNotFound() {
        epgProgressBar.setProgress(0);
        currentProgramText.setText(getResources().getString(R.string.now_program_found));
        currentTimeText.setText("");
        nextProgramText.setText(getResources().getString(R.string.next_program_found));
        nextProgramTimeText.setText("");
    }

    /**
     * Fills the now/next footer for an EPG channel id. For the first airing entry with nonzero
     * UrlUtils.airingProgress, it sets the bar to 100 minus that progress, shows title, time range
     * and logo, plus the following entry if one exists. Example: progress 30 sets the bar to 70.
     * An airing entry with progress 0 is skipped and the search continues; a nonzero one ends the
     * search. If its remaining share is 0 or its title is empty, the not-found text is shown.
     */
    public void updateNowNext(String streamName, String channelLogoUrl) {

        noEpgAvailable = true;

        // epgShiftPrefs is the login preferences file opened in onCreate; if it or the database is
        // missing, the method falls through to the not-found text.
        if(database != null && epgShiftPrefs != null){

            if (streamName != null && !streamName.equals("")) {

                ArrayList<EpgEntry> epgEntries = database.getEpgEntries(streamName);

                if (epgEntries != null) {
                    for (int i = 0; i < epgEntries.size(); i++) {
                        String event_start = epgEntries.get(i).getStart();
                        String event_end = epgEntries.get(i).getEnd();
                        String event_title = epgEntries.get(i).getTitle();

                        Long start_time = UrlUtils.toEpochMillis(event_start);
                        Long end_time = UrlUtils.toEpochMillis(event_end);

                        boolean isAiring = UrlUtils.isAiring(start_time, end_time, NSTVLCPlayerSkyActivity.this);

                        if (isAiring == true) {

                            int progress = UrlUtils.airingProgress(start_time, end_time, NSTVLCPlayerSkyActivity.this);

                            if (progress != 0) {
                                int remaining = 100 - progress;
                                if( (remaining != 0) && (event_title != null) && (!event_title.equals("")) ){
                                    noEpgAvailable = false;
                                    epgProgressBar.setProgress(remaining);
                                    currentProgramText.setText(context.getResources().getString(R.string.now) + event_title);
                                    currentTimeText.setText(timeFormatter.format(start_time) + " - " + timeFormatter.format(end_time));
                                    if (channelLogoUrl != null && !channelLogoUrl.equals("")) {
                                        // Picasso loads the logo resized to 80 by 55 with a
                                        // placeholder. Without a URL, the placeholder drawable is
                                        // set only on API 21 and above, because the two-argument
                                        // getDrawable call needs that level.
                                        Picasso.with(context).load(channelLogoUrl).resize(80,55).placeholder(R.drawable.logo_placeholder_white).into(channelLogo);
                                    } else {
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                            channelLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_placeholder_white, null));
                                        }
                                    }

                                    if (i + 1 < epgEntries.size()) {
                                        String event_start_next = epgEntries.get(i + 1).getStart();
                                        String event_end_next = epgEntries.get(i + 1).getEnd();
                                        String event_title_next = epgEntries.get(i + 1).getTitle();

                                        Long start_time_next = UrlUtils.toEpochMillis(event_start_next);
                                        Long end_time_next = UrlUtils.toEpochMillis(event_end_next);

                                        nextProgramTimeText.setText(timeFormatter.format(start_time_next) + " - " + timeFormatter.format(end_time_next));
                                        nextProgramText.setText(context.getResources().getString(R.string.next) + event_title_next);
                                    }

                                    break;
                                }

                                // Reached when the airing entry has no remaining share or no
                                // title; the loop stops here and the not-found text follows.
                                noEpgAvailable = true;
                                break;
                            }
                        }
                    }
                } else {
                    noEpgAvailable = true;
                }
            } else {
                noEpgAvailable = true;
            }
        }

        if(noEpgAvailable) {
            showEpgNotFound();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    private SharedPreferences epgShiftPrefs;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Window features must be requested before content is added, so this comes before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vlcplayer_sky);
        ButterKnife.bind(this);

        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

        context = NSTVLCPlayerSkyActivity.this;

        // The login file is opened twice, as loginPrefs for credentials and as epgShiftPrefs,
        // which updateNowNext requires to be non-null.
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        epgShiftPrefs = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        allowedFormatPrefs = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        playingPrefs = getSharedPreferences("currentlyPlayingVideo", MODE_PRIVATE);
        playingEditor = playingPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
        positionEditor = playingPositionPrefs.edit();

        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        allowedFormat = allowedFormatPrefs.getString("allowedFormat", "");

        String defaultUrl = loginPrefs.getString("serverUrl", "");
        String defaultPort = loginPrefs.getString("serverPort", "");

        // Category 0, which is also the value when the extra is absent, starts on All, -1 on
        // Favourites and -2 on Uncategorised; any other value is resolved through the stream id
        // instead.
        final int streamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        final int categoryId = getIntent().getIntExtra("OPENED_CAT_ID", 0);

        streamBaseUrl = "http://" + defaultUrl + ":" + defaultPort + "/live"+"/"+username+"/"+password+"/";
        streamUrl = UrlUtils.formatUrl(streamBaseUrl);

        database = new StreamDatabase(this);
        liveStreamStore = new StreamRepository(context);
        switchHandler = new Handler();
        hideHandler = new Handler();
        epgHandler = new Handler();
        playHandler = new Handler();
        numberHandler = new Handler();

        epgProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        seekbarTimeLayout = (LinearLayout) findViewById(R.id.ll_seekbar_time);
        channelLogo = (ImageView) findViewById(R.id.iv_channel_logo);
        currentProgramText = (TextView) findViewById(R.id.tv_current_program);
        currentTimeText = (TextView) findViewById(R.id.tv_current_time);
        nextProgramText = (TextView) findViewById(R.id.tv_next_program);
        nextProgramTimeText = (TextView) findViewById(R.id.tv_next_program_time);

        categoryBackButton = (AppCompatImageView) findViewById(R.id.btn_category_back);
        categoryFwdButton = (AppCompatImageView) findViewById(R.id.btn_category_fwd);

        categoryTitle = (TextView) findViewById(R.id.tv_categories_view);

        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        channelLoader = (ProgressBar) findViewById(R.id.pb_loader);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        noStreamText = (TextView) findViewById(R.id.tv_noStream);
        noRecordText = (TextView) findViewById(R.id.tv_no_record_found);

        appBarLayout = (AppBarLayout) findViewById(R.id.appbar_toolbar);
        settingsLayout = (RelativeLayout) findViewById(R.id.rl_settings);
        skyLayout = (RelativeLayout) findViewById(R.id.rl_nst_player_sky_layout);
        hideLayout1 = (LinearLayout) findViewById(R.id.ll_layout_to_hide_1);
        hideLayout4 = (LinearLayout) findViewById(R.id.ll_layout_to_hide_4);
        hideLayout5 = (RelativeLayout) findViewById(R.id.rl_layout_to_hide_5);
        hideLayout6 = (RelativeLayout) findViewById(R.id.rl_layout_to_hide_6);
        footerLayout = (RelativeLayout) findViewById(R.id.rl_footer_info);
        videoBoxLayout = (RelativeLayout) findViewById(R.id.rl_video_box);

        epg1Box = (LinearLayout) findViewById(R.id.ll_epg1_box);
        epg2Box = (LinearLayout) findViewById(R.id.ll_epg2_box);
        epg3Box = (LinearLayout) findViewById(R.id.ll_epg3_box);
        epg4Box = (LinearLayout) findViewById(R.id.ll_epg4_box);
        noGuideLayout = (LinearLayout) findViewById(R.id.ll_no_guide);
        epgLoaderLayout = (LinearLayout) findViewById(R.id.ll_epg_loader);

        epg1Date = (TextView) findViewById(R.id.tv_epg1_date);
        epg2Date = (TextView) findViewById(R.id.tv_epg2_date);
        epg3Date = (TextView) findViewById(R.id.tv_epg3_date);
        epg4Date = (TextView) findViewById(R.id.tv_epg4_date);
        epg1Program = (TextView) findViewById(R.id.tv_epg1_program);
        epg2Program = (TextView) findViewById(R.id.tv_epg2_program);
        epg3Program = (TextView) findViewById(R.id.tv_epg3_program);
        epg4Program = (TextView) findViewById(R.id.tv_epg4_program);

        dateText = (TextView) findViewById(R.id.date);
        timeText = (TextView) findViewById(R.id.time);
        videoWidthText = (TextView) findViewById(R.id.tv_video_width);
        videoHeightText = (TextView) findViewById(R.id.tv_video_height);
        videoMarginText = (TextView) findViewById(R.id.tv_video_margin_right);

        playerOverlayInfo = (TextView) findViewById(R.id.player_overlay_info);

        jumpLayout = (LinearLayout) findViewById(R.id.ll_channel_jumping);
        jumpText = (TextView) findViewById(R.id.app_channel_jumping_text);

        seekBar = (SeekBar) findViewById(R.id.vlcSeekbar);

        videoSurface = (SurfaceView) findViewById(R.id.sfView);
        statusLayout = (LinearLayout) findViewById(R.id.app_video_status);
        statusText = (TextView) findViewById(R.id.app_video_status_text);
        subtitleSurface = (SurfaceView) findViewById(R.id.subtitles_surface);
        subtitleTextView = (TextView) findViewById(R.id.txtDisplay);
        listLoader = (ProgressBar) findViewById(R.id.pb_listview_loader);

        surfaceHolder = videoSurface.getHolder();

        // The controller receives the video surface and its holder, the subtitle text view, the
        // seek bar and the subtitle surface. It must exist before onResume, which starts playback
        // through it.
        playerController = new VlcPlayer(this,videoSurface,surfaceHolder,subtitleTextView,seekBar,subtitleSurface);

        toolbar.inflateMenu(R.menu.menu_search);
        appBarLayout.requestFocusFromTouch();
        setSupportActionBar(toolbar);

        // Starts the clock loop that refreshes the date and time labels every 500 ms.
        clockThread = new Thread(new ClockUpdater());
        clockThread.start();

        timeFormatPrefs = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormat = timeFormatPrefs.getString("timeFormat", "");
        timeFormatter = new SimpleDateFormat(timeFormat);

        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);

        fullscreenMode = false;

        // fullscreenMode was set false on the line above, so the video box receives its click
        // listener here; a tap on it enters fullscreen.
        if (!fullscreenMode) {
            findViewById(R.id.app_video_box).setOnClickListener(this);
        }

        channelListView = (ListView) findViewById(R.id.lv_ch);
        searchEditText = (EditText) findViewById(R.id.et_search);
        categoriesLayout = (RelativeLayout) findViewById(R.id.rl_categories_view);
        categoryBackButton.setOnClickListener(this);
        categoryFwdButton.setOnClickListener(this);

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

        listButton = findViewById(R.id.btn_list);
        if (listButton != null) {
            listButton.setOnClickListener(this);
        }

        aspectButton = findViewById(R.id.btn_aspect_ratio);
        if (aspectButton != null) {
            aspectButton.setOnClickListener(this);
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

        // The lists are created before the categories are built because filterCategories and
        // filterChannelsByCategory append to these fields.
        visibleCategories = new ArrayList<>();
        unlockedCategories = new ArrayList<>();
        navigableCategories = new ArrayList<>();
        extraCategories = new ArrayList<>();
        filteredStreams = new ArrayList<>();
        categoryFilteredStreams = new ArrayList<>();
        visibleStreams = new ArrayList<>();
        hiddenStreams = new ArrayList<>();

        selectedStreams = new ArrayList<>();
        pendingStreams = new ArrayList<>();
        emptyStreams = new ArrayList<>();

        categories = database.getCategories();

        Category defaultCategory = new Category();
        Category favouriteCategory = new Category();
        Category blankCategory = new Category();

        defaultCategory.setId("0");
        defaultCategory.setName(getResources().getString(R.string.all));
        favouriteCategory.setId("-1");
        favouriteCategory.setName(getResources().getString(R.string.favourites));

        uncategorizedCount = database.countStreams("-2", "live");

        // Only a positive count appends Uncategorised, and it goes last, which the -2 branch below
        // relies on when it picks the final index.
        if(uncategorizedCount != 0 ){
            if(uncategorizedCount > 0){
                blankCategory.setId("-2");
                blankCategory.setName(getResources().getString(R.string.uncategories));
                categories.add(categories.size(),blankCategory);
            }
        }

        int lockCount = database.getLockCount();
        // Reads lock statuses from the database into lockedCategoryIds; those ids drive both
        // category filtering here and channel filtering in the load methods.
        lockedCategoryIds = loadLockedCategoryIds();

        // With locks, the navigable list is the filtered visibleCategories with All at 0 and
        // Favourites at 1; without locks, the full list gets the same two entries in front.
        // Example: News, Sport and Uncategorised with Sport locked give [All, Favourites, News,
        // Uncategorised].
        if (lockCount > 0 && categories != null) {
            if (lockedCategoryIds != null) {
                unlockedCategories = filterCategories(categories, lockedCategoryIds);
            }

            visibleCategories.add(0, defaultCategory);
            visibleCategories.add(1, favouriteCategory);
            navigableCategories = unlockedCategories;
        } else if (categories != null) {
            categories.add(0, defaultCategory);
            categories.add(1,favouriteCategory);
            navigableCategories = categories;
        }

        if (categoryId == 0) // Initialize with Show All Channels
        {
            selectedCategoryId = "0";
            selectedCategoryName = getResources().getString(R.string.all);
            categoryIndex = 0;
        } else if (categoryId == -1) // Initialize with Favourites
        {
            selectedCategoryId = "-1";
            selectedCategoryName = getResources().getString(R.string.favourites);
            categoryIndex = 1;
        } else if (categoryId == -2) // Initialize with Blank Category
        {
            selectedCategoryId = "-2";
            selectedCategoryName = getResources().getString(R.string.uncategories);
            // Uncategorised was appended last, so the last navigable index is chosen for it.
            categoryIndex = navigableCategories.size() - 1;
        } else // Initialize with Selected Category
        {
            // Looks the stream up by id, takes its category, and finds the stream's row in that
            // category's list by channel number. It then searches the navigable list for the
            // category's index; if the category is absent, for example locked, categoryIndex stays
            // 0.
            ArrayList<LiveStream> tempStreams = database.getStreamsById(streamId);
            if(tempStreams != null && tempStreams.size() > 0){
                selectedCategoryId = tempStreams.get(0).getCategoryId();
                selectedCategoryName = tempStreams.get(0).getCategoryName();
                channelPosition = indexOfChannel(database.getStreamsByCategory(selectedCategoryId, "live"), Integer.parseInt(tempStreams.get(0).getNum()));

                if(navigableCategories != null){
                    for (int i = 0; i < navigableCategories.size(); i++) {
                        String catId = navigableCategories.get(i).getId();
                        if (catId.equals(selectedCategoryId)) {
                            categoryIndex = i;
                            break;
                        }
                    }
                }
            }
        }

        // A tap anywhere on the main layout enters fullscreen; toggleFullscreen acts only while a
        // stream is active.
        skyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFullscreen();
            }
        });

    }

    /**
     * MENU key events go straight to onKeyDown and onKeyUp, bypassing default dispatch, so onKeyUp
     * can open the R.id.empty submenu; all other keys follow normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (keyDown) {
                return onKeyDown(keyCode, event);
            } else {
                return onKeyUp(keyCode, event);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public TextView categoryTitle;

    SeekBar seekBar;
    SurfaceView videoSurface;
    SurfaceHolder surfaceHolder;

    TextView subtitleTextView;

    private SharedPreferences loginPrefs;
    AppBarLayout appBarLayout;

    /**
     * Reads every lock record and appends the category id of each record with status "1" to
     * lockedCategoryIds, then returns that same list. The list is not emptied first, so repeated
     * calls repeat ids.
     */
    private ArrayList<String> loadLockedCategoryIds() {
        categoryRecords = database.getLockStatuses();

        if (categoryRecords != null) {
            for (CategoryRecord record : categoryRecords) {
                if (record.getLockStatus().equals("1")) {
                    lockedCategoryIds.add(record.getCategoryId());
                }
            }
        }
        return lockedCategoryIds;
    }

    /**
     * Flips a view between GONE and VISIBLE; an INVISIBLE view is left unchanged.
     */
    public void toggleView(View v) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        } else if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes shared state, collapses the search and hides the system UI. It then loads the
     * selected category's channels with the loader and plays channelPosition from them, or shows
     * the no-channel message when the list is empty. The load method binds the list to the view
     * 1000 ms later, while playback starts at once from visibleStreams.
     */
    @Override
    protected void onResume() {
        super.onResume();

        UrlUtils.refreshState(context);

        resetSearch();

        if(playerController != null){
            playerController.hideSystemUi();
        }

        if( (selectedCategoryId != null) && (!selectedCategoryId.equals("") && (selectedCategoryId.equals("0")) )  ){
            loadAllChannels(true);

            // Clears the active flag first, so toggleFullscreen stays inert when the list is
            // empty.
            if(visibleStreams.size() == 0){
                AppState.streamActive = false;
            }

            if ( (visibleStreams != null) && (visibleStreams.size() != 0) ) {
                playChannelAt(visibleStreams);
            } else {
                showNoChannels();
            }
        } else if( (selectedCategoryId != null ) && (!selectedCategoryId.equals("") && (selectedCategoryId.equals("-1")) )  ){
            loadFavourites(true);

            if(visibleStreams.size() == 0){
                AppState.streamActive = false;
            }

            if ( (visibleStreams != null) && (visibleStreams.size() != 0) ) {
                playChannelAt(visibleStreams);
            } else {
                showNoChannels();
            }
        } else {
            loadCategoryChannels(true);

            if(visibleStreams.size() == 0){
                AppState.streamActive = false;
            }

            if ( (visibleStreams != null) && (visibleStreams.size() != 0) ) {
                playChannelAt(visibleStreams);
            } else {
                showNoChannels();
            }
        }

    }

    /**
     * Marks no stream active, hides the controls and the video surface, and puts the no-channel
     * text in the status area; the guide loader is hidden as well.
     */
    public void showNoChannels(){

        AppState.streamActive = false;

        hideControls();

        videoSurface.setVisibility(View.GONE);

        statusLayout.setVisibility(View.VISIBLE);

        statusText.setText(getResources().getString(R.string.no_channel_found));

        epgLoaderLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {

        // Saves the fullscreen flag into the controller before release; playChannelAt reads it
        // back on the next resume to restore the mode.
        playerController.setFocusPlayPause(fullscreenMode);

        switchHandler.removeCallbacksAndMessages(null);

        if (playerController != null) {
            playerController.releasePlayer();
        }

        if(channelListView != null){
            // Detaching the adapter here, with the player released, leaves nothing bound to the
            // list while stopped; onResume builds a new adapter.
            channelListView.setAdapter(null);
        }

        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Interrupting the clock thread ends its loop, either at the next loop check or by the
        // InterruptedException from its sleep.
        clockThread.interrupt();
        numberHandler.removeCallbacksAndMessages(null);

        if (playerController != null) {
            playerController.releasePlayer();
        }

        if(channelListView != null){
            channelListView.setAdapter(null);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Formats the current date and clock through UrlUtils on the UI thread, because it is called
     * from the background clock thread; any exception during formatting is ignored.
     */
    public void updateClock() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String date = Calendar.getInstance().getTime().toString();
                    String time = UrlUtils.formatClock(context);
                    date = UrlUtils.formatDate(date);
                    if (timeText != null) {
                        timeText.setText(time);
                    }
                    if (dateText != null) {
                        dateText.setText(date);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Calls updateClock every 500 ms. On InterruptedException it sets the interrupt flag again,
     * because catching the exception clears it, so the while check sees the flag and the loop
     * ends.
     */
    class ClockUpdater implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    updateClock();
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reloads category "0" (all live streams) and, when any lock exists, drops streams of locked
     * categories. With loader true it shows the spinner and binds the list after 1000 ms; with
     * false it binds at once, which category paging and restoreLayout rely on to select a row
     * straight away.
     */
    public void loadAllChannels(Boolean loader) {

        // filteredStreams must be emptied before filterChannelsByCategory appends to it, or
        // streams from the previous load would remain.
        if( (visibleStreams != null) && (filteredStreams != null) ){
            visibleStreams.clear();
            filteredStreams.clear();
        }

        int lockCount = database.getLockCount();
        liveStreams = database.getStreamsByCategory("0", "live");
        if (lockCount > 0 && liveStreams != null) {
            if (lockedCategoryIds != null) {
                categoryFilteredStreams = filterChannelsByCategory(liveStreams, lockedCategoryIds);
            }
            visibleStreams = categoryFilteredStreams;
        } else {
            visibleStreams = liveStreams;
        }

        if (visibleStreams != null) {
            categoryTitle.setText(getResources().getString(R.string.all));

            if (loader == true) {
                if (listLoader != null) {
                    listLoader.setVisibility(View.VISIBLE);
                }

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        setChannelList(visibleStreams);
                        if (listLoader != null) {
                            listLoader.setVisibility(View.GONE);
                        }
                    }
                }, 1000);
            } else {
                setChannelList(visibleStreams);
            }
        }
    }

    /**
     * Returns true when read-storage permission is granted or the platform is below API 23.
     * Otherwise it requests READ_EXTERNAL_STORAGE with request code 1 and returns false, so the
     * caller skips its action for this tap.
     */
    public boolean checkStoragePermission() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
            } else {
                Log.v("TAG", "Permission is revoked");
                String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
                granted = false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG", "Permission is granted");
        }
        return granted;
    }

    /**
     * Builds a new adapter over the given list and attaches it together with fresh selection,
     * click, long-click and search listeners. An empty list shows and focuses the no-record text.
     * A null list binds a new empty favourites list instead, without any listeners.
     */
    @SuppressLint("NewApi")
    public void setChannelList(ArrayList<LiveStream> liveStreams) {
        if (liveStreams != null) {

            noRecordShown = false;
            noRecordText.setVisibility(View.GONE);

            if (liveStreams.size() == 0) {
                if (noRecordText != null) {
                    noRecordShown = true;
                    noRecordText.setFocusable(true);
                    noRecordText.requestFocus();
                    noRecordText.setVisibility(View.VISIBLE);
                }
            }

            channelAdapter = new ChannelListAdapter(this, liveStreams);
            channelAdapter.setEmptyView(noRecordText);

            if (channelListView != null) {

                channelListView.setAdapter(channelAdapter);
                channelListView.requestFocus();

                channelListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // Positions refer to the adapter's current items, which a search can
                        // narrow; visibleStreams is used only when the adapter returns no list.
                        ArrayList<LiveStream> adapterStreams = channelAdapter.getItems();

                        // Consumes the one selection event that playChannelAt marked to skip.
                        if (skipSelection) {
                            skipSelection = false;
                        } else {
                            if (adapterStreams != null) {
                                final String streamName = adapterStreams.get(position).getEpgChannelId();
                                epgLoaderLayout.setVisibility(View.VISIBLE);

                                // Clearing earlier guide posts means that, while the user scrolls,
                                // only the last highlighted row loads the guide, 500 ms after it
                                // settles.
                                epgHandler.removeCallbacksAndMessages(null);
                                epgHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        loadEpgForStream(streamName);
                                    }
                                }, 500);
                            } else {
                                final String streamName = visibleStreams.get(position).getEpgChannelId();
                                epgLoaderLayout.setVisibility(View.VISIBLE);

                                epgHandler.removeCallbacksAndMessages(null);
                                epgHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        loadEpgForStream(streamName);
                                    }
                                }, 500);
                            }
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                        AppState.streamActive=true;
                        ArrayList<LiveStream> adapterStreams = channelAdapter.getItems();

                        if (adapterStreams != null) {

                            int channelNumber = Integer.parseInt(adapterStreams.get(position).getNum());
                            final String epgChannelID = adapterStreams.get(position).getEpgChannelId();
                            final String channelLogoUrl = adapterStreams.get(position).getLogo();

                            // The row's channel number is looked up in visibleStreams because a
                            // filtered adapter position differs from the full-list position.
                            // Example: a search leaves channels 12 and 40; clicking row 1 finds
                            // 40's index in the full list.
                            final int channelIndex = indexOfChannel(visibleStreams, channelNumber);

                            // Clicking the channel that is already playing enters fullscreen
                            // instead of restarting it.
                            if (currentStreamId != Integer.parseInt(adapterStreams.get(position).getStreamId())) {

                                playerController.setPosition(channelIndex);
                                playerController.showStatus(adapterStreams.get(position).getNum()+" - "+adapterStreams.get(position).getName());
                                currentStreamId = Integer.parseInt(adapterStreams.get(position).getStreamId());
                                selectedCategoryId = adapterStreams.get(position).getCategoryId();
                                selectedCategoryName = adapterStreams.get(position).getCategoryName();

                                playHandler.removeCallbacksAndMessages(null);
                                showEpgLoading();
                                playHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        updateNowNext(epgChannelID, channelLogoUrl);
                                    }
                                }, 300);

                                epgHandler.removeCallbacksAndMessages(null);
                                epgLoaderLayout.setVisibility(View.VISIBLE);
                                epgHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        loadEpgForStream(epgChannelID);
                                    }
                                }, 500);

                                // The saved channelPosition is the row within the clicked stream's
                                // own category list, which may differ from channelIndex in the All
                                // or Favourites list.
                                channelPosition = indexOfChannel(database.getStreamsByCategory(selectedCategoryId, "live"), channelNumber);
                                playerController.cancelHideCallbacks();
                                playerController.startPlayback(streamUrl, Integer.parseInt(adapterStreams.get(position).getStreamId()), allowedFormat, fullscreenMode);
                                playerController.retryCount = 0;
                                playerController.retrying = false;

                                hideSeekBarInfo();

                                if(playingEditor != null){
                                    playingEditor.putString("currentlyPlayingVideo",String.valueOf(adapterStreams.get(position).getStreamId()));
                                    playingEditor.apply();
                                }
                                if(positionEditor != null){
                                    positionEditor.putString("currentlyPlayingVideoPosition",String.valueOf(channelIndex));
                                    positionEditor.apply();
                                }

                                channelAdapter.notifyDataSetChanged();

                            } else {
                                toggleFullscreen();
                            }
                        } else {

                            Integer.parseInt(visibleStreams.get(position).getNum());
                            final String epgChannelID = visibleStreams.get(position).getEpgChannelId();
                            final String channelLogoUrl = visibleStreams.get(position).getLogo();

                            if (currentStreamId != Integer.parseInt(visibleStreams.get(position).getStreamId())) {

                                playerController.setPosition(position);
                                playerController.showStatus(visibleStreams.get(position).getNum() + " - " + visibleStreams.get(position).getName());
                                currentStreamId = Integer.parseInt(visibleStreams.get(position).getStreamId());
                                selectedCategoryId = visibleStreams.get(position).getCategoryId();
                                selectedCategoryName = visibleStreams.get(position).getCategoryName();

                                channelPosition = position;
                                playerController.cancelHideCallbacks();
                                playerController.startPlayback(streamUrl, Integer.parseInt(visibleStreams.get(position).getStreamId()), allowedFormat, fullscreenMode);
                                playerController.retryCount = 0;
                                playerController.retrying = false;
                                playHandler.removeCallbacksAndMessages(null);
                                showEpgLoading();
                                playHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        updateNowNext(epgChannelID, channelLogoUrl);
                                    }
                                }, 300);

                                epgHandler.removeCallbacksAndMessages(null);
                                epgLoaderLayout.setVisibility(View.VISIBLE);
                                epgHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        loadEpgForStream(epgChannelID);
                                    }
                                }, 500);

                                hideSeekBarInfo();

                                if (playingEditor != null) {
                                    playingEditor.putString("currentlyPlayingVideo", String.valueOf(visibleStreams.get(position).getStreamId()));
                                    playingEditor.apply();
                                }
                                if (positionEditor != null) {
                                    positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(position));
                                    positionEditor.apply();
                                }

                                channelAdapter.notifyDataSetChanged();

                            } else {
                                toggleFullscreen();
                            }
                        }

                    }
                });

                // Shows a popup menu for the pressed row with external-player, favourite and
                // recording actions; it returns true so the long press does not also count as a
                // click.
                channelListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {

                            final String categoryId;
                            final int streamId;

                            ArrayList<LiveStream> adapterStreams = channelAdapter.getItems();

                            final String name;
                            if (adapterStreams != null) {
                                categoryId = adapterStreams.get(position).getCategoryId();
                                streamId =Integer.parseInt(adapterStreams.get(position).getStreamId());
                                name = adapterStreams.get(position).getName();
                            } else {
                                categoryId = visibleStreams.get(position).getCategoryId();
                                streamId = Integer.parseInt(visibleStreams.get(position).getStreamId());
                                name = visibleStreams.get(position).getName();
                            }


                        PopupMenu menu = new PopupMenu(NSTVLCPlayerSkyActivity.this, view);
                        menu.getMenuInflater().inflate(R.menu.menu_players_selection_with_fav, menu.getMenu());

                        ArrayList<FavouriteEntry> favourites = liveStreamStore.findFavourites(streamId, categoryId, "live");
                        if (favourites != null && favourites.size() > 0) {
                            // Only one of the items at positions 2 and 3 is made visible, chosen
                            // by whether a favourite already exists for this stream and category;
                            // the menu resource decides which item sits at each position.
                            menu.getMenu().getItem(3).setVisible(true);
                        } else {
                            menu.getMenu().getItem(2).setVisible(true);
                        }

                        // Example: "News HD 24" becomes "news_hd_24" and then "newshd24", since
                        // the character filter also removes the underscores.
                        final String downloadName = name // Use the channel name as download name
                                .replaceAll(" ", "_") // Clean download name by replacing all spaces and special characters
                                .toLowerCase()
                                .replaceAll("[^a-zA-Z0-9]", "")
                                .toLowerCase();

                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.nav_play_with_mx:
                                        // Before handing the stream to an external player, the
                                        // local player is released and the list detached, and the
                                        // row is recorded in channelPosition.
                                        if(playerController != null){
                                            playerController.releasePlayer();
                                        }
                                        channelListView.setAdapter(null);
                                        channelPosition = indexOfChannel(selectedCategoryId.equals("0") || selectedCategoryId.equals("-1") ? visibleStreams
                                                : database.getStreamsByCategory(selectedCategoryId, "live"), Integer.parseInt(adapterStreams.get(position).getNum()));

                                        UrlUtils.launchPlayer(context,context.getResources().getString(R.string.mx_player),streamId,"live","", "", "", "", "", "", "");
                                        break;

                                    case R.id.nav_play_with_vlc:
                                        if(playerController != null){
                                            playerController.releasePlayer();
                                        }
                                        channelListView.setAdapter(null);
                                        channelPosition = indexOfChannel(selectedCategoryId.equals("0") || selectedCategoryId.equals("-1") ? visibleStreams
                                                : database.getStreamsByCategory(selectedCategoryId, "live"), Integer.parseInt(adapterStreams.get(position).getNum()));
                                        UrlUtils.launchPlayer(context,context.getResources().getString(R.string.vlc_player), streamId,"live", "", "", "", "", "", "", "");
                                        break;

                                    case R.id.nav_add_to_fav:
                                        addToFavourites(categoryId,streamId, name);
                                        break;

                                    case R.id.nav_remove_from_fav:
                                        removeFromFavourites(categoryId,streamId, name);
                                        break;

                                    case R.id.nav_recording:
                                            // Downloads need storage permission. When the stored
                                            // status is "processing" the stream is queued;
                                            // otherwise a download starts.
                                            if(checkStoragePermission()) {
                                                downloadStatusPrefs = getSharedPreferences("downloadStatus", MODE_PRIVATE);
                                                String downloadStatus = downloadStatusPrefs.getString("downloadStatus", "");
                                                UrlUtils urlUtils = new UrlUtils();
                                                if (downloadStatus.equals("processing")) {
                                                    // Queue Download
                                                    urlUtils.queueDownload(NSTVLCPlayerSkyActivity.this, downloadName, allowedFormat, streamUrl, streamId);
                                                } else {
                                                    // Start Download
                                                    urlUtils.startDownload(NSTVLCPlayerSkyActivity.this, downloadName, allowedFormat, streamUrl, streamId);
                                                }
                                            }
                                        break;

                                    default:
                                        break;
                                }
                                // Returning false reports the item as not consumed to PopupMenu.
                                return false;
                            }
                        });
                        // When the menu closes, the controller hides the system UI again.
                        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                if(playerController != null){
                                    playerController.hideSystemUi();
                                }
                            }
                        });

                        menu.show();
                        return true;
                    }
                });

                // A new watcher is added on each call. Each reads the channelAdapter field at the
                // time of the change, so it filters whichever adapter is current.
                searchEditText.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {

                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                        if (channelAdapter != null) {
                            channelAdapter.getFilter().filter(s.toString());
                        }

                    }
                });

            }

        } else {
            favouriteStreams = new ArrayList<LiveStream>();
            channelAdapter = new ChannelListAdapter(this, favouriteStreams);
            if (channelListView != null) {
                channelListView.setAdapter(channelAdapter);
            }
        }
    }

    /**
     * Shows the Favourites title and binds the resolved favourite streams, either after 1000 ms
     * with the spinner when loader is true or at once.
     */
    public void loadFavourites(Boolean loader) {
        if( (visibleStreams != null) && (filteredStreams != null) ){
            visibleStreams.clear();
            filteredStreams.clear();
        }

        favouriteStreams = new ArrayList<>();

        loadFavouriteStreams();

        if (categoryTitle != null) {
            categoryTitle.setText(getResources().getString(R.string.favourites));
            categoryTitle.setSelected(true);
        }

        visibleStreams = favouriteStreams;

        if (loader == true) {
            if (listLoader != null) {
                listLoader.setVisibility(View.VISIBLE);
            }

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    setChannelList(visibleStreams);
                    if (listLoader != null) {
                        listLoader.setVisibility(View.GONE);
                    }
                }
            }, 1000);
        } else {
            setChannelList(visibleStreams);
        }
    }

    /**
     * Resolves saved "live" favourites to streams. It skips favourites in locked categories and
     * those the database no longer returns. favouriteStreams is replaced only when at least one
     * stream resolves; otherwise it stays the empty list loadFavourites created.
     */
    public void loadFavouriteStreams() {
        if (liveStreamStore != null) {
            ArrayList<FavouriteEntry> favourites = liveStreamStore.getFavourites("live");
            ArrayList<LiveStream> streams = new ArrayList<>();
            // Refreshes the locked ids first, so a category locked since the last load is already
            // excluded here.
            if (lockedCategoryIds != null) {
                lockedCategoryIds = loadLockedCategoryIds();
            }
            // Skip favourites whose category is in the filtered category list
            ArrayList<FavouriteEntry> entries = (lockedCategoryIds != null && lockedCategoryIds.size() > 0
                    && favourites != null && favourites.size() > 0)
                    ? filterFavouritesByCategory(favourites, lockedCategoryIds) : favourites;
            for (FavouriteEntry favourite : entries) {
                LiveStream stream = new StreamDatabase(context).getStreamByCategoryAndId(favourite.getCategoryId(),
                        String.valueOf(favourite.getStreamId()));
                if (stream != null) {
                    streams.add(stream);
                }
            }
            if (streams != null && streams.size() != 0) {
                favouriteStreams = streams;
            }
        }
    }

    /**
     * Reads the selected category's streams and binds them under its name, with the same 1000 ms
     * loader path as the other load methods; it applies no lock filter of its own.
     */
    public void loadCategoryChannels(Boolean loader) {
        if( (visibleStreams != null) && (filteredStreams != null) ){
            visibleStreams.clear();
            filteredStreams.clear();
        }

        if(database != null){
            selectedStreams = database.getStreamsByCategory(selectedCategoryId, "live");
        }

        if (categoryTitle != null) {
            categoryTitle.setText(selectedCategoryName);
            categoryTitle.setSelected(true);
        }

        visibleStreams = selectedStreams;

        if (loader == true) {
            if (listLoader != null) {
                listLoader.setVisibility(View.VISIBLE);
            }

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    setChannelList(visibleStreams);
                    if (listLoader != null) {
                        listLoader.setVisibility(View.GONE);
                    }
                }
            }, 1000);
        } else {
            setChannelList(visibleStreams);
        }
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
     * Steps categoryIndex back, wrapping from 0 to the last entry; with five entries, index 0
     * becomes 4. Landing on 0 reloads All only when another category was selected. Other indices
     * load Favourites for id "-1" or that category's streams, binding at once.
     */
    public void previousCategory() {
        resetSearch();

        if (categoryIndex != 0) {
            categoryIndex--;
        } else {
            categoryIndex = navigableCategories.size() - 1;
        }

        if (categoryIndex == 0 && visibleStreams != null) {

            if (!selectedCategoryId.equals("0")) // Show All Categories
            {
                selectedCategoryId = "0";
                selectedCategoryName = getResources().getString(R.string.all);
                loadAllChannels(false);
            }

        } else {

            if (navigableCategories != null && navigableCategories.size() > 0 && categoryIndex < navigableCategories.size()) {
                String catId = navigableCategories.get(categoryIndex).getId();
                String catName = navigableCategories.get(categoryIndex).getName();

                selectedCategoryId = catId;
                selectedCategoryName = catName;

                if( (selectedCategoryId != null) && (!selectedCategoryId.equals("") && (selectedCategoryId.equals("-1")) )  ) { // Show Favourites
                    loadFavourites(false);
                } else {
                    loadCategoryChannels(false);
                }
            }
        }
    }

    /**
     * Collapses the toolbar's action view (the search field) and sets suppressSearch so the query
     * change this causes is ignored; the no-record text is hidden unless an empty list put it
     * there.
     */
    private void resetSearch(){
        suppressSearch=true;
        toolbar.collapseActionView();
        if (noRecordText != null) {
            if(!noRecordShown){
                noRecordText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Steps categoryIndex forward, wrapping from the last entry to 0. Unlike previousCategory,
     * landing on 0 always reloads All. Other indices load Favourites or the category's streams
     * without the loader.
     */
    public void nextCategory() {
        resetSearch();

        if (categoryIndex != navigableCategories.size() - 1) {
            categoryIndex++;
        } else {
            categoryIndex = 0;
        }

        if (categoryIndex == 0 && visibleStreams != null) {

            selectedCategoryId = "0";
            selectedCategoryName = getResources().getString(R.string.all);
            loadAllChannels(false);

        } else {

            if (navigableCategories != null && navigableCategories.size() > 0 && categoryIndex < navigableCategories.size()) {
                String catId = navigableCategories.get(categoryIndex).getId();
                String catName = navigableCategories.get(categoryIndex).getName();

                selectedCategoryId = catId;
                selectedCategoryName = catName;

                if( (selectedCategoryId != null) && (!selectedCategoryId.equals("") && (selectedCategoryId.equals("-1")) )  ) { // Show Favourites
                    loadFavourites(false);
                } else {
                    loadCategoryChannels(false);
                }
            }
        }
    }

    /**
     * The top box, control bar and seek-bar row are shown and hidden together; the button handlers
     * test the control bar's visibility to tell a first press from a second one.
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
     * Opens the material-dialogs file chooser at the external storage root with an identifying
     * tag; it opens only when permission is already granted.
     */
    public void showSubtitleBrowser() {
        if(checkStoragePermission()){
            new FileChooserDialog.Builder(context).initialPath(Environment.getExternalStorageDirectory().getAbsolutePath()).tag("optional-identifier").show(NSTVLCPlayerSkyActivity.this);
        }
    }

    /**
     * Adds delta to the player's current SPU delay, then refreshes the stored value and the label;
     * the delay is changed relative to its current value, not set outright.
     */
    public void adjustSubtitleDelay(long delta) {
        long currentDelay = playerController.mediaPlayer.getSpuDelay();
        currentDelay = currentDelay+delta;
        playerController.mediaPlayer.setSpuDelay(currentDelay);
        updateDelayLabel("subtitle");
    }

    public void adjustAudioDelay(long delta) {
        long currentDelay = playerController.mediaPlayer.getAudioDelay();
        currentDelay = currentDelay+delta;
        playerController.mediaPlayer.setAudioDelay(currentDelay);
        updateDelayLabel("audio");
    }

    /**
     * Acts only while a stream is active. It hides the toolbar and the surrounding layouts and
     * stretches the video box and surface to fill the screen. It removes the video-box click
     * listener, sets fullscreenMode and hands it to the controller. The controls then show for 7
     * seconds, and focus goes to pause if media is playing, otherwise to play.
     */
    public void toggleFullscreen() {

        if(AppState.streamActive){
        if(rlToolbar != null){
            rlToolbar.setVisibility(View.GONE);
        }
        playerController.hideSystemUi();

        findViewById(R.id.app_video_box).setOnClickListener(null);
        hideLayout1.setVisibility(View.GONE);
        hideLayout4.setVisibility(View.GONE);
        hideLayout5.setVisibility(View.GONE);
        hideLayout6.setVisibility(View.GONE);
        footerLayout.setVisibility(View.GONE);

        // The video box must sit in a LinearLayout for this cast; restoreLayout sets the height
        // back to 0 when leaving fullscreen.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) videoBoxLayout.getLayoutParams();
        lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
        lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
        videoBoxLayout.setLayoutParams(lp);

        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(videoParams);

        settingsLayout.setVisibility(View.GONE);

        fullscreenMode = true;

        playerController.setFocusPlayPause(fullscreenMode);

        cancelHideControls();
        showControls();
        scheduleHideControls();

            if ((playerController.mediaPlayer != null) && (playerController.libVlc != null) && (playerController.mediaPlayer.isPlaying())) {
            pauseButton.requestFocus();

        } else {
            playButton.requestFocus();
        }
        }

    }

    /**
     * In fullscreen, the first back press hides visible controls and the next one leaves
     * fullscreen; outside fullscreen the activity closes with the fade animation.
     */
    @Override
    public void onBackPressed() {

        if(fullscreenMode){
            if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                hideControls();
            } else {
            if(rlToolbar != null){
                rlToolbar.setVisibility(View.VISIBLE);
            }
                restoreLayout();
                hideControls();

            }

        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    /**
     * Reverses toggleFullscreen and reattaches the video-box listener only while a stream is
     * active. If a channel changed in fullscreen, it reloads the All or Favourites list and
     * selects the jumped channel by number or the saved position. Focus returns to the channel
     * list.
     */
    private void restoreLayout() {
        if(AppState.streamActive){
            findViewById(R.id.app_video_box).setOnClickListener(this);
        }
        hideLayout1.setVisibility(View.VISIBLE);
        hideLayout4.setVisibility(View.VISIBLE);
        hideLayout5.setVisibility(View.VISIBLE);
        hideLayout6.setVisibility(View.VISIBLE);
        footerLayout.setVisibility(View.VISIBLE);

            settingsLayout.setVisibility(View.VISIBLE);


        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) videoBoxLayout.getLayoutParams();
        lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
        lp.height = 0;
        videoBoxLayout.setLayoutParams(lp);

        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(videoParams);


        fullscreenMode = false;

        playerController.setFocusPlayPause(fullscreenMode);

        if(jumpPending){

            // Only All and Favourites are reloaded; other categories keep their current list, and
            // the saved position is selected in it.
            if ((selectedCategoryId != null) && (!selectedCategoryId.equals("")) && (selectedCategoryId.equals("0"))) {
                categoryIndex = 0;
                loadAllChannels(false);
            } else if ((selectedCategoryId != null) && (!selectedCategoryId.equals("")) && (selectedCategoryId.equals("-1"))) {
                categoryIndex = 1;
                loadFavourites(false);
            }

            // jumpChannelNumber is set whenever jumpByNumber is, since both come from the number
            // jump. Example: a typed "105" selects channel 105's index in visibleStreams, or row 0
            // if it is absent or cannot be parsed.
            if ((jumpPending == true) && (jumpByNumber == true) && (!jumpChannelNumber.equals(""))) {

                int channelNo=0;
                try{
                    channelNo = indexOfChannel(visibleStreams,Integer.parseInt(jumpChannelNumber));
                }catch (NumberFormatException e){
                }

                channelListView.setSelection(channelNo);
            } else {
                // The list loads above bind the adapter synchronously, so this selection applies
                // to the new list.
                playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
                String currentlyPlayingVideoPosition = playingPositionPrefs.getString("currentlyPlayingVideoPosition","");
                if( (currentlyPlayingVideoPosition != null) && (!currentlyPlayingVideoPosition.equals("")) ){
                    channelListView.setSelection(Integer.parseInt(currentlyPlayingVideoPosition));
                }
            }

            if (channelListView != null) {
                channelListView.requestFocus();
            }

            jumpByNumber = false;
            jumpPending = false;

        } else {
            if (channelListView != null) {
                channelListView.requestFocus();
            }
        }

        hideSeekBarInfo();
    }

    /**
     * Hides the seek-bar row; in fullscreen the top box is kept visible.
     */
    public void hideSeekBarInfo() {
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);

        if(fullscreenMode){
            findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every caller cancels earlier posts first, so only one pending hide exists and each
     * interaction restarts the full 7 seconds.
     */
    private void scheduleHideControls() {
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000L);
    }

    private void cancelHideControls() {
        hideHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Handles the clicks routed to this activity. The playback buttons and the aspect and subtitle
     * buttons act in two steps: a press while the controls are hidden only shows them, and a press
     * while they are visible performs the action.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.app_video_box: {
                toggleFullscreen();
            }
            break;

            case R.id.exo_prev:
                handlePrevButtonState();
                break;

            case R.id.exo_pause:
                handlePauseButtonState();
                break;

            case R.id.exo_play:
                handlePlayButtonState();
                break;

            case R.id.exo_next:
                handleNextButtonState();
                break;

            case R.id.btn_list: {
                if (appBarLayout != null) {
                    toggleView(appBarLayout);
                    appBarLayout.requestFocusFromTouch();
                }
                break;
            }

            // Cycling the aspect ratio also requires media to be playing; either way the hide
            // timer restarts.
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if ((playerController.mediaPlayer != null) && (playerController.libVlc != null) && (playerController.mediaPlayer.isPlaying())) {
                        playerController.cycleAspectRatio();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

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

            case R.id.btn_category_back:
                previousCategory();
                break;

            case R.id.btn_category_fwd:
                nextCategory();
                break;


            default:
                break;
        }
    }

    /**
     * Starts playback, swaps the play button for pause and moves focus to pause; this happens only
     * once the controls are already visible.
     */
    private void handlePlayButtonState() {
        if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
            cancelHideControls();
            showControls();
            scheduleHideControls();
            if ((playerController.mediaPlayer != null) && (playerController.libVlc != null) && (playButton != null)) {
                playerController.mediaPlayer.play();
                showPlayingState();
                pauseButton.requestFocus();
            }
        } else {
            cancelHideControls();
            showControls();
            scheduleHideControls();
        }
    }

    /**
     * Pauses playback, swaps pause for play and moves focus to play; this happens only once the
     * controls are already visible.
     */
    private void handlePauseButtonState() {
        if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
            cancelHideControls();
            showControls();
            scheduleHideControls();
            if ((playerController.mediaPlayer != null) && (playerController.libVlc != null) && (pauseButton != null)) {
                playerController.mediaPlayer.pause();
                showPausedState();
                playButton.requestFocus();
            }
        } else {
            cancelHideControls();
            showControls();
            scheduleHideControls();
        }
    }

    /**
     * Advances the controller position, wrapping to 0, and updates the status, guide and saved ids
     * at once. startPlayback waits 1500 ms on switchHandler, and a further press in that window
     * cancels it, so fast zapping plays only the last channel reached.
     */
    private void handleNextButtonState() {
        if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
            cancelHideControls();
            showControls();
            scheduleHideControls();
            if (playerController.mediaPlayer != null) {

                nextButton.requestFocus();
                switchHandler.removeCallbacksAndMessages(null);

                jumpPending = true;
                nextChannel();

                final int position = playerController.getPosition();

                // The upper bound check guards against a position outside the current list before
                // any field is read.
                if ((visibleStreams != null) && (position <= (visibleStreams.size() - 1))) {
                    final String name = visibleStreams.get(position).getName();
                    final String num = visibleStreams.get(position).getNum();

                    playerController.showStatus(num+" - "+name);
                    // For All and Favourites the row is searched in visibleStreams; otherwise in
                    // the category's database list, by channel number.
                    channelPosition = indexOfChannel(selectedCategoryId.equals("0") || selectedCategoryId.equals("-1") ? visibleStreams
                            : database.getStreamsByCategory(selectedCategoryId, "live"), Integer.parseInt(num));

                    playerController.cancelHideCallbacks();
                    switchHandler.postDelayed(new Runnable() { // Start Playback on Channel Switch after 1.5 seconds delay
                        @Override
                        public void run() {
                            playerController.startPlayback(streamUrl, Integer.parseInt(visibleStreams.get(position).getStreamId()), allowedFormat, fullscreenMode);
                            playerController.retryCount = 0;
                            playerController.retrying = false;
                        }
                    }, 1500);

                    playHandler.removeCallbacksAndMessages(null);
                    showEpgLoading();
                    playHandler.postDelayed(new Runnable() {
                        public void run() {
                            updateNowNext(visibleStreams.get(position).getEpgChannelId(), visibleStreams.get(position).getLogo());
                        }
                    }, 300);

                    epgHandler.removeCallbacksAndMessages(null);
                    epgLoaderLayout.setVisibility(View.VISIBLE);
                    epgHandler.postDelayed(new Runnable() {
                        public void run() {
                            loadEpgForStream(visibleStreams.get(position).getEpgChannelId());
                        }
                    }, 500);

                    // currentStreamId changes at once, before the delayed start, so a list click
                    // on this channel during the 1500 ms enters fullscreen instead of starting it
                    // again.
                    currentStreamId = Integer.parseInt(visibleStreams.get(position).getStreamId());
                    if(playingEditor != null){
                        playingEditor.putString("currentlyPlayingVideo",String.valueOf(visibleStreams.get(position).getStreamId()));
                        playingEditor.apply();
                    }
                    if(positionEditor != null){
                        positionEditor.putString("currentlyPlayingVideoPosition",String.valueOf(position));
                        positionEditor.apply();
                    }
                    channelAdapter.notifyDataSetChanged();
                }
            }
        } else {
            cancelHideControls();
            showControls();
            scheduleHideControls();
        }
    }

    /**
     * Mirror of handleNextButtonState that steps backwards, wrapping to the last entry, with the
     * same 1500 ms delayed start and cancellation.
     */
    private void handlePrevButtonState() {
        if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
            cancelHideControls();
            showControls();
            scheduleHideControls();
            if (playerController.mediaPlayer != null) {

                prevButton.requestFocus();
                switchHandler.removeCallbacksAndMessages(null);

                previousChannel();
                jumpPending = true;

                final int position = playerController.getPosition();

                if ((visibleStreams != null) && (position >= 0) && (position <= (visibleStreams.size() - 1))) {

                    final String name = visibleStreams.get(position).getName();
                    final String num = visibleStreams.get(position).getNum();

                    playerController.showStatus(num+" - "+name);
                    channelPosition = indexOfChannel(selectedCategoryId.equals("0") || selectedCategoryId.equals("-1") ? visibleStreams
                            : database.getStreamsByCategory(selectedCategoryId, "live"), Integer.parseInt(num));

                    playerController.cancelHideCallbacks();
                    switchHandler.postDelayed(new Runnable() { // Start Playback on Channel Switch after 1.5 seconds delay
                        @Override
                        public void run() {
                            playerController.startPlayback(streamUrl, Integer.parseInt(visibleStreams.get(position).getStreamId()), allowedFormat, fullscreenMode);
                            playerController.retryCount = 0;
                            playerController.retrying = false;
                        }
                    }, 1500);

                    playHandler.removeCallbacksAndMessages(null);
                    showEpgLoading();
                    playHandler.postDelayed(new Runnable() {
                        public void run() {
                            updateNowNext(visibleStreams.get(position).getEpgChannelId(), visibleStreams.get(position).getLogo());
                        }
                    }, 300);

                    epgHandler.removeCallbacksAndMessages(null);
                    epgLoaderLayout.setVisibility(View.VISIBLE);
                    epgHandler.postDelayed(new Runnable() {
                        public void run() {
                            loadEpgForStream(visibleStreams.get(position).getEpgChannelId());
                        }
                    }, 500);

                    currentStreamId = Integer.parseInt(visibleStreams.get(position).getStreamId());
                    if(playingEditor != null){
                        playingEditor.putString("currentlyPlayingVideo",String.valueOf(visibleStreams.get(position).getStreamId()));
                        playingEditor.apply();
                    }
                    if(positionEditor != null){
                        positionEditor.putString("currentlyPlayingVideoPosition",String.valueOf(position));
                        positionEditor.apply();
                    }
                    channelAdapter.notifyDataSetChanged();
                }
            }
        } else {
            cancelHideControls();
            showControls();
            scheduleHideControls();
        }
    }

    private void showPausedState() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    private void showPlayingState() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    /**
     * Example: with 10 channels, position 9 becomes 0 and position 3 becomes 4.
     */
    private void nextChannel() {
        int current_position = playerController.getPosition();
        if (current_position == visibleStreams.size() - 1) {
            playerController.setPosition(0);
        } else {
            playerController.setPosition(current_position + 1);
        }
    }

    /**
     * Example: with 10 channels, position 0 becomes 9 and position 5 becomes 4.
     */
    private void previousChannel() {
        int current_position = playerController.getPosition();
        if (current_position == 0) {
            playerController.setPosition(visibleStreams.size() - 1);
        } else {
            playerController.setPosition(current_position - 1);
        }
    }
    /**
     * Inflates the search menu into the toolbar and keeps the menu. It takes R.id.empty from the
     * submenu of item 1, which the MENU key opens later, and centres the toolbar's action menu
     * vertically.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        toolbar.inflateMenu(R.menu.menu_search);

        optionsMenu = menu;

            menuItem = menu.getItem(1).getSubMenu().findItem(R.id.empty);


        // Centering vertically
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ActionMenuView) {
                Toolbar.LayoutParams lp = (Toolbar.LayoutParams) toolbar.getChildAt(i).getLayoutParams();
                lp.gravity = Gravity.CENTER_VERTICAL;
            }
        }

        return true;
    }

    /**
     * Every option first collapses the search. Home starts the dashboard and finishes this screen,
     * settings starts settings, logout and the two reload actions ask for confirmation first, and
     * search wires the query listener.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        resetSearch();

        menuItem = item;
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            startActivity(new Intent(NSTVLCPlayerSkyActivity.this, NewDashboardActivity.class));
            finish();
        }

        if (id == R.id.nav_settings) {
            startActivity(new Intent(NSTVLCPlayerSkyActivity.this, SettingsActivity.class));
        }

        if(id == R.id.action_logout1){

            if (context != null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context,R.style.AlertDialogCustom);
                alertDialogBuilder.setTitle(getResources().getString(R.string.logout_title)).setMessage(getResources().getString(R.string.logout_message)).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UrlUtils.logout(context);
                    }
                }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }

        if (id == R.id.action_search) {
            searchView = (SearchView) MenuItemCompat.getActionView(item);
            searchView.setQueryHint(getResources().getString(R.string.search_channel));
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    // Swallows the one change caused by resetSearch collapsing the search.
                    if(suppressSearch){
                        suppressSearch=false;
                        return false;
                    }
                    noRecordText.setVisibility(View.GONE);
                    // The channel list is filtered only while the no-stream text is not visible.
                    if (channelAdapter != null && noStreamText!=null && noStreamText.getVisibility()!=View.VISIBLE) {
                        channelAdapter.getFilter().filter(newText);
                    }
                    return false;
                }
            });
            return true;
        }

        if (id == R.id.menu_load_channels_vod1) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(context.getResources().getString(R.string.confirm_to_refresh));
            alertDialogBuilder.setMessage(context.getResources().getString(R.string.do_you_want_toproceed));
            alertDialogBuilder.setIcon(R.drawable.questionmark);
            alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UrlUtils.reloadChannels(context);
                }
            });
            alertDialogBuilder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialogBuilder.show();
        }


        if (id == R.id.menu_load_tv_guide1) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(context.getResources().getString(R.string.confirm_to_refresh));
            alertDialogBuilder.setMessage(context.getResources().getString(R.string.do_you_want_toproceed));
            alertDialogBuilder.setIcon(R.drawable.questionmark);
            alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UrlUtils.reloadGuide(context);
                }
            });
            alertDialogBuilder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialogBuilder.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The navigation listener handles no items and reports each one as not handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    /**
     * Channel up and down act only in fullscreen. They show the controls first because the next
     * and previous handlers switch channel only when the controls are already visible. Other keys
     * go to the default handling.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean consumed = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (fullscreenMode) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    findViewById(R.id.exo_next).performClick();
                }
                break;

            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (fullscreenMode) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    findViewById(R.id.exo_prev).performClick();
                }
                break;

            default:
                consumed = super.onKeyDown(keyCode, event);
                break;

        }

        return consumed;
    }

    /**
     * Most remote input is handled on key release. Digits build a channel number in fullscreen.
     * The D-pad switches channels in fullscreen and pages categories outside it. Enter toggles the
     * controls, and the media keys play or pause only on non-repeated events where the conditions
     * require it.
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        boolean consumed = true;

        boolean notRepeat = true;

        if (event.getRepeatCount() == 0) {
            notRepeat = true;
        } else {
            notRepeat = false;
        }

        switch (keyCode) {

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

                // Digits count only in fullscreen. Each digit restarts the 3 second wait, so
                // typing 1, 0, 5 within it jumps to channel "105".
                if (fullscreenMode) {
                    numberHandler.removeCallbacksAndMessages(null);

                    if (keyCode == KeyEvent.KEYCODE_0) {
                        numberInput.append(0);
                    } else if (keyCode == KeyEvent.KEYCODE_1) {
                        numberInput.append(1);
                    } else if (keyCode == KeyEvent.KEYCODE_2) {
                        numberInput.append(2);
                    } else if (keyCode == KeyEvent.KEYCODE_3) {
                        numberInput.append(3);
                    } else if (keyCode == KeyEvent.KEYCODE_4) {
                        numberInput.append(4);
                    } else if (keyCode == KeyEvent.KEYCODE_5) {
                        numberInput.append(5);
                    } else if (keyCode == KeyEvent.KEYCODE_6) {
                        numberInput.append(6);
                    } else if (keyCode == KeyEvent.KEYCODE_7) {
                        numberInput.append(7);
                    } else if (keyCode == KeyEvent.KEYCODE_8) {
                        numberInput.append(8);
                    } else if (keyCode == KeyEvent.KEYCODE_9) {
                        numberInput.append(9);
                    }

                    jumpText.setText(numberInput.toString());
                    jumpLayout.setVisibility(View.VISIBLE);

                    numberHandler.postDelayed(new Runnable() {
                        public void run() {
                            jumpChannelNumber = numberInput.toString();
                            jumpText.setText("");
                            jumpLayout.setVisibility(View.GONE);

                            // Looks the typed number up among live streams and empties the digit
                            // buffer whether or not a match is found.
                            ArrayList<LiveStream> liveStreams = database.getStreamsByNumber(jumpChannelNumber, "live");
                            numberInput.setLength(0);

                            if( (liveStreams != null) && (liveStreams.size() != 0) ) {

                                boolean isAllowedCategory = true;

                                // When locks exist, a match in any locked category refuses the
                                // jump, and the not-found message is shown instead.
                                if (database.getLockCount() > 0 && liveStreams != null && lockedCategoryIds != null) {
                                    isAllowedCategory = !containsLockedStream(liveStreams, lockedCategoryIds);
                                }

                                if ( isAllowedCategory ) {

                                    jumpPending = true;
                                    jumpByNumber = true;

                                    // Switching to "0" makes restoreLayout reload the All list and
                                    // select the jumped channel there.
                                    selectedCategoryId = "0";

                                    cancelHideControls();
                                    showControls();
                                    scheduleHideControls();

                                    String channelStreamId = liveStreams.get(0).getStreamId();
                                    String channelName = liveStreams.get(0).getName();
                                    String epgStreamName = liveStreams.get(0).getEpgChannelId();
                                    String channelLogoUrl = liveStreams.get(0).getLogo();

                                    playerController.showStatus(jumpChannelNumber+" - "+channelName);

                                    playerController.cancelHideCallbacks();
                                    playerController.startPlayback(streamUrl,Integer.parseInt(channelStreamId),allowedFormat,fullscreenMode);
                                    playerController.retryCount = 0;
                                    playerController.retrying = false;

                                    playHandler.removeCallbacksAndMessages(null);
                                    showEpgLoading();
                                    // Unlike the list and button paths, now/next and the guide are
                                    // loaded at once here rather than posted.
                                    updateNowNext(epgStreamName,channelLogoUrl);

                                    epgHandler.removeCallbacksAndMessages(null);
                                    epgLoaderLayout.setVisibility(View.VISIBLE);
                                    loadEpgForStream(epgStreamName);

                                    currentStreamId = Integer.parseInt(channelStreamId);
                                    if(playingEditor != null){
                                        playingEditor.putString("currentlyPlayingVideo",channelStreamId);
                                        playingEditor.apply();
                                    }

                                    channelAdapter.notifyDataSetChanged();

                                    liveStreams.clear();

                                } else {
                                    // Both a locked match and no match show the not-found text for
                                    // 1000 ms.
                                    jumpText.setText(getResources().getString(R.string.no_channel_found));
                                    jumpLayout.setVisibility(View.VISIBLE);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            jumpText.setText("");
                                            jumpLayout.setVisibility(View.GONE);
                                        }
                                    }, 1000);
                                }

                            } else {
                                jumpText.setText(getResources().getString(R.string.no_channel_found));
                                jumpLayout.setVisibility(View.VISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        jumpText.setText("");
                                        jumpLayout.setVisibility(View.GONE);
                                    }
                                }, 1000);
                            }

                        }
                    }, 3000);
                }

                break;

            case KeyEvent.KEYCODE_DPAD_UP:

                // Leaving category paging disabled while the toolbar has focus keeps left and
                // right moving within the toolbar.
                if(toolbar.hasFocus()){
                    categoryNavEnabled = false;
                }

                if (fullscreenMode) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // In fullscreen, D-pad up acts as next channel and D-pad down as previous,
                    // through the same click handlers as the buttons.
                    findViewById(R.id.exo_next).performClick();

                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:

                if(!fullscreenMode){

                    // Returning down from the toolbar re-enables category paging, collapses the
                    // search and focuses the list.
                    if(!categoryNavEnabled){
                        resetSearch();
                    }
                    categoryNavEnabled = true;
                    channelListView.requestFocus();
                } else {

                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    findViewById(R.id.exo_prev).performClick();

                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:

                if(!categoryNavEnabled){
                    break;
                }

                // In fullscreen, left and right only restart the 7 second hide timer, leaving the
                // control focus movement to the default handling.
                if (fullscreenMode) {
                    cancelHideControls();
                    scheduleHideControls();
                } else {
                    nextCategory();

                }
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:

                if(!categoryNavEnabled){
                    break;
                }

                if (fullscreenMode) {
                    cancelHideControls();
                    scheduleHideControls();
                } else {
                    previousCategory();
                }
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:

                // In fullscreen, Enter hides visible controls or shows them with focus on pause or
                // play; outside fullscreen it has no effect here.
                if (fullscreenMode) {

                    if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                        hideControls();
                    } else {
                        cancelHideControls();
                        showControls();
                        scheduleHideControls();
                        if ((playerController.mediaPlayer != null) && (playerController.libVlc != null) && (playerController.mediaPlayer.isPlaying())) {
                            pauseButton.requestFocus();
                        } else {
                            playButton.requestFocus();
                        }
                    }
                }
                break;

            case KeyEvent.KEYCODE_MENU:

                // Opens the R.id.empty submenu item that onCreateOptionsMenu stored.
                if (optionsMenu != null) {
                    optionsMenu.performIdentifierAction(R.id.empty, 0);
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                // Pauses only on a first, non-repeated press while media is playing.
                if ((notRepeat) && (playerController.mediaPlayer != null) && (playerController.libVlc != null) && (playerController.mediaPlayer.isPlaying())) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();

                    playerController.mediaPlayer.pause();
                    showPausedState();
                    playButton.requestFocus();
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if ((notRepeat) && (playerController.mediaPlayer != null) && (playerController.libVlc != null) && (!playerController.mediaPlayer.isPlaying())) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();

                    playerController.mediaPlayer.play();
                    showPlayingState();
                    pauseButton.requestFocus();
                }
                break;

            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Starts playback on a first press while paused; otherwise, whenever the player
                // library exists, it pauses.
                if( (notRepeat) && (playerController.mediaPlayer != null) && (playerController.libVlc != null) && (!playerController.mediaPlayer.isPlaying()) ){
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();

                    playerController.mediaPlayer.play();
                    showPlayingState();
                    pauseButton.requestFocus();
                } else if (playerController.libVlc != null) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();

                    playerController.mediaPlayer.pause();
                    showPausedState();
                    playButton.requestFocus();
                }
                break;

            default:
                consumed = super.onKeyUp(keyCode, event);
                break;

        }

        return consumed;
    }

}
