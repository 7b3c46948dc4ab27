/*
 * Tests the self-study screen, where a student writes a sentence and records it. A one-word
 * sentence is refused; a full one starts MediaRecorder on a file under /sdcard/sopic, which
 * stopPlayAndSend then stops, plays and sends. Two more tests, both reached through
 * pressRecordOnASentence, cover leaving the screen mid-recording and a recorder that cannot
 * prepare.
 */
package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;

import mitetix.edu.sopic.R;

public class SelfStudyFragmentTest extends MemberScreenBase {

    @Test
    public void ownSentenceIsRecordedKeptPlayedAndSent() throws Exception {
        signIn("s@x.com", "secret1", "");
        String uidx = app().getUserIDX();
        main();
        SelfStudyFragment study = drawer(2, SelfStudyFragment.class);
        View v = study.getView();
        EditText sentence = v.findViewById(R.id.mTxtQuestion);
        assertTrue(v.findViewById(R.id.mBtnRecord).isShown());
        // The question button fills the sentence field with the server's first question.
        v.findViewById(R.id.mBtnGetQuestion).performClick();
        assertEquals(server.questions.get(0), sentence.getText().toString());

        sentence.setText("Hello");
        v.findViewById(R.id.mBtnRecord).performClick();
        assertEquals(main.getString(R.string.PleaseWriteSentenceAndStartRecord), toast());
        // The one-word sentence only gives this toast, and no recorder is created.
        assertNull(field(study, "mRecorder"));

        sentence.setText("I walk my dog every morning.");
        v.findViewById(R.id.mBtnRecord).performClick();
        MediaRecorder recorder = (MediaRecorder) field(study, "mRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        String path = shadowOf(recorder).getOutputPath();
        String name = new File(path).getName();
        // The file name is built from the current date and time and ends with u plus the member's
        // uidx, so it differs per member and moment.
        assertTrue(path, path.startsWith("/sdcard/sopic/") && name.matches("\\d{4}-\\d\\d-\\d\\d_(오전|오후)_\\d\\d:\\d\\d:\\d\\d_u" + uidx + "\\.3gp"));
        // The sentence is kept in preferences under the recording's file name, tying the text to
        // its audio.
        assertEquals("I walk my dog every morning.", app().getSharedPreferences("mitetix_sopic", Context.MODE_PRIVATE).getString(name, null));
        // Writes the file and registers a 3 s length with the media shadows so that playback can
        // start.
        recording(name);

        stopPlayAndSend(study, v, recorder, path, name);
    }

    @Test
    public void leavingTheScreenWhileRecordingStopsTheRecorder() throws Exception {
        SelfStudyFragment study = pressRecordOnASentence();
        MediaRecorder recorder = (MediaRecorder) field(study, "mRecorder");

        drawer(0, HomeFragment.class);
        // Switching to home releases the recorder at once, while the recording count is still
        // running.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        Thread.sleep(1100); // the count's next second reaches the screen that was left
        idle();
    }

    @Test
    @Config(shadows = ExerciseFragmentTest.NoFileRecorder.class)
    public void recorderThatCannotPrepareIsNotStarted() throws Exception {
        SelfStudyFragment study = pressRecordOnASentence();
        // With NoFileRecorder in place, the failure gives the restart toast, leaves mRecorder null
        // and keeps the record button available.
        assertEquals(main.getString(R.string.ErrorRecordingStartPleaseReStartApp), toast());
        assertNull(field(study, "mRecorder"));
        assertTrue(study.getView().findViewById(R.id.mBtnRecord).isShown());
    }

    /** A signed-in student types a sentence on the self-study screen and presses record. */
    SelfStudyFragment pressRecordOnASentence() throws Exception {
        signIn("s@x.com", "secret1", "");
        main();
        SelfStudyFragment study = drawer(2, SelfStudyFragment.class);
        View v = study.getView();
        ((EditText) v.findViewById(R.id.mTxtQuestion)).setText("I walk my dog every morning.");
        v.findViewById(R.id.mBtnRecord).performClick();
        return study;
    }
}
