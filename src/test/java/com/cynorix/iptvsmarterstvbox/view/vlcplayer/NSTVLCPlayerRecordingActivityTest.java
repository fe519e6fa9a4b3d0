/*
 * Drives, under Robolectric, the player for recorded files kept in a folder on external storage,
 * which is opened with a file's path and its position in the folder listing. Each test writes two
 * small files, starts the activity and checks the played file URI, the title, seeking and error
 * retries through the libvlc MediaPlayer. Tests also check that pausing, stopping and destroying
 * the activity leaves it usable, both after playback and after a failure. Time moves only through
 * idleFor, so each wait is picked to fall before or after one of the screen's delays.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.titanium.tv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

import static com.cynorix.iptvsmarterstvbox.TestSupport.click;
import static com.cynorix.iptvsmarterstvbox.TestSupport.tap;
import static com.cynorix.iptvsmarterstvbox.TestSupport.text;
import static com.cynorix.iptvsmarterstvbox.TestSupport.app;
import static com.cynorix.iptvsmarterstvbox.TestSupport.idleFor;
import static com.cynorix.iptvsmarterstvbox.TestSupport.saveLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NSTVLCPlayerRecordingActivityTest {
    /**
     * Kept as a field so that a test can move the same activity through stop, restart and destroy
     * after start() returns.
     */
    private ActivityController<NSTVLCPlayerRecordingActivity> controller;
    private File news, cup;

    @Before
    public void setUp() throws Exception {
        saveLogin("demo", "demo");
    }

    /** Two recordings, written in reverse name order: the player lists them by name. */
    private void addRecordings() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "TitaniumTV/Recordings");
        // mkdirs returns false when the folder already exists, so this assert also fails if a test
        // calls addRecordings twice.
        assertTrue(folder.mkdirs());
        news = new File(folder, "news.ts");
        cup = new File(folder, "cup_final.mp4");
        for (File f : new File[]{news, cup}) {
            FileOutputStream out = new FileOutputStream(f);
            // The files only need to exist with some content; no test reads the bytes back.
            out.write(new byte[]{0x47, 0x40, 0x00});
            out.close();
        }
    }

    private NSTVLCPlayerRecordingActivity start(int videoNum, File file) {
        Intent intent = new Intent(app(), NSTVLCPlayerRecordingActivity.class).putExtra("VIDEO_NUM", videoNum)
                .putExtra("VIDEO_PATH", file.getAbsolutePath());
        controller = Robolectric.buildActivity(NSTVLCPlayerRecordingActivity.class, intent).setup();
        return controller.get();
    }

    private static String playing(NSTVLCPlayerRecordingActivity a) {
        return a.vlcPlayer.mediaPlayer.getMedia().getUri().toString();
    }

    private static String title(NSTVLCPlayerRecordingActivity a) {
        return text(a, R.id.app_video_title);
    }

    @Test
    public void playsTheChosenRecordingAndShowsItsName() throws Exception {
        addRecordings();
        NSTVLCPlayerRecordingActivity a = start(1, news);
        assertEquals(Uri.fromFile(news).toString(), playing(a));
        // The title is the bare file name, without its folder.
        assertEquals("news.ts", title(a));
        assertTrue(a.vlcPlayer.mediaPlayer.isPlaying());
    }

    @Test
    public void nextPlaysTheOtherRecordingAfterTheKeyDebounceAndWraps() throws Exception {
        addRecordings();
        NSTVLCPlayerRecordingActivity a = start(0, cup);
        // The title changes at once, but at 1000 ms the old file is still loaded and by 1500 ms
        // the new one plays. The switch is therefore held back by a delay that ends between those
        // two times.
        click(a, R.id.exo_next);
        assertEquals("news.ts", title(a));
        idleFor(1000);
        assertEquals(Uri.fromFile(cup).toString(), playing(a));
        idleFor(500);
        assertEquals(Uri.fromFile(news).toString(), playing(a));
        // From the last file, next wraps to the first.
        click(a, R.id.exo_next);
        idleFor(1500);
        assertEquals(Uri.fromFile(cup).toString(), playing(a));
        assertEquals("cup_final.mp4", title(a));
    }

    @Test
    public void stopAndResumeContinuesAtTheSavedTime() throws Exception {
        addRecordings();
        NSTVLCPlayerRecordingActivity a = start(1, news);
        // The 42000 ms set before stop must be the position after restart. The time therefore has
        // to be saved on the way out and restored when the same file is loaded again.
        a.vlcPlayer.mediaPlayer.setTime(42000);
        controller.pause().stop().restart().resume();
        idleFor(1000);
        assertEquals(Uri.fromFile(news).toString(), playing(a));
        assertEquals(42000, a.vlcPlayer.mediaPlayer.getTime());
    }

    @Test
    public void emptyFolderShowsNoChannelFound() {
        // The intent has no path and there is no recordings folder. The status overlay must show
        // the message, and the full teardown afterwards must not throw.
        Intent intent = new Intent(app(), NSTVLCPlayerRecordingActivity.class);
        controller = Robolectric.buildActivity(NSTVLCPlayerRecordingActivity.class, intent).setup();
        NSTVLCPlayerRecordingActivity a = controller.get();
        assertEquals(a.getString(R.string.no_channel_found),
                ((TextView) a.findViewById(R.id.app_video_status_text)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.app_video_status).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void fastForwardSoonAfterASeekMovesOnlyTheNewTenSeconds() throws Exception {
        addRecordings();
        NSTVLCPlayerRecordingActivity a = start(1, news);
        // From 60000, the first press adds 10 s to reach 70000. The second press comes 1500 ms
        // later, and its overlay shows +10s rather than an accumulated +20s, ending at 80000.
        a.vlcPlayer.mediaPlayer.setTime(60000);
        click(a, R.id.exo_ffwd);
        idleFor(1000);
        assertEquals(70000, a.vlcPlayer.mediaPlayer.getTime());
        idleFor(500);
        click(a, R.id.exo_ffwd);
        assertEquals("+10s", text(a, R.id.tv_seek_overlay));
        idleFor(1000);
        assertEquals(80000, a.vlcPlayer.mediaPlayer.getTime());
    }

    @Test
    public void theEndOfARecordingIsNotRetried() throws Exception {
        addRecordings();
        NSTVLCPlayerRecordingActivity a = start(1, news);
        MediaPlayer player = a.vlcPlayer.mediaPlayer;
        player.report(MediaPlayer.Event.EndReached);
        idleFor(4000);
        // Reference equality shows that reaching the end of the file created no new player, and no
        // retry toast appears.
        assertTrue(player == a.vlcPlayer.mediaPlayer);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anErrorIsRetriedEvenWhenTheControlsHideMeanwhile() throws Exception {
        addRecordings();
        NSTVLCPlayerRecordingActivity a = start(1, news);
        // After 7000 ms the tap brings up the top controls. The error comes 3000 ms later, when
        // they may already be hiding, and must still be retried with a new, playing player and a
        // toast counting attempt 1 of 5.
        idleFor(7000);
        View box = a.findViewById(R.id.app_video_box);
        tap(box);
        assertEquals(View.VISIBLE, a.findViewById(R.id.app_video_top_box).getVisibility());
        idleFor(3000);
        MediaPlayer player = a.vlcPlayer.mediaPlayer;
        player.report(MediaPlayer.Event.EncounteredError);
        idleFor(3500);
        assertEquals(a.getString(R.string.play_back_error) + " (1/5)", ShadowToast.getTextOfLatestToast());
        assertTrue(player != a.vlcPlayer.mediaPlayer);
        assertTrue(a.vlcPlayer.mediaPlayer.isPlaying());
    }

    @Test
    public void leavingReleasesThePlayerAndEndsItsProgressLoop() throws Exception {
        addRecordings();
        NSTVLCPlayerRecordingActivity a = start(1, news);
        MediaPlayer player = a.vlcPlayer.mediaPlayer;
        // Stopping must release the player. The idle gives any scheduled progress update time to
        // run after the release, and destroy must still succeed.
        controller.pause().stop();
        assertTrue(player.isReleased());
        idleFor(3000);
        controller.destroy();
    }

    @Test
    public void aSecondRetryAlsoComesBackAtTheSavedTime() throws Exception {
        addRecordings();
        NSTVLCPlayerRecordingActivity a = start(1, news);
        a.vlcPlayer.mediaPlayer.setTime(40000);
        // Each retry resumes at the time the player had when its own error was reported: 40000
        // after the first, then 80000 after the second, not the first saved value.
        a.vlcPlayer.mediaPlayer.report(MediaPlayer.Event.EncounteredError);
        idleFor(3000);
        assertEquals(40000, a.vlcPlayer.mediaPlayer.getTime());
        a.vlcPlayer.mediaPlayer.setTime(80000);
        a.vlcPlayer.mediaPlayer.report(MediaPlayer.Event.EncounteredError);
        idleFor(3000);
        assertEquals(80000, a.vlcPlayer.mediaPlayer.getTime());
    }

    @Test
    public void theSeekBarGetsTheLengthAgainAfterARetry() throws Exception {
        addRecordings();
        NSTVLCPlayerRecordingActivity a = start(1, news);
        SeekBar seekBar = a.findViewById(R.id.vlcSeekbar);
        // The asserted max fits length = time / position, in seconds. 30000 ms at 0.25 gives
        // 120000 ms, so the seek bar max is 120.
        a.vlcPlayer.mediaPlayer.setTime(30000);
        a.vlcPlayer.mediaPlayer.setPosition(0.25f);
        idleFor(1000);
        assertEquals(120, seekBar.getMax());
        // After the retry, the new player has to report a position again before the length is
        // known, and the same 120 must come back.
        a.vlcPlayer.mediaPlayer.report(MediaPlayer.Event.EncounteredError);
        idleFor(3000);
        a.vlcPlayer.mediaPlayer.setPosition(0.25f);
        idleFor(1000);
        assertEquals(120, seekBar.getMax());
    }

    @Test
    public void aPositionOfZeroGivesNoLengthYet() throws Exception {
        addRecordings();
        NSTVLCPlayerRecordingActivity a = start(1, news);
        SeekBar seekBar = a.findViewById(R.id.vlcSeekbar);
        // While the position is still 0 the length cannot be derived, so the max stays 0 and the
        // display reads 00:30 / 00:00. Once the position is 0.25 it reads 00:30 / 02:00.
        a.vlcPlayer.mediaPlayer.setTime(30000);
        idleFor(1000);
        assertEquals(0, seekBar.getMax());
        assertEquals("00:30 / 00:00", text(a, R.id.txtDisplay));
        a.vlcPlayer.mediaPlayer.setPosition(0.25f);
        idleFor(1000);
        assertEquals(120, seekBar.getMax());
        assertEquals("00:30 / 02:00", text(a, R.id.txtDisplay));
    }

    @Test
    public void afterTheLastFailedRetryTheKeysAndLeavingStillWork() throws Exception {
        addRecordings();
        NSTVLCPlayerRecordingActivity a = start(1, news);
        MediaPlayer player = a.vlcPlayer.mediaPlayer;
        // With retryCount at 5, the reported error comes after the last retry, so the player is
        // released and small_problem shows. Play clicks, the play/pause key and a full stop and
        // restart must still work, and the restart reloads news.ts and plays it.
        a.vlcPlayer.retryCount = 5;
        player.report(MediaPlayer.Event.EncounteredError);
        idleFor(0);
        assertEquals(a.getString(R.string.small_problem), text(a, R.id.app_video_status_text));
        assertTrue(player.isReleased());
        click(a, R.id.exo_play);
        click(a, R.id.exo_play);
        a.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        controller.pause().stop().restart().resume();
        idleFor(1000);
        assertEquals(Uri.fromFile(news).toString(), playing(a));
        assertTrue(a.vlcPlayer.mediaPlayer.isPlaying());
    }
}
