package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.speech.tts.TextToSpeech;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;

import mitetix.edu.sopic.R;

public class ExerciseFragmentTest extends MemberScreenBase {

    @Test
    public void questionIsSpokenThenRecordedPlayedAndSentToATeacher() throws Exception {
        signIn("s@x.com", "secret1", "");
        main();
        ExerciseFragment exercise = drawer(1, ExerciseFragment.class);
        View v = exercise.getView();

        v.findViewById(R.id.mBtnGetQuestion).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(server.questions.get(0), shadowOf(tts).getLastSpokenText());
        assertTrue(v.findViewById(R.id.mBtnRecord).isShown());

        v.findViewById(R.id.mBtnRecord).performClick();
        MediaRecorder recorder = (MediaRecorder) field(exercise, "mRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        String path = shadowOf(recorder).getOutputPath();
        String name = new File(path).getName();
        assertTrue(path, path.startsWith("/sdcard/sopic/") && name.matches("\\d{4}-\\d\\d-\\d\\d_(오전|오후)_\\d\\d:\\d\\d:\\d\\d_1\\.3gp"));
        recording(name);

        stopPlayAndSend(exercise, v, recorder, path, name);
    }
}
