package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.titanium.tv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import static com.cynorix.iptvsmarterstvbox.TestSupport.click;
import static com.cynorix.iptvsmarterstvbox.TestSupport.text;
import static com.cynorix.iptvsmarterstvbox.TestSupport.app;
import static com.cynorix.iptvsmarterstvbox.TestSupport.idleFor;
import static com.cynorix.iptvsmarterstvbox.TestSupport.saveLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NSTVLCPlayerRecordingActivityTest {
    private ActivityController<NSTVLCPlayerRecordingActivity> controller;
    private File news, cup;

    @Before
    public void setUp() throws Exception {
        saveLogin("demo", "demo");
    }

    /** Two recordings, written in reverse name order: the player lists them by name. */
    private void addRecordings() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "TitaniumTV/Recordings");
        assertTrue(folder.mkdirs());
        news = new File(folder, "news.ts");
        cup = new File(folder, "cup_final.mp4");
        for (File f : new File[]{news, cup}) {
            FileOutputStream out = new FileOutputStream(f);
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
        assertEquals("news.ts", title(a));
        assertTrue(a.vlcPlayer.mediaPlayer.isPlaying());
    }

    @Test
    public void nextPlaysTheOtherRecordingAfterTheKeyDebounceAndWraps() throws Exception {
        addRecordings();
        NSTVLCPlayerRecordingActivity a = start(0, cup);
        click(a, R.id.exo_next);
        assertEquals("news.ts", title(a));
        idleFor(1000);
        assertEquals(Uri.fromFile(cup).toString(), playing(a));
        idleFor(500);
        assertEquals(Uri.fromFile(news).toString(), playing(a));
        click(a, R.id.exo_next);
        idleFor(1500);
        assertEquals(Uri.fromFile(cup).toString(), playing(a));
        assertEquals("cup_final.mp4", title(a));
    }

    @Test
    public void stopAndResumeContinuesAtTheSavedTime() throws Exception {
        addRecordings();
        NSTVLCPlayerRecordingActivity a = start(1, news);
        a.vlcPlayer.mediaPlayer.setTime(42000);
        controller.pause().stop().restart().resume();
        idleFor(1000);
        assertEquals(Uri.fromFile(news).toString(), playing(a));
        assertEquals(42000, a.vlcPlayer.mediaPlayer.getTime());
    }

    @Test
    public void emptyFolderShowsNoChannelFound() {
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
}
