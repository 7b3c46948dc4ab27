package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaMetadataRetriever;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;

import mitetix.edu.sopic.R;

/** MainActivity and its fragments as a signed-in member uses them; helpers for this part's screen tests. */
abstract class MemberScreenBase extends AppTest {

    MainActivity main;

    /** Launches MainActivity (home); the device's external storage is /sdcard, where the app keeps its recordings. */
    MainActivity main() {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(10);
        return main;
    }

    /** Chooses the drawer item at position and answers the fragment now in container_body. */
    <F extends Fragment> F drawer(int position, Class<F> cls) {
        ((ListView) main.findViewById(R.id.drawerList)).performItemClick(null, position, 0);
        idleFor(10);
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.container_body);
        assertTrue(String.valueOf(f), cls.isInstance(f));
        return cls.cast(f);
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V find(Activity a, int id) {
        return (V) a.findViewById(id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The row at i of a list, laid out as on a tall screen. */
    static View row(ListView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(i);
    }

    void coins(String uidx, int coin) {
        call("purchase", "mode", "add", "uidx", uidx, "coin", String.valueOf(coin));
    }

    /** A correction asked and paid for at the server, as the app asks it. */
    void ask(String uidx, String tidx, String file, int price) {
        call("correction", "mode", "add", "uidx", uidx, "voicefile", file, "realvoicefile", file, "tidx", tidx, "price", String.valueOf(price), "type", "consume");
    }

    /** The teacher finishes correction idx; the teacher is paid. */
    void finish(int idx) {
        call("correction", "mode", "update", "idx", String.valueOf(idx), "status", "done", "result", "Good", "estigrade", "IM2", "type", "pay");
    }

    /** A teacher with the nick and price students see; answers the tidx. */
    String teacher(String email, String nick, int price) throws Exception {
        join(email, "secret1", "T");
        String tidx = String.valueOf(server.teachers.get(server.teachers.size() - 1).tidx);
        call("teacher", "mode", "setexposeInfo", "tidx", tidx, "price", String.valueOf(price), "nick", nick, "teacherintro", nick + " teaches");
        return tidx;
    }

    /** A recording under /sdcard/sopic, 3 s long for the media shadows. */
    static File recording(String name) throws Exception {
        File f = new File(SOPIC, name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(("voice " + name).getBytes("UTF-8")); }
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return f;
    }

    static String title() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Stops the recording, plays it back and sends it to a teacher, as both recording screens do. */
    void stopPlayAndSend(Fragment screen, View v, MediaRecorder recorder, String path, String name) throws Exception {
        v.findViewById(R.id.mBtnRecordStop).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertTrue(v.findViewById(R.id.mBtnPlay).isShown());

        v.findViewById(R.id.mBtnPlay).performClick();
        MediaPlayer player = (MediaPlayer) field(screen, "mPlayer");
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        v.findViewById(R.id.mBtnExcersiseSendToTeacher).performClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(TeacherListActivity.class.getName(), sent.getComponent().getClassName());
        assertArrayEquals(new String[] {name}, sent.getStringArrayExtra("value"));
    }
}
