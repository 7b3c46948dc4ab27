/*
 * Tests the student's exercise screen, opened as drawer item 1. Fetching a question speaks it by
 * text-to-speech and reveals the record button, and recording writes a timestamped .3gp file under
 * /sdcard/sopic. A network failure or a recorder that cannot prepare must leave the screen usable.
 * NoFileRecorder replaces Robolectric's MediaRecorder shadow for one test, so prepare throws the
 * IOException a missing folder would cause.
 */
package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.speech.tts.TextToSpeech;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.IOException;

import mitetix.edu.sopic.R;

public class ExerciseFragmentTest extends MemberScreenBase {

    @Test
    public void questionIsSpokenThenRecordedPlayedAndSentToATeacher() throws Exception {
        signIn("s@x.com", "secret1", "");
        main();
        ExerciseFragment exercise = drawer(1, ExerciseFragment.class);
        View v = exercise.getView();

        v.findViewById(R.id.mBtnGetQuestion).performClick();
        // The latest TTS instance is the fragment's, so its last spoken text is the fetched
        // question.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(server.questions.get(0), shadowOf(tts).getLastSpokenText());
        assertTrue(v.findViewById(R.id.mBtnRecord).isShown());

        v.findViewById(R.id.mBtnRecord).performClick();
        MediaRecorder recorder = (MediaRecorder) field(exercise, "mRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        String path = shadowOf(recorder).getOutputPath();
        String name = new File(path).getName();
        // The name is date, a Korean AM/PM marker, time and _1, as in
        // 2024-01-02_오전_10:11:12_1.3gp.
        assertTrue(path, path.startsWith("/sdcard/sopic/") && name.matches("\\d{4}-\\d\\d-\\d\\d_(오전|오후)_\\d\\d:\\d\\d:\\d\\d_1\\.3gp"));
        recording(name);

        stopPlayAndSend(exercise, v, recorder, path, name);
    }

    @Test
    public void questionThatDoesNotArriveLeavesTheScreenUsable() throws Exception {
        signIn("s@x.com", "secret1", "");
        main();
        View v = drawer(1, ExerciseFragment.class).getView();
        // The current port is saved so it can be restored and the later request can succeed.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        // Tapping the background image also fetches a question; with the proxy port at 1 it fails
        // with the network toast.
        v.findViewById(R.id.imageExerciseBG).performClick();
        assertEquals(main.getString(R.string.ErrorNetworkIsCrazy), toast());
        v.findViewById(R.id.mBtnGetQuestion).performClick();
        // Get-question stays visible after the failure, so the user can try again.
        assertTrue(v.findViewById(R.id.mBtnGetQuestion).isShown());

        System.setProperty("http.proxyPort", port);
        v.findViewById(R.id.mBtnGetQuestion).performClick();
        assertTrue(v.findViewById(R.id.mBtnRecord).isShown());
    }

    /** A recorder whose output file cannot be made, as when the storage folder is missing. */
    @Implements(MediaRecorder.class)
    public static class NoFileRecorder extends ShadowMediaRecorder {
        // the shadow's prepare() declares no IOException, so the app's one is thrown unchecked
        @Implementation
        protected void prepare() {
            NoFileRecorder.<RuntimeException>fail(new IOException("no file"));
        }

        /**
         * The cast to E is erased at runtime, so e is thrown unchanged; E only guides the
         * compiler, and choosing RuntimeException at the call means no throws clause is needed.
         */
        @SuppressWarnings("unchecked")
        static <E extends Exception> void fail(Exception e) throws E {
            throw (E) e;
        }
    }

    @Test
    @Config(shadows = NoFileRecorder.class)
    public void recorderThatCannotPrepareIsNotStarted() throws Exception {
        signIn("s@x.com", "secret1", "");
        main();
        ExerciseFragment exercise = drawer(1, ExerciseFragment.class);
        View v = exercise.getView();
        v.findViewById(R.id.mBtnGetQuestion).performClick();
        v.findViewById(R.id.mBtnRecord).performClick();
        // A failed prepare shows the restart toast, leaves mRecorder null and keeps the record
        // button, so recording can be tried again.
        assertEquals(main.getString(R.string.ErrorRecordingStartPleaseReStartApp), toast());
        assertNull(field(exercise, "mRecorder"));
        assertTrue(v.findViewById(R.id.mBtnRecord).isShown());
    }
}
