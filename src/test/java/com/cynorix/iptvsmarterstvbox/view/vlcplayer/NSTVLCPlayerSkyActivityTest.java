/*
 * Drives the live TV player screen under Robolectric against a small seeded catalogue: four live
 * channels in News, Sports and no category, plus five guide entries for the second channel. Each
 * test starts from the screen opened on the all-channels list and acts through list clicks, popup
 * menus, option items, dialogs, key events and lifecycle steps. It then checks the URL handed to
 * the libVLC player, the status and guide texts, toasts and the next started screen. MediaPlayer
 * posts its events to the main looper, so tests call idleFor after reporting one and before
 * checking the result.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppState;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.UrlUtils;
import com.cynorix.iptvsmarterstvbox.model.database.StreamDatabase;
import com.cynorix.iptvsmarterstvbox.view.activity.ImportStreamsActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.LoginActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.SettingsActivity;
import com.cynorix.iptvsmarterstvbox.view.adapter.ChannelListAdapter;
import com.titanium.tv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.nio.file.Files;

import static com.cynorix.iptvsmarterstvbox.TestSupport.addProgramme;
import static com.cynorix.iptvsmarterstvbox.TestSupport.addStream;
import static com.cynorix.iptvsmarterstvbox.TestSupport.app;
import static com.cynorix.iptvsmarterstvbox.TestSupport.idleFor;
import static com.cynorix.iptvsmarterstvbox.TestSupport.portal;
import static com.cynorix.iptvsmarterstvbox.TestSupport.saveLogin;
import static com.cynorix.iptvsmarterstvbox.TestSupport.tap;
import static com.cynorix.iptvsmarterstvbox.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NSTVLCPlayerSkyActivityTest {
    /** The app's own start state, put back after each test that changed it. */
    private static final boolean STREAM_ACTIVE_AT_START = AppState.streamActive;
    /**
     * Kept so that tests can take the same screen through pause, stop, restart or destroy after
     * setUp has built it.
     */
    private ActivityController<NSTVLCPlayerSkyActivity> screen;
    /**
     * The activity behind screen; some tests replace it with one built from a different intent.
     */
    private NSTVLCPlayerSkyActivity a;

    @Before
    public void setUp() throws Exception {
        // The expected URLs embed this user and password, as built by live().
        saveLogin("demo", "demo");
        StreamDatabase db = new StreamDatabase(app());
        // Categories are written straight into the table; channel 4 below gets an empty category
        // id, so it is the only channel under Uncategorised.
        db.getWritableDatabase().execSQL("INSERT INTO categories (category_id, category_name) VALUES ('1', 'News'), ('2', 'Sports')");
        addStream("live", "1", "News One", "101", "1", "News", "news1.tv", "");
        addStream("live", "2", "News Two", "102", "1", "News", "news2.tv", "");
        addStream("live", "3", "Sport One", "103", "2", "Sports", "sport1.tv", "");
        addStream("live", "4", "Open Channel", "104", "", "", "", "");
        // Only this first entry has a start offset below zero and an end above zero, which is why
        // the tests expect it as Now and Business as Next.
        addProgramme("news2.tv", -15, 45, "World Report");
        addProgramme("news2.tv", 45, 105, "Business");
        addProgramme("news2.tv", 105, 135, "Markets");
        addProgramme("news2.tv", 135, 165, "Late Show");
        // A fifth entry, so that the four guide rows must stop at Late Show and leave Night out.
        addProgramme("news2.tv", 165, 200, "Night");
        // OPENED_CAT_ID 0 opens the All list, which the first test checks, with four rows and
        // channel 1 playing.
        screen = Robolectric.buildActivity(NSTVLCPlayerSkyActivity.class,
                new Intent(app(), NSTVLCPlayerSkyActivity.class).putExtra("OPENED_CAT_ID", 0)).setup();
        a = screen.get();
        idleFor(1000);
    }

    @After
    public void tearDown() {
        // AppState.streamActive is static and outlives this test instance, so each test puts back
        // the value read when the class loaded.
        AppState.streamActive = STREAM_ACTIVE_AT_START;
    }

    private String playing() {
        // getMedia returns whatever Media was set last, so this is the stream the activity asked
        // to play, whether or not it is playing.
        return a.playerController.mediaPlayer.getMedia().getUri().toString();
    }

    private static String live(String streamId) throws Exception {
        // For example, streamId 102 gives the portal URL followed by /live/demo/demo/102.ts.
        return portal().url() + "/live/demo/demo/" + streamId + ".ts";
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private ChannelListAdapter list() {
        return (ChannelListAdapter) ((ListView) a.findViewById(R.id.lv_ch)).getAdapter();
    }

    private void clickChannel(int position) {
        ListView lv = a.findViewById(R.id.lv_ch);
        // The row view is built from the adapter, so the click carries a real child view; the
        // position also serves as the row id.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        idleFor(500);
    }

    private PopupMenu longPress(int position) {
        ListView lv = a.findViewById(R.id.lv_ch);
        // Calls the long-click listener directly and then fetches the popup that the listener
        // showed.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(position, null, lv), position, position);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void choose(PopupMenu menu, int itemId) {
        // Fires the menu's own item listener for the chosen id, as a tap on that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idleFor(0);
    }

    private void menu(int itemId) {
        // Relies on the activity keeping its options menu in optionsMenu once the menu has been
        // created.
        a.onOptionsItemSelected(a.optionsMenu.findItem(itemId));
    }

    private static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
    }

    private Class<?> nextScreen() throws Exception {
        // getNextStartedActivity takes the intent off Robolectric's queue, so two calls in a row
        // return two successive screens.
        return Class.forName(shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opensWithAllChannelsAndPlaysTheFirst() throws Exception {
        assertEquals(a.getString(R.string.all), text(R.id.tv_categories_view));
        assertEquals(4, list().getCount());
        assertEquals(live("101"), playing());
        // The status line is the channel number and name joined by " - ".
        assertEquals("1 - News One", text(R.id.app_video_status_text));
    }

    @Test
    public void tappingTheVideoRightAfterOpeningGoesFullScreen() {
        // Clicked before any idle time passes, so the screen must go full screen on the first tap.
        a.findViewById(R.id.app_video_box).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.ll_layout_to_hide_1).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_layout_to_hide_4).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rl_toolbar).getVisibility());
    }

    @Test
    public void clickingAChannelPlaysItWithNowNextAndTheGuideRows() throws Exception {
        // Row 1 of the All list is News Two, the only channel with guide entries.
        clickChannel(1);
        assertEquals(live("102"), playing());
        assertEquals("Now: World Report", text(R.id.tv_current_program));
        assertEquals("Next: Business", text(R.id.tv_next_program));
        assertEquals("World Report|Business|Markets|Late Show", text(R.id.tv_epg1_program) + "|"
                + text(R.id.tv_epg2_program) + "|" + text(R.id.tv_epg3_program) + "|" + text(R.id.tv_epg4_program));
        // The fourth guide box is shown because at least four entries remain from Now onward.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_epg4_box).getVisibility());
    }

    @Test
    public void categoryArrowsGoThroughAllFavouritesCategoriesAndUncategorised() {
        String[] titles = {"Favourites", "News", "Sports", "Uncategorised", "All"};
        // The counts follow setUp: no favourites yet, two News channels, one Sports, the
        // uncategorised Open Channel, then all four.
        int[] counts = {0, 2, 1, 1, 4};
        for (int i = 0; i < titles.length; i++) {
            a.findViewById(R.id.btn_category_fwd).performClick();
            assertEquals(titles[i], text(R.id.tv_categories_view));
            assertEquals(counts[i], list().getCount());
        }
        // After the loop the title is back at All, so one step back lands on the last category,
        // Uncategorised.
        a.findViewById(R.id.btn_category_back).performClick();
        assertEquals("Uncategorised", text(R.id.tv_categories_view));
    }

    @Test
    public void searchNarrowsTheListAndShowsTheEmptyViewWhenNothingMatches() throws Exception {
        EditText search = a.findViewById(R.id.et_search);
        search.setText("sport");
        // The list is checked through waitFor, because this test does not assume the filter
        // applies at once.
        waitFor(() -> list().getCount() == 1);
        // "sport" matches Sport One although the case differs, so the filter is expected to ignore
        // case.
        assertEquals("Sport One", list().getItems().get(0).getName());
        search.setText("weather");
        waitFor(() -> list().getCount() == 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_no_record_found).getVisibility());
    }

    @Test
    public void longPressAddsAFavouriteThatShowsUnderFavouritesAndRemovesIt() {
        // Row 2 of the All list is Sport One.
        choose(longPress(2), R.id.nav_add_to_fav);
        assertEquals("Sport One" + a.getString(R.string.add_fav), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btn_category_fwd).performClick();
        assertEquals(1, list().getCount());
        PopupMenu menu = longPress(0);
        // On a favourite channel, the popup shows the remove entry and hides the add entry.
        assertTrue(menu.getMenu().findItem(R.id.nav_remove_from_fav).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.nav_add_to_fav).isVisible());
        choose(menu, R.id.nav_remove_from_fav);
        // Moving back and forward again reloads Favourites, so the empty count shows that the
        // removal was saved.
        a.findViewById(R.id.btn_category_back).performClick();
        a.findViewById(R.id.btn_category_fwd).performClick();
        assertEquals(0, list().getCount());
    }

    @Test
    public void typingANumberInFullScreenPlaysThatChannel() throws Exception {
        clickChannel(0);
        // Clicking a channel has already put the screen into full screen, where digit keys select
        // a channel.
        assertTrue(a.fullscreenMode);
        for (int key : new int[]{KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_2}) {
            a.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        idleFor(3000);
        // The digits 0 and 2 pick channel 2, whose stream id is 102; the status keeps the typed
        // "02".
        assertEquals(live("102"), playing());
        assertEquals("02 - News Two", text(R.id.app_video_status_text));
    }

    @Test
    public void recordSavesTheStreamAndTheRecordingsPlayerListsIt() throws Exception {
        // Recorded files are only listed once read permission has been granted to the app.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        choose(longPress(0), R.id.nav_recording);
        // Waits until exactly one file exists and the downloadStatus preference no longer reads
        // processing, so the file is complete when it is read.
        waitFor(() -> UrlUtils.getRecordedFiles().length == 1
                && !app().getSharedPreferences("downloadStatus", 0).getString("downloadStatus", "").equals("processing"));
        File recording = UrlUtils.getRecordedFiles()[0];
        // The file name is the channel name News One in lower case with its space dropped, plus
        // .ts.
        assertEquals("newsone.ts", recording.getName());
        assertTrue(new String(Files.readAllBytes(recording.toPath())).startsWith("live 101.ts packet 0"));
        // The recordings player is opened on the saved path to check that it shows the file name
        // as its title.
        NSTVLCPlayerRecordingActivity player = Robolectric.buildActivity(NSTVLCPlayerRecordingActivity.class,
                new Intent(app(), NSTVLCPlayerRecordingActivity.class).putExtra("VIDEO_NUM", 0)
                        .putExtra("VIDEO_PATH", recording.getAbsolutePath())).setup().get();
        assertEquals("newsone.ts", ((TextView) player.findViewById(R.id.app_video_title)).getText().toString());
    }

    @Test
    public void playWithVlcOpensTheChannelUrlInVlc() throws Exception {
        choose(longPress(2), R.id.nav_play_with_vlc);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(live("103"), intent.getDataString());
        // The intent is aimed at the VLC app package, so no chooser comes between.
        assertEquals("org.videolan.vlc", intent.getPackage());
    }

    @Test
    public void menuOpensHomeAndSettings() throws Exception {
        menu(R.id.nav_settings);
        assertEquals(SettingsActivity.class, nextScreen());
        menu(R.id.nav_home);
        assertEquals(NewDashboardActivity.class, nextScreen());
        // After the second call, opening home has also finished this screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void logoutAfterYesForgetsTheLoginAndOpensTheLoginScreen() throws Exception {
        menu(R.id.action_logout1);
        answerYes();
        // Logout removes the saved user name from loginPrefs before opening the login screen.
        assertFalse(app().getSharedPreferences("loginPrefs", 0).contains("username"));
        assertEquals(LoginActivity.class, nextScreen());
    }

    @Test
    public void reloadChannelsAndGuideClearThemAndImportAgain() throws Exception {
        StreamDatabase db = new StreamDatabase(app());
        menu(R.id.menu_load_channels_vod1);
        answerYes();
        // Both reloads clear local data first: channels here, guide entries for news2.tv below.
        assertEquals(0, db.getStreamCount());
        assertEquals(ImportStreamsActivity.class, nextScreen());
        menu(R.id.menu_load_tv_guide1);
        answerYes();
        assertEquals(0, db.getEpgEntries("news2.tv").size());
        assertEquals(ImportStreamsActivity.class, nextScreen());
    }

    @Test
    public void playPauseKeyWithNoChannelToPlayLeavesTheNoChannelScreen() {
        // OPENED_CAT_ID -1 opens a screen with nothing to play, shown by the no channel found
        // status.
        a = Robolectric.buildActivity(NSTVLCPlayerSkyActivity.class,
                new Intent(app(), NSTVLCPlayerSkyActivity.class).putExtra("OPENED_CAT_ID", -1)).setup().get();
        idleFor(1000);
        // Play or pause with no channel must leave that status as it is.
        a.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(a.getString(R.string.no_channel_found), text(R.id.app_video_status_text));
    }

    @Test
    public void aChannelClickedInTheAllListStillPlaysAfterLeavingAndComingBack() throws Exception {
        clickChannel(2);
        // A full leave-and-return cycle, so that resuming must replay the clicked channel instead
        // of the first one.
        screen.pause().stop().restart().start().resume();
        idleFor(1000);
        assertEquals(live("103"), playing());
        assertEquals("3 - Sport One", text(R.id.app_video_status_text));
    }

    @Test
    public void theClockStopsWhenTheScreenIsClosed() throws Exception {
        screen.pause().stop().destroy();
        // Real time passes here as well as looper time, so the clock cannot show a change just
        // because the looper has not run yet.
        Thread.sleep(100);
        idleFor(0);
        TextView clock = screen.get().findViewById(R.id.time);
        // The clock is blanked after destroy; any later tick would write the time back into it.
        clock.setText("");
        // Sleeps more than one second of real time, then runs the looper, so any tick left
        // scheduled would have run by the assertion.
        Thread.sleep(1200);
        idleFor(0);
        assertEquals("", clock.getText().toString());
    }

    @Test
    public void opensOnTheChannelItWasStartedFor() throws Exception {
        // OPENED_STREAM_ID picks the channel within category 1, and VIDEO_NUM gives the number
        // that the status shows.
        a = Robolectric.buildActivity(NSTVLCPlayerSkyActivity.class, new Intent(app(), NSTVLCPlayerSkyActivity.class)
                .putExtra("OPENED_CAT_ID", 1).putExtra("OPENED_STREAM_ID", 102).putExtra("VIDEO_NUM", 2)).setup().get();
        idleFor(1000);
        assertEquals("News", text(R.id.tv_categories_view));
        assertEquals(live("102"), playing());
        assertEquals("2 - News Two", text(R.id.app_video_status_text));
    }

    @Test
    public void channelUpAfterPickingASearchResultGoesToTheNextChannel() throws Exception {
        ((EditText) a.findViewById(R.id.et_search)).setText("two");
        // The search leaves only News Two in the list.
        waitFor(() -> list().getCount() == 1);
        clickChannel(0);
        assertEquals(live("102"), playing());
        a.findViewById(R.id.app_video_box).performClick();
        // Channel up goes from News Two to Sport One, the next channel in the full list, although
        // the search showed only one row.
        a.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        idleFor(1500);
        assertEquals(live("103"), playing());
        assertEquals("3 - Sport One", text(R.id.app_video_status_text));
    }

    @Test
    public void aSearchResultPlayedWithVlcPlaysAgainOnComingBack() throws Exception {
        ((EditText) a.findViewById(R.id.et_search)).setText("sport");
        waitFor(() -> list().getCount() == 1);
        // Handing the only search result to VLC must make it the channel that plays on return.
        choose(longPress(0), R.id.nav_play_with_vlc);
        screen.pause().stop().restart().start().resume();
        idleFor(1000);
        assertEquals(live("103"), playing());
    }

    @Test
    public void channelDownOnTheEmptyFavouritesListKeepsTheChannelPlaying() throws Exception {
        a.findViewById(R.id.btn_category_fwd).performClick();
        assertEquals(0, list().getCount());
        a.findViewById(R.id.app_video_box).performClick();
        // With an empty list, channel down has nothing to switch to, so channel 1 keeps playing.
        a.onKeyDown(KeyEvent.KEYCODE_CHANNEL_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        idleFor(1500);
        assertEquals(live("101"), playing());
    }

    @Test
    public void aChannelSwitchStillPendingWhenTheScreenCloseStartsNothing() throws Exception {
        a.findViewById(R.id.app_video_box).performClick();
        a.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        // A channel up and a typed digit are both left pending when the screen is destroyed right
        // after.
        a.onKeyUp(KeyEvent.KEYCODE_3, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3));
        screen.pause().stop().destroy();
        // 3 s is longer than the 1.5 s other tests allow for a switch, and the URL must still be
        // channel 1's.
        idleFor(3000);
        assertEquals(live("101"), playing());
    }

    @Test
    public void comingBackFromVlcAfterPickingAChannelPlaysFromThatChannelsCategory() throws Exception {
        clickChannel(2);
        // Row 3, Open Channel, has no category; the category and channel on return must come from
        // Sport One, the channel clicked before.
        choose(longPress(3), R.id.nav_play_with_vlc);
        screen.pause().stop().restart().start().resume();
        idleFor(1000);
        assertEquals("Sports", text(R.id.tv_categories_view));
        assertEquals(live("103"), playing());
    }

    @Test
    public void theEndOfAStreamIsNotRetriedAsAnError() {
        MediaPlayer player = a.playerController.mediaPlayer;
        // report posts EndReached through the main looper, so the idle below delivers it to the
        // activity.
        player.report(MediaPlayer.Event.EndReached);
        idleFor(4000);
        // The same player object and no toast show that no retry started when the stream ended.
        assertSame(player, a.playerController.mediaPlayer);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anErrorWhileTheTappedControlsAreUpIsStillRetried() {
        // The first click goes full screen; after 7 s a second tap brings the controls up, and the
        // error comes 4.5 s after that.
        a.findViewById(R.id.app_video_box).performClick();
        idleFor(7000);
        tap(a.findViewById(R.id.app_video_box));
        idleFor(4500);
        MediaPlayer player = a.playerController.mediaPlayer;
        player.report(MediaPlayer.Event.EncounteredError);
        idleFor(3500);
        // A retry builds a new player, and its toast counts the attempt out of five.
        assertNotSame(player, a.playerController.mediaPlayer);
        assertEquals(a.getString(R.string.play_back_error) + " (1/5)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterTheLastFailedRetryThePlayerIsReleasedAndAnotherChannelStillPlays() throws Exception {
        MediaPlayer player = a.playerController.mediaPlayer;
        // Sets the attempt count to its limit of five, so the next error is handled as the final
        // failure.
        a.playerController.retryCount = 5;
        player.report(MediaPlayer.Event.EncounteredError);
        idleFor(0);
        // After the last failed retry the player is released, so any playback call on it throws
        // IllegalStateException.
        assertTrue(player.isReleased());
        assertEquals(a.getString(R.string.small_problem), text(R.id.app_video_status_text));
        a.findViewById(R.id.app_video_box).performClick();
        tap(a.findViewById(R.id.app_video_box));
        tap(a.findViewById(R.id.app_video_box));
        // Taps and a play or pause key on the released player must not fail, so that clicking a
        // channel afterwards still plays.
        a.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        clickChannel(1);
        assertEquals(live("102"), playing());
    }

    @Test
    public void theChannelReachedWithChannelUpPlaysAgainOnComingBack() throws Exception {
        a.findViewById(R.id.app_video_box).performClick();
        // Channel up from channel 1 reaches News Two, which must replay after the leave-and-return
        // cycle.
        a.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        idleFor(1500);
        assertEquals(live("102"), playing());
        screen.pause().stop().restart().start().resume();
        idleFor(1000);
        assertEquals(live("102"), playing());
        assertEquals("2 - News Two", text(R.id.app_video_status_text));
    }
}
