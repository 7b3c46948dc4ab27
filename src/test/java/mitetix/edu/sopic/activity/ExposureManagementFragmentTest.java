/*
 * Tests the teacher's exposure settings, drawer item 6. The fields load from the server's teacher
 * row, Apply writes nick, intro and price back, and the teacher list in drawer item 3 then shows
 * the new values. The second test feeds canned replies through
 * CorrectionListFragmentTest.answering to cover a row with no price and a reply with no row.
 */
package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import dateserver.DateServer;
import mitetix.edu.sopic.R;

public class ExposureManagementFragmentTest extends MemberScreenBase {

    @Test
    public void teacherEditsWhatStudentsSee() throws Exception {
        signIn("t@x.com", "secret1", "T");
        call("teacher", "mode", "setexposeInfo", "tidx", app().getTeacherIDX(), "price", "12", "nick", "Kim", "teacherintro", "Hello students");
        main();
        View v = drawer(6, ExposureManagementFragment.class).getView();
        EditText nick = v.findViewById(R.id.editExposeNick), intro = v.findViewById(R.id.editExposeIntro), price = v.findViewById(R.id.editExposePrice);
        // The three fields are joined with spaces so one assertion checks them all.
        assertEquals("Kim 12 Hello students", nick.getText() + " " + price.getText() + " " + intro.getText());

        nick.setText("Teacher Kim");
        intro.setText("Ten years of speaking tests");
        price.setText("15");
        v.findViewById(R.id.btnExposeApply).performClick();
        assertEquals(main.getString(R.string.DoneToSetInformation), toast());
        DateServer.Teacher t = server.teachers.get(0);
        assertEquals("Teacher Kim 15 Ten years of speaking tests", t.nick + " " + t.price + " " + t.teacherintro);

        // The teacher list is opened from drawer item 3 to show that students see the applied nick
        // and price.
        View row = row((ListView) drawer(3, TeacherFragment.class).getView().findViewById(R.id.lstReviews), 0);
        assertEquals("Teacher Kim", text(row, R.id.item_teacher_name));
        assertEquals("15", text(row, R.id.txtTeacherPrice));
    }

    @Test
    public void teacherWithNoPriceYetSeesTheOtherFields() throws Exception {
        signIn("t@x.com", "secret1", "T");
        main();
        // Fields in this reply are split by /sPaC/ and the row ends with /EnoL/. The last field is
        // empty, so the price box stays blank while nick and intro fill in.
        CorrectionListFragmentTest.answering("1/sPaC/Kim/sPaC/Hello/sPaC//EnoL/", () -> {
            View v = drawer(6, ExposureManagementFragment.class).getView();
            assertEquals("Kim Hello ", text(v, R.id.editExposeNick) + " " + text(v, R.id.editExposeIntro) + " " + text(v, R.id.editExposePrice));
        });
        // A reply holding only the row end leaves the nick empty instead of failing.
        CorrectionListFragmentTest.answering("/EnoL/", () -> assertEquals("", text(drawer(6, ExposureManagementFragment.class).getView(), R.id.editExposeNick)));
    }
}
