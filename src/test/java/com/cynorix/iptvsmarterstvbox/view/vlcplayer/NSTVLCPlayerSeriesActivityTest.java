/*
 * Drives, under Robolectric, the series player, which gets its season as an episode list from the
 * DataManager singleton and is opened with the id of the episode to play. Tests hand over a
 * three-episode season and start the activity. They check the built stream URL and status text,
 * wrap-around navigation, seek steps, and time kept across stop and retries. They also check that
 * the screen still responds after the last retry fails.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.cynorix.iptvsmarterstvbox.model.DataManager;
import com.cynorix.iptvsmarterstvbox.model.pojo.Episode;
import com.titanium.tv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.videolan.libvlc.MediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;

import static com.cynorix.iptvsmarterstvbox.TestSupport.click;
import static com.cynorix.iptvsmarterstvbox.TestSupport.text;
import static com.cynorix.iptvsmarterstvbox.TestSupport.app;
import static com.cynorix.iptvsmarterstvbox.TestSupport.idleFor;
import static com.cynorix.iptvsmarterstvbox.TestSupport.portal;
import static com.cynorix.iptvsmarterstvbox.TestSupport.saveLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NSTVLCPlayerSeriesActivityTest {
    private ActivityController<NSTVLCPlayerSeriesActivity> controller;

    @Before
    public void setUp() throws Exception {
        saveLogin("demo", "demo");
    }

    @After
    public void tearDown() {
        // The list lives in a singleton, so it is cleared after each test to keep one test's
        // season from being seen by the next.
        DataManager.getInstance().setEpisodeList(null);
    }

    private static void handOverSeason() {
        // Each episode's id and extension form the URL tail, so 302 with mp4 gives
        // /series/demo/demo/302.mp4. The status shows the id together with the title.
        DataManager.getInstance().setEpisodeList(new ArrayList<>(Arrays.asList(new Episode("301", "Pilot", "mkv"),
                new Episode("302", "Second Episode", "mp4"), new Episode("303", "Finale", "avi"))));
    }

    private NSTVLCPlayerSeriesActivity start(int openedStreamId) {
        // The opened id picks the episode from the list by id, not by position, so 302 plays the
        // second entry.
        Intent intent = new Intent(app(), NSTVLCPlayerSeriesActivity.class).putExtra("OPENED_STREAM_ID", openedStreamId);
        controller = Robolectric.buildActivity(NSTVLCPlayerSeriesActivity.class, intent).setup();
        return controller.get();
    }

    private static String playing(NSTVLCPlayerSeriesActivity a) throws Exception {
        return a.vlcPlayer.mediaPlayer.getMedia().getUri().toString();
    }

    private static String status(NSTVLCPlayerSeriesActivity a) {
        return text(a, R.id.app_video_status_text);
    }

    @Test
    public void playsTheOpenedEpisode() throws Exception {
        handOverSeason();
        NSTVLCPlayerSeriesActivity a = start(302);
        assertEquals(portal().url() + "/series/demo/demo/302.mp4", playing(a));
        assertEquals("302 - Second Episode", status(a));
        assertTrue(a.vlcPlayer.mediaPlayer.isPlaying());
    }

    @Test
    public void nextAndPreviousMoveThroughTheSeasonAndWrap() throws Exception {
        handOverSeason();
        NSTVLCPlayerSeriesActivity a = start(303);
        // From the last episode, next wraps to the first. The status changes at once, but the new
        // URL is checked only after 1500 ms. Previous then wraps back to 303.
        click(a, R.id.exo_next);
        assertEquals("301 - Pilot", status(a));
        idleFor(1500);
        assertEquals(portal().url() + "/series/demo/demo/301.mkv", playing(a));
        click(a, R.id.exo_prev);
        idleFor(1500);
        assertEquals(portal().url() + "/series/demo/demo/303.avi", playing(a));
        assertEquals("303 - Finale", status(a));
    }

    @Test
    public void stopAndResumeComesBackAtTheSavedTime() throws Exception {
        handOverSeason();
        NSTVLCPlayerSeriesActivity a = start(301);
        // The 42000 ms set before stop must come back after restart, with the same episode loaded.
        a.vlcPlayer.mediaPlayer.setTime(42000);
        controller.pause().stop().restart().resume();
        idleFor(1000);
        assertEquals(portal().url() + "/series/demo/demo/301.mkv", playing(a));
        assertEquals(42000, a.vlcPlayer.mediaPlayer.getTime());
    }

    @Test
    public void emptySeasonShowsNoChannelFound() {
        // An empty but non-null list still opens the screen, which shows the status overlay with
        // the no-channel message. The full teardown must not throw.
        DataManager.getInstance().setEpisodeList(new ArrayList<Episode>());
        NSTVLCPlayerSeriesActivity a = start(301);
        assertEquals(a.getString(R.string.no_channel_found), status(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.app_video_status).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void rewindSoonAfterASeekMovesOnlyTheNewTenSeconds() {
        handOverSeason();
        NSTVLCPlayerSeriesActivity a = start(301);
        // From 60000, each rewind press takes off 10 s. The second press, 1500 ms after the first,
        // shows -10s rather than -20s and lands at 40000.
        a.vlcPlayer.mediaPlayer.setTime(60000);
        click(a, R.id.exo_rew);
        idleFor(1000);
        assertEquals(50000, a.vlcPlayer.mediaPlayer.getTime());
        idleFor(500);
        click(a, R.id.exo_rew);
        assertEquals("-10s", text(a, R.id.tv_seek_overlay));
        idleFor(1000);
        assertEquals(40000, a.vlcPlayer.mediaPlayer.getTime());
    }

    @Test
    public void nextThenLeavingAtOnceStartsNothingAndTheNextEpisodePlaysOnReturn() throws Exception {
        handOverSeason();
        NSTVLCPlayerSeriesActivity a = start(301);
        MediaPlayer left = a.vlcPlayer.mediaPlayer;
        // The screen stops right after next. The 2000 ms idle would have run any deferred switch,
        // and assertSame shows no player was made while stopped. On restart, the chosen episode
        // 302 is the one that plays.
        click(a, R.id.exo_next);
        controller.pause().stop();
        idleFor(2000);
        assertSame(left, a.vlcPlayer.mediaPlayer);
        controller.restart().resume();
        assertEquals(portal().url() + "/series/demo/demo/302.mp4", playing(a));
        assertEquals("302 - Second Episode", status(a));
    }

    @Test
    public void leavingReleasesThePlayerAndEndsItsProgressLoop() {
        handOverSeason();
        NSTVLCPlayerSeriesActivity a = start(301);
        MediaPlayer player = a.vlcPlayer.mediaPlayer;
        // Stopping releases the player, and the idle lets any pending progress update run against
        // that released player before destroy.
        controller.pause().stop();
        assertTrue(player.isReleased());
        idleFor(3000);
        controller.destroy();
    }

    @Test
    public void aSecondRetryAlsoComesBackAtTheSavedTime() {
        handOverSeason();
        NSTVLCPlayerSeriesActivity a = start(301);
        // Each retry resumes at the time its own error was reported: 40000, then 80000.
        a.vlcPlayer.mediaPlayer.setTime(40000);
        a.vlcPlayer.mediaPlayer.report(MediaPlayer.Event.EncounteredError);
        idleFor(3000);
        assertEquals(40000, a.vlcPlayer.mediaPlayer.getTime());
        a.vlcPlayer.mediaPlayer.setTime(80000);
        a.vlcPlayer.mediaPlayer.report(MediaPlayer.Event.EncounteredError);
        idleFor(3000);
        assertEquals(80000, a.vlcPlayer.mediaPlayer.getTime());
    }

    @Test
    public void afterTheLastFailedRetryTheKeysAndLeavingStillWork() throws Exception {
        handOverSeason();
        NSTVLCPlayerSeriesActivity a = start(301);
        MediaPlayer player = a.vlcPlayer.mediaPlayer;
        // With retryCount at 5, the error comes after the last retry. Once the player is released,
        // the play clicks and the key must not throw, and next must still build and play a fresh
        // player for episode 302.
        a.vlcPlayer.retryCount = 5;
        player.report(MediaPlayer.Event.EncounteredError);
        idleFor(0);
        assertEquals(a.getString(R.string.small_problem), status(a));
        assertTrue(player.isReleased());
        click(a, R.id.exo_play);
        click(a, R.id.exo_play);
        a.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        idleFor(3000);
        click(a, R.id.exo_next);
        idleFor(1500);
        assertEquals(portal().url() + "/series/demo/demo/302.mp4", playing(a));
        assertTrue(a.vlcPlayer.mediaPlayer.isPlaying());
        controller.pause().stop().destroy();
    }
}
