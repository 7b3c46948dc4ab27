package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import dateserver.DateServer;
import mitetix.edu.sopic.R;

public class TeacherListActivityTest extends MemberScreenBase {

    @Test
    public void choosingATeacherUploadsTheRecordingAndAsksForTheCorrection() throws Exception {
        teacher("kim@x.com", "Kim", 10);
        String lee = teacher("lee@x.com", "Lee", 20);
        signIn("s@x.com", "secret1", "");
        String uidx = app().getUserIDX();
        coins(uidx, 25);
        String name = "2024-01-02_오후_03:04:05_u" + uidx + ".3gp";
        recording(name);
        app().getSharedPreferences("mitetix_sopic", Context.MODE_PRIVATE).edit().putString(name, "I walk my dog.").commit();
        main();
        TeacherListActivity list = Robolectric.buildActivity(TeacherListActivity.class,
                new Intent(main, TeacherListActivity.class).putExtra("value", new String[] {name})).setup().get();
        idleFor(10);

        row((ListView) find(list, R.id.lstReviews), 1).findViewById(R.id.btnSendToTeacher).performClick();
        assertEquals(list.getString(R.string.RequestCorrection), title());
        yes();
        idleFor(600);

        String stored = "2024-01-02_pm_03:04:05_u" + uidx + ".3gp";
        assertTrue(server.files.containsKey(stored));
        DateServer.Correction c = server.corrections.get(0);
        assertEquals(name + " " + stored + " " + lee + " 20 request", c.voicefile + " " + c.realvoicefile + " " + c.teacheridx + " " + c.price + " " + c.status);
        assertEquals(5, server.members.get(2).coins);
        assertEquals("I walk my dog.", server.userscripts.get(0).script);
        assertEquals(list.getString(R.string.CorrectionRequestIsDone), toast());
        next(list, MainActivity.class);
        assertTrue(list.isFinishing());
    }
}
