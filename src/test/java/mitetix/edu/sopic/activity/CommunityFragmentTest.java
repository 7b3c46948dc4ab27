/*
 * Tests the community board opened from drawer position 9. The board loads posts 10 at a time,
 * newest first, and keeps a footer row while more may come. Scrolling to the last row loads the
 * next page, and a page shorter than 10, or an empty page, removes the footer and ends loading. A
 * spinner filters by board and restarts paging. Server failures and a reply push whose post cannot
 * be loaded are also covered.
 */
package mitetix.edu.sopic.activity;

import static mitetix.edu.sopic.activity.CorrectionListFragmentTest.answering;
import static mitetix.edu.sopic.activity.CorrectionListFragmentTest.row;
import static mitetix.edu.sopic.activity.CorrectionListFragmentTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

import mitetix.edu.sopic.R;

public class CommunityFragmentTest extends AppTest {

    /**
     * The writer's uidx, set by openCommunity and used by post().
     */
    String author;

    void post(String type, int n) {
        call("community", "mode", "add", "type", type, "uidx", author, "title", "Post " + n, "content", "Content number " + n);
    }

    /**
     * The reader signs in, so that member's uidx is used for likes and replies. A second member
     * writes the posts and is renamed "Writer", which is the name the rows show.
     */
    MainActivity openCommunity() throws Exception {
        signIn("r@x.com", "secret1", "");
        author = join("w@x.com", "secret1", "");
        call("member", "mode", "updateName", "uidx", author, "name", "Writer");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    void showCommunity(MainActivity main) {
        ((ListView) main.findViewById(R.id.drawerList)).performItemClick(null, 9, 0);
        idle();
    }

    /**
     * Selecting the last row, which is the footer while one exists, triggers the next page. The
     * extra second lets a delayed load run.
     */
    void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        idle();
        idleFor(1000);
    }

    @Test
    public void postsByBoardPageByPage() throws Exception {
        MainActivity main = openCommunity();
        // Posts 1 to 11 go on the "etc" board and post 12 on "question". Post 12 is newest, so it
        // heads the list.
        for (int i = 1; i <= 12; i++) post(i == 12 ? "question" : "etc", i);
        call("community", "mode", "updateLike", "uidx", app().getUserIDX(), "targetidx", "12");
        call("community", "mode", "addReply", "uidx", app().getUserIDX(), "targetidx", "12", "content", "Me too");
        showCommunity(main);
        ListView list = (ListView) main.findViewById(R.id.lstCommunity);
        assertEquals(10, rows(list));
        assertEquals(1, list.getFooterViewsCount());
        assertEquals("Writer", row(list, 0, R.id.item_community_name));
        assertEquals("Post 12", row(list, 0, R.id.item_community_title));
        assertEquals("1", row(list, 0, R.id.item_community_cnt_like));
        assertEquals("1", row(list, 0, R.id.item_community_cnt_reply));
        // Time alone loads nothing more. A second page only comes after a scroll to the end.
        idleFor(1500);
        assertEquals(10, rows(list));

        scrollToEnd(list);
        // The second page has only 2 posts, giving 12 rows. Because that is fewer than 10, the
        // footer is removed.
        assertEquals(12, rows(list));
        assertEquals(0, list.getFooterViewsCount());
        // With the footer gone the list has ended, so ten new posts and another scroll still leave
        // 12 rows.
        for (int i = 13; i <= 22; i++) post("etc", i);
        scrollToEnd(list);
        idleFor(1000);
        assertEquals(12, rows(list));

        ((Spinner) main.findViewById(R.id.spinType)).setSelection(2);
        idle();
        // Spinner index 2 is the "question" board, which holds only post 12.
        assertEquals(1, rows(list));
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CommunityViewActivity.class.getName(), intent.getComponent().getClassName());
        String[] value = intent.getStringArrayExtra("value");
        // value[2], the registration date, is checked against the server below. The expected order
        // is index, name, date, content, likes, replies, the literal "null", email, title.
        assertArrayEquals(new String[]{"12", "Writer", "Content number 12", "1", "1", "null", "w@x.com", "Post 12"},
                new String[]{value[0], value[1], value[3], value[4], value[5], value[6], value[7], value[8]});
        assertEquals(server.posts.get(11).regidate, value[2]);
    }

    @Test
    public void anotherBoardPagesAfresh() throws Exception {
        MainActivity main = openCommunity();
        post("question", 0);
        for (int i = 1; i <= 15; i++) post("etc", i);
        showCommunity(main);
        ListView list = (ListView) main.findViewById(R.id.lstCommunity);
        // All 16 posts show after one extra page: 10 rows, then 6.
        scrollToEnd(list);
        assertEquals(16, rows(list));

        ((Spinner) main.findViewById(R.id.spinType)).setSelection(1);
        // Index 1 is the "etc" board. Switching boards drops the old rows and starts again at the
        // first page of 10.
        idle();
        assertEquals(10, rows(list));
        scrollToEnd(list);
        assertEquals(15, rows(list));
        // Newest first, so the oldest "etc" post, "Post 1", is last at position 14.
        assertEquals("Post 1", ((typeCommunity) list.getItemAtPosition(14)).title);
    }

    @Test
    public void aFullLastPageEndsTheList() throws Exception {
        MainActivity main = openCommunity();
        for (int i = 1; i <= 10; i++) post("etc", i);
        showCommunity(main);
        ListView list = (ListView) main.findViewById(R.id.lstCommunity);
        // A full first page of exactly 10 still keeps the footer. Only the empty second page ends
        // the list.
        assertEquals(1, list.getFooterViewsCount());
        scrollToEnd(list);
        assertEquals(10, rows(list));
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void brokenReplyIsReported() throws Exception {
        MainActivity main = openCommunity();
        // Every request gets "fail!", which the board reports with a "loading error" toast and no
        // rows.
        answering("fail!", () -> {
            showCommunity(main);
            assertEquals("loading error", toast());
        });
        assertEquals(0, rows((ListView) main.findViewById(R.id.lstCommunity)));
    }

    @Test
    public void replyPushWithoutItsPostLeavesTheBoardOpen() throws Exception {
        MainActivity main = openCommunity();
        // Covers an empty reply and a reply that fails. Each time, a pending "addreply" push for
        // post 1 must leave the board fragment in place and start no activity.
        for (String reply : new String[]{"", "fail!/EnoL/"}) {
            app().setPushType("addreply");
            app().setPushFromIdx("1");
            answering(reply, () -> showCommunity(main));
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof CommunityFragment);
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }
}
