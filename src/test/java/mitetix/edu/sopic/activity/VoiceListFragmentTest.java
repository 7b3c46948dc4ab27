package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import mitetix.edu.sopic.R;

public class VoiceListFragmentTest extends MemberScreenBase {

    @Test
    public void recordingsShowTheirStatusAndArePlayedDeletedAndOpened() throws Exception {
        String tidx = teacher("kim@x.com", "Kim", 10);
        signIn("s@x.com", "secret1", "");
        String uidx = app().getUserIDX();
        File none = recording("2024-01-03_오후_01:00:00_2.3gp"), asked = recording("2024-01-02_오전_10:00:00_1.3gp"),
                done = recording("2024-01-01_오후_09:00:00_u" + uidx + ".3gp");
        none.setLastModified(3_000_000_000_000L);
        asked.setLastModified(2_000_000_000_000L);
        done.setLastModified(1_000_000_000_000L);
        ShadowMediaMetadataRetriever.addMetadata(done.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "75000");
        ask(uidx, tidx, "2024-01-02_am_10:00:00_1.3gp", 10);
        ask(uidx, tidx, "2024-01-01_pm_09:00:00_u" + uidx + ".3gp", 10);
        finish(2);
        main();
        VoiceListFragment voices = drawer(4, VoiceListFragment.class);
        ListView list = voices.getView().findViewById(R.id.lstVoices);

        String[] labels = {main.getString(R.string.첨삭요청), main.getString(R.string.요청완료), main.getString(R.string.첨삭완료)};
        String[] names = {"2024-01-03_오후_01:00:00", "2024-01-02_오전_10:00:00", "2024-01-01_오후_09:00:00"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], text(row(list, i), R.id.txtVoiceListFileName));
            assertEquals(labels[i], text(row(list, i), R.id.txtVoiceListSendToTeacher));
            assertEquals(i == 2 ? "75초" : "3초", text(row(list, i), R.id.txtVoiceListVoiceTime));
        }

        row(list, 0).findViewById(R.id.txtVoiceListPlay).performClick();
        assertEquals(main.getString(R.string.Stop), text(row(list, 0), R.id.txtVoiceListPlay));
        MediaPlayer player = (MediaPlayer) field(voices, "mPlayer");
        assertEquals(DataSource.toDataSource(none.getPath()), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        row(list, 0).findViewById(R.id.txtVoiceListPlay).performClick();
        assertEquals(main.getString(R.string.듣기), text(row(list, 0), R.id.txtVoiceListPlay));

        row(list, 0).findViewById(R.id.txtVoiceListSendToTeacher).performClick();
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(TeacherListActivity.class.getName(), ask.getComponent().getClassName());
        assertArrayEquals(new String[] {none.getName()}, ask.getStringArrayExtra("value"));
        row(list, 1).findViewById(R.id.txtVoiceListSendToTeacher).performClick();
        assertEquals(main.getString(R.string.TeacherIsCorrectingYourVoice), toast());
        row(list, 2).findViewById(R.id.txtVoiceListSendToTeacher).performClick();
        Intent result = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailCorrectionResultActivity.class.getName(), result.getComponent().getClassName());
        assertArrayEquals(new String[] {"2", tidx}, result.getStringArrayExtra("value"));

        row(list, 1).findViewById(R.id.txtVoiceListDelete).performClick();
        assertFalse(asked.exists());
        assertEquals(1, server.corrections.size());
        assertEquals(2, server.corrections.get(0).idx);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(names[2], text(row(list, 1), R.id.txtVoiceListFileName));
        assertTrue(done.exists());
    }

    @Test
    public void noFolderShowsNoRowsAndAFileWithoutLengthShowsZero() throws Exception {
        signIn("s@x.com", "secret1", "");
        SOPIC.delete();
        main();
        ListView list = drawer(4, VoiceListFragment.class).getView().findViewById(R.id.lstVoices);
        assertEquals(0, list.getAdapter().getCount());
        SOPIC.mkdirs();
        new File(SOPIC, "2024-01-03_오후_01:00:00_2.3gp").createNewFile();
        list = drawer(4, VoiceListFragment.class).getView().findViewById(R.id.lstVoices);
        assertEquals("0초", text(row(list, 0), R.id.txtVoiceListVoiceTime));
    }

    @Test
    public void aFailedUploadAnswersNothing() throws Exception {
        signIn("s@x.com", "secret1", "");
        File voice = recording("2024-01-03_오후_01:00:00_2.3gp");
        main();
        VoiceListFragment voices = drawer(4, VoiceListFragment.class);
        String url = "http://203.0.113.10/up_voices.php", dir = SOPIC + "/";
        assertEquals("2024-01-03_pm_01:00:00_2.3gp", voices.ConnectionSyncUpload(url, dir, voice.getName()));
        voice.delete();
        assertEquals("", voices.ConnectionSyncUpload(url, dir, voice.getName()));
    }
}
