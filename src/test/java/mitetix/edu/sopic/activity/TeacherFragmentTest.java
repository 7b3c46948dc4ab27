package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import dateserver.DateServer;
import mitetix.edu.sopic.R;

public class TeacherFragmentTest extends MemberScreenBase {

    String kim;

    void setUpTeachersAndStudent(String type, int coins) throws Exception {
        kim = teacher("kim@x.com", "Kim", 10);
        teacher("lee@x.com", "Lee", 20);
        String rater = join("rater@x.com", "secret1", "");
        call("score", "mode", "add", "score", "4", "review", "Very clear", "uidx", rater, "tidx", kim, "correctionidx", "0");
        server.teachers.get(0).intro = "Ten years in Seoul";
        signIn("me@x.com", "secret1", type);
        coins(app().getUserIDX(), coins);
        main();
    }

    View kimRow() {
        return row((ListView) drawer(3, TeacherFragment.class).getView().findViewById(R.id.lstReviews), 0);
    }

    @Test
    public void listShowsTeachersAndChosenRecordingIsSentForCorrection() throws Exception {
        setUpTeachersAndStudent("", 30);
        String name = "2024-01-02_오전_10:11:12_1.3gp";
        recording(name);
        View kimRow = kimRow(), leeRow = row((ListView) kimRow.getParent(), 1);
        assertEquals("Kim 4 10", text(kimRow, R.id.item_teacher_name) + " " + text(kimRow, R.id.item_teacher_Score) + " " + text(kimRow, R.id.txtTeacherPrice));
        assertEquals("Lee 0 20", text(leeRow, R.id.item_teacher_name) + " " + text(leeRow, R.id.item_teacher_Score) + " " + text(leeRow, R.id.txtTeacherPrice));

        kimRow.findViewById(R.id.btnSendToTeacher).performClick();
        assertEquals(main.getString(R.string.PleaseChoiceFileToRequest), toast());
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertArrayEquals(new String[] {"sendtoteacher", kim, "10"}, intent.getStringArrayExtra("value"));
        VoiceListActivity voices = next(main, VoiceListActivity.class);
        View status = row((ListView) find(voices, R.id.lstVoices), 0).findViewById(R.id.txtVoiceListSendToTeacher);
        assertEquals(voices.getString(R.string.첨삭요청), ((TextView) status).getText().toString());

        status.performClick();
        assertEquals(voices.getString(R.string.RequestCorrection), title());
        yes();
        idleFor(600);
        String stored = "2024-01-02_am_10:11:12_1.3gp";
        assertTrue(server.files.containsKey(stored));
        DateServer.Correction c = server.corrections.get(0);
        assertEquals(name + " " + stored + " " + kim + " 10 request", c.voicefile + " " + c.realvoicefile + " " + c.teacheridx + " " + c.price + " " + c.status);
        assertEquals(20, server.members.get(3).coins);
        assertEquals(voices.getString(R.string.CorrectionRequestIsDone), toast());
        assertTrue(voices.isFinishing());
    }

    @Test
    public void aRecordingThatCannotBeUploadedIsNotAskedFor() throws Exception {
        setUpTeachersAndStudent("", 30);
        File voice = new File(SOPIC, "2024-01-02_오전_10:11:12_1.3gp");
        voice.createNewFile();
        kimRow().findViewById(R.id.btnSendToTeacher).performClick();
        VoiceListActivity voices = next(main, VoiceListActivity.class);
        View row = row((ListView) find(voices, R.id.lstVoices), 0);
        assertEquals("0초", text(row, R.id.txtVoiceListVoiceTime));

        voice.delete();
        row.findViewById(R.id.txtVoiceListSendToTeacher).performClick();
        yes();
        idleFor(600);
        assertTrue(server.corrections.isEmpty());
        assertEquals(30, server.members.get(3).coins);
        assertEquals(voices.getString(R.string.ErrorRequestingCorrection), toast());
        assertFalse(voices.isFinishing());
    }

    @Test
    public void teachersPageShowsIntroAndReviewsAndAsksForACorrection() throws Exception {
        setUpTeachersAndStudent("", 30);
        kimRow().performClick();
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertArrayEquals(new String[] {kim, "Kim", "4", "null", "10", "Kim teaches", "Ten years in Seoul"}, intent.getStringArrayExtra("value"));
        DetailTeacherActivity page = next(main, DetailTeacherActivity.class);
        assertEquals("Kim", text(page, R.id.txtTeacherName));
        assertEquals("Ten years in Seoul", text(page, R.id.txtDetailTeacherIntro));
        assertEquals("Kim teache...", text(page, R.id.txtTeacherIntro));
        find(page, R.id.layoutMoreIntro).performClick();
        assertEquals("Kim teaches", text(page, R.id.txtTeacherIntro));
        View review = row((ListView) find(page, R.id.lstReviews), 0);
        assertEquals("Very clear", text(review, R.id.txtDetailTeacherReview));
        assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(new Date()) + "  rate***", text(review, R.id.txtDetailTeacherReviewDate));

        find(page, R.id.btnDetailSendToTeacher).performClick();
        Intent ask = shadowOf(page).getNextStartedActivity();
        assertEquals(VoiceListActivity.class.getName(), ask.getComponent().getClassName());
        assertArrayEquals(new String[] {"sendtoteacher", kim, "10"}, ask.getStringArrayExtra("value"));

        server.teachers.get(1).teacherintro = "Lee";
        row((ListView) kimRow().getParent(), 1).performClick();
        assertEquals("Lee", text(next(main, DetailTeacherActivity.class), R.id.txtTeacherIntro));
    }

    @Test
    public void teacherWithNoPriceYetIsListed() throws Exception {
        signIn("me@x.com", "secret1", "");
        main();
        CorrectionListFragmentTest.answering("1/sPaC/Kim/sPaC/4/sPaC/null/sPaC/Kim teaches/sPaC/Hi/sPaC//EnoL/", () -> assertEquals("Kim", text(kimRow(), R.id.item_teacher_name)));
    }

    @Test
    public void tooFewCoinsOfferRechargeAndAddNothing() throws Exception {
        setUpTeachersAndStudent("", 5);
        kimRow().findViewById(R.id.btnSendToTeacher).performClick();
        assertRechargeOffered(main);
        kimRow().performClick();
        DetailTeacherActivity page = next(main, DetailTeacherActivity.class);
        find(page, R.id.btnDetailSendToTeacher).performClick();
        assertRechargeOffered(page);
        assertTrue(server.corrections.isEmpty());
        assertEquals(5, server.members.get(3).coins);
    }

    void assertRechargeOffered(Activity from) {
        assertEquals(from.getString(R.string.LeakCoin), title());
        yes();
        assertEquals(CoinManagementActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void teacherCannotAskForACorrection() throws Exception {
        setUpTeachersAndStudent("T", 50);
        kimRow().findViewById(R.id.btnSendToTeacher).performClick();
        assertEquals(main.getString(R.string.TeacherCannotRequestCorrection), toast());
        assertNull(shadowOf(main).getNextStartedActivity());
        kimRow().performClick();
        DetailTeacherActivity page = next(main, DetailTeacherActivity.class);
        ShadowToast.reset();
        find(page, R.id.btnDetailSendToTeacher).performClick();
        assertEquals(main.getString(R.string.TeacherCannotRequestCorrection), toast());
        assertNull(shadowOf(page).getNextStartedActivity());
        assertTrue(server.corrections.isEmpty());
    }
}
