/*
 * Opens the archive player with a fixed 90-minute programme and the demo login. Tests drive the
 * main looper's clock with idleFor and feed player events through MediaPlayer.report. They check
 * the timeshift URL, the seekbar length, debounced seeking with its on-screen offset, resume after
 * the lifecycle, and error retries up to the released state.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.titanium.tv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

import static com.cynorix.iptvsmarterstvbox.TestSupport.click;
import static com.cynorix.iptvsmarterstvbox.TestSupport.tap;
import static com.cynorix.iptvsmarterstvbox.TestSupport.text;
import static com.cynorix.iptvsmarterstvbox.TestSupport.app;
import static com.cynorix.iptvsmarterstvbox.TestSupport.idleFor;
import static com.cynorix.iptvsmarterstvbox.TestSupport.portal;
import static com.cynorix.iptvsmarterstvbox.TestSupport.saveLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NSTVLCPlayerArchiveActivityTest {
    /**
     * Kept so that tests can pause, stop and resume the same activity.
     */
    private ActivityController<NSTVLCPlayerArchiveActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The saved username, password and portal address appear in the timeshift URL checked
        // below.
        saveLogin("demo", "demo");
    }

    /** A programme of 90 minutes from the guide, as the catch-up list opens it. */
    private NSTVLCPlayerArchiveActivity start() {
        // STREAM_STOP_TIME carries the length in minutes: the URL below contains "/90/" and the
        // seekbar max is 90 × 60 = 5400 seconds.
        Intent intent = new Intent(app(), NSTVLCPlayerArchiveActivity.class).putExtra("OPENED_STREAM_ID", 101)
                .putExtra("VIDEO_NUM", 4).putExtra("VIDEO_TITLE", "Evening News")
                .putExtra("STREAM_START_TIME", "2026-12-16:20-00").putExtra("STREAM_STOP_TIME", "90");
        controller = Robolectric.buildActivity(NSTVLCPlayerArchiveActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void playsTheProgrammeFromTheArchiveAndShowsItsNumberNameAndLength() throws Exception {
        NSTVLCPlayerArchiveActivity a = start();
        // The URL has the form base/timeshift/username/password/length/start/streamId.ts.
        assertEquals(portal().url() + "/timeshift/demo/demo/90/2026-12-16:20-00/101.ts",
                a.vlcPlayer.mediaPlayer.getMedia().getUri().toString());
        assertTrue(a.vlcPlayer.mediaPlayer.isPlaying());
        assertEquals("4 - Evening News", text(a, R.id.app_video_status_text));
        idleFor(1000);
        // 90 minutes × 60 gives 5400 seconds.
        assertEquals(5400, ((SeekBar) a.findViewById(R.id.vlcSeekbar)).getMax());
        assertEquals("00:00 / 90:00", text(a, R.id.txtDisplay));
    }

    @Test
    public void fastForwardSeeksOnceAfterTheKeysStopAndShowsTheSummedOffset() {
        NSTVLCPlayerArchiveActivity a = start();
        a.vlcPlayer.mediaPlayer.setTime(60000);
        idleFor(1000);
        click(a, R.id.exo_ffwd);
        idleFor(500);
        click(a, R.id.exo_ffwd);
        // Two presses 500 ms apart are summed into one offset of 10 + 10 = 20 seconds.
        assertEquals("+20s", text(a, R.id.tv_seek_overlay));
        idleFor(900);
        // 900 ms after the last press no seek has been made yet. It arrives once a full second has
        // passed.
        assertEquals(0f, a.vlcPlayer.mediaPlayer.getPosition(), 0f);
        idleFor(100);
        // A single seek to 60 + 20 = 80 seconds of 5400 gives a position of about 0.0148.
        assertEquals(80f / 5400, a.vlcPlayer.mediaPlayer.getPosition(), 1e-6);
        idleFor(3000);
        // The overlay is hidden after a pause, and the next press starts a new sum at +10s.
        assertEquals(View.GONE, a.findViewById(R.id.ll_seek_overlay).getVisibility());
        click(a, R.id.exo_ffwd);
        assertEquals("+10s", text(a, R.id.tv_seek_overlay));
    }

    @Test
    public void rewindKeyShowsTheOffsetAndStopsAtTheStart() {
        NSTVLCPlayerArchiveActivity a = start();
        a.vlcPlayer.mediaPlayer.setTime(30000);
        a.vlcPlayer.mediaPlayer.setPosition(0.5f);
        idleFor(1000);
        for (int i = 0; i < 4; i++) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_REWIND));
        }
        assertEquals("-40s", text(a, R.id.tv_seek_overlay));
        idleFor(1000);
        // 30 - 40 seconds is below zero, so the seek stops at the start even though the position
        // had been set to 0.5.
        assertEquals(0f, a.vlcPlayer.mediaPlayer.getPosition(), 0f);
    }

    @Test
    public void stopAndResumeContinuesAtTheSavedTime() throws Exception {
        NSTVLCPlayerArchiveActivity a = start();
        a.vlcPlayer.mediaPlayer.setTime(42000);
        // A full background and foreground cycle; on resume the same URL is replayed from the
        // saved 42 seconds.
        controller.pause().stop().restart().resume();
        idleFor(1000);
        assertEquals(portal().url() + "/timeshift/demo/demo/90/2026-12-16:20-00/101.ts",
                a.vlcPlayer.mediaPlayer.getMedia().getUri().toString());
        assertEquals(42000, a.vlcPlayer.mediaPlayer.getTime());
    }

    @Test
    public void fastForwardSoonAfterASeekMovesOnlyTheNewTenSeconds() {
        NSTVLCPlayerArchiveActivity a = start();
        a.vlcPlayer.mediaPlayer.setTime(60000);
        idleFor(1000);
        click(a, R.id.exo_ffwd);
        idleFor(1000);
        // The first seek lands at 60 + 10 = 70 seconds.
        assertEquals(70f / 5400, a.vlcPlayer.mediaPlayer.getPosition(), 1e-6);
        a.vlcPlayer.mediaPlayer.setTime(70000);
        idleFor(1000);
        click(a, R.id.exo_ffwd);
        // The earlier offset is not carried over, so a press after a finished seek shows only +10s
        // and moves to 80 seconds.
        assertEquals("+10s", text(a, R.id.tv_seek_overlay));
        idleFor(1000);
        assertEquals(80f / 5400, a.vlcPlayer.mediaPlayer.getPosition(), 1e-6);
    }

    @Test
    public void theEndOfTheProgrammeIsNotRetriedAsAnError() {
        NSTVLCPlayerArchiveActivity a = start();
        MediaPlayer player = a.vlcPlayer.mediaPlayer;
        player.report(MediaPlayer.Event.EndReached);
        idleFor(4000);
        // The end of a programme keeps the same player and shows no retry toast.
        assertSame(player, a.vlcPlayer.mediaPlayer);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anErrorWhileTheTappedControlsAreUpIsStillRetried() {
        NSTVLCPlayerArchiveActivity a = start();
        // Seven seconds pass before the tap, so the controls go up fresh just before the error.
        idleFor(7000);
        tap(a.findViewById(R.id.app_video_box));
        idleFor(4500);
        MediaPlayer player = a.vlcPlayer.mediaPlayer;
        player.report(MediaPlayer.Event.EncounteredError);
        idleFor(3500);
        assertNotSame(player, a.vlcPlayer.mediaPlayer);
        // The first retry replaces the player and counts "(1/5)" in its toast.
        assertEquals(a.getString(R.string.play_back_error) + "(1/5)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondRetryAlsoContinuesAtTheSavedTimeWithTheProgrammeLength() {
        NSTVLCPlayerArchiveActivity a = start();
        a.vlcPlayer.mediaPlayer.setTime(42000);
        a.vlcPlayer.mediaPlayer.report(MediaPlayer.Event.EncounteredError);
        idleFor(5000);
        // Each retry resumes at the time saved before the error and keeps the 5400-second seekbar.
        assertEquals(42000, a.vlcPlayer.mediaPlayer.getTime());
        a.vlcPlayer.mediaPlayer.setTime(60000);
        a.vlcPlayer.mediaPlayer.report(MediaPlayer.Event.EncounteredError);
        idleFor(5000);
        assertEquals(60000, a.vlcPlayer.mediaPlayer.getTime());
        assertEquals(5400, ((SeekBar) a.findViewById(R.id.vlcSeekbar)).getMax());
    }

    @Test
    public void afterTheLastFailedRetryThePlayerIsReleasedAndTheScreenStillAnswers() {
        NSTVLCPlayerArchiveActivity a = start();
        MediaPlayer player = a.vlcPlayer.mediaPlayer;
        // Starts at the count the "(1/5)" toast shows as the limit, so the next error is treated
        // as final.
        a.vlcPlayer.retryCount = 5;
        player.report(MediaPlayer.Event.EncounteredError);
        idleFor(2000);
        assertTrue(player.isReleased());
        assertEquals(a.getString(R.string.small_problem), text(a, R.id.app_video_status_text));
        tap(a.findViewById(R.id.app_video_box));
        // A tap, a key and a click on the released player must not throw.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        click(a, R.id.exo_play);
        controller.pause().stop().restart().resume();
        // A lifecycle restart builds a playing player again.
        assertTrue(a.vlcPlayer.mediaPlayer.isPlaying());
    }
}
