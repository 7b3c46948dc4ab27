/*
 * Checks the student's view of a finished correction. The test seeds a teacher profile and a
 * request that it marks done with a result and grade, writes a local copy of the recording with a
 * 75-second duration, then opens DetailCorrectionResultActivity. It reads the result, grade and
 * teacher nick, and plays the recording to its end. It then rates the teacher through a dialog,
 * where a short review is refused before a longer one is stored.
 */
package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import dateserver.DateServer;
import mitetix.edu.sopic.R;

public class DetailCorrectionResultActivityTest extends MemberScreenBase {

    static final String FILE = "2026-12-01_am_03:04:05_1.3gp";

    @Test
    public void studentReadsPlaysAndRatesTheCorrection() throws Exception {
        signIn("s@x.com", "secret1", "");
        join("t@x.com", "secret1", "T");
        // The nick Kim set here is what the screen shows as - by Kim -, and the price and intro
        // fill the only teacher row.
        call("teacher", "mode", "setexposeInfo", "tidx", "1", "price", "10", "nick", "Kim", "teacherintro", "Hello");
        call("correction", "mode", "add", "uidx", app().getUserIDX(), "voicefile", FILE, "realvoicefile", FILE,
                "tidx", "1", "price", "10", "type", "consume");
        // The update marks request 1 done with the result and grade that the screen must show,
        // paying the teacher the price.
        call("correction", "mode", "update", "status", "done", "idx", "1", "uidx", app().getUserIDX(), "tidx", "1",
                "result", "Watch your tenses.", "estigrade", "IM2", "realvoicefile", FILE, "price", "10", "type", "pay");
        // The local copy uses a Korean AM/PM marker where FILE has am, and the play button's
        // 75-second label is read from it, so the activity resolves FILE to this name in SOPIC.
        File local = new File(SOPIC, "2026-12-01_오전_03:04:05_1.3gp");
        Files.write(local.toPath(), "voice".getBytes());
        // 75000 ms shows on the button as 75 followed by the Sec string.
        ShadowMediaMetadataRetriever.addMetadata(local.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "75000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(75000, 0));
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        Intent intent = new Intent(app(), DetailCorrectionResultActivity.class).putExtra("value", new String[]{"1", "1"});
        DetailCorrectionResultActivity result = Robolectric.buildActivity(DetailCorrectionResultActivity.class, intent).setup().get();
        idle();
        assertTrue(((TextView) result.findViewById(R.id.editCorrectionResult)).getText().toString().startsWith("Watch your tenses."));
        assertEquals("IM2" + result.getString(R.string.GradeIsExpected),
                ((TextView) result.findViewById(R.id.txtCorrectionDetailResultGrade)).getText().toString());
        assertEquals("- by Kim -", ((TextView) result.findViewById(R.id.txtCorrectionDetailResultTeacherName)).getText().toString());
        Button play = (Button) result.findViewById(R.id.btnCorrectionListPlay);
        assertEquals("75" + result.getString(R.string.Sec), play.getText().toString());
        play.performClick();
        // Captured now so its shadow state can be checked after playback ends.
        MediaPlayer player = (MediaPlayer) field(result, "mPlayer");
        assertEquals(result.getString(R.string.Stop), play.getText().toString());
        // 75.1 s runs past the end of the 75 s clip, so the button's duration label comes back and
        // the player ends in the END state.
        idleFor(75100);
        assertEquals("75" + result.getString(R.string.Sec), play.getText().toString());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        result.findViewById(R.id.btnEvaluateTeacher).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingTeacher)).setRating(4);
        EditText review = (EditText) dialog.findViewById(R.id.editReviewTeacher);
        review.setText("ok");
        // The review ok is refused as too short, and no rating reaches the server.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Comment is too short~!", toast());
        assertTrue(server.ratings.isEmpty());
        review.setText("Clear and kind.");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DateServer.Rating rating = server.ratings.get(0);
        // The score arrives as the rating's float text 4.0; being the only rating, it makes the
        // teacher's score 4.
        assertEquals("4.0", rating.score);
        assertEquals("Clear and kind.", rating.review);
        assertEquals(4, server.teachers.get(0).score);
        assertEquals(result.getString(R.string.RegistrationDoen), toast());
    }
}
