/*
 * Drives the teacher's screen for one correction request against the test DateServer. seedRequest
 * signs a teacher in, funds a student, uploads the student's recording and files a paid request.
 * It also registers a 3-second duration for the download path, so Robolectric's media shadows can
 * report length and position. Each test then opens DetailCorrectionActivity and waits with until,
 * because the recording and script arrive asynchronously and only show up as the main looper
 * idles. The tests cover playback and seeking, the grade and comment checks, a failing send, and a
 * recording missing from the server.
 */
package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import dateserver.DateServer;
import mitetix.edu.sopic.R;

public class DetailCorrectionActivityTest extends AppTest {

    /**
     * Sent as both voicefile and realvoicefile, and stored in server.files under the same key.
     */
    static final String FILE = "2026-12-01_am_03:04:05_1.3gp";
    /**
     * The activity writes the downloaded recording here: the first test compares its bytes to
     * voice, and seedRequest registers the media metadata under this path.
     */
    static final String TMP = "/sdcard/sopic/tmp.3gp";
    final byte[] voice = "recorded voice".getBytes();
    /**
     * Set by seedRequest to the uidx that join returns, and passed first in the intent extras of
     * the later tests.
     */
    String student;

    /** A teacher signed in, with a student's paid request for FILE at the server. */
    MainActivity seedRequest() throws Exception {
        signIn("t@x.com", "secret1", "T");
        student = join("s@x.com", "secret1", "");
        // The student starts with 50 coins. After a sent correction the first test expects 40 for
        // the student and 10, the request's price, for the teacher.
        call("purchase", "mode", "add", "uidx", student, "coin", "50");
        server.files.put(FILE, voice);
        call("correction", "mode", "add", "uidx", student, "voicefile", FILE, "realvoicefile", FILE,
                "tidx", app().getTeacherIDX(), "price", "10", "type", "consume");
        // 3000 ms in both shadows is what the time label shows as 0:03, and it is the base for the
        // seek arithmetic below.
        ShadowMediaMetadataRetriever.addMetadata(TMP, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TMP), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 seconds, running the main looper each round so
     * posted results land; it fails with timed out if done never holds.
     */
    void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void teacherPlaysTheRecordingAndSendsTheCorrection() throws Exception {
        MainActivity main = seedRequest();
        main.findViewById(R.id.btnMainLeftMyRequestedCorrections).performClick();
        idle();
        ((ListView) main.findViewById(R.id.lstCorrections)).getChildAt(0).performClick();
        // By the time the detail screen is open, the request's status already reads confirm.
        DetailCorrectionActivity detail = next(main, DetailCorrectionActivity.class);
        assertEquals("confirm", server.corrections.get(0).status);
        // The label only turns to 0:00/0:03 once the download is written to TMP and its 3000 ms
        // duration is read.
        until(() -> text(detail, R.id.txtTimeInformation).equals("0:00/0:03"));
        assertArrayEquals(voice, Files.readAllBytes(new File(TMP).toPath()));
        assertEquals(server.questions.get(0), text(detail, R.id.txtCorrectionViewScript));

        detail.findViewById(R.id.btnCorrectionListPlay).performClick();
        // 1.5 s of play is shown as 0:01, so partial seconds are dropped.
        idleFor(1500);
        assertEquals("0:01/0:03", text(detail, R.id.txtTimeInformation));
        SeekBar bar = (SeekBar) detail.findViewById(R.id.seekBarForTeacher);
        // setProgress alone does not seek, so the release a user would make is fired by hand
        // through the listener.
        bar.setProgress(80);
        // Progress 80 seeks to 2400 of 3000 ms; 100 ms more of play gives 2500 ms, which the bar
        // shows as 2500/3000 = 83% and the label as 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idleFor(100);
        assertEquals("0:02/0:03", text(detail, R.id.txtTimeInformation));
        assertEquals(83, bar.getProgress());

        ((Spinner) detail.findViewById(R.id.spinGrade)).setSelection(4);
        idle();
        ((EditText) detail.findViewById(R.id.editCorrection)).setText("Watch your tenses.");
        // Send first opens a confirm dialog; only its positive button posts the correction.
        detail.findViewById(R.id.btnSendToStudent).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        DateServer.Correction c = server.corrections.get(0);
        assertEquals("done", c.status);
        assertEquals("Watch your tenses.", c.result);
        // Spinner position 4 is sent as IM2.
        assertEquals("IM2", c.estigrade);
        // members.get(0) is the teacher, who signed in first; get(1) is the student.
        assertEquals(10, server.members.get(0).coins);
        assertEquals(40, server.members.get(1).coins);
        assertEquals(detail.getString(R.string.NowCorrectionIsDonw), toast());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void gradeAndCommentAreCheckedBeforeSending() throws Exception {
        seedRequest();
        // Built from an intent instead of the list; the value array carries the student's uidx and
        // FILE first.
        Intent intent = new Intent(app(), DetailCorrectionActivity.class)
                .putExtra("value", new String[]{student, FILE, "1", "request", "10"});
        DetailCorrectionActivity detail = Robolectric.buildActivity(DetailCorrectionActivity.class, intent).setup().get();
        until(() -> text(detail, R.id.txtTimeInformation).equals("0:00/0:03"));
        // Shown dialogs are counted so the later check proves neither rejected send opened the
        // confirm dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();

        ((EditText) detail.findViewById(R.id.editCorrection)).setText("Watch your tenses.");
        // No grade is picked yet, so the grade toast comes even though the comment is long enough.
        detail.findViewById(R.id.btnSendToStudent).performClick();
        assertEquals(detail.getString(R.string.PleaseSelectExpectedGradeForThis), toast());

        ((Spinner) detail.findViewById(R.id.spinGrade)).setSelection(2);
        idle();
        ((EditText) detail.findViewById(R.id.editCorrection)).setText("Tens");
        detail.findViewById(R.id.btnSendToStudent).performClick();
        assertEquals("Please write correction result", toast());

        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("confirm", server.corrections.get(0).status);
        // The teacher still holds no coins, since nothing was sent.
        assertEquals(0, server.members.get(0).coins);

        ((EditText) detail.findViewById(R.id.editCorrection)).setText("Watch your tenses.");
        detail.findViewById(R.id.btnSendToStudent).performClick();
        // A proxy port of 1 is how these tests make HTTP fail; it is set after the dialog opens,
        // so only the confirmed send is hit.
        System.setProperty("http.proxyPort", "1");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(detail.getString(R.string.ErrorNetworkIsCrazy), toast());
        // A failed send keeps the screen open and leaves the status at confirm.
        assertFalse(detail.isFinishing());
        assertEquals("confirm", server.corrections.get(0).status);
    }

    @Test
    public void aRecordingThatCannotBeDownloadedIsToldAndNotPlayed() throws Exception {
        seedRequest();
        // With the recording gone from the server, the download fails.
        server.files.clear();
        Intent intent = new Intent(app(), DetailCorrectionActivity.class)
                .putExtra("value", new String[]{student, FILE, "1", "request", "10"});
        DetailCorrectionActivity detail = Robolectric.buildActivity(DetailCorrectionActivity.class, intent).setup().get();
        // until waits for the error toast, since the failure is reported asynchronously.
        until(() -> detail.getString(R.string.ErrorFailToGetInformation).equals(toast()));
        // The question script still loads even though the recording did not.
        assertEquals(server.questions.get(0), text(detail, R.id.txtCorrectionViewScript));
        detail.findViewById(R.id.btnCorrectionListPlay).performClick();
        // With no local recording, Play only shows the please-wait toast.
        assertEquals(detail.getString(R.string.PreparingPlayPleaseWait), toast());
    }
}
