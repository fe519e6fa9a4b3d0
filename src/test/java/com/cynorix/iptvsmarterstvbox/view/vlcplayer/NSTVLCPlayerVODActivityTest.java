/*
 * Drives the movie player screen under Robolectric against three movies with different categories
 * and file extensions, started on the movie given as VIDEO_NUM. Tests press the player's buttons,
 * report libVLC events and step the lifecycle. They then check the URL given to MediaPlayer, its
 * playing state, time and tracks, the status line, toasts, the seek bar and the saved preferences.
 * MediaPlayer's track lists are static and shared by every player, so tearDown clears them after
 * each test.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.titanium.tv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.MediaPlayer.TrackDescription;

import static com.cynorix.iptvsmarterstvbox.TestSupport.click;
import static com.cynorix.iptvsmarterstvbox.TestSupport.tap;
import static com.cynorix.iptvsmarterstvbox.TestSupport.text;
import static com.cynorix.iptvsmarterstvbox.TestSupport.addStream;
import static com.cynorix.iptvsmarterstvbox.TestSupport.app;
import static com.cynorix.iptvsmarterstvbox.TestSupport.idleFor;
import static com.cynorix.iptvsmarterstvbox.TestSupport.portal;
import static com.cynorix.iptvsmarterstvbox.TestSupport.saveLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NSTVLCPlayerVODActivityTest {
    /**
     * Held so that lifecycle tests can pause, stop, restart or destroy the screen built by start.
     */
    private ActivityController<NSTVLCPlayerVODActivity> controller;

    @Before
    public void setUp() throws Exception {
        saveLogin("demo", "demo");
    }

    @After
    public void tearDown() {
        // giveTracks sets static fields that every later MediaPlayer reports, so without this
        // reset the tracks from the track popup test would leak into other tests.
        MediaPlayer.giveTracks(null, null);
    }

    private static void addMovies() {
        // The last argument is the file extension, which becomes the URL's suffix, for example
        // 202.mp4; the second argument is the number that VIDEO_NUM selects.
        addStream("movie", "1", "First Movie", "201", "10", "", "", "mkv");
        addStream("movie", "2", "Second Movie", "202", "11", "", "", "mp4");
        addStream("movie", "3", "Third Movie", "203", "10", "", "", "avi");
    }

    private NSTVLCPlayerVODActivity start(int videoNum) {
        Intent intent = new Intent(app(), NSTVLCPlayerVODActivity.class).putExtra("VIDEO_NUM", videoNum);
        controller = Robolectric.buildActivity(NSTVLCPlayerVODActivity.class, intent).setup();
        return controller.get();
    }

    private static String playing(NSTVLCPlayerVODActivity a) throws Exception {
        return a.vlcPlayer.mediaPlayer.getMedia().getUri().toString();
    }

    private static String status(NSTVLCPlayerVODActivity a) {
        return text(a, R.id.app_video_status_text);
    }

    @Test
    public void playsTheChosenMovieAndShowsItsNumberAndName() throws Exception {
        addMovies();
        // VIDEO_NUM 2 selects Second Movie, stream 202.
        NSTVLCPlayerVODActivity a = start(2);
        assertEquals(portal().url() + "/movie/demo/demo/202.mp4", playing(a));
        assertEquals("2 - Second Movie", status(a));
        assertTrue(a.vlcPlayer.mediaPlayer.isPlaying());
    }

    @Test
    public void nextAndPreviousMoveThroughTheMoviesAndWrap() throws Exception {
        addMovies();
        NSTVLCPlayerVODActivity a = start(3);
        // Next from the last movie wraps around to movie 1; the status changes at once, while the
        // URL changes only after the wait.
        click(a, R.id.exo_next);
        assertEquals("1 - First Movie", status(a));
        idleFor(1500);
        assertEquals(portal().url() + "/movie/demo/demo/201.mkv", playing(a));
        // Previous from movie 1 wraps around to movie 3.
        click(a, R.id.exo_prev);
        idleFor(1500);
        assertEquals(portal().url() + "/movie/demo/demo/203.avi", playing(a));
        assertEquals("3 - Third Movie", status(a));
    }

    @Test
    public void playAndPauseToggle() {
        addMovies();
        NSTVLCPlayerVODActivity a = start(1);
        click(a, R.id.exo_pause);
        assertFalse(a.vlcPlayer.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.exo_play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.exo_pause).getVisibility());
        click(a, R.id.exo_play);
        assertTrue(a.vlcPlayer.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.exo_pause).getVisibility());
    }

    @Test
    public void aspectButtonCyclesWrapsAndIsSaved() {
        addMovies();
        NSTVLCPlayerVODActivity a = start(1);
        TextView label = a.findViewById(R.id.app_aspect_ratio_text);
        click(a, R.id.btn_aspect_ratio);
        assertEquals("4:3", label.getText().toString());
        click(a, R.id.btn_aspect_ratio);
        assertEquals("Centre", label.getText().toString());
        click(a, R.id.btn_aspect_ratio);
        assertEquals("Best fit", label.getText().toString());
        // The third click lands on Best fit, which is saved as 0.
        assertEquals(0, app().getSharedPreferences("loginPrefs", 0).getInt("aspect_ratio", -1));
    }

    @Test
    public void trackPopupListsTheTracksAndSelectsTheChosenOne() {
        MediaPlayer.giveTracks(new TrackDescription[]{new TrackDescription(-1, "Disable"), new TrackDescription(1, "English"),
                new TrackDescription(2, "French")}, new TrackDescription[]{new TrackDescription(5, "English subtitles")});
        addMovies();
        NSTVLCPlayerVODActivity a = start(1);
        // The player starts on audio track 1, the English id, not the -1 that a new MediaPlayer
        // holds, so the screen chooses a track when it opens.
        assertEquals(1, a.vlcPlayer.mediaPlayer.getAudioTrack());
        click(a, R.id.exo_subtitle);
        View popup = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        RadioGroup audio = popup.findViewById(R.id.audio_radio_group);
        assertEquals(3, audio.getChildCount());
        assertEquals("French", ((RadioButton) audio.getChildAt(2)).getText().toString());
        // One subtitle track was given, so the no subtitle track notice stays hidden.
        assertEquals(View.GONE, popup.findViewById(R.id.tv_no_subtitle_track).getVisibility());
        ((RadioButton) audio.getChildAt(2)).setChecked(true);
        assertEquals(2, a.vlcPlayer.mediaPlayer.getAudioTrack());
        // The chosen track id is also saved as the string "2" under currentAudioTrack.
        assertEquals("2", app().getSharedPreferences("currentAudioTrack", 0).getString("currentAudioTrack", ""));
    }

    @Test
    public void stopAndResumeComesBackAtTheSavedTime() throws Exception {
        addMovies();
        NSTVLCPlayerVODActivity a = start(2);
        a.vlcPlayer.mediaPlayer.setTime(42000);
        // The playback time set before leaving must be applied again when playback resumes.
        controller.pause().stop().restart().resume();
        idleFor(1000);
        assertEquals(portal().url() + "/movie/demo/demo/202.mp4", playing(a));
        assertEquals(42000, a.vlcPlayer.mediaPlayer.getTime());
    }

    @Test
    public void noMoviesShowsNoChannelFound() {
        // No movies were added, so the screen shows no channel found.
        NSTVLCPlayerVODActivity a = start(1);
        assertEquals(a.getString(R.string.no_channel_found), status(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.app_video_status).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void fastForwardSoonAfterASeekMovesOnlyTheNewTenSeconds() {
        addMovies();
        NSTVLCPlayerVODActivity a = start(1);
        a.vlcPlayer.mediaPlayer.setTime(60000);
        click(a, R.id.exo_ffwd);
        idleFor(1000);
        // 60000 ms plus one 10 s step gives 70000.
        assertEquals(70000, a.vlcPlayer.mediaPlayer.getTime());
        idleFor(500);
        click(a, R.id.exo_ffwd);
        // The overlay shows only the new step, +10s, not a total since the first seek; the time
        // goes from 70000 to 80000.
        assertEquals("+10s", text(a, R.id.tv_seek_overlay));
        idleFor(1000);
        assertEquals(80000, a.vlcPlayer.mediaPlayer.getTime());
    }

    @Test
    public void nextThenLeavingAtOnceStartsNothingAndTheNextMoviePlaysOnReturn() throws Exception {
        addMovies();
        NSTVLCPlayerVODActivity a = start(1);
        MediaPlayer left = a.vlcPlayer.mediaPlayer;
        click(a, R.id.exo_next);
        // The screen leaves right after next, while the switch is still pending.
        controller.pause().stop();
        idleFor(2000);
        // The same player object shows that nothing new started while the screen was stopped.
        assertSame(left, a.vlcPlayer.mediaPlayer);
        controller.restart().resume();
        // On return the pending next is carried out and movie 2 plays.
        assertEquals(portal().url() + "/movie/demo/demo/202.mp4", playing(a));
        assertEquals("2 - Second Movie", status(a));
    }

    @Test
    public void theEndOfAMovieIsNotRetried() {
        addMovies();
        NSTVLCPlayerVODActivity a = start(1);
        MediaPlayer player = a.vlcPlayer.mediaPlayer;
        // EndReached is posted to the main looper; after 4 s the player is the same and no toast
        // appeared.
        player.report(MediaPlayer.Event.EndReached);
        idleFor(4000);
        assertTrue(player == a.vlcPlayer.mediaPlayer);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anErrorIsRetriedEvenWhenTheControlsHideMeanwhile() {
        addMovies();
        NSTVLCPlayerVODActivity a = start(1);
        // The 7 s idle lets the controls hide before the tap shows them again.
        idleFor(7000);
        View box = a.findViewById(R.id.app_video_box);
        tap(box);
        assertEquals(View.VISIBLE, a.findViewById(R.id.app_video_top_box).getVisibility());
        idleFor(3000);
        MediaPlayer player = a.vlcPlayer.mediaPlayer;
        player.report(MediaPlayer.Event.EncounteredError);
        idleFor(3500);
        assertEquals(a.getString(R.string.play_back_error) + " (1/5)", ShadowToast.getTextOfLatestToast());
        // The error produced a new player that plays, along with the first retry toast.
        assertTrue(player != a.vlcPlayer.mediaPlayer);
        assertTrue(a.vlcPlayer.mediaPlayer.isPlaying());
    }

    @Test
    public void theSeekBarGetsTheLengthAgainAfterARetry() {
        addMovies();
        NSTVLCPlayerVODActivity a = start(1);
        SeekBar seekBar = a.findViewById(R.id.vlcSeekbar);
        a.vlcPlayer.mediaPlayer.setTime(30000);
        // 30000 ms at position 0.05 matches a length of 600000 ms, which is why the seek bar max
        // is expected to be 600.
        a.vlcPlayer.mediaPlayer.setPosition(0.05f);
        idleFor(1000);
        assertEquals(600, seekBar.getMax());
        a.vlcPlayer.mediaPlayer.report(MediaPlayer.Event.EncounteredError);
        idleFor(3000);
        // The position is set again after the retry, since the length is only expected once the
        // position is above zero.
        a.vlcPlayer.mediaPlayer.setPosition(0.05f);
        idleFor(1000);
        assertEquals(30000, a.vlcPlayer.mediaPlayer.getTime());
        assertEquals(600, seekBar.getMax());
    }

    @Test
    public void aPositionOfZeroGivesNoLengthYet() {
        addMovies();
        NSTVLCPlayerVODActivity a = start(1);
        SeekBar seekBar = a.findViewById(R.id.vlcSeekbar);
        a.vlcPlayer.mediaPlayer.setTime(30000);
        idleFor(1000);
        // With position still 0 no length is known, so the max is 0 and the total reads 00:00.
        assertEquals(0, seekBar.getMax());
        assertEquals("00:30 / 00:00", text(a, R.id.txtDisplay));
        a.vlcPlayer.mediaPlayer.setPosition(0.05f);
        idleFor(1000);
        assertEquals(600, seekBar.getMax());
        // 30000 ms divided by 0.05 is 600 s, shown as 10:00.
        assertEquals("00:30 / 10:00", text(a, R.id.txtDisplay));
    }
}
