/*
 * Drives the live-TV player screen under Robolectric, opening it with a category id and a channel
 * position in the intent. setUp stores a login, four live streams in two categories plus one with
 * no category, and guide programmes for the two news channels. Each test starts the activity and
 * acts on it with clicks, key-ups, lifecycle moves and events reported on the libvlc MediaPlayer.
 * It then checks the played URL, the on-screen texts, toasts and whether the player object was
 * replaced. Clock time moves only through idleFor, so each wait has to outlast the screen's own
 * delays.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.cynorix.iptvsmarterstvbox.model.database.StreamDatabase;
import com.titanium.tv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

import static com.cynorix.iptvsmarterstvbox.TestSupport.tap;
import static com.cynorix.iptvsmarterstvbox.TestSupport.text;
import static com.cynorix.iptvsmarterstvbox.TestSupport.addProgramme;
import static com.cynorix.iptvsmarterstvbox.TestSupport.addStream;
import static com.cynorix.iptvsmarterstvbox.TestSupport.app;
import static com.cynorix.iptvsmarterstvbox.TestSupport.idleFor;
import static com.cynorix.iptvsmarterstvbox.TestSupport.portal;
import static com.cynorix.iptvsmarterstvbox.TestSupport.saveLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NSTVLCPlayerEPGActivityTest {

    @Before
    public void setUp() throws Exception {
        // The stored credentials show up as path segments in every expected stream URL built by
        // live().
        saveLogin("demo", "demo");
        // As the assertions below read these rows, the second argument is the number shown in the
        // status line, the fourth is the id at the end of the URL, and the fifth is the category.
        // Stream 4 has no category and no guide id.
        addStream("live", "1", "News One", "101", "1", "News", "news1.tv", "");
        addStream("live", "2", "News Two", "102", "1", "News", "news2.tv", "");
        addStream("live", "3", "Sport One", "103", "2", "Sports", "sport1.tv", "");
        addStream("live", "4", "Open Channel", "104", "", "", "", "");
        // The programmes for news1.tv and news2.tv are placed so that the tests see one as now and
        // the following one as next. Open Channel gets none, which shows as No Program Found.
        addProgramme("news1.tv", -50, 10, "News Hour");
        addProgramme("news1.tv", 10, 40, "Weather");
        addProgramme("news2.tv", -15, 45, "World Report");
        addProgramme("news2.tv", 45, 105, "Business");
    }

    private static NSTVLCPlayerEPGActivity start(int categoryId, int videoNum) {
        Intent intent = new Intent(app(), NSTVLCPlayerEPGActivity.class)
                .putExtra("OPENED_CAT_ID", categoryId).putExtra("VIDEO_NUM", videoNum);
        // setup() takes the activity through create, start and resume. The short idle then lets
        // work the screen has posted at start run before anything is asserted.
        NSTVLCPlayerEPGActivity a = Robolectric.buildActivity(NSTVLCPlayerEPGActivity.class, intent).setup().get();
        idleFor(300);
        return a;
    }

    private static String playing(NSTVLCPlayerEPGActivity a) throws Exception {
        // Reads the URI of the media now loaded in the player, which is how every test tells which
        // channel is playing.
        return a.vlcPlayer.mediaPlayer.getMedia().getUri().toString();
    }

    private static String live(String streamId) throws Exception {
        return portal().url() + "/live/demo/demo/" + streamId + ".ts";
    }

    private static void type(NSTVLCPlayerEPGActivity a, int... keys) {
        for (int key : keys) {
            // Digits go straight to onKeyUp, with no key-down events.
            a.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // The 3000 ms idle gives the typed number time to be acted on, and the callers' asserts
        // depend on it.
        idleFor(3000);
    }

    @Test
    public void playsTheChannelWithItsNowAndNext() throws Exception {
        NSTVLCPlayerEPGActivity a = start(0, 2);
        assertEquals(live("102"), playing(a));
        assertEquals("2 - News Two", text(a, R.id.app_video_status_text));
        assertEquals("Now: World Report", text(a, R.id.tv_current_program));
        assertEquals("Next: Business", text(a, R.id.tv_next_program));
        assertTrue(text(a, R.id.tv_current_time).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
        // The int progress and the expected 75 are compared as doubles within a delta of 1, so any
        // progress from 74 to 76 passes.
        assertEquals(75, ((ProgressBar) a.findViewById(R.id.progressBar)).getProgress(), 1);
    }

    @Test
    public void channelUpAndDownWrapAndUpdateTheGuide() throws Exception {
        // Position 4 is the last channel in the all-channels list (category 0), so next must wrap
        // to the first.
        NSTVLCPlayerEPGActivity a = start(0, 4);
        assertEquals("Now: No Program Found", text(a, R.id.tv_current_program));
        assertEquals("Next: No Program Found", text(a, R.id.tv_next_program));
        // The URL is checked only after 1500 ms, so the switch may be deferred, but by no more
        // than that.
        a.findViewById(R.id.exo_next).performClick();
        idleFor(1500);
        assertEquals(live("101"), playing(a));
        assertEquals("Now: News Hour", text(a, R.id.tv_current_program));
        assertEquals("Next: Weather", text(a, R.id.tv_next_program));
        // From the first channel, previous wraps back to the last.
        a.findViewById(R.id.exo_prev).performClick();
        idleFor(1500);
        assertEquals(live("104"), playing(a));
        assertEquals("4 - Open Channel", text(a, R.id.app_video_status_text));
    }

    @Test
    public void typedNumberPlaysThatChannelOrSaysNoneFound() throws Exception {
        NSTVLCPlayerEPGActivity a = start(0, 1);
        // Typing 0 then 3 selects channel number 3, and the status keeps the digits as typed,
        // hence "03".
        type(a, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_3);
        assertEquals(live("103"), playing(a));
        assertEquals("03 - Sport One", text(a, R.id.app_video_status_text));
        // No channel has number 9, so the jump text reports this and the current stream keeps
        // playing.
        type(a, KeyEvent.KEYCODE_9);
        assertEquals(a.getString(R.string.no_channel_found), text(a, R.id.app_channel_jumping_text));
        assertEquals(live("103"), playing(a));
    }

    @Test
    public void favouritesCategoryPlaysTheFavourites() throws Exception {
        // One favourite row for stream 103 gives the favourites list (opened with category -1) a
        // single channel, so next lands back on the same stream.
        new StreamDatabase(app()).getWritableDatabase().execSQL(
                "INSERT INTO favourites (stream_id, category_id, type) VALUES (103, '2', 'live')");
        NSTVLCPlayerEPGActivity a = start(-1, 3);
        assertEquals(live("103"), playing(a));
        a.findViewById(R.id.exo_next).performClick();
        idleFor(1500);
        assertEquals(live("103"), playing(a));
    }

    @Test
    public void categoryWithNoChannelsSaysSoAndStaysOpen() {
        // Category 99 has no streams, and the screen shows the message rather than closing.
        NSTVLCPlayerEPGActivity a = start(99, 0);
        assertEquals(a.getString(R.string.no_channel_found), text(a, R.id.app_video_status_text));
        assertFalse(a.isFinishing());
    }

    @Test
    public void lockedCategoryIsLeftOutAndCannotBeTyped() throws Exception {
        // Locking category 2 takes Sport One out of both the next/previous order and the
        // typed-number lookup. So next from News Two goes to Open Channel, and typing 3 finds
        // nothing.
        new StreamDatabase(app()).getWritableDatabase().execSQL(
                "INSERT INTO locks (category_id, lock_status) VALUES ('2', '1')");
        NSTVLCPlayerEPGActivity a = start(0, 2);
        a.findViewById(R.id.exo_next).performClick();
        idleFor(1500);
        assertEquals(live("104"), playing(a));
        type(a, KeyEvent.KEYCODE_3);
        assertEquals(a.getString(R.string.no_channel_found), text(a, R.id.app_channel_jumping_text));
        assertEquals(live("104"), playing(a));
    }

    @Test
    public void channelChosenJustBeforeLeavingIsTheOneThatPlaysOnReturn() throws Exception {
        Intent intent = new Intent(app(), NSTVLCPlayerEPGActivity.class)
                .putExtra("OPENED_CAT_ID", 0).putExtra("VIDEO_NUM", 1);
        ActivityController<NSTVLCPlayerEPGActivity> controller =
                Robolectric.buildActivity(NSTVLCPlayerEPGActivity.class, intent).setup();
        NSTVLCPlayerEPGActivity a = controller.get();
        idleFor(300);
        MediaPlayer left = a.vlcPlayer.mediaPlayer;
        a.findViewById(R.id.exo_next).performClick();
        // The screen stops right after the click. The 2000 ms idle would fire any deferred switch,
        // and assertSame proves no new player was made while stopped. The chosen channel must
        // still be the one started on restart.
        controller.pause().stop();
        idleFor(2000);
        assertSame(left, a.vlcPlayer.mediaPlayer);
        controller.restart().resume();
        assertEquals(live("102"), playing(a));
        assertEquals("2 - News Two", text(a, R.id.app_video_status_text));
    }

    @Test
    public void nextAfterATypedChannelGoesToTheChannelAfterIt() throws Exception {
        NSTVLCPlayerEPGActivity a = start(0, 1);
        type(a, KeyEvent.KEYCODE_3);
        assertEquals(live("103"), playing(a));
        a.findViewById(R.id.exo_next).performClick();
        idleFor(1500);
        assertEquals(live("104"), playing(a));
        assertEquals("4 - Open Channel", text(a, R.id.app_video_status_text));
    }

    @Test
    public void previousInAnEmptyCategoryKeepsTheTypedChannelPlaying() throws Exception {
        // Typing a number works even when the opened category is empty. Previous then has no list
        // to move through, so the typed channel keeps playing.
        NSTVLCPlayerEPGActivity a = start(99, 0);
        type(a, KeyEvent.KEYCODE_1);
        assertEquals(live("101"), playing(a));
        a.findViewById(R.id.exo_prev).performClick();
        idleFor(1500);
        assertEquals(live("101"), playing(a));
        assertEquals("1 - News One", text(a, R.id.app_video_status_text));
    }

    @Test
    public void theEndOfAStreamIsNotRetriedAsAnError() {
        NSTVLCPlayerEPGActivity a = start(0, 2);
        MediaPlayer player = a.vlcPlayer.mediaPlayer;
        // report() feeds a libvlc event to the player. The end of a stream must neither replace
        // the player nor raise the error toast.
        player.report(MediaPlayer.Event.EndReached);
        idleFor(4000);
        assertSame(player, a.vlcPlayer.mediaPlayer);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anErrorWhileTheTappedControlsAreUpIsStillRetried() {
        NSTVLCPlayerEPGActivity a = start(0, 2);
        // The error is reported while the controls brought up by the tap are meant to be showing.
        // A retry shows up as a new MediaPlayer plus a toast counting attempt 1 of 5.
        idleFor(7000);
        tap(a.findViewById(R.id.app_video_box));
        idleFor(4500);
        MediaPlayer player = a.vlcPlayer.mediaPlayer;
        player.report(MediaPlayer.Event.EncounteredError);
        idleFor(3500);
        assertNotSame(player, a.vlcPlayer.mediaPlayer);
        assertEquals(a.getString(R.string.play_back_error) + "(1/5)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterTheLastFailedRetryThePlayerIsReleasedAndTheScreenStillAnswers() throws Exception {
        ActivityController<NSTVLCPlayerEPGActivity> controller = Robolectric.buildActivity(NSTVLCPlayerEPGActivity.class,
                new Intent(app(), NSTVLCPlayerEPGActivity.class).putExtra("OPENED_CAT_ID", 0).putExtra("VIDEO_NUM", 2)).setup();
        NSTVLCPlayerEPGActivity a = controller.get();
        MediaPlayer player = a.vlcPlayer.mediaPlayer;
        // With retryCount at 5, this error comes after the last allowed retry. The player is
        // therefore released and the status shows small_problem instead of a retry toast.
        a.vlcPlayer.retryCount = 5;
        player.report(MediaPlayer.Event.EncounteredError);
        idleFor(0);
        assertTrue(player.isReleased());
        assertEquals(a.getString(R.string.small_problem), text(a, R.id.app_video_status_text));
        // A tap and the play/pause key on the released player must not throw, and a full stop and
        // restart cycle must bring channel 102 back playing.
        tap(a.findViewById(R.id.app_video_box));
        type(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        controller.pause().stop().restart().resume();
        assertEquals(live("102"), playing(a));
        assertTrue(a.vlcPlayer.mediaPlayer.isPlaying());
    }
}
